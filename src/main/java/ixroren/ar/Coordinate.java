/*
 * Holds a latitude and longitude pair, readable within this package.
 */
package ixroren.ar;

public class Coordinate {

    double latitude;
    double longitude;

    public Coordinate(double lat, double lon) {
        latitude = lat;
        longitude = lon;
    }

}
