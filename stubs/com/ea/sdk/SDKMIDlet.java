// Stand-in for the maker's SDK class, which is not served: only the two calls that the game makes.
package com.ea.sdk;

import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

public abstract class SDKMIDlet extends MIDlet
{
    private static SDKMIDlet running;

    protected SDKMIDlet()
    {
        running = this;
    }

    /**
     * The running MIDlet's application property, null when unset.
     */
    public static String a(String key)
    {
        return running.getAppProperty(key);
    }

    /**
     * Ends the application.
     */
    public static void c()
    {
        try
        {
            running.destroyApp(true);
        }
        catch (MIDletStateChangeException ignored)
        {
            // An unconditional destroy cannot be refused.
        }
        running.notifyDestroyed();
    }
}
