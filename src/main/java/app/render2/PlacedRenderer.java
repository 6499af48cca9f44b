package app.render2;

import core.CameraState;
import geometry.Point3;

import app.render.ColorPicker;

import features.Feature;

import javax.microedition.khronos.opengles.GL10;

/**
 * A render layer that can draw features with a color picker and report
 * anchor points of features
 */
public interface PlacedRenderer extends RenderLayer {
    /**
     * Gets the anchor point
     *
     * @param feature
     *            The feature
     * @param cameraState
     *            The camera state
     * @param position
     *            A position related to the feature
     * @return A point containing the anchor or null
     */
    public Point3 getAnchor(Feature feature, CameraState cameraState,
            Point3 position);

    /**
     * Renders data for the given feature
     *
     * @param gl
     *            The GL device
     * @param cameraState
     *            The immutable view state
     * @param colors
     *            The color map
     * @param pass
     *            The render pass
     */
    public void draw(GL10 gl, CameraState cameraState, ColorPicker colors,
            RenderPass pass);
}
