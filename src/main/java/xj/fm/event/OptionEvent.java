/*
 * Popup event whose type is always 5, ignoring typeCode; it carries an id, a title, option strings
 * and int values.
 */
package xj.fm.event;

// 弹出窗口
public final class OptionEvent extends Event
{
  public int id;
  public String title;
  public String[] options;
  public int[] values;
  
  public OptionEvent(short typeCode, int id, String title, String[] options, int[] values)
  {
    super((short)5);
    this.id = id;
    this.title = title;
    this.options = options;
    this.values = values;
  }
}
