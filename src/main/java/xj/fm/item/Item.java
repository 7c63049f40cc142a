package xj.fm.item;

import app.game.enemy.Hero;
import app.game.enemy.RoleBase;

public final class Item {
    public int itemId;
    public int slotIndex = -1;
    public int flags;
    public int level;
    public byte quality;
    public short attack;
    public short defense;
    public short magic;
    public int[] bonuses;
    public boolean equipped;
    public boolean sellable;
    public byte rarity;
    public String title;
    public String detail;
    public byte kind;
    public short power;
    public int count;

    public Item() {
    }

    /**
     * Ids given here start with a count of one; the no-argument constructor leaves count at zero.
     */
    public Item(int id) {
        itemId = id;
        count = 1;
    }

    public final void setCount(int c) {
    	count = c;
    }

    public static void consume(Hero hero, Item item) {
        // Removes the item from the bag returned for its itemId once the count drops to zero or
        // below, so a stack of one is removed on its first use.
        item.count--;
        if (item.count <= 0) {
            hero.getItemBag(item.itemId).removeElement(item);
        }
    }

    /**
     * Power is read from the registered item with this id, not from this instance. Ids 0-2 raise
     * hp capped at maxHp, 3-5 raise mp capped at maxMp, 6 sets both to their caps, others
     * change nothing; e.g. hp 90 + power 30 with maxHp 100 gives 100.
     */
    public static void applyEffect(Item item, RoleBase target) {
        short power = ItemRegistry.findItem(item.itemId).power;
        switch (item.itemId) {
            case 0:
            case 1:
            case 2:
                target.hp += power;
                target.hp = target.hp >= target.maxHp ? target.maxHp : target.hp;
                break;
            case 3:
            case 4:
            case 5:
                target.mp += power;
                target.mp = target.mp >= target.maxMp ? target.maxMp : target.mp;
                break;
            case 6:
                target.hp = target.maxHp;
                target.mp = target.maxMp;
                break;
        }
    }
}
