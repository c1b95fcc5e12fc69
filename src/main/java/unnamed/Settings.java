/*
 * Keeps the sound flag as static state, saved and loaded by write and read. Also draws a one-row
 * screen; activating the row flips the flag and applies it by asking the engine to select item 0
 * for on or -1 for off. layout must run before draw or a hit test, since row starts empty at 0, 0.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

// The sound setting, and the settings screen: one row that flips it.
public final class Settings
{
    private static final int TEXT_SOUND_ON = 1;
    private static final int TEXT_SOUND_OFF = 2;
    private static final int ROW_COLOUR = 0x2D2D2D;
    private static final int ARMED_COLOUR = 0x007DC1;
    private static final int TEXT_COLOUR = 0xFFFFFF;
    private static final int MARGIN = 4;
    private static boolean soundOn = true;
    private final GameEngine engine;
    private final TextBuffer label = new TextBuffer("");
    final Rect row = new Rect();

    public Settings(GameEngine engine)
    {
        this.engine = engine;
    }

    public static boolean isSoundOn()
    {
        return soundOn;
    }

    public static void write(DataOutputStream out) throws IOException
    {
        out.writeBoolean(soundOn);
    }

    public static void read(DataInputStream in) throws IOException
    {
        soundOn = in.readBoolean();
    }

    /**
     * The music follows the setting.
     */
    public static void apply(Scene scene)
    {
        scene.engine.selectItem(soundOn ? 0 : -1);
    }

    /**
     * Lays the row across the half-size screen, centred on x, y.
     */
    final void layout(int x, int y)
    {
        // Height is the font height plus 4 above and below. Width is half the screen width minus
        // 8: a half width of 88 with x 44 gives a row 80 wide, starting at x 4.
        int height = Assets.font.getHeight() + 2 * MARGIN;
        int width = engine.getHalfWidth() - 2 * MARGIN;
        row.set(x - width / 2, y - height / 2, width, height);
    }

    final void activate(Scene scene)
    {
        soundOn = !soundOn;
        apply(scene);
    }

    final void draw(Graphics g, boolean armed)
    {
        g.fill(row, armed ? ARMED_COLOUR : ROW_COLOUR);
        // Refills the one label buffer on each draw instead of making new text.
        GameEngine.getText(soundOn ? TEXT_SOUND_ON : TEXT_SOUND_OFF, label);
        g.drawText(label.toString(), row.x + MARGIN, row.y + MARGIN, TEXT_COLOUR);
    }
}
