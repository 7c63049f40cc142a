package xj.fm.screen;

import static org.junit.Assert.*;

import javax.microedition.lcdui.Display;

import org.junit.Test;

import app.save.MusicPlayer;
import xj.fm.game.SplashScreen;
import xj.fm.game.TitleMenu;
import xj.fm.midlet.GameMidlet;

public class StartAndSplashTest {

	/** The scene the canvas runs (the shipped splash art is blank, so the scene is read, not seen). */
	private static Object scene() {
		try {
			java.lang.reflect.Field f = GameScreen.class.getDeclaredField("currentScene");
			f.setAccessible(true);
			return f.get(GameScreen.instance);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	@Test
	public void startShowsTheSplashAndTheMusicChoiceLeadsThroughTheLogoToTheTitle() {
		GameScreen canvas = GameDriver.start();
		// The MIDlet built the canvas and shows it; the loop runs the splash.
		assertSame(canvas, Display.getDisplay(GameMidlet.instance).getCurrent());
		assertTrue(scene() instanceof SplashScreen);
		int before = GameScreen.frameCounter;
		GameDriver.frames(3);
		assertTrue(GameScreen.frameCounter > before);

		// A choice made before the prompt shows (30 ticks) is not taken.
		GameDriver.press(GameDriver.LEFT_SOFT);
		assertFalse(MusicPlayer.enabled);
		GameDriver.frames(30);

		// The left soft key turns the music on at volume 3.
		GameDriver.press(GameDriver.LEFT_SOFT);
		assertTrue(MusicPlayer.enabled);
		assertEquals(3, MusicPlayer.volume);
		assertTrue(GameDriver.musicPlaying());
		// The logo plays for 55 paints, keys or not, before the title loads.
		GameDriver.press(GameDriver.FIRE);
		GameDriver.frames(20);
		assertTrue(scene() instanceof SplashScreen);
		assertTrue(GameDriver.untilState(40, 300));
		assertTrue(scene() instanceof TitleMenu);
		// The menu music (track 0) plays.
		assertEquals(0, MusicPlayer.currentTrack);
		assertTrue(GameDriver.musicPlaying());
	}
}
