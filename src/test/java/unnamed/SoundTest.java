/*
 * Checks how the sound row, the pause and resume calls and tile selection drive SoundManager, and
 * how createPlayer sorts sound data by its header. Conditions are polled with waitFor because the
 * engine acts on its own thread. Sound 1291 is the music that loops while sound is on.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.media.Player;

import org.junit.Test;

public class SoundTest
{
    @Test
    public void theRowFlipsTheSoundAndTheMusicFollows() throws Exception
    {
        Phone phone = Phone.start().ready();
        // music() gives the id only for a started player with loopCount -1, so 1291 here means the
        // music is really looping.
        Phone.waitFor("the music loops", () -> phone.music() == 1291);
        phone.key(Phone.FIRE);
        Phone.waitFor("sound off, music stopped", () -> !Settings.isSoundOn() && phone.sound().player == null);
        // Tapping the row at 88,110 flips it back on.
        phone.tap(88, 110);
        Phone.waitFor("sound on, music again", () -> Settings.isSoundOn() && phone.music() == 1291);
    }

    @Test
    public void pauseReleasesThePlayerAndResumeBringsTheMusicBackASecondLater() throws Exception
    {
        Phone phone = Phone.start().ready();
        Phone.waitFor("the music loops", () -> phone.music() == 1291);
        phone.access().pauseApp();
        assertNull(phone.sound().player);
        // The paused player is released, but pendingLoop keeps the id so resume can restart the
        // music.
        assertEquals(1291, phone.sound().pendingLoop);
        long resumed = System.currentTimeMillis();
        phone.access().startApp();
        assertTrue(Scene.activeDialog.isVisible());
        Phone.waitFor("the music again", () -> phone.music() == 1291);
        // The start time is taken before startApp, so this proves a delay of at least one second.
        assertTrue(System.currentTimeMillis() - resumed >= 1000);
        // Key code -1 closes the dialog that resume showed.
        phone.key(-1);
        Phone.waitFor("the dialog closed", () -> !Scene.activeDialog.isVisible());
    }

    @Test
    public void tilesPlayOnceAndTheSameTileWithinHalfASecondIsIgnored() throws Exception
    {
        Phone phone = Phone.start().ready();
        SoundManager sound = phone.sound();
        // The engine takes calls on its own thread: these wait until it has started the music.
        Phone.waitFor("the music loops", () -> phone.music() == 1291);
        Phone.settle();
        phone.engine.selectTile(1);
        // Tile n sounds as 1291 + n: tile 1 gives 1292 and tile 19 gives 1310.
        Phone.waitFor("tile 1 plays 1292", () -> sound.indexOf(1292) >= 0 && sound.player != null);
        Player tile = sound.player;
        // A loopCount of 1 plays the tile once, unlike the music's -1.
        assertEquals(1, sound.loopCount);
        // A repeat of the same tile inside half a second must leave the player unchanged.
        phone.engine.selectTile(1);
        Phone.settle();
        assertSame(tile, sound.player);
        // Tiles 0 and 20 give no sound, so the player stays the same.
        phone.engine.selectTile(0);
        phone.engine.selectTile(20);
        Phone.settle();
        assertSame(tile, sound.player);
        phone.engine.selectTile(19);
        Phone.waitFor("tile 19 plays 1310", () -> sound.indexOf(1310) >= 0 && sound.player != tile);
    }

    @Test
    public void createPlayerTellsTheSoundFilesApart() throws Exception
    {
        Phone.start();
        // MIDI resource 1291 yields an audio/midi player.
        assertEquals("audio/midi", SoundManager.createPlayer(Storage.readResource(1291)).getContentType());
        // MicroEmulator has no QCELP player.
        assertNull(SoundManager.createPlayer("RIFF\0\0\0\0QLCM".getBytes("ISO-8859-1")));
        // Ogg data and null input also give null instead of an exception.
        assertNull(SoundManager.createPlayer("OggS\0\0\0\0".getBytes("ISO-8859-1")));
        assertNull(SoundManager.createPlayer(null));
    }
}
