/*
 * Runs a boss fight for roleId 6 to 13: the constructor allocates each role's child effects and
 * projectile slots, setLevel derives its stats, and every update call steps the role's state
 * machine, which is keyed on action and counts animation cycles in phase, before advancing
 * children and projectiles and resolving hits in both directions. Damage arrives through onHit,
 * which grants a short guard count after each landed blow. On a lethal blow it disengages the
 * boss, switches off its children, starts the defeat event sequence and scatters loot. The static
 * defeatedFlags array is shared by every instance and cleared by resetStatics; it records which
 * roles have been beaten once and selects both the first-defeat event set and the one-time role
 * item. paint and paintChildren draw the body, an extra animation for some roles, and the
 * children.
 */
package app.game.enemy;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

import app.config.GameConfig;
import app.model.MapRenderer;
import app.save.DrawUtil;
import app.save.FrameRect;
import app.save.ImageAssets;
import app.save.MapData;
import xj.fm.screen.GameScreen;
import xj.fm.effect.Effect;
import xj.fm.item.Item;
import xj.fm.item.ItemRegistry;
import xj.fm.skill.SkillEffect;

/**
 * Boss敌人，按roleId(6~13)选择不同的AI。
 */
public final class Enemy extends RoleBase {

    /** 已击败的Boss标记 */
    public static byte[] defeatedFlags = new byte[]{0, 0, 0, 0, 0, 0, 0, 0};
    /** Boss战是否正在进行 */
    public static boolean fightActive = false;

    /** 动画资源 */
    private MapData animation;
    /**
     * Counts finished animation cycles within the current action, so idle and the attacks can
     * repeat an animation or step through spawn and wait stages. Several actions reset it only on
     * their own exit path, so an action entered from a flinch can start with the count an
     * interrupted idle left behind.
     */
    private byte phase;
    // 目标坐标
    private short targetX;
    /**
     * Both target fields hold -1 when no jump target is set; jump movement in action 1 runs only
     * while both differ from -1, and they return to -1 once the boss arrives.
     */
    private short targetY;

    /**
     * Per-role SkillEffect children created in the constructor, armed by the attack actions and
     * updated by update each call. Roles 6, 7, 11 and 13 end their attack when index 0 turns
     * inactive, role 9 watches index 2 and role 10 watches every entry.
     */
    private SkillEffect[] minions;
    /**
     * Only role 7 creates guards; they are the three effects armed by its action 3.
     */
    private SkillEffect[] guards;

    private SkillEffect[] spareSprites;

    private SkillEffect[] reserveSprites;

    private Vector drops;

    /**
     * While false, update only cycles the current animation and onHit returns at once, so the boss
     * neither acts nor takes damage. A lethal hit sets it back to false.
     */
    public boolean engaged;
    /**
     * Stored by setLevel and reused as the level of spawned projectile Monsters and for the level
     * 20 threshold in dropItems.
     */
    private short level;
    /**
     * Calls left before action 1 may choose the next attack; it counts down only while in action
     * 1, so attacks, idle and flinches do not use it up.
     */
    private short cooldown;
    /**
     * Monster slots for role 7 (six) and role 12 (three); a null slot is free. A new volley spawns
     * only when every slot is null, update nulls a slot once its Monster stops being visible, and
     * the death path in onHit nulls the whole array.
     */
    public Monster[] projectiles;
    /**
     * Incremented when role 7 finishes action 2 or 3 and when role 13 finishes action 2; for role
     * 7 a value of 20 or more makes every attack decision clear the volley first.
     */
    private byte attackCount;
    /**
     * Launch angle handed to DrawUtil.angleFactor when a jump height is computed; chooseTarget and
     * role 9's idle set it to 45 plus DrawUtil.randomInt(45) before each use.
     */
    private short angle = 45;
    /**
     * Set when clampToMap or resolveCollision pushes the boss back; roles 6 and 8 read and clear
     * it at the end of idle to reverse their walking direction.
     */
    private boolean bounced;
    /**
     * Frame of the ImageAssets.yunAnim animation drawn for roles 7 and 10 to 13.
     */
    private byte auraFrame;

    /**
     * 构造函数
     * @param typeCode 类型码
     * @param roleId   角色ID
     */
    public Enemy(byte typeCode, int roleId) {
        super((byte) 3);
        this.visible = true;
        this.roleId = roleId;
        // The first attack decision therefore waits for 15 calls spent in action 1.
        this.cooldown = 15;
        targetX = -1;
        targetY = -1;
        phase = 0;
        this.setFlipped(false);
        // The animation is looked up by roleId, so roleId has to be assigned before this line.
        animation = RoleBase.loadAnimation(this.roleId);
        // Only the children each role's AI touches are allocated; role 8 gets none and unused
        // arrays stay null, which update, onHit and paintChildren check before use. The
        // SkillEffect type codes differ per role and are used as given.
        switch (this.roleId) {
            case 6:
                this.minions = new SkillEffect[1];
                for (byte i = 0; i < minions.length; i++) {
                    minions[i] = new SkillEffect((byte)23);
                }
                break;
            case 7:
                this.minions = new SkillEffect[1];
                for (byte i = 0; i < minions.length; i++) {
                    minions[i] = new SkillEffect((byte)24);
                }
                this.guards = new SkillEffect[3];
                for (byte i = 0; i < guards.length; i++) {
                    guards[i] = new SkillEffect((byte)25);
                }
                this.projectiles = new Monster[6];
                break;
            case 8:
                break;
            case 9:
                this.minions = new SkillEffect[3];
                for (byte i = 0; i < minions.length; i++) {
                    minions[i] = new SkillEffect((byte)20);
                }
                break;
            case 10:
                this.minions = new SkillEffect[5];
                for (byte i = 0; i < minions.length; i++) {
                    minions[i] = new SkillEffect((byte)26);
                }
                break;
            case 11:
                this.minions = new SkillEffect[3];
                for (byte i = 0; i < minions.length; i++) {
                    minions[i] = new SkillEffect((byte)27);
                }
                break;
            case 12:
                this.projectiles = new Monster[3];
                break;
            case 13:
                this.minions = new SkillEffect[3];
                for (byte i = 0; i < minions.length; i++) {
                    minions[i] = new SkillEffect((byte) 28);
                }
                break;
        }
    }

    /**
     * 计算怪物攻击力，根据roleId和当前动作用不同公式计算
     */
    private int calcPower(Hero hero) {
        // Picks a formula by roleId and the current action; pairs not listed, including every
        // action of role 12, leave power at 0, which the final clamp raises to 1. Example, role 6
        // action 2 with attack 125 against defense 50: (125 - 50) * 7 / 5 = 105, plus
        // DrawUtil.randomOffset(15).
        int power = 0;
        switch (this.roleId) {
            case 6:
                switch (this.action) {
                    case 2:
                        power = (attack - hero.defense) * 7 / 5 + DrawUtil.randomOffset(15);
                        break;
                    case 3:
                        power = attack * 3 / 5 + DrawUtil.randomOffset(15);
                        break;
                    case 4:
                        power = attack * 7 / 10 + DrawUtil.randomOffset(15);
                        break;
                }
                break;
            case 7:
                switch (this.action) {
                    case 2:
                        power = attack * 11 / 10 + DrawUtil.randomOffset(15);
                        break;
                    case 3:
                        power = attack / 5 + DrawUtil.randomOffset(15);
                        break;
                }
                break;
            case 8:
                switch (this.action) {
                    case 2:
                        power = (attack - hero.defense) * 7 / 5 + DrawUtil.randomOffset(15);
                        break;
                    case 3:
                        power = (attack - hero.defense) * 11 / 10 + DrawUtil.randomOffset(15);
                        break;
                }
                break;
            case 9:
                switch (this.action) {
                    case 1:
                    case 2:
                        power = (attack - hero.defense) * 7 / 5 + DrawUtil.randomOffset(15);
                        break;
                    case 3:
                        // (attack << 2) / 5 is attack * 4 / 5; with attack 153 that is 612 / 5 =
                        // 122 before the random part.
                        power = (attack << 2) / 5 + DrawUtil.randomOffset(15);
                        break;
                }
                break;
            case 10:
                // Roles 10, 11 and 13 ignore both the action and the hero's defense.
                power = attack * 3 / 5 + DrawUtil.randomOffset(15);
                break;
            case 11:
                power = (attack << 1) / 5 + DrawUtil.randomOffset(15);
                break;
            case 13:
                power = attack / 5 + DrawUtil.randomOffset(15);
                break;

        }
        // Every hit deals at least 1, including formulas that go negative when hero.defense
        // exceeds attack.
        if (power <= 0) {
            power = 1;
        }
        return power;
    }

    /**
     * 已暴击则直接返回true，否则按critChance概率触发暴击并震屏
     */
    public final boolean rollCritical() {
        // A critical already readied returns true without rolling again or shaking the screen a
        // second time.
        if (this.critReady) {
            return true;
        }
        // The comparison is inclusive, so a roll equal to critChance also succeeds.
        if (DrawUtil.randomInt(100) <= this.critChance) {
            this.critReady = true;
            MapRenderer.shake(6, 5);
            return true;
        }
        return false;
    }

    /**
     * 设置怪物等级，并据此计算各项属性
     * @param level 等级
     */
    public final void setLevel(short level) {
        // Worked example, roleId 6 at level 10: maxHp = 900 + 320 = 1220, attack = (210 + 40) >> 1
        // = 125, defense = (140 + 45) >> 1 = 92, soulDrop = 96 + 48 = 144, goldDrop = 105 + 60
        // = 165.
        this.level = level;
        // Roles 7 and 9 to 13 share a second curve with steeper attack and lighter defense; at
        // level 10 that gives attack (266 + 40) >> 1 = 153 and defense (80 + 35) >> 1 = 57. HP,
        // soulDrop and goldDrop use the same formulas for every role, and critChance is 10 for
        // roles 6, 7 and 9 and 5 for the rest.
        switch (this.roleId) {
            case 6:
                maxHp = level * 90 + level * 32 * level / 10;
                attack = (level * 21 + level * 2 * level / 5) >> 1;
                defense = (level * 14 + level * 9 * level / 20) >> 1;
                soulDrop = level * 48 / 5 + 48;
                goldDrop = level * 21 / 2 + 60;
                critChance = 10;
                break;

            case 7:
                maxHp = level * 90 + level * 32 * level / 10;
                attack = (level * 133 / 5 + level * 2 * level / 5) >> 1;
                defense = (level * 8 + level * 7 * level / 20) >> 1;
                soulDrop = level * 48 / 5 + 48;
                goldDrop = level * 21 / 2 + 60;
                critChance = 10;
                break;

            case 8:
                maxHp = level * 90 + level * 32 * level / 10;
                // Dividing by 2 matches the >> 1 used elsewhere for any non-negative level.
                attack = (level * 21 + level * 2 * level / 5) / 2;
                defense = (level * 14 + level * 9 * level / 20) >> 1;
                soulDrop = level * 48 / 5 + 48;
                goldDrop = level * 21 / 2 + 60;
                critChance = 5;
                break;
            case 9:
                maxHp = level * 90 + level * 32 * level / 10;
                attack = (level * 133 / 5 + level * 2 * level / 5) >> 1;
                defense = (level * 8 + level * 7 * level / 20) >> 1;
                soulDrop = level * 48 / 5 + 48;
                goldDrop = level * 21 / 2 + 60;
                critChance = 10;
                break;
            case 10:
                maxHp = level * 90 + level * 32 * level / 10;
                attack = (level * 133 / 5 + level * 2 * level / 5) >> 1;
                defense = (level * 8 + level * 7 * level / 20) >> 1;
                soulDrop = level * 48 / 5 + 48;
                goldDrop = level * 21 / 2 + 60;
                critChance = 5;
                break;
            case 11:
                maxHp = level * 90 + level * 32 * level / 10;
                attack = (level * 133 / 5 + level * 2 * level / 5) >> 1;
                defense = (level * 8 + level * 7 * level / 20) >> 1;
                soulDrop = level * 48 / 5 + 48;
                goldDrop = level * 21 / 2 + 60;
                critChance = 5;
                break;
            case 12:
                maxHp = level * 90 + level * 32 * level / 10;
                attack = (level * 133 / 5 + level * 2 * level / 5) >> 1;
                defense = (level * 8 + level * 7 * level / 20) >> 1;
                soulDrop = level * 48 / 5 + 48;
                goldDrop = level * 21 / 2 + 60;
                critChance = 5;
                break;
            case 13:
                maxHp = level * 90 + level * 32 * level / 10;
                attack = (level * 133 / 5 + level * 2 * level / 5) >> 1;
                defense = (level * 8 + level * 7 * level / 20) >> 1;
                soulDrop = level * 48 / 5 + 48;
                goldDrop = level * 21 / 2 + 60;
                critChance = 5;
                break;
        }
        // Every call refills hp to the new maximum; a roleId outside 6 to 13 leaves the stats as
        // they were but still resets hp.
        hp = maxHp;
    }

    /**
     * 怪物AI更新
     * @param hero   英雄引用
     * @param config 游戏配置
     */
    public final void update(Hero hero, GameConfig config) {
        // An invisible boss does nothing at all, not even animate.
        if (!visible) {
            return;
        }
        // Before the fight starts the boss only cycles the frames of its current action; no AI,
        // child, projectile or hit processing runs.
        if (!engaged) {
            this.loopAnimation(2);
        } else {
            // Roles 10 to 13 share one state machine that branches on roleId only inside its
            // attack action.
            switch (roleId) {
                case 6:
                    this.updateBoss6(hero, config);
                    break;
                case 7:
                    this.updateBoss7(hero, config);
                    break;
                case 8:
                    this.updateBoss8(hero, config);
                    break;
                case 9:
                    this.updateBoss9(hero, config);
                    break;
                case 10:
                case 11:
                case 12:
                case 13:
                    this.updateBoss10to13(hero, config);
                    break;
            }

            // Power is computed after the AI step, so it reflects the action just chosen, and the
            // same value is passed to every child's update.
            int power = calcPower(hero);
            if (this.minions != null && this.minions.length > 0) {
                int count = this.minions.length;
                for (short i = 0; i < count; i++) {
                    this.minions[i].update(hero, power, (byte) 0, this, config);
                }
            }
            if (this.guards != null && this.guards.length > 0) {
                int count = this.guards.length;
                for (short i = 0; i < count; i++) {
                    if (this.roleId != 8 || this.guards[i].active) {
                        this.guards[i].update(hero, power, (byte) 0, this, config);
                    }
                }
            }
            // visible and engaged are checked again after the child updates, which are handed this
            // boss.
            if (this.visible && this.engaged && this.projectiles != null && this.projectiles.length > 0) {
                for (byte i = 0; i < this.projectiles.length; i++) {
                    if (this.projectiles[i] != null) {
                        this.projectiles[i].updateAi(hero, config);
                        // A Monster that has turned invisible frees its slot; since the AI refills
                        // only when all slots are null, the next volley waits for the last Monster
                        // of the current one.
                        if (!this.projectiles[i].visible) {
                            this.projectiles[i] = null;
                        }
                    }
                }
            }

            // prevFrame is the attack frame of the current cell, moved into world coordinates and
            // passed to hero.onHit with the body box from getBounds. Power is rolled again here,
            // so its random part can differ from the value the children got, and the hero receives
            // guard value 10 where the boss's own onHit gets 5.
            this.prevFrame = MapData.getFrameRect(this.animation, this.action, this.frameIndex, this.flipped);
            this.prevFrame.setPosition(this.offsetX + this.prevFrame.x, this.offsetY + this.prevFrame.y);
            hero.onHit(this, this.prevFrame, getBounds(), calcPower(hero), (byte) 10);

            // While the hero is in action 15, 16, 18 or 19 the boss is not tested for damage, and
            // its guard count does not run down either, because that countdown lives inside onHit.
            if (hero.action != 15 && hero.action != 19 && hero.action != 16 && hero.action != 18) {
                // guardFrame 5 means a boss that survives absorbs the next five onHit calls.
                onHit(hero, hero.getBaseFrame(), hero.getHitBox(), hero.calcAttack((short) defense), (byte) 5, config);
                if (hero.powerStrike) {
                    // If the first call landed and the boss survived, state is now set. This
                    // call then only counts state down and deals no damage.
                    onHit(hero, hero.getBoltFrame(), hero.getHitBox(), hero.calcAttack((short) defense), (byte) 5, config);
                }
            }
        }
    }

    /** 获取碰撞矩形 */
    public final FrameRect getBounds() {
        // Rebuilt on every call from the current action, frame and facing. Code that reads
        // currentFrame directly gets whatever the last call left there.
        currentFrame = MapData.getFrameBox(animation, action, frameIndex, flipped, false);
        // Frame boxes are relative to the sprite origin; adding offsetX and offsetY places the box
        // in world coordinates.
        currentFrame.setPosition(offsetX + currentFrame.x, offsetY + currentFrame.y);
        return currentFrame;
    }

    /**
     * 选择跳跃目标点并切换到移动动作
     */
    private void chooseTarget(Hero hero, byte mode) {
        // The launch angle is drawn fresh for each jump.
        this.angle = (byte) (45 + DrawUtil.randomInt(45));
        short baseX = 0;
        if (hero.action != 2) {
            // When the hero's map x is below 50 or its right edge is within 50 px of the visible
            // screen's right edge, the jump is measured from the screen centre instead of the
            // hero.
            if (hero.offsetX < 50 || hero.offsetX + hero.hitBox.width > GameScreen.screenWidth + MapRenderer.scrollX - 50) {
                baseX = (short) ((GameScreen.screenWidth >> 1) + MapRenderer.scrollX);
            } else {
                baseX = hero.offsetX;
            }
            // Direction 1 targets lower x and any other direction higher x, at least screenWidth /
            // 3 from the base plus DrawUtil.randomInt(screenWidth / 3). Example with screenWidth
            // 240, hero at 300 and direction 1: targetX = 300 - 80 - r.
            if (this.direction == 1) {
                this.targetX = (short) (baseX - GameScreen.screenWidth / 3 - DrawUtil.randomInt(GameScreen.screenWidth / 3));
            } else {
                this.targetX = (short) (baseX + GameScreen.screenWidth / 3 + DrawUtil.randomInt(GameScreen.screenWidth / 3));
            }
        } else if (hero.direction == 1) {
            // In hero action 2 the target is measured from map x 0 and baseX stays 0, so the
            // height below uses the distance from 0.
            this.targetX = (short) (0 + GameScreen.screenWidth / 3 + DrawUtil.randomInt(GameScreen.screenWidth / 3));
        } else {
            this.targetX = (short) (0 - GameScreen.screenWidth / 3 - DrawUtil.randomInt(GameScreen.screenWidth / 3));
        }
        // 按水平距离和角度(定点数)求出起跳高度
        short offsetY = (short) ((short) Math.abs(this.targetX - baseX) * 256 / DrawUtil.angleFactor(this.angle) >> 8 >> 1);
        // With its casts and shifts the height is distance * 256 / angleFactor(angle), then
        // divided by 512 with truncation at each step, which is about distance / (2 *
        // angleFactor(angle)); targetY places the boss that far from the hero's y.
        this.targetY = (short) (hero.offsetY - offsetY);
        // targetY is never allowed below the body height; each getBounds call here rebuilds the
        // box.
        if (this.targetY < this.getBounds().height) {
            this.targetY = (short) this.getBounds().height;
        }
        // Action 1 then moves toward the target on each call until it is reached.
        this.setAction((byte) 1);
    }

    /**
     * 根据英雄的水平位置调整朝向
     */
    private void faceHero(Hero hero) {
        // Reads the hero's hitBox field as it stands rather than calling getHitBox. The boss turns
        // right when the hero's right edge is past its own, left when the hero's left edge is
        // before its own, and keeps its facing when the hero's box lies horizontally within its
        // own.
        FrameRect heroBox = hero.hitBox;
        FrameRect myBox = this.getBounds();
        if (heroBox.x + heroBox.width > myBox.x + myBox.width) {
            this.setFacingRight();
        } else if (heroBox.x < myBox.x) {
            this.setFacingLeft();
        }
    }

    /**
     * Called after ground movement by roles 6, 8 and 9: their walk in action 1 and role 8's charge
     * in action 3.
     */
    private void resolveCollision() {
        // Refreshes currentFrame for the current frame before the offset is computed.
        this.getBounds();
        int dx;
        // The offset from computeSideOffset is added to x. Any nonzero offset also switches to idle
        // and sets bounced.
        if ((dx = this.computeSideOffset()) != 0) {
            this.setAction((byte) 0);
            this.bounced = true;
        }
        this.offsetX += dx;
    }

    /**
     * Keeps offsetX within 0 to mapWidth inclusive. A boss standing exactly on either end also
     * counts, so it is sent to idle and marked bounced on every call while it stays there.
     */
    private void clampToMap() {
        if (this.offsetX <= 0) {
            this.offsetX = 0;
            // Copying offsetX into targetX stops horizontal travel toward a jump target at the
            // edge.
            this.targetX = this.offsetX;
            this.setAction((byte) 0);
            this.bounced = true;
        }
        if (this.offsetX >= MapRenderer.mapWidth) {
            this.offsetX = MapRenderer.mapWidth;
            this.targetX = this.offsetX;
            this.setAction((byte) 0);
            this.bounced = true;
        }
    }

    /**
     * roleId 6 的AI
     */
    private void updateBoss6(Hero hero, GameConfig config) {
        // Role 6 walks along the ground: idle (0) plays three cycles, walk (1) moves and decides,
        // 2 to 4 are attacks with 4 sending the minion, and 5 is the flinch set by onHit.
        switch (action) {
            case 0:
                // Idle advances one frame on every call, unlike the attacks, which advance only on
                // even frameCounter values.
                if (this.frameIndex < MapData.cellCount(this.animation, this.action) - 1) {
                    ++this.frameIndex;
                } else {
                    this.frameIndex = 0;
                    ++this.phase;
                    // The boss starts walking after the third finished idle cycle.
                    if (this.phase <= 2) {
                        break;
                    }
                    this.phase = 0;
                    // After a bounce, direction 2 (which walk moves toward lower x) turns right
                    // and direction 1 turns left, reversing the walk.
                    if (this.bounced) {
                        if (this.direction == 2) {
                            this.setFacingRight();
                        } else if (this.direction == 1) {
                            this.setFacingLeft();
                        }
                        this.bounced = false;
                    }
                    this.setAction((byte) 1);
                }
                break;
            case 1:
                // 按朝向移动
                if (direction == 2) {
                    offsetX -= UNIT_W / 3;
                } else if (direction == 1) {
                    offsetX += UNIT_W / 3;
                }
                // 冷却计数器
                if (cooldown > 0) {
                    cooldown--;
                } else {
                    FrameRect heroBox = hero.getHitBox();
                    FrameRect myBox = getBounds();
                    short heroCenterY = (short) (heroBox.y + (heroBox.height >> 1));
                    // An attack is chosen only when heroCenterY >= the box top, the hero's top is
                    // at or above the box bottom, and the two are at least 5 px apart
                    // horizontally; otherwise cooldown stays 0 and the test repeats next call.
                    if (heroCenterY >= myBox.y && heroBox.y <= myBox.y + myBox.height && Math.abs(this.offsetX - hero.offsetX) >= 5) {
                        // Close range mostly strikes with action 2; action 4, the minion attack,
                        // needs two separate rolls to pass here.
                        if (Math.abs(this.offsetX - hero.offsetX) <= 40) {
                            this.cooldown = 15;
                            if (DrawUtil.randomInt(100) < 80) {
                                this.setAction((byte) 2);
                            } else if (DrawUtil.randomInt(100) >= 95) {
                                this.setAction((byte) 4);
                            } else {
                                this.setAction((byte) 3);
                            }
                        } else if (Math.abs(this.offsetX - hero.offsetX) <= 110) {
                            this.cooldown = 15;
                            if (DrawUtil.randomInt(100) >= 70) {
                                if (DrawUtil.randomInt(100) < 90) {
                                    this.setAction((byte) 4);
                                } else {
                                    this.setAction((byte) 2);
                                }
                            } else {
                                this.setAction((byte) 3);
                            }
                        } else {
                            this.cooldown = 15;
                            if (DrawUtil.randomInt(100) < 80) {
                                this.setAction((byte) 4);
                            } else {
                                this.setAction((byte) 3);
                            }
                        }
                        // Facing follows sideOf after the attack is chosen; values other than 0
                        // and 1 leave it unchanged.
                        byte side = DrawUtil.sideOf(heroBox, myBox);
                        if (side == 0) {
                            this.setFacingLeft();
                        } else if (side == 1) {
                            this.setFacingRight();
                        }
                    }
                }
                // These run after the decision, so reaching a map edge or a collision in the same
                // call replaces a just-chosen attack with idle.
                clampToMap();
                resolveCollision();
                loopAnimation(2);
                break;
            case 2:
                // Attack animations advance only on even frameCounter values, so each cell shows
                // for two calls.
                if (GameScreen.frameCounter % 2 != 0) break;
                if (this.frameIndex < MapData.cellCount(this.animation, this.action) - 1) {
                    ++this.frameIndex;
                    // The shake fires as the second-to-last cell is reached.
                    if (this.frameIndex == MapData.cellCount(this.animation, this.action) - 2) {
                        MapRenderer.shake(1, 5);
                    }
                } else {
                    this.frameIndex = 0;
                    this.setAction((byte) 0);
                }
                break;
            case 3:
                if (GameScreen.frameCounter % 2 != 0) break;
                if (this.frameIndex < MapData.cellCount(this.animation, this.action) - 1) {
                    ++this.frameIndex;
                    if (this.frameIndex == MapData.cellCount(this.animation, this.action) - 2) {
                        MapRenderer.shake(1, 5);
                    }
                } else {
                    this.frameIndex = 0;
                    // Action 3 plays its animation until phase exceeds 2, counting on from
                    // whatever value phase held on entry.
                    ++this.phase;
                    if (this.phase > 2) {
                        this.phase = 0;
                        this.setAction((byte) 0);
                    }
                }
                break;
            case 4:
            {
                if (GameScreen.frameCounter % 2 != 0) break;
                if (this.frameIndex < MapData.cellCount(this.animation, this.action) - 1) {
                    ++this.frameIndex;
                    if (this.frameIndex == MapData.cellCount(this.animation, this.action) - 2) {
                        MapRenderer.shake(1, 5);
                    }
                } else {
                    this.frameIndex = 0;
                    ++this.phase;
                    if (this.phase > 2) {
                        // The minion is armed once, when phase first reaches 3, 35 px toward
                        // higher x when flipped and toward lower x otherwise, at the boss's y.
                        // After that the animation keeps looping and phase keeps counting until
                        // the minion turns inactive.
                        if (this.phase == 3) {
                            for (byte idx = 0; idx < minions.length; ++idx) {
                                minions[idx].setActive(true);
                                minions[idx].setFlipped(isFlipped());
                                minions[idx].setPosition(isFlipped() ? (short) (this.offsetX + 35) : (short) (this.offsetX - 35), this.offsetY);
                            }
                        }
                        if (!minions[0].active) {
                            this.phase = 0;
                            this.setAction((byte) 0);
                        }
                    }
                }
            }
            break;
            // Flinch set by onHit during guard frames; it returns to walking rather than idle.
            case 5:
                if (GameScreen.frameCounter % 2 != 0) break;
                if (this.frameIndex < MapData.cellCount(this.animation, this.action) - 1) {
                    ++this.frameIndex;
                } else {
                    this.frameIndex = 0;
                    this.setAction((byte) 1);
                }
                break;
            default:
                break;
        }
    }

    /**
     * roleId 7 的AI
     */
    private void updateBoss7(Hero hero, GameConfig config) {
        // Role 7 jumps between target points instead of walking: idle picks a target after two
        // cycles, action 1 flies toward it and decides, 2 and 3 arm the minion and guards, 4
        // spawns the projectile volley and 5 is the flinch.
        switch (this.action) {
            case 0: {
                if (this.frameIndex < MapData.cellCount(this.animation, this.action) - 1) {
                    this.frameIndex++;
                } else {
                    this.frameIndex = 0;
                    this.phase++;
                    if (this.phase >= 2) {
                        this.phase = 0;
                        this.chooseTarget(hero, (byte) 1);
                    }
                }
                break;
            }
            case 1: {
                if (this.targetX != -1 && this.targetY != -1) {
                    if (this.offsetX != this.targetX) {
                        if (this.offsetX < this.targetX) {
                            // Horizontal speed is 5 px per call and vertical UNIT_W / 3; each step
                            // is clamped so it never passes the target.
                            this.offsetX += 5;
                            this.offsetX = this.offsetX > this.targetX ? this.targetX : this.offsetX;
                        } else {
                            this.offsetX -= 5;
                            this.offsetX = this.offsetX < this.targetX ? this.targetX : this.offsetX;
                        }
                    }
                    if (this.offsetY != this.targetY) {
                        if (this.offsetY < this.targetY) {
                            this.offsetY += UNIT_W / 3;
                            this.offsetY = this.offsetY > this.targetY ? this.targetY : this.offsetY;
                        } else {
                            this.offsetY -= UNIT_W / 3;
                            this.offsetY = this.offsetY < this.targetY ? this.targetY : this.offsetY;
                        }
                    }
                    this.clampToMap();
                    // On arrival the target is cleared and the boss turns toward the hero.
                    if (this.offsetX == this.targetX && this.offsetY == this.targetY) {
                        this.targetX = -1;
                        this.targetY = -1;
                        this.faceHero(hero);
                    }
                }

                // The labeled do-while(false) runs once; break decision ends the decision early
                // when a volley has been chosen.
                decision:do {
                    if (this.cooldown > 0) {
                        this.cooldown--;
                    } else {
                        byte emptyCount = 0;
                        if (this.projectiles != null){
                        // attackCount is never lowered in this class, so once it reaches 20 every
                        // decision kills the live volley, finds all slots empty and picks action
                        // 4.
                        if (this.attackCount >= 20) {
                            for (byte i = 0; i < this.projectiles.length; i++) {
                                if (this.projectiles[i] != null) {
                                    this.projectiles[i].kill(hero);
                                }
                                this.projectiles[i] = null;
                            }
                        }
                        for (byte i = 0; i < this.projectiles.length; i++) {
                            if (this.projectiles[i] == null) {
                                emptyCount++;
                            }
                        }
                        // With every slot empty, refilling the volley takes priority over the
                        // strikes.
                        if (emptyCount == this.projectiles.length) {
                            this.cooldown = 10;
                            this.setAction((byte) 4);
                            break decision;
                        }
                    }
                        FrameRect heroBox = hero.getHitBox();
                        FrameRect myBox = this.getBounds();
                        // Unlike roles 6 and 8 there is no vertical test, only the 5 px horizontal
                        // minimum; close range favours action 3 and far range favours action 2.
                        if (Math.abs(this.offsetX - hero.offsetX) >= 5) {
                            if (Math.abs(this.offsetX - hero.offsetX) <= 40) {
                                this.cooldown = 15;
                                if (DrawUtil.randomInt(100) >= 80) {
                                    this.setAction((byte) 2);
                                } else {
                                    this.setAction((byte) 3);
                                }
                            } else {
                                this.cooldown = 15;
                                if (DrawUtil.randomInt(100) < 80) {
                                    this.setAction((byte) 2);
                                } else {
                                    this.setAction((byte) 3);
                                }
                            }
                            byte side = DrawUtil.sideOf(heroBox, myBox);
                            if (side == 0) {
                                this.setFacingLeft();
                            } else if (side == 1) {
                                this.setFacingRight();
                            }
                        }
                    }
                } while(false);
                this.loopAnimation(2);
                break;
            }
            case 2: {
                if (GameScreen.frameCounter % 2 != 0) break;
                if (this.frameIndex < MapData.cellCount(this.animation, this.action) - 1) {
                    this.frameIndex++;
                    if (this.frameIndex == MapData.cellCount(this.animation, this.action) - 2) {
                        MapRenderer.shake(1, 5);
                    }
                } else {
                    this.frameIndex = 0;
                    this.phase++;
                    // After five cycles the minion is armed at phase 5 at the hero's x and offsetY
                    // - 120, with setRange given the boss's x and the hero's y + 40. Later cycles
                    // move it to state 1 once isDone reports true, and the boss idles when it
                    // turns inactive.
                    if (this.phase > 4) {
                        if (!this.minions[0].isDone() && this.phase == 5) {
                            for (byte i = 0; i < minions.length; i++) {
                                minions[i].setRange(offsetX, (short) (hero.offsetY + 40));
                                minions[i].setActive(true);
                                minions[i].setState((byte) 0);
                                minions[i].setFlipped(isFlipped());
                                minions[i].setPosition(hero.offsetX, (short) (this.offsetY - 120));
                            }
                        } else if (this.minions[0].isDone() && this.minions[0].state == 0) {
                            for (short i = 0; i < minions.length; i++) {
                                minions[i].setState((byte) 1);
                            }
                        }
                        if (!this.minions[0].active) {
                            this.setAction((byte) 0);
                            this.phase = 0;
                            // Counts toward the threshold of 20 checked in action 1.
                            this.attackCount++;
                        }
                    }
                }
                break;
            }
            case 3: {
                if (GameScreen.frameCounter % 2 != 0) break;
                if (this.frameIndex < MapData.cellCount(this.animation, this.action) - 1) {
                    this.frameIndex++;
                    if (this.frameIndex == MapData.cellCount(this.animation, this.action) - 2) {
                        MapRenderer.shake(1, 5);
                    }
                } else {
                    this.frameIndex = 0;
                    this.phase++;
                    if (this.phase > 4) {
                        if (!this.guards[0].isDone() && this.phase == 5) {
                            for (byte i = 0; i < guards.length; i++) {
                                guards[i].setActive(true);
                                guards[i].setState((byte) 0);
                                guards[i].setFlipped(isFlipped());
                                // Guards line up 40 px apart starting at the boss's x, toward
                                // higher x when flipped and lower x otherwise, at offsetY - 20.
                                guards[i].setPosition(isFlipped() ? (short) (this.offsetX + i * 40) : (short) (this.offsetX - i * 40), (short) (this.offsetY - 20));
                            }
                        } else if (this.guards[0].isDone() && this.guards[0].state == 0) {
                            for (short i = 0; i < guards.length; i++) {
                                guards[i].setState((byte) 1);
                            }
                        }
                        if (!this.guards[0].active) {
                            this.setAction((byte) 0);
                            this.phase = 0;
                            this.attackCount++;
                        }
                    }
                }
                break;
            }
            case 4: {
                if (GameScreen.frameCounter % 2 != 0) break;
                if (this.frameIndex < MapData.cellCount(this.animation, this.action) - 1) {
                    this.frameIndex++;
                    if (this.frameIndex == MapData.cellCount(this.animation, this.action) - 2) {
                        MapRenderer.shake(1, 5);
                    }
                } else {
                    this.frameIndex = 0;
                    this.phase++;
                    // After two cycles a new volley of six Monsters spawns if every slot is free;
                    // the boss idles either way.
                    if (this.phase >= 2) {
                        this.phase = 0;
                        // 只有弹幕全部消失后才重新生成
                        byte emptyCount = 0;
                        for (byte idx = 0; idx < this.projectiles.length; idx++) {
                            if (this.projectiles[idx] == null) {
                                emptyCount++;
                            }
                        }
                        if (emptyCount == this.projectiles.length) {
                            for (byte idx = 0; idx < this.projectiles.length; idx++) {
                                // The second argument cycles 0, 1, 2 along each row; idx 0 to 2
                                // form a row at the boss's y and idx 3 to 5 a row at offsetY - 40,
                                // spaced 40 px and extending toward lower x when flipped. Example:
                                // idx 4 unflipped sits at offsetX + 40, offsetY - 40 with speed 6.
                                projectiles[idx] = new Monster((byte) 1, idx % 3, level, true);
                                if (idx < 3) {
                                    projectiles[idx].setOffset(isFlipped() ? (short) (offsetX - idx * 40) : (short) (offsetX + idx * 40), offsetY);
                                } else {
                                    projectiles[idx].setOffset(isFlipped() ? (short) (offsetX - 40 * (idx - 3)) : (short) (offsetX + 40 * (idx - 3)),
                                            (short) (offsetY - 40));
                                }
                                projectiles[idx].setFlipped(this.flipped);
                                projectiles[idx].setSpeed((short) (idx + 2));
                                projectiles[idx].setAnchor((short) 10, (short) 10);
                            }
                        }
                        this.setAction((byte) 0);
                    }
                }
                break;
            }
            // Flinch for role 7; it returns to action 1.
            case 5: {
                if (GameScreen.frameCounter % 2 != 0) break;
                if (this.frameIndex < MapData.cellCount(this.animation, this.action) - 1) {
                    this.frameIndex++;
                } else {
                    this.frameIndex = 0;
                    this.setAction((byte) 1);
                }
                break;
            }
        }
    }

    /**
     * roleId 8 的AI
     */
    private void updateBoss8(Hero hero, GameConfig config) {
        // Role 8 walks like role 6 but has no children: 2 is a single strike, 3 a charge repeated
        // three times and 4 the flinch.
        switch (this.action) {
            case 0:
                if (this.frameIndex < MapData.cellCount(this.animation, this.action) - 1) {
                    ++this.frameIndex;
                } else {
                    this.frameIndex = 0;
                    ++this.phase;
                    if (this.phase <= 2) {
                        break;
                    }
                    this.phase = 0;
                    if (this.bounced) {
                        if (this.direction == 2) {
                            this.setFacingRight();
                        } else if (this.direction == 1) {
                            this.setFacingLeft();
                        }
                        this.bounced = false;
                    }
                    this.setAction((byte) 1);
                }
                break;
            case 1:
                if (this.direction == 2) {
                    this.offsetX -= UNIT_W / 3;
                } else if (this.direction == 1) {
                    this.offsetX += UNIT_W / 3;
                }
                if (this.cooldown > 0) {
                    --this.cooldown;
                } else {
                    FrameRect heroBox = hero.getHitBox();
                    FrameRect myBox = this.getBounds();
                    short midY = (short) (heroBox.y + (heroBox.height >> 1));
                    if (midY >= myBox.y && heroBox.y <= myBox.y + myBox.height && Math.abs(this.offsetX - hero.offsetX) >= 5) {
                        if (Math.abs(this.offsetX - hero.offsetX) <= 40) {
                            this.cooldown = 15;
                            if (DrawUtil.randomInt(100) >= 80) {
                                this.setAction((byte) 3);
                            } else {
                                this.setAction((byte) 2);
                            }
                        } else if (Math.abs(this.offsetX - hero.offsetX) <= 90) {
                            this.cooldown = 15;
                            if (DrawUtil.randomInt(100) < 70) {
                                this.setAction((byte) 3);
                            } else {
                                this.setAction((byte) 2);
                            }
                        }
                        byte side = DrawUtil.sideOf(heroBox, myBox);
                        if (side == 0) {
                            this.setFacingLeft();
                        } else if (side == 1) {
                            this.setFacingRight();
                        }
                    }
                }
                this.clampToMap();
                this.resolveCollision();
                this.loopAnimation(2);
                break;
            case 2:
                if (GameScreen.frameCounter % 2 != 0) break;
                if (this.frameIndex < MapData.cellCount(this.animation, this.action) - 1) {
                    ++this.frameIndex;
                    // Single strike: the shake fires on the second-to-last cell and the boss idles
                    // after the last.
                    if (this.frameIndex != MapData.cellCount(this.animation, this.action) - 2) break;
                    MapRenderer.shake(1, 5);
                    break;
                }
                this.frameIndex = 0;
                this.setAction((byte) 0);
                break;
            case 3:
                if (GameScreen.frameCounter % 2 != 0) break;
                if (this.frameIndex < MapData.cellCount(this.animation, this.action) - 1) {
                    ++this.frameIndex;
                    if (this.frameIndex == MapData.cellCount(this.animation, this.action) - 2) {
                        MapRenderer.shake(1, 5);
                    }
                    // The charge moves UNIT_W / 3 for each advanced cell, so on every other call,
                    // and runs resolveCollision after each step.
                    if (this.direction == 2) {
                        this.offsetX -= UNIT_W / 3;
                    } else if (this.direction == 1) {
                        this.offsetX += UNIT_W / 3;
                    }
                    this.resolveCollision();
                    break;
                }
                this.frameIndex = 0;
                ++this.phase;
                // Three charge cycles, then idle.
                if (this.phase <= 2) break;
                this.phase = 0;
                this.setAction((byte) 0);
                break;
            case 4:
                if (GameScreen.frameCounter % 2 != 0) break;
                if (this.frameIndex < MapData.cellCount(this.animation, this.action) - 1) {
                    ++this.frameIndex;
                    break;
                }
                this.frameIndex = 0;
                this.setAction((byte) 1);
                break;
        }
    }

    /**
     * roleId 9 的AI
     */
    private void updateBoss9(Hero hero, GameConfig config) {
        // Role 9 hops between points near the hero during idle, runs in action 1, strikes with 2,
        // summons with 3 and flinches with 4.
        switch (this.action) {
            case 0: {
                // The target is recomputed on each call that finds frameIndex at 0, measured from
                // the hero's own x rather than a screen base. With the hero in action 2 the side
                // follows hero.direction; otherwise it follows the boss's direction.
                if (this.frameIndex == 0) {
                    this.angle = (byte) (45 + DrawUtil.randomInt(45));
                    if (hero.action != 2) {
                        if (this.direction != 1) {
                            this.targetX = (short) (hero.offsetX + GameScreen.screenWidth / 3 + DrawUtil.randomInt(GameScreen.screenWidth / 3));
                        } else {
                            this.targetX = (short) (hero.offsetX - GameScreen.screenWidth / 3 - DrawUtil.randomInt(GameScreen.screenWidth / 3));
                        }
                    } else if (hero.direction == 1) {
                        this.targetX = (short) (hero.offsetX + GameScreen.screenWidth / 3 + DrawUtil.randomInt(GameScreen.screenWidth / 3));
                    } else {
                        this.targetX = (short) (hero.offsetX - GameScreen.screenWidth / 3 - DrawUtil.randomInt(GameScreen.screenWidth / 3));
                    }
                    // Jump height uses the distance between target and hero with the same
                    // fixed-point divide and halving as chooseTarget.
                    short dist = (short) Math.abs(this.targetX - hero.offsetX);
                    short offsetY = (short) (dist * 256 / DrawUtil.angleFactor(this.angle) >> 8 >> 1);
                    this.targetY = (short) (hero.offsetY - offsetY);
                    if (this.targetY < this.getBounds().height) {
                        this.targetY = (short) this.getBounds().height;
                    }
                }
                if (GameScreen.frameCounter % 2 == 0) {
                    if (this.frameIndex < MapData.cellCount(this.animation, this.action) - 1) {
                        this.frameIndex++;
                    } else {
                        this.frameIndex = 0;
                        // Idle ends in running even if the target has not been reached; only idle
                        // moves toward it.
                        this.setAction((byte) 1);
                    }
                }
                if (this.targetX == -1 || this.targetY == -1) break;
                if (this.offsetX != this.targetX) {
                    if (this.offsetX < this.targetX) {
                        this.offsetX += UNIT_W / 3;
                        this.offsetX = this.offsetX > this.targetX ? this.targetX : this.offsetX;
                    } else {
                        this.offsetX -= UNIT_W / 3;
                        this.offsetX = this.offsetX < this.targetX ? this.targetX : this.offsetX;
                    }
                }
                if (this.offsetY != this.targetY) {
                    if (this.offsetY < this.targetY) {
                        this.offsetY += UNIT_W / 3;
                        this.offsetY = this.offsetY > this.targetY ? this.targetY : this.offsetY;
                    } else {
                        this.offsetY -= UNIT_W / 3;
                        this.offsetY = this.offsetY < this.targetY ? this.targetY : this.offsetY;
                    }
                }
                this.clampToMap();
                if (this.offsetX == this.targetX && this.offsetY == this.targetY) {
                    this.targetX = -1;
                    this.targetY = -1;
                    this.faceHero(hero);
                }
                break;
            }
            case 1: {
                if (direction == 2) {
                    // Action 1 moves a full UNIT_W per call, three times the walking speed of
                    // roles 6 and 8.
                    offsetX -= UNIT_W;
                } else if (direction == 1) {
                    offsetX += UNIT_W;
                }
                if (this.cooldown > 0) {
                    this.cooldown--;
                } else {
                    FrameRect heroBox = hero.getHitBox();
                    FrameRect myBox = this.getBounds();
                    // Close range leans to the strike (2) and far range to the summon (3).
                    if (Math.abs(this.offsetX - hero.offsetX) >= 5) {
                        if (Math.abs(this.offsetX - hero.offsetX) <= 40) {
                            this.cooldown = 15;
                            if (DrawUtil.randomInt(100) >= 70) {
                                this.setAction((byte)3);
                            } else {
                                this.setAction((byte)2);
                            }
                        } else {
                            this.cooldown = 15;
                            if (DrawUtil.randomInt(100) < 70) {
                                this.setAction((byte)3);
                            } else {
                                this.setAction((byte)2);
                            }
                        }
                        byte side = DrawUtil.sideOf(heroBox, myBox);
                        if (side == 0) this.setFacingLeft();
                        else if (side == 1) this.setFacingRight();
                    }
                }
                this.clampToMap();
                this.resolveCollision();
                this.loopAnimation(2);
                break;
            }
            case 2: {
                if (GameScreen.frameCounter % 2 != 0) break;
                if (this.frameIndex < MapData.cellCount(this.animation, this.action) - 1) {
                    this.frameIndex++;
                    if (this.frameIndex == MapData.cellCount(this.animation, this.action) - 2) {
                        MapRenderer.shake(1, 5);
                    }
                } else {
                    this.frameIndex = 0;
                    this.setAction((byte) 0);
                }
                break;
            }
            case 3: {
                if (GameScreen.frameCounter % 2 != 0) break;
                if (this.frameIndex < MapData.cellCount(this.animation, this.action) - 1) {
                    this.frameIndex++;
                } else {
                    // Each time the last cell is found with phase 0 or 1, the next minion (index
                    // 0, then 1) is armed 35 px ahead at offsetY - 30 and the cycle restarts. This
                    // action does not arm index 2, and its own exit to idle needs phase above 3
                    // with index 2 inactive.
                    if (this.phase < 2) {
                        this.minions[this.phase].setActive(true);
                        this.minions[this.phase].setFlipped(isFlipped());
                        this.minions[this.phase].setPosition(isFlipped() ? (short) (this.offsetX + 35) : (short) (this.offsetX - 35),
                                (short) (this.offsetY - 30));
                        this.frameIndex = 0;
                    }
                    this.phase++;
                    if (!this.minions[2].active && this.phase > 3) {
                        this.setAction((byte) 0);
                        this.phase = 0;
                    }
                }
                // 继续执行 case 4 的帧推进
            }
            // Flinch for role 9, set by onHit; it returns to running.
            case 4: {
                // Also reached from case 3: on an even call in action 3 this advances the frame a
                // second time, and on finding the last cell it resets to 0 and switches to action
                // 1, which can end the summon before case 3's own exit.
                if (GameScreen.frameCounter % 2 != 0) break;
                if (this.frameIndex < MapData.cellCount(this.animation, this.action) - 1) {
                    ++this.frameIndex;
                } else {
                    this.frameIndex = 0;
                    this.setAction((byte) 1);
                }
                break;
            }
        }
    }

    /**
     * roleId 10~13 的AI
     */
    private void updateBoss10to13(Hero hero, GameConfig config) {
        // Roles 10 to 13 share role 7's jump-and-decide loop; only action 2 differs per role, and
        // action 3 is the flinch.
        switch (this.action) {
            case 0: {
                if (this.frameIndex < MapData.cellCount(this.animation, this.action) - 1) {
                    ++this.frameIndex;
                    break;
                }
                this.frameIndex = 0;
                ++this.phase;
                if (this.phase >= 2) {
                    this.phase = 0;
                    this.chooseTarget(hero, (byte) 1);
                }
                break;
            }
            case 1: {
                if (this.targetX != -1 && this.targetY != -1) {
                    if (this.offsetX != this.targetX) {
                        if (this.offsetX < this.targetX) {
                            this.offsetX += 5;
                            this.offsetX = this.offsetX > this.targetX ? this.targetX : this.offsetX;
                        } else {
                            this.offsetX -= 5;
                            this.offsetX = this.offsetX < this.targetX ? this.targetX : this.offsetX;
                        }
                    }
                    if (this.offsetY != this.targetY) {
                        if (this.offsetY < this.targetY) {
                            this.offsetY += UNIT_W / 3;
                            this.offsetY = this.offsetY > this.targetY ? this.targetY : this.offsetY;
                        } else {
                            this.offsetY -= UNIT_W / 3;
                            this.offsetY = this.offsetY < this.targetY ? this.targetY : this.offsetY;
                        }
                    }
                    this.clampToMap();
                    if (this.offsetX == this.targetX && this.offsetY == this.targetY) {
                        this.targetX = -1;
                        this.targetY = -1;
                        this.faceHero(hero);
                    }
                }
                decision:
                do {
                    if (this.cooldown > 0) {
                        this.cooldown--;
                    } else {
                        byte emptyCount = 0;
                        // Only role 12 has projectile slots here; when all are free it picks
                        // action 2 with cooldown 60 and skips the facing update.
                        if (this.projectiles != null) {
                            for (byte i = 0; i < this.projectiles.length; i++) {
                                if (this.projectiles[i] == null) {
                                    emptyCount++;
                                }
                            }
                            if (emptyCount == this.projectiles.length) {
                                this.cooldown = 60;
                                this.setAction((byte) 2);
                                break decision;
                            }
                        }
                        FrameRect heroBox = hero.getHitBox();
                        FrameRect myBox = this.getBounds();
                        // Role 12 attacks at once with cooldown 60; the others wait until they are
                        // at least 5 px apart from the hero, then attack with cooldown 30.
                        if (this.roleId == 12) {
                            this.cooldown = 60;
                            this.setAction((byte) 2);
                        } else {
                            // Within 5 px the block ends early and cooldown stays 0, so the check
                            // repeats on the next call.
                            if (Math.abs(this.offsetX - hero.offsetX) < 5)
                                break decision;
                            this.cooldown = 30;
                            this.setAction((byte) 2);
                        }
                        byte side = DrawUtil.sideOf(heroBox, myBox);
                        if (side == 0) {
                            this.setFacingLeft();
                        } else if (side == 1) {
                            this.setFacingRight();
                        }
                    }
                } while (false);
                loopAnimation(2);
                break;
            }

            case 2: {
                switch (this.roleId) {
                    case 10:
                        if (GameScreen.frameCounter % 2 != 0) break;
                        if (this.frameIndex < MapData.cellCount(this.animation, this.action) - 1) {
                            ++this.frameIndex;
                            if (this.frameIndex == MapData.cellCount(this.animation, this.action) - 2) {
                                MapRenderer.shake(1, 5);
                            }
                        } else {
                            this.frameIndex = 0;
                            ++this.phase;
                            // After five cycles, at phase 5 and unless all five minions are
                            // already active, every minion is armed 30 px ahead at offsetY - 40,
                            // with setRange given the top of the body box and the hero's y.
                            if (this.phase > 4) {
                                byte activeCount = 0;
                                for (byte idx = 0; idx < minions.length; ++idx) {
                                    if (!minions[idx].active) continue;
                                    ++activeCount;
                                }
                                if (!this.minions[0].isDone() && this.phase == 5 && activeCount != 5) {
                                    for (byte idx = 0; idx < minions.length; ++idx) {
                                        // currentFrame holds the box from the most recent
                                        // getBounds call, which update makes on every engaged
                                        // call.
                                        minions[idx].setRange((short) (this.offsetY - this.currentFrame.height), hero.offsetY);
                                        minions[idx].setActive(true);
                                        minions[idx].setState((byte) 0);
                                        minions[idx].setFlipped(isFlipped());
                                        minions[idx].setPosition(isFlipped() ? (short) (this.offsetX + 30) : (short) (this.offsetX - 30), (short) (this.offsetY - 40));
                                    }
                                } else {
                                    for (short idx = 0; idx < minions.length; ++idx) {
                                        // Every other finished cycle gives the minions angles of
                                        // 10 + 15 * (idx + 2): 40, 55, 70, 85 and 100 for idx 0 to
                                        // 4.
                                        minions[idx].angle = (short) (10 + 15 * (idx + 2));
                                    }
                                }
                                // Any inactive minion sends the boss to idle; with several
                                // inactive, the same reset just repeats.
                                for (byte idx = 0; idx < minions.length; ++idx) {
                                    if (minions[idx].active) continue;
                                    this.setAction((byte) 0);
                                    this.phase = 0;
                                }
                            }
                        }
                        break;
                    case 11:
                        if (GameScreen.frameCounter % 2 != 0) break;
                        if (this.frameIndex < MapData.cellCount(this.animation, this.action) - 1) {
                            ++this.frameIndex;
                            if (this.frameIndex == MapData.cellCount(this.animation, this.action) - 2) {
                                MapRenderer.shake(1, 5);
                            }
                        } else {
                            this.frameIndex = 0;
                            ++this.phase;
                            // Three minions are armed 40 px apart centred on the hero's x, with
                            // idx 1 at that x, at hero.offsetY - 120. Every later cycle after
                            // isDone sets all of them to state 1 without role 7's state == 0
                            // check, and the boss idles when index 0 turns inactive.
                            if (this.phase > 4) {
                                // phase>4: spawn or check
                                if (!this.minions[0].isDone() && this.phase == 5) {
                                    // 首次: spawn sprites
                                    for (byte idx = 0; idx < minions.length; ++idx) {
                                        minions[idx].setRange(hero.offsetX, (short) (hero.offsetY + 80));
                                        minions[idx].setActive(true);
                                        minions[idx].setState((byte) 0);
                                        minions[idx].setFlipped(isFlipped());
                                        // Unflipped, idx 0 lands at the hero's x + 40 and idx 2 at
                                        // x - 40; flipped reverses this.
                                        minions[idx].setPosition(isFlipped() ? (short) (hero.offsetX + 40 * (idx - 1)) : (short) (hero.offsetX - 40 * (idx - 1)), (short) (hero.offsetY - 120));
                                    }
                                } else if (this.minions[0].isDone()) {
                                    for (short idx = 0; idx < minions.length; ++idx) {
                                        minions[idx].setState((byte) 1);
                                    }
                                }
                                if (!this.minions[0].active) {
                                    this.setAction((byte) 0);
                                    this.phase = 0;
                                }
                            }
                        }
                        break;
                    case 12:
                        if (GameScreen.frameCounter % 2 != 0) break;
                        if (this.frameIndex < MapData.cellCount(this.animation, this.action) - 1) {
                            ++this.frameIndex;
                            if (this.frameIndex == MapData.cellCount(this.animation, this.action) - 2) {
                                MapRenderer.shake(1, 5);
                            }
                        } else {
                            this.frameIndex = 0;
                            ++this.phase;
                            // After four cycles, a volley of three spawns if every slot is free: x
                            // steps 40 px per idx and y runs offsetY + 40, offsetY, offsetY - 40,
                            // with speeds 2 to 4.
                            if (this.phase < 4) break;
                            this.phase = 0;
                            byte emptyCount = 0;
                            for (byte idx = 0; idx < projectiles.length; ++idx) {
                                if (projectiles[idx] != null) continue;
                                ++emptyCount;
                            }
                            if (emptyCount == projectiles.length) {
                                for (byte idx = 0; idx < projectiles.length; ++idx) {
                                    projectiles[idx] = new Monster((byte) 1, idx % 3, this.level, true);
                                    projectiles[idx].setFlipped(this.flipped);
                                    projectiles[idx].setOffset(isFlipped() ? (short) (this.offsetX - idx * 40) : (short) (this.offsetX + idx * 40),
                                            (short) (this.offsetY - 40 * (idx - 1)));
                                    projectiles[idx].setSpeed((short) (idx + 2));
                                    projectiles[idx].setAnchor((short) 10, (short) 10);
                                }
                            }
                            this.setAction((byte) 0);
                        }
                        break;
                    case 13:
                        if (GameScreen.frameCounter % 2 != 0) break;
                        if (this.frameIndex < MapData.cellCount(this.animation, this.action) - 1) {
                            ++this.frameIndex;
                            if (this.frameIndex == MapData.cellCount(this.animation, this.action) - 2) {
                                MapRenderer.shake(1, 5);
                            }
                        } else {
                            this.frameIndex = 0;
                            ++this.phase;
                            // Uses role 7's spawn-and-release pattern, but the minions start at
                            // the hero's x - 40, x and x + 40 at hero.offsetY - 20 with no
                            // setRange call, and finishing increments attackCount.
                            if (this.phase > 4) {
                                // phase>4: spawn or check
                                if (!this.minions[0].isDone() && this.phase == 5) {
                                    // 首次: spawn sprites
                                    for (byte idx = 0; idx < minions.length; ++idx) {
                                        minions[idx].setActive(true);
                                        minions[idx].setState((byte) 0);
                                        minions[idx].setFlipped(isFlipped());
                                        minions[idx].setPosition(isFlipped() ? (short) (hero.offsetX + 40 * (idx - 1)) : (short) (hero.offsetX - 40 * (idx - 1)), (short) (hero.offsetY - 20));
                                    }
                                } else if (this.minions[0].isDone() && this.minions[0].state == 0) {
                                    for (short idx = 0; idx < minions.length; ++idx) {
                                        minions[idx].setState((byte) 1);
                                    }
                                }
                                if (!this.minions[0].active) {
                                    this.setAction((byte) 0);
                                    this.phase = 0;
                                    ++this.attackCount;
                                }
                            }
                        }
                        break;
                }
                break;
            }
            // Flinch for roles 10 to 13; it returns to action 1.
            case 3: {
                if (GameScreen.frameCounter % 2 != 0) break;
                if (this.frameIndex < MapData.cellCount(this.animation, this.action) - 1) {
                    ++this.frameIndex;
                    break;
                }
                this.frameIndex = 0;
                this.setAction((byte) 1);
                break;
            }
        }
    }

    /**
     * 受击处理：判定命中并扣血，死亡时清理子弹幕、触发事件并掉落物品
     */
    public final void onHit(Hero hero, FrameRect heroBox, FrameRect selfBox, int damage, byte guardFrame, GameConfig config) {
        // update reaches this once per engaged call, or twice when hero.powerStrike is set,
        // whether or not the boxes meet; that is what makes the guard countdown below advance.
        if (!this.visible) {
            return;
        }
        if (!this.engaged) {
            return;
        }
        // 受击保护期内不再判定
        if (this.state > 0 && this.hp > 0) {
            // While guarded, an idle boss switches to its flinch action (5 for roles 6 and 7, 4
            // for 8 and 9, 3 for 10 to 13); other actions are not interrupted.
            if (this.action == 0) {
                switch (this.roleId) {
                    case 6: this.setAction((byte) 5); break;
                    case 7: this.setAction((byte) 5); break;
                    case 8: this.setAction((byte) 4); break;
                    case 9: this.setAction((byte) 4); break;
                    case 10: case 11: case 12: case 13: this.setAction((byte) 3); break;
                }
            }
            // Each guarded call uses up one unit of state whether or not the boxes overlap.
            --this.state;
            return;
        }
        // heroBox is the hero's attack frame and is tested against the boss body; selfBox, the
        // hero's hit box, only decides facing.
        if (DrawUtil.intersects(heroBox, getBounds())) {
            if (hero.action != 15 && hero.action != 16 && hero.action != 18 && hero.rollCritical()) {
                // baseCritBonus / 100 is computed first in integer math: 250 gives a factor of 2,
                // 150 gives 1, and anything below 100 gives 0, which the next check raises to 1.
                damage *= config.baseCritBonus / 100;
            }
            if (damage <= 0) {
                damage = 1;
            }
            // The boss turns toward the attacker only when at least 40 px separate them
            // horizontally.
            if (Math.abs(this.offsetX - hero.offsetX) >= 40) {
                byte side;
                if ((side = DrawUtil.sideOf(selfBox, getBounds())) == 0) {
                    this.setFacingLeft();
                } else if (side == 1) {
                    this.setFacingRight();
                }
            }
            // Every hit effect is placed at the point DrawUtil.hitPoint finds between the two
            // boxes, shifted vertically by DrawUtil.randomOffset(10), except the critical damage
            // number.
            int[] pt = DrawUtil.hitPoint(heroBox, getBounds());
            Effect.add(new Effect((byte) 3, (short)pt[0], (short)(pt[1] + DrawUtil.randomOffset(10)), false));
            Effect.add(new Effect((byte) 4, (short)pt[0], (short)(pt[1] + DrawUtil.randomOffset(10)), false));
            if (hero.critReady) {
                Effect.add(new Effect((byte) 5, (short)pt[0], (short)(pt[1] + DrawUtil.randomOffset(10)), false));
            }
            Effect.add(new Effect(hero.critReady ? (byte)2 : (byte)1, (short)pt[0], (short)(pt[1] + (hero.critReady ? 0 : DrawUtil.randomOffset(10))), damage, false));
            // This consumes the hero's readied critical.
            hero.critReady = false;
            // The guard count is set before hp is tested; on death engaged turns false, so onHit
            // returns early from then on anyway.
            this.state = guardFrame;
            super.stunStart = this.state;
            this.hp -= damage;
            // A lethal hit ends the fight: idle, disengaged, fightActive cleared, children
            // switched off and projectiles dropped, then souls, a second damage number, the events
            // and the loot.
            if (this.hp <= 0) {
                this.setAction((byte) 0);
                this.engaged = false;
                Enemy.fightActive = false;
                // 清理子弹幕，防止Boss死后残留攻击
                { if (this.minions != null && this.minions.length > 0) { int i = 0; for (int len = this.minions.length; i < len; i++) { this.minions[i].active = false; } } if (this.guards != null && this.guards.length > 0) { int i = 0; for (int len = this.guards.length; i < len; i++) { this.guards[i].active = false; } } if (this.projectiles != null && this.projectiles.length > 0) { for (byte i = 0; i < this.projectiles.length; i++) { this.projectiles[i] = null; } this.projectiles = null; } }
                hero.gainSouls(this.soulDrop);
                Effect.add(new Effect((byte) 1, (short)pt[0], (short)(pt[1] + DrawUtil.randomOffset(10)), damage, false));
                // Boss死亡 -- 触发事件
                Vector eventsCopy = new Vector();
                Vector events;
                // defeatedFlags is read here before dropItems sets it, so a role's first defeat
                // gets event set 0 and later defeats get set 1; calling dropItems above this would
                // always pick set 1. Index roleId - 6 maps roles 6 to 13 onto the eight slots.
                if (Enemy.defeatedFlags[this.roleId - 6] == 0) {
                    // This GameScreen is written out in full because the imported GameScreen,
                    // xj.fm.screen.GameScreen, is a different class that supplies frameCounter and
                    // the screen size.
                    events = xj.fm.game.GameScreen.findBossEvent(0);
                } else {
                    events = xj.fm.game.GameScreen.findBossEvent(1);
                }
                if (events != null) {
                    for (int j = 0; j < events.size(); j++) {
                        eventsCopy.addElement(events.elementAt(j));
                    }
                    // Once its entries are copied into eventsCopy, the vector findBossEvent returned
                    // is emptied. The sequence below runs from the copy.
                    events.removeAllElements();
                }
                // 掉落物品
                this.dropItems();
                // The sequence starts after the loot is placed and runs from the copied events.
                xj.fm.game.GameScreen.instance.startSequence(eventsCopy, (byte) 1, false, false);
            }
        }
    }

    /**
     * 掉落物品
     */
    private void dropItems() {
        // Each pickup builds an Item only to read its itemId, looks up its slotIndex through
        // ItemRegistry, and is placed near the boss at its offsetY with goldDrop as the last
        // argument.
        Item item = null;
        short dropX;

        // On the first defeat only, one role item is dropped and the flag is set so later defeats
        // skip it: role 6 gives 108, role 7 gives 107, and roles 8 to 13 give 101 to 106 in order.
        if (Enemy.defeatedFlags[this.roleId - 6] == 0) {
            switch (this.roleId) {
                case 6: item = new Item(108); break;
                case 7: item = new Item(107); break;
                case 8: item = new Item(101); break;
                case 9: item = new Item(102); break;
                case 10: item = new Item(103); break;
                case 11: item = new Item(104); break;
                case 12: item = new Item(105); break;
                case 13: item = new Item(106); break;
            }
            dropX = this.randomDropX(60, 20);
            xj.fm.game.GameScreen.addPickup(ItemRegistry.findItem(item.itemId).slotIndex, item.itemId, dropX, this.offsetY, this.goldDrop);
            Enemy.defeatedFlags[this.roleId - 6] = 1;
        }
        // Every defeat drops two of item 1 and two of item 4.
        for (byte i = 0; i < 2; ++i) {
            item = new Item(1);
            dropX = this.randomDropX(60, 20);
            xj.fm.game.GameScreen.addPickup(ItemRegistry.findItem(item.itemId).slotIndex, item.itemId, dropX, this.offsetY, this.goldDrop);
        }
        for (byte i = 0; i < 2; ++i) {
            item = new Item(4);
            dropX = this.randomDropX(60, 20);
            xj.fm.game.GameScreen.addPickup(ItemRegistry.findItem(item.itemId).slotIndex, item.itemId, dropX, this.offsetY, this.goldDrop);
        }
        // Independent rolls: items 7 and 10 drop on rolls below 15, items 2 and 5 on rolls above
        // 70.
        if (DrawUtil.randomInt(100) < 15) {
            item = new Item(7);
            dropX = this.randomDropX(60, 20);
            xj.fm.game.GameScreen.addPickup(ItemRegistry.findItem(item.itemId).slotIndex, item.itemId, dropX, this.offsetY, this.goldDrop);
        }
        if (DrawUtil.randomInt(100) < 15) {
            item = new Item(10);
            dropX = this.randomDropX(60, 20);
            xj.fm.game.GameScreen.addPickup(ItemRegistry.findItem(item.itemId).slotIndex, item.itemId, dropX, this.offsetY, this.goldDrop);
        }
        if (DrawUtil.randomInt(100) > 70) {
            item = new Item(2);
            dropX = this.randomDropX(60, 20);
            xj.fm.game.GameScreen.addPickup(ItemRegistry.findItem(item.itemId).slotIndex, item.itemId, dropX, this.offsetY, this.goldDrop);
        }
        if (DrawUtil.randomInt(100) > 70) {
            item = new Item(5);
            dropX = this.randomDropX(60, 20);
            xj.fm.game.GameScreen.addPickup(ItemRegistry.findItem(item.itemId).slotIndex, item.itemId, dropX, this.offsetY, this.goldDrop);
        }
        // Level 20 and up adds rolls for item 6 (above 95) and items 8 and 11 (below 10).
        if (this.level >= 20) {
            if (DrawUtil.randomInt(100) > 95) {
                item = new Item(6);
                dropX = this.randomDropX(60, 20);
                xj.fm.game.GameScreen.addPickup(ItemRegistry.findItem(item.itemId).slotIndex, item.itemId, dropX, this.offsetY, this.goldDrop);
            }
            if (DrawUtil.randomInt(100) < 10) {
                item = new Item(8);
                dropX = this.randomDropX(60, 20);
                xj.fm.game.GameScreen.addPickup(ItemRegistry.findItem(item.itemId).slotIndex, item.itemId, dropX, this.offsetY, this.goldDrop);
            }
            if (DrawUtil.randomInt(100) < 10) {
                item = new Item(11);
                dropX = this.randomDropX(60, 20);
                xj.fm.game.GameScreen.addPickup(ItemRegistry.findItem(item.itemId).slotIndex, item.itemId, dropX, this.offsetY, this.goldDrop);
            }
        }
        // Five of item 16 over a wider 100 px spread, each worth goldDrop / 10. At goldDrop 165
        // that is 16 each.
        for (byte i = 0; i < 5; ++i) {
            item = new Item(16);
            dropX = this.randomDropX(100, 20);
            xj.fm.game.GameScreen.addPickup(ItemRegistry.findItem(item.itemId).slotIndex, item.itemId, dropX, this.offsetY, this.goldDrop / 10);
        }
    }

    /**
     * Scatters x by DrawUtil.randomOffset(spreadX) around the boss and pulls any result within
     * margin of either map end back inside, to margin plus DrawUtil.randomInt(margin) from that
     * end. Example with margin 20 and mapWidth 1000: a raw 990 exceeds 980, so it becomes 980
     * minus DrawUtil.randomInt(20).
     */
    private short randomDropX(int spreadX, int margin) {
        short dropX = (short) (this.offsetX + DrawUtil.randomOffset(spreadX));
        if (dropX < margin) dropX = (short) (margin + DrawUtil.randomInt(margin));
        if (dropX > MapRenderer.mapWidth - margin) dropX = (short) (MapRenderer.mapWidth - margin - DrawUtil.randomInt(margin));
        return dropX;
    }

    /**
     * Advances the current action's frame on even frameCounter values and wraps to 0 after the
     * last cell; unlike the attack handlers it never changes the action or phase.
     */
    private void loopAnimation(int step) {
        if (GameScreen.frameCounter % 2 != 0) return;
        if (this.frameIndex < MapData.cellCount(this.animation, this.action) - 1) {
            ++this.frameIndex;
        } else {
            this.frameIndex = 0;
        }
    }

    /**
     * Draws in screen space by subtracting the scroll offsets from world coordinates.
     */
    public final void paint(Graphics g) {
        if (!this.visible) return;
        DrawUtil.drawSprite(g, this.animation, this.offsetX - MapRenderer.scrollX,
                this.offsetY - MapRenderer.scrollY, this.action, this.frameIndex, this.flipped);
        switch (this.roleId) {
            case 7:
            case 10:
            case 11:
            case 12:
            case 13:
                // Roles 7 and 10 to 13 get an extra animation at offsetX + 4 when unflipped or
                // offsetX - 4 when flipped, and at offsetY + 10. Its frame advances here in paint
                // on even frameCounter values, so it moves only while the boss is drawn.
                DrawUtil.drawSprite(g, ImageAssets.yunAnim, this.offsetX + (!this.flipped ? 4 : -4) - MapRenderer.scrollX, this.offsetY + 10 - MapRenderer.scrollY, 0, auraFrame, this.flipped);
                if (GameScreen.frameCounter % 2 == 0) {
                    if (auraFrame < MapData.cellCount(ImageAssets.yunAnim, 0) - 1) {
                        ++auraFrame;
                        // The early return only skips the wrap to 0; nothing follows the switch.
                        return;
                    }
                    auraFrame = 0;
                }
                break;
        }
    }

    /**
     * Minions and guards are handed to render even before the fight and after death; projectiles
     * are drawn only while the boss is visible and engaged.
     */
    public final void paintChildren(Graphics g) {
        if (this.minions != null && this.minions.length > 0) {
            int count = this.minions.length;
            for (short i = 0; i < count; i++) {
                // During role 7's action 2, a minion on frame 0 in state 0 is drawn only when
                // frameCounter is a multiple of 3, so it flickers.
                if (this.roleId == 7 && this.action == 2 && this.minions[i].frame == 0 && this.minions[i].state == 0 && GameScreen.frameCounter % 3 != 0) {
                    continue;
                }
                this.minions[i].render(g);
            }
        }
        if (this.guards != null && this.guards.length > 0) {
            int count = this.guards.length;
            for (short i = 0; i < count; i++) {
                this.guards[i].render(g);
            }
        }
        // 仅在交战中绘制弹幕
        if (!this.visible || !this.engaged) return;
        if (this.projectiles != null && this.projectiles.length > 0) {
            for (byte i = 0; i < this.projectiles.length; i++) {
                if (this.projectiles[i] != null) {
                    this.projectiles[i].render(g);
                }
            }
        }
    }

    /** 重置所有Boss静态状态 */
    public static void resetStatics() {
        // Clears the shared defeat record, so every role counts as undefeated again: its next
        // defeat picks event set 0 and drops its role item once more.
        for (byte i = 0; i < defeatedFlags.length; i++) {
            defeatedFlags[i] = 0;
        }
        fightActive = false;
    }

    /**
     * Drops the child arrays and unloads the role's animation through RoleBase.unloadAnimation.
     * The AI and drawing both read animation, and only the constructor loads it.
     */
    public final void release() {
        minions = null;
        guards = null;
        spareSprites = null;
        reserveSprites = null;
        drops = null;
        projectiles = null;
        RoleBase.unloadAnimation(roleId);
        animation = null;
    }
}
