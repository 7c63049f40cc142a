package xj.fm.screen;

import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import app.config.GameConfig;
import app.game.enemy.Hero;
import xj.fm.game.GameScreen;

/** The character screen's soul inlay (tab 1): souls raise the staff's and armour's quality, up to 6. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SoulInlayTest {

	private static Hero hero;
	private static GameConfig config;

	@BeforeClass
	public static void toTheSoulTab() {
		GameDriver.newGame();
		hero = GameScreen.player;
		config = (GameConfig) GameDriver.gameField("config");
		GameDriver.openCharacterScreen();
		GameDriver.press(GameDriver.RIGHT);
		assertEquals(1, ((Byte) GameDriver.gameField("actionType")).intValue());
	}

	private static int dialog() {
		return ((Byte) GameDriver.gameField("tabIndex")).intValue();
	}

	/** Holds the confirm key until the condition holds (at most 200 frames). */
	private static void holdFireUntil(GameDriver.Condition condition) {
		xj.fm.screen.GameScreen.instance.keyPressed(GameDriver.FIRE);
		GameDriver.until(condition, 200);
		xj.fm.screen.GameScreen.instance.keyReleased(GameDriver.FIRE);
		GameDriver.frames(2);
	}

	@Test
	public void a_soulsRaiseTheStaffQualityOneLevel() {
		// Souls come from kills; 800 would take many fights, so the test gives them.
		hero.souls = 800;
		int attack = hero.attack, critRate = hero.critChance, critBonus = hero.critBonus;
		assertEquals(1, config.levels[0]);
		// The staff (first row) is chosen; the confirm key opens its dialog.
		GameDriver.press(GameDriver.FIRE);
		assertEquals(1, dialog());
		// Each held frame moves 10 souls (10 x level) into the staff; at 1 x 1 x 300 + 450 = 750 it
		// rises a level.
		holdFireUntil(new GameDriver.Condition() {
			public boolean holds() {
				return config.levels[0] == 2;
			}
		});
		assertEquals("quality level", 2, config.levels[0]);
		assertEquals("souls spent", 50, hero.souls);
		assertEquals(0, config.storedSouls[0]);
		assertEquals("the next cost builds on this one", 750, config.prices[0]);
		assertEquals("attack + 40 x 1 x 1", attack + 40, hero.attack);
		assertEquals("crit rate + 1", critRate + 1, hero.critChance);
		assertEquals("crit bonus + 5", critBonus + 5, hero.critBonus);
		assertEquals("嵌魂成功，品质提升", GameDriver.message());
		assertEquals("the armour is untouched", 1, config.levels[1]);
	}

	@Test
	public void b_withNoSoulsLeftTheInlayIsRefused() {
		// Let the banner end; then the last 50 souls go in, 20 (10 x level 2) a frame.
		GameDriver.untilNoMessage();
		holdFireUntil(new GameDriver.Condition() {
			public boolean holds() {
				return hero.souls == 0;
			}
		});
		assertEquals(50, config.storedSouls[0]);
		GameDriver.press(GameDriver.FIRE);
		assertEquals("魔魂不足", GameDriver.message());
		assertEquals(2, config.levels[0]);
		assertEquals(50, config.storedSouls[0]);
	}

	@Test
	public void c_theArmourAtTheTopLevelTakesNoMoreSouls() {
		// The right soft key closes the dialog, not the screen.
		GameDriver.press(GameDriver.RIGHT_SOFT);
		assertEquals(0, dialog());
		assertEquals(3, GameScreen.state);
		GameDriver.press(GameDriver.DOWN);
		// Level 6, the top, would take some 34000 souls; the test sets it.
		config.levels[1] = 6;
		hero.souls = 500;
		int hpMax = hero.maxHp, mpMax = hero.maxMp, defence = hero.defense;
		GameDriver.frames(25);
		GameDriver.press(GameDriver.FIRE);
		assertEquals("已是最高等级", GameDriver.message());
		assertEquals("no dialog", 0, dialog());
		GameDriver.press(GameDriver.FIRE);
		GameDriver.frames(3);
		assertEquals(6, config.levels[1]);
		assertEquals(500, hero.souls);
		assertEquals(0, config.storedSouls[1]);
		assertEquals(hpMax, hero.maxHp);
		assertEquals(mpMax, hero.maxMp);
		assertEquals(defence, hero.defense);
	}

	@Test
	public void d_afterItsMessagesTheBackKeysStillLeadToPlay() {
		GameDriver.frames(25);
		GameDriver.press(GameDriver.RIGHT_SOFT);
		assertEquals(15, GameScreen.state);
		GameDriver.press(GameDriver.RIGHT_SOFT);
		assertEquals(47, GameScreen.state);
	}
}
