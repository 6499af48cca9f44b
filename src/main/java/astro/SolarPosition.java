package astro;

import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.TimeZone;

/**
 * Position of the sun seen from one place at one time, with the sunrise, transit and sunset
 * times of a day (NOAA's low-accuracy solar equations, good to about a minute).
 */
public class SolarPosition {
    /**
     * Degrees clockwise from true north.
     */
    private final double azimuth;

    private SolarPosition(double azimuth) {
        this.azimuth = azimuth;
    }

    public double getAzimuth() {
        return azimuth;
    }

    /**
     * The sun's position at the given time, seen from latitude and longitude in degrees.
     */
    public static SolarPosition at(Calendar time, double latitude, double longitude) {
        double t = julianCentury(time.getTimeInMillis());
        double[] sun = declinationAndEquationOfTime(t);
        // UTC minutes into the day, kept in 0..1440 for times before the epoch too; for example,
        // -60000 ms gives 1439.
        double utcMinutes = (time.getTimeInMillis() % 86400000L + 86400000L) % 86400000L / 60000.0;
        // The hour angle is 0 at solar noon, negative in the morning.
        double hourAngle = Math.toRadians((utcMinutes + sun[1] + 4 * longitude) / 4 - 180);
        double lat = Math.toRadians(latitude);
        // atan2 measures from south, westward positive.
        double az = Math.atan2(Math.sin(hourAngle),
                Math.cos(hourAngle) * Math.sin(lat) - Math.tan(sun[0]) * Math.cos(lat));
        // Adding 180 turns it to north, and 360 more keeps the value positive before the modulo;
        // for example, -90 gives 90, east.
        return new SolarPosition((Math.toDegrees(az) + 540) % 360);
    }

    /**
     * Sunrise, transit and sunset of the day the given time falls in at that longitude. Where the
     * sun stays up or down all day, sunrise and sunset fall on the lowest and highest point.
     */
    public static GregorianCalendar[] sunriseTransitSunset(Calendar time, double latitude, double longitude) {
        // Midnight UTC of the local solar day
        long day = Math.floorDiv(time.getTimeInMillis() + (long) (longitude / 15 * 3600000), 86400000L) * 86400000L;
        // Solar noon in UTC minutes before the equation of time; for example, longitude 15 gives
        // 660, 11:00.
        double noon = 720 - 4 * longitude;
        // The sun is taken at that approximate noon for the whole day.
        double[] sun = declinationAndEquationOfTime(julianCentury(day + (long) (noon * 60000)));
        noon -= sun[1];
        double lat = Math.toRadians(latitude);
        // 90.833 degrees: refraction and the sun's radius
        double cos = (Math.cos(Math.toRadians(90.833)) - Math.sin(lat) * Math.sin(sun[0]))
                / (Math.cos(lat) * Math.cos(sun[0]));
        // Clamping gives 720 minutes where the sun stays up (sunrise and sunset at midnight) and 0
        // where it stays down (both at noon).
        double halfDay = 4 * Math.toDegrees(Math.acos(Math.max(-1, Math.min(1, cos))));
        // Times are from UTC midnight of the local solar day, so they may fall on another calendar
        // day of the zone.
        return new GregorianCalendar[]{
                calendar(day, noon - halfDay, time.getTimeZone()),
                calendar(day, noon, time.getTimeZone()),
                calendar(day, noon + halfDay, time.getTimeZone())};
    }

    private static GregorianCalendar calendar(long dayMillis, double minutes, TimeZone zone) {
        GregorianCalendar c = new GregorianCalendar(zone);
        // Minutes are rounded to whole milliseconds.
        c.setTimeInMillis(dayMillis + Math.round(minutes * 60000));
        return c;
    }

    private static double julianCentury(long millis) {
        // Julian day from Unix time, then centuries since J2000.0.
        double julianDay = millis / 86400000.0 + 2440587.5;
        return (julianDay - 2451545.0) / 36525.0;
    }

    /**
     * Returns the declination in radians and the equation of time in minutes.
     */
    private static double[] declinationAndEquationOfTime(double t) {
        // Folded into 0..360 before conversion. The mean anomaly is not folded, as only its sines
        // are used.
        double meanLong = Math.toRadians((280.46646 + t * (36000.76983 + t * 0.0003032)) % 360);
        double meanAnom = Math.toRadians(357.52911 + t * (35999.05029 - 0.0001537 * t));
        double ecc = 0.016708634 - t * (0.000042037 + 0.0000001267 * t);
        double center = Math.sin(meanAnom) * (1.914602 - t * (0.004817 + 0.000014 * t))
                + Math.sin(2 * meanAnom) * (0.019993 - 0.000101 * t)
                + Math.sin(3 * meanAnom) * 0.000289;
        double omega = Math.toRadians(125.04 - 1934.136 * t);
        double appLong = Math.toRadians(Math.toDegrees(meanLong) + center - 0.00569 - 0.00478 * Math.sin(omega));
        double obliq = Math.toRadians(23 + (26 + (21.448 - t * (46.815 + t * (0.00059 - t * 0.001813))) / 60) / 60
                + 0.00256 * Math.cos(omega));
        double decl = Math.asin(Math.sin(obliq) * Math.sin(appLong));
        double y = Math.pow(Math.tan(obliq / 2), 2);
        double eqTime = 4 * Math.toDegrees(y * Math.sin(2 * meanLong) - 2 * ecc * Math.sin(meanAnom)
                + 4 * ecc * y * Math.sin(meanAnom) * Math.cos(2 * meanLong)
                - 0.5 * y * y * Math.sin(4 * meanLong) - 1.25 * ecc * ecc * Math.sin(2 * meanAnom));
        return new double[]{decl, eqTime};
    }
}
