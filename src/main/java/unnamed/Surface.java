package unnamed;

// The canvas's own graphics, which the engine hands its finished picture to.
public final class Surface
{
    private final javax.microedition.lcdui.Graphics graphics;

    public Surface(javax.microedition.lcdui.Graphics graphics)
    {
        this.graphics = graphics;
    }

    public final void drawPixels(int[] pixels, int scanlength, int width, int height)
    {
        graphics.drawRGB(pixels, 0, scanlength, 0, 0, width, height, false);
    }
}
