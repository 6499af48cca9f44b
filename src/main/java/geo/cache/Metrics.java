package geo.cache;

/** Display constants of the map scene. */
public final class Metrics {
    /** Density the scene resolution is computed for. */
    public static final float density = 1f;
    /** Density that needs no widened culling frustum. */
    public static final float referenceDensity = 1f;
    /** The tangent of half the vertical field of view (35 degrees): the frustum top at distance 1. */
    public static final double SCALE = Math.tan(Math.toRadians(35));
    /**
     * ln 2 as a float, about 0.693, so that log2(x) = ln(x) / LN2.
     */
    public static final float LN2 = (float) Math.log(2);
    /** Tile id offset between the zoom settings of tiled layers. */
    public static final long scale = 256;

    private Metrics() {
    }
}
