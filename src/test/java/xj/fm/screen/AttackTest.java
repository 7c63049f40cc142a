/*
 * Drives one shared game through GameDriver key taps and frame steps, and checks the hero's action
 * code and position after each. Setup walks the hero to x=440 once for the whole class. Every test
 * opens and closes with standStill, which asserts the hero is on the floor at y=288, so each test
 * can start from the state the previous one left, in any order.
 */
package xj.fm.screen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import org.junit.BeforeClass;
import org.junit.Test;

import app.game.enemy.Hero;
import app.model.MapRenderer;

/** FIRE: the five-hit combo and the back-step on the ground, the dive in the air; DOWN in the air: the ground pound. */
public class AttackTest {

	@BeforeClass
	public static void play() {
		GameDriver.newGame();
		// Face left, away from the chest at x=544, so that no hit opens it.
		GameDriver.walkTo(440);
	}

	static Hero hero() {
		return xj.fm.game.GameScreen.player;
	}

	static void standStill() {
		assertTrue("the hero stands on the floor", GameDriver.standsAt(288));
	}

	/**
	 * Steps up to the given number of frames until the hero's action equals the code; on failure
	 * the message shows the action reached instead.
	 */
	static void untilAction(int action, int frames) {
		assertTrue("action " + action + " (now " + hero().action + ")", GameDriver.untilAction(action, frames));
	}

	@Test
	public void repeatedFireChainsTheFiveHits() {
		standStill();
		int x = hero().offsetX;
		Vector hits = new Vector();
		// Up to 30 taps, keeping each distinct action from 3 to 7 in the order first seen, so the
		// string [3, 4, 5, 6, 7] holds only if the hits come in ascending order with none skipped.
		for (int i = 0; i < 30 && hits.size() < 5; i++) {
			GameDriver.tap(GameDriver.FIRE);
			Integer action = new Integer(hero().action);
			if (hero().action >= 3 && hero().action <= 7 && !hits.contains(action)) {
				hits.addElement(action);
			}
		}
		assertEquals("[3, 4, 5, 6, 7]", hits.toString());
		assertTrue("the hits step forward (left): " + x + " -> " + hero().offsetX, hero().offsetX < x);
		standStill();
	}

	@Test
	public void theKeyAgainstTheFacingStepsBackDuringAHit() {
		standStill();
		assertTrue("facing left", hero().flipped);
		GameDriver.tap(GameDriver.FIRE);
		assertEquals(3, hero().action);
		int x = hero().offsetX;
		GameDriver.tap(GameDriver.RIGHT);
		assertEquals("the back-step", 17, hero().action);
		standStill();
		// offsetX grows to the right, so from x=420 the back-step must end at 434 or beyond.
		assertTrue("moved back, to the right: " + x + " -> " + hero().offsetX, hero().offsetX >= x + 14);
		assertTrue("still facing left", hero().flipped);
	}

	@Test
	public void fireInTheAirDivesOncePerJump() {
		standStill();
		GameDriver.tap(GameDriver.UP);
		// Two frames after UP, FIRE is tapped in the air, where it must give action 8 within two
		// frames rather than a ground hit.
		GameDriver.frames(2);
		GameDriver.tap(GameDriver.FIRE);
		untilAction(8, 2);
		untilAction(11, 6);
		GameDriver.tap(GameDriver.FIRE);
		// Each of the six frames after the second FIRE is checked, so a dive starting on any of
		// them fails.
		for (int i = 0; i < 6; i++) {
			assertTrue("no second dive before landing", hero().action != 8);
			GameDriver.frames(1);
		}
		standStill();
	}

	@Test
	public void downInTheAirPoundsTheGroundAndShakesTheScreen() {
		standStill();
		int x = hero().offsetX;
		GameDriver.tap(GameDriver.UP);
		GameDriver.frames(2);
		GameDriver.tap(GameDriver.DOWN);
		untilAction(9, 2);
		assertTrue("the screen shakes", GameDriver.until(new GameDriver.Condition() {
			public boolean holds() {
				return MapRenderer.isShaking;
			}
		}, 10));
		standStill();
		// The pound comes straight down: the landing x equals the take-off x.
		assertEquals(x, hero().offsetX);
	}
}
