/*
 * Finds the feature under a screen point by color coding. Each registered feature gets a
 * sequential id, registerColored sets the GL color from that id before the feature draws, and pick
 * reads the pixel back and turns its color into an id. A handler stored for an id can redraw its
 * own pick colors for a finer answer. clear resets the buffer and all ids.
 */
package app.render;

import features.Feature;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.List;

import javax.microedition.khronos.opengles.GL10;

import geo.cache.BucketTable;
import geo.cache.Buffers;

public class ColorPicker {

    private int nextPickId = 0;
    private List<Feature> renderables = new ArrayList<>();
    private BucketTable<PickHandler> handlers = new BucketTable<>();

    public interface PickHandler {
        Feature resolve(final byte[] color);
        void drawPick(final GL10 gl);
    }

    /**
     * Ids count up from 0, as after clear, so each id is its feature's list position.
     */
    public int register(Feature feature) {
        this.renderables.add(feature);
        int i = this.nextPickId;
        this.nextPickId = i + 1;
        return i;
    }

    /**
     * The color must be set before the feature draws, because that draw writes the id into the
     * framebuffer.
     */
    public int registerColored(GL10 gl, Feature feature) {
        float[] color = Buffers.idToColor(this.nextPickId);
        gl.glColor4f(color[0], color[1], color[2], 1.0F);
        this.renderables.add(feature);
        int i = this.nextPickId;
        this.nextPickId = i + 1;
        return i;
    }

    public void clear(GL10 gl) {
        gl.glClearColor(1.0F, 1.0F, 1.0F, 1.0F);
        gl.glClear(GL10.GL_COLOR_BUFFER_BIT | GL10.GL_DEPTH_BUFFER_BIT);
        // Ids restart at 0, so features must be registered again after each clear.
        this.nextPickId = 0;
        this.renderables.clear();
        this.handlers.clear();
    }

    public Feature pick(GL10 gl, int x, int y) {
        Feature renderable = null;
        // glReadPixels needs a direct buffer; four bytes hold one RGBA pixel.
        ByteBuffer colorBuffer = ByteBuffer.allocateDirect(4);
        colorBuffer.order(ByteOrder.nativeOrder());
        // Read the color from the specified screen position
        gl.glReadPixels(x, y, 1, 1, GL10.GL_RGBA, GL10.GL_UNSIGNED_BYTE, colorBuffer);
        byte[] bytes = new byte[4];
        colorBuffer.get(bytes);
        int index = Buffers.colorToId(bytes);
        // A decoded id at or past the registered count maps to no feature, and pick returns null.
        if (index < this.renderables.size()) {
            PickHandler handler = this.handlers.get(index);
            // With a handler, the clear below drops every id and feature just read, so only the
            // handler's own drawing and resolve decide the result.
            if (handler != null) {
                // Clear the picking buffer
                clear(gl);
                // Let the handler draw its own pick colors
                handler.drawPick(gl);
                // Read the color again
                ((Buffer) colorBuffer).position(0);
                // The position reset before this read is needed: the first get left it at 4, and a
                // second get would underflow.
                gl.glReadPixels(x, y, 1, 1, GL10.GL_RGBA, GL10.GL_UNSIGNED_BYTE, colorBuffer);
                colorBuffer.get(bytes);
                renderable = handler.resolve(bytes);
            } else {
                renderable = this.renderables.get(index);
            }
        }
        return renderable;
    }
}
