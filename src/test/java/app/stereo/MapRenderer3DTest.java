/*
 * Builds a MapView with a MapRenderer3D from RendererFactory, a fade layer over a tile source that
 * records each tile it is asked for and returns a blank 4x4 PNG, and a touchable layer of red,
 * green and blue sprite markers. Setup runs the surface callbacks with a 480x800 viewport, sets
 * zoom 12 and draws until all three markers and more than one tile draw appear. Helpers find a
 * marker in the recorded draws by its vertex colour. The tests check panning, zooming, rotation
 * and tilt, tap picking and dragging, camera state and pause/resume.
 */
package app.stereo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.view.MotionEvent;

import app.render.QuadTreeNode;
import core.Color;
import core.MapView;
import core.TextureImage;
import core.TileData;
import elements.MapItem;
import geometry.Point2D;
import geometry.Point3;
import geometry.Vector3;
import gl.RecordingGL;
import h3.FadeLayer;
import map.layer.TouchableLayer;
import sources.TileSource;
import spatial.DefaultStyle;
import styles.SpriteStyle;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** A map of raster tiles and three markers, drawn by MapRenderer3D into the GL stand-in. */
@RunWith(RobolectricTestRunner.class)
public class MapRenderer3DTest {
    private static final Color RED = new Color(1, 0, 0, 1), GREEN = new Color(0, 1, 0, 1), BLUE = new Color(0, 0, 1, 1);
    private final RecordingGL gl = new RecordingGL();
    private final MapView map = new MapView();
    /**
     * A concurrent set lets the test thread read tile keys while tiles may be fetched on other
     * threads.
     */
    private final Set<String> fetched = ConcurrentHashMap.newKeySet();
    private MapRenderer3D renderer;
    private MapItem east;

    @Before
    public void startMap() {
        map.renderer = renderer = (MapRenderer3D) new RendererFactory(map).getRenderer();
        map.layers.setActiveLayer(new FadeLayer(new TileSource(new DefaultStyle(), 0, 17) {
            @Override
            public TileData fetchTile(QuadTreeNode tile) {
                // Keys have the form level/x/y, so a fetch at zoom 13 starts with "13/".
                fetched.add(tile.level + "/" + tile.x + "/" + tile.y);
                ByteArrayOutputStream png = new ByteArrayOutputStream();
                Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
                return new TileData(png.toByteArray());
            }
        }, 0));
        TouchableLayer markers = new TouchableLayer(map.layers.getStyle());
        // 3 km east and north of (0, 0), in Web Mercator metres
        east = marker(3000, 0, GREEN);
        // Red sits at the origin, green 3000 m east and blue 3000 m north.
        markers.addElements(Arrays.asList(marker(0, 0, RED), east, marker(0, 3000, BLUE)));
        map.layers.addLayer(markers);
        renderer.onSurfaceCreated(gl.gl, null);
        renderer.onSurfaceChanged(gl.gl, 480, 800);
        renderer.setZoom(12, 0);
        frameUntil(() -> at(RED) != null && at(GREEN) != null && at(BLUE) != null && tileDraws() > 1);
    }

    @After
    public void stopMap() {
        renderer.pause();
    }

    private static MapItem marker(double x, double y, Color color) {
        SpriteStyle style = new SpriteStyle();
        // The sprite is drawn with the same 8x8 bitmap for display and for picking, at a size of
        // 24.
        style.image = style.pickImage = new TextureImage(Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888));
        style.width = style.height = 24;
        style.color = color;
        return new MapItem(new Point2D(x, y), style);
    }

    /** Draws frames until the condition holds, for at most 20 seconds. */
    private void frameUntil(BooleanSupplier condition) {
        // Unlike the map screen's version, a frame is drawn before each check and the main looper
        // is not run; after 20 seconds an AssertionError is thrown.
        for (long end = System.currentTimeMillis() + 20000; System.currentTimeMillis() < end; ) {
            renderer.onDrawFrame(gl.gl);
            if (condition.getAsBoolean())
                return;
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                // An interrupted sleep becomes an AssertionError, so callers declare no checked
                // exception.
                throw new AssertionError(e);
            }
        }
        throw new AssertionError("the frame never showed it");
    }

    /** Window position (y from the bottom) of the marker drawn in this colour, or null. */
    private float[] at(Color color) {
        float x = 0, y = 0;
        int n = 0;
        for (RecordingGL.Draw draw : gl.draws)
            for (int i = 0; !draw.indexed && i < draw.vertexCount(); i++)
                if (draw.rgba[4 * i] == color.red && draw.rgba[4 * i + 1] == color.green && draw.rgba[4 * i + 2] == color.blue) {
                    x += draw.xy[2 * i];
                    y += draw.xy[2 * i + 1];
                    n++;
                }
        // Null when no vertex has the colour, so callers must check before indexing.
        return n == 0 ? null : new float[]{x / n, y / n};
    }

    /** Offset of a marker from the red one. */
    private float[] offset(Color color) {
        float[] a = at(RED), b = at(color);
        return a == null || b == null ? null : new float[]{b[0] - a[0], b[1] - a[1]};
    }

    private int tileDraws() {
        int n = 0;
        for (RecordingGL.Draw draw : gl.draws)
            if (draw.indexed && gl.textures.contains(draw.texture))
                n++;
        return n;
    }

    @Test
    public void tilesAndMarkersFollowPanZoomRotationAndTilt() {
        assertTrue(fetched.toString(), fetched.size() > 1);
        // looking straight down with north up: east is to the right and north above, 3 km apart
        float[] e = offset(GREEN), n = offset(BLUE);
        assertEquals(0, e[1], 1);
        assertEquals(0, n[0], 1);
        // Equal distances east and north must give equal pixel offsets.
        assertEquals(e[0], n[1], 1);
        assertTrue(e[0] > 50);

        renderer.setZoom(13, 0);
        // One zoom step doubles the scale, so green's offset must pass 1.9 times its old value,
        // and a level-13 tile must have been fetched.
        frameUntil(() -> offset(GREEN)[0] > 1.9f * e[0] && fetched.stream().anyMatch(t -> t.startsWith("13/")));
        float r = offset(GREEN)[0];

        // heading 90 turns the view from north to west, which puts east below
        renderer.setAzimuth(90, 0);
        // At azimuth 90, green sits straight below red: its x offset is about 0 and its y offset
        // about −r.
        frameUntil(() -> Math.abs(offset(GREEN)[0]) < 1);
        assertEquals(-r, offset(GREEN)[1], 1);

        renderer.setAzimuth(0, 0);
        renderer.setTilt(45, 0);
        // A tilt of 45 foreshortens north, so blue's offset shrinks below 0.9r but stays above
        // zero.
        frameUntil(() -> offset(BLUE)[1] < 0.9f * r && offset(BLUE)[1] > 0);

        float[] green = at(GREEN);
        // The target's x is moved to green's scene x while y and z stay, which brings green to x
        // 240.
        renderer.moveTo(renderer.getProjection().getProjection().toWorld(map.layers.getStyle().toPoint(3000, 0)).x,
                renderer.getTarget().y, renderer.getTarget().z, false);
        frameUntil(() -> at(GREEN)[0] < green[0] - r / 2);
        assertEquals(240, at(GREEN)[0], 1);
        assertTrue(tileDraws() > 0);
    }

    @Test
    public void aTapPicksTheMarkerUnderTheFingerAndADragMovesTheMapWithIt() {
        float[] green = at(GREEN);
        // at() gives y from the bottom, while touches use y from the top, hence 800 − y.
        touch(MotionEvent.ACTION_DOWN, green[0], 800 - green[1]);
        touch(MotionEvent.ACTION_UP, green[0], 800 - green[1]);
        frameUntil(() -> renderer.getSelectedItem() != null);
        assertSame(east, renderer.getSelectedItem());

        // A tap on an empty corner clears the selection.
        touch(MotionEvent.ACTION_DOWN, 40, 40);
        touch(MotionEvent.ACTION_UP, 40, 40);
        frameUntil(() -> renderer.getSelectedItem() == null);

        // the red marker is in the middle (240, 400)
        touch(MotionEvent.ACTION_DOWN, 240, 400);
        // The finger moves +100 in x and 50 up the screen, so red at (240, 400) follows it to
        // window (340, 450), y up.
        touch(MotionEvent.ACTION_MOVE, 340, 350);
        renderer.onDrawFrame(gl.gl);
        assertEquals(340, at(RED)[0], 1);
        assertEquals(450, at(RED)[1], 1);
    }

    @Test
    public void aCameraStateTakenWithItsDistanceKeepsTheZoomLevel() {
        Point3 eye = renderer.getCameraPosition(), target = renderer.getTarget();
        Vector3 up = renderer.getCameraUp();
        // Feeding the current eye, target and up back in keeps the eye's distance, so the zoom
        // stays at 12.
        renderer.setCameraState(eye.x, eye.y, eye.z, target.x, target.y, target.z, up.x, up.y, up.z, false, false, true);
        assertEquals(12, renderer.getZoom(), 0.01);
    }

    private void touch(int action, float x, float y) {
        long now = System.currentTimeMillis();
        // handleTouch returns true while the renderer runs; after pause it returns false, as the
        // pause test checks.
        assertTrue(renderer.handleTouch(MotionEvent.obtain(now, now, action, x, y, 0)));
    }

    @Test
    public void pauseStopsTheSchedulerThreadsAndResumeStartsNewOnes() {
        assertTrue(renderer.isRunning());
        renderer.pause();
        assertFalse(renderer.isRunning());
        assertFalse(renderer.handleTouch(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0)));
        renderer.resume();
        assertTrue(renderer.isRunning());
        // the new tile scheduler takes up a zoom change
        renderer.setZoom(13, 0);
        frameUntil(() -> fetched.stream().anyMatch(t -> t.startsWith("13/")));
    }
}
