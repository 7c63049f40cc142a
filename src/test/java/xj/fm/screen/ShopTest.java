package xj.fm.screen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import xj.fm.game.GameScreen;

/**
 * The shopkeeper's shop (SHOP_EVENT, state 5) on the start map: 小红药 (item 0) costs 50 gold
 * and sells for 25. A new game holds 2000 gold and no item 0. The checks run in one game, in
 * name order.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ShopTest {

	@BeforeClass
	public static void play() {
		GameDriver.newGame();
	}

	static int mode() {
		return ((Byte) GameDriver.gameField("mode")).intValue();
	}

	static int quantity() {
		return ((Byte) GameDriver.gameField("quantity")).intValue();
	}

	/** Talks to the shopkeeper (x=352), pages his words and picks 购买 in his choice box. */
	static void openShop() {
		GameDriver.walkTo(352);
		GameDriver.press(53);
		assertTrue(GameDriver.untilState(13, 10));
		assertTrue(GameDriver.pageDialog(21));
		GameDriver.frames(6);
		GameDriver.press(GameDriver.FIRE);
		assertTrue("购买 opens the shop", GameDriver.untilState(5, 10));
		GameDriver.frames(2);
	}

	@Test
	public void a_buyThreeAndSellTwo() {
		assertEquals(2000, GameScreen.player.gold);
		assertEquals(0, GameDriver.itemCount(0));
		openShop();
		// The buy list comes first with 小红药 on top: FIRE opens the trade box at quantity 1.
		GameDriver.press(GameDriver.FIRE);
		assertEquals("trade box: buy", 0, mode());
		assertEquals(1, quantity());
		GameDriver.press(GameDriver.UP);
		GameDriver.press(GameDriver.UP);
		assertEquals(3, quantity());
		GameDriver.press(GameDriver.DOWN);
		GameDriver.press(GameDriver.UP);
		GameDriver.press(GameDriver.FIRE);
		assertEquals("3 x 50 paid", 1850, GameScreen.player.gold);
		assertEquals(3, GameDriver.itemCount(0));
		assertEquals("the box closes", -1, mode());

		// RIGHT: the sell list, the hero's own 小红药 on top.
		GameDriver.press(GameDriver.RIGHT);
		GameDriver.press(GameDriver.FIRE);
		assertEquals("trade box: sell", 1, mode());
		GameDriver.press(GameDriver.UP);
		GameDriver.press(GameDriver.FIRE);
		assertEquals("2 x 25 earned", 1900, GameScreen.player.gold);
		assertEquals(1, GameDriver.itemCount(0));

		// The right soft key leaves the shop, and the shopkeeper's script ends.
		GameDriver.press(GameDriver.RIGHT_SOFT);
		assertTrue(GameDriver.untilState(47, 10));
		GameDriver.frames(2);
		assertFalse(GameScreen.sequenceRunning);
	}

	@Test
	public void b_noTradeBeyondTheGold() {
		openShop();
		int gold = GameScreen.player.gold;
		int potions = GameDriver.itemCount(0);
		// The quantity stops at what the gold covers: 1900 / 50 = 38.
		GameDriver.press(GameDriver.FIRE);
		for (int i = 0; i < 40; i++) {
			GameDriver.press(GameDriver.UP);
		}
		assertEquals(gold / 50, quantity());
		GameDriver.press(GameDriver.FIRE);
		assertEquals(0, GameScreen.player.gold);
		assertEquals(potions + gold / 50, GameDriver.itemCount(0));

		// With no gold left the trade box stays shut: "金币不足", nothing added.
		assertNull(GameDriver.message());
		GameDriver.press(GameDriver.FIRE);
		assertEquals("金币不足", GameDriver.message());
		assertEquals(-1, mode());
		assertEquals(0, GameScreen.player.gold);
		assertEquals(potions + gold / 50, GameDriver.itemCount(0));
	}
}
