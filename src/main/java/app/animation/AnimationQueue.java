/*
 * Animates map camera properties over time. Each queued request takes the host's current value as
 * its start, replaces any pending animation of a matching type, and asks the host to redraw. Each
 * later update() call eases every pending animation along an accelerate-decelerate curve and
 * pushes the result to the host through its setters. It then drops animations whose end time has
 * passed. All access to the pending list is synchronized on the list itself, while host setters
 * run on a copy after the lock is released. Types 0 and 1 move the target point, 2 sets azimuth, 3
 * zoom and 4 tilt.
 */
package app.animation;

import geometry.Point3;

import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Interpolator;

import app.stereo.MapRenderer;

import logging.Log2;

import geo.cache.Polygons;

import config.MapConfig;

import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;

/**
 * Concurrent queue of animations
 */
public class AnimationQueue {
    /**
     * Pending animations, holding at most one per matching type group, since each queue call
     * removes matches before adding.
     */
    private final List<Animation> animations = new LinkedList<Animation>();
    private final MapRenderer host;
    private final Interpolator interpolator = new AccelerateDecelerateInterpolator();

    public AnimationQueue(MapRenderer host) {
        this.host = host;
    }

    /**
     * Used by both queue methods and cancel to decide which pending animations a request replaces
     * or removes.
     */
    private boolean typesMatch(int a, int b) {
        if (a == b)
            return true;

        // the two point animation types (0 and 1) replace each other
        if (a == 0 || a == 1)
            if (b == 0 || b == 1)
                return true;

        return false;
    }

    /**
     * Push a float property animation (zoom/rotation/elevation) in the queue.
     *
     * @param duration milliseconds
     */
    public void queueFloat(int type, int duration, float value) {
        // The new animation reads its start from the host now, so a replaced animation still in
        // flight hands over from wherever it last left the property rather than jumping back.
        Animation a = new Animation(type, duration, value);
        synchronized (animations) {
            for (ListIterator<Animation> it = animations.listIterator(); it.hasNext();) {
                Animation other = it.next();
                if (typesMatch(type, other.type)) {
                    // For a match, span over speed works back to about the requested duration,
                    // capped at twice that and floored at 1 ms. For example, 100 to 200 over 300
                    // ms gives speed 1/3 per ms and n ≈ 300. When start equals end the ratio is
                    // 0/0 = NaN, which casts to 0, so the duration becomes 1 ms.
                    float span = a.endValue - a.startValue;
                    float speed = span / duration;
                    float n = (a.endValue - a.startValue) / speed;
                    int newDuration = Math.max(1, Math.min(2 * duration, (int) n));
                    a.extend(newDuration);
                    it.remove();
                }
            }
            animations.add(a);
        }
        // Called outside the lock, so the host is never invoked while the list is held.
        host.invalidate();
    }

    /**
     * Push a point animation (target/camera) in the queue.
     *
     * @param duration milliseconds
     */
    public void queuePoint(int type, int duration, Point3 value) {
        // Read once so distances between start and end points can be measured for the duration
        // recalculation below.
        final MapConfig settings = host.getProjection().getProjection();
        Animation a = new Animation(type, duration, value);
        synchronized (animations) {
            for (ListIterator<Animation> it = animations.listIterator(); it.hasNext();) {
                Animation other = it.next();
                if (typesMatch(type, other.type)) {
                    float distance = (float) settings.distance(a.fromPoint, a.toPoint);
                    float speed = distance / duration;
                    // Same as in queueFloat: distance over speed gives back about the requested
                    // duration, kept between 1 and 2 × duration. A zero distance gives NaN, which
                    // casts to 0 and hence 1 ms.
                    int newDuration = Math.max(1, Math.min(2 * duration, (int) ((float) settings.distance(a.fromPoint, value) / speed)));
                    a.extend(newDuration);
                    it.remove();
                }
            }
            animations.add(a);
        }
        host.invalidate();
    }

    /**
     * Drops all ongoing animations where they are
     */
    public void clear() {
        // Nothing is applied, so every property stays at the last value update() set.
        synchronized (animations) {
            animations.clear();
        }
    }

    /**
     * Force completion of all ongoing animations
     */
    public void flush() {
        // Copy and clear under the lock, then apply each at norm 1 outside it, so every property
        // jumps to its end value and the host setters run without the lock held.
        List<Animation> copy;
        synchronized (animations) {
            copy = new LinkedList<Animation>(animations);
            animations.clear();
        }

        for (Animation a : copy)
            a.apply(1);
    }

    /**
     * Cancel the specified type of animations
     */
    public void cancel(int type) {
        // Removes every pending animation matching type, including the other point type, without
        // touching current values.
        synchronized (animations) {
            for (ListIterator<Animation> it = animations.listIterator(); it.hasNext();) {
                Animation other = it.next();
                if (typesMatch(type, other.type)) {
                    it.remove();
                }
            }
        }
    }

    /**
     * Updates all scheduled animations
     */
    public void update() {
        // One timestamp for the whole pass so all animations advance consistently.
        long curTime = System.currentTimeMillis();
        List<Animation> toUpdate;
        synchronized (animations) {
            if (animations.isEmpty())
                return;

            // The copy is taken before expired ones are removed, so an animation past its end is
            // still applied once more, at norm clamped to 1, landing on its end value.
            toUpdate = new LinkedList<Animation>(animations);
            for (ListIterator<Animation> it = animations.listIterator(); it.hasNext();) {
                Animation a = it.next();
                if (curTime > a.endTime)
                    it.remove();
            }
        }

        for (Animation a : toUpdate) {
            // Linear progress, e.g. start 1000, end 1300, now 1150 gives 0.5, which the
            // accelerate-decelerate curve maps to 0.5. Past the end, norm exceeds 1 and is
            // clamped.
            float norm = (float) (curTime - a.startTime) / (a.endTime - a.startTime);
            float x = interpolator.getInterpolation(Math.min(1, norm));
            a.apply(x);
        }
        host.invalidate();
    }

    /**
     * One property change from a start captured at construction to an end value. Float fields
     * serve types 2 to 4 and point fields types 0 and 1, while the unused pair is left at 0 or
     * null.
     */
    private class Animation {
        public final int type;
        public final long startTime;
        /**
         * Not final so extend can move it, while startTime stays fixed.
         */
        public long endTime;
        public final float startValue;
        public final float endValue;
        public final Point3 fromPoint;
        public final Point3 toPoint;

        public Animation(int type, int duration, float endValue) {
            float current;
            switch (type) {
                case 2:
                    current = host.getAzimuth();
                    // Both angles are folded into [0, 360): e.g. -30 % 360 is -30, then (-30 +
                    // 360) % 360 = 330.
                    current %= 360f;
                    current = (current + 360f) % 360f;
                    endValue %= 360f;
                    endValue = (endValue + 360f) % 360f;

                    // take the shorter side
                    if (Math.abs(endValue - current) > 180f) {
                        // E.g. current 350 and end 10 differ by 340 and end is smaller, so current
                        // becomes -10 and the change runs from -10 to 10 through 0 instead of the
                        // long way round. The start may therefore lie outside [0, 360).
                        if (endValue > current)
                            current += 360f;
                        else
                            current -= 360f;
                    }
                    break;
                case 3:
                    current = host.getZoom();
                    break;
                case 4:
                    current = host.getTilt();
                    break;
                default:
                    Log2.log("AnimationQueue: unsupported animation type " + type);
                    current = 0;
            }

            this.type = type;
            this.startTime = System.currentTimeMillis();
            this.endTime = startTime + duration;
            this.startValue = current;
            this.endValue = endValue;
            this.fromPoint = null;
            this.toPoint = null;
        }

        public Animation(int type, int duration, Point3 endValue) {
            Point3 current;
            switch (type) {
                case 0:
                case 1:
                    current = host.getTarget();
                    break;
                default:
                    Log2.log("AnimationQueue: unsupported animation type " + type);
                    // Unknown types start at the end point, so interpolation has no distance to
                    // cover.
                    current = endValue;
            }

            this.type = type;
            this.startTime = System.currentTimeMillis();
            this.endTime = startTime + duration;
            // Float endpoints are unused by point animations.
            this.startValue = 0;
            this.endValue = 0;
            this.fromPoint = current;
            this.toPoint = endValue;
        }

        public void apply(float norm) {
            switch (type) {
                case 0:
                case 1:
                    Point3 v = interpolatePoint(norm);
                    // The flag tells the host whether this is type 0 rather than type 1, the only
                    // difference between the two point types here.
                    host.moveTo(v.x, v.y, v.z, type == 0);
                    break;
                case 2:
                    host.setAzimuth(interpolateFloat(norm));
                    break;
                case 3:
                    host.setZoom(interpolateFloat(norm));
                    break;
                case 4:
                    host.setTilt(interpolateFloat(norm));
                    break;
            }
        }

        public Point3 interpolatePoint(float x) {
            MapConfig config = host.getProjection().getProjection();
            // The projection computes the offset for fraction x of the move from fromPoint toward
            // toPoint, and Polygons applies that offset to fromPoint.
            double[] offset = config.computeMove(fromPoint, toPoint, x);
            return Polygons.transformPoint(fromPoint, offset);
        }

        public float interpolateFloat(float x) {
            // Linear between the captured endpoints, e.g. start -10, end 10 and x 0.25 give -5.
            return startValue + (endValue - startValue) * x;
        }

        public void extend(int duration) {
            // Measured from the original start time, so the new duration replaces the old one
            // rather than adding to it.
            endTime = startTime + duration;
        }
    }
}
