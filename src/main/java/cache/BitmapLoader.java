package cache;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

/** Decodes the app's bitmap resources (PNG drawables) for the map's styles and textures. */
public class BitmapLoader {

    public static Bitmap load(Resources res, int resId) {
        // Decoded at the screen density, so pixel size may differ from the file. Returns null if
        // decoding fails.
        return BitmapFactory.decodeResource(res, resId);
    }
}
