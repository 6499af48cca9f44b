package core;

import android.graphics.Bitmap;
import mapview.MapListener;

/** Map view settings read by the engine. */
public class RenderContext {
    private boolean wrapEnabled;
    private float levelOffset;
    /**
     * 1 by default; no setter here changes it.
     */
    private float density = 1f;
    /**
     * Null by default, so there is no overlay until setMapListener.
     */
    private MapListener overlay;
    private boolean inertiaEnabled = true;
    private boolean rotationInertiaEnabled = true;
    private boolean animationEnabled = true;
    /**
     * 3 camera heights by default.
     */
    private double fieldOfView = 3;
    /**
     * Opaque white by default.
     */
    private Color clearColor = new Color(1f, 1f, 1f, 1f);
    /**
     * Both 0 by default: a flat Mercator map, drawn mono.
     */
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
    private Bitmap skyBitmap;
    private int skyDrawMode;
    private float skyOffset;
    private boolean doubleClickZoomIn;
    private boolean dualClickZoomOut;
    /**
     * 4 by default, the same as MapView's first loadQueue.
     */
    private int rasterTaskPoolSize = 4;
    /**
     * The defaults are 64 MiB of textures, 8 MiB of encoded tiles (read by MapView.sourceCache)
     * and 100 MiB on disk. The sizes are ints, so none can exceed 2147483647 bytes.
     */
    private int textureMemoryCacheSize = 64 * 1024 * 1024;
    private int compressedMemoryCacheSize = 8 * 1024 * 1024;
    private int persistentCacheSize = 100 * 1024 * 1024;

    /**
     * Replaces any earlier listener; null removes it.
     */
    public void setMapListener(MapListener overlay) {
        this.overlay = overlay;
    }

    /**
     * A bias of 1 at zoom 10 picks the tiles of level 11.
     */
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
        // Alpha uses >>> so that an opaque colour, whose top bit is set, doesn't come out
        // negative; the other channels are masked to 8 bits. 0x80FF0000 gives red 1, green 0, blue
        // 0 and alpha 128 / 255, about 0.5.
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

    /** The threads that load the raster tiles (MyMapViewOSM3D.startMapping). */
    public int getRasterTaskPoolSize() {
        return rasterTaskPoolSize;
    }

    public void setRasterTaskPoolSize(int size) {
        rasterTaskPoolSize = size;
    }

    // The engine always loads the tiles just outside the view too (BatchDispatcher), so it has
    // nothing to switch here.
    public void setPreloading(boolean enabled) {
    }

    /** A double tap zooms in one level. */
    public boolean isDoubleClickZoomIn() {
        return doubleClickZoomIn;
    }

    public void setDoubleClickZoomIn(boolean enabled) {
        doubleClickZoomIn = enabled;
    }

    /** A tap with two fingers zooms out one level. */
    public boolean isDualClickZoomOut() {
        return dualClickZoomOut;
    }

    public void setDualClickZoomOut(boolean enabled) {
        dualClickZoomOut = enabled;
    }

    /** 0 no sky; 2 the sky picture stands on the horizon (OverlayRenderer). */
    public int getSkyDrawMode() {
        return skyDrawMode;
    }

    public void setSkyDrawMode(int mode) {
        skyDrawMode = mode;
    }

    /** How far, in degrees, the sky picture reaches below the horizon. */
    public float getSkyOffset() {
        return skyOffset;
    }

    public void setSkyOffset(float offset) {
        skyOffset = offset;
    }

    public Bitmap getSkyBitmap() {
        return skyBitmap;
    }

    public void setSkyBitmap(Bitmap bitmap) {
        skyBitmap = bitmap;
    }

    // The background plane is drawn whenever it has a picture (OverlayRenderer); nothing in the
    // engine draws it in another way.
    public void setBackgroundPlaneDrawMode(int mode) {
    }

    /** The bytes of tile textures kept in GL memory. */
    public int getTextureMemoryCacheSize() {
        return textureMemoryCacheSize;
    }

    public void setTextureMemoryCacheSize(int bytes) {
        textureMemoryCacheSize = bytes;
    }

    /** The bytes of encoded tiles kept in memory. */
    public int getCompressedMemoryCacheSize() {
        return compressedMemoryCacheSize;
    }

    public void setCompressedMemoryCacheSize(int bytes) {
        compressedMemoryCacheSize = bytes;
    }

    /** The bytes of tiles kept on disk, under the persistent cache path. */
    public int getPersistentCacheSize() {
        return persistentCacheSize;
    }

    public void setPersistentCacheSize(int bytes) {
        persistentCacheSize = bytes;
    }
}
