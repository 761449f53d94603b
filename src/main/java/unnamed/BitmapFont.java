package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * Text in one colour of its own, drawn with a system font. The anchors are the font's own codes:
 * 0 and 17 put x at the left end of the text, 18 at the right end, 19 in the middle; y is the top.
 */
public final class BitmapFont
{
    public int lineHeight;
    /** Extra pixels after each character; negative draws the characters closer. */
    public int spacing = 0;
    private Font font;

    public BitmapFont(Font font)
    {
        this.font = font;
        this.lineHeight = font.getHeight();
    }

    /**
     * The total includes a trailing spacing after the last character, because drawString advances
     * by the same amount. Keeping the two equal makes the right and middle anchors line up with
     * what is drawn. An empty string measures 0.
     */
    public int stringWidth(String s)
    {
        int width = 0;
        for (int i = 0; i < s.length(); ++i)
            width += font.charWidth(s.charAt(i)) + spacing;
        return width;
    }

    public void drawString(Graphics g, int x, int y, String s, int anchor)
    {
        // Any other anchor, 0 and 17 included, leaves x at the left end.
        if (anchor == 18)
            x -= stringWidth(s);
        else if (anchor == 19)
            x -= stringWidth(s) >> 1;
        // Callers leave the colour of the box behind the text set, so the font sets its own.
        g.setFont(font);
        g.setColor(0xFFFFFF);
        for (int i = 0; i < s.length(); ++i)
        {
            char c = s.charAt(i);
            // Characters are drawn one at a time so spacing falls between them. The anchor is
            // already folded into x, so each character is placed top-left.
            g.drawChar(c, x, y, Graphics.TOP | Graphics.LEFT);
            x += font.charWidth(c) + spacing;
        }
    }

    /** Draws each line of s, split on '\n', one lineHeight below the last. */
    public void drawText(Graphics g, int x, int y, String s, int anchor)
    {
        int start = 0;
        int end;
        while ((end = s.indexOf('\n', start)) >= 0)
        {
            drawString(g, x, y, s.substring(start, end), anchor);
            y += lineHeight;
            start = end + 1;
        }
        // This draws the part after the last '\n', or the whole string when there is none. A
        // trailing '\n' draws one empty line.
        drawString(g, x, y, s.substring(start), anchor);
    }
}
