package unnamed;

/**
 * Anything with a box that collides: level rectangles, units and shots. getY is the bottom edge,
 * getTop the top one.
 */
public interface Body {
  /**
   * For a Collision this is the box's centre, which is compared with a unit's x.
   */
  int getX();

  int getY();

  int getTop();

  int getLeft();

  int getRight();
}
