package t3;

import android.graphics.Bitmap;

/** Gets the picture of the map once it has settled. */
public interface CaptureCallback {
    /**
     * The image holds the map as drawn after it settled.
     */
    void onCapture(Bitmap image);
}
