/*
 * Holds one peak's data, fixed at construction: rank, name, position, altitude and description.
 * Distance, bearing and tilt relative to the viewer are set afterwards.
 */
package ixroren.ar;

public class PeakInfo {

    private int rank;
    private double latitude;
    private double longitude;
    private double altitude;
    /**
     * Zero until setDistance is called; PeakList filters peaks on this value.
     */
    private double distance;
    private double tilt;
    private double bearing;
    private String name;
    private String description;

    /**
     * Takes longitude before latitude, the reverse of Coordinate's constructor.
     */
    public PeakInfo(int rank, String name, double longitude, double latitude, double altitude,
                    String description) {
        this.rank = rank;
        this.name = name;
        this.longitude = longitude;
        this.latitude = latitude;
        this.altitude = altitude;
        this.description = description;
    }

    public double getBearing() {
        return bearing;
    }

    public double getDistance() {
        return distance;
    }

    public double getAltitude() {
        return altitude;
    }

    public int getRank() {
        return rank;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public String getName() {
        return name;
    }

    public String getDescription() {
        return description;
    }

    public void setBearing(double val) {
        bearing = val;
    }

    public void setDistance(double val) {
        distance = val;
    }

    public void setTilt(double val) {
        tilt = val;
    }
}
