package app.render2;

import core.CameraState;

import javax.microedition.khronos.opengles.GL10;

/**
 * Represents a layer in the map's rendering pipeline that draws onto the GL
 * surface via the {@link GL10} interface.
 */
public interface RenderLayer {
    /**
     * Rendering passes supported by {@link RenderLayer}.
     */
    public static enum RenderPass {
        /**
         * Layers in this package draw geometry only in BASE and return early for OVERLAY.
         */
        BASE, OVERLAY
    }

    /**
     * Whether this layer has settled; while any layer has not, another frame is drawn.
     */
    boolean isSettled();

    /**
     * Draws the layer's content onto the provided GL context.
     *
     * @param gl     underlying GL interface
     * @param camera current camera state
     * @param pass   render pass to execute
     */
    void draw(GL10 gl, CameraState camera, RenderPass pass);

    /**
     * Releases the layer's prepared content.
     */
    void clear(GL10 gl);

    /**
     * Updates internal buffers based on the current map state.
     */
    void update(GL10 gl);
}
