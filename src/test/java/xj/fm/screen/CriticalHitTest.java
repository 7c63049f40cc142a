package xj.fm.screen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import app.game.enemy.Enemy;
import app.game.enemy.Hero;
import app.game.enemy.Monster;

/**
 * Critical hits both ways: the hero's multiplies its hit on a monster by 暴击加成/100 (400: ×4) and
 * is spent on that hit; the boss's doubles its hit on the hero. The tests set only the chance
 * fields (critChance), to check the damage that follows each roll.
 */
public class CriticalHitTest {

	/** The hero's combo hit on defence d lies in 80 %..120 % of (attack - d), plus 0..4 and 0..9. */
	static void assertPlainHit(int damage, Hero hero, int defence) {
		int base = hero.attack - defence;
		assertTrue("plain hit " + damage + " for attack " + hero.attack + " on defence " + defence,
				damage >= base * 4 / 5 && damage <= base * 6 / 5 + 13);
	}

	/** Waits for the next hit on the hero; its damage. */
	static int nextHitOnHero() {
		final Hero hero = MonsterFightTest.hero();
		final int before = hero.hp;
		assertTrue("the boss hit the hero", GameDriver.until(new GameDriver.Condition() {
			public boolean holds() {
				return hero.hp != before;
			}
		}, 300));
		return before - hero.hp;
	}

	@Test
	public void criticalsMultiplyTheirOwnHitBothWays() {
		GameDriver.newGame();
		Hero hero = MonsterFightTest.hero();
		Monster walker = MonsterFightTest.monster(0);
		Monster flyer = MonsterFightTest.monster(1);

		// The hero on the walker: no roll passes -1, every roll passes 100.
		hero.critChance = -1;
		assertPlainHit(MonsterFightTest.strike(walker), hero, walker.defense);
		hero.critChance = 100;
		int critical = MonsterFightTest.strike(walker);
		assertEquals("×4: " + critical, 0, critical % 4);
		assertPlainHit(critical / 4, hero, walker.defense);
		// Spent on that hit: with no roll passing, the next hit (on the flyer) is plain again.
		hero.critChance = -1;
		assertPlainHit(MonsterFightTest.strike(flyer), hero, flyer.defense);

		// The boss on the hero. With defence 45 (the start's 25 and four more 防御宝石 of +5,
		// as a player inlays them) the boss's plain hit, at most (33-45)*7/5+14, floors to 1.
		BossFightTest.walkToMap5();
		Enemy boss = BossFightTest.startBossFight();
		hero.defense = 45;
		boss.critChance = -1;
		assertEquals(1, nextHitOnHero());
		boss.critChance = 100;
		assertEquals("doubled", 2, nextHitOnHero());
	}
}
