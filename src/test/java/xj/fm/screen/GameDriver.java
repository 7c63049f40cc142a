package xj.fm.screen;

import org.microemu.app.Headless;

import xj.fm.midlet.GameMidlet;

/**
 * Starts the real MIDlet headless, as the emulator runs it, and plays it with the keys a player
 * presses. The game keeps its state in static fields, so each test class runs in a JVM of its own.
 */
public class GameDriver {

	public static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, LEFT_SOFT = -6,
			RIGHT_SOFT = -7, STAR = 42, POUND = 35;

	public interface Condition {
		boolean holds();
	}

	/** Starts the MIDlet and waits until its canvas runs the splash scene. */
	public static GameScreen start() {
		Thread host = new Thread() {
			public void run() {
				Headless.main(new String[] { "--rms", "memory", "--appclassloader", "system",
						"--resizableDevice", "240", "320", "xj.fm.midlet.GameMidlet" });
			}
		};
		host.setDaemon(true);
		host.start();
		// The canvas class may load only once the emulator's device is up, as the MIDlet builds it.
		long end = System.currentTimeMillis() + 20000;
		while (GameMidlet.instance == null && System.currentTimeMillis() < end) {
			sleep(10);
		}
		if (GameMidlet.instance == null || !until(new Condition() {
			public boolean holds() {
				return GameScreen.frameCounter > 1;
			}
		}, 200)) {
			throw new AssertionError("the MIDlet did not start");
		}
		return GameScreen.instance;
	}

	/** Starts the MIDlet, turns the music off at the splash and waits for the title menu. */
	public static GameScreen toTitle() {
		start();
		frames(32);
		press(RIGHT_SOFT);
		if (!until(new Condition() {
			public boolean holds() {
				return xj.fm.game.GameScreen.state == 40;
			}
		}, 300)) {
			throw new AssertionError("the title menu did not show");
		}
		// The menu takes input only after its first paints.
		frames(8);
		return GameScreen.instance;
	}

	/** From the title menu with no save: new game, the story skipped, play on the start map. */
	public static void newGame() {
		toTitle();
		press(FIRE);
		if (!until(new Condition() {
			public boolean holds() {
				if (xj.fm.game.GameScreen.state == 46) {
					press(48);
				}
				return xj.fm.game.GameScreen.state == 47 && xj.fm.game.GameScreen.player != null;
			}
		}, 600)) {
			throw new AssertionError("the new game did not start");
		}
	}

	/** Presses a key for two frames and lets one frame pass after its release. */
	public static void press(int keyCode) {
		hold(keyCode, 2);
	}

	public static void hold(int keyCode, int frames) {
		GameScreen.instance.keyPressed(keyCode);
		frames(frames);
		GameScreen.instance.keyReleased(keyCode);
		frames(1);
	}

	/** Lets n frames of the game loop pass (or their time, while the game is paused). */
	public static void frames(int n) {
		for (int i = 0; i < n; i++) {
			int seen = GameScreen.frameCounter;
			long end = System.currentTimeMillis() + 2000;
			while (GameScreen.frameCounter == seen && System.currentTimeMillis() < end) {
				sleep(2);
			}
		}
	}

	/** Waits at most maxFrames frames for the condition; tells whether it came to hold. */
	public static boolean until(Condition condition, int maxFrames) {
		for (int i = 0; i < maxFrames; i++) {
			if (condition.holds()) {
				return true;
			}
			frames(1);
		}
		return condition.holds();
	}

	private static void sleep(long ms) {
		try {
			Thread.sleep(ms);
		} catch (InterruptedException e) {
			throw new RuntimeException(e);
		}
	}
}
