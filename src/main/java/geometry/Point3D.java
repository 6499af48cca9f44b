package geometry;

/** A scene point filled in as an out-parameter. */
public class Point3D extends Point3 {
}
