package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Font;

// The string table /hdr, the text font and the offscreen buffer.
public final class Assets
{
    private static Vector strings = new Vector();
    static Font font = Font.getDefaultFont();

    public static OffscreenBuffer createBuffer(int width, int height)
    {
        return new OffscreenBuffer(width, height);
    }

    /**
     * Reads the string table: UTF-8, one string a line.
     */
    public static void loadHeader(InputStream in) throws IOException
    {
        strings = split(new String(Storage.readAll(in), "UTF-8"), '\n');
    }

    public static TextBuffer getString(int id)
    {
        return new TextBuffer((String) strings.elementAt(id));
    }

    /**
     * Refills into, or gives a new buffer when into is null.
     */
    public static TextBuffer getString(int id, TextBuffer into)
    {
        if (into == null)
        {
            return getString(id);
        }
        into.text.setLength(0);
        into.text.append((String) strings.elementAt(id));
        return into;
    }

    /**
     * Sets the text's font style, 1 being bold.
     */
    public static void setMode(int style)
    {
        font = Font.getFont(Font.FACE_SYSTEM, style, Font.SIZE_SMALL);
    }

    static Vector split(String text, char separator)
    {
        Vector parts = new Vector();
        int start = 0;
        while (start < text.length())
        {
            int end = text.indexOf(separator, start);
            if (end < 0)
            {
                end = text.length();
            }
            parts.addElement(text.substring(start, end));
            start = end + 1;
        }
        return parts;
    }
}
