package xj.fm.event;

import app.game.enemy.RoleBase;

public final class DialogEvent extends Event
{
  public String text;
  public RoleBase role;
  public boolean wait;
  public int delay;
  
  /**
   * typeCode is ignored and the type is always 0. Note the argument order: delay comes before
   * wait.
   */
  public DialogEvent(short typeCode, String text, RoleBase role, int delay, boolean wait)
  {
    super((short)0);
    this.text = text;
    this.role = role;
    this.delay = delay;
    this.wait = wait;
  }
}
