package app.game.enemy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

import app.config.GameConfig;
import app.save.DrawUtil;
import app.save.FrameRect;
import xj.fm.screen.GameDriver;

/**
 * Damage both ways, each with its critical case, on the monsters of the start map, with the game
 * paused so that no tick runs beside the calls. The calls are those of Monster.updateAi and
 * Enemy.update.
 */
public class DamageTest {

	private static Hero hero;
	private static GameConfig config;

	@BeforeClass
	public static void play() {
		GameDriver.newGame();
		// The monsters' boxes are set once they have run a few ticks.
		GameDriver.until(new GameDriver.Condition() {
			public boolean holds() {
				return xj.fm.game.GameScreen.monsters[0].currentFrame != null
						&& xj.fm.game.GameScreen.monsters[1].currentFrame != null;
			}
		}, 100);
		GameDriver.pause();
		hero = xj.fm.game.GameScreen.player;
		config = (GameConfig) GameDriver.gameField("config");
	}

	/**
	 * A combo swing takes the monster's defence off the hero's attack; a critical multiplies the
	 * hit by baseCritBonus / 100 and is used up by it.
	 */
	@Test
	public void heroHitOnAMonster() {
		Monster walker = xj.fm.game.GameScreen.monsters[0];
		Monster flyer = xj.fm.game.GameScreen.monsters[1];
		int chance = hero.critChance;
		// The crit chance is pinned so that the roll's outcome is known: the roll is 0..99.
		hero.critChance = -1;
		int base = hero.attack - walker.defense;
		int dealt = swingAt(walker);
		// Type 0 adds randomInt(5), calcAttack randomInt(10).
		assertTrue("plain hit " + dealt + " for attack-defence " + base, dealt >= base && dealt <= base + 13);
		assertEquals("the monster is knocked back", 3, walker.action);

		hero.critChance = 100;
		base = hero.attack - flyer.defense;
		int crit = swingAt(flyer);
		hero.critChance = chance;
		assertFalse("the hit uses the critical up", hero.critReady);
		int times = config.baseCritBonus / 100;
		assertEquals("critical hit " + crit + " is a multiple of " + times, 0, crit % times);
		assertTrue("critical hit " + crit + " for attack-defence " + base, crit / times >= base && crit / times <= base + 13);
	}

	/**
	 * A monster hits for its attack less the hero's defence (never below 1) and never critically;
	 * a boss's readied critical doubles its hit and is used up by it. The hurt hero shrugs off
	 * hits while stunned.
	 */
	@Test
	public void enemyHitOnTheHero() {
		Monster walker = xj.fm.game.GameScreen.monsters[0];
		recover();
		int hp = hero.hp;
		int damage = walker.calcDamage(hero.defense);
		int base = walker.attack - hero.defense;
		assertTrue("monster hit " + damage + " for attack-defence " + base,
				damage >= Math.max(1, base - 10) && damage <= Math.max(1, base + 10));
		assertEquals("an attack under the defence still hits for 1", 1, walker.calcDamage(10000));
		walker.critReady = true;
		hero.onHit(walker, attackOn(hero), walker.currentFrame, damage, (byte) 10);
		walker.critReady = false;
		assertEquals("a monster's hit is never critical", hp - damage, hero.hp);
		assertEquals("hurt", 13, hero.action);
		hero.onHit(walker, attackOn(hero), walker.currentFrame, damage, (byte) 10);
		assertEquals("no second hit while stunned", hp - damage, hero.hp);

		// The boss of map 5, made as its spawn event makes it.
		Enemy boss = new Enemy((byte) 3, 8);
		boss.setOffset((short) (hero.offsetX + 30), hero.offsetY);
		boss.setLevel((short) 3);
		int power = 20;
		recover();
		hp = hero.hp;
		boss.critChance = -1;
		hero.onHit(boss, attackOn(hero), boss.getBounds(), power, (byte) 10);
		assertEquals("plain boss hit", hp - power, hero.hp);
		recover();
		hp = hero.hp;
		boss.critChance = 100;
		hero.onHit(boss, attackOn(hero), boss.getBounds(), power, (byte) 10);
		assertEquals("critical boss hit", hp - 2 * power, hero.hp);
		assertFalse("the boss's critical is used up", boss.critReady);
	}

	/**
	 * Puts the hero just left of the monster in the first swing of his combo, and has the monster
	 * take that swing as Monster.updateAi hands it over. Returns the hp the monster lost.
	 */
	private static int swingAt(Monster monster) {
		FrameRect body = monster.currentFrame;
		hero.setFlipped(false);
		hero.setOffset((short) (body.x - 20), (short) (body.y + body.height));
		hero.setAction((byte) 3);
		FrameRect swing = hero.getBaseFrame();
		assertTrue("the swing reaches the monster", DrawUtil.intersects(swing, body));
		int before = monster.maxHp;
		monster.onHit(hero, swing, hero.currentFrame, hero.calcAttack((short) monster.defense), (byte) 3, config);
		return before - monster.maxHp;
	}

	/** The enemy's attack box, laid over the hero's body. */
	private static FrameRect attackOn(Hero target) {
		FrameRect body = target.currentFrame;
		return new FrameRect(body.x, body.y, body.width, body.height);
	}

	/** The hurt action and its stun over, as Hero.update ends them tick by tick. */
	private static void recover() {
		hero.state = 0;
		hero.setAction((byte) 0);
	}
}
