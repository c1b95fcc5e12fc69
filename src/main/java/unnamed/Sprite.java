package unnamed;

import java.io.IOException;

import javax.microedition.lcdui.Image;

// A button shown as frames of the strip /btn.png, one after another as Storage's clock runs.
public final class Sprite
{
    private static final int FRAMES = 10;
    private static final int FRAME_TIME = 250;
    private static Image strip;
    private int first;
    private int last;

    /**
     * Shows frame id until setRange gives it others.
     */
    public Sprite(int id) throws IOException
    {
        if (strip == null)
        {
            strip = Image.createImage("/btn.png");
        }
        setRange(id, id);
    }

    public final void setRange(int first, int last)
    {
        this.first = first;
        this.last = last;
    }

    public final void draw(Graphics g, int x, int y)
    {
        int frame = first + ((Storage.time & 0x7FFFFFFF) / FRAME_TIME) % (last - first + 1);
        g.drawFrame(strip, frame, strip.getWidth() / FRAMES, x, y);
    }
}
