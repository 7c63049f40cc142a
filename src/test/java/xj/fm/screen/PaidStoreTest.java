/*
 * Opens the paid store with the left soft key in play and, with billing answering unpaid, tries
 * every one of its four entries in turn, expecting the failure tip each time. It then checks that
 * DOWN and UP wrap the cursor, that souls, gold, bag size, double flags and both counts are
 * unchanged, that the purchase store holds no record, and that the right soft key returns to play.
 */
package xj.fm.screen;

import static org.junit.Assert.*;

import org.junit.Test;

import app.game.enemy.Hero;
import xj.fm.game.GameScreen;

/** The paid store (state 36), opened by the left soft key in play, with the billing stand-in answering unpaid. */
public class PaidStoreTest {

	private static int selected() {
		return ((Byte) GameDriver.gameField("selectedIndex")).intValue();
	}

	@Test
	public void unpaidEveryEntryShowsTheFailureTipAndGrantsNothing() {
		GameDriver.errors();
		GameDriver.newGame();
		Hero hero = GameScreen.player;
		int souls = hero.souls, gold = hero.gold, items = hero.bags[0].size() + hero.bags[1].size();
		GameDriver.press(GameDriver.LEFT_SOFT);
		assertEquals(36, GameScreen.state);
		assertEquals(4, ((String[]) GameDriver.gameField("descriptions")).length);
		// Each pass checks the cursor sits on entry i, since one DOWN moves it one entry; after
		// the fourth DOWN, index 3 wraps to 0.
		for (int i = 0; i < 4; i++) {
			assertEquals(i, selected());
			GameDriver.press(GameDriver.LEFT_SOFT);
			assertEquals("信息发送失败，请重新发送。", GameDriver.message());
			// Waits for the tip to clear before the next key is pressed.
			GameDriver.untilNoMessage();
			GameDriver.press(GameDriver.DOWN);
		}
		assertEquals("DOWN wraps to the first entry", 0, selected());
		GameDriver.press(GameDriver.UP);
		assertEquals("UP wraps to the last", 3, selected());
		assertEquals(souls, hero.souls);
		assertEquals(gold, hero.gold);
		assertFalse(hero.doubleSouls);
		assertFalse(hero.boosted);
		assertEquals(items, hero.bags[0].size() + hero.bags[1].size());
		assertEquals(0, GameScreen.counter);
		assertEquals(0, GameScreen.frameCount);
		assertNull("nothing saved to the purchase store", GameDriver.smsRecord());
		GameDriver.press(GameDriver.RIGHT_SOFT);
		assertEquals("back to play", 47, GameScreen.state);
		// The log was already read once at the start with its text dropped; this read is checked
		// for any stack frame from GameScreen.paint.
		String errors = GameDriver.errors();
		assertFalse(errors, errors.indexOf("at xj.fm.game.GameScreen.paint") >= 0);
	}
}
