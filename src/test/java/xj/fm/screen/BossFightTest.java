package xj.fm.screen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import app.game.enemy.Enemy;
import app.game.enemy.Hero;
import app.game.enemy.Monster;
import app.model.MapRenderer;

/**
 * Map 5's boss: its area (x 480-500) brings out 守山将 (role 8, level 3), who speaks and fights;
 * its defeat runs boss event set 0 (a line, then it leaves and the area's group is done), pays its
 * souls and drops, on this first kill, the weapon 101.
 */
public class BossFightTest {

	/**
	 * From a new game on the start map, as a player goes: beats the walker that stands in the way,
	 * then walks right into the exit (x 1860-1900), which leads to map 5 at x=160.
	 */
	static void walkToMap5() {
		Monster walker = MonsterFightTest.monster(0);
		while (walker.maxHp > 0) {
			MonsterFightTest.strike(walker);
		}
		GameScreen.instance.keyPressed(GameDriver.RIGHT);
		boolean there = GameDriver.until(new GameDriver.Condition() {
			public boolean holds() {
				return MapRenderer.mapId == 5;
			}
		}, 400);
		GameScreen.instance.keyReleased(GameDriver.RIGHT);
		assertTrue("the exit led to map 5", there);
		assertTrue(GameDriver.untilState(47, 100));
	}

	/** The boss on the map, or null before it appears. */
	static Enemy boss() {
		java.util.Vector all = xj.fm.game.GameScreen.enemies;
		for (int i = 0; i < all.size(); i++) {
			Enemy e = (Enemy) all.elementAt(i);
			if (e.roleId == 8) {
				return e;
			}
		}
		return null;
	}

	/** On map 5: walks right into the boss area and closes the boss's line with FIRE; the fight is on. */
	static Enemy startBossFight() {
		GameScreen.instance.keyPressed(GameDriver.RIGHT);
		boolean met = GameDriver.until(new GameDriver.Condition() {
			public boolean holds() {
				return boss() != null;
			}
		}, 200);
		GameScreen.instance.keyReleased(GameDriver.RIGHT);
		assertTrue("the boss came out", met);
		for (int i = 0; i < 10 && !Enemy.fightActive; i++) {
			GameDriver.frames(4);
			GameDriver.press(GameDriver.FIRE);
		}
		assertTrue("the fight started", Enemy.fightActive);
		return boss();
	}

	@Test
	public void bossAreaStartsTheFightDefeatEndsItAndDropsTheWeapon() {
		GameDriver.newGame();
		final Hero hero = MonsterFightTest.hero();
		walkToMap5();
		assertEquals(160, hero.offsetX);
		assertEquals(null, boss());

		final Enemy boss = startBossFight();
		assertEquals(298, boss.hp);
		assertEquals(0, Enemy.defeatedFlags[8 - 6]);
		int souls = hero.souls;
		int gold = hero.gold;
		while (boss.hp > 0) {
			MonsterFightTest.strike(boss);
		}
		// Defeat: the fight is off, the boss pays 3*48/5+48 souls and its first kill is marked.
		assertFalse(Enemy.fightActive);
		assertEquals(souls + 76, hero.souls);
		assertEquals(1, Enemy.defeatedFlags[8 - 6]);
		int bossX = boss.offsetX;
		// Event set 0: its line (FIRE closes it), then it leaves.
		for (int i = 0; i < 10 && boss.visible; i++) {
			GameDriver.frames(4);
			GameDriver.press(GameDriver.FIRE);
		}
		assertFalse("the boss left", boss.visible);
		assertTrue(GameDriver.untilState(47, 50));

		// Drops: weapon 101 (first kill), two each of potions 1 and 4, five coins of goldDrop/10 = 9
		// (goldDrop = 3*21/2+60) and the staff's 5 each. The boss's random hits may have left the
		// hero under 30% HP, where a picked-up potion 1 would be drunk at once: refill first.
		hero.hp = hero.maxHp;
		MonsterFightTest.sweep(bossX);
		assertEquals(1, MonsterFightTest.count(101));
		assertEquals(2, MonsterFightTest.count(1));
		assertEquals(2, MonsterFightTest.count(4));
		assertEquals(gold + 5 * 14, hero.gold);

		// The area's group is done: walking through it again brings no second fight.
		MonsterFightTest.walkTo(400);
		MonsterFightTest.walkTo(600);
		assertEquals(47, xj.fm.game.GameScreen.state);
		assertFalse(Enemy.fightActive);
		assertFalse(boss.visible);

		// Map 5's exit (x 1220-1260) leads back to the start map, the beaten boss dropped with it.
		GameScreen.instance.keyPressed(GameDriver.RIGHT);
		assertTrue("the exit led to map 1", GameDriver.until(new GameDriver.Condition() {
			public boolean holds() {
				return MapRenderer.mapId == 1;
			}
		}, 400));
		GameScreen.instance.keyReleased(GameDriver.RIGHT);
		assertTrue(GameDriver.untilState(47, 100));
		assertEquals(null, boss());
	}
}
