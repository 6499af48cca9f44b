package features;

/** A point of a line in scene coordinates, with its direction and its sideways vector. */
public class LineSegment {
    /**
     * Position in doubles; the direction and side vectors are in floats.
     */
    public double x, y, z;
    public float tangentX, tangentY, tangentZ;
    public float sideX, sideY, sideZ;
}
