/*
 * Maps a monster type id to the animation id it uses.
 */
package app.game.enemy;

public final class MonsterType {
	public int typeId;
	public int aniId;
}
