/*
 * Holds an axis-aligned box as minimum and maximum x and y. It is built from given limits or
 * around an outline's points, and tests whether a point lies inside, edges included.
 */
package geometry;

/** A view or query area in geodetic degrees (x = longitude, y = latitude). */
public class BoundingBox {
    public final double minX;
    public final double maxX;
    public final double minY;
    public final double maxY;

    /**
     * The arguments are both x limits first, then both y limits.
     */
    public BoundingBox(double minX, double maxX, double minY, double maxY) {
        this.minX = minX;
        this.maxX = maxX;
        this.minY = minY;
        this.maxY = maxY;
    }

    /** The box around an outline. */
    public BoundingBox(Point2D[] outline) {
        // An empty outline leaves each minimum at the largest double and each maximum at the
        // smallest, so contains is false for every point.
        double x0 = Double.MAX_VALUE, x1 = -Double.MAX_VALUE, y0 = Double.MAX_VALUE, y1 = -Double.MAX_VALUE;
        for (Point2D p : outline) {
            x0 = Math.min(x0, p.x);
            x1 = Math.max(x1, p.x);
            y0 = Math.min(y0, p.y);
            y1 = Math.max(y1, p.y);
        }
        minX = x0;
        maxX = x1;
        minY = y0;
        maxY = y1;
    }

    public boolean contains(Point2D p) {
        return p.x >= minX && p.x <= maxX && p.y >= minY && p.y <= maxY;
    }
}
