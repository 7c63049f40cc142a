/*
 * Base event holding a short type code and a consumed flag.
 */
package xj.fm.event;

// 事件，显示对话框等
public class Event
{
  public boolean consumed = false;
  public short type;
  
  public Event() {}
  
  public Event(short type)
  {
    this();
    this.type = type;
  }
}
