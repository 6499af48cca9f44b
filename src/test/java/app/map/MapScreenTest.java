/*
 * Drives the app's main activity under Robolectric to check the map screen: the count of free uses
 * and the bought unlock, centring on a location fix with the position marker, turning with the
 * device, peak markers with clusters and label taps, the sky, zoom gestures and the disk tile
 * cache. Before each test a new tile server starts and its URL goes into a system property; after
 * it, closeApp destroys the activity in `main`, clears the property and stops the server, so every
 * test must assign `main`. openMap selects the map entry and feeds the renderer's surface
 * callbacks with RecordingGL. frameUntil then pumps frames and the main looper until a condition
 * holds, while the other helpers read the recorded draws or project map points to the screen.
 */
package app.map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.melnerex.mountainpeakar.IxroRenAR;
import com.melnerex.mountainpeakar.R;
import com.melnerex.mountainpeakar.Start;
import com.melnerex.mountainpeakar.activities.MyIAPActivity;
import com.melnerex.mountainpeakar.views.MyMapViewOSM3D;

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
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.BooleanSupplier;

import javax.microedition.khronos.opengles.GL10;

import app.stereo.MapRenderer3D;
import arcgis.TileServer;
import core.TextureImage;
import geometry.MapMarker;
import geometry.Point2D;
import geometry.Point3;
import gl.RecordingGL;
import ixroren.ar.AppState;
import ixroren.ar.PeakInfo;
import map.layer.BaseLayer;
import styles.SpriteStyle;
import wikimedia.CommonsApiServer;

/**
 * The map screen from the drawer's map entry, with the tile server stand-in. Robolectric never
 * makes the map's GL surface, so the test calls the renderer's callbacks with the recording GL.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MapScreenTest {
    private static final double LAT = 45.9237, LON = 6.8694; // Chamonix
    /**
     * Records every GL call of the renderer; helpers read its draws, images and textures, which
     * build up over the frames of one test.
     */
    private final RecordingGL gl = new RecordingGL();
    private TileServer tiles;
    private ActivityController<IxroRenAR> main;
    private MyMapViewOSM3D map;
    private MapRenderer3D renderer;

    @Before
    public void startTiles() throws Exception {
        tiles = TileServer.start();
        // The property is cleared again in closeApp, after the activity is destroyed.
        System.setProperty("mountainpeakar.tiles.url", tiles.getUrl());
    }

    @After
    public void closeApp() {
        main.pause().stop().destroy();
        System.clearProperty("mountainpeakar.tiles.url");
        tiles.stop();
    }

    private View openMap() throws InterruptedException {
        // When no free uses are left, no map view is found and `map` stays null, so the GL steps
        // are skipped and only the fragment view is returned; the no-map test relies on this.
        Start.select(main.get(), R.id.nav_map);
        map = main.get().findViewById(R.id.mapViewOSM3D);
        if (map != null) {
            renderer = (MapRenderer3D) map.getLayers().getActiveLayer().getMap().renderer;
            // Both callbacks are called by hand; the 480x800 viewport they set is what every
            // screen coordinate in these tests assumes, with the centre at (240, 400).
            renderer.onSurfaceCreated(gl.gl, null);
            renderer.onSurfaceChanged(gl.gl, 480, 800);
            // the layers' first element queries
            frameUntil(() -> elements(1) != null && elements(2) != null);
        }
        return main.get().findViewById(R.id.main_fragment);
    }

    /** Draws frames until the condition holds, for at most 20 seconds. */
    private void frameUntil(BooleanSupplier condition) throws InterruptedException {
        // The condition is checked before each frame, so nothing is drawn when it already holds;
        // otherwise the deadline is asserted, one frame is drawn, the main looper runs its queued
        // work and the loop sleeps 20 ms.
        for (long end = System.currentTimeMillis() + 20000; !condition.getAsBoolean(); Thread.sleep(20)) {
            assertTrue("the map never showed it", System.currentTimeMillis() < end);
            renderer.onDrawFrame(gl.gl);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** Where a point of the base layer is on the screen (y from the top). */
    private Point2D onScreen(double x, double y) {
        // Base-layer coordinates go through the style to a projected point, then through the
        // projection config into the scene, and projectPoint maps that scene point into the
        // 480x800 viewport.
        Point3 p = renderer.getProjection().getProjection().toWorld(map.getLayers().getStyle().toPoint(x, y));
        return renderer.projectPoint(p.x, p.y, p.z, 480, 800);
    }

    private Point2D onScreenLonLat(double lon, double lat) {
        // Point2D takes longitude as x and latitude as y; the point is turned into base-layer
        // coordinates before it is projected.
        Point2D native_ = map.getLayers().getStyle().toLocal(new Point2D(lon, lat));
        return onScreen(native_.x, native_.y);
    }

    /** The markers of the self layer (1) or the peak layer (2), null before the layer's first query. */
    private List<?> elements(int layer) {
        // Layers are indexed by position in the layer list; the raw BaseLayer cast lets any
        // element type through.
        return ((BaseLayer<?>) map.getLayers().getLayers().get(layer)).getElements();
    }

    private List<MapMarker> markers(int layer) {
        List<MapMarker> markers = new ArrayList<>();
        // Each element is cast to MapMarker, so this must only run after the layer's first query,
        // when elements(layer) is no longer null.
        for (Object e : elements(layer))
            markers.add((MapMarker) e);
        return markers;
    }

    /**
     * The fix always carries altitude 1035 and the current time; only position and accuracy vary
     * between calls.
     */
    private static void fix(double lat, double lon, float accuracy) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(lat);
        location.setLongitude(lon);
        location.setAltitude(1035);
        location.setAccuracy(accuracy);
        location.setTime(System.currentTimeMillis());
        LocationManager manager = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        shadowOf(manager).simulateLocation(location);
        // Idling the main looper delivers the simulated fix to its listeners before the method
        // returns, so callers can assert on its effect straight away.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void tap(Point2D at) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1)); // taps apart, not a double tap
        // Down and up come 50 ms apart at the same point, which makes one short tap.
        long now = SystemClock.uptimeMillis();
        map.onTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, (float) at.x, (float) at.y, 0));
        map.onTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, (float) at.x, (float) at.y, 0));
    }

    /** AppState lives as long as the process: a new process starts without the unlock. */
    private static void newProcess() throws Exception {
        // `ready` is a private flag on the process-wide AppState.INSTANCE; it is set back to false
        // by reflection so each billing test starts as if the app had just been started.
        Field ready = AppState.class.getDeclaredField("ready");
        ready.setAccessible(true);
        ready.setBoolean(AppState.INSTANCE, false);
    }

    @Test
    public void eachOpeningUsesAFreeUseThenTheNoMapScreenShows() throws Exception {
        newProcess();
        main = Start.launch(); // a fresh install: the store has sold nothing
        // Five openings, with the toast counting 4 down to 0; the opening after them finds no map.
        for (int left = 4; left >= 0; left--) {
            Start.select(main.get(), R.id.nav_map);
            assertEquals("remaining " + left + " use", ShadowToast.getTextOfLatestToast());
            assertNotNull(main.get().findViewById(R.id.mapViewOSM3D));
            // Switching to the list leaves the map, so the next select counts as a new opening.
            Start.select(main.get(), R.id.nav_list);
            // When left is 3 the activity is rebuilt, so the next toasts show that the count
            // survives a restart.
            if (left == 3) { // the uses are counted across starts
                main.pause().stop().destroy();
                main = Start.launch();
            }
        }
        View screen = openMap();
        assertNull(map);
        // Start.texts collects the texts under the screen view; the only text must be the no-map
        // string.
        assertEquals(List.of(main.get().getString(R.string.nomap)), Start.texts(screen, new ArrayList<>()));
    }

    @Test
    public void theMapUnlockTheStoreSoldOpensTheMapWithNoCountAtTheNextStart() throws Exception {
        newProcess();
        main = Start.launch();
        IxroRenAR.billingHelper.setPurchased(IxroRenAR.mapSku); // the store sells it
        // Relaunching makes the new activity start with the purchase already made.
        main.pause().stop().destroy();
        main = Start.launch();
        Start.select(main.get(), R.id.nav_map);
        // No toast means this opening used up no free use.
        assertNull(ShadowToast.getTextOfLatestToast());
        assertNotNull(main.get().findViewById(R.id.mapViewOSM3D));
        Start.select(main.get(), R.id.nav_purchases);
        // The purchases entry starts an activity; it is built from the intent the main activity
        // sent.
        Activity iap = Robolectric.buildActivity(MyIAPActivity.class, shadowOf(main.get()).getNextStartedActivity()).setup().get();
        assertEquals(View.VISIBLE, iap.findViewById(R.id.tvMapBought).getVisibility());
        assertEquals(View.GONE, iap.findViewById(R.id.tvPremiumBought).getVisibility());
    }

    /** Device held upright, facing north, then turned to face east (rotation vectors). */
    private static final float[] NORTH = {0.70710677f, 0, 0, 0.70710677f}, EAST = {0.5f, -0.5f, -0.5f, 0.5f};

    @Test
    public void theMapCentresOnTheFixWithItsMarkerAndTurnsWithTheDevice() throws Exception {
        SensorManager sensors = (SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
        // Both sensors are added before launch, so they already exist when the activity starts.
        shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_GYROSCOPE));
        Sensor rotation = ShadowSensor.newInstance(Sensor.TYPE_ROTATION_VECTOR);
        shadowOf(sensors).addSensor(rotation);
        main = Start.launch();
        Start.fix(LAT, LON, 1035);
        openMap();
        TextView location = main.get().findViewById(R.id.map_location);
        // Latitude and longitude are shown rounded to two decimals.
        assertEquals("lat: 45.92 \nlon: 6.87 \naltitude: 1035", location.getText().toString());
        assertEquals(main.get().getColor(R.color.red), location.getCurrentTextColor());
        frameUntil(() -> markers(1).size() == 1);
        MapMarker self = markers(1).get(0);
        Point2D here = map.getLayers().getStyle().toLocal(new Point2D(LON, LAT));
        assertEquals(here.x, self.getMapPos().x, 0.01);
        assertEquals(here.y, self.getMapPos().y, 0.01);
        Point2D centre = onScreen(here.x, here.y);
        assertEquals(240, centre.x, 1);
        assertEquals(400, centre.y, 1);
        tileGridBelowMarker();

        // Two more fixes, 0.001 and 0.002 degrees north, with accuracy 50 and then 5; the text
        // colour follows, orange and then dark green.
        fix(LAT + 0.001, LON, 50);
        assertEquals(main.get().getColor(R.color.orange), location.getCurrentTextColor());
        fix(LAT + 0.002, LON, 5);
        assertEquals(main.get().getColor(R.color.dark_green), location.getCurrentTextColor());
        // The layer holds a new marker object after the move, so waiting for one other than `self`
        // waits for the update.
        frameUntil(() -> markers(1).size() == 1 && markers(1).get(0) != self);
        centre = onScreenLonLat(LON, LAT + 0.002);
        assertEquals(240, centre.x, 1);
        assertEquals(400, centre.y, 1);

        // facing north, a point south of here is below the centre and the cone points up the
        // screen; facing east, that point is to the right and the cone still points up
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(rotation).setValues(NORTH).setTimestamp(1).build());
        // The first fix is now 0.002 degrees south of the latest one, so facing north it must lie
        // below the centre (y above 410, y from the top).
        Point2D south = onScreenLonLat(LON, LAT);
        assertTrue(south.y > 410 && Math.abs(south.x - 240) < 5);
        float[] cone = coneTip();
        // Window y points up; tip[1] > 3·|tip[0]| means the cone points up within about 18
        // degrees, since atan(1/3) ≈ 18.4°.
        assertTrue(cone[1] > 3 * Math.abs(cone[0]));
        // a tile of the tile server lies below the marker, its east edges across the screen
        float[] grid = tileGridBelowMarker();
        // grid[0..1] is the east direction; east running along +x with little slope means north is
        // up.
        assertTrue(grid[0] > 5 * Math.abs(grid[1]));
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(rotation).setValues(EAST).setTimestamp(2).build());
        south = onScreenLonLat(LON, LAT);
        // Facing east, the southern point moves to the right of the centre and stays at its
        // height.
        assertTrue(south.x > 250 && Math.abs(south.y - 400) < 5);
        cone = coneTip();
        assertTrue(cone[1] > 3 * Math.abs(cone[0]));
        // the tile grid turns with the map: its north edges now run across the screen, leftwards
        grid = tileGridBelowMarker();
        // grid[2..3] is the north direction; it now runs toward −x with little slope.
        assertTrue(grid[2] < -5 * Math.abs(grid[3]));
    }

    @Test
    public void thePeaksShowAsMarkersTheCloseOnesClusteredAndATapedLabelShowsPhotos() throws Exception {
        // The try/finally clears the commons property and stops that server even when an assertion
        // fails.
        CommonsApiServer commons = Start.commons();
        try {
            main = Start.launch();
            Start.fix(LAT, LON, 1035);
            openMap();
            map.setZoom(10); // the user zooms out
            frameUntil(() -> markers(2).size() > 2);
            Set<String> peaks = new HashSet<>();
            List<MapMarker> clusters = new ArrayList<>();
            MapMarker montBlanc = null;
            for (MapMarker m : markers(2)) {
                // Cluster markers carry no data; every other peak marker carries a PeakInfo.
                if (m.data == null) {
                    clusters.add(m);
                } else {
                    peaks.add(((PeakInfo) m.data).getName());
                    montBlanc = ((PeakInfo) m.data).getName().equals("Mont Blanc") ? m : montBlanc;
                }
            }
            // Aiguille du Midi and Mont Blanc du Tacul, 2.5 km apart, make one marker with their count
            assertEquals(Set.of("Mont Blanc", "Aiguille Verte", "Dent du Géant", "Grandes Jorasses", "Grand Combin", "Gran Paradiso"), peaks);
            assertEquals(1, clusters.size());
            Bitmap plain = BitmapFactory.decodeResource(main.get().getResources(), R.drawable.cluster);
            // The cluster's image differs from the plain cluster drawable, because the count is
            // drawn into it.
            assertFalse(plain.sameAs(((SpriteStyle) clusters.get(0).getStyle()).image.bitmap));

            tap(onScreen(montBlanc.getMapPos().x, montBlanc.getMapPos().y));
            final MapMarker tapped = montBlanc;
            // The selection is made on a later frame, not on the touch itself.
            frameUntil(() -> renderer.getSelectedItem() == tapped);
            View photos = main.get().findViewById(R.id.photos_on_map);
            // Selecting the marker alone leaves the photos hidden.
            assertEquals(View.GONE, photos.getVisibility());
            // its label shows: a tap on the label shows the peak's photos
            TextureImage card = montBlanc.getStyle().texture;
            float[] label = new float[2];
            frameUntil(() -> {
                for (RecordingGL.Draw draw : gl.draws) {
                    float[] box = box(draw);
                    // The label is taken to be the draw whose window box matches the label
                    // texture's width and height within 1 px; its centre is kept for the next tap.
                    if (Math.abs(box[2] - box[0] - card.width) < 1 && Math.abs(box[3] - box[1] - card.height) < 1) {
                        label[0] = (box[0] + box[2]) / 2;
                        label[1] = (box[1] + box[3]) / 2;
                        return true;
                    }
                }
                return false;
            });
            // The box uses window y from the bottom, while taps use y from the top, so the y is
            // flipped as 800 − y.
            tap(new Point2D(label[0], 800 - label[1]));
            frameUntil(() -> photos.getVisibility() == View.VISIBLE);
        } finally {
            System.clearProperty("mountainpeakar.commons.url");
            commons.stop();
        }
    }

    /**
     * Draws frames until a tile of the tile server (stand-in) shows just below the position
     * marker; returns the directions of the tile's grid there, east then north (window
     * coordinates, y up). The tiles have a dark edge round a lighter square, unlike the plain
     * ground plane.
     */
    private float[] tileGridBelowMarker() throws InterruptedException {
        float[] grid = new float[4];
        frameUntil(() -> {
            // Probes window y 360 (y up), which is 440 from the top, 40 px below the marker at the
            // centre; hit[0] is the draw index and hit[1..3] are its triangle's vertex indices.
            int[] hit = gl.triangleAt(240, 800 - 440);
            int[] image = hit == null ? null : gl.images.get(gl.draws.get(hit[0]).texture);
            // image[0] is the side length and the pixels start at index 1; with a side of 4 the
            // centre pixel is at 1 + 16/2 + 4/2 = 11, and a corner equal to the centre means plain
            // ground, not a tile.
            if (image == null || image[1] == image[1 + image[0] * image[0] / 2 + image[0] / 2])
                return false;
            // a tile's mesh cell is two triangles: (sw, se, nw), then (se, ne, nw)
            float[] xy = gl.draws.get(hit[0]).xy;
            boolean first = hit[1] % 6 == 0;
            // Cell vertices come in sixes, so an index divisible by 6 starts a cell's first
            // triangle. There east is se−sw and north is nw−sw; in the second triangle east is
            // ne−nw and north is ne−se.
            int[] ends = first ? new int[]{hit[1], hit[2], hit[1], hit[3]} : new int[]{hit[3], hit[2], hit[1], hit[2]};
            for (int i = 0; i < 4; i++)
                grid[i] = xy[2 * ends[i / 2 * 2 + 1] + i % 2] - xy[2 * ends[i / 2 * 2] + i % 2];
            return true;
        });
        return grid;
    }

    @Test
    public void theSkyStandsOnTheHorizon() throws Exception {
        main = Start.launch();
        Start.fix(LAT, LON, 1035);
        openMap();
        Set<Integer> skies = new HashSet<>();
        for (int picture : new int[]{R.drawable.sky_on, R.drawable.sky_off}) {
            Bitmap bitmap = BitmapFactory.decodeResource(main.get().getResources(), picture);
            ByteBuffer pixels = ByteBuffer.allocate(bitmap.getByteCount());
            bitmap.copyPixelsToBuffer(pixels);
            // The first pixel of each sky picture is read as an int and later matched against the
            // first pixel of each recorded texture.
            skies.add(pixels.getInt(0));
        }
        float[] sky = new float[4];
        frameUntil(() -> {
            for (RecordingGL.Draw d : gl.draws)
                if (gl.images.containsKey(d.texture) && skies.contains(gl.images.get(d.texture)[1])) {
                    System.arraycopy(box(d), 0, sky, 0, 4);
                    return true;
                }
            return false;
        });
        // across the screen up to its top, from a little below the horizon (far ahead on the ground)
        assertEquals(List.of(0f, 480f, 800f), List.of(sky[0], sky[2], sky[3]));
        // A point 5 degrees north lies far ahead, close to the horizon; 800 minus its y gives
        // window y from the bottom.
        float horizon = 800 - (float) onScreenLonLat(LON, LAT + 5).y;
        // The sky's bottom lies below that horizon but above the middle of the screen (400).
        assertTrue(sky[1] + " " + horizon, sky[1] < horizon && sky[1] > 400);
    }

    @Test
    public void aDoubleTapZoomsInAndATwoFingerTapZoomsOut() throws Exception {
        main = Start.launch();
        openMap();
        float zoom = renderer.getZoom();
        long t = SystemClock.uptimeMillis();
        // Two taps 150 ms apart at the same point make a double tap, which raises the zoom by one.
        for (long down : new long[]{t, t + 150}) {
            map.onTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, 240, 600, 0));
            map.onTouchEvent(MotionEvent.obtain(down, down + 50, MotionEvent.ACTION_UP, 240, 600, 0));
        }
        assertEquals(zoom + 1, renderer.getZoom(), 0.01);

        t += 1000;
        MotionEvent.PointerProperties[] fingers = {new MotionEvent.PointerProperties(), new MotionEvent.PointerProperties()};
        MotionEvent.PointerCoords[] at = {new MotionEvent.PointerCoords(), new MotionEvent.PointerCoords()};
        for (int i = 0; i < 2; i++) {
            fingers[i].id = i;
            at[i].x = 200 + 80 * i;
            at[i].y = 600;
        }
        // Pointer index 1 goes into the action bits, so the second finger is the one going down
        // and up.
        int second = 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT;
        map.onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 240, 600, 0));
        // Both fingers are at y 600, at x 200 and 280, and the pointer count is 2.
        map.onTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_POINTER_DOWN | second, 2, fingers, at, 0, 0, 1, 1, 0, 0, 0, 0));
        map.onTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_POINTER_UP | second, 2, fingers, at, 0, 0, 1, 1, 0, 0, 0, 0));
        map.onTouchEvent(MotionEvent.obtain(t, t + 120, MotionEvent.ACTION_UP, 200, 600, 0));
        // A two-finger tap lowers the zoom by one, back to where it started.
        assertEquals(zoom, renderer.getZoom(), 0.01);
    }

    @Test
    public void theDiskCacheKeepsWithinItsSizeDroppingTheOldestTilesFirst() throws Exception {
        File cache = RuntimeEnvironment.getApplication().getDatabasePath("mapcache");
        // The cache folder is seeded with one 3000-byte file whose modified time of 1000 ms makes
        // it the oldest entry.
        File old = new File(cache, "1");
        cache.mkdirs();
        Files.write(old.toPath(), new byte[3000]);
        old.setLastModified(1000);
        main = Start.launch();
        Start.fix(LAT, LON, 1035);
        openMap();
        // The limit is 6000 bytes, so the seeded file fills half of it and new tiles must push it
        // out.
        map.getOptions().setPersistentCacheSize(6000);
        map.setZoom(12); // new tiles are fetched and kept
        // The test passes once the seeded file is gone, at least two files exist and their sizes
        // add up to 6000 bytes or less.
        frameUntil(() -> !old.exists() && cache.list().length > 1
                && Arrays.stream(cache.listFiles()).mapToLong(File::length).sum() <= 6000);
    }

    /** The window rectangle a draw covers: left, bottom, right, top. */
    private static float[] box(RecordingGL.Draw draw) {
        // The extremes start inverted, so the first vertex sets all four; a draw with no vertices
        // returns them unchanged.
        float[] box = {Float.MAX_VALUE, Float.MAX_VALUE, -Float.MAX_VALUE, -Float.MAX_VALUE};
        for (int v = 0; v < draw.vertexCount(); v++) {
            box[0] = Math.min(box[0], draw.xy[2 * v]);
            box[1] = Math.min(box[1], draw.xy[2 * v + 1]);
            box[2] = Math.max(box[2], draw.xy[2 * v]);
            box[3] = Math.max(box[3], draw.xy[2 * v + 1]);
        }
        return box;
    }

    /**
     * The mean of the heading cone's rim points, from its centre (window coordinates, y up); the
     * fan's last point only closes it.
     */
    private float[] coneTip() throws InterruptedException {
        float[] tip = new float[2];
        // frameUntil draws nothing when its condition already holds, so this frame makes sure the
        // draws show the latest sensor event.
        renderer.onDrawFrame(gl.gl);
        frameUntil(() -> {
            // Draws are scanned from the newest, so the last triangle fan drawn is the one
            // measured.
            for (int i = gl.draws.size() - 1; i >= 0; i--) {
                RecordingGL.Draw fan = gl.draws.get(i);
                if (fan.mode != GL10.GL_TRIANGLE_FAN)
                    continue;
                int n = 0;
                tip[0] = tip[1] = 0;
                // Vertex 0 is the fan's centre and is skipped, as is any rim point that equals it;
                // the result is divided by max(n, 1) and accepted only when n > 0.
                for (int v = 1; v < fan.vertexCount() - 1; v++)
                    if (fan.xy[2 * v] != fan.xy[0] || fan.xy[2 * v + 1] != fan.xy[1]) {
                        tip[0] += fan.xy[2 * v] - fan.xy[0];
                        tip[1] += fan.xy[2 * v + 1] - fan.xy[1];
                        n++;
                    }
                tip[0] /= Math.max(n, 1);
                tip[1] /= Math.max(n, 1);
                return n > 0;
            }
            return false;
        });
        return tip;
    }
}
