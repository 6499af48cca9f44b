package util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;

import com.melnerex.mountainpeakar.views.MyPhotoCurlView;

import java.util.Arrays;
import java.util.List;

import javax.net.ssl.HttpsURLConnection;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.overlay.WikimediaImageFetcher;
import ixroren.ar.PeakNode;
import wikimedia.CommonsApiServer;

@RunWith(RobolectricTestRunner.class)
public class PeakPhotosTest {

    private CommonsApiServer commons;

    @Before
    public void startCommons() throws Exception {
        commons = CommonsApiServer.start();
        HttpsURLConnection.setDefaultSSLSocketFactory(commons.getSocketFactory());
        System.setProperty("mountainpeakar.commons.url", commons.getUrl());
    }

    @After
    public void stopCommons() throws Exception {
        System.clearProperty("mountainpeakar.commons.url");
        commons.stop();
    }

    @Test
    public void fetcherKeepsAtMostTenJpgUrls() throws Exception {
        // Mont Blanc has two JPGs and a PNG map
        assertEquals(Arrays.asList(commons.getUrl() + "/files/Mont_Blanc_from_Aiguille_du_Midi,_Alps.jpg",
                commons.getUrl() + "/files/Mont_Blanc_summit_ridge,_Alps.JPG"),
                WikimediaImageFetcher.getImageUrls("Mont Blanc"));
        // every image is of the Alps: 11 JPGs (one .jpeg) and the PNG
        List<String> alps = WikimediaImageFetcher.getImageUrls("Alps");
        assertEquals(10, alps.size());
        assertTrue(alps.toString(), alps.contains(commons.getUrl() + "/files/Matterhorn_north_face,_Alps.jpeg"));
        assertTrue(WikimediaImageFetcher.getImageUrls("Kilimanjaro").isEmpty());
    }

    @Test
    public void tappedPeakShowsItsPhotosOneAtATimeUntilTheSessionEnds() throws Exception {
        MyPhotoCurlView view = new MyPhotoCurlView(RuntimeEnvironment.getApplication());
        Analytics.attachPhotoView(view);
        Analytics.trackPeak(new PeakNode("Mont Blanc", "", "", ""));
        awaitVisible(view);
        view.performClick(); // second photo
        assertEquals(View.VISIBLE, view.getVisibility());
        view.performClick(); // past the last one
        assertEquals(View.GONE, view.getVisibility());

        Analytics.trackPeak(new PeakNode("Eiger", "", "", ""));
        awaitVisible(view);
        Analytics.endSession();
        assertEquals(View.GONE, view.getVisibility());
    }

    private static void awaitVisible(View view) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (view.getVisibility() != View.VISIBLE) {
            assertTrue("photos not shown", System.currentTimeMillis() < end);
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }
}
