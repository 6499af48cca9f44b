package com.melnerex.mountainpeakar.views;

import android.content.Context;
import android.graphics.Canvas;
import android.hardware.Camera;
import android.location.Location;
import android.view.View;

import astro.SolarPosition;
import render.DrawSurface;

import java.util.GregorianCalendar;

/**
 * The view over the camera picture: each frame it draws the peak labels (data view) and the sun
 * markers (sun view) for the current orientation.
 */
public class ArOverlay extends View {

    private final PeakOverlay dataView;
    private final SunPathView sunView;
    /**
     * Last orientation, drawn by the next onDraw.
     */
    private float azimuth, pitch, roll;

    /**
     * The context must be the activity; the peak labels read its display.
     */
    public ArOverlay(Context context) {
        super(context);
        dataView = new PeakOverlay(context);
        sunView = new SunPathView(context);
    }

    public PeakOverlay getDataView() {
        return dataView;
    }

    public SunPathView getSunView() {
        return sunView;
    }

    /**
     * Called on resume: takes up units and label size changed in the settings meanwhile.
     */
    public void reloadSettings() {
        dataView.loadUnits();
        dataView.updateTextSize();
    }

    public void updateOrientation(double azimuth, double pitch, double roll) {
        this.azimuth = (float) azimuth;
        this.pitch = (float) pitch;
        this.roll = (float) roll;
        invalidate();
    }

    /**
     * Works out the sun's position now and at today's sunrise and sunset for the location.
     */
    public void updateLocation(Location location) {
        double lat = location.getLatitude(), lon = location.getLongitude();
        GregorianCalendar now = new GregorianCalendar();
        // Sunrise, transit and sunset, in the device's default time zone.
        GregorianCalendar[] times = SolarPosition.sunriseTransitSunset(now, lat, lon);
        // Sunrise and sunset markers use the sun's azimuth at those times.
        sunView.setSunEvents(times, SolarPosition.at(times[0], lat, lon), SolarPosition.at(times[2], lat, lon));
        sunView.setPosition(SolarPosition.at(now, lat, lon));
        invalidate();
    }

    public void setCamera(Camera camera) {
        // Uses the current view size, which is 0 before layout, so call this after layout.
        dataView.onCameraReady(getWidth(), getHeight(), camera);
        sunView.setupCamera(getWidth(), getHeight(), camera);
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // A new surface every frame at the current size.
        DrawSurface surface = new DrawSurface(canvas, getWidth(), getHeight());
        // Each part is drawn only once ready. Sun markers come last, so they lie over the labels.
        if (dataView.isCameraReady()) {
            dataView.draw(surface, azimuth, pitch, roll);
        }
        if (sunView.isReady()) {
            sunView.drawSunMarkers(surface, azimuth, pitch, roll);
        }
    }
}
