package xj.fm.item;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.BeforeClass;
import org.junit.Test;

import app.game.enemy.Hero;
import xj.fm.screen.GameDriver;

/**
 * An item's effect on the hero, used from the bag as the role screen's 使用 does it
 * (Item.applyEffect, then Item.consume), with the game paused so that no tick runs beside it.
 */
public class ItemEffectTest {

	private static Hero hero;

	@BeforeClass
	public static void play() {
		GameDriver.newGame();
		GameDriver.pause();
		hero = xj.fm.game.GameScreen.player;
	}

	/**
	 * Items 0-2 raise HP and 3-5 MP by the item's power up to the bar's cap, 6 fills both, and
	 * any other item changes neither.
	 */
	@Test
	public void itemRaisesItsBarUpToTheCap() {
		int hpPower = ItemRegistry.findItem(0).power;
		int mpPower = ItemRegistry.findItem(3).power;
		// Hurt and spent, as after a fight.
		hero.hp = hero.maxHp - hpPower - 10;
		hero.mp = 0;
		use(0);
		assertEquals("HP potion", hero.maxHp - 10, hero.hp);
		assertEquals("the HP potion leaves MP", 0, hero.mp);
		use(0);
		assertEquals("HP is capped", hero.maxHp, hero.hp);
		use(3);
		assertEquals("MP potion", mpPower, hero.mp);
		hero.mp = hero.maxMp - 1;
		use(3);
		assertEquals("MP is capped", hero.maxMp, hero.mp);

		hero.hp = 1;
		hero.mp = 0;
		use(7);
		assertEquals("a gem heals nothing", 1, hero.hp);
		assertEquals("a gem restores no MP", 0, hero.mp);
		use(6);
		assertEquals("the revive pill fills HP", hero.maxHp, hero.hp);
		assertEquals("the revive pill fills MP", hero.maxMp, hero.mp);
	}

	/** Using an item takes one off its stack; the last one leaves the bag. */
	@Test
	public void usingAnItemUsesItUp() {
		Item bought = new Item(1);
		bought.setCount(2);
		hero.addItem(bought);
		Item potion = hero.findItem(1);
		int count = potion.count;
		Item.applyEffect(potion, hero);
		Item.consume(hero, potion);
		assertEquals(count - 1, hero.findItem(1).count);
		for (int i = 1; i < count; i++) {
			Item.applyEffect(potion, hero);
			Item.consume(hero, potion);
		}
		assertNull("the used-up potion has left the bag", hero.findItem(1));
	}

	/** Puts one item of this id in the bag and uses it, as the role screen does. */
	private static void use(int id) {
		hero.addItem(new Item(id));
		Item chosen = hero.findItem(id);
		Item.applyEffect(chosen, hero);
		Item.consume(hero, chosen);
	}
}
