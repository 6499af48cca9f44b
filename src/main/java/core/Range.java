/*
 * Holds an immutable pair of float bounds, min and max.
 */
package core;

public class Range {
    public final float min;
    public final float max;

    public Range(float min, float max) {
        this.min = min;
        this.max = max;
    }
}
