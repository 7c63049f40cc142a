package xj.fm.level;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

import app.game.enemy.Enemy;
import app.game.enemy.Hero;
import xj.fm.screen.GameDriver;

/**
 * World-map stages locked and unlocked as the stage events do it (Level.unlockStage and lockStage
 * with the OPEN/CLOSE_STAGE_EVENT values of map 1) and entered as the world map does it
 * (Level.enterStage), with the game paused so that no tick runs beside the calls.
 */
public class StageLockTest {

	private static Hero hero;

	@BeforeClass
	public static void play() {
		GameDriver.newGame();
		GameDriver.pause();
		hero = xj.fm.game.GameScreen.player;
	}

	/** Stage 2 (后山, on map 5) starts locked, opens once unlocked and closes again once locked. */
	@Test
	public void stageOpensWhenUnlockedAndClosesWhenLocked() {
		assertFalse(Level.enterStage(hero, (byte) 2));
		assertEquals("关卡未开启", GameDriver.message());

		Level.unlockStage((short) 1, (short) 2, (short) 2);
		assertTrue(Level.enterStage(hero, (byte) 2));
		assertEquals("是否进入后山", GameDriver.message());
		// The destination waits in the pending fields for the player's yes.
		assertEquals("map", 5, Level.pendingMapId);
		assertEquals("facing right", 2, Level.pendingDir);
		assertEquals("x", 1000, Level.pendingX);
		assertEquals("y", 288, Level.pendingY);
		assertEquals("scene", 5, Level.pendingSceneId);

		Level.lockStage((short) 1, (short) 2, (short) 2);
		assertFalse(Level.enterStage(hero, (byte) 2));
		assertEquals("关卡未开启", GameDriver.message());
	}

	/** An open stage is refused while a boss fight runs. */
	@Test
	public void noEntryDuringABossFight() {
		Level.unlockStage((short) 1, (short) 3, (short) 2);
		// The boss's fight event sets this; here it stands for a fight under way.
		Enemy.fightActive = true;
		boolean entered = Level.enterStage(hero, (byte) 3);
		Enemy.fightActive = false;
		assertFalse(entered);
		assertEquals("与神将战斗中", GameDriver.message());
	}

	/** A stage or map that does not exist is left alone: nothing changes, nothing throws. */
	@Test
	public void unknownStageChangesNothing() {
		byte scene = Level.sceneId;
		Level.unlockStage((short) 1, (short) 8, (short) 7);
		Level.unlockStage((short) 9, (short) 4, (short) 7);
		assertEquals(scene, Level.sceneId);
		assertFalse(Level.levels[0].stageStates[4].unlocked);
	}
}
