package r3;

import android.view.MotionEvent;

import app.stereo.MapRenderer3D;
import core.MapView;
import geo.cache.Polygons;
import geometry.Point3;
import geometry.Vector3;
import input.TouchHandler;

/**
 * The usual map gestures: a tap picks, a long press picks again, one finger drags the map and
 * flings it on release, two fingers pinch to zoom and twist to turn. Where the settings ask for
 * them, a double tap zooms in one level and a tap with two fingers zooms out one level, both
 * about the centre. The layers' touch handlers see each touch first.
 */
public class DefaultTouchGestures implements TouchGestures {
    /**
     * Pixels a lone finger may move before the touch counts as a drag. It is also how far the
     * pinch span may change while a two-finger tap is still possible.
     */
    private static final float SLOP = 10f;
    /**
     * Pixels allowed between the two taps of a double tap.
     */
    private static final float DOUBLE_TAP_SLOP = 100f;
    /**
     * Milliseconds of pressing after which a release reselects instead of selecting.
     */
    private static final long LONG_PRESS = 500;
    /** The most time between a tap and the next for a double tap, and for a two-finger tap. */
    private static final long TAP_TIMEOUT = 300;

    private final MapRenderer3D renderer;
    private final MapView map;
    /**
     * When false, every touch is passed on unhandled and the layers' handlers are not asked
     * either.
     */
    private volatile boolean started = true;
    private boolean moved, twoFingerTap;
    private float lastX, lastY, lastSpan, lastAngle, downSpan, tapX, tapY;
    /**
     * Half of Long.MIN_VALUE lies far in the past, yet getDownTime() - tapTime cannot overflow, so
     * no double tap can follow it.
     */
    private long tapTime = Long.MIN_VALUE / 2;

    public DefaultTouchGestures(MapRenderer3D renderer, MapView map) {
        this.renderer = renderer;
        this.map = map;
    }

    @Override
    public boolean handle(MotionEvent event) {
        // Returning false lets the view treat the touch as not taken.
        if (!started)
            return false;
        // The first handler that takes the touch ends it here, and lastX and lastY keep the last
        // touch this class handled.
        for (TouchHandler handler : map.touchHandlers) {
            if (handler.onTouch(event))
                return true;
        }
        float x = event.getX(), y = event.getY();
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // lastX and lastY are set below from this down, so the slop counts from where the
                // finger landed.
                moved = false;
                break;
            case MotionEvent.ACTION_POINTER_DOWN:
                // A second finger ends any tap, so the release starts a fling rather than
                // selecting or zooming in.
                moved = true;
                // Only exactly two fingers can make a two-finger tap, and a third finger's down
                // clears it.
                twoFingerTap = event.getPointerCount() == 2;
                // Span and angle come from pointers 0 and 1.
                lastSpan = downSpan = span(event);
                lastAngle = angle(event);
                break;
            case MotionEvent.ACTION_POINTER_UP:
                // The time counts from the first finger's down to this finger's lift.
                if (twoFingerTap && event.getEventTime() - event.getDownTime() < TAP_TIMEOUT && map.settings.isDualClickZoomOut())
                    renderer.setZoom(renderer.getZoom() - 1, 0);
                twoFingerTap = false;
                // Returns before lastX and lastY are updated, so they keep their last values.
                return true;
            case MotionEvent.ACTION_MOVE:
                if (event.getPointerCount() > 1) {
                    float span = span(event), angle = angle(event);
                    // Once the span leaves downSpan by more than SLOP, the tap is off for the rest
                    // of the gesture.
                    twoFingerTap &= Math.abs(span - downSpan) <= SLOP;
                    // The zoom changes by log2 of the span ratio: spreading from 100 to 200 px
                    // zooms in one level, and 200 to 100 px zooms out one.
                    renderer.setZoom(renderer.getZoom() + (float) (Math.log(span / lastSpan) / Math.log(2)), 0);
                    // The azimuth turns by the change of the pointer angle, in degrees.
                    renderer.setAzimuth(renderer.getAzimuth() + (angle - lastAngle), 0);
                    lastSpan = span;
                    lastAngle = angle;
                } else if (moved || Math.abs(x - lastX) > SLOP || Math.abs(y - lastY) > SLOP) {
                    // Once moved, every later move drags, however small.
                    moved = true;
                    // The drag runs from the last handled position to this one.
                    drag(lastX, lastY, x, y);
                } else {
                    // lastX and lastY are left alone, so the slop keeps counting from the down
                    // point.
                    return true;
                }
                break;
            case MotionEvent.ACTION_UP:
                // A double tap needs this down within TAP_TIMEOUT of the previous tap's release,
                // and within DOUBLE_TAP_SLOP px of it.
                boolean doubleTap = !moved && event.getDownTime() - tapTime < TAP_TIMEOUT
                        && Math.hypot(x - tapX, y - tapY) < DOUBLE_TAP_SLOP && map.settings.isDoubleClickZoomIn();
                // The press length is measured at release: under LONG_PRESS a tap selects, at or
                // above it the tap reselects.
                if (moved)
                    renderer.startFling();
                else if (doubleTap)
                    renderer.setZoom(renderer.getZoom() + 1, 0);
                else if (event.getEventTime() - event.getDownTime() < LONG_PRESS)
                    renderer.selectAt(x, y);
                else
                    renderer.reselectAt(x, y);
                // a tap may begin a double tap; a double tap begins none
                tapTime = moved || doubleTap ? Long.MIN_VALUE / 2 : event.getEventTime();
                // The position is kept even after a drag, but tapTime then rules out a double tap.
                tapX = x;
                tapY = y;
                break;
            default:
                return true;
        }
        // These values serve the next move's drag and its slop check.
        lastX = x;
        lastY = y;
        return true;
    }

    /** Moves the camera so the ground point under (fromX, fromY) comes under (toX, toY). */
    private void drag(float fromX, float fromY, float toX, float toY) {
        Point3 from = renderer.screenToWorld(fromX, fromY, false);
        Point3 to = renderer.screenToWorld(toX, toY, false);
        // When either point misses the ground, this step is dropped. The next move then drags from
        // this position, because lastX and lastY still advance.
        if (from == null || to == null)
            return;
        // Eye, target and up all take the same transform, so the view keeps its tilt and heading.
        double[] move = renderer.getProjection().getProjection().computeMove(to, from, 1);
        Point3 eye = Polygons.transformPoint(renderer.getCameraPosition(), move);
        Point3 target = Polygons.transformPoint(renderer.getTarget(), move);
        Vector3 up = Polygons.transformVector(renderer.getCameraUp(), move);
        renderer.setCameraState(eye.x, eye.y, eye.z, target.x, target.y, target.z, up.x, up.y, up.z, false, false, false);
    }

    /**
     * Pixel distance between the first two pointers, called only with at least two.
     */
    private static float span(MotionEvent event) {
        return (float) Math.hypot(event.getX(1) - event.getX(0), event.getY(1) - event.getY(0));
    }

    /** In degrees. */
    private static float angle(MotionEvent event) {
        // Angle of the line from pointer 0 to pointer 1, from -180 to 180, in screen axes with y
        // growing downward.
        return (float) Math.toDegrees(Math.atan2(event.getY(1) - event.getY(0), event.getX(1) - event.getX(0)));
    }

    @Override
    public void reset() {
        // Only the drag flag is cleared; the pinch values and the last tap time are kept.
        moved = false;
    }

    @Override
    public void start() {
        started = true;
    }

    @Override
    public void pause() {
        started = false;
    }
}
