/*
 * Drives the hero on the start map to check the thin platform, the fixed hook and the swinging
 * hook. The three tests share the one game started before them, and each begins by walking to its
 * own x, so none needs to know where the previous test left the hero. Heights are screen y, so a
 * smaller offsetY is higher and 288 is the floor.
 */
package xj.fm.screen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

import app.game.enemy.Hero;
import app.model.MapRenderer;

/**
 * The start map's thin platform (x 672-768, top y=224), its hook (box 864-896 x 176-192) and its
 * swinging hook (around x=1100): landing, dropping through, grabbing, and getting down again.
 */
public class PlatformAndHookTest {

	@BeforeClass
	public static void play() {
		GameDriver.newGame();
	}

	static Hero hero() {
		return xj.fm.game.GameScreen.player;
	}

	/** From the hook: DOWN pounds to the floor, and a jump from there rises and lands again. */
	static void downFromTheHookAndJumpAgain() {
		GameDriver.tap(GameDriver.DOWN);
		assertTrue("DOWN brings the hero to the floor", GameDriver.standsAt(288));
		GameDriver.tap(GameDriver.UP);
		// Keeps the highest point reached (smallest y) over 12 frames; it must come above 228,
		// that is 288 - 60.
		int top = hero().offsetY;
		for (int i = 0; i < 12; i++) {
			GameDriver.frames(1);
			top = Math.min(top, hero().offsetY);
		}
		assertTrue("a jump after the hook rises again: " + top, top < 288 - 60);
		assertTrue("and lands", GameDriver.standsAt(288));
	}

	@Test
	public void jumpOntoTheThinPlatformAndDropThroughIt() {
		GameDriver.walkTo(720);
		assertTrue(GameDriver.standsAt(288));
		GameDriver.tap(GameDriver.DOWN);
		GameDriver.frames(3);
		// The floor at 288 is solid, unlike the platform top at 224, so DOWN leaves y as it was.
		assertEquals("DOWN on the solid floor drops nowhere", 288, hero().offsetY);
		GameDriver.tap(GameDriver.UP);
		assertTrue("a jump lands on the platform top", GameDriver.standsAt(224));
		int x = hero().offsetX;
		GameDriver.tap(GameDriver.DOWN);
		assertTrue("DOWN drops through to the floor", GameDriver.standsAt(288));
		// An unchanged x shows the drop through the platform is straight down.
		assertEquals(x, hero().offsetX);
	}

	@Test
	public void aJumpUnderTheHookGrabsIt() {
		GameDriver.walkTo(880);
		assertTrue(GameDriver.standsAt(288));
		GameDriver.tap(GameDriver.UP);
		assertTrue("the hook is grabbed", GameDriver.until(new GameDriver.Condition() {
			public boolean holds() {
				// Index 0 is the fixed hook; the swinging one is hookSprites[1], index 1.
				return hero().hookIndex == 0;
			}
		}, 10));
		GameDriver.frames(10);
		// 880 is the middle of the hook's box 864-896, and 237 is its lower edge 192 plus 45.
		assertEquals("hung centred under the hook", 880, hero().offsetX);
		assertEquals("45 px below its lower edge, not falling", 192 + 45, hero().offsetY);
		downFromTheHookAndJumpAgain();
	}

	@Test
	public void theSwingingHookSwaysAndCanBeGrabbed() {
		GameDriver.walkTo(1000);
		int min = Integer.MAX_VALUE, max = Integer.MIN_VALUE;
		// Samples the hook's x over 40 frames; the swing must span at least 20 px and stay within
		// 1036-1132.
		for (int i = 0; i < 40; i++) {
			min = Math.min(min, MapRenderer.hookSprites[1].x);
			max = Math.max(max, MapRenderer.hookSprites[1].x);
			GameDriver.frames(1);
		}
		assertTrue("it sways: " + min + ".." + max, max - min >= 20);
		assertTrue("within 48 px of its place (1084): " + min + ".." + max, min >= 1084 - 48 && max <= 1084 + 48);
		// Under its middle, a jump catches it.
		GameDriver.walkTo(MapRenderer.hookSprites[1].x + 16);
		// The hook keeps moving during the first walk, so a second walk aims at where it is now;
		// 16 px past its left x is the middle, as for the 32 px fixed hook.
		GameDriver.walkTo(MapRenderer.hookSprites[1].x + 16);
		GameDriver.tap(GameDriver.UP);
		assertTrue("the swinging hook is grabbed", GameDriver.until(new GameDriver.Condition() {
			public boolean holds() {
				return hero().hookIndex == 1;
			}
		}, 10));
		// Hangs at the same 237 as under the fixed hook.
		assertEquals(192 + 45, hero().offsetY);
		downFromTheHookAndJumpAgain();
	}
}
