/*
 * Places longitude, latitude and altitude on a sphere and reads them back, with altitudes scaled
 * by sceneRadius / earthRadius. The local frame, the surface distance and the move all come from a
 * point's direction from the origin, so none of them depends on how high the point lies.
 */
package config;

import geo.cache.Matrix2;
import geometry.Point2D;
import geometry.Point3;
import geometry.Point3D;
import geometry.Vector2;
import geometry.Vector3;
import geometry.Vector3D;

/**
 * The globe: a sphere of sceneRadius around the origin, z towards the north pole and x towards
 * longitude 0 on the equator.
 */
public class SphericalMapConfig extends MapConfig {
    private final double earthRadius;
    private final double sceneRadius;

    public SphericalMapConfig(double earthRadius, double sceneRadius) {
        this.earthRadius = earthRadius;
        this.sceneRadius = sceneRadius;
    }

    @Override
    public void toCartesian(double lon, double lat, double alt, Point3D out) {
        // An altitude of one earth radius doubles the distance from the centre. Lon 90, lat 0, alt
        // 0 gives about (0, sceneRadius, 0).
        double r = sceneRadius + alt * sceneRadius / earthRadius;
        double phi = Math.toRadians(lat), lambda = Math.toRadians(lon);
        out.x = r * Math.cos(phi) * Math.cos(lambda);
        out.y = r * Math.cos(phi) * Math.sin(lambda);
        out.z = r * Math.sin(phi);
    }

    @Override
    public void toGeodetic(double x, double y, double z, Vector2 out) {
        // Longitude comes out in -180..180. Latitude from atan2 stays defined at the poles, where
        // x and y are both 0.
        out.x = Math.toDegrees(Math.atan2(y, x));
        out.y = Math.toDegrees(Math.atan2(z, Math.sqrt(x * x + y * y)));
    }

    @Override
    public Point2D toGeo(Point3 point) {
        Vector2 geo = new Vector2();
        toGeodetic(point.x, point.y, point.z, geo);
        double r = Math.sqrt(point.x * point.x + point.y * point.y + point.z * point.z);
        return new Point2D(geo.x, geo.y, (r - sceneRadius) * earthRadius / sceneRadius);
    }

    @Override
    public void normalAt(double x, double y, double z, Vector3D out) {
        double r = Math.sqrt(x * x + y * y + z * z);
        out.x = x / r;
        out.y = y / r;
        out.z = z / r;
    }

    @Override
    public double[] getMatrix(Point3 point) {
        Vector3 up = normalAt(point);
        // east is level and turns with longitude; at a pole any level direction will do
        double h = Math.sqrt(up.x * up.x + up.y * up.y);
        // At lon 0, lat 0, up is (1, 0, 0), east is (0, 1, 0) and north = up x east = (0, 0, 1).
        Vector3 east = h > 1e-12 ? new Vector3(-up.y / h, up.x / h, 0) : new Vector3(0, 1, 0);
        Vector3 north = Vector3.cross(up, east);
        return new double[]{east.x, east.y, east.z, 0, north.x, north.y, north.z, 0, up.x, up.y, up.z, 0, 0, 0, 0, 1};
    }

    /** The great-circle arc, in scene units. */
    @Override
    public double distance(Point3 from, Point3 to) {
        Vector3 a = new Vector3(from.x, from.y, from.z), b = new Vector3(to.x, to.y, to.z);
        // atan2 of the cross and dot products gives the angle between the two directions, and it
        // stays accurate for nearly equal and nearly opposite points. The angle is multiplied by
        // sceneRadius whatever the points' height.
        return Math.atan2(Vector3.cross(a, b).length(), Vector3.dot(a, b)) * sceneRadius;
    }

    /** A rotation about the sphere's centre, in the plane of both points. */
    @Override
    public double[] computeMove(Point3 from, Point3 to, double t) {
        Vector3 a = new Vector3(from.x, from.y, from.z), b = new Vector3(to.x, to.y, to.z);
        Vector3 axis = Vector3.cross(a, b);
        double[] m = new double[]{1, 0, 0, 0, 0, 1, 0, 0, 0, 0, 1, 0, 0, 0, 0, 1};
        // Equal or opposite directions, or a point at the origin, give a zero axis and leave the
        // identity. Otherwise the full angle, in degrees, is scaled by t.
        if (axis.length() > 0)
            Matrix2.setRotate(m, axis.x, axis.y, axis.z, Math.toDegrees(Math.atan2(axis.length(), Vector3.dot(a, b))) * t);
        return m;
    }
}
