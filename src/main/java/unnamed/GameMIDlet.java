/*
 * The first startApp creates the canvas, starts its loop and shows it. Later calls only resume the
 * engine. Pausing pauses the engine, and destroying calls engine.update before stopping the loop.
 */
package unnamed;

import com.ea.sdk.SDKMIDlet;

import javax.microedition.lcdui.Display;

// The application that the phone runs.
public final class GameMIDlet extends SDKMIDlet
{
    GameCanvas canvas;

    protected final void startApp()
    {
        if (canvas == null)
        {
            canvas = new GameCanvas();
            canvas.start();
            Display.getDisplay(this).setCurrent(canvas);
        }
        else
        {
            canvas.engine.resume();
        }
    }

    protected final void pauseApp()
    {
        canvas.engine.pause();
    }

    protected final void destroyApp(boolean unconditional)
    {
        canvas.engine.update();
        canvas.stop();
    }
}
