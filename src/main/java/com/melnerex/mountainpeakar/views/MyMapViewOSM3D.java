package com.melnerex.mountainpeakar.views;

import android.content.Context;
import android.opengl.GLSurfaceView;
import android.util.AttributeSet;
import android.view.MotionEvent;

import java.io.File;

import app.animation.MultisampleConfigChooser;
import app.stereo.MapRenderer;
import app.stereo.RendererFactory;
import cache.PersistentCache;
import core.MapView;
import core.RenderContext;
import core.TaskQueue;
import geometry.Point2D;
import geometry.Point3;
import layers.LayerManager;

/**
 * The 3D map: a GLSurfaceView that draws the map of its MapView parts with the renderer that
 * RendererFactory picks, and hands its touches to that renderer. Points are given in the
 * coordinates of the base layer, angles in degrees.
 */
public class MyMapViewOSM3D extends GLSurfaceView {

    private MapView components;
    private MapRenderer renderer;

    public MyMapViewOSM3D(Context context) {
        this(context, null);
    }

    public MyMapViewOSM3D(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Makes the renderer for the map's parts. Comes before the layers are set, which ask the
     * renderer to draw them.
     */
    public void setComponents(MapView components) {
        this.components = components;
        renderer = new RendererFactory(components).getRenderer();
        // Stored on the components so other parts can reach the renderer.
        components.renderer = renderer;
        renderer.attachView(this);
        // GLSurfaceView needs the config chooser before setRenderer and the render mode after it.
        // setRenderer may be called only once, so this method may run only once per view.
        setEGLConfigChooser(new MultisampleConfigChooser(8));
        setRenderer(renderer);
        // Frames are drawn only when requested.
        setRenderMode(RENDERMODE_WHEN_DIRTY);
    }

    /**
     * components is null until setComponents, so this and the methods below need it first.
     */
    public RenderContext getOptions() {
        return components.settings;
    }

    public LayerManager getLayers() {
        return components.layers;
    }

    public void setFocusPoint(Point2D point) {
        animateTo(point, 0);
    }

    public void setMapRotation(float degrees) {
        renderer.setAzimuth(degrees, 0);
    }

    public void setZoom(float zoom) {
        renderer.setZoom(zoom, 0);
    }

    /** The camera's elevation above the map's plane: 90 looks straight down. */
    public void setTilt(float tilt) {
        renderer.setTilt(tilt, 0);
    }

    public void animateTo(Point2D point, int duration) {
        // Base layer coordinates go to a style point, then to a world point of the renderer's
        // projection.
        Point3 target = renderer.getProjection().getProjection().toWorld(getLayers().getStyle().toPoint(point.x, point.y));
        renderer.flyTo(target.x, target.y, target.z, duration, false);
    }

    public void animateZoom(float delta, int duration) {
        renderer.zoomBy(delta, duration);
    }

    /** Starts drawing with the options set: the disk cache, the tile load threads, the ground's picture. */
    public void startMapping() {
        RenderContext options = getOptions();
        // Without a path no disk cache is made, and any earlier one stays on the components.
        if (options.getPersistentCachePath() != null)
            components.persistentCache = new PersistentCache(new File(options.getPersistentCachePath()), options);
        // Each start makes a new queue sized by the settings.
        components.loadQueue = new TaskQueue(options.getRasterTaskPoolSize());
        // The ground bitmap is handed over before the renderer resumes.
        renderer.setMapBitmap(options.getBackgroundPlaneBitmap());
        renderer.resume();
    }

    public void stopMapping() {
        renderer.pause();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Every touch goes to the renderer. The return value says whether it used the event.
        return renderer.handleTouch(event);
    }
}
