package unnamed;

import java.io.InputStreamReader;
import java.util.Hashtable;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The menu's scenes, read from a text file with one record a line ('#' starts a comment):
 *   T id text                                        string id
 *   L id                                             layer id; the items that follow are in it
 *   S id                                             scene id; the items that follow are in it
 *   W id kind align x y w h action target arg text   an item (see UiWidget); arg is hex, text
 *                                                    runs to the end of the line, "\n" is a new line
 * Items before the first L or S are drawn over everything (the focus arrows). Confirming an item
 * steps a value, posts its action (-1 for none) and goes to its target scene (-1 for none).
 */
public final class SceneManager
{
    /** The scene shown; null before the first goTo. */
    public UiWidget currentScene = null;
    /** The item that raised the action pollAction returned last. */
    public UiWidget actionWidget = null;
    /** Set by the caller; drawing does not depend on it. */
    public boolean visible = true;
    /** A y for the focus arrows, or -1 to put them at the focused item. */
    public int focusY = -1;

    /**
     * This holds every item by id across all scenes and layers; a repeated id keeps the one read
     * last.
     */
    private Hashtable widgets = new Hashtable();
    private Hashtable scenes = new Hashtable();
    private Hashtable layers = new Hashtable();
    private Hashtable strings = new Hashtable();
    /**
     * The items before the first L or S go here. release does not clear it, so render still draws
     * them afterwards.
     */
    private UiWidget free = new UiWidget(-1, 'S');
    private UiWidget layer = null;
    private UiWidget overlay = null;
    /**
     * Scenes left by goTo, most recent last; goBack takes them from the end.
     */
    private ObjectList history = new ObjectList();
    private int action = -1;
    private UiWidget actionSource = null;
    /**
     * -1 means no scene has been posted since the last pollResult.
     */
    private int result = -1;
    private int time = 0;
    /**
     * The cursor that next and rest read during load.
     */
    private String line;
    private int pos;

    public void load(String path)
    {
        // Items before the first L or S go into free.
        UiWidget box = free;
        try
        {
            // A missing resource ends up in the catch below and is reported through showError.
            InputStreamReader in = new InputStreamReader(getClass().getResourceAsStream(path));
            StringBuffer b = new StringBuffer();
            int c;
            do
            {
                c = in.read();
                // End of stream (c < 0) falls through like '\n', so a last line with no newline is
                // still read. '\r' is dropped, so lines ending in CRLF read the same.
                if (c >= 0 && c != '\n')
                {
                    if (c != '\r')
                        b.append((char) c);
                    continue;
                }
                line = b.toString();
                // A record is a letter and a space, so its fields start at index 2.
                pos = 2;
                b.setLength(0);
                // Short lines and '#' lines are skipped. Every other line needs a decimal id after
                // the letter; otherwise parseInt throws and the rest of the file is not read.
                if (line.length() < 3 || line.charAt(0) == '#')
                    continue;
                int id = Integer.parseInt(next());
                // An unknown record letter is ignored once its id has been read.
                switch (line.charAt(0))
                {
                    case 'T':
                        strings.put(new Integer(id), rest());
                        break;
                    case 'L':
                    case 'S':
                        // Every W item that follows goes into this box until the next L or S.
                        box = new UiWidget(id, 'S');
                        (line.charAt(0) == 'L' ? layers : scenes).put(new Integer(id), box);
                        break;
                    case 'W':
                        UiWidget w = new UiWidget(id, next().charAt(0));
                        w.align = next().charAt(0);
                        w.posX = Integer.parseInt(next());
                        w.posY = Integer.parseInt(next());
                        w.w = Integer.parseInt(next());
                        w.h = Integer.parseInt(next());
                        w.action = Integer.parseInt(next());
                        w.target = Integer.parseInt(next());
                        // arg is read as hex: the fill colour of an 'R' item, or the frame count
                        // of an 'I' item.
                        w.arg = Integer.parseInt(next(), 16);
                        // The text is the rest of the line, spaces included.
                        w.text = rest();
                        if (w.kind == 'I')
                            w.image = ImageLoader.loadImage(w.text);
                        w.parent = box;
                        box.children.add(w);
                        widgets.put(new Integer(id), w);
                        break;
                }
            } while (c >= 0);
            in.close();
        }
        catch (Exception e)
        {
            // Any failure ends the load; the records read before it stay.
            GameScreen.showError("SceneManager.load", e.toString());
        }
        // line is used only while loading.
        line = null;
    }

    private String next()
    {
        // Fields are split on single spaces, so two spaces in a row give an empty field. After the
        // last field, pos moves past the end of the line.
        int end = line.indexOf(' ', pos);
        if (end < 0)
            end = line.length();
        String s = line.substring(pos, end);
        pos = end + 1;
        return s;
    }

    private String rest()
    {
        StringBuffer b = new StringBuffer();
        for (int i = pos; i < line.length(); ++i)
        {
            // Only a backslash followed by 'n' is turned into a new line; any other backslash
            // stays as it is.
            if (line.charAt(i) == '\\' && i + 1 < line.length() && line.charAt(i + 1) == 'n')
            {
                b.append('\n');
                ++i;
            }
            else
                b.append(line.charAt(i));
        }
        return b.toString();
    }

    /** Picks a layout for 130-pixel screens; the one layout here places items from the edges and the middle. */
    public void selectIndex(int variant, int screen)
    {
    }

    public UiWidget findWidget(int id)
    {
        return getWidget(id);
    }

    /** Any loaded item, in any scene or layer. */
    public UiWidget getWidget(int id)
    {
        return (UiWidget) widgets.get(new Integer(id));
    }

    public String getString(int id)
    {
        return (String) strings.get(new Integer(id));
    }

    /** The menu's one font (-1, the big one); it is not freed by release. */
    public BitmapFont loadFont(int id)
    {
        // id is not used. Each call makes a new BitmapFont on the same system font.
        return new BitmapFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_MEDIUM));
    }

    /** Focuses item w in its scene. */
    public void setFocus(UiWidget w)
    {
        // Every loaded item has a parent. The focus is set even when w's scene is not shown or w
        // is disabled.
        if (w != null)
            w.parent.focus = w;
    }

    /** Focuses w if it is in the scene shown, and else keeps that scene's focus or gives it one. */
    public void setSecondaryFocus(UiWidget w)
    {
        if (currentScene == null)
            return;
        if (w != null && w.parent == currentScene)
            currentScene.focus = w;
        // arm moves the focus on when neither w nor the kept focus can take it.
        currentScene.arm();
    }

    /** The focused item of the scene shown, or null. */
    public UiWidget getFocus()
    {
        return currentScene == null ? null : currentScene.focus;
    }

    /** Drawn over the scene; null for none. */
    public void setOverlay(UiWidget l)
    {
        overlay = l;
    }

    /** Drawn under the scene; null for none. */
    public void setLayer(UiWidget l)
    {
        layer = l;
    }

    public UiWidget getLayer(int id)
    {
        return (UiWidget) layers.get(new Integer(id));
    }

    /** Shows scene id, keeps the one shown for goBack, and posts id for pollResult. */
    public void goTo(int id)
    {
        // Going to the scene already shown still keeps it, so goBack returns to it once more.
        if (currentScene != null)
            history.add(currentScene);
        // An unknown id leaves no scene shown and posts no result.
        enter((UiWidget) scenes.get(new Integer(id)));
    }

    /** Shows the scene before this one, or this one again if there is none, and posts its id. */
    public void goBack()
    {
        if (history.size == 0)
        {
            // With no history, the scene shown is armed again and its id posted again. With none
            // shown, nothing happens.
            enter(currentScene);
            return;
        }
        UiWidget scene = (UiWidget) history.get(history.size - 1);
        history.remove(history.size - 1);
        enter(scene);
    }

    private void enter(UiWidget scene)
    {
        currentScene = scene;
        if (scene != null)
        {
            // arm runs on every entry, so a scene keeps its last focus across visits while that
            // item can still be focused.
            scene.arm();
            result = scene.id;
        }
    }

    /** Forgets the scenes goBack would return to. */
    public void clearHistory()
    {
        history.clear();
    }

    /** Posts action id for pollAction, as if an item had raised it. */
    public void postAction(int id)
    {
        action = id;
        actionSource = null;
    }

    /** 2 confirms the focused item; 4 and 5 focus the item before or after it, or scroll a page. */
    public void navigate(int cmd)
    {
        // With no scene shown, or nothing focusable in it, keys do nothing.
        UiWidget f = getFocus();
        if (f == null)
            return;
        // Every command other than 2 moves: 4 moves back, any other value moves forward.
        if (cmd == 2)
        {
            // The value steps before the action is posted, so whoever polls the action reads the
            // new value.
            if (f.kind == 'V')
                f.step();
            if (f.action >= 0)
            {
                action = f.action;
                actionSource = f;
            }
            // The target scene is entered last; the scene left is kept for goBack.
            if (f.target >= 0)
                goTo(f.target);
        }
        else if (f.kind == 'P')
            f.scrollBy(cmd == 4 ? -1 : 1);
        else
            currentScene.focus = currentScene.nextFocus(f, cmd == 4 ? -1 : 1);
    }

    /** The action posted last, or -1; one slot, emptied by the call. */
    public int pollAction()
    {
        int a = action;
        // actionWidget is null for an action that came from postAction.
        actionWidget = actionSource;
        action = -1;
        actionSource = null;
        return a;
    }

    /** The scene entered last, or -1; one slot, so the latest goTo wins, emptied by the call. */
    public int pollResult()
    {
        int r = result;
        result = -1;
        return r;
    }

    /** Leaves the scene shown with no focused item; the menu calls it only as clearFocus(-1, -1), on scenes it drives itself. */
    public void clearFocus(int x, int y)
    {
        // x and y are not used.
        if (currentScene != null)
            currentScene.focus = null;
    }

    /** Drops the posted action and scene. */
    public void reset()
    {
        action = -1;
        actionSource = null;
        result = -1;
    }

    /** Items are placed as they are drawn, so there is nothing to lay out again. */
    public void refresh()
    {
    }

    public void update(int delta)
    {
        // Only ever grows; image strips pick their frame from it.
        time += delta;
    }

    /** Draws the layer, the scene, the overlay, then the items over everything. */
    public void render(Graphics g)
    {
        if (layer != null)
            layer.paint(g, time);
        if (currentScene != null)
            currentScene.paint(g, time);
        if (overlay != null)
            overlay.paint(g, time);
        // The free items are drawn last so they sit above the overlay.
        free.paint(g, time);
    }

    public Image loadImage(String path)
    {
        return ImageLoader.loadImage(path);
    }

    /** Frees the scenes; the font and the images loadImage returned stay with their holders. */
    public void release()
    {
        widgets.clear();
        scenes.clear();
        layers.clear();
        strings.clear();
        history.clear();
        // After release every lookup returns null, and render draws only free.
        currentScene = layer = overlay = null;
        actionWidget = actionSource = null;
    }
}
