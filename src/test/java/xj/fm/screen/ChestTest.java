package xj.fm.screen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import app.model.MapRenderer;

import xj.fm.game.GameScreen;
import xj.fm.item.Item;
import xj.fm.sprite.SpriteFrame;

/**
 * Props opened by the hero's swing. The chest on the start map (x=560, box 544-576, kind 0):
 * standing against it opens nothing; a swing (FIRE) opens it once, and it spills its @item list
 * (gold 16, potions 0 and 3, gem 7, weapon 101) as pickups, which the hero then collects by
 * walking over them. The box hanging over map 5 (x 244-276, y 194-226, kind 1) shakes the screen
 * when the rising hit (FIRE, then UP) opens it. The checks run in one game, in name order.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ChestTest {

	@BeforeClass
	public static void play() {
		GameDriver.newGame();
	}

	static int pickups() {
		return ((Vector) GameDriver.gameField("pickups")).size();
	}

	@Test
	public void a_aSwingOpensTheChestOnceAndSpillsItsItems() {
		SpriteFrame chest = (SpriteFrame) GameScreen.props.elementAt(0);
		int gold = GameScreen.player.gold;
		int weapons = GameScreen.player.bags[1].size();
		GameDriver.walkTo(536);
		GameDriver.frames(5);
		assertEquals("touching it opens nothing", 0, chest.action);
		assertEquals(0, pickups());

		GameDriver.press(GameDriver.FIRE);
		GameDriver.frames(12);
		assertEquals("opened", 1, chest.action);
		// One pickup an item, spilled once over the whole swing (some may be taken at once).
		int spilled = pickups();
		assertTrue("pickups: " + spilled, spilled > 0 && spilled <= 5);

		// Walk over the spill (centred on the chest, 30 px apart) and back.
		GameDriver.walkTo(640);
		GameDriver.walkTo(480);
		assertEquals(0, pickups());
		assertEquals(1, GameDriver.itemCount(0));
		assertEquals(1, GameDriver.itemCount(3));
		assertEquals(1, GameDriver.itemCount(7));
		assertEquals(weapons + 1, GameScreen.player.bags[1].size());
		assertEquals(101, ((Item) GameScreen.player.bags[1].lastElement()).itemId);
		// The coin pays 5 gold (the staff's 仙币掉落 bonus).
		assertEquals(gold + 5, GameScreen.player.gold);
	}

	@Test
	public void b_aRisingHitOpensTheHangingBoxAndShakesTheScreen() {
		// To map 5 by the start map's exit.
		xj.fm.screen.GameScreen.instance.keyPressed(GameDriver.RIGHT);
		assertTrue(GameDriver.until(new GameDriver.Condition() {
			public boolean holds() {
				return MapRenderer.mapId == 5;
			}
		}, 400));
		xj.fm.screen.GameScreen.instance.keyReleased(GameDriver.RIGHT);
		assertTrue(GameDriver.untilState(47, 100));
		SpriteFrame box = (SpriteFrame) GameScreen.props.elementAt(0);
		assertEquals(1, box.kind);
		assertEquals(0, box.action);
		GameDriver.walkTo(236);
		assertEquals(0, box.action);
		GameDriver.hold(GameDriver.FIRE, 1);
		GameDriver.hold(GameDriver.UP, 1);
		assertTrue("the screen shakes", GameDriver.until(new GameDriver.Condition() {
			public boolean holds() {
				try {
					java.lang.reflect.Field f = MapRenderer.class.getDeclaredField("isShaking");
					f.setAccessible(true);
					return ((Boolean) f.get(null)).booleanValue();
				} catch (Exception e) {
					throw new RuntimeException(e);
				}
			}
		}, 10));
		assertEquals("opened", 1, box.action);
		assertEquals("it spills nothing", 0, pickups());
	}
}
