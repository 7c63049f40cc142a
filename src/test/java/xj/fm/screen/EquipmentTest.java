/*
 * Starts one new game, loots the chest and opens the character screen's equipment tab once for the
 * whole class; both tests then share that screen and hero. Tests run in name order because the
 * second presses confirm on whatever row the first left the cursor on: the iron staff, now
 * equipped.
 */
package xj.fm.screen;

import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import app.game.enemy.Hero;
import xj.fm.game.GameScreen;
import xj.fm.item.Item;

/** The character screen's equipment tab (tab 4): a weapon is equipped, and not twice. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class EquipmentTest {

	/**
	 * The hero of the single game started in the setup, shared by both tests.
	 */
	private static Hero hero;

	@BeforeClass
	public static void toTheEquipmentTab() {
		GameDriver.newGame();
		hero = GameScreen.player;
		// The chest holds the iron staff, item 101.
		GameDriver.lootChest();
		assertTrue("the iron staff was picked up", row(101) > 0);
		GameDriver.openCharacterScreen();
		// The status tab's confirm key jumps to the equipment tab.
		GameDriver.press(GameDriver.FIRE);
		assertEquals(4, ((Byte) GameDriver.gameField("actionType")).intValue());
	}

	/**
	 * Linear scan of bag 1, returning the item's index or -1; the setup's check above 0 also rules
	 * out the staff being on the first row.
	 */
	private static int row(int itemId) {
		for (int i = 0; i < hero.bags[1].size(); i++) {
			if (((Item) hero.bags[1].elementAt(i)).itemId == itemId) {
				return i;
			}
		}
		return -1;
	}

	@Test
	public void a_theIronStaffIsEquippedWithItsBonuses() {
		assertEquals("a new game holds the wooden staff, item 100", 100, hero.equippedId);
		// Wooden staff: +100 MP, +10 attack, +5 crit; iron staff: +30 attack, +5 crit, +20 crit bonus.
		int mpMax = hero.maxMp, attack = hero.attack, crit = hero.critChance, critBonus = hero.critBonus;
		for (int i = 0; i < row(101); i++) {
			GameDriver.press(GameDriver.DOWN);
		}
		GameDriver.press(GameDriver.FIRE);
		String[] actions = (String[]) GameDriver.gameField("actionNames");
		assertEquals("装备", actions[0]);
		assertEquals("取消", actions[1]);
		GameDriver.press(GameDriver.FIRE);
		assertEquals(101, hero.equippedId);
		assertEquals(mpMax - 100, hero.maxMp);
		assertTrue("MP stays within the new most", hero.mp <= hero.maxMp);
		// Net change from swapping staves: attack -10 + 30 = +20, MP max -100, crit +5 - 5 = 0,
		// crit bonus +20.
		assertEquals(attack + 20, hero.attack);
		assertEquals(crit, hero.critChance);
		assertEquals(critBonus + 20, hero.critBonus);
		assertNull("the action list closed", GameDriver.gameField("actionNames"));
	}

	@Test
	public void b_theEquippedStaffIsNotEquippedAgain() {
		int attack = hero.attack;
		// The first FIRE opens the action list on the staff still under the cursor; the second
		// picks 装备.
		GameDriver.press(GameDriver.FIRE);
		GameDriver.press(GameDriver.FIRE);
		assertEquals("已装备，不可重复", GameDriver.message());
		assertEquals(101, hero.equippedId);
		assertEquals(attack, hero.attack);
	}
}
