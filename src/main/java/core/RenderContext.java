package core;

import android.graphics.Bitmap;
import mapview.MapListener;

/** Map view settings read by the engine. */
public class RenderContext {
    private boolean wrapEnabled;
    private float levelOffset;
    private float density = 1f;
    private MapListener overlay;
    private boolean inertiaEnabled = true;
    private boolean rotationInertiaEnabled = true;
    private boolean animationEnabled = true;
    private int dpi = 240;
    private double fieldOfView = 3;
    private Color clearColor = new Color(1f, 1f, 1f, 1f);
    private int projectionType;
    private int rendererType;
    private float scale = 1f;

    /** Draws over the map and hears of its moves and picks; may be null. */
    public MapListener getOverlay() {
        return overlay;
    }

    /** A flung map keeps moving. */
    public boolean isInertiaEnabled() {
        return inertiaEnabled;
    }

    /** A spun map keeps turning. */
    public boolean isRotationInertiaEnabled() {
        return rotationInertiaEnabled;
    }

    /** Changes fade in. */
    public boolean isAnimationEnabled() {
        return animationEnabled;
    }

    /** The display density the zoom levels are scaled for. */
    public int getDpi() {
        return dpi;
    }

    /** How far the view reaches, in camera heights. */
    public double getFieldOfView() {
        return fieldOfView;
    }

    public Color getClearColor() {
        return clearColor;
    }

    /** 0 a flat Mercator map, 1 the globe. */
    public int getProjectionType() {
        return projectionType;
    }

    /** 0 mono, 1 stereo for 3D displays. */
    public int getRendererType() {
        return rendererType;
    }

    /** The stereo eye separation. */
    public float getScale() {
        return scale;
    }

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

    // The map screen's options (MapFragment, through MyMapViewOSM3D.getOptions()).
    private Bitmap backgroundPlaneBitmap;
    private String persistentCachePath;

    public void setMapListener(MapListener overlay) {
        this.overlay = overlay;
    }

    public void setTileZoomLevelBias(float bias) {
        levelOffset = bias;
    }

    public void setSeamlessHorizontalPan(boolean enabled) {
        wrapEnabled = enabled;
    }

    public void setKineticPanning(boolean enabled) {
        inertiaEnabled = enabled;
    }

    public void setTileFading(boolean enabled) {
        animationEnabled = enabled;
    }

    /** An android.graphics.Color int. */
    public void setClearColor(int argb) {
        clearColor = new Color((argb >> 16 & 0xff) / 255f, (argb >> 8 & 0xff) / 255f, (argb & 0xff) / 255f, (argb >>> 24) / 255f);
    }

    /** The picture the ground around the tiles is covered with. */
    public Bitmap getBackgroundPlaneBitmap() {
        return backgroundPlaneBitmap;
    }

    public void setBackgroundPlaneBitmap(Bitmap bitmap) {
        backgroundPlaneBitmap = bitmap;
    }

    /** The directory the tiles are kept in on disk; null for none. */
    public String getPersistentCachePath() {
        return persistentCachePath;
    }

    public void setPersistentCachePath(String path) {
        persistentCachePath = path;
    }

    // This engine draws no sky, has no double-tap zoom and sizes its caches and load threads
    // itself: these options are taken and not used.
    public void setRasterTaskPoolSize(int size) {
    }

    public void setPreloading(boolean enabled) {
    }

    public void setDoubleClickZoomIn(boolean enabled) {
    }

    public void setDualClickZoomOut(boolean enabled) {
    }

    public void setSkyDrawMode(int mode) {
    }

    public void setSkyOffset(float offset) {
    }

    public void setSkyBitmap(Bitmap bitmap) {
    }

    public void setBackgroundPlaneDrawMode(int mode) {
    }

    public void setTextureMemoryCacheSize(int bytes) {
    }

    public void setCompressedMemoryCacheSize(int bytes) {
    }

    public void setPersistentCacheSize(int bytes) {
    }
}
