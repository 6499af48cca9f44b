package core;

/** Map view settings read by the engine. */
public class RenderContext {
    private boolean wrapEnabled;
    private float levelOffset;
    private float density = 1f;

    /** The map repeats across the horizontal edges of its extent. */
    public boolean isWrapEnabled() {
        return wrapEnabled;
    }

    /** Added to the zoom when tiles are chosen. */
    public float getLevelOffset() {
        return levelOffset;
    }

    /** Display density. */
    public float getDensity() {
        return density;
    }
}
