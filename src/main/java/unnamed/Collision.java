package unnamed;

/**
 * A box in world units, x and y being its top left corner, and the collision tests. Every test is
 * strict: boxes that only share an edge do not overlap, so a unit standing on a rectangle (its
 * bottom y on the rectangle's top) does not collide with it.
 */
public final class Collision implements Body {
  public int x;
  public int y;
  public int width;
  public int height;

  public Collision() {}

  public Collision(final int x, final int y, final int width, final int height) {
    this.x = x;
    this.y = y;
    this.width = width;
    this.height = height;
  }

  public final int getRight() {
    return x + width;
  }

  public final int getLeft() {
    return x;
  }

  public final int getTop() {
    return y;
  }

  /** The bottom edge, as a unit's y is its feet. */
  public final int getY() {
    return y + height;
  }

  /** The centre, which is compared with a unit's x to tell on which side the box lies. */
  public final int getX() {
    return x + (width >> 1);
  }

  public static boolean overlaps(final Body a, final Body b) {
    // All four comparisons are strict, so touching edges never count. A zero-size body such as a
    // Shot overlaps a box only when its point lies strictly inside.
    return a.getLeft() < b.getRight() && b.getLeft() < a.getRight() && a.getTop() < b.getY() && b.getTop() < a.getY();
  }

  /** True when the body overlaps any body of the list. */
  public static boolean overlaps(final Body a, final ObjectList list) {
    // An empty list gives false. Every entry must be a non-null Body, or the cast or call throws.
    for (int i = 0; i < list.size; i++) {
      if (overlaps(a, (Body) list.get(i))) return true;
    }
    return false;
  }

  /**
   * True when the segment from (x1, y1) to (x2, y2) passes through the inside of the body's box:
   * their extents overlap on both axes and the box's corners do not all lie on one side of the
   * segment's line.
   */
  public static boolean overlaps(final int x1, final int y1, final int x2, final int y2, final Body b) {
    final int left = b.getLeft(), right = b.getRight(), top = b.getTop(), bottom = b.getY();
    // This rejects on the extents first. A segment that only reaches the box's edge counts as
    // outside, as in the other strict tests.
    if (Math.max(x1, x2) <= left || Math.min(x1, x2) >= right || Math.max(y1, y2) <= top || Math.min(y1, y2) >= bottom) return false;
    // The products below are multiplied as long.
    final long dx = x2 - x1, dy = y2 - y1;
    // A single point that passed the extent test lies strictly inside the box.
    if (dx == 0 && dy == 0) return true;
    int above = 0, below = 0;
    for (int i = 0; i < 4; i++) {
      // This is the sign of corner i against the segment's line; bit 1 picks top or bottom, bit 0
      // left or right. Example: a segment from (0,0) to (10,0) and a box with top -5, bottom 5
      // gives -50 for the top corners and 50 for the bottom ones.
      final long side = dx * (((i & 2) == 0 ? top : bottom) - y1) - dy * (((i & 1) == 0 ? left : right) - x1);
      if (side > 0) above++;
      if (side < 0) below++;
    }
    // Corners on both sides mean the line cuts the box. Corners only on the line, or all on one
    // side, give false.
    return above > 0 && below > 0;
  }

  /** A point inside the overlap of the two boxes, its centre: [0] is x, [1] is y. */
  public static int[] overlapCenter(final Body a, final Body b) {
    // The result means something only when the boxes overlap. The shift floors, so left 3 and
    // right 6 give 4.
    return new int[] { (Math.max(a.getLeft(), b.getLeft()) + Math.min(a.getRight(), b.getRight())) >> 1,
        (Math.max(a.getTop(), b.getTop()) + Math.min(a.getY(), b.getY())) >> 1 };
  }
}
