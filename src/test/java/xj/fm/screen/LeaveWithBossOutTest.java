package xj.fm.screen;

import static org.junit.Assert.*;

import org.junit.Test;

import app.model.MapRenderer;
import xj.fm.game.GameScreen;

/** Leaving map 5 while its boss is out drops the enemies with their images, and play goes on. */
public class LeaveWithBossOutTest {

	@Test
	public void backToTheTitleWithTheBossOutAndANewGameAgain() {
		GameDriver.errors();
		GameDriver.newGame();
		BossFightTest.walkToMap5();
		BossFightTest.startBossFight();
		GameDriver.quitToTitle();
		assertEquals(0, GameScreen.enemies.size());
		GameDriver.press(GameDriver.FIRE);
		assertTrue(GameDriver.untilState(46, 10));
		GameDriver.press(48);
		assertTrue("a new game started", GameDriver.untilState(47, 300));
		assertEquals(1, MapRenderer.mapId);
		String errors = GameDriver.errors();
		assertEquals(errors, -1, errors.indexOf("Exception"));
	}
}
