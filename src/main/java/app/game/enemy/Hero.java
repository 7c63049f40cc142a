/*
 * Runs the player hero as a state machine over action codes, advanced once per update. update
 * reads hotkeys, steps the current action, updates the skill effects, starts the chosen skill when
 * the cast animation ends, uses potions, ticks cooldowns and catches falls off the map. draw then
 * paints the same state. Movement and collision share static map data in MapRenderer and
 * RoleBase.platformIndex, which both zone helpers clear, so the order of calls within an update
 * matters. Inventory lives in two bags picked by item category, and stats are rebuilt from config
 * by applyConfig. Damage intake, revive and respawn go through onHit, startDeath, tryRevive and
 * respawn.
 */
package app.game.enemy;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import app.config.GameConfig;
import xj.fm.effect.Effect;
import xj.fm.game.GameScreen;
import xj.fm.item.Item;
import xj.fm.item.ItemRegistry;
import app.model.MapSprite;
import app.model.MapRenderer;
import app.save.DrawUtil;
import app.save.FrameRect;
import app.save.ImageAssets;
import app.save.MapData;
import xj.fm.skill.SkillEffect;

public final class Hero extends RoleBase {
    public boolean busy;
    public boolean frozen;
    public boolean darkened;
    public boolean guarding;
    public boolean dirty;
    /**
     * startJump sets this; startDoubleJump and any landing clear it, so one extra jump is allowed
     * per jump.
     */
    private boolean canDoubleJump;
    public boolean movingJump;
    /**
     * applyVelocity counts this down each call and clears floating once it reaches zero.
     */
    private byte floatTimer;
    private boolean floating;
    /**
     * mainAnim is the shared ImageAssets animation. currentAnim points to it except during the
     * spin loop, when it points to spinAnim.
     */
    private MapData mainAnim;
    public MapData currentAnim;
    public MapData boltAnim;
    public MapData castAnim;
    public MapData spinAnim;
    /**
     * This is the vertical speed in pixels per movement step, negative while rising. Action 11
     * caps it at 14 and action 12 caps it at 16.
     */
    private byte velocityY;
    /**
     * tryAttack(true) sets this during a combo action, and the combo moves to the next action only
     * when the current animation ends.
     */
    private boolean comboQueued;

    /**
     * Items whose category is visible go to bags[1], one element per unit. All others go to
     * bags[0] as single stacked elements that carry a count.
     */
    public Vector[] bags;
    public int gold = 2000;
    public boolean defeated;
    /**
     * respawn sets this to 60 and update lowers it by one each call. onHit ignores hits while it
     * is above zero, and draw uses it to blink.
     */
    private short invincibleTimer;
    /**
     * This is the death countdown, 3 updates long. When it reaches zero, update sets defeated and
     * restores the normal frame delay.
     */
    private short deathTimer;
    private short spawnX;
    private short spawnY;
    /**
     * respawn moves the hero to the spawn point only when this is set. startDeath and tryRevive
     * set it; a fatal hit clears it.
     */
    private boolean respawnAtSpawn;
    /**
     * The skill arrays below are indexed by skill 0 to 3, the same index that skillType uses.
     */
    public boolean[] skillEnabled;
    public short[] skillExp;
    public byte[] skillLevel;
    public short equippedId;
    public boolean[] skillReady;
    public byte[] skillCooldown;
    public boolean doubleSouls;
    public boolean boosted;
    public boolean transformed;
    /**
     * The end of a ground pound sets this to 10, and update counts it down. The 2048 hotkey only
     * acts at zero.
     */
    private byte dashCooldown;
    /**
     * This stops checkCollisions from catching a hook. A hook catch and releaseHook set it;
     * landing in applyVelocity and every double-jump update clear it.
     */
    private boolean hooked;
    private byte cloudCycles;
    /**
     * This holds 16 while the spin loop runs, so update can spot an action change that interrupts
     * the spin.
     */
    private byte lastSkillAction;
    /**
     * This is the skill the current cast will start when castAnim finishes, or -1 when none is
     * pending.
     */
    public byte skillType = -1;
    private boolean castDone;
    private byte castFrame;
    /**
     * draw sets this in the late frames of action 7, and update clears it in any other action.
     * While it is set, calcAttack uses attack type 4.
     */
    public boolean powerStrike;
    public boolean casting;
    /**
     * cloudTicks counts every other update while cloudActive holds. Action 18 resets it to zero on
     * each of its own updates.
     */
    public boolean cloudActive;
    public short cloudTicks;
    /**
     * Skills 2 and 3 save the position here before moving the hero to screen centre. Actions 18
     * and 19 restore it when they end.
     */
    private short savedX, savedY;
    private SkillEffect[] cloudEffects;
    private SkillEffect[] strikeEffects;
    /**
     * This is the spinAnim row drawn during the spin: 1 while a direction key is held, 0 when
     * input is idle.
     */
    private byte spinRow;
    private short spinCount;
    private SkillEffect[] spinEffects;
    private SkillEffect[] thunderEffects;
    /**
     * This frame index of boltAnim row 0 loops in actions 7 and 15, on its own and apart from
     * frameIndex.
     */
    private byte boltFrame;
    /**
     * The ground-pound target: dropDistance is the pixels to fall, and dropStartY is offsetY when
     * it was measured.
     */
    private short dropDistance;
    private short dropStartY;
    private boolean diving;
    /**
     * This is 1 once a dive has been tried in the air. Being on the ground in actions 0 and 1, a
     * landing, a double jump and the end of a pound all reset it.
     */
    private byte diveUsed;
    /**
     * This counts updates spent on landing frame 3 with no input; the hero stands up after more
     * than 3.
     */
    private int landTicks;

    /**
     * This is the index into MapRenderer.hookSprites of the caught hook, or -1.
     */
    public byte hookIndex = -1;
    /**
     * While this is set, applyVelocity moves nothing, so the hero stays on the hook.
     */
    private boolean hanging;
    private Image cloudImage;

    /**
     * Construction order matters here. The bags and skill tables must exist before use, and
     * equippedId is set to 100 before applyConfig so that item 100's bonuses enter the caps.
     */
    public Hero(byte kind, GameConfig config) {
        super((byte) 0);
        this.visible = true;
        this.roleId = 0;
        // direction follows flipped throughout the class: 1 when flipped, 2 otherwise.
        this.direction = this.flipped ? (byte) 1 : (byte) 2;
        this.bags = new Vector[2];
        for (byte b = 0; b < this.bags.length; b++)
            this.bags[b] = new Vector();
        this.busy = false;
        this.mainAnim = ImageAssets.mainAnim;
        this.currentAnim = this.mainAnim;
        // These are the extra animations for the bolt, the cast glow and the spin loop.
        this.boltAnim = new MapData("/main/shangdian.ani");
        this.castAnim = new MapData("/main/shanguan.ani");
        this.spinAnim = new MapData("/main/longfeng.ani");
        this.skillEnabled = new boolean[]{true, true, true, true};
        loadSkillInfo();

        this.equippedId = 100;
        this.transformed = false;
        this.souls = 0;
        // These base stats are all recomputed by applyConfig two lines later; applyConfig also
        // caps hp and mp against the new maximums.
        this.maxHp = config.baseMaxHp;
        this.maxMp = config.baseMaxMp;
        this.attack = config.baseAttack;
        this.defense = config.baseDefence;
        this.critChance = config.baseCritRate;
        this.critBonus = config.baseCritBonus;
        applyConfig(config);
        // hp and mp are filled only after applyConfig, so a new hero starts full, including
        // the bonuses of item 100.
        this.hp = this.maxHp;
        this.mp = this.maxMp;
        this.doubleSouls = false;
        this.boosted = false;
        this.skillExp = new short[]{0, 0, 0, 0};
        this.skillLevel = new byte[]{1, 1, 1, 1};
        this.skillReady = new boolean[]{true, true, true, true};
        this.skillCooldown = new byte[]{0, 0, 0, 0};
    }

    public String[] skillInfos;
    public String[] skillNames;
    /**
     * These are the highest levels each skill can reach. The level-up code clamps to them.
     */
    private byte[] maxSkillLevel = {5, 5, 3, 3};

    private void loadSkillInfo() {
        String text = DrawUtil.readText("/provide/skillInfo.txt");
        String countStr = DrawUtil.extractValue(text, "@count", "\r\n");
        int count = Integer.parseInt(countStr);
        skillInfos = new String[count];
        skillNames = new String[count];
        int pos = 0;
        for (int i = 0; i < count; i++) {
            // The search starts where the previous block ended, so the blocks are read in file
            // order.
            pos = text.indexOf("@skillInfo", pos);
            int nextPos = text.indexOf("\r\n", pos);
            String block = text.substring(pos, nextPos);
            String idStr = DrawUtil.extractValue(block, "@id", "|");
            if (idStr != null && !idStr.equals("")) {
                int id = Integer.parseInt(idStr);
            }
            String name = DrawUtil.extractValue(block, "@name", "|");
            skillNames[i] = name;
            String info = DrawUtil.extractValue(block, "@info", "|");
            skillInfos[i] = info;
            pos = nextPos;
        }
    }

    /**
     * respawn uses this point only when respawnAtSpawn is set.
     */
    public final void setSpawn(short x, short y) {
        this.spawnX = x;
        this.spawnY = y;
    }

    /**
     * This returns the registry item's flags field, or 0 when ItemRegistry has no item with that
     * id.
     */
    public static int priceOf(int itemId) {
        Item item = ItemRegistry.findItem(itemId);
        int value = 0;
        if (item != null) value = item.flags;
        return value;
    }

    /**
     * This ends a scripted walk. It clears active and the walk target in timer, then lets
     * GameScreen drop its current entry and advance its sequence. moveBy calls it once the target
     * x is reached.
     */
    private void finishWalk() {
        this.active = false; this.timer = 0;
        GameScreen.instance.clearCurrent(GameScreen.instance.current);
        GameScreen.instance.advanceSequence();
    }

    /**
     * The boltAnim frame for the current action and frame is moved into world coordinates. It is
     * stored in prevFrame, so the next call overwrites the returned object.
     */
    public final FrameRect getBoltFrame() {
        this.prevFrame = MapData.getFrameRect(this.boltAnim, this.action, this.frameIndex, this.flipped);
        this.prevFrame.setPosition(this.offsetX + this.prevFrame.x, this.offsetY + this.prevFrame.y);
        return this.prevFrame;
    }

    /**
     * In actions 18 and 19 the hero is placed at screen coordinates, so the frame is pinned to the
     * scroll origin rather than to the offset.
     */
    public final FrameRect getBaseFrame() {
        this.prevFrame = MapData.getFrameRect(this.currentAnim, this.action, this.frameIndex, this.flipped);
        if (this.action == 18 || this.action == 19) {
            this.prevFrame.setPosition(MapRenderer.scrollX, MapRenderer.scrollY);
        } else {
            this.prevFrame.setPosition(this.offsetX + this.prevFrame.x, this.offsetY + this.prevFrame.y);
        }
        return this.prevFrame;
    }

    /**
     * This returns currentFrame, the animation box from updateFrame, not the UNIT_H strip kept in
     * hitBox.
     */
    public final FrameRect getHitBox() { return this.currentFrame; }

    /**
     * The cap applies only once gold has reached it. From below, the whole amount is added, and the
     * next call resets gold to 9999999.
     */
    public final void addGold(int amount) {
        if (this.gold < 9999999) { this.gold += amount; } else { this.gold = 9999999; }
    }

    public final int getGold() { return this.gold; }

    /** Refills hp to its cap maxHp. */
    public final void restoreHp() { this.hp = this.maxHp; }

    /** Refills mp to its cap maxMp. */
    public final void restoreMp() { this.mp = this.maxMp; }

    /**
     * Each gain is amount, doubled when doubleSouls is set, plus the equipped item's bonuses[6],
     * which is never doubled. For example, amount 10 with doubleSouls and a bonus of 3 gives 23
     * souls, and the message shows the same total. The equipped branch needs equippedId to exist
     * in ItemRegistry.
     */
    public final void gainSouls(int amount) {
        if (this.equippedId != -1) {
            if (this.doubleSouls) {
                this.souls += (amount << 1) + ItemRegistry.findItem(this.equippedId).bonuses[6];
                GameScreen.instance.addMessage("获得" + ((amount << 1) + ItemRegistry.findItem(this.equippedId).bonuses[6]) + "魔魂");
            } else {
                this.souls += amount + ItemRegistry.findItem(this.equippedId).bonuses[6];
                GameScreen.instance.addMessage("获得" + (amount + ItemRegistry.findItem(this.equippedId).bonuses[6]) + "魔魂");
            }
        } else if (this.doubleSouls) {
            this.souls += amount << 1;
            GameScreen.instance.addMessage("获得" + (amount << 1) + "魔魂");
        } else {
            this.souls += amount;
            GameScreen.instance.addMessage("获得" + amount + "魔魂");
        }
    }

    /**
     * In a visible category, each element is one unit, so matching elements are counted until
     * minCount is reached. In a stacked category, the first matching element's count decides. Here
     * the category is looked up as itemId / 100; for example, id 205 uses categories[2].
     */
    public final boolean hasItem(int itemId, int minCount) {
        Vector bag = getItemBag(itemId);
        if (bag == null) return false;
        int size = bag.size();
        int foundCount = 0;
        for (int i = 0; i < size; i++) {
            Item item = (Item) bag.elementAt(i);
            if (itemId == item.itemId) {
                if (ItemRegistry.categories[item.itemId / 100].visible) {
                    foundCount++;
                    if (foundCount >= minCount) return true;
                } else return item.count >= minCount;
            }
        }
        return false;
    }

    /**
     * This does nothing when amount is zero or negative. Unit items drop up to amount matching
     * elements, and j-- keeps the loop on the element that slid into the freed index. Stacked
     * items reduce only the first match and remove it once its count reaches zero or below.
     */
    public final void removeItem(int itemId, int amount) {
        if (amount <= 0) return;
        if (ItemRegistry.categories[ItemRegistry.findItem(itemId).slotIndex].visible) {
            Vector bag = this.bags[1];
            int removed = 0;
            for (int j = 0; j < bag.size(); j++) {
                Item item = (Item) bag.elementAt(j);
                if (item.itemId == itemId) {
                    if (removed >= amount) return;
                    removed++;
                    bag.removeElementAt(j);
                    j--;
                }
            }
        } else {
            Vector bag = this.bags[0];
            for (int j = 0; j < bag.size(); j++) {
                Item item = (Item) bag.elementAt(j);
                if (item.itemId == itemId) {
                    item.count -= amount;
                    if (item.count <= 0) bag.removeElementAt(j);
                    return;
                }
            }
        }
    }

    /**
     * The bag is chosen by the visibility of the item's slotIndex category. The id must be known
     * to ItemRegistry, because findItem's result is used directly.
     */
    public final Vector getItemBag(int itemId) {
        int idx = ItemRegistry.findItem(itemId).slotIndex;
        return ItemRegistry.categories[idx].visible ? this.bags[1] : this.bags[0];
    }

    /**
     * This returns the first matching element of the item's bag, or null. For unit items that is a
     * single unit.
     */
    public final Item findItem(int itemId) {
        Vector bag = getItemBag(itemId);
        int size = bag.size();
        for (int i = 0; i < size; i++) {
            Item s = (Item) bag.elementAt(i);
            if (s.itemId == itemId) return s;
        }
        return null;
    }

    /**
     * This builds a new Vector of the items whose registry entry is flagged equipped, taken from
     * both bags. As it goes, it prunes any entry whose count has dropped to zero or below; j--
     * keeps the index right after each removal.
     */
    public final Vector getUsableItems() {
        int bagCount = this.bags.length;
        Vector merged = new Vector();
        for (int b = 0; b < bagCount; b++) {
            for (int j = 0; j < this.bags[b].size(); j++) {
                Item item = (Item) this.bags[b].elementAt(j);
                if (item.count <= 0) {
                    this.bags[b].removeElementAt(j);
                    j--;
                } else if (ItemRegistry.findItem(item.itemId).equipped) {
                    merged.addElement(item);
                }
            }
        }
        return merged;
    }

    /**
     * A null item is ignored. A unit item is appended as its own element. A stacked item adds its
     * count to the existing element of the same id, and is appended only if none exists.
     */
    public final void addItem(Item item) {
        if (item == null) return;
        Vector bag;
        if (ItemRegistry.categories[ItemRegistry.findItem(item.itemId).slotIndex].visible) {
            bag = this.bags[1];
        } else {
            bag = this.bags[0];
            for (int i = 0; i < bag.size(); i++) {
                Item existing = (Item) bag.elementAt(i);
                if (existing.itemId == item.itemId) {
                    existing.count += item.count;
                    return;
                }
            }
        }
        bag.addElement(item);
    }

    /**
     * L is the skill's level. Skill 0 gives (attack + 8L)*(L/10+1), so attack 100 and L 2 give 116.
     * Skill 1 gives (attack/6 + 8L*L + 30L)*(L/5+1), so attack 120 and L 3 give 20+72+90 = 182.
     * Skill 2 gives (3*attack/10 + 50L + 10)*(3L/10+1), where the multiplier stays 1 up to L 3.
     * Skill 3 gives (2*attack/5 + 60L + 20)*(L/2+1), so attack 100 and L 2 give 180*2 = 360.
     */
    private int calcDamageBase(byte skillId) {
        int val = 0;
        switch (skillId) {
            case 0: val = (this.attack + (this.skillLevel[0] << 3)) * (this.skillLevel[0] / 10 + 1); break;
            case 1: val = (this.attack / 6 + (this.skillLevel[1] * this.skillLevel[1] << 3) + 30 * this.skillLevel[1]) * (this.skillLevel[1] / 5 + 1); break;
            case 2: val = (this.attack * 3 / 10 + this.skillLevel[2] * 50 + 10) * (this.skillLevel[2] * 3 / 10 + 1); break;
            case 3: val = ((this.attack << 1) / 5 + this.skillLevel[3] * 60 + 20) * (this.skillLevel[3] / 2 + 1); break;
        }
        // DrawUtil.randomInt(10) is added to every result, including the 0 that an unknown skill
        // id gets.
        return val + DrawUtil.randomInt(10);
    }

    /**
     * A readied critical is reported again until it is cleared. Otherwise a DrawUtil.randomInt(100)
     * result at or below critChance readies one and shakes the map.
     */
    public final boolean rollCritical() {
        if (this.critReady) return true;
        int roll = DrawUtil.randomInt(100);
        if (roll <= this.critChance) {
            this.critReady = true;
            MapRenderer.shake(1, 5);
            return true;
        }
        return false;
    }

    /**
     * Combo actions 3 to 10 map to attack types 0 to 7, and powerStrike overrides them with type
     * 4. Any other action uses plain attack. DrawUtil.randomInt(10) is added in every case.
     */
    public final int calcAttack(short defense) {
        // This value stays as plain attack for any action outside 3 to 10 when powerStrike is off.
        int val = this.attack;
        if (this.powerStrike) {
            val = calcAttackByType((byte) 4, defense);
        } else {
            switch (this.action) {
                case 3: val = calcAttackByType((byte) 0, defense); break;
                case 4: val = calcAttackByType((byte) 1, defense); break;
                case 5: val = calcAttackByType((byte) 2, defense); break;
                case 6: val = calcAttackByType((byte) 3, defense); break;
                case 7: val = calcAttackByType((byte) 4, defense); break;
                case 8: val = calcAttackByType((byte) 5, defense); break;
                case 9: val = calcAttackByType((byte) 6, defense); break;
                case 10: val = calcAttackByType((byte) 7, defense); break;
            }
        }
        return val + DrawUtil.randomInt(10);
    }

    /**
     * These are percentages of attack minus defense, plus DrawUtil.randomInt(5): 100% for types 0
     * and 5, 80% for type 1, 120% for types 2 and 6, 90% for type 3 and 110% for types 4 and 7.
     * For example, attack 50 and defense 10 give type 1 a value of 160/5 = 32.
     */
    private int calcAttackByType(byte attackType, short defense) {
        // There is no clamp here, so defense above attack gives a negative value, and any other
        // type gives 0.
        int val = 0;
        switch (attackType) {
            case 0: case 5: val = this.attack - defense + DrawUtil.randomInt(5); break;
            case 1: val = ((this.attack - defense) << 2) / 5 + DrawUtil.randomInt(5); break;
            case 2: case 6: val = ((this.attack - defense) * 6) / 5 + DrawUtil.randomInt(5); break;
            case 3: val = ((this.attack - defense) * 9) / 10 + DrawUtil.randomInt(5); break;
            case 4: case 7: val = ((this.attack - defense) * 11) / 10 + DrawUtil.randomInt(5); break;
        }
        return val;
    }

    /**
     * This recomputes the stat caps from config, the equipped item's bonuses and the slot table.
     * Slot entries are passed to findItem, and -1 marks an empty slot. In slotTable[0], values 7
     * to 9 add to attack and 15 adds to critChance. In slotTable[1], values 10 to 12 add to defense, 13
     * to maxHp and 14 to maxMp. critBonus gets no slot bonus.
     */
    public final void applyConfig(GameConfig config) {
        // Bonuses from all matching slots are summed before the caps are rebuilt, so several
        // entries with the same code stack.
        short attackBonus = 0, defenseBonus = 0, maxHpBonus = 0, maxMpBonus = 0, critChanceBonus = 0;
        byte weaponSlotCount = (byte) config.slotTable[0].length;
        for (byte i = 0; i < weaponSlotCount; i++) {
            if (config.slotTable[0][i] != -1 && config.slotTable[0][i] > 6 && config.slotTable[0][i] < 10)
                attackBonus += ItemRegistry.findItem(config.slotTable[0][i]).power;
            else if (config.slotTable[0][i] != -1 && config.slotTable[0][i] == 15)
                critChanceBonus += ItemRegistry.findItem(config.slotTable[0][i]).power;
        }
        byte armourSlotCount = (byte) config.slotTable[1].length;
        for (byte i = 0; i < armourSlotCount; i++) {
            if (config.slotTable[1][i] != -1 && config.slotTable[1][i] > 9 && config.slotTable[1][i] < 13)
                defenseBonus += ItemRegistry.findItem(config.slotTable[1][i]).power;
            else if (config.slotTable[1][i] != -1 && config.slotTable[1][i] == 13)
                maxHpBonus += ItemRegistry.findItem(config.slotTable[1][i]).power;
            else if (config.slotTable[1][i] != -1 && config.slotTable[1][i] == 14)
                maxMpBonus += ItemRegistry.findItem(config.slotTable[1][i]).power;
        }
        // bonuses 0 to 5 feed maxHp, maxMp, attack, defense, critChance and critBonus in that order.
        // gainSouls uses bonuses[6].
        if (this.equippedId != -1) {
            this.maxHp = config.baseMaxHp + ItemRegistry.findItem(this.equippedId).bonuses[0] + maxHpBonus;
            this.maxMp = config.baseMaxMp + ItemRegistry.findItem(this.equippedId).bonuses[1] + maxMpBonus;
            this.attack = config.baseAttack + ItemRegistry.findItem(this.equippedId).bonuses[2] + attackBonus;
            this.defense = config.baseDefence + ItemRegistry.findItem(this.equippedId).bonuses[3] + defenseBonus;
            this.critChance = config.baseCritRate + ItemRegistry.findItem(this.equippedId).bonuses[4] + critChanceBonus;
            this.critBonus = config.baseCritBonus + ItemRegistry.findItem(this.equippedId).bonuses[5];
        } else {
            this.maxHp = config.baseMaxHp + maxHpBonus;
            this.maxMp = config.baseMaxMp + maxMpBonus;
            this.attack = config.baseAttack + attackBonus;
            this.defense = config.baseDefence + defenseBonus;
            this.critChance = config.baseCritRate + critChanceBonus;
            this.critBonus = config.baseCritBonus;
        }
        // hp and mp are the current values, capped by maxHp and maxMp. Lowering a cap lowers
        // them too; raising a cap does not refill them.
        if (this.hp > this.maxHp) this.hp = this.maxHp;
        if (this.mp > this.maxMp) this.mp = this.maxMp;
    }

    /**
     * Update order per call is: timers, hotkeys, the spin-interrupt check, the main action switch,
     * effect updates, cast completion, potions, cooldowns, the fall check, then the stun tick.
     * Cast completion sets actions 15, 16, 18 and 19 only after both switches have run, so the
     * first switch always creates the effect arrays that the second switch reads on the next
     * update.
     */
    public final void update(GameConfig config) {
        // An invisible hero keeps every timer frozen.
        if (!visible) {
            return;
        }
        if (deathTimer > 0) {
            deathTimer--;
            if (deathTimer <= 0) {
                defeated = true;
                // The countdown's end undoes the 240 ms delay that onHit or startDeath set when it
                // began.
                xj.fm.screen.GameScreen.frameDelayMs = (short) xj.fm.screen.GameScreen.defaultDelay;
            }
        }
        if (invincibleTimer > 0) {
            invincibleTimer--;
        }
        if (dashCooldown > 0) {
            dashCooldown--;
        }
        if (cloudActive && xj.fm.screen.GameScreen.frameCounter % 2 == 0) {
            cloudTicks++;
        }
        // hitBox is a UNIT_H-tall strip at offsetY, using the frame's x and width; ground
        // checks resolve against it.
        if (currentFrame != null) {
            setHitBox(currentFrame.x, offsetY, currentFrame.width, RoleBase.UNIT_H);
        }
        // skill and dash hotkeys
        if (GameScreen.state == 47) {
            // Skill 0 starts from idle, stand or walk. consumeMana(1) charges skillLevel[0] * 18,
            // so 18 mp at level 1. Level-up needs 2L*L + 5 casts, so 7 at level 1 and 13 at level
            // 2.
            if (xj.fm.screen.GameScreen.isKeyHeld(128, false) && !casting && (action == 0 || action == 1 || action == 2)) {
                if (skillReady[0]) {
                    if (!consumeMana((byte) 1)) {
                        GameScreen.instance.setTitle("魔法不足");
                    } else {
                        casting = true;
                        skillReady[0] = false;
                        skillExp[0]++;
                        if (skillExp[0] >= (skillLevel[0] * skillLevel[0] << 1) + 5) {
                            if (skillLevel[0] < maxSkillLevel[0]) {
                                skillLevel[0]++;
                            } else {
                                skillLevel[0] = maxSkillLevel[0];
                            }
                            skillExp[0] = 0;
                        }
                        skillType = 0;
                    }
                } else {
                    GameScreen.instance.setTitle("技能冷却中");
                }
            } else if (xj.fm.screen.GameScreen.isKeyHeld(512, false) && !casting && (action == 0 || action == 1 || action == 2)) {
                if (skillReady[1]) {
                    if (!consumeMana((byte) 2)) {
                        GameScreen.instance.setTitle("法力不足");
                    } else {
                        casting = true;
                        skillReady[1] = false;
                        skillType = 1;
                    }
                } else {
                    GameScreen.instance.setTitle("技能冷却中");
                }
            } else if (xj.fm.screen.GameScreen.isKeyHeld(131072, false) && !casting && (action == 0 || action == 1 || action == 2)) {
                // consumeMana(3) charges 65L + (L+12)/10, so 66 mp at level 1 and 196 at level 3.
                // Level-up needs 2L*L + 3L casts, so 5 at level 1.
                if (skillReady[2]) {
                    if (!consumeMana((byte) 3)) {
                        GameScreen.instance.setTitle("法力不足");
                    } else {
                        casting = true;
                        skillReady[2] = false;
                        skillExp[2]++;
                        if (skillExp[2] >= (skillLevel[2] * skillLevel[2] << 1) + skillLevel[2] * 3) {
                            if (skillLevel[2] < maxSkillLevel[2]) {
                                skillLevel[2]++;
                            } else {
                                skillLevel[2] = maxSkillLevel[2];
                            }
                            skillExp[2] = 0;
                        }
                        skillType = 2;
                    }
                } else {
                    GameScreen.instance.setTitle("技能冷却中");
                }
            } else if (xj.fm.screen.GameScreen.isKeyHeld(262144, false) && !casting) {
                // The cloud skill needs actions 0 or 1 and no cloud effect still running.
                // consumeMana(0) charges L*100*((L+5)/5) of skill 3's level, and then also
                // skillLevel[0] * 18. Level-up needs 2L*L + 4L casts, so 6 at level 1.
                if ((action == 0 || action == 1) && isCloudIdle()) {
                    if (skillReady[3]) {
                        if (!consumeMana((byte) 0)) {
                            GameScreen.instance.setTitle("法力不足");
                        } else {
                            skillReady[3] = false;
                            skillExp[3]++;
                            if (skillExp[3] >= (skillLevel[3] * skillLevel[3] << 1) + (skillLevel[3] << 2)) {
                                if (skillLevel[3] < maxSkillLevel[3]) {
                                    skillLevel[3]++;
                                } else {
                                    skillLevel[3] = maxSkillLevel[3];
                                }
                                skillExp[3] = 0;
                            }
                            casting = true;
                            skillType = 3;
                        }
                    } else {
                        GameScreen.instance.setTitle("技能冷却中");
                    }
                }
            } else if (xj.fm.screen.GameScreen.isKeyHeld(2048, false) && dashCooldown <= 0 && !casting && (action == 0 || action == 1)) {
                stickToGround();
                if (MapRenderer.solidSprites != null && RoleBase.solidIndex != -1 && MapRenderer.solidSprites[RoleBase.solidIndex].type == 5) {
                    offsetY += 20;
                }
            }
        }
        // the spin skill ended by an action change
        if (action != lastSkillAction && lastSkillAction == 16) {
            currentAnim = mainAnim;
            setAction((byte) 1);
            lastSkillAction = 0;
            skillExp[1]++;
            if (skillExp[1] >= (skillLevel[1] * skillLevel[1] << 1) + skillLevel[1] * 3) {
                if (skillLevel[1] < maxSkillLevel[1]) {
                    skillLevel[1]++;
                } else {
                    skillLevel[1] = maxSkillLevel[1];
                }
                skillExp[1] = 0;
            }
        }
        // The box is refreshed first, so the hitBox strips and collision tests in the switch use
        // this update's action and frame.
        updateFrame();
        actions: switch (action) {
            case 0:
                // A sideways zone acts even while the hero is idle.
                applyHorizontalZone();
                if (diveUsed == 1) {
                    diveUsed = 0;
                }
                // The input helpers run in order and the first to act ends the branch. Without
                // input, the idle loop advances every second update and the ground check may start
                // a fall.
                if (!xj.fm.screen.GameScreen.isIdle(false) && (tryAttack(false, config) || handleJumpKey() || handleLeftKey() || handleRightKey() || handleJumpSideways())) {
                    break;
                }
                advanceFrame(2);
                stickToGround();
                break;
            case 1:
                applyHorizontalZone();
                if (diveUsed == 1) {
                    diveUsed = 0;
                }
                if (!xj.fm.screen.GameScreen.isIdle(false) && (tryAttack(false, config) || handleJumpKey() || handleLeftKey() || handleRightKey() || handleJumpSideways())) {
                    break;
                }
                // The stand pose plays once and then drops to the idle loop, action 0.
                if (frameIndex < MapData.cellCount(currentAnim, action) - 1) {
                    frameIndex++;
                    stickToGround();
                    break;
                }
                setAction((byte) 0);
                break;
            case 2:
                // Walking continues only while the key matching the facing (4096 when flipped,
                // 8192 otherwise) is pressed or held, or while active. Otherwise the hero
                // returns to action 1.
                if (GameScreen.state == 47 && (flipped && (xj.fm.screen.GameScreen.isKeyHeld(4096, false) || xj.fm.screen.GameScreen.isKeyPressed(4096, false))
                        || !flipped && (xj.fm.screen.GameScreen.isKeyHeld(8192, false) || xj.fm.screen.GameScreen.isKeyPressed(8192, false)))) {
                    if (!casting || action != 15 && action != 19 && action != 16 && action != 18) {
                        boolean jumped;
                        // Key 1034 jumps straight from a walk. Otherwise an opposite-facing key
                        // turns the hero, or a sideways jump runs, before the UNIT_W step toward
                        // the facing.
                        if (xj.fm.screen.GameScreen.isKeyHeld(1034, false) && !casting) {
                            startJump((byte) -25);
                            jumped = true;
                        } else {
                            jumped = false;
                        }
                        if (jumped || flipped && handleRightKey() || !flipped && handleLeftKey() || handleJumpSideways()) {
                            break;
                        }
                        moveBy(RoleBase.UNIT_W);
                    }
                } else if (active) {
                    moveBy(RoleBase.UNIT_W);
                } else {
                    setAction((byte) 1);
                }
                advanceFrame(2);
                stickToGround();
                break;
            case 3:
            case 4:
            case 5:
            case 6:
            case 7:
                // The horizontal zone is tried first, then the vertical one. Both helpers can
                // clear platformIndex, so at most one push comes from this branch.
                if (!applyHorizontalZone()) {
                    applyVerticalZone();
                } else if (!applyVerticalZone()) {
                    applyHorizontalZone();
                }
                // Holding the key for the other facing (4096 while direction is 2, 8192 while it
                // is 1) switches to the step-back action 17. Key 1024 switches to the rising
                // action 10.
                if (xj.fm.screen.GameScreen.isKeyHeld(4096, false) && direction == 2 && !casting) {
                    setAction((byte) 17);
                } else if (xj.fm.screen.GameScreen.isKeyHeld(8192, false) && direction == 1 && !casting) {
                    setAction((byte) 17);
                } else if (xj.fm.screen.GameScreen.isKeyHeld(1024, false) && !casting) {
                    setAction((byte) 10);
                }
                if (action == 7) {
                    if (boltFrame < MapData.cellCount(boltAnim, 0) - 1) {
                        boltFrame++;
                    } else {
                        boltFrame = 0;
                    }
                }
                // Action 5 shakes the map on its last frame.
                if (action == 5 && frameIndex >= MapData.cellCount(currentAnim, action) - 1) {
                    MapRenderer.shake(1, 5);
                }
                if (frameIndex < MapData.cellCount(currentAnim, action) - 1) {
                    frameIndex++;
                    // Action 7 moves 3 px per frame over its last 6 frames; for example, with 12
                    // cells that is frames 6 to 11. Actions 3 and 4 move 2 px per frame, and
                    // actions 5 and 6 stay in place.
                    if (action == 7 && frameIndex > MapData.cellCount(currentAnim, action) - 7) {
                        moveBy(3);
                    } else if (action < 5) {
                        moveBy(2);
                    }
                    if (!comboQueued && !diving && action != 7) {
                        tryAttack(true, config);
                    } else if (!comboQueued && !diving && action != 7 && frameIndex == MapData.cellCount(currentAnim, action) - 1
                            && xj.fm.screen.GameScreen.isKeyHeld(16384, false) && !diving && !casting) {
                        setAction((byte) 3);
                        comboQueued = true;
                    }
                } else if (comboQueued && !diving) {
                    byte next;
                    if (action >= 7) {
                        next = 3;
                    } else {
                        next = (byte) (action + 1);
                    }
                    action = next;
                    frameIndex = 0;
                    comboQueued = false;
                    diving = false;
                } else {
                    setAction((byte) 1);
                }
                stickToGround();
                break;
            case 8:
                // The dive wind-up plays once, then hands over to the fall pose of action 11 at
                // zero speed.
                if (frameIndex < MapData.cellCount(currentAnim, action) - 1) {
                    frameIndex++;
                    break;
                }
                frameIndex = 0;
                action = 11;
                frameIndex = 1;
                velocityY = 0;
                break;
            case 9:
                if (frameIndex == 0) {
                    // dropDistance was measured from dropStartY, so subtracting what the hero has
                    // moved since keeps the landing point. The drop is covered a quarter of the
                    // distance per frame, for example 30 px steps for 120 px, and checkHit
                    // pushes back on contact.
                    dropDistance -= offsetY - dropStartY;
                }
                if (frameIndex < MapData.cellCount(currentAnim, action) - 3) {
                    offsetY += dropDistance / 4;
                    setHitBox(currentFrame.x, offsetY, currentFrame.width, RoleBase.UNIT_H);
                    int push = checkHit(hitBox, (byte) 0);
                    offsetY += push;
                    frameIndex++;
                    break;
                }
                // The frames after the descent only shake the map, once per update.
                if (frameIndex < MapData.cellCount(currentAnim, action) - 1) {
                    frameIndex++;
                    MapRenderer.shake(1, 5);
                }
                if (frameIndex >= MapData.cellCount(currentAnim, action) - 1) {
                    setAction((byte) 1);
                    diving = false;
                    frameIndex = 0;
                    diveUsed = 0;
                    // The pound is the way down from a hook, so it also ends the hang, which
                    // otherwise keeps applyVelocity from moving any later jump or fall.
                    hanging = false;
                    dashCooldown = 10;
                }
                break;
            case 10:
                // Action 10 lifts the hero 16 px per frame. At the end, releaseHook sets hooked so
                // the same hook is not caught again at once, and drops into action 11.
                if (frameIndex < MapData.cellCount(currentAnim, action) - 1) {
                    frameIndex++;
                    offsetY -= 16;
                } else {
                    releaseHook();
                }
                checkCollisions();
                break;
            case 11:
                // During a sideways jump, a UNIT_W drift applies when no steering key acted,
                // except on landing frame 3.
                if (!movingJump) {
                    handleAirInput(config);
                } else if (!handleAirInput(config) && frameIndex != 3) {
                    moveBy(RoleBase.UNIT_W);
                }
                checkCollisions();
                // Frame 3 is the landing pose. With no input, the hero waits until landTicks
                // passes 3, then stands and clears both jump flags.
                if (frameIndex == 3) {
                    if (!handleLeftKey() && !handleRightKey() && !handleJumpKey() && !handleJumpSideways()) {
                        landTicks++;
                        if (landTicks > 3) {
                            landTicks = 0;
                            if (!handleLeftKey() && !handleRightKey() && !handleJumpKey() && !handleJumpSideways()) {
                                setAction((byte) 1);
                                movingJump = false;
                                canDoubleJump = false;
                            }
                        }
                    }
                    break;
                }
                // The double jump is allowed once per jump and only when no ceiling or hook caught
                // the hero: 1024 goes straight up, while 2 and 8 face right or left and drift.
                if (canDoubleJump && !checkCollisions()) {
                    boolean jumped;
                    if (xj.fm.screen.GameScreen.isKeyHeld(1024, false)) {
                        movingJump = false;
                        startDoubleJump((byte) -15);
                        jumped = true;
                    } else if (xj.fm.screen.GameScreen.isKeyHeld(2, false)) {
                        movingJump = true;
                        setFacingRight();
                        startDoubleJump((byte) -15);
                        jumped = true;
                    } else if (xj.fm.screen.GameScreen.isKeyHeld(8, false)) {
                        movingJump = true;
                        setFacingLeft();
                        startDoubleJump((byte) -15);
                        jumped = true;
                    } else {
                        jumped = false;
                    }
                    if (jumped) {
                        break;
                    }
                }
                // On landing, all air flags reset and the pose steps toward frame 3.
                if (applyVelocity()) {
                    floating = false;
                    diving = false;
                    diveUsed = 0;
                    movingJump = false;
                    canDoubleJump = false;
                    landTicks = 0;
                    if (frameIndex < 3) {
                        frameIndex++;
                    } else {
                        frameIndex = 3;
                    }
                    break;
                }
                // The pose follows speed: frame 0 while rising and frame 1 while falling. Gravity
                // adds 5 per update, capped at 14. A jump started at -25 rises 25+20+15+10+5 = 75
                // px before falling.
                if (action == 11) {
                    if (velocityY < 0) {
                        frameIndex = 0;
                    } else if (velocityY > 0) {
                        frameIndex = 1;
                    } else if (frameIndex < 3) {
                        frameIndex++;
                    }
                    velocityY += 5;
                    if (velocityY > 14) {
                        velocityY = 14;
                    }
                }
                break;
            case 12:
                // Key 2048 measures the drop and starts the pound, the same steps as in
                // handleAirInput.
                if (xj.fm.screen.GameScreen.isKeyHeld(2, false)) {
                    setFacingRight();
                } else if (xj.fm.screen.GameScreen.isKeyHeld(2048, false)) {
                    xj.fm.screen.GameScreen.clearInput();
                    if (frameIndex != 0) {
                        frameIndex = 0;
                    }
                    dropDistance = velocityY;
                    boolean blocked = false;
                    dropStartY = offsetY;
                    // measure how far the hero can drop before hitting something
                    for (int step = 0; step < xj.fm.screen.GameScreen.screenHeight; step++) {
                        setHitBox(currentFrame.x, offsetY + dropDistance, currentFrame.width, RoleBase.UNIT_H);
                        for (int b = 0; b < MapRenderer.solidSprites.length; b++) {
                            if (checkHit(hitBox, (byte) 0) != 0) {
                                blocked = true;
                            }
                        }
                        if (!blocked) {
                            dropDistance++;
                        }
                    }
                    setAction((byte) 9);
                } else if (xj.fm.screen.GameScreen.isKeyHeld(8, false)) {
                    setFacingLeft();
                } else if (xj.fm.screen.GameScreen.isKeyHeld(16384, false) && diveUsed == 0) {
                    diveUsed = 1;
                    tryDive();
                } else if (!xj.fm.screen.GameScreen.isKeyPressed(4096, false) && !xj.fm.screen.GameScreen.isKeyHeld(4096, false)) {
                    if (!xj.fm.screen.GameScreen.isKeyPressed(8192, false) && !xj.fm.screen.GameScreen.isKeyHeld(8192, false)) {
                        if (movingJump && !checkCollisions()) {
                            moveBy(RoleBase.UNIT_W);
                        }
                    } else {
                        setFacingLeft();
                        movingJump = false;
                        if (!checkCollisions()) {
                            moveBy(RoleBase.UNIT_W);
                        }
                    }
                } else {
                    setFacingRight();
                    movingJump = false;
                    if (!checkCollisions()) {
                        moveBy(RoleBase.UNIT_W);
                    }
                }
                // A ceiling touched on frame 1 cancels the double jump into a fall.
                short ceilingCount = (short) MapRenderer.ceilingSprites.length;
                for (short c = 0; c < ceilingCount; c++) {
                    if (DrawUtil.intersects(currentFrame, MapRenderer.ceilingSprites[c]) && frameIndex == 1) {
                        startFalling();
                        break actions;
                    }
                }
                // The double jump rises with gravity 2. Started at -15, it climbs 15+13+...+1 = 64
                // px over 8 updates. Once speed reaches zero or above, it becomes the fall pose of
                // action 11.
                if (action == 12) {
                    advanceFrame(1);
                    applyVelocity();
                    hooked = false;
                    if (velocityY < 0) {
                        checkCollisions();
                    } else if (velocityY >= 0) {
                        action = 11;
                        frameIndex = 1;
                        break;
                    }
                    velocityY += 2;
                    if (velocityY > 16) {
                        velocityY = 16;
                    }
                }
                break;
            case 13:
                // With a stun of S (2 or more), this branch lowers state to S-1 on the next
                // update and the end of update lowers it to S-2. The update after that returns to
                // action 0. The rest of the count only makes onHit ignore further hits.
                if (state > stunStart - 1) {
                    state--;
                    break;
                }
                setAction((byte) 0);
                break;
            case 15:
                // The strike effect is made on first use and kept afterwards. Each update passes
                // it skill 0's damage.
                if (strikeEffects == null) {
                    strikeEffects = new SkillEffect[1];
                }
                if (strikeEffects[0] == null) {
                    strikeEffects[0] = new SkillEffect((byte) 11);
                }
                // The strike plays once, then the hero stands.
                if (frameIndex < MapData.cellCount(currentAnim, action) - 1) {
                    frameIndex++;
                } else {
                    frameIndex = 0;
                    setAction((byte) 1);
                }
                if (boltFrame < MapData.cellCount(boltAnim, 0) - 1) {
                    boltFrame++;
                } else {
                    boltFrame = 0;
                }
                if (strikeEffects[0] != null) {
                    strikeEffects[0].update(this, calcDamageBase((byte) 0), (byte) 1, this, config);
                }
                break;
            case 16:
                if (spinEffects == null) {
                    spinEffects = new SkillEffect[1];
                }
                if (spinEffects[0] == null) {
                    spinEffects[0] = new SkillEffect((byte) 12);
                }
                // The first pass plays action 16 of mainAnim; the loop then runs on spinAnim, with
                // spinRow as the row. Each finished loop charges consumeMana(2). The spin ends
                // when a charge fails or after 20 loops, and the 20th loop is still charged
                // because the charge is tested first.
                if (currentAnim == mainAnim) {
                    if (frameIndex < MapData.cellCount(currentAnim, action) - 1) {
                        frameIndex++;
                        break;
                    }
                    frameIndex = 0;
                    currentAnim = spinAnim;
                    spinRow = 0;
                    break;
                }
                // Holding the key for the current facing moves the spin 8 px per frame.
                if (currentAnim == spinAnim) {
                    if (flipped && (xj.fm.screen.GameScreen.isKeyHeld(4096, false) || xj.fm.screen.GameScreen.isKeyPressed(4096, false))
                            || !flipped && (xj.fm.screen.GameScreen.isKeyHeld(8192, false) || xj.fm.screen.GameScreen.isKeyPressed(8192, false))) {
                        moveBy(8);
                    }
                    if (frameIndex < MapData.cellCount(currentAnim, spinRow) - 1) {
                        frameIndex++;
                        // This marks the spin, so an action change during the loop restores
                        // mainAnim and still counts the cast.
                        lastSkillAction = 16;
                        break;
                    }
                    spinCount++;
                    frameIndex = 0;
                    // With skill 1 at level 1, each further loop costs 21 mp, because (L*20 +
                    // L)*((L+12)/10) gives 21.
                    if (consumeMana((byte) 2) && spinCount < 20) {
                        break;
                    }
                    currentAnim = mainAnim;
                    setAction((byte) 1);
                    lastSkillAction = 0;
                    spinCount = 0;
                    skillExp[1]++;
                    if (skillExp[1] >= (skillLevel[1] * skillLevel[1] << 1) + skillLevel[1] * 3) {
                        if (skillLevel[1] < maxSkillLevel[1]) {
                            skillLevel[1]++;
                        } else {
                            skillLevel[1] = maxSkillLevel[1];
                        }
                        skillExp[1] = 0;
                    }
                }
                break;
            case 17:
                // The step-back moves 16 px against the facing per frame, then the hero stands.
                if (frameIndex < MapData.cellCount(currentAnim, action) - 1) {
                    frameIndex++;
                    moveBy(-16);
                    break;
                }
                setAction((byte) 1);
                break;
            case 18:
                // Each update in this action shakes the map, resets cloudTicks and clears
                // skillType.
                MapRenderer.shake(3, 6);
                cloudActive = true;
                cloudTicks = 0;
                skillType = -1;
                if (cloudImage == null) {
                    cloudImage = DrawUtil.loadImage("/main/yun.png");
                }
                if (cloudEffects == null) {
                    cloudEffects = new SkillEffect[1];
                }
                if (cloudEffects[0] == null) {
                    cloudEffects[0] = new SkillEffect((byte) 14);
                }
                // The cloud effect is started only once, at a fixed position, and stays running
                // until SkillEffect clears active.
                if (!cloudEffects[0].active) {
                    cloudEffects[0].active = true;
                    cloudEffects[0].setState((byte) 0);
                    cloudEffects[0].setPosition((short) 76, (short) 256);
                }
                // Frames advance every other update. After three full loops, the saved position
                // returns, clearCloud drops the effect and image, and the hero stands.
                if (xj.fm.screen.GameScreen.frameCounter % 2 == 0) {
                    if (frameIndex < MapData.cellCount(currentAnim, action) - 1) {
                        frameIndex++;
                        break;
                    }
                    frameIndex = 0;
                    cloudCycles++;
                    if (cloudCycles > 2) {
                        cloudCycles = 0;
                        setOffset(savedX, savedY);
                        clearCloud();
                        setAction((byte) 1);
                    }
                }
                break;
            case 19:
                if (thunderEffects == null) {
                    thunderEffects = new SkillEffect[1];
                }
                if (thunderEffects[0] == null) {
                    thunderEffects[0] = new SkillEffect((byte) 13);
                }
                // The thunder animation advances every other update and plays one loop before the
                // saved position is restored.
                if (xj.fm.screen.GameScreen.frameCounter % 2 == 0) {
                    if (frameIndex < MapData.cellCount(currentAnim, action) - 1) {
                        frameIndex++;
                        break;
                    }
                    frameIndex = 0;
                    setOffset(savedX, savedY);
                    setAction((byte) 1);
                }
                break;
            default:
                break;
        }
        // This second switch runs the skill effects after the action's own step. Damage comes from
        // calcDamageBase: skill 1 for the spin, 3 for the cloud and 2 for the thunder.
        switch (action) {
            case 16:
                // During the spin, 4096 sets flipped and 8192 clears it, and both pick row 1. Idle
                // input returns to row 0.
                if (xj.fm.screen.GameScreen.isKeyHeld(4096, false)) {
                    spinRow = 1;
                    flipped = flipped ? flipped : !flipped;
                    direction = flipped ? (byte) 1 : (byte) 2;
                } else if (xj.fm.screen.GameScreen.isKeyHeld(8192, false)) {
                    spinRow = 1;
                    flipped = flipped ? !flipped : flipped;
                    direction = flipped ? (byte) 1 : (byte) 2;
                } else if (xj.fm.screen.GameScreen.isIdle(false)) {
                    spinRow = 0;
                }
                if (spinEffects[0] != null) {
                    spinEffects[0].update(this, calcDamageBase((byte) 1), (byte) 1, this, config);
                }
                break;
            case 18:
                if (cloudEffects != null && cloudEffects.length > 0) {
                    cloudEffects[0].update(this, calcDamageBase((byte) 3), (byte) 1, this, config);
                    // The overlay that GameScreen holds open for the cloud closes once the cloud
                    // effect has gone inactive.
                    if (isCloudIdle() && GameScreen.instance.awaitingCloud) {
                        GameScreen.instance.closeOverlay();
                    }
                }
                break;
            case 19:
                if (thunderEffects[0] != null) {
                    thunderEffects[0].update(this, calcDamageBase((byte) 2), (byte) 1, this, config);
                }
                break;
            default:
                break;
        }
        // casting animation finished: start the chosen skill
        if (casting) {
            if (castFrame < MapData.cellCount(castAnim, 0) - 1) {
                castFrame++;
                castDone = false;
            } else {
                // The cast lasts one loop of castAnim row 0, one frame per update.
                castFrame = 0;
                castDone = true;
                casting = false;
                if (castDone) {
                    // Skills 2 and 3 save the world position and move the hero to the screen
                    // centre. getBaseFrame and draw then treat the offset as screen coordinates.
                    switch (skillType) {
                        case 0:
                            setAction((byte) 15);
                            MapRenderer.shake(1, 5);
                            break;
                        case 1:
                            setAction((byte) 16);
                            break;
                        case 2:
                            savedX = offsetX;
                            savedY = offsetY;
                            setOffset((short) (xj.fm.screen.GameScreen.screenWidth >> 1), (short) (xj.fm.screen.GameScreen.screenHeight >> 1));
                            setAction((byte) 19);
                            break;
                        case 3:
                            savedX = offsetX;
                            savedY = offsetY;
                            setOffset((short) (xj.fm.screen.GameScreen.screenWidth >> 1), (short) (xj.fm.screen.GameScreen.screenHeight >> 1));
                            setAction((byte) 18);
                            break;
                        default:
                            break;
                    }
                }
            }
        }
        // below 30% health: use a healing item
        if (hp < maxHp * 30 / 100 && hp > 0) {
            Item smallHpPotion;
            if ((smallHpPotion = findItem(0)) != null && smallHpPotion.count > 0) {
                Item.applyEffect(smallHpPotion, this);
                Item.consume(this, smallHpPotion);
                GameScreen.instance.setTitle("使用 " + ItemRegistry.findItem(0).title);
                GameScreen.instance.showSlide(0, (byte) 0);
            } else {
                Item mediumHpPotion;
                if ((mediumHpPotion = findItem(1)) != null && mediumHpPotion.count > 0) {
                    Item.applyEffect(mediumHpPotion, this);
                    Item.consume(this, mediumHpPotion);
                    GameScreen.instance.setTitle("使用 " + ItemRegistry.findItem(1).title);
                    GameScreen.instance.showSlide(1, (byte) 0);
                } else {
                    Item largeHpPotion;
                    if ((largeHpPotion = findItem(2)) != null && largeHpPotion.count > 0) {
                        Item.applyEffect(largeHpPotion, this);
                        Item.consume(this, largeHpPotion);
                        GameScreen.instance.setTitle("使用 " + ItemRegistry.findItem(2).title);
                        GameScreen.instance.showSlide(2, (byte) 0);
                    }
                }
            }
        }
        // This runs every update, so low mana uses a potion even without a skill cast.
        autoRestoreMana();
        if (action != 7) {
            powerStrike = false;
        }
        // Each skill's counter ticks every 3, 15, 10 or 20 updates of frameCounter. It becomes
        // ready on the 23rd tick, for example after about 69 updates for skill 0 and about 460 for
        // skill 3.
        if (!skillReady[0] && xj.fm.screen.GameScreen.frameCounter % 3 == 0) {
            if (skillCooldown[0] < 22) {
                skillCooldown[0]++;
            } else {
                skillReady[0] = true;
                skillCooldown[0] = 0;
            }
        }
        if (!skillReady[1] && xj.fm.screen.GameScreen.frameCounter % 15 == 0) {
            if (skillCooldown[1] < 22) {
                skillCooldown[1]++;
            } else {
                skillReady[1] = true;
                skillCooldown[1] = 0;
            }
        }
        if (!skillReady[2] && xj.fm.screen.GameScreen.frameCounter % 10 == 0) {
            if (skillCooldown[2] < 22) {
                skillCooldown[2]++;
            } else {
                skillReady[2] = true;
                skillCooldown[2] = 0;
            }
        }
        if (!skillReady[3] && xj.fm.screen.GameScreen.frameCounter % 20 == 0) {
            if (skillCooldown[3] < 22) {
                skillCooldown[3]++;
            } else {
                skillReady[3] = true;
                skillCooldown[3] = 0;
            }
        }
        // fell below the map
        if (offsetY > MapRenderer.mapHeight + currentFrame.height) {
            // Falling off the map empties hp. Unlike a fatal hit, it flags respawnAtSpawn.
            offsetY = 0;
            startDeath();
        }
        // state is the stun counter. It falls by one each update; onHit ignores hits while it is
        // above zero, and case 13 reads it.
        state = state > 0 ? (byte) (state - 1) : state;
    }

    /**
     * The hit is ignored in the hurt action, while casting, while state runs, while
     * invincible, during the death countdown, and in actions 18 and 19. It also needs attackRect
     * to overlap the current frame.
     */
    public final void onHit(RoleBase attacker, FrameRect attackRect, FrameRect sourceRect, int damage, byte stun) {
        if (action != 13 && !casting) {
            if (state > 0) {
                return;
            }
            if (invincibleTimer <= 0 && deathTimer <= 0 && action != 18 && action != 19) {
                if (DrawUtil.intersects(attackRect, currentFrame)) {
                    boolean critical = false;
                    // Only an attacker of kind 3, cast to Enemy, can roll a critical, which
                    // doubles the damage.
                    if (attacker != null && attacker.kind == 3 && ((Enemy) attacker).rollCritical()) {
                        critical = true;
                        damage <<= 1;
                    }
                    int dealt = damage;
                    // A hit always removes at least 1 hp; for example, damage -5 deals 1.
                    if (damage <= 0) {
                        dealt = 1;
                    }
                    byte side = DrawUtil.sideOf(sourceRect, currentFrame);
                    // Knockback walks the hero away from the source side, except during the skill
                    // actions.
                    if (action != 16 && action != 15 && action != 18 && action != 19) {
                        if (side == 0) {
                            moveLeft();
                        } else if (side == 1) {
                            moveRight();
                        }
                    }
                    hp -= dealt;
                    if (hp <= 0) {
                        hp = 0;
                        // When no revive applies, the 3-update death countdown starts along with
                        // the 240 ms frame delay, and respawnAtSpawn stays false.
                        if (!tryRevive()) {
                            respawnAtSpawn = false;
                            deathTimer = 3;
                            xj.fm.screen.GameScreen.frameDelayMs = 240;
                        } else {
                            respawn();
                        }
                    }
                    // These effects add a hit spark at the overlap point and a damage number. A
                    // critical uses type 2, raised by a random amount, plus a screen effect.
                    int[] center = DrawUtil.hitPoint(attackRect, currentFrame);
                    Effect.add(new Effect((byte) 6, (short) center[0], (short) center[1], false));
                    Effect.add(new Effect(critical ? (byte) 2 : (byte) 1, (short) center[0],
                            (short) (center[1] + (critical ? 0 - DrawUtil.randomInt(8) : 0)), dealt, false));
                    if (critical && action != 18) {
                        Effect.add(new Effect((byte) 13, (short) 0, (short) 0, false));
                    }
                    if (attacker != null) {
                        // This clears the attacker's readied critical, so its next rollCritical
                        // rolls again.
                        attacker.critReady = false;
                    }
                    state = stun;
                    // stunStart keeps the stun length that case 13 counts against.
                    stunStart = state;
                    if (action != 16 && action != 19 && action != 15 && action != 18) {
                        setAction((byte) 13);
                    }
                }
            }
        }
    }

    /**
     * Empties hp at once. Without a revive, the 3-update death countdown starts along with the
     * fade and respawnAtSpawn is flagged, as for a fall off the map.
     */
    public final void startDeath() {
        hp = 0;
        if (!tryRevive()) {
            respawnAtSpawn = true;
            deathTimer = 3;
            xj.fm.screen.GameScreen.frameDelayMs = 240;
        } else {
            respawn();
        }
    }

    /**
     * Item 6 revives in scenes above 3. Scenes 3 and below revive for free. The item path calls
     * respawn before it sets respawnAtSpawn, so that inner call keeps the earlier flag, and the
     * caller's own respawn call then moves the hero to the spawn point.
     */
    public final boolean tryRevive() {
        Item reviveItem;
        if ((reviveItem = findItem(6)) != null && reviveItem.count > 0 && xj.fm.level.Level.sceneId > 3) {
            Item.applyEffect(reviveItem, this);
            Item.consume(this, reviveItem);
            GameScreen.instance.setTitle("使用 " + ItemRegistry.findItem(6).title);
            GameScreen.instance.showSlide(6, (byte) 2);
            respawn();
            respawnAtSpawn = true;
            return true;
        }
        if (xj.fm.level.Level.sceneId <= 3) {
            respawn();
            respawnAtSpawn = true;
            return true;
        }
        return false;
    }

    public final boolean isDefeated() {
        return defeated;
    }

    /**
     * hp is refilled and the hero gets 60 updates of invincibility, during which draw skips one
     * update in three. Only with respawnAtSpawn does the hero move to the point given to setSpawn
     * and the camera reset.
     */
    public final void respawn() {
        hp = maxHp;
        defeated = false;
        invincibleTimer = 60;
        if (respawnAtSpawn) {
            setOffset(spawnX, spawnY);
            setDirection((byte) 2);
            MapRenderer.updateCamera();
        }
        setAction((byte) 1);
    }

    /**
     * This rebuilds currentFrame from the current animation, action, frame and facing, and places
     * it in world coordinates.
     */
    private void updateFrame() {
        currentFrame = MapData.getFrameBox(currentAnim, action, frameIndex, flipped, false);
        currentFrame.setPosition(offsetX + currentFrame.x, offsetY + currentFrame.y);
    }

    /**
     * This probes UNIT_H below the hero on every update. No collision starts a fall, except
     * during the dive wind-up (action 8); a collision's push sets offsetY onto the surface.
     */
    private void stickToGround() {
        offsetY += RoleBase.UNIT_H;
        setHitBox(currentFrame.x, offsetY, currentFrame.width, RoleBase.UNIT_H);
        int push;
        if ((push = checkHit(hitBox, (byte) 0)) == 0 && action != 8) {
            startFalling();
            return;
        }
        offsetY += push;
    }

    /**
     * This enters the fall pose (action 11, frame 1) at zero speed, so gravity starts from rest.
     */
    private void startFalling() {
        action = 11;
        frameIndex = 1;
        velocityY = 0;
    }

    /**
     * This leaves a hook. hooked stops an immediate re-catch, clearing hanging lets applyVelocity
     * move again, and the hero falls.
     */
    public final void releaseHook() {
        hooked = true;
        hanging = false;
        setAction((byte) 11);
    }

    /**
     * The cost is charged, after one mana potion if mp falls short, and false is returned if mp is
     * still too low. Cases 0 and 1 leave only the switch, so both then pay the skillLevel[0] * 18
     * charge after it. Cases 2 and 3 leave the whole block. In case 0, a shortfall at that second
     * charge returns false after the first cost has been taken.
     */
    private boolean consumeMana(byte skill) {
        charge: {
            switch (skill) {
                case 0:
                    if (mp < skillLevel[3] * 100 * ((skillLevel[3] + 5) / 5)) {
                        useManaPotion();
                        if (mp < skillLevel[3] * 100 * ((skillLevel[3] + 5) / 5)) {
                            return false;
                        }
                        mp -= skillLevel[3] * 100 * ((skillLevel[3] + 5) / 5);
                        break;
                    }
                    mp -= skillLevel[3] * 100 * ((skillLevel[3] + 5) / 5);
                    break;
                case 1:
                    break;
                case 2:
                    if (mp < (skillLevel[1] * 20 + skillLevel[1]) * ((skillLevel[1] + 12) / 10)) {
                        useManaPotion();
                        if (mp < (skillLevel[1] * 20 + skillLevel[1]) * ((skillLevel[1] + 12) / 10)) {
                            return false;
                        }
                        mp -= (skillLevel[1] * 20 + skillLevel[1]) * ((skillLevel[1] + 12) / 10);
                        break charge;
                    }
                    mp -= (skillLevel[1] * 20 + skillLevel[1]) * ((skillLevel[1] + 12) / 10);
                    break charge;
                case 3:
                    if (mp < skillLevel[2] * 65 + (skillLevel[2] + 12) / 10) {
                        useManaPotion();
                        if (mp < skillLevel[2] * 65 + (skillLevel[2] + 12) / 10) {
                            return false;
                        }
                        mp -= skillLevel[2] * 65 + (skillLevel[2] + 12) / 10;
                        break charge;
                    }
                    mp -= skillLevel[2] * 65 + (skillLevel[2] + 12) / 10;
                    break charge;
                default:
                    break charge;
            }
            if (mp < skillLevel[0] * 18) {
                useManaPotion();
                if (mp < skillLevel[0] * 18) {
                    return false;
                }
                mp -= skillLevel[0] * 18;
            } else {
                mp -= skillLevel[0] * 18;
            }
        }
        // This runs after the charge, so falling under 30% of maxMp uses an item at once. If mp
        // is still zero or below after that, the call returns false even though the cost has
        // already been taken.
        autoRestoreMana();
        if (mp <= 0) {
            mp = 0;
            return false;
        }
        return true;
    }

    /**
     * Below 30% of maxMp (for example under 60 of 200), one of items 3, 4 or 5 is used, the first
     * available in that order.
     */
    private boolean autoRestoreMana() {
        if (mp < maxMp * 30 / 100) {
            return useManaPotion();
        }
        return false;
    }

    /**
     * This uses the first available of items 3, 4 and 5, one per call, and returns whether one was
     * used.
     */
    private boolean useManaPotion() {
        Item smallMpPotion;
        if ((smallMpPotion = findItem(3)) != null && smallMpPotion.count > 0) {
            Item.applyEffect(smallMpPotion, this);
            Item.consume(this, smallMpPotion);
            GameScreen.instance.setTitle("使用 " + ItemRegistry.findItem(3).title);
            GameScreen.instance.showSlide(3, (byte) 0);
            return true;
        }
        Item mediumMpPotion;
        if ((mediumMpPotion = findItem(4)) != null && mediumMpPotion.count > 0) {
            Item.applyEffect(mediumMpPotion, this);
            Item.consume(this, mediumMpPotion);
            GameScreen.instance.setTitle("使用 " + ItemRegistry.findItem(4).title);
            GameScreen.instance.showSlide(4, (byte) 0);
            return true;
        }
        Item largeMpPotion;
        if ((largeMpPotion = findItem(5)) != null && largeMpPotion.count > 0) {
            Item.applyEffect(largeMpPotion, this);
            Item.consume(this, largeMpPotion);
            GameScreen.instance.setTitle("使用 " + ItemRegistry.findItem(5).title);
            GameScreen.instance.showSlide(5, (byte) 0);
            return true;
        }
        return false;
    }

    /**
     * This reports true when there is no cloud effect array, for example after clearCloud, or when
     * its effect is inactive.
     */
    private boolean isCloudIdle() {
        if (cloudEffects != null && cloudEffects.length > 0) {
            boolean idle = true;
            if (cloudEffects[0].active) {
                idle = false;
            }
            return idle;
        }
        return true;
    }

    // zone types 2 and 6 push the hero sideways
    private boolean applyHorizontalZone() {
        // Without MapSprite.shakeReverse, type 2 moves the hero 1 px toward lower x whichever way it
        // faces: moveBy subtracts while flipped, and direction 1 goes with flipped. Type 6 moves
        // it 1 px toward higher x. reversed swaps the two.
        if (MapRenderer.platformCodes != null && RoleBase.platformIndex != -1 && MapRenderer.platformCodes[RoleBase.platformIndex] == 2) {
            if (MapSprite.shakeReverse) {
                if (direction == 1) {
                    moveBy(-1);
                } else {
                    moveBy(1);
                }
            } else if (direction == 2) {
                moveBy(-1);
            } else {
                moveBy(1);
            }
            return true;
        }
        if (MapRenderer.platformCodes != null && RoleBase.platformIndex != -1 && MapRenderer.platformCodes[RoleBase.platformIndex] == 6) {
            if (MapSprite.shakeReverse) {
                if (direction == 1) {
                    moveBy(1);
                } else {
                    moveBy(-1);
                }
            } else if (direction == 2) {
                moveBy(1);
            } else {
                moveBy(-1);
            }
            return true;
        }
        // This clears platformIndex whenever the zone is not type 2 or 6, vertical types included. A
        // later applyVerticalZone in the same update then finds no zone.
        RoleBase.platformIndex = -1;
        return false;
    }

    // zone types 3 and 7 push the hero vertically
    private boolean applyVerticalZone() {
        // Zone 3 lowers offsetY by 1 and zone 7 raises it by 1; shakeReverse swaps the two.
        if (MapRenderer.platformCodes != null && RoleBase.platformIndex != -1 && MapRenderer.platformCodes[RoleBase.platformIndex] == 3) {
            if (MapSprite.shakeReverse) {
                offsetY++;
            } else {
                offsetY--;
            }
            return true;
        }
        if (MapRenderer.platformCodes != null && RoleBase.platformIndex != -1 && MapRenderer.platformCodes[RoleBase.platformIndex] == 7) {
            if (MapSprite.shakeReverse) {
                offsetY--;
            } else {
                offsetY++;
            }
            return true;
        }
        // This clears platformIndex whenever the zone is not type 3 or 7. moveBy calls this, so after
        // a horizontal push the zone is gone for the rest of the update.
        RoleBase.platformIndex = -1;
        return false;
    }

    /**
     * Input is handled in order: dive, ground pound, then steering. Steering turns the hero, moves
     * UNIT_W except on landing frame 3, and ends movingJump drift. The method returns false
     * when no key applies.
     */
    private boolean handleAirInput(GameConfig config) {
        if (xj.fm.screen.GameScreen.isKeyHeld(16384, false) && diveUsed == 0) {
            diveUsed = 1;
            tryDive();
            return true;
        }
        if (xj.fm.screen.GameScreen.isKeyHeld(2048, false)) {
            xj.fm.screen.GameScreen.clearInput();
            if (frameIndex != 0) {
                frameIndex = 0;
            }
            dropDistance = velocityY;
            boolean blocked = false;
            dropStartY = offsetY;
            // dropDistance starts at velocityY and grows one pixel per step until the probe strip
            // below hits something, for at most screenHeight steps.
            for (int step = 0; step < xj.fm.screen.GameScreen.screenHeight; step++) {
                setHitBox(currentFrame.x, offsetY + dropDistance, currentFrame.width, RoleBase.UNIT_H);
                for (int b = 0; b < MapRenderer.solidSprites.length; b++) {
                    if (checkHit(hitBox, (byte) 0) != 0) {
                        blocked = true;
                    }
                }
                if (!blocked) {
                    dropDistance++;
                }
            }
            setAction((byte) 9);
            return true;
        }
        if (!xj.fm.screen.GameScreen.isKeyPressed(4096, false) && !xj.fm.screen.GameScreen.isKeyHeld(4096, false)) {
            if (!xj.fm.screen.GameScreen.isKeyPressed(8192, false) && !xj.fm.screen.GameScreen.isKeyHeld(8192, false)) {
                return false;
            }
            setFacingLeft();
            if (frameIndex != 3) {
                moveBy(RoleBase.UNIT_W);
            }
            movingJump = false;
            return true;
        }
        setFacingRight();
        if (frameIndex != 3) {
            moveBy(RoleBase.UNIT_W);
        }
        movingJump = false;
        return true;
    }

    /**
     * A dive starts only when hitBox overlaps no block or obstacle and the hero is not on
     * landing frame 3.
     */
    private void tryDive() {
        boolean blocked = false;
        for (short s = 0; s < MapRenderer.solidSprites.length; s++) {
            if (blocked = DrawUtil.intersects(hitBox, MapRenderer.solidSprites[s])) {
                return;
            }
        }
        if (MapRenderer.platformSprites != null) {
            for (short s = 0; s < MapRenderer.platformSprites.length; s++) {
                if (blocked = DrawUtil.intersects(hitBox, MapRenderer.platformSprites[s])) {
                    return;
                }
            }
        }
        if (frameIndex != 3 && !blocked) {
            diving = true;
            movingJump = false;
            action = 8;
            frameIndex = 0;
            // Resetting the shared frameCounter also shifts every modulo-based timer, such as
            // cooldown ticks and advanceFrame.
            xj.fm.screen.GameScreen.frameCounter = 0;
        }
    }

    /**
     * A held 16384 always passes, even while casting; a single press passes only when not casting.
     * In a combo, the call just queues the next action. Otherwise it starts action 3 with nothing
     * queued.
     */
    private boolean tryAttack(boolean combo, GameConfig config) {
        if (!xj.fm.screen.GameScreen.isKeyHeld(16384, false) && (!xj.fm.screen.GameScreen.isKeyPressed(16384, false) || casting)) {
            return false;
        }
        if (combo) {
            comboQueued = true;
            return true;
        }
        setAction((byte) 3);
        comboQueued = false;
        return true;
    }

    /**
     * Outside state 47 this returns true without moving, which ends the caller's input chain. Key
     * 4096 calls moveLeft unless casting.
     */
    private boolean handleLeftKey() {
        if (GameScreen.state == 47) {
            if ((!xj.fm.screen.GameScreen.isKeyHeld(4096, false) || casting) && !xj.fm.screen.GameScreen.isKeyPressed(4096, false)) {
                return false;
            }
            if (!casting) {
                moveLeft();
            }
        }
        return true;
    }

    /**
     * Outside state 47 this also returns true. Key 8192 calls moveRight unless casting.
     */
    private boolean handleRightKey() {
        if (GameScreen.state == 47) {
            if (!xj.fm.screen.GameScreen.isKeyHeld(8192, false) && !xj.fm.screen.GameScreen.isKeyPressed(8192, false)) {
                return false;
            }
            if (!casting) {
                moveRight();
            }
        }
        return true;
    }

    /**
     * Key 2 faces right and key 8 faces left. Both start a -25 jump with movingJump set, so the
     * hero keeps drifting in the air.
     */
    private boolean handleJumpSideways() {
        if (GameScreen.state == 47) {
            if (xj.fm.screen.GameScreen.isKeyHeld(2, false) && !casting) {
                setFacingRight();
                startJump((byte) -25);
                movingJump = true;
                return true;
            }
            if (xj.fm.screen.GameScreen.isKeyHeld(8, false) && !casting) {
                setFacingLeft();
                startJump((byte) -25);
                movingJump = true;
                return true;
            }
        }
        return false;
    }

    private boolean handleJumpKey() {
        if (GameScreen.state == 47 && xj.fm.screen.GameScreen.isKeyHeld(1024, false) && !casting) {
            startJump((byte) -25);
            return true;
        }
        return false;
    }

    /**
     * Every ground jump resets the frame, grants one double jump and clears drift and landing
     * ticks. The callers set movingJump afterwards when they need it.
     */
    private void startJump(byte velocity) {
        frameIndex = 0;
        setAction((byte) 11);
        this.velocityY = velocity;
        canDoubleJump = true;
        movingJump = false;
        landTicks = 0;
    }

    /**
     * The double jump uses action 12, allows one more dive and spends canDoubleJump.
     */
    private void startDoubleJump(byte velocity) {
        setAction((byte) 12);
        diveUsed = 0;
        this.velocityY = velocity;
        landTicks = 0;
        canDoubleJump = false;
    }

    /**
     * A touched ceiling puts offsetY one frame height below the ceiling's bottom and returns true.
     * If not hooked, a hook within 60 px below its vertical centre catches the hero: it is centred
     * under the hook, 45 px below its bottom, and set hanging. At the top of the map the frame is
     * held at y 0.
     */
    private boolean checkCollisions() {
        short ceilingCount = (short) MapRenderer.ceilingSprites.length;
        for (short s = 0; s < ceilingCount; s++) {
            if (DrawUtil.intersects(currentFrame, MapRenderer.ceilingSprites[s])) {
                offsetY = (short) (MapRenderer.ceilingSprites[s].y + MapRenderer.ceilingSprites[s].height + currentFrame.height);
                updateFrame();
                return true;
            }
        }
        if (!hooked && MapRenderer.hookSprites != null) {
            short hookCount = (short) MapRenderer.hookSprites.length;
            for (short s = 0; s < hookCount; s++) {
                if (MapRenderer.hookSprites[s] != null && offsetY - 60 <= MapRenderer.hookSprites[s].y + (MapRenderer.hookSprites[s].height >> 1)) {
                    if (DrawUtil.intersects(currentFrame, MapRenderer.hookSprites[s])) {
                        hookIndex = (byte) s;
                        offsetX = (short) (MapRenderer.hookSprites[s].x + (MapRenderer.hookSprites[s].width >> 1));
                        offsetY = (short) (MapRenderer.hookSprites[s].y + MapRenderer.hookSprites[s].height + 45);
                        updateFrame();
                        hanging = true;
                        hooked = true;
                        return true;
                    }
                } else {
                    hookIndex = -1;
                }
            }
        }
        if (MapRenderer.scrollY <= 0 && currentFrame.y <= 0) {
            currentFrame.y = 0;
            offsetY = (short) (currentFrame.y + currentFrame.height);
            updateFrame();
        }
        return false;
    }

    // returns true once the hero lands on something
    private boolean applyVelocity() {
        if (floatTimer > 0) {
            floatTimer--;
        } else {
            floating = false;
        }
        int steps;
        // Falling takes two steps of velocityY per update and rising takes one. Collision is
        // tested only at zero or positive speed, so the hero passes up through blocks.
        if (velocityY >= 0 && action != 8) {
            steps = 2;
        } else {
            steps = 1;
        }
        if (!hanging) {
            for (byte b = 0; b < steps; b++) {
                offsetY += velocityY;
                if (velocityY >= 0) {
                    setHitBox(currentFrame.x, offsetY, currentFrame.width, RoleBase.UNIT_H);
                    int push = checkHit(hitBox, (byte) 0);
                    offsetY += push;
                    // A positive push stops the fall without counting as a landing. A negative
                    // push lands the hero, and it also clears hooked, so hooks work again.
                    if (push > 0) {
                        velocityY = 0;
                    } else if (push < 0) {
                        velocityY = 0;
                        hooked = false;
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * moveRight always clears flipped and moveLeft always sets it, both in the walking action.
     */
    public final void moveRight() {
        setAction((byte) 2);
        flipped = flipped ? !flipped : flipped;
        direction = flipped ? (byte) 1 : (byte) 2;
    }

    public final void moveLeft() {
        setAction((byte) 2);
        flipped = flipped ? flipped : !flipped;
        direction = flipped ? (byte) 1 : (byte) 2;
    }

    /**
     * A negative step moves against the facing. Auto-walking stops exactly at timer and calls
     * finishWalk; otherwise x stays 15 px inside both map edges. correctPosition runs before and
     * after, so its correction uses the current frame.
     */
    private void moveBy(int step) {
        correctPosition();
        if (flipped) {
            offsetX -= step;
            if (GameScreen.instance.walkTutorial) {
                GameScreen.instance.walkCounter[0] += step;
            }
            if (active) {
                if (offsetX < timer) {
                    offsetX = timer;
                    // Reaching the target x ends the scripted walk through finishWalk.
                    if (offsetX == timer) {
                        finishWalk();
                    }
                }
            } else {
                if (offsetX < 15) {
                    offsetX = 15;
                }
                if (offsetX > MapRenderer.mapWidth - 15) {
                    offsetX = (short) (MapRenderer.mapWidth - 15);
                }
            }
        } else {
            offsetX += step;
            if (GameScreen.instance.walkTutorial) {
                GameScreen.instance.walkCounter[1] += step;
            }
            if (active) {
                if (offsetX > timer) {
                    offsetX = timer;
                    if (offsetX == timer) {
                        finishWalk();
                    }
                }
            } else {
                if (offsetX < 15) {
                    offsetX = 15;
                }
                if (offsetX > MapRenderer.mapWidth - 15) {
                    offsetX = (short) (MapRenderer.mapWidth - 15);
                }
            }
        }
        applyVerticalZone();
        // The walk tutorial counts pixels walked each way and closes its menu once both reach 50.
        if (GameScreen.instance.walkTutorial && GameScreen.instance.walkCounter[0] >= 50 && GameScreen.instance.walkCounter[1] >= 50) {
            GameScreen.instance.closeMenu();
        }
        correctPosition();
    }

    /**
     * updateFrame runs first so that computeSideOffset measures the frame at the current x.
     */
    private void correctPosition() {
        updateFrame();
        int shift = computeSideOffset();
        offsetX += shift;
    }

    /**
     * This advances frameIndex on every interval-th frameCounter value and wraps to 0 after the
     * last cell.
     */
    private void advanceFrame(int interval) {
        if (xj.fm.screen.GameScreen.frameCounter % interval == 0) {
            if (frameIndex < MapData.cellCount(currentAnim, action) - 1) {
                frameIndex++;
                return;
            }
            frameIndex = 0;
        }
    }

    public final void draw(Graphics graphics) {
        if (!visible) {
            return;
        }
        // blink while invincible
        if (invincibleTimer % 3 <= 1 && !casting) {
            // The spin draws spinAnim's spinRow only when skillType is 1.
            if (action == 16) {
                switch (skillType) {
                    case 1:
                        DrawUtil.drawSprite(graphics, currentAnim, offsetX - MapRenderer.scrollX, offsetY - MapRenderer.scrollY, spinRow, frameIndex, flipped);
                        break;
                    default:
                        break;
                }
            } else if (action == 18) {
                // Actions 18 and 19 draw at the raw offset, which holds screen coordinates during
                // these skills.
                DrawUtil.drawSprite(graphics, currentAnim, offsetX, offsetY, action, frameIndex, flipped);
            } else if (action == 19) {
                DrawUtil.drawSprite(graphics, currentAnim, offsetX, offsetY, action, frameIndex, flipped);
                if (action == 19) {
                    // Each draw during the thunder adds three effects at random screen spots,
                    // placed in world coordinates by the scroll.
                    Effect.add(new Effect((byte) 3, (short) (DrawUtil.randomOffset(xj.fm.screen.GameScreen.screenWidth) + MapRenderer.scrollX),
                            (short) (DrawUtil.randomOffset(xj.fm.screen.GameScreen.screenHeight) + MapRenderer.scrollY), false));
                    Effect.add(new Effect((byte) 4, (short) (DrawUtil.randomOffset(xj.fm.screen.GameScreen.screenWidth) + MapRenderer.scrollX),
                            (short) (DrawUtil.randomOffset(xj.fm.screen.GameScreen.screenHeight) + MapRenderer.scrollY), false));
                    Effect.add(new Effect((byte) 5, (short) (DrawUtil.randomOffset(xj.fm.screen.GameScreen.screenWidth) + MapRenderer.scrollX),
                            (short) (DrawUtil.randomOffset(xj.fm.screen.GameScreen.screenHeight) + MapRenderer.scrollY), false));
                }
            } else if (transformed) {
                DrawUtil.drawSprite(graphics, currentAnim, offsetX - MapRenderer.scrollX, offsetY - MapRenderer.scrollY, action, frameIndex, flipped);
            } else {
                switch (action) {
                    case 0:
                    case 1:
                        DrawUtil.drawSprite(graphics, currentAnim, offsetX - MapRenderer.scrollX, offsetY - MapRenderer.scrollY, 21, frameIndex, flipped);
                        break;
                    default:
                        DrawUtil.drawSprite(graphics, currentAnim, offsetX - MapRenderer.scrollX, offsetY - MapRenderer.scrollY, 20, frameIndex, flipped);
                        break;
                }
            }
        }
        // During a cast, draw also advances frameIndex every third update, and shows mainAnim row
        // 16 with the cast glow 20 px above.
        if (casting) {
            advanceFrame(3);
            DrawUtil.drawSprite(graphics, mainAnim, offsetX - MapRenderer.scrollX, offsetY - MapRenderer.scrollY, 16, castFrame, flipped);
            DrawUtil.drawSprite(graphics, castAnim, offsetX - MapRenderer.scrollX, offsetY - MapRenderer.scrollY - 20, 0, castFrame, flipped);
        }
        if (action == 18) {
            if (cloudEffects != null && cloudEffects.length > 0) {
                if (action == 18) {
                    cloudEffects[0].render(graphics);
                } else {
                    cloudCycles = 0;
                    setOffset(savedX, savedY);
                    clearCloud();
                    setAction((byte) 1);
                }
            }
        }
        switch (action) {
            case 7:
                // The last 7 frames of action 7 arm powerStrike and draw the bolt 40 px ahead of
                // the facing.
                if (frameIndex > MapData.cellCount(currentAnim, action) - 8) {
                    powerStrike = true;
                    if (direction == 2) {
                        DrawUtil.drawSprite(graphics, boltAnim, offsetX - MapRenderer.scrollX + 40, offsetY - MapRenderer.scrollY, 0, boltFrame, flipped);
                        break;
                    }
                    if (direction == 1) {
                        DrawUtil.drawSprite(graphics, boltAnim, offsetX - MapRenderer.scrollX - 40, offsetY - MapRenderer.scrollY, 0, boltFrame, flipped);
                    }
                }
                break;
            case 15:
                // The last 7 frames of the strike draw four bolts, at ±45 and ±100 px.
                if (frameIndex > MapData.cellCount(currentAnim, action) - 8) {
                    DrawUtil.drawSprite(graphics, boltAnim, offsetX - MapRenderer.scrollX + 45, offsetY - MapRenderer.scrollY, 0, boltFrame, flipped);
                    DrawUtil.drawSprite(graphics, boltAnim, offsetX - MapRenderer.scrollX - 45, offsetY - MapRenderer.scrollY, 0, boltFrame, flipped);
                    DrawUtil.drawSprite(graphics, boltAnim, offsetX - MapRenderer.scrollX + 100, offsetY - MapRenderer.scrollY, 0, boltFrame, flipped);
                    DrawUtil.drawSprite(graphics, boltAnim, offsetX - MapRenderer.scrollX - 100, offsetY - MapRenderer.scrollY, 0, boltFrame, flipped);
                }
                break;
            default:
                break;
        }
        // In debug mode, the hitBox strip is outlined on screen.
        if (xj.fm.screen.GameScreen.isDebug) {
            graphics.setColor(16776960);
            graphics.drawRect(hitBox.x - MapRenderer.scrollX, hitBox.y - MapRenderer.scrollY, hitBox.width, hitBox.height);
        }
    }

    /**
     * Dropping both lets the next cloud cast rebuild the effect and reload the image, and makes
     * isCloudIdle report true.
     */
    public final void clearCloud() {
        cloudEffects = null;
        cloudImage = null;
    }
}
