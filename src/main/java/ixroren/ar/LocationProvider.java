/*
 * Tracks the device position from the GPS and network providers and pushes accepted fixes to the
 * peak database and to registered observers. startTracking gets the LocationManager on first use,
 * creates one tracker per provider, subscribes both and at once publishes each provider's cached
 * fix; stopTracking unsubscribes them. Each tracker keeps its own last fix and filters new ones by
 * accuracy, distance and age. An accepted fix makes the database refresh peaks within the
 * preferred distance range, then reaches each observer's onLocationUpdate. The getters prefer the
 * GPS tracker over the network one and fall back to a shared "Unknown" sentinel.
 */
package ixroren.ar;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;

import androidx.appcompat.view.ContextThemeWrapper;

import com.melnerex.mountainpeakar.R;

import listeners.CameraStateListener;

import java.util.ArrayList;
import java.util.List;

public class LocationProvider {

    /**
     * Sentinel for "no usable fix"; getLastLocation compares against it by reference to turn it
     * into null.
     */
    private static final Location UNKNOWN_LOCATION = new Location("Unknown");
    private ProgressDialog progressDialog = null;
    private LocationManager locationManager = null;
    /**
     * Index 0 is the GPS tracker and index 1 the network tracker; getBestLocation and
     * getCurrentLocation depend on this order. Null until startTracking.
     */
    private LocationTracker[] trackers = null;
    private final List<CameraStateListener> observers = new ArrayList<>();

    /**
     * One listener per provider; an inner class, so it reaches the outer observers list directly.
     */
    private class LocationTracker implements LocationListener {

        LocationManager locationManager;
        /**
         * Starts as an empty Location at 0.0, 0.0 with no accuracy, which getBestLocation treats
         * as no fix.
         */
        Location lastLocation;
        long lastUpdate;
        String provider;

        /**
         * Null until a fix is accepted or a cached one is found; getProviderName uses null to skip
         * trackers that never had a fix.
         */
        String providerName;

        /**
         * A missing location permission throws SecurityException, which is swallowed, so the call
         * then does nothing. A cached fix replaces the lastLocation reference rather than copying
         * into it, and lastUpdate is left unchanged.
         */
        void publishLastKnownLocation() {
            Location loc = null;
            try {
                loc = locationManager.getLastKnownLocation(provider);
            } catch (SecurityException e) {
            }
            if (loc != null) {
                lastLocation = loc;
                providerName = provider;
                SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(AppState.INSTANCE.getContext());
                // Defaults of 0 and 100 apply when the user never set these preferences.
                int mindist = settings.getInt("mindistance", 0);
                int maxdist = settings.getInt("distance", 100);
                AppState.INSTANCE.getDatabase().updatePeaks(lastLocation, mindist, maxdist);
                for (CameraStateListener observer : observers) {
                    observer.onLocationUpdate(lastLocation);
                }
            }
        }

        LocationTracker(String provider, LocationManager locationManager) {
            this.locationManager = locationManager;
            this.lastLocation = new Location(provider);
            // Construction time counts as the last update, so the first live fix passes the time
            // test only after 60 s. It passes the distance test if it is over 10 m from the 0,0
            // placeholder, which a real position normally is. The placeholder has no accuracy, so
            // credibility stays 0 for that first comparison.
            this.lastUpdate = System.currentTimeMillis();
            this.provider = provider;
        }

        String getProviderName() {
            return providerName;
        }

        public Location getLastLocation() {
            return lastLocation;
        }

        @Override
        public void onLocationChanged(Location location) {
            if (location == null) {
                return;
            }
            // Either coordinate being exactly 0.0 drops the fix, which also rejects points lying
            // on the equator or the prime meridian.
            if (location.getLatitude() == 0.0 || location.getLongitude() == 0.0) {
                return;
            }

            // Any fix with nonzero coordinates closes the waiting dialog, even one the filter
            // below then rejects.
            if (AppState.INSTANCE.getLocationTracker().progressDialog != null) {
                AppState.INSTANCE.getLocationTracker().progressDialog.dismiss();
                AppState.INSTANCE.getLocationTracker().progressDialog = null;
            }

            float dist = lastLocation.distanceTo(location);
            float time = System.currentTimeMillis() - this.lastUpdate;
            int credibility = 0;
            if (lastLocation.hasAccuracy()) {
                // Worked example: previous accuracy 20 m, new 15 m gives 5 and is accepted; new 25
                // m gives -5 and is rejected. The int cast truncates toward zero, so 20 - 20.5 =
                // -0.5 becomes 0 and is still accepted.
                credibility = (int) (lastLocation.getAccuracy() - location.getAccuracy());
            }
            // Accept a fix that is no less accurate and either moved over 10 m or came over a minute later
            if ((credibility >= 0) && ((dist > 10) || (time > 60000))) {
                // set copies into the existing object, so Location references handed out earlier
                // by getBestLocation see the new values.
                lastLocation.set(location);
                lastUpdate = System.currentTimeMillis();
                providerName = provider;

                SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(AppState.INSTANCE.getContext());
                int mindist = settings.getInt("mindistance", 0);
                int maxdist = settings.getInt("distance", 100);

                AppState.INSTANCE.getDatabase().updatePeaks(location, mindist, maxdist);

                for (CameraStateListener observer : observers) {
                    observer.onLocationUpdate(location);
                }
            }
        }

        @Override
        public void onProviderDisabled(String provider) {
        }

        @Override
        public void onProviderEnabled(String provider) {
            // The loop below runs whether or not a cached fix was found, so observers receive
            // lastLocation even while it is still the 0,0 placeholder.
            publishLastKnownLocation();
            for (CameraStateListener observer : observers) {
                observer.onLocationUpdate(lastLocation);
            }
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
        }
    }

    /**
     * The dialog is created once and reused until a fix dismisses it; the title divider is made
     * transparent if the platform layout has one.
     */
    private void showGpsDialog() {
        AppState appState = AppState.INSTANCE;
        // Themed on the activity rather than the application context, since a dialog needs an
        // activity window.
        ContextThemeWrapper contextWrapper = new ContextThemeWrapper(appState.getArView(), R.style.CustomAlertDialog);
        if (progressDialog == null) {
            String title = appState.getContext().getResources().getString(R.string.localization_title);
            String message = appState.getContext().getResources().getString(R.string.gps_awaiting);
            progressDialog = ProgressDialog.show(contextWrapper, title, message, true, true);
        }
        // getIdentifier returns 0 when the platform has no view by that name.
        int dividerId = appState.getContext().getResources().getIdentifier("titleDivider", "id", "android");
        View divider = progressDialog.findViewById(dividerId);
        if (divider != null) {
            divider.setBackgroundColor(appState.getContext().getResources().getColor(android.R.color.transparent));
        }
    }

    /**
     * Returns the provider of the first tracker, GPS before network, that has had a fix. It
     * returns an empty string before startTracking or while neither tracker has had a fix.
     */
    public String getProviderName() {
        if (locationManager != null) {
            for (LocationTracker tracker : trackers) {
                String providerName = tracker.getProviderName();
                if (providerName != null) {
                    return providerName;
                }
            }
        }
        return "";
    }

    /**
     * GPS first, then network; a location with either coordinate exactly 0.0 counts as none.
     * Returns the tracker's own Location object rather than a copy.
     */
    public Location getBestLocation() {
        if (locationManager != null) {
            Location location = trackers[0].getLastLocation();
            if ((location != null) && (location.getLatitude() != 0.0) && (location.getLongitude() != 0.0)) {
                return location;
            }
            location = trackers[1].getLastLocation();
            if ((location != null) && (location.getLatitude() != 0.0) && (location.getLongitude() != 0.0)) {
                return location;
            }
        }
        return UNKNOWN_LOCATION;
    }

    /**
     * The best fix, or null while there is none.
     */
    public Location getLastLocation() {
        Location best = getBestLocation();
        return (best == UNKNOWN_LOCATION) ? null : best;
    }

    /**
     * Consults only the GPS tracker. It returns the GPS location even when that is the 0,0
     * placeholder, and while GPS is enabled but has no fix it shows the waiting dialog.
     */
    public Location getCurrentLocation() {
        if (locationManager != null) {
            Location gps = trackers[0].getLastLocation();
            if ((gps != null) && (gps.getLatitude() != 0.0) && (gps.getLongitude() != 0.0)) {
                return gps;
            } else if (!isGpsDisabled()) {
                showGpsDialog();
            }
            return gps;
        } else {
            return UNKNOWN_LOCATION;
        }
    }

    /**
     * False when the connectivity service is unavailable or when there is no connected active
     * network.
     */
    public boolean isNetworkAvailable() {
        ConnectivityManager conMgr = (ConnectivityManager) AppState.INSTANCE.getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = (conMgr != null) ? conMgr.getActiveNetworkInfo() : null;
        return (activeNetwork != null) && activeNetwork.isConnected();
    }

    /**
     * Precondition: startTracking has run, since locationManager is used without a null check.
     */
    public boolean isGpsDisabled() {
        return !locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
    }

    /**
     * Can be called again after stopTracking; the manager and trackers are kept and reused, so
     * each tracker keeps its last fix and timestamp. Zero minimum time and distance request every
     * update, and filtering happens in onLocationChanged.
     */
    public void startTracking() {
        if (locationManager == null) {
            locationManager = (LocationManager) AppState.INSTANCE.getContext().getSystemService(Context.LOCATION_SERVICE);
        }
        if (trackers == null) {
            trackers = new LocationTracker[]{
                    new LocationTracker(LocationManager.GPS_PROVIDER, locationManager),
                    new LocationTracker(LocationManager.NETWORK_PROVIDER, locationManager)
            };
        }
        try {
            if (locationManager != null) {
                // Each provider gets its own try, so a missing permission or an absent provider on
                // one does not stop the other from subscribing.
                locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, trackers[0]);
            }
        } catch (SecurityException se) {
        } catch (IllegalArgumentException iae) {
        }
        try {
            if (locationManager != null) {
                locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0, 0, trackers[1]);
            }
        } catch (SecurityException se) {
        } catch (IllegalArgumentException iae) {
        }
        // Publishing cached fixes right away gives the database and observers a position before
        // the first live update.
        for (LocationTracker tracker : trackers) {
            tracker.publishLastKnownLocation();
        }
    }

    /**
     * No duplicate check is made: adding the same observer twice notifies it twice, and
     * removeObserver then removes only one entry.
     */
    public void addObserver(CameraStateListener obs) {
        observers.add(obs);
    }

    /**
     * Observers remain registered after stopping; a waiting dialog is dismissed, as no fix will
     * close it.
     */
    public void stopTracking() {
        if (progressDialog != null) {
            progressDialog.dismiss();
            progressDialog = null;
        }
        if ((locationManager != null) && (trackers != null)) {
            for (LocationTracker tracker : trackers) {
                try {
                    // Exceptions are ignored so that each tracker still gets its removal attempt.
                    locationManager.removeUpdates(tracker);
                } catch (Exception e) {
                }
            }
        }
    }

    public void removeObserver(CameraStateListener obs) {
        observers.remove(obs);
    }

}
