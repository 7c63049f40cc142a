package xj.fm.screen;

import static org.junit.Assert.*;

import org.junit.Test;

import app.model.MapRenderer;
import xj.fm.game.GameScreen;

public class ContinueTest {

	@Test
	public void continueLoadsTheGameWhereItWasSaved() {
		GameDriver.newGame();
		GameDriver.saveAtSavePoint();
		int savedX = GameScreen.player.offsetX;
		GameDriver.walkTo(600);
		GameDriver.quitToTitle();
		// With a save the cursor starts on 继续游戏 (chosen with the left soft key: a FIRE still
		// held when the map loads would start an attack step).
		GameDriver.press(GameDriver.LEFT_SOFT);
		assertTrue(GameDriver.untilState(47, 300));
		assertEquals(1, MapRenderer.mapId);
		assertEquals(savedX, GameScreen.player.offsetX);
		assertEquals(288, GameScreen.player.offsetY);
	}
}
