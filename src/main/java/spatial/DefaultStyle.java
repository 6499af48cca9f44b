/*
 * Converts longitude and latitude in degrees to spherical Web Mercator metres and back, on a
 * sphere of the WGS84 equatorial radius; altitude and z are ignored.
 */
package spatial;

import geometry.TileRect;
import geometry.Vector2;

/** Spherical Web Mercator (EPSG:3857) in metres, as used by web tile servers. */
public class DefaultStyle extends SpatialRef {
    private static final double RADIUS = 6378137.0;
    /**
     * Half the equator's length, about 20037508 m: the x of longitude 180.
     */
    private static final double HALF_EXTENT = Math.PI * RADIUS;

    @Override
    public void toLocal(double lon, double lat, double alt, Vector2 out) {
        out.x = RADIUS * Math.toRadians(lon);
        // Latitude 0 gives log(tan(π/4)) = 0; y grows without bound toward the poles.
        out.y = RADIUS * Math.log(Math.tan(Math.PI / 4 + Math.toRadians(lat) / 2));
    }

    @Override
    public void toWorld(double x, double y, double z, Vector2 out) {
        out.x = Math.toDegrees(x / RADIUS);
        // Inverse of toLocal's y: y = 0 gives 2·atan(1) − π/2 = 0 degrees.
        out.y = Math.toDegrees(2 * Math.atan(Math.exp(y / RADIUS)) - Math.PI / 2);
    }

    @Override
    public TileRect getBounds() {
        return new TileRect(-HALF_EXTENT, HALF_EXTENT, HALF_EXTENT, -HALF_EXTENT);
    }

    @Override
    public boolean equals(Object o) {
        // Any two instances of this class count as equal, since none holds state.
        return o != null && o.getClass() == getClass();
    }

    @Override
    public int hashCode() {
        return getClass().hashCode();
    }
}
