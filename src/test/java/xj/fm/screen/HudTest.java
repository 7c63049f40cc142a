package xj.fm.screen;

import static org.junit.Assert.assertEquals;

import org.junit.BeforeClass;
import org.junit.Test;

import app.game.enemy.Hero;

/**
 * The HUD's HP and MP bars, read from the painted screen: the 80 px red fill (/must/hpMp.png) at
 * x=34, HP on rows 4-7, MP on rows 18-21, is HP hp / maxHp and MP mp / maxMp of it.
 */
public class HudTest {

	static final int BAR_X = 34, BAR_W = 80, HP_ROW = 5, MP_ROW = 19, FILL = 0xE04040;

	@BeforeClass
	public static void play() {
		GameDriver.newGame();
	}

	static Hero hero() {
		return xj.fm.game.GameScreen.player;
	}

	/** The filled width of the bar on this row of a freshly painted screen. */
	static int bar(int row) {
		int[] px = GameDriver.nextFramePixels();
		int w = 0;
		while (w < BAR_W + 4 && (px[row * GameScreen.screenWidth + BAR_X + w] & 0xFFFFFF) == FILL) {
			w++;
		}
		return w;
	}

	@Test
	public void theBarsShowHpAndMpNotGold() {
		assertEquals("full HP", BAR_W, bar(HP_ROW));
		assertEquals("full MP", BAR_W, bar(MP_ROW));
		// Key 7 casts a skill for 18 MP: 132 of 150 fill 70 px.
		GameDriver.tap(55);
		assertEquals(132, hero().mp);
		assertEquals(132 * BAR_W / 150, bar(MP_ROW));
		assertEquals(BAR_W, bar(HP_ROW));
		// As after a monster's hits: 45 of 120 HP fill 30 px, whatever the gold (2000) is.
		hero().hp = 45;
		assertEquals(45 * BAR_W / 120, bar(HP_ROW));
		assertEquals(2000, hero().gold);
	}
}
