package xj.fm.screen;

import static org.junit.Assert.*;

import org.junit.Test;

import xj.fm.game.GameScreen;
import xj.fm.midlet.GameMidlet;

public class QuitTest {

	@Test
	public void quitAsksThenShowsItsSecondPageThenQuits() {
		GameDriver.toTitle(GameDriver.LEFT_SOFT);
		// 退出游戏 is the last entry: up from the first wraps to it.
		GameDriver.press(GameDriver.UP);
		GameDriver.press(GameDriver.FIRE);
		assertEquals(49, GameScreen.state);
		assertFalse(GameDriver.musicPlaying());
		// The left soft key cancels: the menu and its music come back.
		GameDriver.press(GameDriver.LEFT_SOFT);
		assertEquals(40, GameScreen.state);
		assertTrue(GameDriver.musicPlaying());
		GameDriver.press(GameDriver.FIRE);
		assertEquals(49, GameScreen.state);
		// The right soft key turns to the second page, and on it quits.
		int[] first = GameDriver.pixels();
		GameDriver.press(GameDriver.RIGHT_SOFT);
		assertEquals(49, GameScreen.state);
		assertFalse(java.util.Arrays.equals(first, GameDriver.pixels()));
		assertNotNull(GameMidlet.instance);
		xj.fm.screen.GameScreen.instance.keyPressed(GameDriver.RIGHT_SOFT);
		assertTrue(GameDriver.until(new GameDriver.Condition() {
			public boolean holds() {
				return GameMidlet.instance == null;
			}
		}, 20));
	}
}
