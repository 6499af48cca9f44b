package listeners;

import ixroren.ar.Orientation;

/**
 * Observer of the device orientation that OrientationSensor computes.
 */
public interface LocationListener2 {
    /**
     * Each call brings an Orientation whose values cannot change.
     */
    void onOrientationChanged(Orientation orientation);
}
