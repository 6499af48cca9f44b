package util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;

import com.melnerex.mountainpeakar.views.MyPhotoCurlView;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.xml.parsers.ParserConfigurationException;

import org.xml.sax.SAXException;

import app.overlay.WikimediaImageFetcher;
import ixroren.ar.PeakNode;

/**
 * Peak photos: the photos Wikimedia Commons holds for a tapped peak, shown in the photo view of
 * the current screen. Called on the UI thread; the search and the downloads run on their own
 * thread.
 */
public class Analytics {

    private static final String TAG = "Analytics";

    /**
     * Bound to the main looper, so show runs on the UI thread.
     */
    private static final Handler uiHandler = new Handler(Looper.getMainLooper());
    private static MyPhotoCurlView photoView;
    // Each peak and each end of session starts a new session, so photos that come late are dropped.
    private static volatile int session;

    public static void attachPhotoView(MyPhotoCurlView view) {
        photoView = view;
    }

    public static void trackPeak(final PeakNode peak) {
        // Only the UI thread writes session, so a plain increment serves; the worker threads only
        // read it.
        final int current = ++session;
        new Thread(() -> {
            // Each tapped peak gets its own thread, and older threads run on until their next
            // session check.
            List<Bitmap> photos = download(peak.getTitle(), current);
            // Posted even when the list is empty or outdated; show drops such results.
            uiHandler.post(() -> show(photos, current));
        }).start();
    }

    public static void endSession() {
        session++;
        if (photoView != null) {
            // The session is already advanced, so a download still running cannot bring the photos
            // back.
            photoView.setVisibility(View.GONE);
            photoView.setPhotos(Collections.emptyList());
        }
    }

    /**
     * The user moves the view under the photos, so they are put away.
     */
    public static void trackTouch() {
        if (photoView != null) {
            // Only hides the view: the photos and the session stay, so a download still running
            // shows its photos again.
            photoView.setVisibility(View.GONE);
        }
    }

    private static List<Bitmap> download(String title, int current) {
        List<Bitmap> photos = new ArrayList<>();
        try {
            for (String url : WikimediaImageFetcher.getImageUrls(title)) {
                // Checked before each photo, so a superseded search stops within one download.
                if (current != session) {
                    break;
                }
                try (InputStream in = new URL(url).openStream()) {
                    // decodeStream gives null for data that is not an image, and such photos are
                    // skipped.
                    Bitmap photo = BitmapFactory.decodeStream(in);
                    if (photo != null) {
                        photos.add(photo);
                    }
                } catch (IOException e) {
                    // A photo that fails to load does not stop the others.
                    Log.w(TAG, "cannot load " + url, e);
                }
            }
        } catch (IOException | ParserConfigurationException | SAXException e) {
            // A failed search leaves the list empty, so show changes nothing.
            Log.w(TAG, "no photos for " + title, e);
        }
        return photos;
    }

    private static void show(List<Bitmap> photos, int current) {
        // An empty result leaves the view as it was instead of showing an empty view.
        if (current != session || photoView == null || photos.isEmpty()) {
            return;
        }
        photoView.setPhotos(photos);
        photoView.setVisibility(View.VISIBLE);
    }
}
