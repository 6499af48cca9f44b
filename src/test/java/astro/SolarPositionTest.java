/*
 * Checks the solar calculation against almanac times for two places. sunriseTransitSunset takes a
 * calendar in a local time zone plus latitude and longitude, and returns sunrise, transit and
 * sunset as calendars; at gives the sun's azimuth for one of those times.
 */
package astro;

import static org.junit.Assert.assertEquals;

import java.util.GregorianCalendar;
import java.util.TimeZone;

import org.junit.Test;

public class SolarPositionTest {

    /**
     * %tR prints the 24-hour hour and minute in the calendar's own time zone, so the results are
     * compared as local clock time, ignoring seconds.
     */
    private static String hhmm(GregorianCalendar time) {
        return String.format("%tR", time);
    }

    @Test
    public void sunriseAndSunsetMatchTheAlmanac() {
        // Zurich at the June solstice: sunrise 05:29 towards 53 degrees, sunset 21:26 towards 307
        GregorianCalendar noon = new GregorianCalendar(TimeZone.getTimeZone("Europe/Zurich"));
        // clear() drops the seconds and milliseconds of the current time, which set() would
        // otherwise keep; months count from zero, so 5 is the sixth month.
        noon.clear();
        noon.set(2024, 5, 21, 12, 0);
        GregorianCalendar[] times = SolarPosition.sunriseTransitSunset(noon, 47.37, 8.54);
        assertEquals("05:29", hhmm(times[0]));
        assertEquals("13:27", hhmm(times[1]));
        assertEquals("21:26", hhmm(times[2]));
        // Azimuths are allowed one degree either way; at transit Zurich sees the sun due south,
        // 180.
        assertEquals(53, SolarPosition.at(times[0], 47.37, 8.54).getAzimuth(), 1);
        assertEquals(180, SolarPosition.at(times[1], 47.37, 8.54).getAzimuth(), 1);
        assertEquals(307, SolarPosition.at(times[2], 47.37, 8.54).getAzimuth(), 1);
        // Denver, west of Greenwich, in December: the day of the local date, not of UTC
        GregorianCalendar evening = new GregorianCalendar(TimeZone.getTimeZone("America/Denver"));
        evening.clear();
        // Denver is seven hours behind UTC in winter, so 20:00 local is already the next day in
        // UTC, and a sunrise for the UTC day would carry the later date.
        evening.set(2024, 11, 21, 20, 0);
        times = SolarPosition.sunriseTransitSunset(evening, 39.74, -104.99);
        assertEquals("2024-12-21 07:17", String.format("%tF %<tR", times[0]));
        assertEquals("16:38", hhmm(times[2]));
    }
}
