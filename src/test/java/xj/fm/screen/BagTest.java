package xj.fm.screen;

import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import app.game.enemy.Hero;
import xj.fm.game.GameScreen;
import xj.fm.item.Item;

/** The character screen's bag (tab 2): a potion is used, the revive pill is refused while alive. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class BagTest {

	private static Hero hero;

	@BeforeClass
	public static void toTheBag() {
		GameDriver.newGame();
		hero = GameScreen.player;
		// The chest holds potions; a new game's bag has only the revive pills (item 6).
		GameDriver.lootChest();
		assertTrue("a blue potion was picked up", GameDriver.itemCount(3) > 0);
		// Casting the first skill (key 7) spends MP, which the blue potion gives back.
		GameDriver.press(55);
		GameDriver.frames(30);
		assertTrue(hero.mp < hero.maxMp);
		GameDriver.openCharacterScreen();
		GameDriver.press(GameDriver.RIGHT);
		GameDriver.press(GameDriver.RIGHT);
		assertEquals("the bag tab", 2, ((Byte) GameDriver.gameField("actionType")).intValue());
	}

	/** Moves the bag cursor to the item's row (the bag here fits on one page) and opens its actions. */
	private static String[] choose(int itemId) {
		for (int i = 0; i < 4; i++) {
			GameDriver.press(GameDriver.UP);
		}
		for (int i = hero.bags[0].indexOf(hero.findItem(itemId)); i > 0; i--) {
			GameDriver.press(GameDriver.DOWN);
		}
		GameDriver.press(GameDriver.FIRE);
		assertEquals(itemId, ((Item) GameDriver.gameField("chosenItem")).itemId);
		return (String[]) GameDriver.gameField("actionNames");
	}

	@Test
	public void a_aBluePotionIsUsedUpAndGivesMp() {
		int potions = GameDriver.itemCount(3), mp = hero.mp;
		String[] actions = choose(3);
		assertEquals("使用", actions[0]);
		assertEquals("取消", actions[1]);
		GameDriver.press(GameDriver.FIRE);
		assertEquals(potions - 1, GameDriver.itemCount(3));
		assertEquals("50 MP, up to the most", Math.min(mp + 50, hero.maxMp), hero.mp);
		assertNull("the action list closed", GameDriver.gameField("actionNames"));
	}

	@Test
	public void b_theRevivePillIsRefusedWhileAlive() {
		int pills = GameDriver.itemCount(6), hp = hero.hp, mp = hero.mp;
		String[] actions = choose(6);
		assertEquals("使用", actions[0]);
		GameDriver.press(GameDriver.FIRE);
		assertEquals("人物未死亡，不可使用", GameDriver.message());
		assertEquals(pills, GameDriver.itemCount(6));
		assertEquals(hp, hero.hp);
		assertEquals(mp, hero.mp);
		// The list stays open until 取消 closes it; then the back keys lead to play.
		GameDriver.untilNoMessage();
		GameDriver.press(GameDriver.DOWN);
		GameDriver.press(GameDriver.FIRE);
		assertNull(GameDriver.gameField("actionNames"));
		GameDriver.press(GameDriver.RIGHT_SOFT);
		assertEquals(15, GameScreen.state);
		GameDriver.press(GameDriver.RIGHT_SOFT);
		assertEquals(47, GameScreen.state);
	}
}
