/*
 * Clamps a double or float into the range min to max; if min exceeds max, min is returned.
 */
package geo.cache;

public final class MathUtil {
    private MathUtil() {
    }

    public static double clamp(double v, double min, double max) {
        return Math.max(min, Math.min(max, v));
    }

    public static float clampFloat(float v, float min, float max) {
        return Math.max(min, Math.min(max, v));
    }
}
