package xj.fm.screen;

import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import app.save.MusicPlayer;
import xj.fm.game.GameScreen;

/** The in-game menu (state 15) and the screens its entries open, in one game. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class GameMenuTest {

	@BeforeClass
	public static void play() {
		GameDriver.newGame();
	}

	/** From the menu: lets the entry's icon animation end, confirms it and waits for the state. */
	private static void open(int state) {
		GameDriver.frames(12);
		GameDriver.press(GameDriver.FIRE);
		assertTrue("the entry opens state " + state + " (now " + GameScreen.state + ")", GameDriver.untilState(state, 20));
	}

	private static void back(int state) {
		GameDriver.press(GameDriver.RIGHT_SOFT);
		assertTrue("the right soft key comes back to state " + state + " (now " + GameScreen.state + ")",
				GameDriver.untilState(state, 10));
	}

	@Test
	public void a_eachEntryOpensItsScreenAndTheRightSoftKeyComesBack() {
		GameDriver.press(GameDriver.RIGHT_SOFT);
		assertTrue(GameDriver.untilState(15, 10));
		// Entries in order: character screen, world map, shop, sound settings, help.
		int[] screens = { 3, 4, 5, 41, 42 };
		for (int i = 0; i < screens.length; i++) {
			open(screens[i]);
			back(15);
			GameDriver.frames(12);
			GameDriver.press(GameDriver.DOWN);
		}
		// The sixth entry is the return to the title; DOWN once more wraps to the first.
		GameDriver.frames(12);
		GameDriver.press(GameDriver.DOWN);
		open(3);
		back(15);
		back(47);
		GameDriver.frames(5);
		assertEquals("play goes on", 47, GameScreen.state);
	}

	@Test
	public void b_soundSettingsTurnTheMusicUpAndOff() {
		// The driver turned the music off at the splash.
		assertFalse(MusicPlayer.enabled);
		GameDriver.press(GameDriver.RIGHT_SOFT);
		GameDriver.untilState(15, 10);
		GameDriver.frames(12);
		GameDriver.press(GameDriver.DOWN);
		GameDriver.frames(12);
		GameDriver.press(GameDriver.DOWN);
		GameDriver.frames(12);
		GameDriver.press(GameDriver.DOWN);
		open(41);
		int volume = MusicPlayer.volume;
		GameDriver.press(GameDriver.RIGHT);
		assertEquals(volume + 1, MusicPlayer.volume);
		assertTrue("RIGHT turns the music on", MusicPlayer.enabled);
		assertTrue("the map's track plays", GameDriver.musicPlaying());
		GameDriver.press(GameDriver.LEFT);
		assertEquals(volume, MusicPlayer.volume);
		assertFalse("LEFT down to 0 turns it off", MusicPlayer.enabled);
		assertFalse(GameDriver.musicPlaying());
		back(15);
		// Help, the next entry: its text comes from /help.
		GameDriver.frames(12);
		GameDriver.press(GameDriver.DOWN);
		open(42);
		back(15);
		back(47);
	}

	@Test
	public void c_returnToTheMainMenuAsksFirst() {
		GameDriver.press(GameDriver.RIGHT_SOFT);
		GameDriver.untilState(15, 10);
		// The character screen left on its bag tab changes nothing below.
		open(3);
		GameDriver.press(GameDriver.RIGHT);
		GameDriver.press(GameDriver.RIGHT);
		back(15);
		GameDriver.frames(12);
		// UP from the first entry wraps to the last, "return to the main menu".
		GameDriver.press(GameDriver.UP);
		GameDriver.frames(12);
		GameDriver.press(GameDriver.FIRE);
		assertEquals("是否返回主菜单", GameDriver.message());
		// The right soft key answers no: the box closes and the game stays.
		GameDriver.press(GameDriver.RIGHT_SOFT);
		GameDriver.frames(3);
		assertNull(GameDriver.message());
		assertEquals(15, GameScreen.state);
		GameDriver.frames(12);
		GameDriver.press(GameDriver.FIRE);
		assertEquals("是否返回主菜单", GameDriver.message());
		GameDriver.press(GameDriver.LEFT_SOFT);
		assertTrue("the left soft key answers yes: the title menu", GameDriver.untilState(40, 300));
	}
}
