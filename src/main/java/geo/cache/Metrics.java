package geo.cache;

/** Display constants of the map scene. */
public final class Metrics {
    /** Density the scene resolution is computed for. */
    public static final float density = 1f;
    /** Density that needs no widened culling frustum. */
    public static final float referenceDensity = 1f;

    private Metrics() {
    }
}
