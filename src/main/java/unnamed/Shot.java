package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * The object of level types 69, 70 and 73 to 75 (kinds 0 to 4), placed with a list of points or a
 * direction and a speed. Only what the rest of the game asks of it is here: it is filed by
 * originX, updated and drawn with its section, and it is a body, a point at (x, y), that ninjas
 * treat as a wall.
 */
public final class Shot implements Body {
  public int originX;
  private final int x;
  private final int y;

  public Shot(final int kind, final int x, final int y, final short[] a, final short[] b) {
    // kind, a and b are not kept. originX starts at x and can be moved; x and y are final.
    this.originX = this.x = x;
    this.y = y;
  }

  public final void update() {}

  public final void draw(final Graphics g) {}

  public final int getX() {
    return x;
  }

  public final int getY() {
    return y;
  }

  public final int getTop() {
    return y;
  }

  public final int getLeft() {
    return x;
  }

  public final int getRight() {
    // Right equals left and bottom equals top, a body of no size. The strict tests in Collision
    // count it only strictly inside another box.
    return x;
  }
}
