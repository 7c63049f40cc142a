package xj.fm.screen;

import static org.junit.Assert.*;

import org.junit.Test;
import org.microemu.app.ui.Message;
import org.microemu.app.ui.MessageListener;

import xj.fm.game.GameScreen;
import xj.fm.midlet.GameMidlet;

public class MoreGamesTest {

	private static String request;

	@Test
	public void moreGamesAsksThenRequestsTheAddressAndQuits() {
		// The more-games address; headless MicroEmulator only logs a platform request.
		System.setProperty("xj.fm.url", "http://127.0.0.1/");
		Message.addListener(new MessageListener() {
			public void showMessage(int level, String title, String text, Throwable throwable) {
				if (text != null && text.indexOf("http://127.0.0.1/") >= 0) {
					request = text;
				}
			}
		});
		GameDriver.toTitle();
		// 更多游戏 is the third entry; the left soft key returns from its prompt.
		GameDriver.press(GameDriver.DOWN);
		GameDriver.press(GameDriver.DOWN);
		GameDriver.press(GameDriver.FIRE);
		assertEquals(50, GameScreen.state);
		GameDriver.press(GameDriver.LEFT_SOFT);
		assertEquals(40, GameScreen.state);
		GameDriver.press(GameDriver.FIRE);
		assertEquals(50, GameScreen.state);
		// The right soft key hands the address to the platform and the MIDlet quits.
		xj.fm.screen.GameScreen.instance.keyPressed(GameDriver.RIGHT_SOFT);
		assertTrue(GameDriver.until(new GameDriver.Condition() {
			public boolean holds() {
				return GameMidlet.instance == null && request != null;
			}
		}, 50));
		int counter = xj.fm.screen.GameScreen.frameCounter;
		GameDriver.frames(2);
		assertEquals(counter, xj.fm.screen.GameScreen.frameCounter);
	}
}
