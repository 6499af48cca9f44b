/*
 * Checks that updatePeaks keeps only the peaks within a distance range of a position, read back in
 * order through getPeaks.
 */
package data;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.location.Location;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import ixroren.ar.PeakInfo;

@RunWith(RobolectricTestRunner.class)
public class DatabaseHelperTest {

    @Test
    public void peaksNearerThanTheMinimumRangeAreLeftOut() {
        Application app = RuntimeEnvironment.getApplication();
        // Opens the app's database file, by name and by path, in the test application.
        DatabaseHelper db = new DatabaseHelper(app, "IxroRenAR.db", app.getDatabasePath("IxroRenAR.db").getPath());
        Location chamonix = new Location("gps");
        chamonix.setLatitude(45.9237);
        chamonix.setLongitude(6.8694);

        // the four peaks nearer than Mont Blanc (10.1 km) are left out
        db.updatePeaks(chamonix, 10, 12);
        // Taking 10 and 12 as the range in km around Chamonix, Mont Blanc at 10.1 km and Grandes
        // Jorasses are the only peaks kept, in that order.
        List<String> names = new ArrayList<>();
        for (PeakInfo peak : db.getPeaks()) {
            names.add(peak.getName());
        }
        assertEquals(List.of("Mont Blanc", "Grandes Jorasses"), names);
        db.close();
    }
}
