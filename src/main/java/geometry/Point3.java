/*
 * A mutable scene point of three doubles, equal to another Point3 only when all three coordinates
 * compare equal with ==.
 */
package geometry;

/** A point in scene space. */
public class Point3 {
    public double x;
    public double y;
    public double z;

    public Point3() {
    }

    public Point3(double x, double y, double z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public Point3(Point3 p) {
        this(p.x, p.y, p.z);
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof Point3))
            return false;
        Point3 p = (Point3) o;
        return x == p.x && y == p.y && z == p.z;
    }

    @Override
    public int hashCode() {
        // Combines the three coordinate hashes as a base-31 polynomial, so equal points always
        // hash alike.
        return Double.hashCode(x) * 31 * 31 + Double.hashCode(y) * 31 + Double.hashCode(z);
    }
}
