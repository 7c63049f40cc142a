package xj.fm.screen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

import app.game.enemy.Hero;
import app.model.MapRenderer;
import app.save.FrameRect;

/**
 * Key 0's free-look map (state 48): a 120x160 frame centred on the screen (x 60-180, y 80-240)
 * showing the map's solid blocks in white at a quarter of their size; the arrows pan it 8 px a
 * tick, and key 0 goes back to play. Read from the painted screen.
 */
public class MinimapTest {

	static final int LEFT_EDGE = 60, RIGHT_EDGE = 180, TOP = 80;

	@BeforeClass
	public static void play() {
		GameDriver.newGame();
	}

	static Hero hero() {
		return xj.fm.game.GameScreen.player;
	}

	/** The row inside the frame where a block with this top edge shows (the view is not scrolled vertically). */
	static int rowOf(FrameRect block) {
		return TOP + (block.y >> 2) + 1;
	}

	static FrameRect block(int type) {
		for (int i = 0; i < MapRenderer.solidSprites.length; i++) {
			if (MapRenderer.solidSprites[i].type == type) {
				return MapRenderer.solidSprites[i];
			}
		}
		throw new AssertionError("no block of type " + type);
	}

	/** The first and last white x on the row inside the frame, or {-1, -1}. */
	static int[] white(int[] px, int row) {
		int first = -1, last = -1;
		for (int x = LEFT_EDGE; x < RIGHT_EDGE; x++) {
			if ((px[row * GameScreen.screenWidth + x] & 0xFFFFFF) == 0xFFFFFF) {
				if (first < 0) {
					first = x;
				}
				last = x;
			}
		}
		return new int[] { first, last };
	}

	static void standStill() {
		assertTrue(GameDriver.until(new GameDriver.Condition() {
			public boolean holds() {
				return hero().action == 0 || hero().action == 1;
			}
		}, 40));
	}

	@Test
	public void keyZeroShowsTheMapAndTheArrowsPanIt() {
		standStill();
		int x = hero().offsetX, y = hero().offsetY;
		GameDriver.press(48);
		assertEquals(48, xj.fm.game.GameScreen.state);
		int platformRow = rowOf(block(5));
		int start = white(GameDriver.nextFramePixels(), platformRow)[0];
		assertTrue("the thin platform shows: " + start, start > LEFT_EDGE && start < RIGHT_EDGE - 40);
		GameDriver.hold(GameDriver.RIGHT, 5);
		assertEquals("RIGHT pans 8 px a tick", start - 40, white(GameDriver.nextFramePixels(), platformRow)[0]);
		GameDriver.hold(GameDriver.LEFT, 3);
		assertEquals("LEFT pans back", start - 16, white(GameDriver.nextFramePixels(), platformRow)[0]);
		GameDriver.hold(GameDriver.UP, 3);
		GameDriver.hold(GameDriver.DOWN, 3);
		assertEquals("the map fits the frame's height: no vertical pan", start - 16, white(GameDriver.nextFramePixels(), platformRow)[0]);
		assertEquals("the hero stays while the arrows pan", x, hero().offsetX);
		GameDriver.press(48);
		assertEquals(47, xj.fm.game.GameScreen.state);
		assertEquals(x, hero().offsetX);
		assertEquals(y, hero().offsetY);
		GameDriver.hold(GameDriver.RIGHT, 3);
		assertTrue("back in play, RIGHT walks again", hero().offsetX > x);
	}

	@Test
	public void panningStopsAtTheMapsRightEnd() {
		standStill();
		GameDriver.press(48);
		assertEquals(48, xj.fm.game.GameScreen.state);
		int floorRow = rowOf(block(1));
		GameDriver.hold(GameDriver.RIGHT, 60);
		int end = white(GameDriver.nextFramePixels(), floorRow)[1];
		GameDriver.hold(GameDriver.RIGHT, 5);
		assertEquals("no pan past the end", end, white(GameDriver.nextFramePixels(), floorRow)[1]);
		assertTrue("the floor's right end reaches the frame's right side: " + end, end >= RIGHT_EDGE - 8 && end <= RIGHT_EDGE - 1);
		GameDriver.press(48);
		assertEquals(47, xj.fm.game.GameScreen.state);
	}

	@Test
	public void keyZeroDuringASkillKeepsPlaying() {
		standStill();
		GameDriver.tap(55);
		assertTrue(GameDriver.untilAction(15, 10));
		GameDriver.press(48);
		assertEquals("no free look in a skill's pose", 47, xj.fm.game.GameScreen.state);
	}
}
