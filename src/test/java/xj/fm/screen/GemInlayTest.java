package xj.fm.screen;

import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import app.config.GameConfig;
import app.game.enemy.Hero;
import xj.fm.game.GameScreen;
import xj.fm.item.Item;

/** Gem inlay from the bag: the staff's 2x3 slot grid, a gem set into an empty slot and one replaced. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class GemInlayTest {

	private static Hero hero;
	private static GameConfig config;

	@BeforeClass
	public static void toTheSlotGrid() {
		GameDriver.newGame();
		hero = GameScreen.player;
		config = (GameConfig) GameDriver.gameField("config");
		// The chest spills attack gems (item 7, for the staff).
		GameDriver.lootChest();
		assertEquals("the chest's gem was picked up", 1, gems());
		GameDriver.openCharacterScreen();
		GameDriver.press(GameDriver.RIGHT);
		GameDriver.press(GameDriver.RIGHT);
		for (int i = 0; i < row(); i++) {
			GameDriver.press(GameDriver.DOWN);
		}
		GameDriver.press(GameDriver.FIRE);
		assertEquals("镶嵌", ((String[]) GameDriver.gameField("actionNames"))[0]);
		GameDriver.press(GameDriver.FIRE);
		assertEquals("the slot grid opens", Boolean.TRUE, GameDriver.gameField("detailOpen"));
	}

	private static int row() {
		return hero.bags[0].indexOf(hero.findItem(7));
	}

	private static int gems() {
		return GameDriver.itemCount(7);
	}

	private static int cursor() {
		return ((Byte) GameDriver.gameField("cursorRow")).intValue() * 3
				+ ((Byte) GameDriver.gameField("cursorCol")).intValue();
	}

	/** A cursor key held until the cursor moves (or some 4 frames, at an edge): one cell. */
	private static void tap(int key) {
		final int before = cursor();
		xj.fm.screen.GameScreen.instance.keyPressed(key);
		// Polled between frames too: the grid's paint moves the cursor on every frame the key is down.
		long end = System.currentTimeMillis() + 300;
		while (cursor() == before && System.currentTimeMillis() < end) {
			Thread.yield();
		}
		xj.fm.screen.GameScreen.instance.keyReleased(key);
		GameDriver.frames(2);
	}


	@Test
	public void a_aGemGoesIntoAnEmptySlot() {
		// A new game's staff holds one attack gem, in slot 0.
		assertArrayEquals(new short[] { 7, -1, -1, -1, -1, -1 }, config.slotTable[0]);
		int gems = gems(), attack = hero.attack;
		// The arrows move the cursor inside the grid (a cell a frame while held) and stop at its edges.
		tap(GameDriver.DOWN);
		tap(GameDriver.DOWN);
		tap(GameDriver.RIGHT);
		tap(GameDriver.RIGHT);
		tap(GameDriver.RIGHT);
		assertEquals(5, cursor());
		tap(GameDriver.UP);
		tap(GameDriver.LEFT);
		assertEquals(1, cursor());
		GameDriver.press(GameDriver.FIRE);
		assertEquals("是否镶嵌", GameDriver.message());
		GameDriver.press(GameDriver.LEFT_SOFT);
		GameDriver.frames(2);
		assertNull("answered once", GameDriver.message());
		assertEquals(7, config.slotTable[0][1]);
		assertEquals("the gem leaves the bag", gems - 1, gems());
		assertEquals("attack + 10, the gem's power", attack + 10, hero.attack);
	}

	@Test
	public void b_withTheGemUsedUpTheGridAsksForOne() {
		GameDriver.untilNoMessage();
		assertEquals(0, gems());
		tap(GameDriver.RIGHT);
		assertEquals(2, cursor());
		GameDriver.press(GameDriver.FIRE);
		assertEquals("缺少宝石", GameDriver.message());
		assertEquals(-1, config.slotTable[0][2]);
	}

	@Test
	public void c_aFullSlotAsksToReplaceAndTheBonusDoesNotStack() {
		GameDriver.untilNoMessage();
		// The right soft key closes the grid, and the action list with it.
		GameDriver.press(GameDriver.RIGHT_SOFT);
		assertEquals(Boolean.FALSE, GameDriver.gameField("detailOpen"));
		assertNull(GameDriver.gameField("actionNames"));
		assertEquals(3, GameScreen.state);
		// The start map holds one gem, now set; the test gives a second.
		hero.addItem(new Item(7));
		for (int i = 0; i < 4; i++) {
			GameDriver.press(GameDriver.UP);
		}
		for (int i = 0; i < row(); i++) {
			GameDriver.press(GameDriver.DOWN);
		}
		GameDriver.press(GameDriver.FIRE);
		GameDriver.press(GameDriver.FIRE);
		assertEquals(Boolean.TRUE, GameDriver.gameField("detailOpen"));
		assertEquals("the grid opens on slot 0", 0, cursor());
		int attack = hero.attack;
		GameDriver.press(GameDriver.FIRE);
		assertEquals("是否替换", GameDriver.message());
		// No: nothing is set.
		GameDriver.press(GameDriver.RIGHT_SOFT);
		GameDriver.frames(2);
		assertNull(GameDriver.message());
		assertEquals(1, gems());
		GameDriver.press(GameDriver.FIRE);
		assertEquals("是否替换", GameDriver.message());
		GameDriver.press(GameDriver.LEFT_SOFT);
		GameDriver.frames(2);
		assertEquals(7, config.slotTable[0][0]);
		assertEquals("the gem leaves the bag", 0, gems());
		assertEquals("one gem per slot: attack as before", attack, hero.attack);
		assertArrayEquals(new short[] { 7, 7, -1, -1, -1, -1 }, config.slotTable[0]);
	}
}
