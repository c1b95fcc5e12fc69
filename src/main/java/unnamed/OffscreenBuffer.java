package unnamed;

import javax.microedition.lcdui.Image;

// A mutable image that the engine draws on and reads back.
public final class OffscreenBuffer
{
    private final Image image;

    public OffscreenBuffer(int width, int height)
    {
        image = Image.createImage(width, height);
    }

    public final Image getImage()
    {
        return image;
    }

    public final int getWidth()
    {
        return image.getWidth();
    }

    public final int getHeight()
    {
        return image.getHeight();
    }

    /**
     * Packs the rows from 0,0 at the front of out.
     */
    public final void getRGB(int[] out, int scanlength, int width, int height)
    {
        image.getRGB(out, 0, scanlength, 0, 0, width, height);
    }
}
