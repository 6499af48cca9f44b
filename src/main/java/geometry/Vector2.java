package geometry;

/** A 2D value filled in as an out-parameter. */
public class Vector2 {
    public double x;
    public double y;

    /**
     * Overwrites both fields in place; no new object is made.
     */
    public void set(double x, double y) {
        this.x = x;
        this.y = y;
    }
}
