/*
 * An immutable set of three device angles in degrees, read through getters; only the azimuth has a
 * stated range and reference.
 */
package ixroren.ar;

/**
 * Device orientation in degrees; azimuth is from true north in [0, 360).
 */
public class Orientation {

    private final double azimuth;
    private final double pitch;
    private final double roll;

    public Orientation(double azimuth, double pitch, double roll) {
        this.azimuth = azimuth;
        this.pitch = pitch;
        this.roll = roll;
    }

    public double getAzimuth() {
        return azimuth;
    }

    public double getPitch() {
        return pitch;
    }

    public double getRoll() {
        return roll;
    }
}
