package xj.fm.screen;

import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import xj.fm.game.GameScreen;

/** The character screen (state 3): its status tab, the tab keys, and the read-only skill tab. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class CharacterStatusTest {

	@BeforeClass
	public static void play() {
		GameDriver.errors();
		GameDriver.newGame();
	}

	private static int tab() {
		return ((Byte) GameDriver.gameField("actionType")).intValue();
	}

	private static int cursor() {
		return ((Integer) GameDriver.gameField("itemIndex")).intValue();
	}

	private static void assertNoPaintError() {
		String errors = GameDriver.errors();
		assertFalse(errors, errors.indexOf("at xj.fm.game.GameScreen.paint") >= 0);
	}

	@Test
	public void a_statusTabOpensFirstAndTheTabKeysCycle() {
		GameDriver.openCharacterScreen();
		assertEquals("the status tab", 0, tab());
		GameDriver.frames(3);
		assertNoPaintError();
		// LEFT from the first tab wraps to the last (equipment), RIGHT wraps back.
		GameDriver.press(GameDriver.LEFT);
		assertEquals(4, tab());
		GameDriver.press(GameDriver.RIGHT);
		assertEquals(0, tab());
		for (int i = 1; i <= 4; i++) {
			GameDriver.press(GameDriver.RIGHT);
			assertEquals(i, tab());
			GameDriver.frames(2);
		}
		assertNoPaintError();
		GameDriver.press(GameDriver.RIGHT);
		assertEquals(0, tab());
		// On the status tab the confirm key jumps to the equipment tab.
		GameDriver.press(GameDriver.FIRE);
		assertEquals(4, tab());
		GameDriver.press(GameDriver.RIGHT_SOFT);
		assertTrue(GameDriver.untilState(15, 10));
		GameDriver.press(GameDriver.RIGHT_SOFT);
		assertTrue(GameDriver.untilState(47, 10));
	}

	@Test
	public void b_skillTabCountsTheUsesOfACastSkill() {
		int uses = GameScreen.player.skillExp[0];
		int mp = GameScreen.player.mp;
		// Key 7 casts the first skill, which uses MP and counts one use.
		GameDriver.press(55);
		assertTrue(GameDriver.until(new GameDriver.Condition() {
			public boolean holds() {
				return GameScreen.player.skillExp[0] == 1;
			}
		}, 40));
		assertEquals(uses + 1, GameScreen.player.skillExp[0]);
		assertTrue(GameScreen.player.mp < mp);
		GameDriver.frames(30);
		GameDriver.openCharacterScreen();
		GameDriver.press(GameDriver.LEFT);
		GameDriver.press(GameDriver.LEFT);
		assertEquals("the skill tab", 3, tab());
		// The cursor picks a skill's description; it stops at the fourth skill and at the first.
		for (int i = 0; i < 5; i++) {
			GameDriver.press(GameDriver.DOWN);
		}
		assertEquals(3, cursor());
		GameDriver.press(GameDriver.UP);
		assertEquals(2, cursor());
		GameDriver.frames(3);
		assertNoPaintError();
		// Viewing changed nothing.
		assertEquals(uses + 1, GameScreen.player.skillExp[0]);
		GameDriver.press(GameDriver.RIGHT_SOFT);
		assertTrue(GameDriver.untilState(15, 10));
	}
}
