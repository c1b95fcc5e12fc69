package unnamed;

// What SoundManager reads its sounds from.
public interface ResourceSource
{
    byte[] loadResource(int id);

    int getHalfWidth();

    int getHalfHeight();
}
