/*
 * Caches sound resource bytes by id and plays them through MMAPI players. play() only queues an id
 * in pendingId, and in pendingLoop for a loop; GameEngine.tick reads these public fields, releases
 * the old player, builds a new one with createPlayer() and starts it. setPaused(true) keeps the
 * queued loop across release(), and the delayed resume lets tick requeue it.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.util.Vector;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;

// Plays cached sound resources; resuming after a pause is delayed by one second.
public final class SoundManager
{
    public ResourceSource source;
    public boolean ready;
    public int loopCount;
    /**
     * Id of the loop now playing, -1 after release().
     */
    public int currentId;
    /**
     * Parallel to cacheIds: entry i holds the bytes for the id at entry i there; neither ever
     * shrinks.
     */
    public Vector cache;
    private Vector cacheIds;
    public Player player = null;
    public int pendingId = -1;
    public boolean paused;
    /**
     * Time after which tick() lifts a pause; 0 when no resume is pending.
     */
    public long resumeTime;
    public int pendingLoop = -1;

    public SoundManager()
    {
        cache = new Vector();
        cacheIds = new Vector();
    }

    public int indexOf(int id)
    {
        for (int i = 0; i < cacheIds.size(); i++)
        {
            int cachedId = ((Integer) cacheIds.elementAt(i)).intValue();
            if (cachedId == id)
            {
                return i;
            }
        }
        return -1;
    }

    public final int load(int id)
    {
        int index = indexOf(id);
        if (index < 0)
        {
            // A null result is cached too, so a failed resource is not loaded again.
            byte[] data = source.loadResource(id);
            cache.addElement(data);
            cacheIds.addElement(new Integer(id));
            index = cacheIds.size() - 1;
        }
        return index;
    }

    public static Player createPlayer(byte[] data)
    {
        Player player = null;
        String mimeType = null;
        if (data != null)
        {
            switch (data[0])
            {
                case 77: // 'M' - MIDI
                    mimeType = "audio/midi";
                    break;
                case 82: // 'R' - RIFF
                    // Byte 8 equal to 87 selects audio/x-wav; any other value selects
                    // audio/vnd.qcelp.
                    mimeType = (data[8] == 87) ? "audio/x-wav" : "audio/vnd.qcelp";
                    break;
                default:
                    mimeType = null;
                    break;
            }
            if (mimeType != null)
            {
                try
                {
                    player = Manager.createPlayer(new ByteArrayInputStream(data), mimeType);
                    player.realize();
                }
                catch (Throwable t)
                {
                    // A player that fails to realize is closed and null is returned.
                    if (player != null)
                    {
                        player.close();
                    }
                    player = null;
                }
            }
        }
        return player;
    }

    public final void release()
    {
        // While paused the player is kept and the queue left as it is.
        if (paused)
        {
            return;
        }
        if (player != null)
        {
            try
            {
                // Only a started player is stopped and only an open one is closed.
                if (player.getState() == Player.STARTED)
                {
                    player.stop();
                }
            }
            catch (Throwable ignore)
            {
            }
            try
            {
                if (player.getState() != Player.CLOSED)
                {
                    player.close();
                }
                Thread.yield();
                Thread.sleep(10L);
            }
            catch (Throwable ignore)
            {
            }
            player = null;
        }
        // Clears every queued request along with the player.
        pendingLoop = -1;
        currentId = -1;
        pendingId = -1;
    }

    public final void play(int id)
    {
        pendingLoop = -1;
        // A looping id is also kept in pendingLoop so it can be restarted after a pause.
        if (loopCount == -1)
        {
            pendingLoop = id;
        }
        pendingId = id;
    }

    public final void setPaused(boolean pause)
    {
        // Unpausing leaves paused set and only schedules the resume a second ahead; tick() clears
        // paused then.
        if (!pause && paused)
        {
            resumeTime = System.currentTimeMillis() + 1000L;
        }
        else
        {
            if (pause)
            {
                // release() would clear pendingLoop, so the queued loop is saved and restored
                // around it.
                int savedPending = pendingLoop;
                release();
                pendingLoop = savedPending;
            }
            paused = pause;
        }
    }
}
