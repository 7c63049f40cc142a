/*
 * Plain data for one stage: name, destination, unlock flag and indices.
 */
package xj.fm.level;

public final class LevelStage
{
	public String name;
	public short destMapId;
	public short destX;
	public short destY;
	public byte destDir;
	public byte index;
	public boolean unlocked;
	public byte sceneId;
}
