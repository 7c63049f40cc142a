package xj.fm.screen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import app.game.enemy.Enemy;
import app.model.MapRenderer;
import xj.fm.game.GameScreen;
import xj.fm.level.Level;

/**
 * A stage change by script: the start map's exit area (x 1860-1900, facing right) opens stage 6
 * (山谷) and changes to map 5 at x=160 (STAGE_CHANGE_EVENT). There the boss area (x 480-500)
 * starts the fight with 守山将, and the world map refuses every stage while it lasts. The checks
 * run in one game, in name order.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class StageChangeTest {

	@BeforeClass
	public static void play() {
		GameDriver.newGame();
	}

	@Test
	public void a_theExitChangesTheStage() {
		assertFalse(Level.levels[0].stageStates[6].unlocked);
		// Walk right past the weak monsters until the map changes.
		xj.fm.screen.GameScreen.instance.keyPressed(GameDriver.RIGHT);
		boolean changed = GameDriver.until(new GameDriver.Condition() {
			public boolean holds() {
				return MapRenderer.mapId == 5;
			}
		}, 400);
		xj.fm.screen.GameScreen.instance.keyReleased(GameDriver.RIGHT);
		assertTrue("the exit leads to map 5", changed);
		assertTrue(GameDriver.untilState(47, 100));
		GameDriver.frames(3);
		assertTrue(GameScreen.player.offsetX >= 160 && GameScreen.player.offsetX < 200);
		assertEquals(288, GameScreen.player.offsetY);
		assertTrue("the exit's script opened stage 6", Level.levels[0].stageStates[6].unlocked);
	}

	@Test
	public void b_noStageDuringTheBossFight() {
		// Into the boss area: 守山将 appears and speaks; closing his line starts the fight.
		xj.fm.screen.GameScreen.instance.keyPressed(GameDriver.RIGHT);
		boolean met = GameDriver.untilState(13, 100);
		xj.fm.screen.GameScreen.instance.keyReleased(GameDriver.RIGHT);
		assertTrue(met);
		GameDriver.frames(6);
		GameDriver.press(GameDriver.FIRE);
		assertTrue(GameDriver.untilState(47, 10));
		assertTrue(Enemy.fightActive);
		StageLockTest.openWorldMap();
		assertEquals("与神将战斗中", StageLockTest.pick(0));
		assertEquals(5, MapRenderer.mapId);
	}
}
