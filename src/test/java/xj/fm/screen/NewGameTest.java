package xj.fm.screen;

import static org.junit.Assert.*;

import org.junit.Test;

import app.model.MapRenderer;
import xj.fm.game.TitleMenu;

public class NewGameTest {

	/** Lines of the story scrolled past its first row, against half its lines (read from the title menu). */
	private static int linesPastHalf() {
		try {
			java.lang.reflect.Field scroll = TitleMenu.class.getDeclaredField("scrollY");
			java.lang.reflect.Field lines = TitleMenu.class.getDeclaredField("storyLines");
			scroll.setAccessible(true);
			lines.setAccessible(true);
			TitleMenu menu = TitleMenu.getInstance();
			int scrolled = (GameScreen.screenHeight - GameScreen.fontHeight - scroll.getShort(menu)) / GameScreen.fontHeight;
			return scrolled - (((String[]) lines.get(menu)).length >> 1);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	@Test
	public void newGameScrollsTheStoryWhichKeyZeroSkipsAfterHalfThenPlaysTheStartMap() {
		GameDriver.toTitle();
		GameDriver.press(GameDriver.FIRE);
		assertTrue(GameDriver.untilState(46, 10));
		// Before half the story has scrolled, key 0 is refused.
		assertTrue(linesPastHalf() < 0);
		GameDriver.press(48);
		GameDriver.frames(2);
		assertEquals(46, xj.fm.game.GameScreen.state);
		assertEquals(-1, GameScreen.pendingScene);
		// Once half has scrolled, key 0 skips the rest and the game starts on the start map.
		assertTrue(GameDriver.until(new GameDriver.Condition() {
			public boolean holds() {
				return linesPastHalf() >= 0;
			}
		}, 200));
		GameDriver.press(48);
		assertTrue(TitleMenu.newGame);
		assertTrue(GameDriver.untilState(47, 300));
		assertEquals(1, MapRenderer.mapId);
		assertEquals(480, xj.fm.game.GameScreen.player.offsetX);
		assertEquals(288, xj.fm.game.GameScreen.player.offsetY);
	}
}
