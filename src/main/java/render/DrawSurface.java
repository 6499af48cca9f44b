package render;

import android.graphics.Canvas;

/**
 * One frame's drawing target: the canvas and the size of the view it belongs to.
 */
public class DrawSurface {
    private final Canvas canvas;
    private final int width;
    private final int height;

    /**
     * The width and height are the view's size as given by the caller, not read from the canvas.
     */
    public DrawSurface(Canvas canvas, int width, int height) {
        this.canvas = canvas;
        this.width = width;
        this.height = height;
    }

    public Canvas getCanvas() {
        return canvas;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }
}
