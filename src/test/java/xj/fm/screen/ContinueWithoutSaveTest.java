package xj.fm.screen;

import static org.junit.Assert.*;

import org.junit.Test;

import xj.fm.game.GameScreen;
import xj.fm.game.TitleMenu;

public class ContinueWithoutSaveTest {

	@Test
	public void continueWithoutSaveShowsTheMessageAndTheRightSoftKeyDismissesIt() {
		GameDriver.toTitle();
		// Without a save the cursor starts on 新游戏; 继续游戏 is the next entry.
		GameDriver.press(GameDriver.DOWN);
		GameDriver.press(GameDriver.FIRE);
		GameDriver.frames(2);
		assertEquals("没有游戏存档", GameDriver.message());
		assertTrue(TitleMenu.blocked);
		// The menu takes no keys while the message shows; its left soft key does nothing.
		GameDriver.press(GameDriver.UP);
		GameDriver.press(GameDriver.LEFT_SOFT);
		GameDriver.frames(2);
		assertEquals("没有游戏存档", GameDriver.message());
		assertEquals(40, GameScreen.state);
		GameDriver.press(GameDriver.RIGHT_SOFT);
		GameDriver.frames(2);
		assertNull(GameDriver.message());
		assertFalse(TitleMenu.blocked);
		// The cursor did not move: confirming again shows the message again.
		GameDriver.press(GameDriver.FIRE);
		GameDriver.frames(2);
		assertEquals("没有游戏存档", GameDriver.message());
		assertEquals(40, GameScreen.state);
	}
}
