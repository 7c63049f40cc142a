package xj.fm.screen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import xj.fm.game.GameScreen;

/**
 * The game-over text (GAME_OVER_EVENT, state 31): the immortal (仙人, x=96 on the start map)
 * asks 求取仙丹 / 结束旅程; ending the journey scrolls the closing text with "返回主菜单", and the
 * right soft key returns to the title menu.
 */
public class GameOverTest {

	@Test
	public void endTheJourneyAndReturnToTheTitle() {
		GameDriver.newGame();
		GameDriver.walkTo(96);
		GameDriver.press(53);
		assertTrue(GameDriver.untilState(21, 10));
		GameDriver.frames(6);
		GameDriver.press(GameDriver.DOWN);
		GameDriver.press(GameDriver.FIRE);
		assertTrue("结束旅程: the closing text", GameDriver.untilState(31, 10));
		String[] text = (String[]) GameDriver.gameField("tipLines");
		assertTrue(text[0].startsWith("你放下木棍"));
		// It scrolls up 2 px a tick.
		int y = ((Short) GameDriver.gameField("tipScroll")).intValue();
		GameDriver.frames(5);
		int moved = y - ((Short) GameDriver.gameField("tipScroll")).intValue();
		assertTrue("scrolled " + moved, moved >= 8 && moved <= 14);
		assertEquals(31, GameScreen.state);
		// The right soft key (返回主菜单) goes back to the title menu.
		GameDriver.press(GameDriver.RIGHT_SOFT);
		assertTrue(GameDriver.untilState(40, 300));
	}
}
