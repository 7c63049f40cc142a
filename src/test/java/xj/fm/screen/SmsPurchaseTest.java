package xj.fm.screen;

import static org.junit.Assert.*;

import org.junit.Test;

import xj.fm.game.GameScreen;

/** A map script's SMS purchase (NPC 5 on the start map), with the billing stand-in answering unpaid. */
public class SmsPurchaseTest {

	@Test
	public void unpaidTheScriptShowsTheFailureTipGrantsNothingAndTakesItsNoBranch() {
		GameDriver.newGame();
		int pills = GameDriver.itemCount(6);
		// Key 5 at NPC 5: "你来找我有什么事？" with 求取仙丹 first.
		assertTrue(GameDriver.talkTo(96, 21));
		GameDriver.frames(5);
		GameDriver.press(GameDriver.FIRE);
		assertTrue(GameDriver.until(new GameDriver.Condition() {
			public boolean holds() {
				return GameDriver.message() != null;
			}
		}, 20));
		assertEquals("信息发送失败，请重新发送。", GameDriver.message());
		assertFalse("the licence flag stays off", GameScreen.debug);
		assertEquals("no pill granted", pills, GameDriver.itemCount(6));
		assertNull("nothing saved to the purchase store", GameDriver.smsRecord());
		// The script's no branch (group 72) speaks.
		assertEquals(13, GameScreen.state);
		assertTrue(GameDriver.untilState(47, 100));
		assertEquals(pills, GameDriver.itemCount(6));
	}
}
