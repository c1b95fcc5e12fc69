/*
 * Wraps a StringBuffer that both appends add to, returning this so calls chain. The field is
 * package-visible so Assets can empty it and refill it in place.
 */
package unnamed;

// Text that grows; Assets refills it in place.
public final class TextBuffer
{
    final StringBuffer text;

    public TextBuffer(String text)
    {
        this.text = new StringBuffer(text);
    }

    public final TextBuffer append(TextBuffer other)
    {
        text.append(other.text);
        return this;
    }

    public final TextBuffer append(String other)
    {
        text.append(other);
        return this;
    }

    public final String toString()
    {
        return text.toString();
    }
}
