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
		return toTitle(RIGHT_SOFT);
	}

	/** The same, answering the splash's music question with the given key (LEFT_SOFT: on). */
	public static GameScreen toTitle(int musicKey) {
		start();
		frames(32);
		press(musicKey);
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

	/** Holds LEFT or RIGHT until the hero stands within 8 px of x (at most 300 frames). */
	public static void walkTo(final int x) {
		final int key = xj.fm.game.GameScreen.player.offsetX > x ? LEFT : RIGHT;
		GameScreen.instance.keyPressed(key);
		until(new Condition() {
			public boolean holds() {
				int dx = xj.fm.game.GameScreen.player.offsetX - x;
				return key == LEFT ? dx < 8 : dx > -8;
			}
		}, 300);
		GameScreen.instance.keyReleased(key);
		frames(3);
	}

	/** The lines of the NPC dialog box (state 13), the speaker's name and "：" leading (its private lines). */
	public static String[] dialogLines() {
		return (String[]) gameField("lines");
	}

	/** Pages the dialog box on screen with FIRE, each press once it has slid in, until it closes; tells whether the state then came. */
	public static boolean pageDialog(int nextState) {
		for (int i = 0; i < 20 && xj.fm.game.GameScreen.state == 13; i++) {
			frames(6);
			press(FIRE);
		}
		return untilState(nextState, 10);
	}

	/** How many of the item the hero holds (a stack's count; 0 for none). */
	public static int itemCount(int itemId) {
		xj.fm.item.Item item = xj.fm.game.GameScreen.player.findItem(itemId);
		return item == null ? 0 : item.count;
	}

	/** A quick tap: the key is down for one frame (the hero reads UP and FIRE while down, so press() counts twice in the air). */
	public static void tap(int keyCode) {
		hold(keyCode, 1);
	}

	/** Waits at most maxFrames frames for the hero's action (0-1 stand, 2 walk, 3-7 hits, 9 pound, 11 air ...); tells whether it came. */
	public static boolean untilAction(final int action, int maxFrames) {
		return until(new Condition() {
			public boolean holds() {
				return xj.fm.game.GameScreen.player.action == action;
			}
		}, maxFrames);
	}

	/** Waits at most 40 frames for the hero to stand (action 0 or 1) with its feet at y; tells whether it did. */
	public static boolean standsAt(final int y) {
		return until(new Condition() {
			public boolean holds() {
				app.game.enemy.Hero hero = xj.fm.game.GameScreen.player;
				return (hero.action == 0 || hero.action == 1) && hero.offsetY == y;
			}
		}, 40);
	}

	/** Waits at most maxFrames frames for the game state; tells whether it came. */
	public static boolean untilState(final int state, int maxFrames) {
		return until(new Condition() {
			public boolean holds() {
				return xj.fm.game.GameScreen.state == state;
			}
		}, maxFrames);
	}

	/** Tells whether the game's music player holds a started track (read from its private player). */
	public static boolean musicPlaying() {
		try {
			java.lang.reflect.Field f = app.save.MusicPlayer.class.getDeclaredField("player");
			f.setAccessible(true);
			javax.microedition.media.Player p = (javax.microedition.media.Player) f.get(app.save.MusicPlayer.getInstance());
			return p != null && p.getState() == javax.microedition.media.Player.STARTED;
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	/** Paints the canvas once into a screen-sized image, as the device would show it; its RGB pixels, row by row. */
	public static int[] pixels() {
		int w = GameScreen.screenWidth, h = GameScreen.screenHeight;
		javax.microedition.lcdui.Image image = javax.microedition.lcdui.Image.createImage(w, h);
		GameScreen.instance.paint(image.getGraphics());
		int[] rgb = new int[w * h];
		image.getRGB(rgb, 0, w, 0, 0, w, h);
		return rgb;
	}

	/** As pixels(), once the next frame and the loop's own paint of it are over. */
	public static int[] nextFramePixels() {
		frames(1);
		sleep(20);
		return pixels();
	}

	/** On the start map: walks to the save point (x=416), presses 5 and saves with the left soft key. */
	public static void saveAtSavePoint() {
		walkTo(416);
		press(53);
		press(LEFT_SOFT);
		if (!app.save.SaveManager.hasSavedData()) {
			throw new AssertionError("the game was not saved");
		}
		// The "游戏存储成功" banner holds the keys while it shows.
		until(new Condition() {
			public boolean holds() {
				return !xj.fm.game.GameScreen.messageShown;
			}
		}, 40);
	}

	/** On the start map: opens the chest at x=560 (FIRE) and walks over what it spills (gold, potions 0 and 3, gem 7, weapon 101). */
	public static void lootChest() {
		walkTo(560);
		press(FIRE);
		frames(15);
		walkTo(600);
		walkTo(520);
		walkTo(560);
		frames(5);
	}

	/** In play: the right soft key, then the in-game menu's first entry once its icon has run: the character screen (state 3). */
	public static void openCharacterScreen() {
		press(RIGHT_SOFT);
		frames(12);
		press(FIRE);
		if (!untilState(3, 10)) {
			throw new AssertionError("the character screen did not open");
		}
	}

	/** On the map: walks to the NPC at x and presses 5; waits at most 20 frames for the state (13 dialog, 21 choice). */
	public static boolean talkTo(int x, int state) {
		walkTo(x);
		press(53);
		return untilState(state, 20);
	}

	/** Waits at most 40 frames for the message box or banner to close; tells whether it did. */
	public static boolean untilNoMessage() {
		return until(new Condition() {
			public boolean holds() {
				return message() == null;
			}
		}, 40);
	}

	/** In play: the in-game menu's last entry, confirmed with the left soft key, back to the title. */
	public static void quitToTitle() {
		press(RIGHT_SOFT);
		frames(12);
		press(UP);
		frames(12);
		press(FIRE);
		press(LEFT_SOFT);
		if (!untilState(40, 300)) {
			throw new AssertionError("the title menu did not show");
		}
		frames(8);
	}

	/**
	 * Pauses the loop as the host does (hideNotify), so that a test can call the model classes
	 * with no tick running beside it: returns once the frame counter stands still. FIRE resumes.
	 */
	public static void pause() {
		GameScreen.instance.pause();
		int seen;
		do {
			seen = GameScreen.frameCounter;
			sleep(200);
		} while (GameScreen.frameCounter != seen);
	}

	private static java.io.ByteArrayOutputStream errText;

	/**
	 * From the first call on, keeps a copy of what is printed to System.err, where the host prints
	 * the exceptions it catches in paint; returns the copy so far.
	 */
	public static synchronized String errors() {
		if (errText == null) {
			errText = new java.io.ByteArrayOutputStream();
			final java.io.PrintStream err = System.err;
			System.setErr(new java.io.PrintStream(new java.io.OutputStream() {
				public void write(int b) {
					err.write(b);
					synchronized (GameDriver.class) {
						errText.write(b);
					}
				}

				public void write(byte[] b, int off, int len) {
					err.write(b, off, len);
					synchronized (GameDriver.class) {
						errText.write(b, off, len);
					}
				}
			}, true));
		}
		return errText.toString();
	}

	/**
	 * The purchase (SMS) store as SaveManager.saveSms wrote it: item ids, money tally, souls tally,
	 * double souls, double gold, licence flag; null while the store holds no record.
	 */
	public static java.io.DataInputStream smsRecord() {
		try {
			java.lang.reflect.Field f = app.save.SaveManager.class.getDeclaredField("smsStore");
			f.setAccessible(true);
			javax.microedition.rms.RecordStore store = javax.microedition.rms.RecordStore
					.openRecordStore((String) f.get(null), true);
			try {
				return store.getNumRecords() == 0 ? null
						: new java.io.DataInputStream(new java.io.ByteArrayInputStream(store.getRecord(1)));
			} finally {
				store.closeRecordStore();
			}
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	/** Reads a field of the game class (static, or of its instance) that has no public reader: a cursor, a tab, a flag. */
	public static Object gameField(String name) {
		try {
			java.lang.reflect.Field f = xj.fm.game.GameScreen.class.getDeclaredField(name);
			f.setAccessible(true);
			return f.get(java.lang.reflect.Modifier.isStatic(f.getModifiers()) ? null : xj.fm.game.GameScreen.instance);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	/** The text of the message box or banner on screen, its lines joined, or null when none is up (its private messageLines). */
	public static String message() {
		try {
			java.lang.reflect.Field f = xj.fm.game.GameScreen.class.getDeclaredField("messageLines");
			f.setAccessible(true);
			String[] lines = (String[]) f.get(null);
			if (lines == null || !xj.fm.game.GameScreen.messageShown) {
				return null;
			}
			StringBuffer text = new StringBuffer();
			for (int i = 0; i < lines.length; i++) {
				text.append(lines[i].trim());
			}
			return text.toString();
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	/** The red ticker tip on screen (setTitle: "技能冷却中", "使用 ..."), or null when none runs (its private bannerText). */
	public static String banner() {
		return (String) gameField("bannerText");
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
