package xj.fm.screen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import app.model.MapRenderer;
import xj.fm.game.GameScreen;
import xj.fm.level.Level;

/**
 * Stages unlocked and locked by script, and the world map (in-game menu entry 1, state 4). The
 * guide (向导, x=160 on the start map) opens (OPEN_STAGE_EVENT) or closes (CLOSE_STAGE_EVENT)
 * stage 2, 后山 (map 5 at x=1000), which is node UP from node 0 on the world map. Node 0 is the
 * start map at x=480. The checks run in one game, in name order; StageCloseTest locks it again.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class StageLockTest {

	@BeforeClass
	public static void play() {
		GameDriver.newGame();
	}

	static boolean open(int stage) {
		return Level.levels[0].stageStates[stage].unlocked;
	}

	/** Talks to the guide and picks option (0 打开, 1 封上) once his camera pans and fades are done. */
	static void askTheGuide(int option, String answer) {
		GameDriver.walkTo(160);
		GameDriver.press(53);
		assertTrue(GameDriver.untilState(21, 300));
		GameDriver.frames(6);
		if (option == 1) {
			GameDriver.press(GameDriver.DOWN);
		}
		GameDriver.press(GameDriver.FIRE);
		ScriptSceneTest.closeDialog(answer);
	}

	/** Right soft key, the menu's second entry: the world map. */
	static void openWorldMap() {
		GameDriver.press(GameDriver.RIGHT_SOFT);
		assertTrue(GameDriver.untilState(15, 10));
		GameDriver.frames(12);
		GameDriver.press(GameDriver.DOWN);
		GameDriver.frames(12);
		GameDriver.press(GameDriver.FIRE);
		assertTrue(GameDriver.untilState(4, 10));
	}

	static int node() {
		return ((Byte) GameDriver.gameField("markerNode")).intValue();
	}

	/** On the world map: moves with the key, confirms with FIRE; the message then shown. */
	static String pick(int key) {
		if (key != 0) {
			GameDriver.press(key);
		}
		GameDriver.press(GameDriver.FIRE);
		return GameDriver.message();
	}

	@Test
	public void a_theWorldMapRefusesALockedStage() {
		assertFalse(open(2));
		openWorldMap();
		assertEquals("the marker starts on node 0", 0, node());
		assertEquals("关卡未开启", pick(GameDriver.UP));
		assertEquals(2, node());
		// The banner goes by itself; the map stays, and so does the hero.
		GameDriver.frames(25);
		assertEquals(4, GameScreen.state);
		assertEquals(1, MapRenderer.mapId);
		// Back out: the menu, then play. Leaving the map puts the marker back on node 0.
		GameDriver.press(GameDriver.RIGHT_SOFT);
		assertTrue(GameDriver.untilState(15, 10));
		GameDriver.press(GameDriver.RIGHT_SOFT);
		assertTrue(GameDriver.untilState(47, 10));
	}

	@Test
	public void b_theGuideOpensItAndTheWorldMapEntersIt() {
		askTheGuide(0, "向导：后山的路打开了。");
		assertTrue(open(2));

		openWorldMap();
		assertEquals(0, node());
		assertEquals("是否进入后山", pick(GameDriver.UP));
		GameDriver.press(GameDriver.LEFT_SOFT);
		assertTrue(GameDriver.untilState(47, 100));
		assertEquals(5, MapRenderer.mapId);
		assertEquals(1000, GameScreen.player.offsetX);
	}
}
