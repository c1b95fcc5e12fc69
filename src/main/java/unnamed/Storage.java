/*
 * Gathers static state the engine shares between threads: a clock advanced by scaledDelta, a pool
 * of Rects lent out for a frame, and a queue of input events. It also has helpers for resources
 * and record stores. init must run before reset, post, pollInput or the rect calls, because it
 * creates the vectors. Events go from post on the event thread into the queue, and pollInput hands
 * them to the engine most recently given to post. Each record store holds a single record, number
 * 1, which writeFile adds or overwrites and readFile returns.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Vector;

import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

// The engine's clock, rect pool, input queue, resources and record stores.
public final class Storage
{
    static final int KEY_PRESSED = 0;
    static final int KEY_RELEASED = 1;
    static final int POINTER_PRESSED = 2;
    static final int POINTER_RELEASED = 3;
    static final int POINTER_DRAGGED = 4;
    /**
     * Set by setTime and advanced by scaledDelta; Sprite reads it to pick frames.
     */
    static int time;
    private static Vector pool;
    private static Vector lent;
    private static Vector input;
    private static GameLifecycle target;

    public static void init()
    {
        pool = new Vector();
        lent = new Vector();
        input = new Vector();
    }

    public static void reset()
    {
        pool.removeAllElements();
        lent.removeAllElements();
        input.removeAllElements();
    }

    public static void setTime(int now)
    {
        time = now;
    }

    /**
     * One unit a millisecond; a negative delta, the clock wrapping, counts as 0.
     */
    public static int scaledDelta(int delta)
    {
        if (delta < 0)
        {
            // For example, with time at 100 a delta of -5 leaves it at 100 and returns 0; a delta
            // of 30 then makes it 130.
            delta = 0;
        }
        time += delta;
        return delta;
    }

    /**
     * Queues an event from the event thread for the game thread's pollInput.
     */
    static void post(GameLifecycle engine, int type, int x, int y)
    {
        // Each post replaces the target, so every queued event goes to the engine of the latest
        // post.
        target = engine;
        input.addElement(new int[] {type, x, y});
    }

    public static void pollInput()
    {
        while (!input.isEmpty())
        {
            // Events leave in the order they were posted. Each one is removed before it is
            // dispatched, so anything posted meanwhile is handled in the same loop.
            int[] event = (int[]) input.elementAt(0);
            input.removeElementAt(0);
            switch (event[0])
            {
                case KEY_PRESSED:
                    target.keyPressed(event[1]);
                    break;
                case KEY_RELEASED:
                    target.keyReleased(event[1]);
                    break;
                case POINTER_PRESSED:
                    target.pointerPressed(event[1], event[2]);
                    break;
                case POINTER_RELEASED:
                    target.pointerReleased(event[1], event[2]);
                    break;
                // POINTER_DRAGGED, and any type not matched above, goes to pointerDragged.
                default:
                    target.pointerDragged(event[1], event[2]);
                    break;
            }
        }
    }

    /**
     * Takes back the rects that the last frame left out.
     */
    public static synchronized void beginFrame()
    {
        // Every rect lent since the last call returns to the pool, so a rect obtained in one frame
        // must not be kept past the next beginFrame.
        for (int i = 0; i < lent.size(); i++)
        {
            pool.addElement(lent.elementAt(i));
        }
        lent.removeAllElements();
    }

    public static synchronized Rect obtainRect()
    {
        // Reuses the last pooled rect, or makes a new one when the pool is empty. A reused rect
        // keeps its old values, so callers set it.
        Rect rect = pool.isEmpty() ? new Rect() : (Rect) pool.lastElement();
        // Rect keeps Object's equals, so this removes exactly this rect from the pool.
        pool.removeElement(rect);
        lent.addElement(rect);
        return rect;
    }

    public static synchronized void releaseRect(Rect rect)
    {
        // Only a rect that is currently lent goes back, so releasing one twice, or releasing one
        // not from obtainRect, adds nothing to the pool.
        if (lent.removeElement(rect))
        {
            pool.addElement(rect);
        }
    }

    public static InputStream openResource(String name)
    {
        return Storage.class.getResourceAsStream(name);
    }

    public static byte[] readResource(int id) throws IOException
    {
        InputStream in = openResource("/" + id);
        if (in == null)
        {
            // A missing resource becomes an IOException whose message is its path, for example
            // "/7".
            throw new IOException("/" + id);
        }
        return readAll(in);
    }

    static byte[] readAll(InputStream in) throws IOException
    {
        try
        {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] chunk = new byte[1024];
            // read returns -1 at the end of the stream, which ends the loop.
            for (int n = in.read(chunk); n > 0; n = in.read(chunk))
            {
                out.write(chunk, 0, n);
            }
            return out.toByteArray();
        }
        finally
        {
            // The stream is closed whether reading succeeds or throws.
            close(in);
        }
    }

    /**
     * Keeps data as the one record of the record store name.
     */
    public static void writeFile(String name, byte[] data) throws IOException
    {
        try
        {
            RecordStore store = RecordStore.openRecordStore(name, true);
            try
            {
                // A new store has no records, so the first write adds record 1, since ids start at
                // 1. Later writes overwrite it.
                if (store.getNumRecords() == 0)
                {
                    store.addRecord(data, 0, data.length);
                }
                else
                {
                    store.setRecord(1, data, 0, data.length);
                }
            }
            finally
            {
                store.closeRecordStore();
            }
        }
        catch (RecordStoreException e)
        {
            // Record store failures are passed on as IOException with the failure's text.
            throw new IOException(e.toString());
        }
    }

    /**
     * The record that writeFile kept, or null when there is none.
     */
    public static byte[] readFile(String name)
    {
        try
        {
            // Opened without creating it, so a store that was never written throws here and gives
            // null rather than an empty store.
            RecordStore store = RecordStore.openRecordStore(name, false);
            try
            {
                return store.getNumRecords() == 0 ? null : store.getRecord(1);
            }
            finally
            {
                store.closeRecordStore();
            }
        }
        catch (RecordStoreException e)
        {
            // Any record store failure, including a missing store, reads as null.
            return null;
        }
    }

    public static void close(InputStream in)
    {
        try
        {
            if (in != null)
            {
                in.close();
            }
        }
        catch (IOException ignored)
        {
            // Closing quietly.
        }
    }

    public static void close(OutputStream out)
    {
        try
        {
            if (out != null)
            {
                out.close();
            }
        }
        catch (IOException ignored)
        {
            // Closing quietly.
        }
    }
}
