/*
 * Finds items by id across the registry's categories, and builds or drops an array of intro
 * objects parsed from a text resource.
 */
package xj.fm.item;

import app.save.DrawUtil;

public final class ItemRegistry {
    public static ItemCategory[] categories;
    public static ItemIntro[] itemIntros;

    /**
     * Linear scan over categories, then their items; the first match in that order wins, and null
     * means no item has this id.
     */
    public static Item findItem(int id) {
        for (int c = 0; c < ItemRegistry.categories.length; c++) {
            for (int i = 0; i < ItemRegistry.categories[c].items.length; i++) {
                if (ItemRegistry.categories[c].items[i].itemId == id) {
                    return ItemRegistry.categories[c].items[i];
                }
            }
        }
        return null;
    }

    public static void loadItemIntros() {
        String text = DrawUtil.readText("/provide/itemIntro.txt");
        int count = Integer.parseInt(DrawUtil.extractValue(text, "@count", "\r\n"));
        itemIntros = new ItemIntro[count];
        int start = 0;
        int end = 0;
        for (int i = 0; i < count; i++) {
            // Each entry starts at the next "@itemIntro" marker after the previous entry's CRLF.
            // If there are fewer markers than @count, indexOf yields -1 and substring throws.
            start = text.indexOf("@itemIntro", end);
            end = text.indexOf("\r\n", start);
            String entry = text.substring(start, end);
            String idText = DrawUtil.extractValue(entry, "@id", "|");
            int itemid = -1;
            // itemid stays -1 when the id field is absent or empty.
            if (idText != null && !idText.equals("")) {
                itemid = Integer.parseInt(idText);
            }
            String intro = DrawUtil.extractValue(entry, "@intro", "|");
            itemIntros[i] = new ItemIntro();
        }
    }

    public static void unloadItemIntros() {
        itemIntros = null;
    }
}
