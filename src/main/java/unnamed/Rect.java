/*
 * A mutable rectangle with public fields: top left corner x, y and its size. The no-argument form
 * is an empty rectangle at 0, 0.
 */
package unnamed;

public final class Rect
{
    public int x;
    public int y;
    public int width;
    public int height;

    public Rect()
    {
        this(0, 0);
    }

    public Rect(int width, int height)
    {
        set(0, 0, width, height);
    }

    public final void set(int x, int y, int width, int height)
    {
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
    }
}
