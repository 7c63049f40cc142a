/*
 * Loads a table of prop records from a text resource and hands out each prop's image by id,
 * creating it on first request and caching it in the entry. loadProps must run before imageById,
 * because props stays null until it does.
 */
package xj.fm.sprite;

import app.save.MapData;
import app.save.DrawUtil;

/**
 * Table of props.
 */
public final class PropTable {
    public static PropTable[] props;
    private int id = -1;
    private String path;
    public MapData image;
    /**
     * Gets the image associated with the supplied id.
     *
     * @param id the id of the prop image
     * @return the prop's image
     */
    public static MapData imageById(int id) {
        // Linear scan in table order: if two entries share an id the first wins, and an unmatched
        // id returns null.
        int len = props.length;
        for (int i = 0; i < len; i++) {
            if (id == props[i].id) {
                if (props[i].image == null) {
                    // Built only once per entry; later lookups return the cached image.
                    props[i].image = new MapData(props[i].path);
                }
                return props[i].image;
            }
        }
        return null;
    }

    public static void loadProps(){
    	String script = DrawUtil.readText("/provide/prop.txt");
    	
    	String countStr = DrawUtil.extractValue(script, "@count", "\r\n");
    	int count = Integer.parseInt(countStr);
    	props = new PropTable[count];
    	int pos = 0;
    	for(int i=0; i<count; i++){
    		int start = script.indexOf("@prop", pos);
    		// Each record runs from "@prop" to the next CRLF, and pos moves to that CRLF so the
    		// next search starts after this record.
    		pos = script.indexOf("\r\n", start);
    		String str = script.substring(start, pos);
    		String idStr = DrawUtil.extractValue(str, "@id", "|");
    		// A missing or empty id leaves the entry at -1.
    		int id = -1;
    		if(idStr != null && !idStr.equals("")){
    			id = Integer.parseInt(idStr);
    		}
    		String path = DrawUtil.extractValue(str, "@path", "|");
    		
    		props[i] = new PropTable();
    		props[i].id = id;
    		props[i].path = path;
    	}
    }
}
