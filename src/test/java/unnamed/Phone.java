package unnamed;

import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.lang.reflect.Field;
import java.util.concurrent.Callable;

import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;

import org.microemu.DisplayAccess;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;

import com.ea.sdk.SDKMIDlet;

// Starts the game in MicroEmulator's headless phone and works it as its user would.
final class Phone
{
    static final int FIRE = -5;
    final GameMIDlet midlet;
    final GameEngine engine;

    private Phone()
    {
        midlet = (GameMIDlet) MIDletBridge.getCurrentMIDlet();
        engine = (GameEngine) midlet.canvas.engine;
    }

    /**
     * A new phone of the default device, or of what the given emulator arguments say; the last game is ended first.
     */
    static Phone start(String... args)
    {
        end();
        String[] all = new String[args.length + 5];
        all[0] = "--device";
        all[1] = "org/microemu/device/default/device.xml";
        System.arraycopy(args, 0, all, 2, args.length);
        all[args.length + 2] = "--appclassloader";
        all[args.length + 3] = "system";
        all[args.length + 4] = "unnamed.GameMIDlet";
        Headless.main(all);
        return new Phone();
    }

    /**
     * The game started again on the same phone, its record stores kept.
     */
    static Phone restart()
    {
        end();
        ((Common) MIDletBridge.getMicroEmulator()).initMIDlet(true);
        return new Phone();
    }

    /**
     * Ends the running game; what the game keeps in statics is back at its start, as in a new VM.
     */
    static void end()
    {
        if (MIDletBridge.getCurrentMIDlet() instanceof GameMIDlet)
        {
            SDKMIDlet.c();
        }
        try
        {
            Settings.read(new DataInputStream(new ByteArrayInputStream(new byte[] {1})));
        }
        catch (java.io.IOException e)
        {
            throw new AssertionError(e);
        }
        Throttle.getInstance().setDelay(Throttle.FRAME_TIME);
    }

    Phone ready() throws Exception
    {
        waitFor("the settings screen", () -> state() == 1 && ((Scene) field("scene")).isReady());
        return this;
    }

    static void waitFor(String what, Callable<Boolean> condition) throws Exception
    {
        long end = System.currentTimeMillis() + 5000;
        while (!condition.call())
        {
            assertTrue(what, System.currentTimeMillis() < end);
            Thread.sleep(10);
        }
    }

    /**
     * Long enough for the loop to handle what was sent.
     */
    static void settle() throws InterruptedException
    {
        Thread.sleep(300);
    }

    Object field(String name) throws Exception
    {
        Field field = GameEngine.class.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(engine);
    }

    int state() throws Exception
    {
        return ((Integer) field("state")).intValue();
    }

    SoundManager sound() throws Exception
    {
        return (SoundManager) field("soundManager");
    }

    /**
     * The looping sound that a started player plays, or -1.
     */
    int music() throws Exception
    {
        SoundManager sound = sound();
        Player player = sound.player;
        return player != null && player.getState() == Player.STARTED && sound.loopCount == -1 ? sound.currentId : -1;
    }

    MIDletAccess access()
    {
        return MIDletBridge.getMIDletAccess(midlet);
    }

    DisplayAccess display()
    {
        return access().getDisplayAccess();
    }

    void key(int keyCode)
    {
        display().keyPressed(keyCode);
        display().keyReleased(keyCode);
    }

    void tap(int x, int y)
    {
        display().pointerPressed(x, y);
        display().pointerReleased(x, y);
    }

    /**
     * What the canvas paints, width * height pixels.
     */
    int[] picture(int width, int height)
    {
        Image image = Image.createImage(width, height);
        midlet.canvas.paint(image.getGraphics());
        int[] rgb = new int[width * height];
        image.getRGB(rgb, 0, width, 0, 0, width, height);
        for (int i = 0; i < rgb.length; i++)
        {
            rgb[i] &= 0xFFFFFF;
        }
        return rgb;
    }
}
