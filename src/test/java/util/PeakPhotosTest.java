/*
 * Checks WikimediaImageFetcher.getImageUrls against the local photo server from Start.commons. It
 * returns the file URLs of a title's JPG images, skips other formats, keeps at most ten and
 * returns an empty list for a title with no images.
 */
package util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.melnerex.mountainpeakar.Start;

import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.overlay.WikimediaImageFetcher;
import wikimedia.CommonsApiServer;

@RunWith(RobolectricTestRunner.class)
public class PeakPhotosTest {

    private CommonsApiServer commons;

    @Before
    public void startCommons() throws Exception {
        // Start.commons also sets the URL property the fetcher reads and the socket factory that
        // lets it connect over HTTPS.
        commons = Start.commons();
    }

    @After
    public void stopCommons() throws Exception {
        // Cleared so a later test doesn't read the URL of a stopped server.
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
        // Eleven JPGs are on offer, so the limit of ten leaves one out; the .jpeg file counts as a
        // JPG.
        assertEquals(10, alps.size());
        assertTrue(alps.toString(), alps.contains(commons.getUrl() + "/files/Matterhorn_north_face,_Alps.jpeg"));
        assertTrue(WikimediaImageFetcher.getImageUrls("Kilimanjaro").isEmpty());
    }
}
