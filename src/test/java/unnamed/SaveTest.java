/*
 * Checks that leaving the game writes the settings to the record file "savegamemub.dat" and that
 * the next start reads them back. It also checks that a file whose magic or version differs from
 * 0x4D554247 and 164 is ignored. Each run goes through Phone, whose end() puts the game's statics
 * back at their start, so any setting seen after a restart comes from the file.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import org.junit.Test;

public class SaveTest
{
    @Test
    public void leavingSavesTheSettingAndTheNextStartReadsItBack() throws Exception
    {
        Phone phone = Phone.start().ready();
        phone.key(Phone.FIRE);
        Phone.waitFor("sound off", () -> !Settings.isSoundOn());
        phone.engine.exitGame();
        // The test reads the fields in order: magic int, version int, a boolean, a positive
        // play-time int, then the sound flag.
        DataInputStream save = new DataInputStream(new ByteArrayInputStream(Storage.readFile("savegamemub.dat")));
        assertEquals(0x4D554247, save.readInt());
        assertEquals(164, save.readInt());
        assertFalse("settings", save.readBoolean());
        assertTrue("play time", save.readInt() > 0);
        assertFalse("sound flag", save.readBoolean());
        // restart() keeps record stores, so sound stays off only if the file was read.
        Phone.restart().ready();
        assertFalse(Settings.isSoundOn());
    }

    @Test
    public void aSaveWithAnotherMagicOrVersionIsIgnored() throws Exception
    {
        Phone.start().ready();
        // Each header changes one field: the magic raised by one, or the version lowered to 163.
        int[][] headers = {{0x4D554248, 164}, {0x4D554247, 163}};
        for (int i = 0; i < headers.length; i++)
        {
            Phone.end();
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            out.writeInt(headers[i][0]);
            out.writeInt(headers[i][1]);
            out.writeBoolean(false);
            out.writeInt(0);
            out.writeBoolean(false);
            Storage.writeFile("savegamemub.dat", bytes.toByteArray());
            Phone.restart().ready();
            // The file was written with sound off, so sound on shows that it was skipped.
            assertTrue(Settings.isSoundOn());
        }
    }
}
