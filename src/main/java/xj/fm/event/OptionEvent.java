package xj.fm.event;

// 弹出窗口
public final class OptionEvent extends Event
{
  public int index;
  public String title;
  public String[] options;
  public int[] values;
  
  /**
   * typeCode is ignored and the type is always 5. The arrays are stored as passed, not copied.
   */
  public OptionEvent(short typeCode, int index, String title, String[] options, int[] values)
  {
    super((short)5);
    this.index = index;
    this.title = title;
    this.options = options;
    this.values = values;
  }
}
