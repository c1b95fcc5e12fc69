/*
 * Runs the game as a state machine: start() sets state 0, and each tick() in that state runs one
 * loading step until step 10 builds the SoundManager and switches to state 1, where the scene gets
 * scaled time, input and drawing. All drawing goes to a half-size buffer, which paint() expands 2x
 * into a full-screen pixel array. Any failure in a callback is written into the dialog and moves
 * the engine to state -2, where the dialog is drawn and a key release leaves through
 * SDKMIDlet.c(). Sound requests are only queued on the SoundManager and are carried out at the end
 * of tick(). The save file holds a header, settings, scene data and a music flag.
 */
package unnamed;

import com.ea.sdk.SDKMIDlet;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Font;

public final class GameEngine implements ResourceSource, GameLifecycle
{
    private GameCanvas canvas;
    private SoundManager soundManager;
    private Graphics graphics;
    private Scene scene;
    private Settings settingsMenu;
    private OffscreenBuffer buffer;
    /**
     * Full-screen sized; paint() reads the half-size buffer into its front and then expands it in
     * place.
     */
    private int[] pixels;
    private int screenWidth;
    private int screenHeight;
    /**
     * -1 before start(), 0 while loading, 1 running, -2 showing the error dialog; 2 draws and
     * updates nothing.
     */
    private int state = -1;
    private boolean exitPending = false;
    private Dialog dialog;
    /**
     * Lowered by the scaled delta each tick; both key handlers ignore input while it is positive.
     */
    private int inputLockTimer = 0;
    private boolean paused = false;
    private TextBuffer statusText = new TextBuffer("");
    /**
     * Loading step counter, advanced once per tick while state is 0.
     */
    private int stage = 0;
    private long lastTime = -1L;
    private boolean firstFrame = true;
    private Sprite[] buttons = new Sprite[5];
    private boolean musicEnabled = false;
    private boolean cheatEnabled = false;
    private int speed;
    /**
     * Progress bar numerator; drawHud() divides it by speed.
     */
    private int currentStage;
    /**
     * Ticks left before the throttle delay is set; armed by markMessage().
     */
    private int messageTimer = 0;
    /**
     * Sound id of the current looping selection, or -1; resume() replays it.
     */
    private int selectedItem = -1;
    private int selectedTile = -1;
    /**
     * Lowered by the scaled delta each tick; selectTile() ignores a repeat of the same tile while
     * it is positive.
     */
    private int selectTimer = -1;

    public GameEngine(GameCanvas canvas)
    {
        this.canvas = canvas;
        Storage.init();
    }

    public final void start()
    {
        Storage.reset();
        // The current time is cast to int before it is passed on, so only its low 32 bits reach
        // Storage.
        Storage.setTime((int)System.currentTimeMillis());
        screenWidth = canvas.getWidth();
        screenHeight = canvas.getHeight();
        // The buffers are built only once here; sizeChanged() rebuilds them when the screen
        // changes.
        if (buffer == null)
        {
            initBuffers();
        }
        state = 0;
        speed = 10;
        // cheatEnabled is true exactly when SDKMIDlet.a returns non-null for "Cheat".
        if (SDKMIDlet.a("Cheat") != null)
        {
            cheatEnabled = true;
        }
        else
        {
            cheatEnabled = false;
        }
    }

    private void initBuffers()
    {
        // The drawing surface is half the screen in each direction, e.g. 240x320 gives 120x160,
        // while pixels holds all 76800 screen entries for the in-place expansion in paint().
        buffer = Assets.createBuffer(screenWidth >> 1, screenHeight >> 1);
        graphics = new Graphics(buffer.getImage(), screenWidth >> 1, 
                screenHeight >> 1);
        pixels = new int[screenWidth * screenHeight];
    }

    public final void update()
    {
        if (scene != null)
        {
            scene.update();
            if (scene.isFinished())
            {
                // A finished scene triggers a save on every update() call in which it still
                // reports finished.
                saveGame();
            }
        }
        // The current player is released after every update, whatever the scene did.
        releaseSound();
    }

    public final void pause()
    {
        // This pauses sound, and a repeat call while paused changes nothing else.
        messageTimer = 0;
        if (!paused)
        {
            paused = true;
            if (soundManager != null)
            {
                soundManager.setPaused(true);
            }
            // Makes the first tick after the pause advance by 1 instead of by the whole paused
            // time.
            firstFrame = true;
        }
    }

    public final void resume()
    {
        if (paused)
        {
            paused = false;
            if (soundManager != null)
            {
                soundManager.setPaused(false);
            }
            try
            {
                if (scene != null)
                {
                    scene.setPaused(true);
                }
            }
            catch (Throwable t)
            {
            }
            firstFrame = true;
            // Restarts the looping selection; playSound() returns at once when selectedItem is -1.
            playSound(selectedItem, -1);
        }
        GameCanvas.flush();
    }

    public final void setStatus(String status)
    {
        statusText = new TextBuffer(status);
    }

    private void reportError(String message)
    {
        if (dialog != null)
        {
            try
            {
                // The error text and the last status are joined with "|" into the dialog text.
                TextBuffer text = new TextBuffer(message).append("|").append(statusText);
                dialog.showText(text);
            }
            catch (Throwable ignored)
            {
            }
        }
    }

    public final void exitGame()
    {
        handleFatalError(0);
    }

    private void handleFatalError(int errorType)
    {
        // Type 0, no dialog yet (before loading step 4) or a second error while already in state
        // -2 all call SDKMIDlet.c(); only the first error with a dialog moves to state -2, where
        // paint() shows the dialog.
        if (errorType == 0 || dialog == null || state == -2)
        {
            SDKMIDlet.c();
        }
        else
        {
            state = -2;
            System.gc();
            System.gc();
        }
    }

    public final void tick(long currentTime)
    {
        int deltaTime = (int)(currentTime - lastTime);
        lastTime = currentTime;
        // Storage turns the millisecond gap into the unit that the timers and the scene use.
        int scaledDelta = Storage.scaledDelta(deltaTime);
        // lastTime starts at -1 and pause() or resume() reset firstFrame. This avoids one huge delta
        // after a start or pause, since the first frame always advances by 1.
        if (firstFrame)
        {
            scaledDelta = 1;
            firstFrame = false;
        }
        Storage.pollInput();
        // markMessage() sets 3, so the throttle delay is set to 1000 on the third tick after it.
        if (messageTimer > 0)
        {
            messageTimer--;
            if (messageTimer == 0)
            {
                try
                {
                    Throttle.getInstance().setDelay(1000);
                }
                catch (Throwable t)
                {
                }
            }
        }
        // Both timers may go negative; they are only tested for being positive.
        selectTimer -= scaledDelta;
        inputLockTimer -= scaledDelta;
        try
        {
            switch (state)
            {
                case 0:
                    Storage.beginFrame();
                    // Post-increment runs step 0 on the first loading tick, so loading spans 11
                    // ticks and one step per frame lets paint() show the progress bar between
                    // steps.
                    int initStage = stage++;
                    switch (initStage)
                    {
                        case 0:
                            scene = new Scene(this);
                            scene.setCenter(screenWidth >> 1, screenHeight >> 1);
                            break;
                        case 1:
                            break;
                        case 2:
                            // Needed before step 6, which enters this menu into the scene.
                            settingsMenu = new Settings(this);
                            break;
                        case 3:
                            Assets.loadHeader(Storage.openResource("/hdr"));
                            break;
                        case 4:
                            buttons[0] = new Sprite(0);
                            buttons[0].setRange(0, 1);
                            buttons[1] = new Sprite(1);
                            buttons[1].setRange(2, 3);
                            buttons[2] = new Sprite(2);
                            buttons[2].setRange(4, 5);
                            buttons[3] = new Sprite(3);
                            buttons[3].setRange(6, 7);
                            buttons[4] = new Sprite(4);
                            buttons[4].setRange(8, 9);
                            TextBuffer defaultText = new TextBuffer("No Error");
                            Rect dialogRect = new Rect(screenWidth >> 1, screenHeight >> 1);
                            dialog = new Dialog();
                            // From here on an error can be shown in state -2 instead of calling
                            // SDKMIDlet.c().
                            dialog.init(buttons[0], defaultText, dialogRect, 0, false);
                            break;
                        case 5:
                            Assets.setMode(Font.STYLE_BOLD);
                            break;
                        case 6:
                            scene.enter(settingsMenu, screenWidth >> 1, screenHeight >> 1);
                            break;
                        case 7:
                            Settings.apply(scene);
                            break;
                        case 8:
                            // Runs after step 0, so the scene exists and its saved data is read
                            // too.
                            loadGame();
                            break;
                        case 9:
                            break;
                        case 10:
                            soundManager = new SoundManager();
                            soundManager.source = this;
                            soundManager.ready = true;
                            // Pre-caches sound 1291, the looping sound selectItem(0) plays.
                            soundManager.load(1291);
                            // Leaving state 0 stops the step counter; currentStage is still set to
                            // 11 below.
                            state = 1;
                            break;
                        default:
                            break;
                    }
                    // drawHud() scales the bar by this; with speed 10, after step 4 the bar is
                    // half full.
                    currentStage = stage;
                    break;
                case 1:
                    if (scene != null)
                    {
                        scene.tick(scaledDelta);
                    }
                case 2:
                default:
                    break;
            }
        }
        catch (OutOfMemoryError oome)
        {
            reportError("run " + oome.getClass().getName() + " " + oome.getMessage());
            // Type 2 marks an out-of-memory failure; every other throwable below uses type 1 and
            // also prints its stack trace.
            handleFatalError(2);
        }
        catch (Throwable t)
        {
            reportError("run " + t.getClass().getName() + " " + t.getMessage());
            t.printStackTrace();
            handleFatalError(1);
        }
        if (soundManager != null)
        {
            // resumeTime is set one second ahead by setPaused(false); once it has passed, the
            // pause is lifted and a looping sound that was playing before the pause is queued
            // again.
            if (soundManager.resumeTime != 0L)
            {
                long currentMillis = System.currentTimeMillis();
                if ((currentMillis - soundManager.resumeTime) > 0L)
                {
                    soundManager.resumeTime = 0L;
                    soundManager.paused = false;
                    if (soundManager.pendingLoop != -1)
                    {
                        soundManager.play(soundManager.pendingLoop);
                    }
                }
            }
            else if (soundManager.pendingId != -1)
            {
                int soundId = soundManager.pendingId;
                SoundManager sm = soundManager;
                // A queued sound starts only when the manager is ready and unpaused and the id is
                // not the loop already playing, so a repeated loop request does not restart it.
                if (sm.ready && !sm.paused && sm.currentId != soundId)
                {
                    // release() clears pendingLoop, so a looping id is stored again right after
                    // it.
                    sm.release();
                    if (sm.loopCount == -1)
                    {
                        sm.pendingLoop = soundId;
                    }
                    int index = sm.indexOf(soundId);
                    if (index < 0)
                    {
                        index = sm.load(soundId);
                    }
                    // createPlayer() returns null for unknown or failed data, and then nothing
                    // plays.
                    sm.player = SoundManager.createPlayer((byte[]) sm.cache.elementAt(index));
                    if (sm.player != null)
                    {
                        try
                        {
                            sm.player.setLoopCount(sm.loopCount);
                            sm.player.start();
                            if (sm.loopCount == -1)
                            {
                                // Only loops set currentId, so a one-shot sound can be queued and
                                // played again.
                                sm.currentId = soundId;
                            }
                            Thread.yield();
                            Thread.sleep(10L);
                        }
                        catch (Throwable ignored)
                        {
                        }
                    }
                }
                // The request is dropped whether it played or not.
                soundManager.pendingId = -1;
            }
        }
    }

    public final synchronized void paint(Surface surface)
    {
        try
        {
            switch (state)
            {
                case 0:
                    // During loading the screen is cleared to black and only the progress HUD is
                    // drawn.
                    graphics.fill(null, 0xFF000000);
                    drawHud(graphics);
                    break;
                case 1:
                    if (scene != null)
                    {
                        scene.draw(graphics);
                    }
                    break;
                case 2:
                default:
                    break;
                case -2:
                    graphics.fill(null, 0xFF000000);
                    dialog.draw(graphics);
                    break;
            }
        }
        catch (OutOfMemoryError oome)
        {
            reportError("paint " + oome.getClass().getName() + " " + oome.getMessage());
            handleFatalError(2);
        }
        catch (Throwable t)
        {
            reportError("paint " + t.getClass().getName() + " " + t.getMessage());
            handleFatalError(1);
        }
        // The expansion expects the buffer's bufferWidth*bufferHeight pixels at the front of
        // pixels, row after row.
        int bufferWidth = buffer.getWidth();
        int bufferHeight = buffer.getHeight();
        buffer.getRGB(pixels, bufferWidth, bufferWidth, bufferHeight);
        // Scale the half-size buffer up 2x in place, working from the end backwards
        int srcIndex = (bufferWidth * bufferHeight) - 1;
        int dstY = screenHeight - 1;
        for (; dstY >= 0; dstY -= 2)
        {
            for (int dstX = screenWidth - 1; dstX >= 0; dstX -= 2)
            {
                int pixel = pixels[srcIndex];
                srcIndex--;
                pixels[dstY * screenWidth + dstX] = pixel;
                pixels[dstY * screenWidth + dstX - 1] = pixel;
            }
            System.arraycopy(pixels, dstY * screenWidth, pixels, (dstY - 1) * screenWidth, screenWidth);
        }
        surface.drawPixels(pixels, screenWidth, screenWidth, screenHeight);
    }

    public final void keyPressed(int keyCode)
    {
        // Digit keys are dropped before any state check.
        if (isDigitKey(keyCode))
        {
            return;
        }
        if (inputLockTimer > 0)
        {
            return;
        }
        try
        {
            if (state == 1 && scene != null)
            {
                scene.keyPressed(keyCode);
            }
            else if (state == -2)
            {
                // A press in the error state only arms exitPending. The matching release then
                // decides what happens.
                exitPending = true;
            }
        }
        catch (OutOfMemoryError oome)
        {
            reportError("KeyPressed " + oome.getClass().getName() + " " + oome.getMessage());
            handleFatalError(2);
        }
        catch (Throwable t)
        {
            reportError("KeyPressed " + t.getClass().getName() + " " + t.getMessage());
            handleFatalError(1);
        }
    }

    public final void keyReleased(int keyCode)
    {
        if (isDigitKey(keyCode))
        {
            return;
        }
        if (inputLockTimer > 0)
        {
            return;
        }
        try
        {
            if (state == 1 && scene != null)
            {
                scene.keyReleased(keyCode);
            }
            else if (state == -2)
            {
                // In the error state codes 1 and 2 dismiss the dialog but leave state at -2; any
                // other key exits only if a press in this state armed exitPending.
                if (keyCode == 1 && dialog != null)
                {
                    dialog.dismiss();
                }
                else if (keyCode == 2 && dialog != null)
                {
                    dialog.dismiss();
                }
                else if (exitPending)
                {
                    handleFatalError(0);
                }
            }
        }
        catch (OutOfMemoryError oome)
        {
            reportError("KeyReleased " + oome.getClass().getName() + " " + oome.getMessage());
            handleFatalError(2);
        }
        catch (Throwable t)
        {
            reportError("KeyReleased " + t.getClass().getName() + " " + t.getMessage());
            handleFatalError(1);
        }
    }

    /**
     * The digit keys, codes 128 to 65536, each a single bit, are ignored by both key handlers.
     */
    private static boolean isDigitKey(int keyCode)
    {
        switch (keyCode)
        {
            case 128:
            case 256:
            case 512:
            case 1024:
            case 2048:
            case 4096:
            case 8192:
            case 16384:
            case 32768:
            case 65536:
                return true;
            default:
                return false;
        }
    }

    public final void pointerPressed(int x, int y)
    {
        try
        {
            if (state == 1 && scene != null)
            {
                // An active dialog gets halved coordinates to match the half-size drawing surface,
                // while the scene gets screen coordinates.
                if (Scene.activeDialog != null && Scene.activeDialog.isVisible()
                        && Scene.activeDialog.isInteractive())
                {
                    Scene.activeDialog.pointerPressed(x >> 1, y >> 1);
                }
                else
                {
                    scene.pointerPressed(x, y);
                }
            }
        }
        catch (OutOfMemoryError oome)
        {
            reportError("appPointerPressed " + oome.getClass().getName() + " " + oome.getMessage());
            handleFatalError(2);
        }
        catch (Throwable t)
        {
            reportError("appPointerPressed " + t.getClass().getName() + " " + t.getMessage());
            handleFatalError(1);
        }
    }

    public final void pointerReleased(int x, int y)
    {
        try
        {
            if (state == 1 && scene != null)
            {
                // Release and drag pass only the y coordinate to the scene.
                scene.pointerReleased(y);
            }
        }
        catch (OutOfMemoryError oome)
        {
            reportError("PointerReleased " + oome.getClass().getName() + " " + oome.getMessage());
            handleFatalError(2);
        }
        catch (Throwable t)
        {
            reportError("PointerReleased " + t.getClass().getName() + " " + t.getMessage());
            handleFatalError(1);
        }
    }

    public final void pointerDragged(int x, int y)
    {
        try
        {
            if (state == 1 && scene != null)
            {
                scene.pointerDragged(y);
            }
        }
        catch (OutOfMemoryError oome)
        {
            reportError("PointerDragged " + oome.getClass().getName() + " " + oome.getMessage());
            handleFatalError(2);
        }
        catch (Throwable t)
        {
            reportError("PointerDragged " + t.getClass().getName() + " " + t.getMessage());
            handleFatalError(1);
        }
    }

    /**
     * Synchronized like paint(), so the buffers are not replaced while a frame is being expanded.
     */
    public final synchronized void sizeChanged(int width, int height)
    {
        // An unchanged size keeps the existing buffers.
        if (screenWidth == width && screenHeight == height)
        {
            return;
        }
        try
        {
            screenWidth = width;
            screenHeight = height;
            initBuffers();
            if (scene != null)
            {
                scene.setCenter(screenWidth >> 1, screenHeight >> 1);
            }
        }
        catch (OutOfMemoryError oome)
        {
            reportError("ScreenChanged " + oome.getClass().getName() + " " + oome.getMessage());
            handleFatalError(2);
        }
        catch (Throwable t)
        {
            reportError("ScreenChanged " + t.getClass().getName() + " " + t.getMessage());
            handleFatalError(1);
        }
    }

    @Override
    public final int getHalfWidth()
    {
        // Half the screen, the size of the drawing surface.
        return screenWidth >> 1;
    }

    @Override
    public final int getHalfHeight()
    {
        return screenHeight >> 1;
    }

    @Override
    public final byte[] loadResource(int resourceId)
    {
        try
        {
            // A read failure gives null, which SoundManager caches like real data.
            return Storage.readResource(resourceId);
        }
        catch (IOException e)
        {
            return null;
        }
    }

    public final Sprite getButton(int index)
    {
        return buttons[index];
    }

    public static TextBuffer getText(int id)
    {
        // Negative ids map to index -id-1, so -1 reads entry 0 and -5 entry 4; other ids use the
        // two-argument form with no buffer.
        if (id < 0)
        {
            return Assets.getString(-id - 1);
        }
        return Assets.getString(id, null);
    }

    public static TextBuffer getText(int id, TextBuffer buffer)
    {
        return Assets.getString(id, buffer);
    }

    public final void setSpeed(int speed)
    {
        this.speed = speed;
    }

    public final void setStage(int stage)
    {
        this.currentStage = stage;
    }

    public final void drawHud(Graphics g)
    {
        if (scene != null)
        {
            scene.drawHud(g);
        }
        else
        {
            g.fill(null, 0x003C7A);
        }
        // The Rect is borrowed from Storage and handed back after drawing.
        Rect rect = Storage.obtainRect();
        // For a 240x320 screen the bar sits at x 3, y (160-20)>>1 = 70, 114 wide and 20 high,
        // centred vertically in the half-size surface.
        rect.set(3, ((screenHeight >> 1) - 20) >> 1, (screenWidth >> 1) - 6, 20);
        g.fill(rect, 0x2D2D2D);
        rect.x += 2;
        rect.y += 2;
        rect.width -= 4;
        rect.height -= 4;
        // The inset 110-wide bar becomes 110*5/10 = 55 at stage 5 of 10; multiplying first keeps
        // integer precision.
        rect.width = rect.width * currentStage / speed;
        g.fill(rect, 0x007DC1);
        Storage.releaseRect(rect);
    }

    public final void markMessage()
    {
        // The timer is armed only once loading step 10 has built the sound manager.
        if (soundManager != null)
        {
            messageTimer = 3;
        }
    }

    public final void selectItem(int index)
    {
        if (scene != null)
        {
            // While the scene is not ready, only index -1 (stop) is accepted.
            if (index != -1 && !scene.isReady())
            {
                return;
            }
        }
        int soundId;
        // Only index 0 maps to a sound (1291), and it loops. Any other index stops the current
        // sound.
        if (index != 0)
        {
            soundId = -1;
            releaseSound();
        }
        else
        {
            soundId = index + 1291;
            // Selecting the loop that is already selected does nothing, so it does not restart.
            if (selectedItem == soundId)
            {
                return;
            }
        }
        selectedItem = soundId;
        selectedTile = -1;
        playSound(soundId, -1);
    }

    public final void selectTile(int tile)
    {
        if (scene != null && !scene.isReady())
        {
            return;
        }
        // A different tile plays at once; the same tile is ignored until 500 units have passed.
        if (selectTimer > 0 && selectedTile == tile)
        {
            return;
        }
        selectedItem = -1;
        selectedTile = tile;
        selectTimer = 500;
        int soundId = -1;
        // Tiles 1 to 19 map to ids 1292 to 1310, e.g. tile 3 gives 1294; others give -1 and
        // nothing plays.
        if (tile > 0 && tile < 20)
        {
            soundId = tile + 1292 - 1;
        }
        playSound(soundId, 1);
    }

    private void playSound(int id, int loopCount)
    {
        if (id < 0)
        {
            return;
        }
        if (scene != null && !scene.isReady())
        {
            return;
        }
        // The loop count is read later, when tick() starts the queued id; play() only queues it.
        soundManager.loopCount = loopCount;
        if (soundManager != null)
        {
            soundManager.play(id);
        }
    }

    private void releaseSound()
    {
        if (soundManager != null)
        {
            soundManager.release();
        }
    }

    public final void saveGame()
    {
        boolean soundOn = Settings.isSoundOn();
        DataOutputStream out = null;
        musicEnabled = false;
        try
        {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            out = new DataOutputStream(bytes);
            // Header that loadGame() checks before reading anything else.
            out.writeInt(0x4D554247);
            out.writeInt(164);
            Settings.write(out);
            if (scene != null)
            {
                // The music flag records the sound setting at save time, and is written only
                // together with scene data.
                musicEnabled = soundOn;
                scene.write(out);
                out.writeBoolean(musicEnabled);
            }
            // Same file name that loadGame() reads.
            Storage.writeFile("savegamemub.dat", bytes.toByteArray());
        }
        catch (IOException e)
        {
            musicEnabled = false;
        }
        finally
        {
            // The stream is closed on success and failure alike.
            Storage.close(out);
        }
    }

    private boolean loadGame()
    {
        musicEnabled = false;
        DataInputStream in = null;
        try
        {
            byte[] data = Storage.readFile("savegamemub.dat");
            if (data == null)
            {
                // No save file leaves the defaults and reports false.
                return false;
            }
            in = new DataInputStream(new ByteArrayInputStream(data));
            int magic = in.readInt();
            int version = in.readInt();
            // A wrong magic or version skips all data and returns false.
            if (magic == 0x4D554247 && version == 164)
            {
                // Reads in the same order saveGame() writes: settings, scene, music flag.
                Settings.read(in);
                if (scene != null)
                {
                    scene.read(in);
                    musicEnabled = in.readBoolean();
                }
                return true;
            }
        }
        catch (IOException e)
        {
            musicEnabled = false;
        }
        finally
        {
            Storage.close(in);
        }
        return false;
    }

    public final boolean isCheatEnabled()
    {
        return cheatEnabled;
    }
}
