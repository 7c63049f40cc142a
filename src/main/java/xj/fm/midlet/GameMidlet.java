/*
 * Hosts the game on a MIDP device: the constructor stores a static instance and builds the one
 * screen, startApp shows it, pauseApp pauses it, and quit ends the MIDlet through that instance.
 */
package xj.fm.midlet;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

import xj.fm.screen.GameScreen;

public class GameMidlet extends MIDlet {

	public static GameMidlet instance;

	private Display display;

	private static GameScreen screen;

	public GameMidlet() {
		instance = this;
		screen = new GameScreen();
		display = Display.getDisplay(this);
	}

	protected void startApp() {
		display.setCurrent(screen);
	}

	protected void pauseApp() {
		screen.pause();
	}

	protected void destroyApp(boolean unconditional) throws MIDletStateChangeException {
	}

	/**
	 * Depends on the constructor having already set instance.
	 */
	public static void quit() {
		try {
			instance.destroyApp(true);
			instance.notifyDestroyed();
		} catch (MIDletStateChangeException e) {
			e.printStackTrace();
		}
		instance = null;
	}

}
