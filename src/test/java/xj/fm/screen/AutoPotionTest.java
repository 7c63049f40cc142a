package xj.fm.screen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import app.game.enemy.Hero;

/**
 * Below 30 % of its cap the hero drinks a potion by itself: item 3 (MP) after a costly skill, item 0
 * (HP) after a monster's hit; at 30 % itself, or with no potion left, nothing is drunk.
 */
public class AutoPotionTest {

	@Test
	public void potionsAreDrunkBelowThirtyPercentOnly() {
		GameDriver.newGame();
		final Hero hero = MonsterFightTest.hero();
		// The chest at x=560 holds one potion 0 and one potion 3.
		PickupTest.openChestAndWalkOver();
		assertEquals(1, MonsterFightTest.count(0));
		assertEquals(1, MonsterFightTest.count(3));

		// MP: skill 3 (#) costs 100 + 18 of the 150; 32 is under 45, so potion 3 (+50) goes at once.
		assertEquals(150, hero.mp);
		GameDriver.press(GameDriver.POUND);
		assertEquals(0, MonsterFightTest.count(3));
		assertEquals(150 - 118 + 50, hero.mp);
		assertEquals("使用 小蓝药", GameDriver.banner());
		assertTrue(GameDriver.until(new GameDriver.Condition() {
			public boolean holds() {
				return hero.action != 18 && !hero.casting;
			}
		}, 300));

		// HP: 36 of 120 is 30 % itself; the potion waits. (Set here: the walker's hits of 1..15
		// bring the hero there only slowly.)
		MonsterFightTest.walkTo(1220);
		hero.hp = 36;
		GameDriver.frames(3);
		assertEquals(36, hero.hp);
		assertEquals(1, MonsterFightTest.count(0));
		// The walker's next hit takes the hero below it: potion 0 (+50) goes at once.
		final int[] low = new int[1];
		assertTrue("potion 0 was drunk", GameDriver.until(new GameDriver.Condition() {
			public boolean holds() {
				if (MonsterFightTest.count(0) == 1) {
					low[0] = hero.hp;
				}
				return MonsterFightTest.count(0) == 0;
			}
		}, 400));
		assertTrue(low[0] < 36);
		assertEquals(low[0] + 50, hero.hp);
		assertEquals("使用 小红药", GameDriver.banner());

		// With no HP potion left, the hero stays below 30 % (set back to 36 as above).
		hero.hp = 36;
		assertTrue("the walker hit again", GameDriver.until(new GameDriver.Condition() {
			public boolean holds() {
				return hero.hp < 36;
			}
		}, 400));
		low[0] = hero.hp;
		GameDriver.frames(3);
		assertEquals(low[0], hero.hp);
	}
}
