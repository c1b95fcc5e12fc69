/*
 * Drives the game through Phone's key and pointer calls and checks which events reach the pause
 * dialog, the settings row and the error dialog. paused starts the game, then pauses and restarts
 * it, which must leave the dialog showing.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class InputTest
{
    private static Phone paused() throws Exception
    {
        Phone phone = Phone.start().ready();
        phone.access().pauseApp();
        phone.access().startApp();
        assertTrue(Scene.activeDialog.isVisible());
        return phone;
    }

    @Test
    public void digitKeysReachNothingWhileTheSoftKeysDo() throws Exception
    {
        Phone phone = paused();
        for (int key = Canvas.KEY_NUM0; key <= Canvas.KEY_NUM9; key++)
        {
            // Digit keys post codes 128 << n, and the dialog must still be open after them. The
            // left soft key, which posts code 2, must close it.
            phone.key(key);
        }
        phone.key(Canvas.KEY_STAR);
        Phone.settle();
        assertTrue(Scene.activeDialog.isVisible());
        phone.key(-6);
        Phone.waitFor("the dialog closed", () -> !Scene.activeDialog.isVisible());
    }

    @Test
    public void thePointerArmsTheRowAndADialogGetsHalfCoordinates() throws Exception
    {
        Phone phone = Phone.start().ready();
        // Press on the row at 88, 110, drag to y 20, which halves to 10, above the row, then
        // release back on it. The drag has disarmed the row, so the setting must not flip.
        phone.display().pointerPressed(88, 110);
        phone.display().pointerDragged(88, 20);
        phone.display().pointerReleased(88, 110);
        Phone.settle();
        assertTrue("a drag off the row disarms it", Settings.isSoundOn());
        phone.tap(88, 110);
        Phone.waitFor("the row flipped", () -> !Settings.isSoundOn());

        phone = paused();
        // 4, 4 halves to 2, 2, outside the dialog that starts at 4, 35, so the dialog stays.
        phone.tap(4, 4);
        Phone.settle();
        assertTrue(Scene.activeDialog.isVisible());
        // 88, 110 lies outside the dialog's half-size area; halved, it is inside.
        phone.tap(88, 110);
        Phone.waitFor("the dialog closed", () -> !Scene.activeDialog.isVisible());
        assertTrue("the row got no press", Settings.isSoundOn());
    }

    @Test
    public void anErrorShowsItsDialogWhichKeysDismissOrEndTheGameWith() throws Exception
    {
        Phone phone = Phone.start().ready();
        phone.engine.setStatus("status");
        // A scene that was never entered has nothing to draw: its paint throws.
        java.lang.reflect.Field scene = GameEngine.class.getDeclaredField("scene");
        scene.setAccessible(true);
        scene.set(phone.engine, new Scene(phone.engine));
        // State -2 with a dialog whose text starts with the failing call and exception and ends
        // with "|status", so the status shows on its own line after the '|'.
        Phone.waitFor("the error dialog", () -> phone.state() == -2);
        Dialog dialog = (Dialog) phone.field("dialog");
        assertTrue(dialog.text.toString().startsWith("paint java.lang.NullPointerException "));
        assertTrue(dialog.text.toString().endsWith("|status"));
        assertTrue(dialog.isVisible());
        phone.key(Phone.FIRE);
        Phone.waitFor("dismissed", () -> !dialog.isVisible());
        assertEquals(-2, phone.state());
        // After the dialog is dismissed, key -1 must end the game, seen as the emulator's current
        // MIDlet changing.
        phone.key(-1);
        Phone.waitFor("the game ended", () -> MIDletBridge.getCurrentMIDlet() != phone.midlet);
    }
}
