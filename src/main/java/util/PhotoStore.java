/*
 * Saves JPEG bytes as a picture in the shared Pictures folder on one background thread. save fixes
 * the file name from the current time and queues write, which stores through a MediaStore entry
 * from Android 10 on, and before that through a plain file followed by a media scan. An
 * IOException from write ends that save and is not passed to the caller.
 */
package util;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

/**
 * Saves a picture taken by the camera as a JPEG in the public Pictures folder, off the UI thread.
 */
public class PhotoStore {

    /**
     * A single thread runs the saves one after another, in the order save was called.
     */
    private static final Executor io = Executors.newSingleThreadExecutor();

    public static void save(Context context, byte[] jpeg) {
        // The application context goes to the queued work in place of the caller's, so a pending
        // save does not hold on to an activity.
        Context app = context.getApplicationContext();
        // Built on the calling thread: a name of the form MountainPeakAR_yyyyMMdd_HHmmss.jpg, with
        // Locale.US keeping the digits ASCII.
        String name = "MountainPeakAR_" + new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(new Date()) + ".jpg";
        io.execute(() -> {
            try {
                write(app, name, jpeg);
            } catch (IOException ignored) {
            }
        });
    }

    private static void write(Context context, String name, byte[] jpeg) throws IOException {
        // Android 10 (Q) and later write through a MediaStore entry.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            ContentValues values = new ContentValues();
            values.put(MediaStore.Images.Media.DISPLAY_NAME, name);
            values.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
            // RELATIVE_PATH places the entry under Pictures in shared storage.
            values.put(MediaStore.Images.Media.RELATIVE_PATH, Environment.DIRECTORY_PICTURES);
            ContentResolver resolver = context.getContentResolver();
            Uri uri = resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
            // insert returns null when the provider makes no entry; that becomes an IOException
            // like any other write failure.
            if (uri == null) {
                throw new IOException("no MediaStore entry");
            }
            try (OutputStream out = resolver.openOutputStream(uri)) {
                out.write(jpeg);
            }
        } else {
            File dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
            File file = new File(dir, name);
            // mkdirs does nothing when the folder exists; its result is not checked, so a failure
            // shows up as the FileOutputStream's exception.
            dir.mkdirs();
            try (OutputStream out = new FileOutputStream(file)) {
                out.write(jpeg);
            }
            // The scan enters the new file into the media database so galleries list it; the null
            // callback means no notice when it finishes.
            MediaScannerConnection.scanFile(context, new String[]{file.getPath()}, new String[]{"image/jpeg"}, null);
        }
    }
}
