package unnamed;

import javax.microedition.lcdui.Image;

// Draws on an Image: fills, text in the font that Assets.setMode chose, and frames of a strip.
public final class Graphics
{
    private static final int TOP_LEFT = javax.microedition.lcdui.Graphics.TOP
            | javax.microedition.lcdui.Graphics.LEFT;
    private final javax.microedition.lcdui.Graphics graphics;
    private final int width;
    private final int height;

    public Graphics(Image image, int width, int height)
    {
        graphics = image.getGraphics();
        this.width = width;
        this.height = height;
    }

    /**
     * A null rect fills the whole image.
     */
    public final void fill(Rect rect, int rgb)
    {
        graphics.setColor(rgb);
        if (rect == null)
        {
            graphics.fillRect(0, 0, width, height);
        }
        else
        {
            graphics.fillRect(rect.x, rect.y, rect.width, rect.height);
        }
    }

    public final void drawText(String text, int x, int y, int rgb)
    {
        graphics.setFont(Assets.font);
        graphics.setColor(rgb);
        graphics.drawString(text, x, y, TOP_LEFT);
    }

    public final int getLineHeight()
    {
        return Assets.font.getHeight();
    }

    /**
     * Draws frame number frame of a strip of frames frameWidth wide, top left at x, y.
     */
    public final void drawFrame(Image strip, int frame, int frameWidth, int x, int y)
    {
        graphics.drawRegion(strip, frame * frameWidth, 0, frameWidth, strip.getHeight(),
                javax.microedition.lcdui.game.Sprite.TRANS_NONE, x, y, TOP_LEFT);
    }
}
