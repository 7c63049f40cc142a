package app.save;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.Test;

import app.config.GameConfig;
import app.game.enemy.Enemy;
import app.game.enemy.Hero;
import app.model.MapRenderer;
import xj.fm.item.Item;
import xj.fm.level.Level;
import xj.fm.screen.GameDriver;

/**
 * The save and load round trip through the emulator's record stores, with the calls the game
 * makes (SaveManager.saveGame(player, font) and loadGame into a hero and a GameConfig), with the
 * game paused so that no tick runs beside them.
 */
public class SaveLoadTest {

	private static Hero hero;
	private static GameConfig config;

	@BeforeClass
	public static void play() {
		GameDriver.newGame();
		GameDriver.pause();
		hero = xj.fm.game.GameScreen.player;
		config = (GameConfig) GameDriver.gameField("config");
	}

	/** What a saved game holds comes back from the stores into a fresh hero and config. */
	@Test
	public void savedGameComesBack() throws Exception {
		// A game some way along: gold and souls earned, hurt, a potion bought, a skill trained,
		// standing on the platform facing left, stage 6 opened by the exit, the boss of map 5
		// beaten, the staff raised a level, drama phase 2 open.
		hero.addGold(345);
		hero.hp = 77;
		hero.souls = 41;
		hero.mp = 12;
		hero.addItem(new Item(3));
		hero.skillLevel[1] = 3;
		hero.skillExp[1] = 25;
		hero.skillReady[2] = false;
		hero.setOffset((short) 700, (short) 224);
		hero.setFlipped(true);
		hero.setDirection((byte) 1);
		Level.unlockStage((short) 1, (short) 6, (short) 5);
		Enemy.defeatedFlags[2] = 1;
		config.levels[0] = 2;
		config.baseCritRate += 1;
		config.baseCritBonus += 5;
		xj.fm.game.GameScreen.dramaPhases.addElement("2");
		SaveManager.saveGame(hero, config);
		assertEquals(1, records(SaveManager.storePrefix));

		// Only the stores can bring these back.
		Level.lockStage((short) 1, (short) 6, (short) 2);
		Enemy.defeatedFlags = new byte[8];
		Hero loaded = new Hero((byte) 0, new GameConfig());
		GameConfig loadedConfig = new GameConfig();
		SaveManager.loadGame(loaded, loadedConfig);

		assertEquals("x", 700, loaded.offsetX);
		assertEquals("y", 224, loaded.offsetY);
		assertEquals("direction", 1, loaded.direction);
		assertTrue("facing", loaded.flipped);
		assertEquals("gold", hero.gold, loaded.gold);
		assertEquals("HP", 77, loaded.hp);
		assertEquals("souls", 41, loaded.souls);
		assertEquals("MP", 12, loaded.mp);
		assertEquals("max HP", hero.maxHp, loaded.maxHp);
		assertEquals("attack", hero.attack, loaded.attack);
		assertEquals("defence", hero.defense, loaded.defense);
		assertEquals("weapon", hero.equippedId, loaded.equippedId);
		assertEquals("revive pills", hero.findItem(6).count, loaded.findItem(6).count);
		assertEquals("MP potion", 1, loaded.findItem(3).count);
		assertEquals("staff in the equipment bag", hero.bags[1].size(), loaded.bags[1].size());
		assertEquals("skill level", 3, loaded.skillLevel[1]);
		assertEquals("skill use", 25, loaded.skillExp[1]);
		assertFalse("skill cooling down", loaded.skillReady[2]);
		assertTrue("stage 6 open", Level.levels[0].stageStates[6].unlocked);
		assertFalse("stage 2 still shut", Level.levels[0].stageStates[2].unlocked);
		assertEquals("scene", 5, Level.sceneId);
		assertEquals("map", 1, MapRenderer.mapId);
		assertEquals("boss beaten", 1, Enemy.defeatedFlags[2]);
		assertEquals("staff level", 2, loadedConfig.levels[0]);
		assertEquals("crit chance base", config.baseCritRate, loadedConfig.baseCritRate);
		assertEquals("crit bonus base", config.baseCritBonus, loadedConfig.baseCritBonus);
		assertEquals("the open drama phase, once", 1, xj.fm.game.GameScreen.dramaPhases.size());
	}

	/** Each save replaces the one before: a store keeps one record, and loading reads the latest. */
	@Test
	public void laterSaveReplacesTheEarlier() throws Exception {
		hero.souls = 100;
		SaveManager.saveGame(hero, config);
		hero.souls = 250;
		SaveManager.saveGame(hero, config);
		assertEquals(1, records(SaveManager.storePrefix + "actor"));
		Hero loaded = new Hero((byte) 0, new GameConfig());
		SaveManager.loadGame(loaded, new GameConfig());
		assertEquals(250, loaded.souls);
	}

	private static int records(String store) throws Exception {
		RecordStore rs = RecordStore.openRecordStore(store, false);
		int n = rs.getNumRecords();
		rs.closeRecordStore();
		return n;
	}
}
