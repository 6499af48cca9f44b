package mapview;

import features.Feature;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/** Hears of the map: it may draw over each frame and learns of moves and picked features. */
public abstract class MapListener {

    /**
     * Every method does nothing by default, so a listener overrides only what it needs.
     */
    public void init(GL10 gl, EGLConfig config) {
    }

    public void onSurfaceChanged(GL10 gl, int width, int height) {
    }

    /** Once a frame, before drawing. */
    public void update(GL10 gl) {
    }

    /** Draws after the base pass of the layers; scale is in pixels per scene unit. */
    public void onPreDraw(GL10 gl, float scale) {
    }

    /** Draws after all layers. */
    public void onDraw(GL10 gl, float scale) {
    }

    /** The camera moved. */
    public void onInvalidate() {
    }

    /** A pick hit no feature; x, y are the map position in the base layer's coordinates. */
    public void onMapMoved(double x, double y, boolean reselect) {
    }

    /** A pick hit a feature at x, y (base layer coordinates); reselect when a long press picked again. */
    public void onFeatureLongPressed(Feature feature, double x, double y, boolean reselect) {
    }

    /** A tap fell on the tooltip of the selected feature. */
    public void onFeatureSelected(Feature feature, boolean reselect) {
    }

    /** A tap picked a feature that has a touch handler: true when the selection is to change. */
    public boolean onReselect(Feature feature, boolean reselect) {
        // By default a repeated pick keeps the selection and a first pick changes it.
        return !reselect;
    }
}
