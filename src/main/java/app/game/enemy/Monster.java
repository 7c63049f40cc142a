/*
 * Runs one enemy per instance: a spawn animation plays first, then each tick the monster and the
 * hero trade hits, an idle, walk, attack and knockback state machine moves it, walkers fall under
 * gravity, and a lethal hit starts a short death drift that ends in an effect and pickups. The
 * static tables types and anis map roleId to an animation record; init resolves both and loads
 * each animation at most once into the shared record, and releaseAnimations frees them all. roleId
 * 0 to 2 fly and fire three missiles, 3 to 8 walk, and 9 stands still until the hero touches it.
 * updateAi sets entering, introFrame and onScreen, which render reads.
 */
package app.game.enemy;

import javax.microedition.lcdui.Graphics;
import app.config.GameConfig;
import xj.fm.effect.Effect;
import xj.fm.item.Item;
import xj.fm.item.ItemRegistry;
import app.model.MapRenderer;
import app.save.DrawUtil;
import app.save.FrameRect;
import app.save.ImageAssets;
import app.save.MapData;
import xj.fm.screen.GameScreen;
import xj.fm.skill.SkillEffect;

public final class Monster extends RoleBase {
	/**
	 * Set while no ground is found under a walker; while set, finished idle loops are not counted
	 * toward a walk leg.
	 */
	private boolean falling;
	/**
	 * True from construction until the spawn animation ends; until then updateAi only advances
	 * introFrame and render draws appearAnim.
	 */
	private boolean entering;
	/**
	 * Attack cooldown: counted down on each walking tick the hero is in reach, and the monster
	 * attacks only when it reaches zero.
	 */
	private byte stunTicks;
	public short walkSpeed;
	/**
	 * Horizontal reach added to both sides of the frame when deciding whether to attack.
	 */
	private short hitRange;
	/**
	 * Must already hold a record whose typeId equals roleId before any monster is constructed,
	 * because init reads aniId from the match.
	 */
	public static MonsterType[] types;
	/**
	 * Filled by loadAnimations; each record caches its MapData for every monster that uses it.
	 */
	private static MonsterAni[] anis;
	/**
	 * Created only for roleId 0 to 2, and launched together when an attack animation finishes.
	 */
	public SkillEffect[] missiles;
	/**
	 * Shared with every monster of the same animation record, not owned by this one.
	 */
	private MapData animation;
	/**
	 * Computed in updateAi with a margin of one frame width on each side; render draws nothing
	 * while it is false.
	 */
	private boolean onScreen;
	/**
	 * Raised at map edges, side collisions and the end of each walk leg; turn() flips facing only
	 * while it is set.
	 */
	private boolean turnPending;
	private boolean noDrop;
	private boolean dying;
	/**
	 * Counts the five rising steps of the death sequence.
	 */
	private byte deathTicks = 0;
	/**
	 * Used only by roleId 9: ticks waited in action 1, then completed animation loops in action 2.
	 */
	private byte phase;
	/**
	 * Counts completed idle loops before the next walk leg.
	 */
	private byte stepCount;
	/**
	 * Ticks walked in the current leg; walkedRight counts the same for rightward legs.
	 */
	private short walkedLeft;
	private short walkedRight;
	/**
	 * True until the first walk leg ends; that leg lasts only anchorX or anchorY ticks.
	 */
	private boolean charging;
	/**
	 * Cell of appearAnim shown while entering.
	 */
	private short introFrame;

	/**
	 * This constructor sets noDrop, so the monster never drops items or grants souls. The
	 * other constructor leaves noDrop false. roleId must be set before init(), and init() must run
	 * before applyLevel().
	 */
	public Monster(byte type, int kind, short level, boolean freeze) {
	super((byte) 1);
	this.visible = true;
	this.entering = true;
	// roleId picks both the type record in init and the stat formula in applyLevel, so it is set
	// before either runs.
	this.roleId = kind;
	this.charging = true;
	this.setAction((byte) 0);
	// init needs the frame box, so the animation is loaded here, before the first update.
	this.init();
	this.applyLevel(level);
	this.dying = false;
	this.noDrop = true;
	this.deathTicks = 0;
	}

	public Monster(byte type, int kind, short level, int param, short[] params) {
	super((byte) 1);
	this.visible = true;
	this.entering = true;
	this.roleId = kind;
	this.charging = true;
	this.setAction((byte) 0);
	this.init();
	this.applyLevel(level);
	this.dying = false;
	this.deathTicks = 0;
	}

	/**
	 * Resolves roleId to a type record, then the type's aniId to an animation record, loading its
	 * MapData on first use. The local-origin frame box then sizes hitRange, and flyers get three
	 * missiles whose effect kind is 2, 3 or 4 for roleId 0, 1 or 2.
	 */
	private void init() {
	this.walkSpeed = 3;
	this.setFlipped(false);
	this.setAction((byte) 0);
	int kind = this.roleId;
	// 按类型编号查找怪物类型
	MonsterType type = null;
	if (types != null) {
	for (int idx = 0; idx < types.length; ++idx) {
	if (types[idx].typeId == kind) {
	type = types[idx];
	break;
	}
	}
	}
	int aniId = type.aniId;
	// 按动画编号查找动画
	MonsterAni ani = null;
	if (anis != null) {
	for (int idx = 0; idx < anis.length; ++idx) {
	if (anis[idx].aniId == aniId) {
	ani = anis[idx];
	break;
	}
	}
	}
	MapData mapData = null;
	if (ani != null) {
	//导入动画的函数
	if (ani.animation == null) {
	// Cached in the record, so later monsters with the same aniId reuse this MapData instead of
	// loading it again.
	ani.animation = new MapData(ani.path);
	}
	mapData = ani.animation;
	}
	this.animation = mapData;
	// The box is not yet translated by the offset, so only its width matters here.
	this.currentFrame = MapData.getFrameBox(this.animation, this.action, this.frameIndex, this.flipped, false);
	switch (this.roleId) {
	case 0: {
	// A frame 30 px wide gives a reach of 60 px on each side.
	this.hitRange = (short) ((this.currentFrame.width << 1));
	this.missiles = new SkillEffect[3];
	byte skillCount = (byte) this.missiles.length;
	for (byte idx = 0; idx < skillCount; ++idx) {
	this.missiles[idx] = new SkillEffect((byte) 2);
	}
	return;
	}
	case 1: {
	this.hitRange = (short) ((this.currentFrame.width << 1));
	this.missiles = new SkillEffect[3];
	byte skillCount = (byte) this.missiles.length;
	for (byte idx = 0; idx < skillCount; ++idx) {
	this.missiles[idx] = new SkillEffect((byte) 3);
	}
	return;
	}
	case 2: {
	this.hitRange = (short) ((this.currentFrame.width << 1));
	this.missiles = new SkillEffect[3];
	byte skillCount = (byte) this.missiles.length;
	for (byte idx = 0; idx < skillCount; ++idx) {
	this.missiles[idx] = new SkillEffect((byte) 4);
	}
	return;
	}
	case 3: 
	case 4: 
	case 5: 
	case 6: 
	case 7: 
	case 8: {
	// A frame 30 px wide gives 30 + 15 = 45 px of reach.
	this.hitRange = (short) ((this.currentFrame.width + (this.currentFrame.width >> 1)));
	return;
	}
	case 9: {
	// missiles stays null for roleId 9; any roleId outside 0 to 9 keeps hitRange at 0.
	this.hitRange = (short) ((this.currentFrame.width << 1));
	break;
	}
	}
	}

	public final void setSpeed(short speed) {
	this.walkSpeed = speed;
	}

	/**
	 * Damage dealt to a target with defence enemyDef is attack minus enemyDef plus a random offset,
	 * never below 1. For example, attack 118 against defence 130 with a small offset still yields
	 * 1.
	 */
	public final int calcDamage(int enemyDef) {
	int damage = this.attack - enemyDef + DrawUtil.randomRange(21, -10);
	if (damage <= 0) {
	damage = 1;
	}
	return damage;
	}

	/**
	 * The level is stored in level, and dropLoot reads it for item tiers. maxHp is the hit pool that
	 * onHit drains, soulDrop is the souls granted on death, and goldDrop is the amount passed
	 * with dropped pickups.
	 */
	private void applyLevel(short level) {
	this.level = level;
	switch (this.roleId) {
	case 0: 
	case 1: 
	case 2: {
	// Products are evaluated left to right in integer division. At level 10 this gives attack (260
	// + 35) / 3 + 20 = 118, defense 31 * 10 / 16 + 11 = 30, maxHp 440 + 120 + 80 = 640, soulDrop 44
	// and goldDrop 28.
	this.attack = (level * 26 + level * level * 7 / 20) / 3 + 20;
	this.defense = (level + 21) * level / 16 + 11;
	this.maxHp = level * 44 + level * 12 * level / 10 + 80;
	this.soulDrop = (level * 3) + 14;
	this.goldDrop = (level << 1) + 8;
	return;
	}
	case 3: 
	case 4: 
	case 5: 
	case 6: {
	// At level 10 walkers get attack 265 / 3 + 15 = 103, defense 135 / 3 + 15 = 60, soulDrop 30
	// and goldDrop 26.
	this.attack = (level * 23 + level * level * 7 / 20) / 3 + 15;
	this.defense = (level * 10 + level * level * 7 / 20) / 3 + 15;
	this.maxHp = level * 44 + level * 12 * level / 10 + 80;
	this.soulDrop = (level << 1) + 10;
	this.goldDrop = (level << 1) + 6;
	return;
	}
	case 7: 
	case 8: {
	// At level 10 this gives attack 118, defense 60, soulDrop 58 and goldDrop 40.
	this.attack = (level * 26 + level * level * 7 / 20) / 3 + 20;
	this.defense = (level * 10 + level * level * 7 / 20) / 3 + 15;
	this.maxHp = level * 44 + level * 12 * level / 10 + 80;
	this.soulDrop = (level << 2) + 18;
	this.goldDrop = level * 3 + 10;
	return;
	}
	// roleId 9 has no hit pool, no attack and no soulDrop, and goldDrop keeps its inherited value.
	case 9: {
	this.maxHp = 0;
	this.attack = 0;
	this.defense = 0;
	this.soulDrop = 0;
	return;
	}
	}
	}

	/**
	 * Frees each cached MapData and clears its reference, so the next init of that aniId loads it
	 * again from path; the anis table itself stays.
	 */
	public static void releaseAnimations() {
	int i;
	if (anis == null) {
	return;
	}
	for (i = 0; i < anis.length; ++i) {
	MonsterAni ani = anis[i];
	if (ani == null || ani.animation == null) {
	continue;
	}
	MapData.release(ani.animation);
	ani.animation = null;
	}
	}

	/**
	 * Order per tick: spawn animation, bounds and on-screen test, the monster's attack on the
	 * hero, the hero's attacks on the monster, the state machine, gravity, then the death
	 * sequence.
	 */
	public final void updateAi(Hero hero, GameConfig config) {
        if (!this.visible) {
                return;
        }
        if (this.entering) {
                // One cell per tick; after the last cell of row 0 the counter resets and normal
                // play starts on the next tick.
                if (this.introFrame < MapData.cellCount(ImageAssets.appearAnim, 0) - 1) {
                        this.introFrame = (short) (this.introFrame + 1);
                } else {
                        this.introFrame = 0;
                        this.entering = false;
                }
                return;
        }
        // currentFrame must be in world coordinates before the hit tests below.
        this.updateBounds();
        // With scrollX 100, screenWidth 240 and a frame 30 px wide, the monster counts as on
        // screen for offsetX from 70 to 370.
        if (this.offsetX < MapRenderer.scrollX - this.currentFrame.width ||
                        this.offsetX > MapRenderer.scrollX + GameScreen.screenWidth + this.currentFrame.width) {
                this.onScreen = false;
        } else {
                this.onScreen = true;
        }
        // The attack rectangle for the current action and frame, translated to world coordinates.
        // The hero's defense goes into calcDamage.
        this.prevFrame = MapData.getFrameRect(this.animation, this.action, this.frameIndex, this.flipped);
        this.prevFrame.setPosition(this.offsetX + this.prevFrame.x, this.offsetY + this.prevFrame.y);
        hero.onHit(this, this.prevFrame, this.currentFrame, this.calcDamage(hero.defense), (byte) 10);
        if (this.roleId == 9) {
                // Touching the hero while idle moves it to action 1, so loot drops only on that
                // first contact.
                if (this.action == 0 && DrawUtil.intersects(hero.getBaseFrame(), this.currentFrame)) {
                        this.action = 1;
                        this.dropLoot();
                }
        } else if (hero.action != 15 && hero.action != 19 && hero.action != 16 && hero.action != 18) {
                // The hero's base frame, and its bolt frame while powerStrike, can each hit this
                // monster in the same tick.
                this.onHit(hero, hero.getBaseFrame(), hero.currentFrame, hero.calcAttack((short) this.defense), (byte) 3, config);
                if (hero.powerStrike) {
                        this.onHit(hero, hero.getBoltFrame(), hero.currentFrame, hero.calcAttack((short) this.defense), (byte) 3, config);
                }
        }
        switch (this.roleId) {
        case 0:
        case 1:
        case 2:
        case 3:
        case 4:
        case 5:
        case 6:
        case 7:
        case 8:
                // While the hero is in action 18 every non-9 monster is held on idle frame 0.
                if (hero.action == 18) {
                        this.action = 0;
                        this.frameIndex = 0;
                } else {
                        switch (this.action) {
                        case 0:
                                // Animation advances on every second frame of the game counter.
                                if (GameScreen.frameCounter % 2 == 0) {
                                        if (this.frameIndex < MapData.cellCount(this.animation, this.action) - 1) {
                                                this.frameIndex = (byte) (this.frameIndex + 1);
                                                break;
                                        }
                                        this.frameIndex = 0;
                                        if (!this.falling) {
                                                this.stepCount = (byte) (this.stepCount + 1);
                                                int stepLimit = 0;
                                                switch (this.roleId) {
                                                case 0:
                                                case 1:
                                                case 2:
                                                        stepLimit = 2;
                                                        break;
                                                case 3:
                                                case 4:
                                                case 5:
                                                case 6:
                                                case 7:
                                                case 8:
                                                        stepLimit = 2;
                                                }
                                                // After two full idle loops the monster starts a
                                                // walk leg, turning first if a turn is pending. It
                                                // stays idle while xj.fm.game.GameScreen.sequenceRunning is set.
                                                if (this.stepCount >= stepLimit) {
                                                        this.stepCount = 0;
                                                        if (!xj.fm.game.GameScreen.sequenceRunning) {
                                                                if (this.turnPending) {
                                                                        this.turn();
                                                                }
                                                                this.setAction((byte) 1);
                                                                this.walkedLeft = 0;
                                                                this.walkedRight = 0;
                                                        }
                                                }
                                                break;
                                        }
                                        // Reached only while falling, so a walk leg never resumes
                                        // with stale counters after landing.
                                        this.walkedLeft = 0;
                                        this.walkedRight = 0;
                                }
                                break;
                        case 1:
                                int step = this.walkSpeed;
                                short maxWalk = 0;
                                // The first leg, while charging, lasts anchorX ticks going right
                                // or anchorY ticks going left. Later legs last anchorX + anchorY
                                // ticks. With anchorX 20 and walkSpeed 3, the first right leg covers
                                // 60 px.
                                if (this.charging) {
                                        if (this.direction == 1) {
                                                maxWalk = this.anchorX;
                                        } else if (this.direction == 2) {
                                                maxWalk = this.anchorY;
                                        }
                                } else {
                                        maxWalk = (short) (this.anchorX + this.anchorY);
                                }
                                // Each tick of a leg moves walkSpeed px and is clamped to 15 px
                                // from either map edge, forcing a turn there.
                                if (this.direction == 2) {
                                        if (this.walkedLeft < maxWalk) {
                                                this.walkedLeft = (short) (this.walkedLeft + 1);
                                                this.offsetX = (short) (this.offsetX - step);
                                                // With offsetX 17 and step 3 the monster reaches 14,
                                                // is turned and set back to 15.
                                                if (this.offsetX < 15) {
                                                        this.turnPending = true;
                                                        this.turn();
                                                        this.offsetX = 15;
                                                }
                                                if (this.offsetX > MapRenderer.mapWidth - 15) {
                                                        this.turnPending = true;
                                                        this.turn();
                                                        this.offsetX = (short) (MapRenderer.mapWidth - 15);
                                                }
                                                // A finished leg goes back to idle with a turn
                                                // pending, so the next leg heads the other way, and
                                                // later legs use the full anchorX + anchorY length.
                                                if (this.walkedLeft >= maxWalk) {
                                                        this.walkedLeft = 0;
                                                        this.turnPending = true;
                                                        this.charging = false;
                                                        this.setAction((byte) 0);
                                                }
                                        }
                                } else if (this.direction == 1 && this.walkedRight < maxWalk) {
                                        this.walkedRight = (short) (this.walkedRight + 1);
                                        this.offsetX = (short) (this.offsetX + step);
                                        if (this.offsetX < 15) {
                                                this.turnPending = true;
                                                this.turn();
                                                this.offsetX = 15;
                                        }
                                        if (this.offsetX > MapRenderer.mapWidth - 15) {
                                                this.turnPending = true;
                                                this.turn();
                                                this.offsetX = (short) (MapRenderer.mapWidth - 15);
                                        }
                                        if (this.walkedRight >= maxWalk) {
                                                this.walkedRight = 0;
                                                this.turnPending = true;
                                                this.charging = false;
                                                this.setAction((byte) 0);
                                        }
                                }
                                // A side collision pushes the monster back and ends the leg early.
                                this.walk();
                                if (GameScreen.frameCounter % 2 == 0) {
                                        if (this.frameIndex < MapData.cellCount(this.animation, this.action) - 1) {
                                                this.frameIndex = (byte) (this.frameIndex + 1);
                                        } else {
                                                this.frameIndex = 0;
                                        }
                                }
                                // With frame x 200, width 30 and hitRange 45, the hero is in reach
                                // when its frame overlaps 155 to 275.
                                short hitStart = (short) (this.currentFrame.x - this.hitRange);
                                short hitEnd = (short) (this.currentFrame.x + this.currentFrame.width + this.hitRange);
                                // Walkers also need the two frames within 10 px vertically; flyers
                                // only need horizontal reach. Out of reach, the monster just keeps
                                // walking.
                                if (this.roleId != 0 && this.roleId != 1 && this.roleId != 2 &&
                                                (hero.offsetY - hero.currentFrame.height > this.offsetY + 10 ||
                                                                this.offsetY - this.currentFrame.height > hero.offsetY + 10) ||
                                                hitStart > hero.currentFrame.x + hero.currentFrame.width || hitEnd < hero.currentFrame.x) {
                                        break;
                                }
                                if (this.stunTicks > 0) {
                                        this.stunTicks = (byte) (this.stunTicks - 1);
                                } else {
                                        // Faces the hero before the attack animation starts.
                                        if (this.offsetX > hero.currentFrame.x) {
                                                this.setFacingLeft();
                                        } else if (this.offsetX < hero.currentFrame.x + hero.currentFrame.width) {
                                                this.setFacingRight();
                                        }
                                        this.setAction((byte) 2);
                                        switch (this.roleId) {
                                        case 3:
                                        case 4:
                                        case 5:
                                        case 6:
                                        case 7:
                                        case 8:
                                                // Walkers wait 20 plus DrawUtil.randomInt(10) ticks
                                                // between attacks; flyers wait a fixed 15.
                                                this.stunTicks = (byte) (DrawUtil.randomInt(10) + 20);
                                                break;
                                        default:
                                                this.stunTicks = 15;
                                        }
                                        // Restarts idle counting so the monster idles two full
                                        // loops after the attack.
                                        this.stepCount = 0;
                                }
                                break;
                        case 2:
                                switch (this.roleId) {
                                case 0:
                                case 1:
                                case 2:
                                        if (GameScreen.frameCounter % 2 == 0) {
                                                if (this.frameIndex < MapData.cellCount(this.animation, this.action) - 1) {
                                                        this.frameIndex = (byte) (this.frameIndex + 1);
                                                } else {
                                                        this.frameIndex = 0;
                                                        // All three missiles launch at the end of the attack
                                                        // animation, aimed using the frame bottom and the
                                                        // hero's offsetY.
                                                        byte count = (byte) this.missiles.length;
                                                        for (byte m = 0; m < count; m = (byte) (m + 1)) {
                                                                this.missiles[m].setRange((short) (this.currentFrame.y + this.currentFrame.height), hero.offsetY);
                                                                this.missiles[m].active = true;
                                                                this.missiles[m].flipped = this.isFlipped();
                                                                // Missiles start at the leading edge, the right edge
                                                                // when flipped and the left otherwise, 10 px above
                                                                // mid-height.
                                                                this.missiles[m].setPosition(this.flipped ? (short) (this.currentFrame.x + this.currentFrame.width) : (short) this.currentFrame.x,
                                                                                (short) (this.currentFrame.y + (this.currentFrame.height >> 1) - 10));
                                                                // Spreads the three shots at angles 40, 55 and 70
                                                                // for m = 0, 1 and 2.
                                                                this.missiles[m].angle = (short) (10 + 15 * (m + 2));
                                                        }
                                                        this.setAction((byte) 0);
                                                }
                                        }
                                        break;
                                case 9:
                                        break;
                                default:
                                        // Walkers play the attack once and return to idle; damage
                                        // reaches the hero through the attack rectangle tested
                                        // each tick.
                                        if (GameScreen.frameCounter % 2 == 0) {
                                                if (this.frameIndex < MapData.cellCount(this.animation, this.action) - 1) {
                                                        this.frameIndex = (byte) (this.frameIndex + 1);
                                                } else {
                                                        this.frameIndex = 0;
                                                        this.setAction((byte) 0);
                                                }
                                        }
                                        break;
                                }
                                break;
                        case 3:
                                // Hit reaction: state runs from stunStart down to stunStart - 5,
                                // which takes five ticks. On even values the monster is nudged 1 px
                                // opposite its facing.
                                this.turnPending = false;
                                if (this.state > this.stunStart - 5) {
                                        this.state = (byte) (this.state - 1);
                                        if (this.state % 2 == 0) {
                                                if (this.isFlipped()) {
                                                        this.offsetX = (short) (this.offsetX + 1);
                                                } else {
                                                        this.offsetX = (short) (this.offsetX - 1);
                                                }
                                        }
                                        // Knockback movement is also checked against side
                                        // collisions.
                                        this.walk();
                                } else {
                                        this.setAction((byte) 0);
                                }
                                break;
                        }
                }
                // 非飞行怪物受重力下落，落出地图底部即死亡
                if (!this.dying && this.roleId != 0 && this.roleId != 1 && this.roleId != 2) {
                        // Gravity applies every tick except while dying, at UNIT_H << 2 px per
                        // tick.
                        this.offsetY = (short) (this.offsetY + (RoleBase.UNIT_H << 2));
                        // The probe is a strip one gravity step tall at the feet; a nonzero result
                        // from checkHit is added to offsetY to settle the monster onto ground.
                        this.setHitBox(this.currentFrame.x, this.offsetY, this.currentFrame.width, RoleBase.UNIT_H << 2);
                        int ground = this.checkHit(this.hitBox, (byte) 1);
                        if (ground == 0) {
                                this.falling = true;
                                this.setAction((byte) 0);
                                // Falling more than a frame height below the map removes the
                                // monster through kill, so it drops loot but grants no souls.
                                if (this.offsetY - this.currentFrame.height > MapRenderer.mapHeight) {
                                        this.falling = false;
                                        this.kill(hero);
                                }
                                // Skips the ground snap; the death sequence below still runs.
                                break;
                        }
                        this.falling = false;
                        this.offsetY = (short) (this.offsetY + ground);
                }
                break;
        case 9:
                switch (this.action) {
                case 0:
                        if (GameScreen.frameCounter % 2 == 0) {
                                if (this.frameIndex < MapData.cellCount(this.animation, this.action) - 1) {
                                        this.frameIndex = (byte) (this.frameIndex + 1);
                                } else {
                                        this.frameIndex = 0;
                                }
                        }
                        break;
                case 1:
                        // Waits 11 ticks in action 1 before starting action 2.
                        if (this.phase < 10) {
                                this.phase = (byte) (this.phase + 1);
                        } else {
                                this.phase = 0;
                                this.action = 2;
                        }
                        break;
                case 2:
                        if (GameScreen.frameCounter % 2 == 0) {
                                if (this.frameIndex < MapData.cellCount(this.animation, this.action) - 1) {
                                        this.frameIndex = (byte) (this.frameIndex + 1);
                                } else {
                                        this.frameIndex = 0;
                                        this.phase = (byte) (this.phase + 1);
                                }
                        }
                        // Vanishes after four full loops of action 2.
                        if (this.phase >= 4) {
                                this.visible = false;
                        }
                        break;
                }
        }
        // The death sequence only runs after onHit has set dying.
        if (!this.dying || !this.visible) {
                return;
        }
        // Five ticks of rising 20 px each, 100 px in all, while drifting sideways by 0, 4, 8, 12
        // and 16 px, 40 px in all, the direction set by hero.direction.
        if (this.deathTicks < 5) {
                if (this.visible) {
                        this.offsetY = (short) (this.offsetY - 20);
                        if (hero.direction == 1) {
                                this.offsetX = (short) (this.offsetX - (this.deathTicks << 2));
                        } else if (hero.direction == 2) {
                                this.offsetX = (short) (this.offsetX + (this.deathTicks << 2));
                        }
                        this.deathTicks = (byte) (this.deathTicks + 1);
                }
        } else {
                // On the sixth tick an effect of kind 7 is placed at the frame's bottom and the
                // monster is hidden.
                Effect.add(new Effect((byte) 7, this.offsetX,
                                (short) (this.currentFrame.y + this.currentFrame.height),
                                this.isFlipped()));
                this.visible = false;
                this.deathTicks = 0;
        }
}

	/**
	 * 受到攻击的处理
	 */
	public final void onHit(Hero hero, FrameRect attackRect, FrameRect sourceRect, int damage, byte stun, GameConfig config) {
	if (!this.visible) {
	return;
	}
	// Hits are ignored during knockback.
	if (this.action == 3) {
	return;
	}
	// While state is positive, each call only counts it down and deals no damage.
	if (this.state > 0) {
	this.state = (byte) (this.state - 1);
	return;
	}
	if (!DrawUtil.intersects(attackRect, this.currentFrame)) {
	return;
	}
	// Short-circuit order matters: rollCritical is only called when the hero is not in action
	// 15, 16 or 18.
	if (hero.action == 15 || hero.action == 16 || hero.action == 18 || !hero.rollCritical()) {
	;
	} else {
	// baseCritBonus / 100 is computed first in integer arithmetic, so 250 multiplies by 2 and 150 by
	// 1. Below 100 the product is 0, and the clamp below raises it to 1.
	damage *= config.baseCritBonus / 100;
	}
	if (damage <= 0) {
	damage = 1;
	}
	// sideOf returning 0 faces the monster left and 1 faces it right; any other value keeps its
	// facing.
	int side = DrawUtil.sideOf(sourceRect, this.currentFrame);
	if (side == 0) {
	this.setFacingLeft();
	} else if (side == 1) {
	this.setFacingRight();
	}
	// Hit sparks are placed at the point from hitPoint, each jittered vertically by
	// randomOffset(10).
	int[] center = DrawUtil.hitPoint(sourceRect, this.currentFrame);
	Effect.add(new Effect((byte) 3, (short) center[0], (short) (center[1] + DrawUtil.randomOffset(10)), false));
	Effect.add(new Effect((byte) 4, (short) center[0], (short) (center[1] + DrawUtil.randomOffset(10)), false));
	if (hero.critReady) {
	Effect.add(new Effect((byte) 5, (short) center[0], (short) (center[1] + DrawUtil.randomOffset(10)), false));
	}
	// The damage number uses kind 2 without jitter when critReady is set, otherwise kind 1 with
	// jitter.
	Effect.add(new Effect(hero.critReady ? (byte) 2 : (byte) 1, (short) center[0], (short) (center[1] + (hero.critReady ? 0 : DrawUtil.randomOffset(10))), damage, false));
	// This consumes the hero's readied critical.
	hero.critReady = false;
	// Reaching zero starts the death sequence in updateAi. Loot and souls are handed out
	// here, once per lethal hit.
	this.maxHp -= damage;
	if (this.maxHp <= 0) {
	this.dying = true;
	this.dropLoot();
	if (!this.noDrop) {
	hero.gainSouls(this.soulDrop);
	}
	}
	// state and stunStart both take stun, which sets the length of the knockback in action 3.
	this.setAction((byte) 3);
	this.state = stun;
	this.stunStart = this.state;
	}

	/**
	 * Immediate removal with loot but no souls and no death animation.
	 */
	public final void kill(Hero hero) {
	this.visible = false;
	this.dropLoot();
	}

	/**
	 * 掉落物品
	 */
	private void dropLoot() {
	Item item;
	int r;
	// Nothing drops while xj.fm.game.GameScreen.sequenceRunning is set or for monsters built with noDrop.
	if (xj.fm.game.GameScreen.sequenceRunning) {
	return;
	}
	if (this.noDrop) {
	return;
	}
	// roleId 9 always drops item 5, with an amount of 100 to 379, and two item 0 pickups 10 px
	// apart. Items 1, 2, 3 and 4 then follow on independent rolls.
	if (this.roleId == 9) {
	// Here r is first the upper bound for randomRange and then reused as the loop counter.
	r = 280;
	item = new Item(5);
	r = DrawUtil.randomRange(r, 100);
	xj.fm.game.GameScreen.addPickup(ItemRegistry.findItem(item.itemId).slotIndex, item.itemId, (short) (this.offsetX - 10), this.offsetY, r);
	item = new Item(0);
	for (r = 0; r < 2; ++r) {
	xj.fm.game.GameScreen.addPickup(ItemRegistry.findItem(item.itemId).slotIndex, item.itemId, (short) (this.offsetX + r * 10), this.offsetY, 0);
	}
	// Independent rolls: item 1 on 70 or more, item 2 on 80 or more, item 3 on 90 or more, and
	// item 4 only above 98.
	if (DrawUtil.randomInt(100) >= 70) {
	item = new Item(1);
	xj.fm.game.GameScreen.addPickup(ItemRegistry.findItem(item.itemId).slotIndex, item.itemId, (short) (this.offsetX + 10), this.offsetY, 0);
	}
	if (DrawUtil.randomInt(100) >= 80) {
	item = new Item(2);
	xj.fm.game.GameScreen.addPickup(ItemRegistry.findItem(item.itemId).slotIndex, item.itemId, this.offsetX, this.offsetY, 0);
	}
	if (DrawUtil.randomInt(100) >= 90) {
	item = new Item(3);
	xj.fm.game.GameScreen.addPickup(ItemRegistry.findItem(item.itemId).slotIndex, item.itemId, this.offsetX, (short) (this.offsetY - 5), 0);
	}
	if (DrawUtil.randomInt(100) <= 98) {
	return;
	}
	item = new Item(4);
	xj.fm.game.GameScreen.addPickup(ItemRegistry.findItem(item.itemId).slotIndex, item.itemId, this.offsetX, (short) (this.offsetY - 5), 0);
	} else {
	// One roll r picks the drop: below 5 a level-tiered item, above 20 item 16, and 5 to 20 a
	// different level-tiered item.
	if ((r = DrawUtil.randomInt(100)) < 5) {
	int pick = DrawUtil.randomInt(2);
	item = null;
	// Tiers: below level 30 items 7 or 10, below 40 items 8 or 11, otherwise items 13, 14 or 15.
	if (this.level < 30) {
	item = pick == 0 ? new Item(7) : (pick == 1 ? new Item(10) : item);
	} else if (this.level < 40) {
	item = pick == 0 ? new Item(8) : (pick == 1 ? new Item(11) : item);
	} else if (pick == 0) {
	item = new Item(13);
	} else if (pick == 1) {
	item = new Item(14);
	} else {
	item = new Item(15);
	}
	xj.fm.game.GameScreen.addPickup(ItemRegistry.findItem(item.itemId).slotIndex, item.itemId, this.offsetX, this.offsetY, this.goldDrop);
	} else if (r > 20) {
	// The amount is goldDrop + 5 or goldDrop + 10, chosen by a second roll.
	item = new Item(16);
	int pick = DrawUtil.randomInt(2);
	// With goldDrop 28 the amount is 33 or 38.
	int amount = pick == 0 ? this.goldDrop + 5 : this.goldDrop + 10;
	xj.fm.game.GameScreen.addPickup(ItemRegistry.findItem(item.itemId).slotIndex, item.itemId, this.offsetX, this.offsetY, amount);
	return;
	} else {
	int pick = DrawUtil.randomInt(2);
	item = null;
	if (pick == 0) {
	// At level 20, pick 0 gives item 1 and pick 1 gives item 4.
	item = this.level < 15 ? new Item(0) : (this.level < 30 ? new Item(1) : new Item(2));
	} else {
	item = this.level < 15 ? new Item(3) : (this.level < 30 ? new Item(4) : new Item(5));
	}
	xj.fm.game.GameScreen.addPickup(ItemRegistry.findItem(item.itemId).slotIndex, item.itemId, this.offsetX, this.offsetY, this.goldDrop);
	}
	}
	}

	/**
	 * Flips facing only while a turn is pending, then clears the flag, so several calls in one
	 * tick flip once.
	 */
	private void turn() {
	if (!this.turnPending) {
	return;
	}
	if (this.isFlipped()) {
	this.setFacingLeft();
	} else {
	this.setFacingRight();
	}
	this.turnPending = false;
	}

	/**
	 * computeSideOffset returns a push away from blocking terrain; any nonzero push ends the walk
	 * leg, except during knockback, and flags a turn.
	 */
	private void walk() {
	this.updateBounds();
	int push = this.computeSideOffset();
	if (push != 0) {
	this.turnPending = true;
	if (this.action != 3) {
	this.setAction((byte) 0);
	}
	}
	this.offsetX = (short) (this.offsetX + push);
	}

	/**
	 * The frame box from the animation is local, so it is translated by the offset every time it
	 * is fetched.
	 */
	private void updateBounds() {
	this.currentFrame = MapData.getFrameBox(this.animation, this.action, this.frameIndex, this.flipped, false);
	this.currentFrame.setPosition(this.offsetX + this.currentFrame.x, this.offsetY + this.currentFrame.y);
	}

	/**
	 * Screen position is world position minus the map scroll; during the spawn animation
	 * appearAnim is drawn in place of the monster.
	 */
	public final void render(Graphics g) {
	if (!this.visible) {
	return;
	}
	if (this.entering) {
	DrawUtil.drawSprite(g, ImageAssets.appearAnim, this.offsetX - MapRenderer.scrollX, this.offsetY - MapRenderer.scrollY, (byte) 0, this.introFrame, true);
	return;
	}
	if (!this.onScreen) {
	return;
	}
	DrawUtil.drawSprite(g, this.animation, this.offsetX - MapRenderer.scrollX, this.offsetY - MapRenderer.scrollY, this.action, this.frameIndex, this.flipped);
	}

	/**
	 * 加载动画
	 */
	public static void loadAnimations() {
	String data = DrawUtil.readText("/provide/monsterAni.txt");
	String value = DrawUtil.extractValue(data, "@count", "\r\n");
	if (value == null || value.equals("")) {
	return;
	}
	int count = Integer.parseInt(value);
	anis = new MonsterAni[count];
	int idx = 0;
	for (int i = 0; i < count; ++i) {
	// Each record is searched for after the end of the previous one. Fewer records than @count
	// makes start -1, and substring then throws.
	int start = data.indexOf("@monAni|", idx);
	int end = data.indexOf("\r\n", start);
	String part = data.substring(start, end);

	value = DrawUtil.extractValue(part, "@id", "|");
	int aniId = value == null || value.equals("") ? -1 : Integer.parseInt(value);
	value = DrawUtil.extractValue(part, "@path", "|");
	anis[i] = new MonsterAni();
	anis[i].aniId = aniId;
	anis[i].path = value;
	idx = end;
	}
	}
}
