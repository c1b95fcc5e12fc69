/*
 * Starts the game in an emulated phone through Phone and checks pixels and state. It covers the
 * loading bar filling and then the settings screen, the layout after a resize, the Cheat property,
 * the string table, the throttle change after markMessage, the bar width from stage and speed, and
 * the clock ignoring a backward step.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileWriter;

import javax.microedition.lcdui.Image;

import org.junit.Test;
import org.microemu.device.DeviceFactory;
import org.microemu.device.impl.DeviceDisplayImpl;
import org.microemu.device.impl.Rectangle;

public class GameTest
{
    private static final int BAR = 0x007DC1;
    private static final int ROW = 0x2D2D2D;
    private static final int BACKGROUND = 0x003C7A;

    /**
     * Counts the pixels on row y of a picture width wide whose colour, without alpha, equals rgb.
     */
    private static int count(int[] picture, int width, int y, int rgb)
    {
        int n = 0;
        for (int x = 0; x < width; x++)
        {
            // Masking with 0xFFFFFF drops the alpha byte, so opaque pixels match the 24-bit colour
            // constants.
            n += (picture[y * width + x] & 0xFFFFFF) == rgb ? 1 : 0;
        }
        return n;
    }

    @Test
    public void startShowsTheLoadingBarFillingThenTheSettingsScreen() throws Exception
    {
        Phone phone = Phone.start();
        // Slower steps give this thread time to see them; a picture painted while the last
        // step runs may show it half done, so only a bar that is part full counts.
        Throttle.getInstance().setDelay(200);
        boolean partFull = false;
        // Samples the middle row until state leaves 0. partFull records whether any sample caught
        // the bar between empty and 156 pixels.
        while (phone.state() == 0)
        {
            int width = count(phone.picture(176, 220), 176, 110, BAR);
            partFull |= width > 0 && width < 156;
        }
        assertTrue("the bar filled part of the way", partFull);
        phone.ready();
        int[] picture = phone.picture(176, 220);
        // Pixel 160 on the middle row lies within the settings row, whose half-size span 4 to 83
        // is 8 to 167 on screen; pixel 10, 10 above it shows the background.
        assertEquals(ROW, picture[110 * 176 + 160]);
        assertEquals(BACKGROUND, picture[10 * 176 + 10]);
        assertTrue(Settings.isSoundOn());
    }

    @Test
    public void sizeChangedRebuildsTheBuffersAndRecentresTheScene() throws Exception
    {
        Phone phone = Phone.start("--resizableDevice", "176", "220").ready();
        ((DeviceDisplayImpl) DeviceFactory.getDevice().getDeviceDisplay()).setDisplayRectangle(new Rectangle(0, 0, 240, 320));
        // After the display grows to 240 by 320, pixel 224 on the new middle row must be in the
        // row, and the bottom right corner must show the background.
        phone.display().sizeChanged();
        int[] picture = phone.picture(240, 320);
        assertEquals(ROW, picture[160 * 240 + 224]);
        assertEquals(BACKGROUND, picture[319 * 240 + 239]);
        Phone.end();
    }

    @Test
    public void theCheatPropertyTurnsTheCheatOn() throws Exception
    {
        assertFalse(Phone.start().engine.isCheatEnabled());
        File jad = File.createTempFile("cheat", ".jad");
        jad.deleteOnExit();
        FileWriter out = new FileWriter(jad);
        out.write("Cheat: 1\n");
        out.close();
        // Without a descriptor the cheat is off; a descriptor with the line "Cheat: 1" turns it
        // on.
        assertTrue(Phone.start("--propertiesjad", jad.getPath()).engine.isCheatEnabled());
    }

    @Test
    public void getTextReadsTheStringTable() throws Exception
    {
        Phone.start().ready();
        assertEquals("Sound: On", GameEngine.getText(1).toString());
        assertEquals("Sound: On", GameEngine.getText(-2).toString());
        TextBuffer buffer = new TextBuffer("old");
        // Given a buffer, getText must refill that same buffer and return it, not a new one.
        assertSame(buffer, GameEngine.getText(2, buffer));
        assertEquals("Sound: Off", buffer.toString());
    }

    @Test
    public void markMessageSlowsTheLoopToOneFrameASecondThreeTicksLater() throws Exception
    {
        Phone phone = Phone.start().ready();
        phone.engine.markMessage();
        // The delay is unchanged just after markMessage; waitFor polls until it becomes 1000.
        assertEquals(Throttle.FRAME_TIME, Throttle.getInstance().getDelay());
        Phone.waitFor("one frame a second", () -> Throttle.getInstance().getDelay() == 1000);
        Phone.end();
    }

    @Test
    public void drawHudFillsTheBarBySetStageOverSetSpeed() throws Exception
    {
        Phone phone = Phone.start().ready();
        Image image = Image.createImage(88, 110);
        Graphics g = new Graphics(image, 88, 110);
        int[] row = new int[88];
        phone.engine.setSpeed(4);
        // Stages 1 and 4 at speed 4 give bars of 78 * 1 / 4 = 19 and 78 pixels, counted on row 55
        // of an 88 by 110 image.
        for (int stage = 1; stage <= 4; stage += 3)
        {
            phone.engine.setStage(stage);
            phone.engine.drawHud(g);
            image.getRGB(row, 0, 88, 0, 55, 88, 1);
            assertEquals(78 * stage / 4, count(row, 88, 0, BAR));
        }
    }

    @Test
    public void theClockCountsABackwardStepAsNone()
    {
        Storage.setTime(100);
        // From 100, a step of -5 counts as 0 and a step of 30 then brings the clock to 130.
        assertEquals(0, Storage.scaledDelta(-5));
        assertEquals(30, Storage.scaledDelta(30));
        assertEquals(130, Storage.time);
    }
}
