package xj.fm.screen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import xj.fm.game.GameScreen;

/**
 * Talking to an NPC on the start map: the shopkeeper (掌柜, x=352) speaks in the dialog box with
 * his name and portrait, the player pages with FIRE or a soft key, and his script goes on to its
 * choice box. Key 5 away from every NPC starts nothing.
 */
public class NpcDialogTest {

	@Test
	public void talkToTheShopkeeperAndPageThroughHisWords() {
		GameDriver.newGame();
		// Touching him first and then stepping away (x=320 touches no NPC): key 5 starts nothing.
		GameDriver.walkTo(352);
		GameDriver.walkTo(320);
		GameDriver.press(53);
		GameDriver.frames(3);
		assertEquals("key 5 away from the NPCs", 47, GameScreen.state);
		assertFalse(GameScreen.sequenceRunning);

		GameDriver.walkTo(352);
		GameDriver.press(53);
		assertTrue("key 5 while touching him opens the dialog", GameDriver.untilState(13, 10));
		// The box slides in (4 px a frame from -20) before it takes keys.
		GameDriver.frames(6);
		String[] lines = GameDriver.dialogLines();
		assertTrue("his name leads the text: " + lines[0], lines[0].startsWith("掌柜："));
		assertTrue("his words fill more than the two lines the box shows", lines.length > 2);

		// His portrait (/role/head.png, plain 0x6080A0) stands right above the box.
		int w = xj.fm.screen.GameScreen.screenWidth;
		int h = xj.fm.screen.GameScreen.screenHeight;
		int boxTop = h - (26 + (xj.fm.screen.GameScreen.fontHeight << 1));
		int[] screen = GameDriver.pixels();
		assertEquals("portrait", 0x6080A0, screen[(boxTop - 16) * w + w - 16] & 0xFFFFFF);

		// Each press shows one more line, FIRE and the left soft key alike; past the last page
		// the box closes and the script goes on to his choice box.
		int presses = 0;
		while (GameScreen.state == 13 && presses < 20) {
			int shown = ((Byte) GameDriver.gameField("firstLine")).intValue();
			GameDriver.press(presses % 2 == 0 ? GameDriver.FIRE : GameDriver.LEFT_SOFT);
			presses++;
			if (GameScreen.state == 13) {
				assertEquals("one line on", shown + 1, ((Byte) GameDriver.gameField("firstLine")).intValue());
			}
		}
		assertEquals("one press a line past the first page, one to close", lines.length - 1, presses);
		assertTrue("the script goes on: 要买点什么吗？", GameDriver.untilState(21, 10));
		assertTrue(GameScreen.sequenceRunning);
	}
}
