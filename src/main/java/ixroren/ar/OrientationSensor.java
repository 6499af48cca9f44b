/*
 * Turns device sensor readings into compass azimuth, pitch and roll in degrees and sends them to
 * registered observers. The constructor picks the rotation-vector sensor when a gyroscope is also
 * present, otherwise the accelerometer plus magnetometer, and registers for them at game rate;
 * stop unregisters them all. Each reading becomes a rotation matrix, is remapped for the display
 * rotation and converted to angles. The azimuth is shifted by the magnetic declination at the best
 * known location and wrapped into 0 to 360. Observers are notified only while pitch stays under 30
 * degrees either way; stepAzimuth nudges the azimuth by one degree and always notifies.
 */
package ixroren.ar;

import android.annotation.SuppressLint;
import android.content.Context;
import android.hardware.GeomagneticField;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.Location;
import android.view.Surface;

import listeners.LocationListener2;

import java.util.ArrayList;
import java.util.List;

@SuppressLint("ViewConstructor")
public class OrientationSensor implements SensorEventListener {

    private Sensor accelerometer;
    private Sensor magnetometer;
    private Sensor rotationSensor;
    private SensorManager sensorManager;

    /**
     * Scratch buffers reused on every event; both sensor paths write rotationMatrix.
     */
    private float[] rotationMatrix = new float[9];
    private float[] remappedMatrix = new float[9];
    /**
     * Receives azimuth, pitch and roll in radians from SensorManager.getOrientation.
     */
    private final float[] orientation = new float[3];

    /**
     * Latest angles in degrees; the azimuth already includes declination and wrapping.
     */
    private double azimuth = 0;
    private double pitch = 0;
    private double roll = 0;

    /**
     * Kept from the last usable fix, so the declination still applies while later lookups find
     * none.
     */
    private GeomagneticField geomagneticField;
    /**
     * Filtered readings; each stays null until its sensor's first event, which lowPass then takes
     * as is.
     */
    private float[] magneticValues;
    private float[] accelValues;

    private final List<LocationListener2> observers = new ArrayList<>();

    public OrientationSensor(Context context) {
        sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        if (sensorManager != null) {
            // The rotation vector is used only when a gyroscope exists; without one, or without a
            // rotation-vector sensor, the code falls back to the accelerometer and magnetometer.
            if (sensorManager.getDefaultSensor(Sensor.TYPE_GYROSCOPE) != null) {
                rotationSensor = sensorManager.getDefaultSensor(Sensor.TYPE_ROTATION_VECTOR);
            }

            if (rotationSensor == null) {
                magnetometer = sensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD);
                accelerometer = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
            }

            if (rotationSensor != null) {
                Sensor vectorSensor = sensorManager.getDefaultSensor(Sensor.TYPE_ROTATION_VECTOR);
                sensorManager.registerListener(this, vectorSensor, SensorManager.SENSOR_DELAY_GAME);
            }
            if (accelerometer != null) {
                Sensor accelSensor = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
                sensorManager.registerListener(this, accelSensor, SensorManager.SENSOR_DELAY_GAME);
            }
            if (magnetometer != null) {
                Sensor magSensor = sensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD);
                sensorManager.registerListener(this, magSensor, SensorManager.SENSOR_DELAY_GAME);
            }
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }

    // Low-pass filter; the first reading is taken as is
    private float[] lowPass(float[] input, float[] output) {
        // The caller passes a clone of event.values, so the stored array is not the event's own
        // buffer.
        if (output == null) return input;

        for (int i = 0; i < input.length; i++) {
            // Each step moves a quarter of the way to the new reading: an old value of 10 and a
            // new one of 18 give 10 + 0.25 * 8 = 12.
            output[i] = output[i] + 0.25f * (input[i] - output[i]);
        }
        return output;
    }

    private float correctDeclination(float bearing) {
        // With no fix, getBestLocation returns the sentinel, not null; its longitude of 0 fails
        // the check, so the previous field is kept. Requires the location tracker to be set in
        // AppState.
        Location fix = AppState.INSTANCE.getLocationTracker().getBestLocation();
        if (fix != null && fix.getLongitude() != 0) {
            geomagneticField = new GeomagneticField(
                    (float) fix.getLatitude(),
                    (float) fix.getLongitude(),
                    (float) fix.getAltitude(),
                    fix.getTime());
        }
        // GeomagneticField gives east declination as positive, so adding it turns a magnetic
        // bearing into a true one: 350 with +15 gives 365, which the caller wraps to 5.
        return (geomagneticField != null) ? bearing + geomagneticField.getDeclination() : bearing;
    }

    private int getDisplayRotation() {
        // Read on every event, so a change of screen rotation applies at once; requires arView to
        // be set in AppState.
        return AppState.INSTANCE.getArView().getWindowManager().getDefaultDisplay().getRotation();
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        if (event.sensor.getType() == Sensor.TYPE_ROTATION_VECTOR) {
            try {
                // If the call rejects the vector, it is retried with only the first three
                // components. With three or fewer values, the matrix keeps its previous content.
                SensorManager.getRotationMatrixFromVector(rotationMatrix, event.values);
            } catch (IllegalArgumentException ex) {
                if (event.values.length > 3) {
                    float[] truncated = new float[]{event.values[0], event.values[1], event.values[2]};
                    SensorManager.getRotationMatrixFromVector(rotationMatrix, truncated);
                }
            }

            // Only rotation 270 remaps differently, to minus Z and X; for any other value
            // remappedMatrix keeps its previous content.
            switch (getDisplayRotation()) {
                case Surface.ROTATION_0:
                    SensorManager.remapCoordinateSystem(rotationMatrix, SensorManager.AXIS_X, SensorManager.AXIS_Z, remappedMatrix);
                    break;
                case Surface.ROTATION_90:
                    SensorManager.remapCoordinateSystem(rotationMatrix, SensorManager.AXIS_X, SensorManager.AXIS_Z, remappedMatrix);
                    break;
                case Surface.ROTATION_180:
                    SensorManager.remapCoordinateSystem(rotationMatrix, SensorManager.AXIS_X, SensorManager.AXIS_Z, remappedMatrix);
                    break;
                case Surface.ROTATION_270:
                    SensorManager.remapCoordinateSystem(rotationMatrix, SensorManager.AXIS_MINUS_Z, SensorManager.AXIS_X, remappedMatrix);
                    break;
            }

            SensorManager.getOrientation(remappedMatrix, orientation);
            // Worked example: -30 degrees with a declination of 2 gives -28, which wraps to 332.
            azimuth = wrapAngle(correctDeclination((float) Math.toDegrees(orientation[0])), 360);
            pitch = (float) Math.toDegrees(orientation[1]);
            roll = Math.toDegrees(orientation[2]);

            // Readings at 30 degrees of pitch or more still update the fields, which
            // getOrientation returns, but they are not sent to observers.
            if (Math.abs(pitch) < 30) {
                for (LocationListener2 observer : observers) {
                    observer.onOrientationChanged(new Orientation(azimuth, pitch, roll));
                }
            }
        } else if (event.sensor.getType() == Sensor.TYPE_ACCELEROMETER) {
            // Cloned because the system may reuse the event's values array.
            float[] incoming = event.values.clone();
            accelValues = lowPass(incoming, accelValues);
            // Needs both filtered vectors; getRotationMatrix returns false when the readings give
            // no valid matrix, and then nothing is updated.
            if (accelValues != null && magneticValues != null
                    && SensorManager.getRotationMatrix(rotationMatrix, null, accelValues, magneticValues)) {
                switch (getDisplayRotation()) {
                    case Surface.ROTATION_0:
                        SensorManager.remapCoordinateSystem(rotationMatrix, SensorManager.AXIS_X, SensorManager.AXIS_Z, remappedMatrix);
                        break;
                    case Surface.ROTATION_90:
                        SensorManager.remapCoordinateSystem(rotationMatrix, SensorManager.AXIS_X, SensorManager.AXIS_Z, remappedMatrix);
                        break;
                    case Surface.ROTATION_180:
                        SensorManager.remapCoordinateSystem(rotationMatrix, SensorManager.AXIS_X, SensorManager.AXIS_Z, remappedMatrix);
                        break;
                    case Surface.ROTATION_270:
                        SensorManager.remapCoordinateSystem(rotationMatrix, SensorManager.AXIS_MINUS_Z, SensorManager.AXIS_X, remappedMatrix);
                        break;
                }

                SensorManager.getOrientation(remappedMatrix, orientation);
                azimuth = wrapAngle(correctDeclination((float) Math.toDegrees(orientation[0])), 360);
                pitch = (float) Math.toDegrees(orientation[1]);
                roll = Math.toDegrees(orientation[2]);

                if (Math.abs(pitch) < 30) {
                    for (LocationListener2 observer : observers) {
                        observer.onOrientationChanged(new Orientation(azimuth, pitch, roll));
                    }
                }
            }
        } else if (event.sensor.getType() == Sensor.TYPE_MAGNETIC_FIELD) {
            float[] incoming = event.values.clone();
            // Magnetometer events only update the filtered vector; the orientation is recomputed
            // on the next accelerometer event.
            magneticValues = lowPass(incoming, magneticValues);
        }
    }

    // Wraps an angle into [0, modVal)
    private static float wrapAngle(float angle, float modVal) {
        // Adding modVal before the second modulo handles negatives: -30 gives -30 + 360 = 330, and
        // 365 gives 5.
        return ((angle % modVal) + modVal) % modVal;
    }

    public Orientation getOrientation() {
        return new Orientation(azimuth, pitch, roll);
    }

    /**
     * Forward subtracts one degree: 0.5 gives -0.5, which wraps to 359.5. The next sensor event
     * overwrites this value.
     */
    public void stepAzimuth(boolean forward) {
        float filteredAzimuth = (float) azimuth;
        if (forward) {
            filteredAzimuth -= 1.0f;
        } else {
            filteredAzimuth += 1.0f;
        }
        azimuth = wrapAngle(filteredAzimuth, 360);

        for (LocationListener2 observer : observers) {
            observer.onOrientationChanged(new Orientation(azimuth, pitch, roll));
        }
    }

    /**
     * Duplicates are allowed, and each copy is notified.
     */
    public void addObserver(LocationListener2 obs) {
        observers.add(obs);
    }

    /**
     * Unregisters every sensor this listener holds; observers stay registered.
     */
    public void stop() {
        sensorManager.unregisterListener(this);
    }

    public void removeObserver(LocationListener2 obs) {
        observers.remove(obs);
    }

}
