package geometry;

/** An axis-aligned rectangle in native (SpatialRef) coordinates. */
public class TileRect {
    public final double minX;
    public final double maxX;
    public final double minY;
    public final double maxY;

    /** Any two opposite corners; callers pass the top (larger y) corner first. */
    public TileRect(double x0, double y0, double x1, double y1) {
        // Sorting the corners makes their order irrelevant: (0, 5, 3, 1) gives x 0..3 and y 1..5,
        // so width and height are never negative.
        minX = Math.min(x0, x1);
        maxX = Math.max(x0, x1);
        minY = Math.min(y0, y1);
        maxY = Math.max(y0, y1);
    }

    public double getWidth() {
        return maxX - minX;
    }

    public double getHeight() {
        return maxY - minY;
    }
}
