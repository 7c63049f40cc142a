package xj.fm.screen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import app.game.enemy.Hero;

/**
 * The four skills on keys 7, 9, '*' and '#': what each costs in MP (mp), what it does, its
 * cooldown, and the proficiency that levels a skill up with use. The hero starts with 150 MP.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SkillTest {

	@BeforeClass
	public static void play() {
		GameDriver.newGame();
		// Away from the chest (x=544) and the NPCs (x<=352), whose scripts a skill pose would start.
		GameDriver.walkTo(460);
	}

	static Hero hero() {
		return xj.fm.game.GameScreen.player;
	}

	/** Waits until skill k is charged and the hero stands, then fills MP up, as an MP potion would. */
	static int readyWithFullMp(final int k) {
		assertTrue("skill " + k + " charges", GameDriver.until(new GameDriver.Condition() {
			public boolean holds() {
				return hero().skillReady[k] && !hero().casting && (hero().action == 0 || hero().action == 1);
			}
		}, 600));
		hero().mp = hero().maxMp;
		return hero().mp;
	}

	static void untilAction(int action, int frames) {
		assertTrue("action " + action + " (now " + hero().action + ")", GameDriver.untilAction(action, frames));
	}

	@Test
	public void a_key7ThunderCosts18MpAndThenCoolsDown() {
		int mp = readyWithFullMp(0);
		int uses = hero().skillExp[0];
		GameDriver.tap(55);
		assertEquals("18 MP at level 1", mp - 18, hero().mp);
		assertFalse("the slot is spent", hero().skillReady[0]);
		assertEquals("one more use", uses + 1, hero().skillExp[0]);
		untilAction(15, 10);
		untilAction(1, 20);
		int frames = 4;
		GameDriver.tap(55);
		assertEquals("技能冷却中", GameDriver.banner());
		assertEquals("no MP paid while cooling down", mp - 18, hero().mp);
		assertFalse(hero().casting);
		while (!hero().skillReady[0] && frames < 200) {
			GameDriver.frames(1);
			frames++;
		}
		assertTrue("charged again after about 69 ticks: " + frames, frames >= 55 && frames <= 90);
	}

	@Test
	public void b_theSeventhUseOfKey7RaisesItsLevelAndCost() {
		int mp = readyWithFullMp(0);
		assertEquals(1, hero().skillLevel[0]);
		// As after six casts at level 1 (each waits ~69 ticks of cooldown); 2*1*1+5 = 7 uses level it up.
		hero().skillExp[0] = 6;
		GameDriver.tap(55);
		assertEquals(mp - 18, hero().mp);
		assertEquals("level 2", 2, hero().skillLevel[0]);
		assertEquals("the use count starts again", 0, hero().skillExp[0]);
		mp = readyWithFullMp(0);
		GameDriver.tap(55);
		assertEquals("18 MP per level", mp - 36, hero().mp);
		assertEquals(1, hero().skillExp[0]);
	}

	@Test
	public void c_key9WhirlwindPaysEachTurnAndSteers() {
		int mp = readyWithFullMp(1);
		GameDriver.tap(57);
		assertEquals("21 MP to start", mp - 21, hero().mp);
		untilAction(16, 10);
		GameDriver.frames(6);
		int x = hero().offsetX;
		GameDriver.hold(GameDriver.LEFT, 5);
		assertTrue("LEFT steers the spin: " + x + " -> " + hero().offsetX, hero().offsetX <= x - 24);
		int turns = 0, last = hero().mp;
		for (int i = 0; i < 80 && hero().action == 16; i++) {
			GameDriver.frames(1);
			if (hero().mp != last) {
				assertEquals("21 MP a turn", last - 21, hero().mp);
				last = hero().mp;
				turns++;
			}
		}
		assertTrue("the spin ended", hero().action != 16);
		assertTrue("it turned until MP ran short: " + turns + " turns, " + hero().mp + " MP", turns >= 2 && hero().mp < 21);
		assertEquals("a finished spin counts one use", 1, hero().skillExp[1]);
	}

	@Test
	public void d_starTransformsAtTheScreenCentreAndComesBack() {
		int mp = readyWithFullMp(2);
		int x = hero().offsetX, y = hero().offsetY;
		GameDriver.tap(42);
		assertEquals("66 MP at level 1", mp - 66, hero().mp);
		untilAction(19, 10);
		assertEquals("drawn at the screen centre", 120, hero().offsetX);
		assertEquals(160, hero().offsetY);
		untilAction(1, 40);
		assertEquals("back where it was", x, hero().offsetX);
		assertEquals(y, hero().offsetY);
		assertEquals(1, hero().skillExp[2]);
	}

	@Test
	public void e_poundCloudCostsItsOwnMpPlusKey7sCharge() {
		int mp = readyWithFullMp(3);
		int x = hero().offsetX;
		GameDriver.tap(35);
		// 100 MP at level 1, and like key 7's cast, 18 MP per level of key 7's skill.
		assertEquals(mp - 100 - 18 * hero().skillLevel[0], hero().mp);
		untilAction(18, 10);
		assertEquals(120, hero().offsetX);
		untilAction(1, 60);
		assertEquals(x, hero().offsetX);
		assertEquals(1, hero().skillExp[3]);
	}

	@Test
	public void f_tooLittleMpRefusesTheCast() {
		readyWithFullMp(0);
		// As after spending it: below the 36 MP key 7 now costs.
		hero().mp = 20;
		GameDriver.tap(55);
		assertEquals("魔法不足", GameDriver.banner());
		assertEquals(20, hero().mp);
		assertTrue("the slot stays charged", hero().skillReady[0]);
		assertFalse(hero().casting);
		GameDriver.frames(5);
		assertTrue(hero().action == 0 || hero().action == 1);
	}
}
