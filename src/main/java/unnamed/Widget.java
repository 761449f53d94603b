/*
 * Base for screens or components driven through lifecycle, key, update and paint callbacks.
 * Instances chain through next, and each carries a focus flag and a stateKey value.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public abstract class Widget {
  public Widget next;
  public boolean focused = false;
  public int stateKey = 0;

  public abstract boolean initialize();

  public abstract void release();

  public abstract boolean switchOn();

  public abstract void switchOff();

  public abstract void pause();

  public abstract void resume();

  public abstract void keyPressed(int numericKey, int gameKey);

  public abstract void keyReleased(int numericKey, int gameKey);

  public abstract void update(int frameDelta);

  public abstract void paint(Graphics g);

}
