package geometry;

/** A direction or offset in scene space. */
public class Vector3 {
    public double x;
    public double y;
    public double z;

    public Vector3(double x, double y, double z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    /** The vector from a to b. */
    public Vector3(Point3 a, Point3 b) {
        // b minus a: from (1, 1, 1) to (4, 5, 1) gives (3, 4, 0), length 5.
        this(b.x - a.x, b.y - a.y, b.z - a.z);
    }

    public Vector3(Vector3 v) {
        this(v.x, v.y, v.z);
    }

    public double length() {
        return Math.sqrt(x * x + y * y + z * z);
    }

    /** A unit vector in the same direction; this one is left as it is. */
    public Vector3 normalized() {
        double length = length();
        // A zero vector gives NaN in every component, since 0 / 0.
        return new Vector3(x / length, y / length, z / length);
    }

    public static double dot(Vector3 a, Vector3 b) {
        return a.x * b.x + a.y * b.y + a.z * b.z;
    }

    public static Vector3 cross(Vector3 a, Vector3 b) {
        // Right-handed: cross((1, 0, 0), (0, 1, 0)) is (0, 0, 1).
        return new Vector3(a.y * b.z - a.z * b.y, a.z * b.x - a.x * b.z, a.x * b.y - a.y * b.x);
    }
}
