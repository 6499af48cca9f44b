/*
 * Holds four float channels set once in the constructor; nothing here clamps them, so values
 * outside 0..1 pass through.
 */
package core;

/** A colour, each channel 0..1, not premultiplied. */
public class Color {
    public final float red;
    public final float green;
    public final float blue;
    public final float alpha;

    public Color(float red, float green, float blue, float alpha) {
        this.red = red;
        this.green = green;
        this.blue = blue;
        this.alpha = alpha;
    }
}
