package xj.fm.screen;

import static org.junit.Assert.*;

import org.junit.Test;

import app.save.SaveManager;
import xj.fm.game.GameScreen;

public class NewGameWithSaveTest {

	@Test
	public void newGameWithASaveAsksFirstAndTheLeftSoftKeyErasesTheSaves() {
		GameDriver.newGame();
		GameDriver.saveAtSavePoint();
		GameDriver.quitToTitle();
		// With a save the cursor starts on 继续游戏; 新游戏 is above it.
		GameDriver.press(GameDriver.UP);
		GameDriver.press(GameDriver.FIRE);
		assertEquals(45, GameScreen.state);
		// The right soft key returns to the menu and keeps the save.
		GameDriver.press(GameDriver.RIGHT_SOFT);
		assertEquals(40, GameScreen.state);
		assertTrue(SaveManager.hasSavedData());
		GameDriver.press(GameDriver.FIRE);
		assertEquals(45, GameScreen.state);
		// The left soft key erases the saves and tells the story of a new game.
		GameDriver.press(GameDriver.LEFT_SOFT);
		assertEquals(46, GameScreen.state);
		assertFalse(SaveManager.hasSavedData());
	}
}
