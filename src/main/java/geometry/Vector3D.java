package geometry;

/** A scene vector filled in as an out-parameter. */
public class Vector3D extends Vector3 {
    public Vector3D() {
        // Starts as the zero vector, ready to be filled in.
        super(0, 0, 0);
    }
}
