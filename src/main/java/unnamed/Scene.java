/*
 * Holds the settings screen and a pause dialog, laid out at half size around a centre that
 * setCenter halves from screen coordinates. enter must run before draw, keys or pointer events,
 * since they all use settings and activeDialog. The first tick applies the sound setting. A FIRE
 * press or a pointer press on the settings row arms the row, and a matching release flips the
 * setting. playTime is the value that write saves and read restores.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

// The game screen: the settings screen laid out around a centre, drawn at half size, and its
// pause dialog.
public final class Scene
{
    private static final int TEXT_PAUSED = 0;
    private static final int KEY_FIRE = 1;
    private static final int BACKGROUND = 0x003C7A;
    private static final int DIALOG_HEIGHT = 40;
    /**
     * Static so it can be reached through the class; each constructor clears it and enter replaces
     * it.
     */
    static Dialog activeDialog;
    final GameEngine engine;
    private final Rect dialogArea = new Rect();
    private Settings settings;
    private int playTime;
    private boolean running;
    private boolean armed;
    private boolean finished;

    public Scene(GameEngine engine)
    {
        this.engine = engine;
        activeDialog = null;
    }

    /**
     * Takes screen coordinates; the screen is laid out around the point at half size.
     */
    public final void setCenter(int x, int y)
    {
        // Halving turns the centre of a 176 by 220 screen, 88, 110, into 44, 55.
        x >>= 1;
        y >>= 1;
        int width = engine.getHalfWidth() - 8;
        // The dialog is 8 narrower than half the screen width and 40 high, centred on the point.
        // With a half width of 88 and centre 44, 55 it is 80 wide, starting at x 4, y 35.
        dialogArea.set(x - width / 2, y - DIALOG_HEIGHT / 2, width, DIALOG_HEIGHT);
        if (settings != null)
        {
            settings.layout(x, y);
        }
    }

    public final void enter(Settings settings, int x, int y)
    {
        this.settings = settings;
        activeDialog = new Dialog();
        activeDialog.init(engine.getButton(0), GameEngine.getText(TEXT_PAUSED), dialogArea, 0, true);
        setCenter(x, y);
    }

    public final void tick(int delta)
    {
        playTime += delta;
        if (!running)
        {
            running = true;
            // The setting is applied once, on the first tick only.
            Settings.apply(this);
        }
    }

    public final boolean isReady()
    {
        // Ready once it has ticked, and only while no dialog is showing.
        return running && !(activeDialog != null && activeDialog.isVisible());
    }

    public final void setPaused(boolean paused)
    {
        // Clearing armed means a press made before a pause or resume cannot flip the row on its
        // release.
        armed = false;
        if (paused)
        {
            activeDialog.showText(GameEngine.getText(TEXT_PAUSED));
        }
        else
        {
            activeDialog.dismiss();
        }
    }

    public final void keyPressed(int keyCode)
    {
        // While the dialog shows, any key only dismisses it and arms nothing.
        if (activeDialog.isVisible())
        {
            setPaused(false);
        }
        else if (keyCode == KEY_FIRE)
        {
            armed = true;
        }
    }

    public final void keyReleased(int keyCode)
    {
        if (armed && keyCode == KEY_FIRE)
        {
            activate();
        }
    }

    public final void pointerPressed(int x, int y)
    {
        // Only the row's vertical band counts; x is not used.
        armed = isOnRow(y);
    }

    public final void pointerReleased(int y)
    {
        if (armed && isOnRow(y))
        {
            activate();
        }
        armed = false;
    }

    public final void pointerDragged(int y)
    {
        // Dragging off the row disarms it until the next press; dragging back does not rearm it.
        armed = armed && isOnRow(y);
    }

    private boolean isOnRow(int y)
    {
        // Pointer y is in screen pixels and the row is in half-size units, so y 110 becomes 55.
        y >>= 1;
        return y >= settings.row.y && y < settings.row.y + settings.row.height;
    }

    private void activate()
    {
        armed = false;
        settings.activate(this);
    }

    public final void draw(Graphics g)
    {
        drawHud(g);
        settings.draw(g, armed);
        activeDialog.draw(g);
    }

    /**
     * The loading screen's background.
     */
    public final void drawHud(Graphics g)
    {
        g.fill(null, BACKGROUND);
    }

    /**
     * The game is being left: the scene is finished once it has run.
     */
    public final void update()
    {
        // finished becomes true only if tick has run at least once.
        finished = running;
    }

    public final boolean isFinished()
    {
        return finished;
    }

    public final void write(DataOutputStream out) throws IOException
    {
        out.writeInt(playTime);
    }

    public final void read(DataInputStream in) throws IOException
    {
        playTime = in.readInt();
    }
}
