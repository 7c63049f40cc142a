package xj.fm.screen;

import static org.junit.Assert.*;

import java.io.DataInputStream;
import java.lang.reflect.Field;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import app.game.enemy.Hero;
import xj.fm.game.GameScreen;
import xj.fm.util.Billing;

/** The purchases with the billing stand-in set to answer paid, from this test alone. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PaidPurchaseTest {

	private static Hero hero;

	/** The purchase store's record: ids, then money tally, souls tally, double souls, double gold, licence. */
	private static class Sms {
		int ids, counter, frameCount;
		boolean doubleSouls, boosted, licence;

		Sms() throws Exception {
			DataInputStream in = GameDriver.smsRecord();
			assertNotNull("the purchase store holds a record", in);
			ids = in.readInt();
			for (int i = 0; i < ids; i++) {
				in.readInt();
			}
			counter = in.readInt();
			frameCount = in.readInt();
			doubleSouls = in.readBoolean();
			boosted = in.readBoolean();
			licence = in.readBoolean();
		}
	}

	@BeforeClass
	public static void paid() throws Exception {
		Field paid = Billing.class.getDeclaredField("paid");
		paid.setAccessible(true);
		paid.setBoolean(null, true);
		GameDriver.newGame();
		hero = GameScreen.player;
	}


	@Test
	public void a_theStoreGrantsEachEntryAndSavesIt() throws Exception {
		int souls = hero.souls, gold = hero.gold;
		GameDriver.press(GameDriver.LEFT_SOFT);
		assertEquals(36, GameScreen.state);
		String done = "购买成功。已自动保存";
		// Entry 0, double souls: once only.
		GameDriver.press(GameDriver.LEFT_SOFT);
		assertEquals(done, GameDriver.message());
		assertTrue(hero.doubleSouls);
		assertTrue(new Sms().doubleSouls);
		GameDriver.untilNoMessage();
		GameDriver.press(GameDriver.LEFT_SOFT);
		assertEquals("无需重复购买。", GameDriver.message());
		GameDriver.untilNoMessage();
		// Entry 1, double gold: once only.
		GameDriver.press(GameDriver.DOWN);
		GameDriver.press(GameDriver.LEFT_SOFT);
		assertEquals(done, GameDriver.message());
		assertTrue(hero.boosted);
		assertTrue(new Sms().boosted);
		GameDriver.untilNoMessage();
		// Entry 2, 20000 souls, and entry 3, 20000 gold: again and again.
		GameDriver.press(GameDriver.DOWN);
		GameDriver.press(GameDriver.LEFT_SOFT);
		assertEquals(done, GameDriver.message());
		GameDriver.untilNoMessage();
		GameDriver.press(GameDriver.LEFT_SOFT);
		GameDriver.untilNoMessage();
		assertEquals(souls + 40000, hero.souls);
		GameDriver.press(GameDriver.DOWN);
		GameDriver.press(GameDriver.LEFT_SOFT);
		assertEquals(done, GameDriver.message());
		GameDriver.untilNoMessage();
		assertEquals(gold + 20000, hero.gold);
		Sms sms = new Sms();
		assertEquals("souls tally", 40000, sms.frameCount);
		assertEquals("gold tally", 20000, sms.counter);
		assertTrue(sms.doubleSouls && sms.boosted);
		assertFalse(sms.licence);
		GameDriver.press(GameDriver.RIGHT_SOFT);
		assertEquals(47, GameScreen.state);
	}

	@Test
	public void b_theScriptsPurchaseGivesThePillAndSaves() throws Exception {
		final int pills = GameDriver.itemCount(6);
		// NPC 5: "你来找我有什么事？", 求取仙丹 first.
		assertTrue(GameDriver.talkTo(96, 21));
		GameDriver.frames(5);
		GameDriver.press(GameDriver.FIRE);
		// The yes branch (group 71): the pill, a line of dialog, a save.
		assertTrue(GameDriver.until(new GameDriver.Condition() {
			public boolean holds() {
				return GameDriver.itemCount(6) > pills && GameScreen.state == 13;
			}
		}, 40));
		assertEquals(pills + 1, GameDriver.itemCount(6));
		assertTrue("the licence flag", GameScreen.debug);
		assertTrue(new Sms().licence);
		// The dialog box slides in before it takes keys.
		GameDriver.until(new GameDriver.Condition() {
			public boolean holds() {
				return ((Short) GameDriver.gameField("offset")).shortValue() >= 0;
			}
		}, 40);
		GameDriver.press(GameDriver.FIRE);
		assertTrue(GameDriver.untilState(47, 40));
		assertTrue("the script's save", app.save.SaveManager.hasSavedData());
		assertEquals("游戏已保存", GameDriver.message());
		GameDriver.untilNoMessage();
		// Once it holds, the script's purchase does nothing more.
		GameDriver.press(53);
		assertTrue(GameDriver.untilState(21, 20));
		GameDriver.frames(5);
		GameDriver.press(GameDriver.FIRE);
		assertTrue(GameDriver.untilState(47, 20));
		GameDriver.frames(10);
		assertNull(GameDriver.message());
		assertEquals(pills + 1, GameDriver.itemCount(6));
	}
}
