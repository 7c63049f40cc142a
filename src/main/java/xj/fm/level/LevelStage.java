package xj.fm.level;

/**
 * The index field must equal the stage's array position for Level.enterStage to allow entry.
 */
public final class LevelStage
{
	public String name;
	public short spawnX;
	public short spawnY;
	public short spawnZ;
	public byte spawnDir;
	public byte index;
	public boolean unlocked;
	public byte type;
}
