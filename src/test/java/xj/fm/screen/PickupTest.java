package xj.fm.screen;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import app.game.enemy.Hero;

/**
 * Pickups: the start map's chest (x=560) spills coins, potions 0 and 3, gem 7 and weapon 101; walking
 * over them puts the coins into the gold (hero.gold) and the rest into the bag, each once.
 */
public class PickupTest {

	/** Walks to the chest, hits it and walks over the ground about it (x 460-680). */
	static void openChestAndWalkOver() {
		MonsterFightTest.walkTo(512);
		GameDriver.press(GameDriver.FIRE);
		MonsterFightTest.walkTo(460);
		MonsterFightTest.walkTo(680);
	}

	@Test
	public void chestSpillsCoinsPotionsGemAndWeaponCollectedOnce() {
		GameDriver.newGame();
		Hero hero = MonsterFightTest.hero();
		int gold = hero.gold;
		int[] ids = { 0, 3, 7, 101 };
		int[] before = new int[ids.length];
		for (int i = 0; i < ids.length; i++) {
			before[i] = MonsterFightTest.count(ids[i]);
		}
		// The first time a hit opens the chest and its loot lands in a row about it, to be picked
		// up; the second time the taken pickups are gone and the open chest gives nothing more.
		for (int pass = 0; pass < 2; pass++) {
			openChestAndWalkOver();
			// The chest's coin carries 0; the staff adds its 5 per coin.
			assertEquals(gold + 5, hero.gold);
			for (int i = 0; i < ids.length; i++) {
				assertEquals("item " + ids[i], before[i] + 1, MonsterFightTest.count(ids[i]));
			}
		}
	}
}
