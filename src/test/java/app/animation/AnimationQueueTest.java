/*
 * Checks that an AnimationQueue drives a map renderer. Queued point animations end at the last
 * queued target, and queued float animations reach the matching renderer setters. The renderer is
 * a dynamic proxy that answers fixed camera values and applies moveTo to the shared target field.
 * It logs into calls every call except the getters and invalidate, and the tests compare that log.
 * Each test builds its own queue over the same proxy and calls flush to run what was queued.
 */
package app.animation;

import static org.junit.Assert.assertEquals;

import app.projection.SphericalProjection;
import app.stereo.MapRenderer;
import geometry.Point2D;
import geometry.Point3;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AnimationQueueTest {
    private final SphericalProjection globe = new SphericalProjection();
    /**
     * Not final because the proxy's moveTo handler replaces it, so getTarget then reports the
     * moved position.
     */
    private Point3 target = globe.getProjection().toWorld(new Point2D(0, 0));
    private final List<String> calls = new ArrayList<>();
    /** Answers like MapRenderer3D: heading 10, zoom 3, elevation 60. */
    private final MapRenderer host = (MapRenderer) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[]{MapRenderer.class},
            (proxy, method, args) -> {
                switch (method.getName()) {
                    case "getProjection": return globe;
                    case "getTarget": return target;
                    case "getAzimuth": return 10f;
                    case "getZoom": return 3f;
                    case "getTilt": return 60f;
                    case "moveTo":
                        // The casts assume moveTo passes three boxed doubles; a Float or Integer
                        // argument would fail the cast.
                        target = new Point3((double) args[0], (double) args[1], (double) args[2]);
                        calls.add("moveTo");
                        return null;
                    case "invalidate": return null;
                    default:
                        // Every other method lands here and is logged as its name and first
                        // argument, e.g. "setZoom 12.0".
                        calls.add(method.getName() + " " + args[0]);
                        return null;
                }
            });

    @Test
    public void cameraReachesTheLastQueuedTarget() {
        AnimationQueue queue = new AnimationQueue(host);
        Point3 first = globe.getProjection().toWorld(new Point2D(30, 10));
        Point3 second = globe.getProjection().toWorld(new Point2D(11.39, 47.27));
        queue.queuePoint(1, 300, first);
        queue.queuePoint(0, 300, second);
        queue.flush();
        // A single entry means the two queued moves collapsed into one moveTo call, made toward
        // the second point.
        assertEquals(1, calls.size());
        assertEquals(0, globe.getProjection().distance(target, second), 1e-6);
    }

    @Test
    public void propertyAnimationsDriveTheRendererChannels() {
        AnimationQueue queue = new AnimationQueue(host);
        // The first integer picks the channel: the expected list below shows 2, 3 and 4 reaching
        // the azimuth, zoom and tilt setters in queue order.
        queue.queueFloat(2, 300, 350f);
        queue.queueFloat(3, 300, 12f);
        queue.queueFloat(4, 300, 45f);
        queue.flush();
        // heading, zoom and elevation setters of MapRenderer3D
        assertEquals(List.of("setAzimuth 350.0", "setZoom 12.0", "setTilt 45.0"), calls);
    }
}
