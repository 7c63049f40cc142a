package xj.fm.screen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import app.config.GameConfig;
import app.model.MapRenderer;
import app.save.SaveManager;
import xj.fm.game.GameScreen;
import xj.fm.item.Item;

/**
 * The save point on the start map (x=416, box 400-432): key 5 asks "是否存储游戏？", the left
 * soft key saves to RMS, the right soft key saves nothing. The records the save wrote are read
 * back, and a reload of them puts the hero back. The checks run in one game, in name order.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SavePointTest {

	@BeforeClass
	public static void play() {
		GameDriver.newGame();
	}

	static DataInputStream record(String store) throws Exception {
		RecordStore rs = RecordStore.openRecordStore(store, false);
		try {
			assertEquals(store + " holds one record", 1, rs.getNumRecords());
			return new DataInputStream(new ByteArrayInputStream(rs.getRecord(1)));
		} finally {
			rs.closeRecordStore();
		}
	}

	static String siteStore() throws Exception {
		java.lang.reflect.Field f = SaveManager.class.getDeclaredField("actorSiteStore");
		f.setAccessible(true);
		return (String) f.get(null);
	}

	@Test
	public void a_theRightSoftKeySavesNothing() {
		GameDriver.walkTo(416);
		GameDriver.press(53);
		assertEquals("是否存储游戏？", GameDriver.message());
		GameDriver.press(GameDriver.RIGHT_SOFT);
		assertNull(GameDriver.message());
		assertFalse(SaveManager.hasSavedData());
		assertEquals(47, GameScreen.state);
	}

	@Test
	public void b_theLeftSoftKeySavesAndAReloadPutsTheHeroBack() throws Exception {
		int x = GameScreen.player.offsetX;
		int gold = GameScreen.player.gold;
		GameDriver.press(53);
		assertEquals("是否存储游戏？", GameDriver.message());
		GameDriver.press(GameDriver.LEFT_SOFT);
		assertEquals("游戏存储成功", GameDriver.message());
		assertTrue(SaveManager.hasSavedData());

		// The hero's place: x, y, facing (1 = left, after walking left), flipped, then the units.
		DataInputStream site = record(siteStore());
		assertEquals(x, site.readShort());
		assertEquals(288, site.readShort());
		assertEquals(1, site.readByte());
		assertTrue(site.readBoolean());
		// The game record: drama ids, boss flags, stage locks, done marks, then the map id.
		DataInputStream game = record(SaveManager.storePrefix);
		int dramas = game.readInt();
		for (int i = 0; i < dramas; i++) {
			game.readUTF();
		}
		game.skipBytes(game.readInt());
		int levels = game.readInt();
		for (int i = 0; i < levels; i++) {
			game.readShort();
			int stages = game.readInt();
			assertTrue("stage 0 open", game.readBoolean());
			game.skipBytes(stages - 1);
		}
		game.readUTF();
		assertEquals("map", 1, game.readShort());

		// Walk away, then reload the records while the loop is paused: the hero stands at the
		// save point again, with his gold and bag.
		GameDriver.walkTo(520);
		assertTrue(GameScreen.player.offsetX > x);
		GameDriver.pause();
		SaveManager.loadGame(GameScreen.player, (GameConfig) GameDriver.gameField("config"));
		assertEquals(x, GameScreen.player.offsetX);
		assertEquals(288, GameScreen.player.offsetY);
		assertEquals(1, MapRenderer.mapId);
		assertEquals(gold, GameScreen.player.gold);
		Item pills = GameScreen.player.findItem(6);
		assertEquals(5, pills == null ? 0 : pills.count);
	}
}
