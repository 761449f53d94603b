package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * A screen element driven by the host through lifecycle, input and paint callbacks.
 */
public abstract class Widget {
  public Widget parent;
  public boolean focused = false;
  public int flags = 0;

  public abstract boolean isReady();

  public abstract void activate();

  public abstract boolean isDone();

  public abstract void deactivate();

  public abstract void onEnter();

  public abstract void onExit();

  public abstract void onPress(int numericKey, int gameKey);

  public abstract void onDrag(int numericKey, int gameKey);

  public abstract void onKey(int frameDelta);

  public abstract void paint(Graphics g);

}
