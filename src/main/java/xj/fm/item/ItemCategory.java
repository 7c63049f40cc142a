/*
 * Holds a named group of items with a visibility flag, plus icon images and animation data shared
 * by all categories. Both are cached on first request, using a name taken from the registry's
 * categories.
 */
package xj.fm.item;

import javax.microedition.lcdui.Image;

import app.save.DrawUtil;
import app.save.MapData;

public final class ItemCategory {
    public boolean visible;
    public String name;
    public Item[] items;
    public static Image[] icons;
    public static MapData[] animations;

    public ItemCategory() {
    }

    /**
     * icons must already be allocated. Only id 0 is ever filled here, with an image loaded from
     * category 0's name; any other id returns whatever its slot holds.
     */
    public static Image loadIcon(int id) {
        if (ItemCategory.icons[id] == null) {
            if (id == 0) {
                ItemCategory.icons[0] = DrawUtil.loadImage(ItemCategory.icons[0], ItemRegistry.categories[id].name);
            }
        }
        return ItemCategory.icons[id];
    }

    /**
     * Every id reads and writes slot 0. That slot is filled only by a call with id 1, from
     * category 1's name, and stays cached afterwards.
     */
    public static MapData loadAnimation(int id) {
        if (ItemCategory.animations[0] == null) {
            if (id == 1) {
                ItemCategory.animations[0] = new MapData(ItemRegistry.categories[id].name);
            }
        }
        return ItemCategory.animations[0];
    }
}
