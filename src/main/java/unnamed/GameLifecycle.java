package unnamed;

// The calls that GameCanvas and GameMIDlet make on the engine.
public interface GameLifecycle
{
    void start();

    void tick(long currentTime);

    void paint(Surface surface);

    void pause();

    void resume();

    void update();

    void sizeChanged(int width, int height);

    void keyPressed(int keyCode);

    void keyReleased(int keyCode);

    void pointerPressed(int x, int y);

    void pointerReleased(int x, int y);

    void pointerDragged(int x, int y);
}
