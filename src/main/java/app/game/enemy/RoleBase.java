/*
 * Shared base for map roles: it holds position, facing, action and stats, resolves collisions
 * against the map renderer's sprite arrays and the prop list, and keeps static registries of roles
 * and their animations. checkHit and computeSideOffset pass boxes through collidePair and
 * computeXOffset, which return signed push-out distances. Along the way they set static flags
 * (onPlatform, onDropThroughFloor, solidIndex, platformIndex) that every role shares. loadRoles
 * and loadRoleAnis must run before loadAnimation can find anything. loadAnimation caches each
 * loaded MapData in its RoleAniRecord, so roles sharing an animation ID share one instance until
 * unloadAnimation or unloadAll releases it.
 */
package app.game.enemy;

import xj.fm.game.GameScreen;
import app.model.MapRenderer;
import app.model.MapSprite;
import xj.fm.sprite.SpriteFrame;
import app.save.DrawUtil;
import app.save.FrameRect;
import app.save.MapData;

import java.util.Vector;

/**
 * Base class for game entities.
 * Contains position, collision detection, and animation state.
 */
public class RoleBase
{
	public int roleId;
	public byte kind;
	public byte state;
	public byte stunStart;
	public byte action;
	public short frameIndex; /** Animation: current frame */
	public short offsetX;
	public short offsetY;
	public byte direction; /** 1 when flipped, 2 otherwise */
	public Vector items;
	public Vector groups;
	public boolean flipped; /** Flip horizontal */
	public boolean visible; /** Is visible */
	public FrameRect prevFrame;
	/**
	 * Stays null until RoleSprite.buildFrame sets it; computeSideOffset tests this box against
	 * walls and props.
	 */
	public FrameRect currentFrame;
	public FrameRect hitBox = new FrameRect(); /** Collision: current bounding box */
	public boolean locked;
	public short timer;
	public boolean active;
	public short anchorX;
	public short anchorY;
	public boolean critReady;
	public short level;
	public int soulDrop;
	public int hp;
	public int souls;
	public int mp;
	public int goldDrop;
	public int maxHp;
	public int maxMp;
	public int attack;
	public int critChance;
	public int critBonus;
	public int defense;
	/** 角色注册表, 从role.txt加载 */
	private static RoleRecord[] roles;
	/** 动画注册表, 从roleAni.txt加载 */
	private static RoleAniRecord[] roleAnis;
	/** 最近碰到的 platformSprites 索引，-1 表示无 */
	public static byte platformIndex = -1;
	/** 最近碰到的 solidSprites 索引，-1 表示无 */
	public static byte solidIndex = -1;
	/**
	 * Counts checkHit contacts with a platform whose code is 0x4 while MapSprite.active is set; it
	 * stops at 5, and the next such contact sets MapSprite.animationDone instead.
	 */
	public static byte hitCount;
	/**
	 * Set by collidePair when it hits a type 0 box and cleared by a later type 1 or 5 hit;
	 * checkHit reads it to decide whether to record platformIndex.
	 */
	private static boolean onPlatform;
	private static boolean onDropThroughFloor;
	public static byte UNIT_W = 10;
	public static byte UNIT_H = 8;

	/**
	 * superType becomes kind. Kind 0 makes setOffset snap the camera (MapRenderer.updateCamera)
	 * and enables the direction checks in computeXOffset.
	 */
	public RoleBase(byte superType)
	{
		kind = superType;
	}

	/** Set visibility */
	public final void setVisible(boolean on)
	{
		visible = on;
	}

	/** 设置碰撞框，y 为底边坐标 */
	public final void setHitBox(int x, int y, int w, int h)
	{
		// The y argument is the bottom edge, so y 100 with h 30 gives hitBox.y 70.
		hitBox.x = x;
		hitBox.y = y - h;
		hitBox.width = w;
		hitBox.height = h;
	}

	public final int checkHit(FrameRect box, byte mode)
	{
		// 返回与各精灵碰撞时的最小纵向偏移
		// mode 为 0 时额外检查 platformSprites
		int result = 0;
		int count = MapRenderer.solidSprites.length;

		switch (mode)
		{
			case 0:
			{
				byte emptyCount = 0;
				for (short i = 0; i < count; i++)
				{
					int offset;
					// collidePair returns 0 both for misses and for overlapping boxes whose type
					// is not 0, 1 or 5, so both kinds count toward emptyCount.
					if ((offset = collidePair(box, MapRenderer.solidSprites[i])) == 0)
					{
						// solidIndex is reset only when every solid sprite misses. With no solid
						// sprites it keeps its old value.
						if (++emptyCount >= count) solidIndex = -1;
					}
					else
					{
						if (onDropThroughFloor && mode == 0) solidIndex = (byte) i;
						// Example: offsets -3 and then -8 leave result at -8.
						result = (result > offset) ? offset : result;
					}
				}

				if (MapRenderer.platformSprites != null && mode == 0)
				{
					emptyCount = 0;
					count = MapRenderer.platformSprites.length;
					for (short i = 0; i < count; i++)
					{
						int offset;
						if ((offset = collidePair(box, MapRenderer.platformSprites[i])) == 0)
						{
							if (++emptyCount >= count) platformIndex = -1;
						}
						else
						{
							// onPlatform may have just been set by this same sprite inside
							// collidePair.
							if (onPlatform && MapRenderer.platformCodes != null)
							{
								platformIndex = (byte) i;
								// A code 0x4 platform counts only while MapSprite.active is set;
								// otherwise continue skips its offset, so that platform gives no
								// support.
								if (MapRenderer.platformCodes[platformIndex] == 0x4)
								{
									if (MapSprite.active)
									{
										if (hitCount < 5) hitCount++;
										else
										{
											MapSprite.animationDone = true;
										}
									}
									else continue;
								}
							}
							result = (result > offset) ? offset : result;
						}
					}
				}

				// 检查列表中 kind 为 1 且 action 为 0 的精灵
				if (GameScreen.props != null &&
						GameScreen.props.size() > 0)
				{
					int propCount = GameScreen.props.size();
					for (int i = 0; i < propCount; i++)
					{
						SpriteFrame spr = (SpriteFrame) GameScreen.props.elementAt(i);
						// Only props with kind 1 and action 0 block; build(this) supplies the
						// rectangle tested against box.
						if (spr.kind == (byte) 1 && spr.action == 0)
						{
							int offset;
							if ((offset = collidePair(box, spr.build(this))) != 0)
							{
								result = (result > offset) ? offset : result;
							}
						}
					}
				}
				break;
			}
			default :
			{
				// Same solid and prop scan as mode 0 but without platformSprites, so platformIndex
				// and hitCount stay untouched.
				byte emptyCount = 0;
				for (short i = 0; i < count; i++)
				{
					int offset;
					if ((offset = collidePair(box, MapRenderer.solidSprites[i])) == 0)
					{
						if (++emptyCount >= count) solidIndex = -1;
					}
					else
					{
						if (onDropThroughFloor && mode == 0) solidIndex = (byte) i;
						result = (result > offset) ? offset : result;
					}
				}

				// 检查列表中 kind 为 1 且 action 为 0 的精灵
				if (GameScreen.props != null &&
						GameScreen.props.size() > 0)
				{
					int propCount = GameScreen.props.size();
					for (int i = 0; i < propCount; i++)
					{
						SpriteFrame spr = (SpriteFrame) GameScreen.props.elementAt(i);
						if (spr.kind == (byte) 1 && spr.action == 0)
						{
							int offset;
							if ((offset = collidePair(box, spr.build(this))) != 0)
							{
								result = (result > offset) ? offset : result;
							}
						}
					}
				}
				break;
			}
		}

		return result;
	}

	/** 两矩形相交时返回纵向偏移，否则返回 0 */
	private int collidePair(FrameRect a, FrameRect b)
	{
		int result = 0;
		if (!DrawUtil.intersects(a, b)) return 0;
		// onPlatform and onDropThroughFloor are static and shared by every role. Once a type 0
		// hit sets onPlatform, only a later type 1 or 5 hit clears it.
		if (!onPlatform)
		{
			switch (b.type)
			{
			case 5:
				onPlatform = false;
				onDropThroughFloor = true;
				break;
			case 1:
				onPlatform = false;
				onDropThroughFloor = false;
				break;
			case 0:
				onPlatform = true;
				break;
			}
		}
		// Overlapping boxes of any other type return 0.
		if (b.type == 0 || b.type == 1 || b.type == 5)
			switch (b.type)
			{
			case 1:
			case 5:
				// Distance from a's bottom edge to b's top edge: a.y 40 with height 20 against b.y
				// 52 gives -8, the amount to move a up.
				result = b.y - (a.y+a.height);
				onPlatform = false;
				break;
			case 0:
				result = b.y - (a.y+a.height); break;
			}
		return result;
	}

	/** 计算当前帧与触发精灵及列表精灵的水平碰撞偏移 */
	public final int computeSideOffset()
	{
		// Among offsets of one sign, the largest magnitude is kept; an offset of the other sign
		// replaces the kept value, so -3 then 5 yields 5, while 5 then -3 yields -3.
		int ret = 0;
		int count = MapRenderer.wallSprites.length;
		for (short i = 0; i < count; i++)
		{
			int offset;
			if ((offset = computeXOffset(currentFrame, MapRenderer.wallSprites[i])) != 0)
			{
				if (offset < 0) ret = (ret > offset) ? offset : ret;
				else ret = (ret < offset) ? offset : ret;
			}
		}

		// 检查列表中 kind 为 1 且 action 为 0 的精灵
		if (GameScreen.props != null &&
				GameScreen.props.size() > 0)
		{
			int propCount = GameScreen.props.size();
			for (int i = 0; i < propCount; i++)
			{
				SpriteFrame spr = (SpriteFrame) GameScreen.props.elementAt(i);
				if (spr.kind == (byte) 1 && spr.action == 0)
				{
					int offset;
					if ((offset = computeXOffset(currentFrame,
							spr.build(this))) != 0)
					{
						if (offset < 0) ret = (ret > offset) ? offset : ret;
						else ret = (ret < offset) ? offset : ret;
					}
				}
			}
		}
		return ret;
	}

	/** Compute X collision depth against single tile */
	private int computeXOffset(FrameRect a, FrameRect b)
	{
		if (!DrawUtil.intersects(a, b)) return 0;
		int result = 0;
		// Type 3 pushes a left: a right edge at 120 against b.x 115 gives -5. Type 4 pushes right
		// by b's right edge minus a.x, and any other type gives 0.
		if (b.type == 3)
		{
			// For kind 0, a type 3 box pushes only when the action is 13 or 17 or direction is not
			// 1, and a type 4 box likewise with direction 2; other kinds are always pushed.
			if (kind != (byte) 0 || action == (byte) 13
					|| action == (byte) 17 || direction != (byte) 1)
				result = b.x - (a.x + a.width);
		}
		else if (b.type == 4)
		{
			if (kind != (byte) 0 || action == (byte) 13
					|| action == (byte) 17 || direction != (byte) 2)
				result = b.x + b.width - a.x;
		}
		return result;
	}

	/** Set position offset */
	public final void setOffset(short x, short y)
	{
		offsetX = x; offsetY = y;
		if (kind == (byte) 0)
			MapRenderer.updateCamera();
	}

	/** Set movement direction and update flipped */
	public final void setDirection(byte dir)
	{
		direction = dir;
		// Only direction 1 means flipped; any other value clears flipped.
		flipped = direction == 1;
	}

	/** 设置锚点 */
	public final void setAnchor(short x, short y)
	{
		anchorX = x;
		anchorY = y;
	}

	/** Set action with animation reset */
	public final void setAction(byte newAction)
	{
		// Repeating the current action or passing a negative one leaves frameIndex untouched, so
		// calling this every frame does not restart the animation.
		if (action == newAction || newAction < 0) return;
		action = newAction;
		frameIndex = 0;
	}

	/** Set flip state directly */
	public final void setFlipped(boolean flip)
	{
		flipped = flip;
		direction = flipped ? (byte)1 : (byte)2;
	}

	public final boolean isFlipped()
	{
		return flipped;
	}

	public final void setFacingRight()
	{
		// Always ends with flipped true and direction 1.
		flipped = flipped ? flipped : true;
		direction = flipped ? (byte)1 : (byte)2;
	}

	public final void setFacingLeft()
	{
		// Always ends with flipped false and direction 2.
		flipped = flipped ? false : flipped;
		direction = flipped ? (byte)1 : (byte)2;
	}

	/** Set items collection */
	public final void setItems(Vector v)
	{
		items = v;
	}

	public final void addGroup(Vector g)
	{
		// groups stays null until the first addGroup; clearGroups empties the Vector but keeps it.
		if (groups == null) groups = new Vector();
		groups.addElement(g);
	}

	public final void clearGroups()
	{
		if (groups != null) groups.removeAllElements();
	}

	// ---- Role registry methods ----

	/** 从role.txt加载角色注册表 */
	public static void loadRoles()
	{
		// Reads the record count from the text after @count up to the line break, then finds each
		// @role line in order, starting each search at the end of the previous line. Fields run
		// from their key to the next '|', so every record must sit on its own "\r\n"-terminated
		// line.
		String body = DrawUtil.readText("/provide/role.txt");

		String tag = "@role";
		String marker = "@count";
		roles = new RoleRecord[Integer.parseInt(DrawUtil.extractValue(body, marker, "\r\n"))];
		int seekFrom = 0;
		for (int i = 0; i < roles.length; i++)
		{
			int start = body.indexOf(tag, seekFrom);
			int end = body.indexOf("\r\n", start);
			// start + 1 skips the tag's leading '@'.
			String line = body.substring(start + 1, end);
			int id = Integer.parseInt(DrawUtil.extractValue(line, "@id", "|"));
			int aniId = Integer.parseInt(DrawUtil.extractValue(line, "@roleAniId", "|"));
			String name = DrawUtil.extractValue(line, "@name", "|");
			String path = DrawUtil.extractValue(line, "@headPath", "|");
			roles[i] = new RoleRecord();
			roles[i].id = id;
			roles[i].aniId = aniId;
			roles[i].name = name;
			roles[i].headPath = path;
			seekFrom = end;
		}
	}

	/** 从roleAni.txt加载动画注册表 */
	public static void loadRoleAnis()
	{
		// Uses the same layout as loadRoles, with @ra lines holding @id and @path; no animation is
		// loaded here, so animation stays null until loadAnimation.
		String body = DrawUtil.readText("/provide/roleAni.txt");

		String tag = "@ra";
		String marker = "@count";
		roleAnis = new RoleAniRecord[Integer.parseInt(DrawUtil.extractValue(body, marker, "\r\n"))];
		int seekFrom = 0;
		for (int i = 0; i < roleAnis.length; i++)
		{
			int start = body.indexOf(tag, seekFrom);
			int end = body.indexOf("\r\n", start);
			String line = body.substring(start + 1, end);
			int id = Integer.parseInt(DrawUtil.extractValue(line, "@id", "|"));
			String path = DrawUtil.extractValue(line, "@path", "|");
			roleAnis[i] = new RoleAniRecord();
			roleAnis[i].id = id;
			roleAnis[i].path = path;
			seekFrom = end;
		}
	}

	/** 按 ID 查找角色注册记录，未找到返回 null */
	public static RoleRecord findRole(int id)
	{
		// Linear scan: with duplicate IDs the first record wins, and it returns null before
		// loadRoles has run.
		if (roles != null && roles.length > 0)
		{
			for (int i = 0; i < roles.length; i++)
			{
				if (roles[i].id == id) return roles[i];
			}
		}
		return null;
	}

	/** 按动画 ID 查找动画注册记录，未找到返回 null */
	private static RoleAniRecord findRoleAni(int id)
	{
		if (roleAnis != null && roleAnis.length > 0)
		{
			for (int i = 0; i < roleAnis.length; i++)
			{
				if (id == roleAnis[i].id) return roleAnis[i];
			}
		}
		return null;
	}

	// ---- Dynamic animation loading ----

	public static MapData loadAnimation(int id)
	{
		// Maps the role ID to its aniId and then to the animation record, loading the MapData only
		// on first request. A missing role or record returns null, and a null or empty path leaves
		// animation null.
		RoleRecord role = findRole(id);
		if (role == null) return null;
		RoleAniRecord ani = findRoleAni(role.aniId);
		if (ani == null) return null;
		if (ani.animation == null && (ani.path != null && !ani.path.equals("")))
			ani.animation = new MapData(ani.path);
		return ani.animation;
	}

	public static void unloadAnimation(int id)
	{
		RoleRecord role = findRole(id);
		if (role == null) return;
		RoleAniRecord ani = findRoleAni(role.aniId);
		if (ani == null) return;
		// The cleared record is shared by every role with the same aniId, so their next
		// loadAnimation loads it again.
		MapData.release(ani.animation);
		ani.animation = null;
	}

	public static void unloadAll()
	{
		// Walks roles rather than roleAnis, so animation records that no role refers to are not
		// released, and a record shared by several roles is visited once per role.
		if (roles != null && roles.length > 0)
			for (int i = 0; i < roles.length; i++)
			{
				RoleAniRecord ani = findRoleAni(roles[i].aniId);
				if (ani != null)
				{
					MapData.release(ani.animation);
					ani.animation = null;
				}
			}
	}
}
