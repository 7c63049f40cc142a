package app.save;

/**
 * A rectangle in sprite or map pixels: (x, y) is the top-left corner. type is the hit-box class
 * read from the sprite data (1 and 5 solid, 3 and 4 side walls, 2 ceilings, 6 and 7 other lists).
 */
public final class FrameRect
{

	public FrameRect()
	{
	}

	public FrameRect(final int x, final int y, final int width, final int height)
	{
		set(x, y, width, height);
	}

	public final void set(final int x, final int y, final int width, final int height)
	{
		this.x = x;
		this.y = y;
		this.width = width;
		this.height = height;
	}

	/**
	 * Moves the top-left corner to (x, y); the size is kept.
	 */
	public final void setPosition(final int x, final int y)
	{
		this.x = x;
		this.y = y;
	}

	/**
	 * Shifts the rectangle by (dx, dy).
	 */
	public final void translate(final int dx, final int dy)
	{
		x += dx;
		y += dy;
	}
	public int x;
	public int y;
	public int width;
	public int height;
	public int type;
}
