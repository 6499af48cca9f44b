/*
 * Keeps the app's shared objects in a single enum instance, so any class can reach the activity,
 * its application context, the database, sensors, location tracker, settings and overlay without
 * passing them around. init must run before most getters are used: it stores the activity, takes
 * the context from it and builds the settings from the activity. The other parts are set one by
 * one through their setters. Each getter returns null until its field has been set.
 */
package ixroren.ar;

import android.content.Context;

import com.google.android.gms.common.api.GoogleApiClient;

import com.melnerex.mountainpeakar.IxroRenAR;
import com.melnerex.mountainpeakar.RunCounter;

import data.DatabaseHelper;
import overlay.OverlayView;
import settings.MapSettings;

public enum AppState {

    /**
     * The only instance; an enum constant, so the JVM creates it exactly once.
     */
    INSTANCE;

    private RunCounter arOverlay;
    private DatabaseHelper database;
    private OverlayView overlayView;
    private Context context;
    private OrientationSensor sensors;
    private MapSettings settings;
    private IxroRenAR arView;
    private LocationProvider locationTracker;
    private GoogleApiClient apiClient;

    /**
     * Stays false until markReady is called; nothing here sets it back to false.
     */
    private boolean ready = false;

    public RunCounter getArOverlay() {
        return arOverlay;
    }

    public Context getContext() {
        return context;
    }

    public DatabaseHelper getDatabase() {
        return database;
    }

    public OverlayView getOverlayView() {
        return overlayView;
    }

    public LocationProvider getLocationTracker() {
        return locationTracker;
    }

    public IxroRenAR getArView() {
        return arView;
    }

    public OrientationSensor getSensors() {
        return sensors;
    }

    public MapSettings getSettings() {
        return settings;
    }

    public GoogleApiClient getApiClient() {
        return apiClient;
    }

    public void setApiClient(GoogleApiClient apiClient) {
        this.apiClient = apiClient;
    }

    /**
     * Settings are built before attachAr but stored after it, so the context is already set by the
     * time getSettings returns non-null.
     */
    public void init(IxroRenAR ar) {
        MapSettings settings = new MapSettings(ar);
        attachAr(ar);
        setSettings(settings);
    }

    /**
     * Delegates to the activity, so init must have run; arView is null before that.
     */
    public boolean isArTracking() {
        return arView.consumeLimitedCall();
    }

    public boolean isReady() {
        return ready;
    }

    public boolean isCameraRunning() {
        return arView.hasFreeCallsLeft();
    }

    public void setArOverlay(RunCounter arOverlay) {
        this.arOverlay = arOverlay;
    }

    public void setDatabase(DatabaseHelper database) {
        this.database = database;
    }

    public void setOverlayView(OverlayView overlayView) {
        this.overlayView = overlayView;
    }

    public void markReady() {
        this.ready = true;
    }

    public void setLocationTracker(LocationProvider locationTracker) {
        this.locationTracker = locationTracker;
    }

    /**
     * The context kept is the activity's application context, not the activity itself.
     */
    void attachAr(IxroRenAR ar) {
        arView = ar;
        context = arView.getApplicationContext();
    }

    public void setSensors(OrientationSensor sensors) {
        this.sensors = sensors;
    }

    void setSettings(MapSettings settings) {
        this.settings = settings;
    }
}
