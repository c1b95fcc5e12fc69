/*
 * A single shared instance holds the loop's sleep in milliseconds, 50 at first; setDelay takes
 * effect at the loop's next sleep.
 */
package unnamed;

// The delay that GameCanvas's loop sleeps between frames.
public final class Throttle
{
    static final int FRAME_TIME = 50;
    private static final Throttle instance = new Throttle();
    private int delay = FRAME_TIME;

    public static Throttle getInstance()
    {
        return instance;
    }

    public final void setDelay(int delay)
    {
        this.delay = delay;
    }

    public final int getDelay()
    {
        return delay;
    }
}
