package unnamed;

/**
 * Base of every road body: a box in road pixels, the spawn point a retired object is put back to,
 * and the corner polygon the separating-axis test in GameUtil.collides uses.
 */
public abstract class Entity {
	public int x, y;
	public int width, height;
	/**
	 * Each subclass sets these; nothing here keeps them equal to half of width and height.
	 */
	public int halfWidth, halfHeight;
	public int spawnX, spawnY;

	/** Four corners x0,y0..x3,y3, clockwise from top-left. */
	public abstract int[] getCorners();

	/** The four edge vectors (dx, dy) of the corner polygon. */
	public abstract int[] getEdgeDeltas();
}
