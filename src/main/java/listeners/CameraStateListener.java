package listeners;

import android.location.Location;

/**
 * Observer of the location fixes that LocationProvider accepts.
 */
public interface CameraStateListener {
    /**
     * Receives only the fixes LocationProvider accepts, not every reading.
     */
    void onLocationUpdate(Location location);
}
