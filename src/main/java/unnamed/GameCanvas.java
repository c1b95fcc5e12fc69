/*
 * Runs the game on its own thread. Each pass ticks the engine with the wall clock time, repaints
 * and waits for the paint, then sleeps for Throttle's current delay. Key and pointer callbacks
 * arrive on the event thread and are only queued through Storage.post, for Storage.pollInput to
 * deliver later. Keys are first turned into one-bit codes. start must come before the loop can
 * run, and stop ends it after the current pass.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;

// The full screen canvas: runs the engine's loop and queues its key and pointer events.
public final class GameCanvas extends Canvas implements Runnable
{
    private static final int SOFT_LEFT = -6;
    private static final int SOFT_RIGHT = -7;
    /**
     * The last canvas constructed, which flush repaints.
     */
    private static GameCanvas current;
    final GameLifecycle engine;
    /**
     * Volatile, so a stop made from another thread is seen by the loop.
     */
    private volatile boolean running;

    public GameCanvas()
    {
        setFullScreenMode(true);
        engine = new GameEngine(this);
        current = this;
    }

    final void start()
    {
        // engine.start finishes before the flag is set and the thread begins, so the first tick
        // always follows it.
        engine.start();
        running = true;
        new Thread(this).start();
    }

    final void stop()
    {
        running = false;
    }

    public final void run()
    {
        while (running)
        {
            engine.tick(System.currentTimeMillis());
            repaint();
            // Blocks until paint has run, so each tick is drawn before the sleep and the next
            // tick.
            serviceRepaints();
            try
            {
                Thread.sleep(Throttle.getInstance().getDelay());
            }
            catch (InterruptedException e)
            {
                // An interrupt during the sleep ends the loop just as stop does.
                running = false;
            }
        }
    }

    /**
     * Repaints the running canvas now.
     */
    static void flush()
    {
        if (current != null)
        {
            current.repaint();
            current.serviceRepaints();
        }
    }

    protected final void paint(javax.microedition.lcdui.Graphics g)
    {
        engine.paint(new Surface(g));
    }

    protected final void sizeChanged(int width, int height)
    {
        engine.sizeChanged(width, height);
    }

    protected final void keyPressed(int keyCode)
    {
        postKey(Storage.KEY_PRESSED, keyCode);
    }

    protected final void keyReleased(int keyCode)
    {
        postKey(Storage.KEY_RELEASED, keyCode);
    }

    protected final void pointerPressed(int x, int y)
    {
        Storage.post(engine, Storage.POINTER_PRESSED, x, y);
    }

    protected final void pointerReleased(int x, int y)
    {
        Storage.post(engine, Storage.POINTER_RELEASED, x, y);
    }

    protected final void pointerDragged(int x, int y)
    {
        Storage.post(engine, Storage.POINTER_DRAGGED, x, y);
    }

    /**
     * Passes a key on as the engine's single-bit code: 1 FIRE, 2 left soft key, 4 UP, 8 DOWN,
     * 16 LEFT, 32 RIGHT, 64 right soft key, 128 << n digit n. Any other key is not passed on.
     */
    private void postKey(int type, int keyCode)
    {
        int code = 0;
        if (keyCode >= KEY_NUM0 && keyCode <= KEY_NUM9)
        {
            // Digit n gives 128 << n: KEY_NUM3 gives 1024 and KEY_NUM9 gives 65536.
            code = 128 << (keyCode - KEY_NUM0);
        }
        else if (keyCode == SOFT_LEFT)
        {
            code = 2;
        }
        else if (keyCode == SOFT_RIGHT)
        {
            code = 64;
        }
        else
        {
            // Any other key goes through its game action. A key with none of these five actions
            // returns here and queues nothing.
            switch (getGameAction(keyCode))
            {
                case FIRE:
                    code = 1;
                    break;
                case UP:
                    code = 4;
                    break;
                case DOWN:
                    code = 8;
                    break;
                case LEFT:
                    code = 16;
                    break;
                case RIGHT:
                    code = 32;
                    break;
                default:
                    return;
            }
        }
        // Keys use only the x slot for their code; y is 0.
        Storage.post(engine, type, code, 0);
    }
}
