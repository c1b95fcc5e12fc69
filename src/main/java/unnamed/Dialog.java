/*
 * Draws a white box over the given area, splits its text on '|' into lines one font line height
 * apart, and puts the button sprite under the last line. init stores the parts and leaves the box
 * hidden. showText swaps in new text and shows the box. draw does nothing while the box is hidden,
 * and a press inside the area hides it again.
 */
package unnamed;

import java.util.Vector;

// A box of text over an area, a '|' starting a new line, with a button under the text.
public final class Dialog
{
    private static final int BOX_COLOUR = 0xFFFFFF;
    private static final int MARGIN = 2;
    private Sprite button;
    TextBuffer text;
    private Rect area;
    private int textColour;
    private boolean interactive;
    private boolean visible;

    public final void init(Sprite button, TextBuffer text, Rect area, int textColour, boolean interactive)
    {
        this.button = button;
        this.text = text;
        this.area = area;
        this.textColour = textColour;
        this.interactive = interactive;
        visible = false;
    }

    public final void showText(TextBuffer text)
    {
        this.text = text;
        visible = true;
    }

    public final void draw(Graphics g)
    {
        if (!visible)
        {
            return;
        }
        g.fill(area, BOX_COLOUR);
        // The text is split again on every draw, so a changed text shows on the next frame. For
        // example "Paused|Press" gives two lines, the second one getLineHeight lower. An empty
        // text gives no lines, so the button sits at the top margin.
        Vector lines = Assets.split(text.toString(), '|');
        int y = area.y + MARGIN;
        for (int i = 0; i < lines.size(); i++)
        {
            g.drawText((String) lines.elementAt(i), area.x + MARGIN, y, textColour);
            y += g.getLineHeight();
        }
        button.draw(g, area.x + MARGIN, y);
    }

    public final void dismiss()
    {
        visible = false;
    }

    public final boolean isVisible()
    {
        return visible;
    }

    public final boolean isInteractive()
    {
        return interactive;
    }

    /**
     * Takes half-size coordinates; a press inside the area dismisses the dialog.
     */
    public final void pointerPressed(int x, int y)
    {
        // The right and bottom edges are excluded: an area at x 4 that is 80 wide takes x from 4
        // to 83.
        if (x >= area.x && x < area.x + area.width && y >= area.y && y < area.y + area.height)
        {
            dismiss();
        }
    }
}
