/*
 * Starts one game for the whole class and drives the hero through GameDriver by holding or tapping
 * keys and stepping frames. Each test then reads GameScreen.player's offsetX, offsetY, action and
 * flipped. All tests share that hero, so each first asserts it stands at y=288 and must leave it
 * back on the floor for the next.
 */
package xj.fm.screen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

import app.game.enemy.Hero;

/** Walking, the jump on UP, the side jumps on keys 1 and 3 and the double jump, on the start map floor (y=288). */
public class WalkAndJumpTest {

	@BeforeClass
	public static void play() {
		// Runs once, not per test, so positions carry over between tests in whatever order JUnit
		// picks.
		GameDriver.newGame();
	}

	static Hero hero() {
		return xj.fm.game.GameScreen.player;
	}

	static void standStill() {
		assertTrue("the hero stands on the floor", GameDriver.standsAt(288));
	}

	/** Follows the hero until it stands again; returns the highest point (lowest y) of the flight. */
	static int flight() {
		int top = hero().offsetY;
		// Stops after 40 frames or when the hero is back at y=288 in action 0 or 1; the i > 2
		// guard keeps the standing state at takeoff from ending the loop at once.
		for (int i = 0; i < 40 && !((hero().action == 0 || hero().action == 1) && hero().offsetY == 288 && i > 2); i++) {
			GameDriver.frames(1);
			top = Math.min(top, hero().offsetY);
		}
		return top;
	}

	@Test
	public void leftAndRightWalkEightPixelsATick() {
		standStill();
		int x = hero().offsetX;
		GameDriver.hold(GameDriver.LEFT, 10);
		assertTrue("facing left", hero().flipped);
		// Ten ticks at 8 px would give 80; accepting at least 64 in steps of 8 tolerates up to two
		// lost ticks, e.g. a drop of 72 passes.
		assertTrue("walked left at 8 px a tick: " + (x - hero().offsetX), x - hero().offsetX >= 64 && (x - hero().offsetX) % 8 == 0);
		int left = hero().offsetX;
		GameDriver.frames(5);
		assertEquals("stops when the key is released", left, hero().offsetX);
		GameDriver.hold(GameDriver.RIGHT, 10);
		assertFalse("facing right", hero().flipped);
		assertTrue("walked right", hero().offsetX - left >= 64);
		assertEquals("on the floor", 288, hero().offsetY);
	}

	@Test
	public void upJumpsStraightUpAndLandsWhereItRose() {
		standStill();
		int x = hero().offsetX;
		GameDriver.tap(GameDriver.UP);
		int top = flight();
		// The five rises add up to 75, so the peak is y=213.
		assertEquals("a jump rises 25+20+15+10+5 px", 288 - 75, top);
		assertEquals(x, hero().offsetX);
		assertEquals(288, hero().offsetY);
	}

	@Test
	public void keysOneAndThreeJumpLeftAndRight() {
		standStill();
		int x = hero().offsetX;
		// Key codes 49 and 51 are the characters '1' and '3'.
		GameDriver.tap(49);
		assertTrue("key 1 turns left", hero().flipped);
		assertTrue("and rises", flight() < 288 - 60);
		assertTrue("landing left of the start: " + hero().offsetX, hero().offsetX <= x - 80);
		standStill();
		x = hero().offsetX;
		GameDriver.tap(51);
		assertFalse("key 3 turns right", hero().flipped);
		assertTrue("and rises", flight() < 288 - 60);
		assertTrue("landing right of the start: " + hero().offsetX, hero().offsetX >= x + 80);
	}

	@Test
	public void upInTheAirJumpsOnceMore() {
		standStill();
		GameDriver.tap(GameDriver.UP);
		GameDriver.frames(2);
		GameDriver.tap(GameDriver.UP);
		assertEquals("the second jump", 12, hero().action);
		int top = hero().offsetY;
		// Once the double jump falls, a third UP gives no more lift.
		while (hero().action == 12) {
			GameDriver.frames(1);
			top = Math.min(top, hero().offsetY);
		}
		int y = hero().offsetY;
		GameDriver.tap(GameDriver.UP);
		assertTrue("no third jump", hero().action == 11 && hero().offsetY >= y);
		top = Math.min(top, flight());
		// 288 - 75 - 30 = 183, so the double jump must peak more than 30 px above a single jump.
		assertTrue("higher than one jump (213): " + top, top < 288 - 75 - 30);
		assertEquals(288, hero().offsetY);
	}
}
