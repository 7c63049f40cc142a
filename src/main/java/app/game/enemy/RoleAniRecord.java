package app.game.enemy;

import app.save.MapData;

/** 角色动画注册条目，关联动画数据资源和加载状态。 */
public final class RoleAniRecord
{
	/** 动画 ID（与 RoleRecord.aniId 对应） */
	public int id;
	/** 动画文件路径 */
	public String path;
	/** 已加载的动画数据，null 表示未加载 */
	public MapData animation;
}
