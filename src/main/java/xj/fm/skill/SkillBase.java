/*
 * Base type holding the type code that subclasses switch on.
 */
package xj.fm.skill;

/**
 * 技能基类
 */
public class SkillBase {
    /** 技能类型 */
    public byte skillType;

    public SkillBase() {
    }
}
