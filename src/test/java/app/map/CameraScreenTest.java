/*
 * Drives the app's camera screen under Robolectric with native graphics, reached from the
 * navigation drawer, and checks what its overlay draws and how its controls act. Setup registers a
 * back-facing camera, a gyroscope and a rotation vector sensor, fixes the position and gives the
 * preview a surface by hand. It keeps the fragment, its root view and the camera in fields. face
 * turns the virtual device, frame records where the overlay draws text and bitmaps, and touch, tap
 * and choose act as a user.
 */
package app.map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.hardware.Camera;
import android.hardware.GeomagneticField;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.view.InputDevice;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.melnerex.mountainpeakar.IxroRenAR;
import com.melnerex.mountainpeakar.R;
import com.melnerex.mountainpeakar.Start;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowDisplay;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;

import ixroren.ar.AppState;
import ixroren.ar.PeakInfo;

@GraphicsMode(GraphicsMode.Mode.NATIVE)
@RunWith(RobolectricTestRunner.class)
public class CameraScreenTest {
    private ActivityController<IxroRenAR> main;
    private CameraFragment fragment;
    private ViewGroup screen;
    private Camera camera;
    private Sensor rotation;

    @Before
    public void openCameraFromTheDrawer() throws Exception {
        Camera.CameraInfo info = new Camera.CameraInfo();
        // One camera registered with Robolectric at id 0, back-facing, for the fragment to open.
        info.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        ShadowCamera.addCameraInfo(0, info);
        SensorManager sensors = (SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
        shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_GYROSCOPE));
        // The rotation vector sensor is kept in a field so face can send events from it.
        shadowOf(sensors).addSensor(rotation = ShadowSensor.newInstance(Sensor.TYPE_ROTATION_VECTOR));
        // Written before launch, so this stored start view is already in place when the app
        // starts; the camera screen is then opened from the drawer.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putString("initial_view", "LIST").commit();
        main = Start.launch();
        Start.select(main.get(), R.id.nav_camera);
        Start.fix(45.9237, 6.8694, 1035); // Chamonix
        fragment = (CameraFragment) main.get().getSupportFragmentManager().findFragmentById(R.id.main_fragment);
        screen = (ViewGroup) fragment.getView();
        Start.describe(main.get());
        // Robolectric's TextureView never gets a surface: the host hands the preview one
        ((TextureView) screen.getChildAt(0)).getSurfaceTextureListener().onSurfaceTextureAvailable(null, 480, 1600);
        // The preview's Camera is a private field of arView, read by reflection so tests can reach
        // its Robolectric shadow and parameters.
        camera = ReflectionHelpers.getField(fragment.arView, "camera");
    }

    @After
    public void close() {
        // The controller is taken through pause and stop before destroy, in lifecycle order.
        main.pause().stop().destroy();
    }

    /** Turns the device, held upright, to a true heading, through the rotation vector sensor. */
    private void face(double heading) {
        Location at = AppState.INSTANCE.getLocationTracker().getLastLocation();
        // The rotation vector is referenced to magnetic north, so the declination at the last fix,
        // for that fix's time, is subtracted from the true heading.
        double magnetic = heading - new GeomagneticField((float) at.getLatitude(), (float) at.getLongitude(), (float) at.getAltitude(), at.getTime()).getDeclination();
        // Wraps the heading into -180..180, negates it and halves it for the quaternion. For
        // example, 350 becomes ((350 % 360) + 540) % 360 - 180 = -10, is negated to 10 degrees,
        // and half is 5 degrees in radians.
        double half = Math.toRadians(-(((magnetic % 360) + 540) % 360 - 180)) / 2, s = Math.sqrt(0.5);
        // The x, y, z part of the quaternion for a 90-degree tilt about the device's x axis
        // followed by a turn of minus the heading about the vertical axis. The scalar part,
        // cos(half)·√½, is omitted, as the sensor allows. Heading 0 gives (√½, 0, 0): upright and
        // facing north.
        float[] q = {(float) (Math.cos(half) * s), (float) (Math.sin(half) * s), (float) (Math.sin(half) * s)};
        SensorManager sensors = (SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder(rotation, q).setTimestamp(1).build());
    }

    /** Draws the overlay over the camera picture ten times (the heading is averaged) and returns what the last frame drew. */
    private List<String> frame() {
        List<String> drawn = new ArrayList<>();
        // Only drawText and drawBitmap with a matrix are recorded, as "text@x,y" and
        // "bitmap<width>@<x translation>" rounded to whole pixels; other drawing reaches the
        // bitmap unrecorded.
        Canvas canvas = new Canvas(Bitmap.createBitmap(480, 1600, Bitmap.Config.ARGB_8888)) {
            @Override
            public void drawText(String text, float x, float y, Paint paint) {
                drawn.add(text + "@" + Math.round(x) + "," + Math.round(y));
            }

            @Override
            public void drawBitmap(Bitmap bitmap, Matrix matrix, Paint paint) {
                float[] m = new float[9];
                matrix.getValues(m);
                drawn.add("bitmap" + bitmap.getWidth() + "@" + Math.round(m[Matrix.MTRANS_X]));
            }
        };
        // drawn is cleared before each pass, so the returned list holds only the tenth frame.
        for (int i = 0; i < 10; i++) {
            drawn.clear();
            // Child 1 is the overlay drawn over the preview at child 0.
            screen.getChildAt(1).draw(canvas);
        }
        return drawn;
    }

    private static MotionEvent touch(int action, float... xy) {
        // Each x, y pair becomes one pointer whose id is its index, so two pairs give pointers 0
        // and 1.
        MotionEvent.PointerProperties[] ids = new MotionEvent.PointerProperties[xy.length / 2];
        MotionEvent.PointerCoords[] at = new MotionEvent.PointerCoords[xy.length / 2];
        for (int i = 0; i < ids.length; i++) {
            ids[i] = new MotionEvent.PointerProperties();
            ids[i].id = i;
            at[i] = new MotionEvent.PointerCoords();
            at[i].x = xy[2 * i];
            at[i].y = xy[2 * i + 1];
        }
        // Down and event times are 0, with no meta or button state, precision 1 and the
        // touchscreen source.
        return MotionEvent.obtain(0, 0, action, ids.length, ids, at, 0, 0, 1, 1, 0, 0, InputDevice.SOURCE_TOUCHSCREEN, 0);
    }

    private void tap(View view, float x, float y) {
        view.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, x, y));
        view.dispatchTouchEvent(touch(MotionEvent.ACTION_UP, x, y));
    }

    private static int x(List<String> drawn, String what) {
        for (String entry : drawn) {
            if (entry.startsWith(what + "@")) {
                // Takes the text after "@" up to the comma; bitmap entries have no y, so split
                // leaves the whole number.
                return Integer.parseInt(entry.substring(what.length() + 1).split(",")[0]);
            }
        }
        // A missing entry fails with the full list of draws, showing what was drawn instead.
        throw new AssertionError(what + " not in " + drawn);
    }

    private static int background(View view) {
        // Robolectric records the resource id a drawable was created from, which tells the badge
        // states apart.
        return shadowOf(view.getBackground()).getCreatedFromResId();
    }

    /** Opens a list's dialog from its row on the settings screen and picks an entry, as a user taps them. */
    private static void choose(Activity settings, String list, String entry) {
        Start.describe(settings);
        ListView rows = settings.findViewById(android.R.id.list);
        for (int i = 0; i < rows.getChildCount(); i++) {
            // Clicks every row whose texts include the list's title, which opens that list's
            // dialog.
            if (Start.texts(rows.getChildAt(i), new ArrayList<>()).contains(list)) {
                rows.performItemClick(rows.getChildAt(i), i, rows.getItemIdAtPosition(i));
            }
        }
        shadowOf(android.os.Looper.getMainLooper()).idle(); // the dialog shows
        ListView items = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        for (int i = 0; i < items.getCount(); i++) {
            if (entry.equals(items.getItemAtPosition(i).toString())) {
                items.performItemClick(items.getChildAt(i), i, i);
            }
        }
        // Runs the main looper again so the picked entry is handled before the caller goes on.
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    @Test
    public void peaksInTheFieldOfViewAreLabelledWhereTheyStand() {
        face(180);
        List<String> drawn = frame();
        // 50 degrees across 480 px: Mont Blanc (bearing 181.8) just right of the centre, Aiguille du
        // Midi (164.6) on the left; Mont Blanc du Tacul hides behind the nearer Aiguille du Midi
        assertEquals("[Aiguille du Midi@93,144,  (A:3842 m / D:5 km)@93,159, Mont Blanc@257,27,  (A:4806 m / D:10 km)@257,41]", drawn.toString());
        // The compass badge turns with the heading, within 1 degree.
        assertEquals(180, fragment.getView().findViewById(R.id.orientation).getRotation(), 1);
        face(90);
        // 480 px over 50 degrees is 9.6 px per degree. Mont Blanc at 181.8 falls near 240 + 1.8 ×
        // 9.6 ≈ 257, and Grand Combin, 2.8 degrees left of 90, near 240 − 27 ≈ 213, within 1 px of
        // 214.
        assertEquals(214, x(frame(), "Grand Combin"), 1); // 87.2 degrees
        assertEquals(90, fragment.getView().findViewById(R.id.orientation).getRotation(), 1);
    }

    @Test
    public void milesAndFeetPickedInTheSettingsLabelThePeaks() throws Exception {
        // The settings item starts a separate activity, so its intent is taken from the shadow and
        // the activity is built from the class named in it.
        Start.select(main.get(), R.id.nav_settings);
        Intent started = shadowOf(main.get()).getNextStartedActivity();
        // Main is paused and stopped as if covered by settings, then restarted and resumed below,
        // after which the labels show the new units.
        main.pause().stop();
        ActivityController<? extends Activity> settings = Robolectric.buildActivity(
                Class.forName(started.getComponent().getClassName()).asSubclass(Activity.class), started).setup();
        choose(settings.get(), "Distance unit", "Miles");
        choose(settings.get(), "Altitude unit", "Feet");
        settings.get().onBackPressed();
        settings.pause().stop().destroy();
        main.restart().resume();
        Start.describe(main.get());
        face(180);
        // The positions match the metric frame; only the altitude and distance text changes.
        assertEquals("[Aiguille du Midi@93,144,  (A:12604 ft / D:3 mi)@93,159, Mont Blanc@257,27,  (A:15767 ft / D:6 mi)@257,41]", frame().toString());
    }

    @Test
    public void theSunAndTheSunriseAndSunsetMarkersStandAtTheirAzimuths() {
        java.util.GregorianCalendar now = new java.util.GregorianCalendar();
        // Entries 0 and 2 serve as sunrise and sunset, computed for the same coordinates as the
        // fix.
        java.util.GregorianCalendar[] times = astro.SolarPosition.sunriseTransitSunset(now, 45.9237, 6.8694);
        face(astro.SolarPosition.at(times[0], 45.9237, 6.8694).getAzimuth());
        // The marker is labelled with its time in 24-hour kk:mm form and is found by x like any
        // other text.
        String rise = android.text.format.DateFormat.format("kk:mm", times[0].getTime()).toString();
        // Facing a marker's azimuth puts it at the centre of the 480-px screen, x 240.
        assertEquals(240, x(frame(), rise), 1);
        face(astro.SolarPosition.at(times[2], 45.9237, 6.8694).getAzimuth());
        String set = android.text.format.DateFormat.format("kk:mm", times[2].getTime()).toString();
        assertEquals(240, x(frame(), set), 1);
        face(astro.SolarPosition.at(now, 45.9237, 6.8694).getAzimuth());
        // The sun is the recorded bitmap 32 px wide; its matrix translation must land on the
        // centre.
        assertEquals(240, x(frame(), "bitmap32"), 1);
    }

    @Test
    public void theBiasSliderMovesTheLabelsAndIsStored() {
        face(180);
        assertTrue(frame().contains("Mont Blanc@257,27"));
        screen.findViewById(R.id.manual_bias).performClick();
        Start.describe(main.get());
        // Once the bias button has shown the slider, it is the screen's child at index 5.
        View slider = screen.getChildAt(5);
        assertEquals(View.VISIBLE, slider.getVisibility());
        slider.draw(new Canvas(Bitmap.createBitmap(480, 1600, Bitmap.Config.ARGB_8888)));
        slider.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, 270, 800));
        // A 90-px drag to the right, from 270 to 360, is expected to store a bias of 5.
        slider.dispatchTouchEvent(touch(MotionEvent.ACTION_MOVE, 360, 800));
        slider.dispatchTouchEvent(touch(MotionEvent.ACTION_MOVE, 360, 800)); // the finger rests
        slider.dispatchTouchEvent(touch(MotionEvent.ACTION_UP, 360, 800));
        // At 9.6 px per degree, a bias of 5 shifts the labels by 48 px: Mont Blanc goes from 257
        // to about 209, asserted as 210.
        assertEquals(5, PreferenceManager.getDefaultSharedPreferences(main.get()).getFloat("bias", 0), 0.01);
        // 5 degrees more to the right turn the labels 48 px to the left
        assertTrue(frame().toString(), frame().contains("Mont Blanc@210,27"));
    }

    @Test
    public void theRangeBarStoresItsRangeAndRefreshesThePeaks() {
        // Landscape qualifiers plus configurationChange put the running activity into the layout
        // that shows the range bar.
        RuntimeEnvironment.setQualifiers("+land");
        main.configurationChange();
        Start.describe(main.get());
        View bar = screen.findViewById(R.id.distanceSeekBar);
        assertEquals(View.VISIBLE, bar.getVisibility());
        // Touch x is measured on the track between the two 12-px end radii, so radius + width·t is
        // the point at fraction t of the track.
        float radius = 12, width = bar.getWidth() - 2 * radius;
        bar.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, radius + width, 20));
        // Drags from the right end to 10 % of the track in 13 even steps.
        for (int i = 1; i <= 13; i++) {
            bar.dispatchTouchEvent(touch(MotionEvent.ACTION_MOVE, radius + width * (1 - 0.9f * i / 13), 20));
        }
        bar.dispatchTouchEvent(touch(MotionEvent.ACTION_UP, radius + width * 0.1f, 20)); // the 15th event saves
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(main.get());
        // Both readings fit 100 per full track: fraction 0.1 is stored as 10 and, below, 0.2 as
        // 20; the lower bound stays 0.
        assertEquals(0, prefs.getInt("mindistance", -1));
        assertEquals(10, prefs.getInt("distance", -1));
        List<String> names = new ArrayList<>();
        for (PeakInfo peak : AppState.INSTANCE.getDatabase().getPeaks()) {
            names.add(peak.getName());
        }
        // With distance 10 stored, the database's peak list is refreshed to these four names, in
        // this order.
        assertEquals("[Aiguille du Midi, Mont Blanc du Tacul, Aiguille Verte, Dent du Géant]", names.toString());
        // a short drag is stored when the finger lifts
        bar.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, radius + width * 0.1f, 20));
        bar.dispatchTouchEvent(touch(MotionEvent.ACTION_MOVE, radius + width * 0.2f, 20));
        bar.dispatchTouchEvent(touch(MotionEvent.ACTION_UP, radius + width * 0.2f, 20));
        // This three-event drag is saved on ACTION_UP, whereas the long drag saved on its 15th
        // event.
        assertEquals(20, prefs.getInt("distance", -1));
        // The wider range brings more peaks into the list.
        assertTrue(AppState.INSTANCE.getDatabase().getPeaks().size() > names.size());
    }

    @Test
    public void anUpsideDownDeviceTurnsThePreview() {
        // The size-changed callback follows the rotation so the preview recomputes its
        // orientation; with the display at 180 degrees, the back camera gets 270.
        shadowOf(ShadowDisplay.getDefaultDisplay()).setRotation(Surface.ROTATION_180);
        ((TextureView) screen.getChildAt(0)).getSurfaceTextureListener().onSurfaceTextureSizeChanged(null, 480, 1600);
        assertEquals(270, shadowOf(camera).getDisplayOrientation());
    }

    @Test
    public void aTapOnALabelShowsThePeaksPhotosAndElsewhereFocuses() throws Exception {
        // Start.commons starts a local server that the app reaches through a system property;
        // finally clears that property and stops the server even when an assertion fails.
        wikimedia.CommonsApiServer commons = Start.commons();
        try {
            Camera.Parameters params = camera.getParameters();
            // Auto focus and one focus area are advertised so that a tap can set a focus area.
            shadowOf(params).setSupportedFocusModes(Camera.Parameters.FOCUS_MODE_AUTO);
            shadowOf(params).setMaxNumFocusAreas(1);
            face(180);
            // Draws the labels whose position, 257,27, the second tap uses.
            frame();
            tap(screen, 240, 800); // the centre
            // The centre tap gives a 150-unit square around 0, the middle of the camera's
            // -1000..1000 focus coordinates.
            assertEquals(new android.graphics.Rect(-75, -75, 75, 75), camera.getParameters().getFocusAreas().get(0).rect);
            assertTrue(shadowOf(camera).hasRequestedAutoFocus());
            View photos = screen.findViewById(R.id.photos_on_camera);
            assertEquals(View.GONE, photos.getVisibility());
            tap(screen, 257, 27); // Mont Blanc
            // The photos arrive asynchronously from the server, so the test polls up to 10 seconds
            // for the panel.
            Start.await(() -> photos.getVisibility() == View.VISIBLE, 10000);
        } finally {
            System.clearProperty("mountainpeakar.commons.url");
            commons.stop();
        }
    }

    @Test
    public void aPinchZoomsTheCamera() {
        Camera.Parameters params = camera.getParameters();
        params.set("zoom-supported", "true");
        params.set("max-zoom", "30");
        screen.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, 200, 800));
        // Pointer 1 goes down at 280, 80 px from pointer 0; that is the starting spread.
        screen.dispatchTouchEvent(touch(MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 200, 800, 280, 800));
        screen.dispatchTouchEvent(touch(MotionEvent.ACTION_MOVE, 120, 800, 360, 800));
        int widthPixels = main.get().getResources().getDisplayMetrics().widthPixels;
        // The spread grew from 80 to 240 px, by 160. Zoom is that growth as a share of the screen
        // width times max-zoom 30, e.g. 10 on a 480-px-wide screen.
        assertEquals((int) (160f / widthPixels * 30), camera.getParameters().getZoom());
        screen.dispatchTouchEvent(touch(MotionEvent.ACTION_MOVE, 180, 800, 300, 800));
        // At 180 and 300 the spread is 120, 40 more than at the start, so zoom is measured from
        // the initial spread and drops back.
        assertEquals((int) (40f / widthPixels * 30), camera.getParameters().getZoom());
    }

    @Test
    public void thePhotoButtonSavesAJpeg() throws Exception {
        boolean[] closed = new boolean[1];
        // Id 1 is the first row the resolver inserts, the row where the photo is expected.
        Uri first = ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, 1);
        // the host's file descriptors cannot be closed on this JDK, so the photo's bytes go to a stream
        shadowOf(main.get().getContentResolver()).registerOutputStream(first, new ByteArrayOutputStream() {
            @Override
            public void close() {
                closed[0] = true;
            }
        });
        screen.findViewById(R.id.take_a_photo).performClick();
        // Closing the stream marks the JPEG as fully written; the test waits up to 5 seconds for
        // it.
        Start.await(() -> closed[0], 5000);
        try (Cursor row = main.get().getContentResolver().query(first, new String[]{MediaStore.Images.Media.DISPLAY_NAME, MediaStore.Images.Media.MIME_TYPE}, null, null, null)) {
            assertTrue(row.moveToFirst());
            // The display name is a fixed prefix, 8 date digits, an underscore, 6 time digits and
            // .jpg.
            assertTrue(row.getString(0), row.getString(0).matches("MountainPeakAR_\\d{8}_\\d{6}\\.jpg"));
            assertEquals("image/jpeg", row.getString(1));
        }
        // The preview is running again after the picture is taken.
        assertTrue(shadowOf(camera).isPreviewing());
    }

    @Test
    public void theBadgesFollowTheCompassAndTheFix() {
        View compass = screen.findViewById(R.id.orientation);
        assertEquals(R.drawable.sensor_box_off, background(compass)); // no compass on this device
        compass.performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals(main.get().getString(R.string.no_compass_msg), ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        View gps = screen.findViewById(R.id.location);
        assertEquals(R.drawable.sensor_box_wait, background(gps)); // a fix without accuracy
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(45.9240);
        fix.setLongitude(6.8694);
        fix.setAccuracy(5);
        fix.setTime(System.currentTimeMillis());
        LocationManager manager = (LocationManager) main.get().getSystemService(Context.LOCATION_SERVICE);
        shadowOf(manager).simulateLocation(fix);
        // The simulated 5-m fix is delivered through the main looper, which is idled before the
        // badge is read.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals(R.drawable.sensor_box_on, background(gps));
    }
}
