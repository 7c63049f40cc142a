package app.game.enemy;

/**
 * 角色类型注册记录 — 对应 role.txt 中的一个角色定义
 */
public final class RoleRecord
{
	/** 角色 ID */
	public int id;
	/** 关联的动画 ID（关联 roleAniId 表） */
	public int aniId;
	/** 角色名称 */
	public String name;
	/** 头像图片路径 */
	public String headPath;
}
