package unnamed;

/**
 * Corner arrays for the separating-axis test in GameUtil.collides. Corners are x0,y0..x3,y3,
 * clockwise from top-left.
 */
public final class Geometry {

    /**
     * Corners of the axis-aligned box at x, y of size w by h.
     */
    public static int[] rect(int x, int y, int w, int h) {
        // Example: rect(2, 3, 4, 5) gives 2,3, 6,3, 6,8, 2,8.
        return new int[] {x, y, x + w, y, x + w, y + h, x, y + h};
    }

    /**
     * Edge vectors (dx, dy) of the closed polygon, the last one back to the first corner.
     */
    public static int[] edgeDeltas(int[] corners) {
        int n = corners.length;
        int[] d = new int[n];
        for (int i = 0; i < n; i += 2) {
            // The % n wraps the last edge back to the first corner; with four corners, i = 6 reads
            // corners 0 and 1. The array length must be even.
            d[i] = corners[(i + 2) % n] - corners[i];
            d[i + 1] = corners[(i + 3) % n] - corners[i + 1];
        }
        return d;
    }

    /**
     * Middle of the overlap of box a and box b, relative to a's top-left corner.
     */
    public static int[] overlapPoint(int ax, int ay, int aw, int ah, int bx, int by, int bw, int bh) {
        int left = Math.max(ax, bx);
        int top = Math.max(ay, by);
        int right = Math.min(ax + aw, bx + bw);
        int bottom = Math.min(ay + ah, by + bh);
        // The result means something only when the boxes overlap. Example: a at 0,0 and b at 6,2,
        // both 10 by 10, overlap on 6..10 and 2..10, giving (8, 6).
        return new int[] {(left + right) / 2 - ax, (top + bottom) / 2 - ay};
    }
}
