/*
 * Fills an SQLite table of peaks from a text asset when the database is first created. On each
 * updatePeaks call it scans the whole table, measures every peak from a location and keeps those
 * within a distance band. The filtered list replaces the stored one, which getPeaks returns.
 */
package data;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.location.Location;

import ixroren.ar.PeakInfo;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Comparator;

/**
 * The peak database, built on first use from the asset peaks.txt (one peak a line: name;
 * latitude; longitude; altitude in m; range). It opens lazily, since the first location can
 * arrive before open().
 */
public class DatabaseHelper extends SQLiteOpenHelper {

    private static final String PEAKS_ASSET = "peaks.txt";
    private final Context context;
    private ArrayList<PeakInfo> peaks = new ArrayList<>();

    public DatabaseHelper(Context context, String name, String path) {
        super(context, path, null, 1);
        this.context = context;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE peaks (rank INTEGER PRIMARY KEY, name TEXT, longitude REAL, latitude REAL, altitude REAL, description TEXT)");
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(context.getAssets().open(PEAKS_ASSET), StandardCharsets.UTF_8))) {
            String line;
            int rank = 0;
            while ((line = reader.readLine()) != null) {
                String[] fields = line.split(";");
                // Comment lines and lines with fewer than five fields are skipped and take no
                // rank, so ranks run 1, 2, 3 over the accepted lines. Fields past the fifth are
                // ignored.
                if (line.startsWith("#") || fields.length < 5) {
                    continue;
                }
                ContentValues row = new ContentValues();
                row.put("rank", ++rank);
                row.put("name", fields[0]);
                // A non-numeric coordinate or altitude throws NumberFormatException out of
                // onCreate.
                row.put("latitude", Double.parseDouble(fields[1]));
                row.put("longitude", Double.parseDouble(fields[2]));
                row.put("altitude", Double.parseDouble(fields[3]));
                row.put("description", fields[4]);
                db.insert("peaks", null, row);
            }
        } catch (IOException e) {
            // A read failure surfaces as SQLException, the exception open() declares.
            throw new SQLException("Cannot read " + PEAKS_ASSET, e);
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    public void open() throws SQLException {
        // The first call runs onCreate; later calls reuse the open database.
        getReadableDatabase();
    }

    /**
     * Sets each peak's distance (km), bearing (degrees from true north) and tilt (degrees above
     * the horizon) from the location, and keeps those from minKm to maxKm, nearest first.
     */
    public void updatePeaks(Location location, int minKm, int maxKm) {
        ArrayList<PeakInfo> inRange = new ArrayList<>();
        float[] results = new float[2];
        try (Cursor cursor = getReadableDatabase().query("peaks", new String[]{"rank", "name", "longitude", "latitude", "altitude", "description"},
                null, null, null, null, null)) {
            while (cursor.moveToNext()) {
                // Columns are read back by index, in the order requested in the query.
                PeakInfo peak = new PeakInfo(cursor.getInt(0), cursor.getString(1), cursor.getDouble(2), cursor.getDouble(3), cursor.getDouble(4), cursor.getString(5));
                Location.distanceBetween(location.getLatitude(), location.getLongitude(), peak.getLatitude(), peak.getLongitude(), results);
                double km = results[0] / 1000;
                if (km >= minKm && km <= maxKm) {
                    peak.setDistance(km);
                    // distanceBetween gives an initial bearing in -180..180. Adding 360 and taking
                    // the remainder maps -90 to 270 and leaves 45 as 45.
                    peak.setBearing((results[1] + 360) % 360);
                    // The angle comes from the height difference over the ground distance, both in
                    // metres. A peak 1000 m above the location and 1000 m away gives 45 degrees.
                    peak.setTilt(Math.toDegrees(Math.atan2(peak.getAltitude() - location.getAltitude(), results[0])));
                    inRange.add(peak);
                }
            }
        }
        inRange.sort(Comparator.comparingDouble(PeakInfo::getDistance));
        // The list is replaced, not cleared, so a list got earlier from getPeaks keeps its old
        // contents.
        peaks = inRange;
    }

    public ArrayList<PeakInfo> getPeaks() {
        return peaks;
    }
}
