package geometry;

/** A convex polygon (a label footprint in normalized device coordinates) with its bounding box. */
public class Shape2D {
    public final Point2D[] points;
    public final double minX;
    public final double maxX;
    public final double minY;
    public final double maxY;

    public Shape2D(Point2D[] points) {
        // The array is kept, not copied; changing its points later leaves these bounds stale.
        this.points = points;
        // An empty array gives min above max on both axes.
        BoundingBox box = new BoundingBox(points);
        minX = box.minX;
        maxX = box.maxX;
        minY = box.minY;
        maxY = box.maxY;
    }
}
