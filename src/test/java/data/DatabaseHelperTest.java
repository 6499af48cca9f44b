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
    public void peaksInRangeGetDistanceAndBearingNearestFirst() {
        Application app = RuntimeEnvironment.getApplication();
        // Not opened first: the first fix can come before open()
        DatabaseHelper db = new DatabaseHelper(app, "IxroRenAR.db", app.getDatabasePath("IxroRenAR.db").getPath());
        Location chamonix = new Location("gps");
        chamonix.setLatitude(45.9237);
        chamonix.setLongitude(6.8694);

        db.updatePeaks(chamonix, 0, 12);
        List<String> names = new ArrayList<>();
        for (PeakInfo peak : db.getPeaks()) {
            names.add(peak.getName());
        }
        assertEquals(List.of("Aiguille du Midi", "Mont Blanc du Tacul", "Aiguille Verte", "Dent du Géant", "Mont Blanc", "Grandes Jorasses"), names);
        PeakInfo verte = db.getPeaks().get(2);
        assertEquals(7.9, verte.getDistance(), 0.1);
        assertEquals(81.1, verte.getBearing(), 0.5);
        PeakInfo montBlanc = db.getPeaks().get(4);
        assertEquals(10.13, montBlanc.getDistance(), 0.1);
        // south, a little west: past 180 rather than negative
        assertEquals(181.8, montBlanc.getBearing(), 0.5);

        db.updatePeaks(chamonix, 10, 12);
        assertEquals(2, db.getPeaks().size());
        assertEquals("Grandes Jorasses", db.getPeaks().get(1).getName());
        db.close();
    }
}
