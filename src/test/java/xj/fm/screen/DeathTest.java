package xj.fm.screen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import app.game.enemy.Hero;
import app.model.MapRenderer;
import xj.fm.level.Level;

/**
 * Death by falling into a pit (x < 64 on both maps): up to stage 3 the hero revives free at the
 * spawn point; later stages use a 复活丹 (item 6, a new game holds 5); with none left the game goes
 * back to the title.
 */
public class DeathTest {

	/** Walks left off the floor's end and waits until the hero stands again at x (or maxFrames pass). */
	static boolean fallIntoPit(final int x, int maxFrames) {
		final Hero hero = MonsterFightTest.hero();
		GameScreen.instance.keyPressed(GameDriver.LEFT);
		boolean fell = GameDriver.until(new GameDriver.Condition() {
			public boolean holds() {
				return hero.offsetY > 300;
			}
		}, 200);
		GameScreen.instance.keyReleased(GameDriver.LEFT);
		assertTrue("the hero fell", fell);
		return GameDriver.until(new GameDriver.Condition() {
			public boolean holds() {
				return hero.offsetX == x && hero.offsetY == 288;
			}
		}, maxFrames);
	}

	@Test
	public void freeReviveUpToStageThreeThenRevivePillsThenTheTitle() {
		GameDriver.newGame();
		Hero hero = MonsterFightTest.hero();
		assertEquals(5, MonsterFightTest.count(6));

		// Start map, stage 2: a free revive at the spawn point (480, 288), HP refilled.
		assertTrue(Level.sceneId <= 3);
		assertTrue("revived at the spawn point", fallIntoPit(480, 100));
		assertEquals(hero.maxHp, hero.hp);
		assertEquals(5, MonsterFightTest.count(6));
		assertEquals(1, MapRenderer.mapId);
		assertEquals(47, xj.fm.game.GameScreen.state);

		// Map 5 is stage 5: each fall uses one pill, back at the map's entry (160, 288).
		BossFightTest.walkToMap5();
		assertTrue(Level.sceneId > 3);
		for (int pills = 4; pills >= 0; pills--) {
			assertTrue("revived by a pill", fallIntoPit(160, 100));
			assertEquals(pills, MonsterFightTest.count(6));
			assertEquals("使用 复活丹", GameDriver.banner());
			assertEquals(hero.maxHp, hero.hp);
			assertEquals(5, MapRenderer.mapId);
		}

		// No pill left, and the boss out: the hero does not come back, and the game returns to the
		// title.
		BossFightTest.startBossFight();
		assertTrue(!fallIntoPit(160, 20));
		assertTrue("back at the title", GameDriver.untilState(40, 300));
	}
}
