/*
 * Links an animation id to its resource path and cached data.
 */
package app.game.enemy;

import app.save.MapData;

public final class MonsterAni {
	public int aniId;
	public String path;
	public MapData animation;
}
