package xj.fm.screen;

import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.Test;

import app.save.MusicPlayer;
import xj.fm.game.GameScreen;

/** The title menu's sound settings and help, one after the other in one game. */
public class TitleSettingsTest {

	@BeforeClass
	public static void title() {
		// FIRE at the splash turns the music off.
		GameDriver.toTitle(GameDriver.FIRE);
		assertFalse(MusicPlayer.enabled);
		assertEquals(0, MusicPlayer.volume);
	}

	@Test
	public void soundSettingsChangeTheVolumeZeroToFiveAndZeroTurnsTheMusicOff() {
		// 游戏设置 is the fourth entry.
		for (int i = 0; i < 3; i++) {
			GameDriver.press(GameDriver.DOWN);
		}
		GameDriver.press(GameDriver.FIRE);
		assertEquals(41, GameScreen.state);
		GameDriver.press(GameDriver.LEFT);
		assertEquals(0, MusicPlayer.volume);
		// Raising the volume from 0 turns the menu music on.
		GameDriver.press(GameDriver.RIGHT);
		assertEquals(1, MusicPlayer.volume);
		assertTrue(MusicPlayer.enabled);
		assertTrue(GameDriver.musicPlaying());
		for (int i = 0; i < 5; i++) {
			GameDriver.press(GameDriver.RIGHT);
		}
		assertEquals(5, MusicPlayer.volume);
		for (int i = 0; i < 5; i++) {
			GameDriver.press(GameDriver.LEFT);
		}
		assertEquals(0, MusicPlayer.volume);
		assertFalse(MusicPlayer.enabled);
		assertFalse(GameDriver.musicPlaying());
		GameDriver.press(GameDriver.RIGHT_SOFT);
		assertEquals(40, GameScreen.state);
		// Back on 新游戏 (down from 游戏帮助 steps over 游戏关于).
		for (int i = 0; i < 3; i++) {
			GameDriver.press(GameDriver.DOWN);
		}
	}

	@Test
	public void helpShowsTheHelpTextThatUpAndDownScroll() {
		// Up from 新游戏 wraps to 退出游戏, then steps over 游戏关于 onto 游戏帮助.
		GameDriver.press(GameDriver.UP);
		GameDriver.press(GameDriver.UP);
		GameDriver.press(GameDriver.FIRE);
		assertEquals(42, GameScreen.state);
		// The lines of the @help text of /help, of which a panel's worth shows (private fields).
		String[] lines = (String[]) GameDriver.gameField("menuLabels");
		assertTrue(lines[0].startsWith("左右键行走"));
		int page = ((Short) GameDriver.gameField("labelCount")).intValue();
		assertTrue(lines.length > page);
		// UP at the top stays; DOWN scrolls a line at a time down to the last page; UP scrolls back.
		GameDriver.press(GameDriver.UP);
		assertEquals(0, ((Short) GameDriver.gameField("labelOffset")).intValue());
		for (int i = 0; i <= lines.length - page; i++) {
			GameDriver.press(GameDriver.DOWN);
		}
		assertEquals(lines.length - page, ((Short) GameDriver.gameField("labelOffset")).intValue());
		GameDriver.press(GameDriver.UP);
		assertEquals(lines.length - page - 1, ((Short) GameDriver.gameField("labelOffset")).intValue());
		GameDriver.press(GameDriver.RIGHT_SOFT);
		assertEquals(40, GameScreen.state);
		// Back on 新游戏.
		GameDriver.press(GameDriver.DOWN);
		GameDriver.press(GameDriver.DOWN);
	}
}
