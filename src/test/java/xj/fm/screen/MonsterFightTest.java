package xj.fm.screen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import org.junit.Test;

import app.game.enemy.Enemy;
import app.game.enemy.Hero;
import app.game.enemy.Monster;
import app.game.enemy.RoleBase;
import xj.fm.item.Item;

/**
 * The start map's monsters, both level 2: the walker (x=1300) fights the hero in melee, takes hits,
 * dies, pays its souls and drops one level-2 loot; the flyer (x=1500) shoots and dies too.
 */
public class MonsterFightTest {

	static Hero hero() {
		return xj.fm.game.GameScreen.player;
	}

	/** The start map's monsters: 0 is the walker, 1 the flyer. */
	static Monster monster(int i) {
		return xj.fm.game.GameScreen.monsters[i];
	}

	static int visibleMonsters() {
		int n = 0;
		Monster[] all = xj.fm.game.GameScreen.monsters;
		for (int i = 0; i < all.length; i++) {
			if (all[i].visible) {
				n++;
			}
		}
		return n;
	}

	/** How many of the item the hero holds, over both bags. */
	static int count(int itemId) {
		int n = 0;
		for (int b = 0; b < hero().bags.length; b++) {
			Vector bag = hero().bags[b];
			for (int i = 0; i < bag.size(); i++) {
				Item item = (Item) bag.elementAt(i);
				if (item.itemId == itemId) {
					n += item.count;
				}
			}
		}
		return n;
	}

	/** Walks until the hero stands within 8 px of x. */
	static void walkTo(int x) {
		GameDriver.walkTo(x);
		assertTrue("the hero reached x=" + x + ", at " + hero().offsetX, Math.abs(hero().offsetX - x) <= 12);
	}

	/** A monster's HP is maxHp; a boss's (Enemy) is hp. */
	static int hpOf(RoleBase target) {
		return target instanceof Enemy ? target.hp : target.maxHp;
	}

	/**
	 * Steps up to the monster or boss, faces it and presses FIRE again and again, watching every
	 * frame, until one hit lands. Returns the damage of that hit.
	 */
	static int strike(RoleBase target) {
		int before = hpOf(target);
		for (int i = 0; i < 300; i++) {
			int dx = target.offsetX - hero().offsetX;
			if (Math.abs(dx) > 36) {
				GameDriver.walkTo(target.offsetX - (dx > 0 ? 24 : -24));
			} else if ((dx > 0) == hero().flipped) {
				// facing away: a tap toward it turns the hero round
				GameDriver.hold(dx > 0 ? GameDriver.RIGHT : GameDriver.LEFT, 1);
			} else {
				GameScreen.instance.keyPressed(GameDriver.FIRE);
				GameDriver.frames(1);
				GameScreen.instance.keyReleased(GameDriver.FIRE);
			}
			GameDriver.frames(1);
			if (hpOf(target) != before) {
				return before - hpOf(target);
			}
		}
		throw new AssertionError("no hit landed on the target at x=" + target.offsetX + "; hero at " + hero().offsetX);
	}

	/** Walks over the ground from x - 110 to x + 110 so that whatever lies there is picked up. */
	static void sweep(int x) {
		walkTo(Math.max(x - 110, 80));
		walkTo(x + 110);
	}

	@Test
	public void walkerFightsInMeleeFlyerShootsBothDieForSoulsAndLoot() {
		GameDriver.newGame();
		final Hero hero = hero();
		final Monster walker = monster(0);
		assertEquals(2, visibleMonsters());
		// Stand in the walker's patrol (x 1240..1360) and let it come.
		walkTo(1220);
		final int fullHp = hero.hp;
		final boolean[] swung = new boolean[1];
		assertTrue("the walker's melee hit the hero", GameDriver.until(new GameDriver.Condition() {
			public boolean holds() {
				swung[0] |= walker.action == 2;
				return hero.hp < fullHp;
			}
		}, 300));
		assertTrue("it was the walker's attack", swung[0]);
		assertEquals("the hit hero reels (action 13)", 13, hero.action);

		// Hits: each takes HP off the walker and throws it into its hit reaction (action 3).
		int soulsBefore = hero.souls;
		int goldBefore = hero.gold;
		int[] loot = { 0, 3, 7, 10 };
		int[] lootBefore = new int[loot.length];
		for (int i = 0; i < loot.length; i++) {
			lootBefore[i] = count(loot[i]);
		}
		strike(walker);
		if (walker.maxHp > 0) {
			assertEquals("the hit walker reels", 3, walker.action);
		}
		while (walker.maxHp > 0) {
			strike(walker);
		}
		int deathX = walker.offsetX;
		// Death: it floats up and vanishes; the kill pays bonus 2*2+10 souls (the staff adds none).
		assertTrue("the dead walker vanished", GameDriver.until(new GameDriver.Condition() {
			public boolean holds() {
				return !walker.visible;
			}
		}, 20));
		assertEquals(1, visibleMonsters());
		assertEquals(soulsBefore + 14, hero.souls);

		// Its one drop, by its level (2): coins worth goldDrop+5 or goldDrop+10 (goldDrop = 2*2+6) plus the
		// staff's 5, or potion 0 or 3 (level < 15), or gem 7 or 10 (level < 30).
		sweep(deathX);
		int gained = hero.gold - goldBefore;
		int items = 0;
		for (int i = 0; i < loot.length; i++) {
			int more = count(loot[i]) - lootBefore[i];
			assertTrue(more == 0 || more == 1);
			items += more;
		}
		if (gained == 0) {
			assertEquals("one level-2 item was picked up", 1, items);
		} else {
			assertEquals(0, items);
			assertTrue("coins worth " + gained, gained == 20 || gained == 25);
		}

		// The flyer (level 2, about x=1500, y=250) keeps its distance and shoots: three missiles a
		// volley, aimed at the hero's feet (the walker is gone: what hurts now is the flyer).
		final Monster flyer = monster(1);
		walkTo(1440);
		final int hpBefore = hero.hp;
		final boolean[] shot = new boolean[1];
		assertTrue("the flyer's missiles hit the hero", GameDriver.until(new GameDriver.Condition() {
			public boolean holds() {
				for (int i = 0; i < flyer.missiles.length; i++) {
					shot[0] |= flyer.missiles[i].active;
				}
				return hero.hp < hpBefore;
			}
		}, 300));
		assertTrue("missiles were in the air", shot[0]);
		// The hero's combo reaches it in the air; it dies too and pays 2*3+14 souls.
		soulsBefore = hero.souls;
		while (flyer.maxHp > 0) {
			strike(flyer);
		}
		assertTrue(GameDriver.until(new GameDriver.Condition() {
			public boolean holds() {
				return !flyer.visible;
			}
		}, 20));
		assertEquals(soulsBefore + 20, hero.souls);
		assertEquals(0, visibleMonsters());
	}
}
