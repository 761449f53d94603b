package unnamed;

import custom.TurtlesMidlet;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * One item of the menu that SceneManager reads from /turtles_menu_mmf. Its kind is one of
 * 'S' a scene or layer, holding other items, 'T' a text, 'B' a button, 'V' a value that steps
 * through the entries of its text (split on '|': a checkbox or a list), 'P' a text page that
 * scrolls by lines, 'I' an image strip of arg frames, 'R' a box filled with colour arg.
 * Positions are on the screen: x counts from the left edge, the middle or the right edge (align
 * 'L', 'C' or 'R'), and a y below 0 counts from the bottom.
 */
public final class UiWidget
{
    /** Property ids: the value of a 'V' item, and the first line a page shows. */
    private static final int VALUE = 33554433;
    private static final int SCROLL = 16777219;

    public int posX, posY;
    int id;
    char kind, align;
    /** Size of a box or page; 0 or less is added to the screen size. */
    int w, h;
    /**
     * -1 means no action, or no target scene.
     */
    int action = -1, target = -1, arg;
    boolean enabled = true;
    String text;
    Image image;
    int value, scroll;
    /** The scene an item is in, and the item a scene has focused. */
    UiWidget parent, focus;
    /**
     * Only 'S' items get a list; for every other kind it is null.
     */
    ObjectList children;

    UiWidget(int id, char kind)
    {
        this.id = id;
        this.kind = kind;
        if (kind == 'S')
            children = new ObjectList();
    }

    public void setPosition(int x, int y)
    {
        posX = x;
        posY = y;
    }

    /** A disabled item is neither drawn nor focused. */
    public void setEnabled(boolean on)
    {
        enabled = on;
    }

    public void setProperty(int property, int v)
    {
        // Other property ids are ignored, and getProperty gives 0 for them.
        if (property == VALUE)
            value = v;
        else if (property == SCROLL)
            scroll = v;
    }

    public int getProperty(int property)
    {
        return property == VALUE ? value : property == SCROLL ? scroll : 0;
    }

    public void setText(String s)
    {
        text = s;
    }

    public String getText()
    {
        return text;
    }

    /** An image item has one path, its text. */
    public String getImagePath(int index)
    {
        // index is not used.
        return text;
    }

    /** The whole strip for an image, the widest line for a text. */
    public int getWidth()
    {
        switch (kind)
        {
            case 'I':
                // This is the whole strip, every frame; getX divides it by arg.
                return image == null ? 0 : image.getWidth();
            case 'R':
            case 'P':
                // A w of 0 or less counts from the screen width: -20 on a 176-wide canvas gives
                // 156.
                return w > 0 ? w : GameScreen.canvasWidth + w;
            default:
                // For a 'V' item only the entry shown is measured.
                String[] lines = split(shown(), '\n');
                int width = 0;
                for (int i = 0; i < lines.length; ++i)
                    width = Math.max(width, TurtlesMidlet.font.stringWidth(lines[i]));
                return width;
        }
    }

    public int getX()
    {
        // A strip is placed by one frame's width, so arg must not be 0.
        int width = kind == 'I' ? getWidth() / arg : getWidth();
        if (align == 'C')
            return posX + ((GameScreen.canvasWidth - width) >> 1);
        // With 'R', posX is an offset from the right edge: -4 with width 40 on 176 gives 132.
        return align == 'R' ? posX + GameScreen.canvasWidth - width : posX;
    }

    public int getY()
    {
        // Example: posY -20 on a 208-high canvas gives 188.
        return posY < 0 ? GameScreen.canvasHeight + posY : posY;
    }

    /** Looks in this scene only. */
    public UiWidget getWidget(int id)
    {
        // Only direct children are searched.
        for (int i = 0; i < children.size; ++i)
            if (((UiWidget) children.get(i)).id == id)
                return (UiWidget) children.get(i);
        return null;
    }

    boolean focusable()
    {
        // 'P' is focusable so that the keys reach scrollBy.
        return enabled && (kind == 'B' || kind == 'V' || kind == 'P');
    }

    /** The next focusable item of this scene after from, or before it for step -1; from when none. */
    UiWidget nextFocus(UiWidget from, int step)
    {
        // When from is not in the scene, null included, the search starts before the first item
        // (step 1) or after the last (step -1).
        int i = step > 0 ? -1 : children.size;
        for (int j = 0; j < children.size; ++j)
            if (children.get(j) == from)
                i = j;
        // There is no wrap: at either end, from is returned and the focus stays.
        for (i += step; i >= 0 && i < children.size; i += step)
            if (((UiWidget) children.get(i)).focusable())
                return (UiWidget) children.get(i);
        // Gives null when from is null and nothing can be focused.
        return from;
    }

    /** Makes sure a scene with focusable items has one focused. */
    void arm()
    {
        // A focused item that has since been disabled is replaced by the first focusable one.
        if (focus == null || !focus.focusable())
            focus = nextFocus(null, 1);
    }

    /** Steps the value on through its entries. */
    void step()
    {
        // Wraps to 0 after the last entry: with text "Off|On", value 1 steps to 0.
        value = (value + 1) % split(text, '|').length;
    }

    /** Scrolls a page by lines, keeping its last line on the page. */
    void scrollBy(int lines)
    {
        // last is the highest first line that still fills the page: 12 lines on a page 5 lines
        // high gives 7. Text that fits gives 0 or less, and scroll stays 0.
        int last = split(text, '\n').length - height() / TurtlesMidlet.font.lineHeight;
        scroll = Math.max(0, Math.min(scroll + lines, last));
    }

    private int height()
    {
        // The same rule as w: 0 or less counts from the screen height.
        return h > 0 ? h : GameScreen.canvasHeight + h;
    }

    private String shown()
    {
        // value must stay below the number of entries, or the lookup throws.
        return kind == 'V' ? split(text, '|')[value] : text;
    }

    void paint(Graphics g, int time)
    {
        // A disabled scene hides all its items.
        if (!enabled)
            return;
        if (kind == 'S')
        {
            for (int i = 0; i < children.size; ++i)
                ((UiWidget) children.get(i)).paint(g, time);
            return;
        }
        int x = getX();
        int y = getY();
        switch (kind)
        {
            case 'R':
                g.setColor(arg);
                g.fillRect(x, y, getWidth(), height());
                break;
            case 'I':
                if (image != null)
                {
                    int frameWidth = image.getWidth() / arg;
                    g.setClip(x, y, frameWidth, image.getHeight());
                    // The frame moves on every 120 time units and wraps after arg frames. Example:
                    // arg 4 at time 360 shifts the strip left by 3 frames, and the clip shows that
                    // one.
                    g.drawImage(image, x - time / 120 % arg * frameWidth, y, Graphics.TOP | Graphics.LEFT);
                    // Later drawing is clipped to the whole canvas, not to any clip set before.
                    g.setClip(0, 0, GameScreen.canvasWidth, GameScreen.canvasHeight);
                }
                break;
            case 'P':
                String[] lines = split(text, '\n');
                int bottom = y + height();
                // Only whole lines that end above bottom are drawn, starting at line scroll.
                for (int i = scroll; i < lines.length && y + TurtlesMidlet.font.lineHeight <= bottom; ++i)
                {
                    TurtlesMidlet.font.drawString(g, x, y, lines[i], 0);
                    y += TurtlesMidlet.font.lineHeight;
                }
                break;
            default:
                // Alignment is already in x, so lines are drawn from their left end.
                TurtlesMidlet.font.drawText(g, x, y, shown(), 0);
        }
    }

    static String[] split(String s, char c)
    {
        Vector parts = new Vector();
        int start = 0;
        int end;
        while ((end = s.indexOf(c, start)) >= 0)
        {
            parts.addElement(s.substring(start, end));
            start = end + 1;
        }
        // There is always at least one part: "" gives one empty part, and "a|" gives "a" and "".
        parts.addElement(s.substring(start));
        String[] out = new String[parts.size()];
        parts.copyInto(out);
        return out;
    }
}
