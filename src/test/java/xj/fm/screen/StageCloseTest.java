package xj.fm.screen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import app.model.MapRenderer;

/**
 * A stage locked again by script (CLOSE_STAGE_EVENT): the guide (向导, x=160 on the start map)
 * opens stage 2, 后山, and then closes it; the world map then refuses it. Uses the helpers of
 * StageLockTest.
 */
public class StageCloseTest {

	@Test
	public void theGuideClosesStage2AgainAndTheWorldMapRefusesIt() {
		GameDriver.newGame();
		StageLockTest.askTheGuide(0, "向导：后山的路打开了。");
		assertTrue(StageLockTest.open(2));
		StageLockTest.askTheGuide(1, "向导：后山的路封上了。");
		assertFalse(StageLockTest.open(2));
		StageLockTest.openWorldMap();
		assertEquals("关卡未开启", StageLockTest.pick(GameDriver.UP));
		assertEquals(1, MapRenderer.mapId);
	}
}
