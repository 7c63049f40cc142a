package xj.fm.screen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import app.model.MapRenderer;
import xj.fm.game.GameScreen;

/**
 * Scripted scenes on the start map, run by key 5 at three NPCs: the old man (老者, x=288) shows
 * captions and waits a second, the painter (画师, x=224) shows a CG page with scrolling text and a
 * one-shot animation, the guide (向导, x=160) pans the camera away and back and fades out and in.
 * The checks run in one game, in name order.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ScriptSceneTest {

	@BeforeClass
	public static void play() {
		GameDriver.newGame();
	}

	/** Lets frames pass until the state leaves st (at most max frames); the states seen, in order. */
	static Vector statesWhile(final int st, int max) {
		final Vector seen = new Vector();
		GameDriver.until(new GameDriver.Condition() {
			public boolean holds() {
				Integer now = new Integer(GameScreen.state);
				if (seen.isEmpty() || !seen.lastElement().equals(now)) {
					seen.addElement(now);
				}
				return GameScreen.state != st;
			}
		}, max);
		return seen;
	}

	static Object fadeField(String name) {
		try {
			java.lang.reflect.Field f = xj.fm.transition.FadeTransition.class.getDeclaredField(name);
			f.setAccessible(true);
			return f.get(null);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	/** The last line of a script: its dialog shows the text, and closing it ends the script. */
	static void closeDialog(String text) {
		assertTrue(GameDriver.untilState(13, 10));
		assertEquals(text, GameDriver.dialogLines()[0]);
		assertTrue(GameDriver.pageDialog(47));
		GameDriver.frames(2);
		assertFalse(GameScreen.sequenceRunning);
	}

	@Test
	public void a_captionsWaitForASoftKeyThenTheScriptWaitsASecond() {
		GameDriver.walkTo(288);
		GameDriver.press(53);
		assertTrue(GameDriver.untilState(22, 10));
		GameDriver.frames(6);
		GameDriver.press(GameDriver.RIGHT);
		// A fade leads into the captions.
		assertTrue(GameDriver.untilState(24, 20));
		String[] captions = (String[]) GameDriver.gameField("captions");
		assertTrue(captions.length > 0);
		assertTrue(captions[0].startsWith("山中无岁月"));
		// White on black: the screen's foot stays black.
		int[] screen = GameDriver.pixels();
		assertEquals(0, screen[screen.length - 1] & 0xFFFFFF);
		// FIRE does not end them; a soft key does.
		GameDriver.press(GameDriver.FIRE);
		GameDriver.frames(3);
		assertEquals(24, GameScreen.state);
		GameDriver.press(GameDriver.LEFT_SOFT);
		// Then, after a fade, the timed wait of one second (GAME_STANDBY_TIME_EVENT).
		assertTrue(GameDriver.untilState(26, 20));
		long start = System.currentTimeMillis();
		statesWhile(26, 60);
		long waited = System.currentTimeMillis() - start;
		assertTrue("waited " + waited + " ms", waited >= 900 && waited < 3000);
		closeDialog("老者：年轻人，路上小心。");
	}

	@Test
	public void b_cgPageScrollsThenTheAnimationPlaysOnce() {
		GameDriver.walkTo(224);
		GameDriver.press(53);
		assertTrue(GameDriver.untilState(37, 10));
		// The page /cg/1.png (plain 0x303050, 240x160) stands 20 px from the top.
		int w = xj.fm.screen.GameScreen.screenWidth;
		assertEquals(0x303050, GameDriver.pixels()[100 * w + w / 2] & 0xFFFFFF);
		String[] text = (String[]) GameDriver.gameField("backLabels");
		assertTrue(text[0].startsWith("这是我画的山谷"));
		assertTrue(text.length >= 2);
		// The text scrolls up; key 0 skips it only once half of it is in view.
		int fh = xj.fm.screen.GameScreen.fontHeight;
		int h = xj.fm.screen.GameScreen.screenHeight;
		final int half = (text.length >> 1) * fh;
		int y = ((Short) GameDriver.gameField("scrollY")).intValue();
		assertTrue(h - fh - y < half);
		GameDriver.press(48);
		assertEquals(37, GameScreen.state);
		assertTrue(((Short) GameDriver.gameField("scrollY")).intValue() < y);
		assertTrue(GameDriver.until(new GameDriver.Condition() {
			public boolean holds() {
				return xj.fm.screen.GameScreen.screenHeight - xj.fm.screen.GameScreen.fontHeight
						- ((Short) GameDriver.gameField("scrollY")).intValue() >= half;
			}
		}, 100));
		// (not yet scrolled past the page: that would end it without the key)
		assertTrue(((Short) GameDriver.gameField("scrollY")).intValue() + text.length * fh >= fh + 20 + 160);
		GameDriver.hold(48, 1);
		assertTrue("key 0 ends the page", GameScreen.state != 37);
		// Then the one-shot animation (state 30) and the painter's line.
		Vector seen = statesWhile(30, 20);
		assertEquals("[30, 13]", seen.toString());
		assertEquals(null, GameDriver.gameField("animation"));
		closeDialog("画师：画得怎么样？");
	}

	@Test
	public void c_cameraPansAwayAndBackThenFadesOutAndIn() {
		GameDriver.walkTo(160);
		GameDriver.press(53);
		assertTrue(GameDriver.untilState(18, 10));
		// State 18 pans to x=880 (the view centred: 880 - 120).
		statesWhile(18, 200);
		assertEquals(19, GameScreen.state);
		assertEquals(760, MapRenderer.scrollX);
		// State 19 pans back to the hero (facing left: 160 - 2 * 240 / 3 = 0).
		statesWhile(19, 200);
		assertEquals(20, GameScreen.state);
		assertEquals(0, MapRenderer.scrollX);
		// Two fades: out to full black, then in from it.
		final Vector fades = new Vector();
		GameDriver.until(new GameDriver.Condition() {
			public boolean holds() {
				if (GameScreen.state == 20) {
					String now = (((Boolean) fadeField("reverse")).booleanValue() ? "in" : "out");
					if (fades.isEmpty() || !fades.lastElement().equals(now)) {
						fades.addElement(now);
					}
				}
				return GameScreen.state == 21;
			}
		}, 60);
		assertEquals("[out, in]", fades.toString());
		assertEquals(0, ((Integer) fadeField("level")).intValue());
		assertEquals("then the guide's choice box", 21, GameScreen.state);
	}
}
