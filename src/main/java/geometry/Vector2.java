package geometry;

/** A 2D value filled in as an out-parameter. */
public class Vector2 {
    public double x;
    public double y;
}
