/*
 * General event payload made of a flag, two strings and up to five ints. Each constructor fills
 * only the fields it takes and leaves the rest false, null or 0. Most constructors keep the given
 * type, but four ignore it and set a fixed code, so which fields a handler can rely on follows
 * from the type.
 */
package xj.fm.event;

public final class TextEvent extends Event
{
  public boolean flag;
  public String text;
  public String label;
  public int count;
  public int amount;
  public int extra, secondExtra, thirdExtra;
  
  public TextEvent(short type)
  {
    super(type);
  }
  
  public TextEvent(short type, boolean flag)
  {
    super(type);
    this.flag = flag;
  }
  
  public TextEvent(short type, String text)
  {
    // type is ignored; text-only events always get type 49.
    super((short)49);
    this.text = text;
  }
  
  public TextEvent(short type, int count)
  {
    super(type);
    this.count = count;
  }
  
  public TextEvent(short type, int count, int amount)
  {
    super(type);
    this.count = count;
    this.amount = amount;
  }
  
  public TextEvent(short type, int count, int amount, int extra)
  {
    super(type);
    this.count = count;
    this.amount = amount;
    this.extra = extra;
  }
  
  public TextEvent(short type, int count, int amount, int extra, int secondExtra, String text)
  {
    // Adding text to four ints forces type 50, while the four-int constructor below keeps type.
    super((short)50);
    this.count = count;
    this.amount = amount;
    this.extra = extra;
    this.secondExtra = secondExtra;
    this.text = text;
  }
  
  public TextEvent(short type, int count, int amount, int extra, int secondExtra)
  {
    super(type);
    this.count = count;
    this.amount = amount;
    this.extra = extra;
    this.secondExtra = secondExtra;
  }
  
  public TextEvent(short type, int count, int amount, int extra, int secondExtra, int thirdExtra)
  {
    super(type);
    this.count = count;
    this.amount = amount;
    this.extra = extra;
    this.secondExtra = secondExtra;
    this.thirdExtra = thirdExtra;
  }
  
  public TextEvent(short type, String text, int count)
  {
    super(type);
    this.text = text;
    this.count = count;
  }
  
  public TextEvent(short type, String text, int count, int amount, int extra)
  {
    // Fixed type 44 whatever type is passed.
    super((short)44);
    this.text = text;
    this.count = count;
    this.amount = amount;
    this.extra = extra;
  }

  public TextEvent(short type, String text, String label)
  {
    // Fixed type 52 for the two-string form.
    super((short)52);
    this.text = text;
    this.label = label;
  }
}
