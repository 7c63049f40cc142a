package xj.fm.screen;

import static org.junit.Assert.*;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;

import org.junit.BeforeClass;
import org.junit.Test;

import org.microemu.MIDletBridge;

import xj.fm.midlet.GameMidlet;

/** Pausing from the host (the MIDlet's pauseApp, or the canvas hidden), the pause screen, FIRE to resume. */
public class PauseTest {

	@BeforeClass
	public static void title() {
		GameDriver.toTitle(GameDriver.LEFT_SOFT);
		assertTrue(GameDriver.musicPlaying());
	}

	private static int corner() {
		return GameDriver.pixels()[5 * GameScreen.screenWidth + 5] & 0xffffff;
	}

	/** The loop stands still, the screen is the black pause screen and the music is stopped. */
	private static void assertPaused() {
		assertTrue(GameScreen.instance.paused);
		int counter = GameScreen.frameCounter;
		GameDriver.frames(2);
		assertEquals(counter, GameScreen.frameCounter);
		assertEquals(0, corner());
		assertFalse(GameDriver.musicPlaying());
	}

	/** FIRE resumes the title menu with its music. */
	private static void assertResumesWithFire() {
		int titleCorner = corner();
		GameDriver.press(GameDriver.FIRE);
		assertFalse(GameScreen.instance.paused);
		assertEquals(40, xj.fm.game.GameScreen.state);
		assertTrue(GameDriver.musicPlaying());
		assertTrue(corner() != titleCorner);
	}

	@Test
	public void hostPausesTheMidletAndFireResumes() {
		MIDletBridge.getMIDletAccess(GameMidlet.instance).pauseApp();
		assertPaused();
		// Another key does not resume.
		GameDriver.press(GameDriver.LEFT_SOFT);
		assertTrue(GameScreen.instance.paused);
		assertResumesWithFire();
	}

	@Test
	public void hiddenCanvasPausesAndFireResumesWhenItShowsAgain() {
		Display display = Display.getDisplay(GameMidlet.instance);
		display.setCurrent(new Form("call"));
		GameDriver.frames(2);
		display.setCurrent(GameScreen.instance);
		assertPaused();
		assertResumesWithFire();
	}
}
