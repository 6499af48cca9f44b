package geometry;

/**
 * A plain 2D value: geographic (x = longitude, y = latitude, z = altitude in metres), native map
 * or screen coordinates. z is 0 unless given.
 */
public class Point2D {
    public double x;
    public double y;
    public double z;

    public Point2D(double x, double y) {
        this(x, y, 0);
    }

    public Point2D(double x, double y, double z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public Point2D(Vector2 v) {
        // Only x and y are taken; z is 0.
        this(v.x, v.y);
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof Point2D))
            return false;
        Point2D p = (Point2D) o;
        // Exact comparison of all three coordinates, with no tolerance.
        return x == p.x && y == p.y && z == p.z;
    }

    @Override
    public int hashCode() {
        // x is weighted by 31 × 31 and y by 31, so swapped coordinates hash differently.
        return Double.hashCode(x) * 31 * 31 + Double.hashCode(y) * 31 + Double.hashCode(z);
    }
}
