package xj.fm.event;

import app.game.enemy.RoleBase;

public final class DialogEvent extends Event
{
  public String text;
  public RoleBase role;
  public boolean turn;
  public int speakerId;
  
  /**
   * typeCode is ignored and the type is always 0. Note the argument order: speakerId comes before
   * turn.
   */
  public DialogEvent(short typeCode, String text, RoleBase role, int speakerId, boolean turn)
  {
    super((short)0);
    this.text = text;
    this.role = role;
    this.speakerId = speakerId;
    this.turn = turn;
  }
}
