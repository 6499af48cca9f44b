package config;

import geometry.Point2D;
import geometry.Point3;
import geometry.Point3D;
import geometry.Vector2;
import geometry.Vector3;
import geometry.Vector3D;
import spatial.SpatialRef;

/**
 * The scene's coordinate system: where geographic points (longitude, latitude in degrees,
 * altitude in metres) lie in scene units, in which an earth radius is 500000.
 */
public abstract class MapConfig {

    /** Turns native coordinates of one source straight into scene points. */
    public interface TransformSampler {
        void sample(double x, double y, double z, Point3D out);
    }

    /**
     * Turns a geographic point into a scene point; alt is in metres.
     */
    public abstract void toCartesian(double lon, double lat, double alt, Point3D out);

    /** Longitude and latitude of a scene point. */
    public abstract void toGeodetic(double x, double y, double z, Vector2 out);

    /** Longitude, latitude and altitude of a scene point. */
    public abstract Point2D toGeo(Point3 point);

    /** The unit surface normal at a scene point. */
    public abstract void normalAt(double x, double y, double z, Vector3D out);

    /** The local frame at a point: east in [0..2], north in [4..6], up in [8..10], no translation. */
    public abstract double[] getMatrix(Point3 point);

    /** Distance along the surface, in scene units. */
    public abstract double distance(Point3 from, Point3 to);

    /** A rigid transform that carries from the fraction t of the way to to along the surface. */
    public abstract double[] computeMove(Point3 from, Point3 to, double t);

    /**
     * geo.z is the altitude in metres.
     */
    public Point3 toWorld(Point2D geo) {
        Point3D out = new Point3D();
        toCartesian(geo.x, geo.y, geo.z, out);
        return new Point3(out);
    }

    /**
     * A new vector is made on each call; the overload with an out parameter writes into the
     * caller's object instead.
     */
    public Vector3 normalAt(Point3 point) {
        Vector3D out = new Vector3D();
        normalAt(point.x, point.y, point.z, out);
        return new Vector3(out);
    }

    /** The unit direction towards the light at a scene point: it falls straight down on the point. */
    public void computeLightDirection(double x, double y, double z, Vector3D out) {
        normalAt(x, y, z, out);
    }

    public TransformSampler samplerFor(final SpatialRef source) {
        // Every call reuses this one Vector2, so a sampler must not be used by two threads at
        // once.
        final Vector2 geo = new Vector2();
        return new TransformSampler() {
            @Override
            public void sample(double x, double y, double z, Point3D out) {
                // Native x and y become longitude and latitude; z goes on as the altitude.
                source.toWorld(x, y, z, geo);
                toCartesian(geo.x, geo.y, z, out);
            }
        };
    }
}
