/*
 * Runs a low-priority background thread that keeps one pending due time per layer and, when
 * entries fall due, works out the part of the map the camera sees and asks each due, enabled,
 * in-range layer to request its elements for that view. scheduleIn, requestStop and markStarted
 * share pending, stopped and started with run under this object's lock. Each batch reads the host
 * settings, prepares the monitor with the due layers, dispatches them, then asks the host to
 * redraw. The visible bounds are reused while the hit points stay equal and are reset when the
 * projection object changes.
 */
package scheduler;

import core.CameraState;
import core.MapView;
import core.Viewport;

import geometry.BoundingBox;
import geometry.Point3;
import geometry.Vector3;

import monitor.UpdateMonitor;

import app.projection.Projection;
import app.stereo.MapRenderer;

import geo.cache.Matrix2;

import map.layer.BaseLayer;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

public class WakeupDispatcher extends Thread {
    /**
     * dueTime is absolute milliseconds; scheduleIn only ever moves it earlier.
     */
    private static class PendingEntry {
        final BaseLayer<?> task;
        long dueTime;

        PendingEntry(BaseLayer<?> task, long dueTime) {
            this.task = task;
            this.dueTime = dueTime;
        }
    }

    private MapRenderer host;
    private UpdateMonitor monitor;
    private CameraState cameraState;
    private Projection projection;
    private float aspectRatio;
    private volatile boolean stopped;
    private volatile boolean started;
    private List<PendingEntry> pending = new LinkedList<PendingEntry>();
    /**
     * lastHits and lastVisibility hold the hit points and bounds of the last computeVisibility
     * call; both are reset together on a projection change.
     */
    private List<Point3> lastHits = new ArrayList<Point3>();
    private BoundingBox lastVisibility = new BoundingBox(0.0, 0.0, 0.0, 0.0);

    public WakeupDispatcher(MapRenderer host, MapView data) {
        this.host = host;
        this.monitor = data.elementMonitor;
        setPriority(Thread.MIN_PRIORITY);
        start();
    }

    private BoundingBox computeVisibility() {
        double[] matrix = new double[16];
        // matrix receives the inverse of the view-projection matrix, mapping clip-space corners
        // back to points.
        Matrix2.invert(matrix, 0, cameraState.viewProjectionMatrix, 0);
        List<Point3> hits = new ArrayList<Point3>(12);
        // unproject both ends of each of the 12 edges of the slightly widened clip cube
        // and keep the points where the edges meet the projection
        for (int i = 0; i < 12; i++) {
            // Each i names one cube edge: axis is 0, 1 or 2 for i in 0-3, 4-7 and 8-11, off0 is a
            // corner with the axis bit clear and off1 sets that bit. For example i=1 gives axis 0,
            // off0 2 and off1 3, and i=9 gives axis 2, off0 1 and off1 5. A set bit picks the
            // negative coordinate.
            int axis = (i >> 2) & 0x3;
            int off0 = ((i & 1) << ((4 - axis) >> 2)) | ((i & 2) << ((5 - axis) >> 2));
            int off1 = off0 | (1 << axis);
            double[] scratch = new double[8];
            scratch[4] = ((off0 & 1) == 0) ? 1.100000023841858 : -1.100000023841858;
            scratch[5] = ((off0 & 2) == 0) ? 1.100000023841858 : -1.100000023841858;
            scratch[6] = ((off0 & 4) == 0) ? 1.0 : -1.0;
            scratch[7] = 1;
            // multiplyMV reads the corner from scratch[4..7] and writes the result to
            // scratch[0..3]; dividing by scratch[3] turns it into a point.
            Matrix2.multiplyMV(scratch, 0, matrix, 0, scratch, 4);
            Point3 a = new Point3(scratch[0] / scratch[3], scratch[1] / scratch[3], scratch[2] / scratch[3]);
            scratch[4] = ((off1 & 1) == 0) ? 1.100000023841858 : -1.100000023841858;
            scratch[5] = ((off1 & 2) == 0) ? 1.100000023841858 : -1.100000023841858;
            scratch[6] = ((off1 & 4) == 0) ? 1.0 : -1.0;
            scratch[7] = 1;
            Matrix2.multiplyMV(scratch, 0, matrix, 0, scratch, 4);
            Point3 b = new Point3(scratch[0] / scratch[3], scratch[1] / scratch[3], scratch[2] / scratch[3]);
            Vector3 direction = new Vector3(a, b);
            // Factors outside 0 to 1 are skipped below, keeping only hits between the two corners;
            // an edge may add several hits or none.
            double[] factors = projection.intersectRay(a, direction, true);
            for (int j = 0; j < factors.length; j++) {
                if (factors[j] < 0 || factors[j] > 1) {
                    continue;
                }
                hits.add(new Point3(a.x + direction.x * factors[j],
                                    a.y + direction.y * factors[j],
                                    a.z + direction.z * factors[j]));
            }
        }
        // When the hits equal those of the previous call, computeBounds is skipped and the cached
        // box returned.
        if (hits.equals(lastHits)) {
            return lastVisibility;
        }
        lastVisibility = projection.computeBounds(hits.toArray(new Point3[hits.size()]));
        lastHits = hits;
        return lastVisibility;
    }

    private void dispatchDue(List<BaseLayer<?>> due) {
        BoundingBox visibleBounds = computeVisibility();
        // One Viewport is shared by all due layers of this batch.
        Viewport context = new Viewport(visibleBounds, cameraState, projection.getProjection());
        for (BaseLayer<?> layer : due) {
            if (!layer.isEnabled() || !layer.isInRange(cameraState.zoom)) {
                continue;
            }
            layer.requestElements(context);
        }
    }

    private boolean refreshSettings() {
        Projection previous = projection;
        host.setLocked(true);
        try {
            // All three values are read in one locked section, and finally unlocks the host even
            // when a read throws.
            aspectRatio = host.getAspectRatio();
            cameraState = host.getCameraState();
            projection = host.getProjection();
        } finally {
            host.setLocked(false);
        }
        if (projection != previous) {
            // Hits and bounds from the old projection are discarded so computeVisibility cannot
            // reuse them.
            lastHits = new ArrayList<Point3>();
            lastVisibility = new BoundingBox(0.0, 0.0, 0.0, 0.0);
        }
        // Returns true only for a non-zero aspect ratio. The run loop then skips the batch, and the
        // due layers are already removed.
        return aspectRatio != 0;
    }

    public void scheduleIn(BaseLayer<?> task, int delayInMilliseconds) {
        // The due time is taken before the lock. Tasks are matched by identity and an existing
        // entry keeps the earlier time: an entry due in 500 ms moves to 100 ms on a 100 ms
        // request, while a 900 ms request changes nothing. Calls before markStarted are dropped.
        long wakeupTime = System.currentTimeMillis() + delayInMilliseconds;
        synchronized (this) {
            if (!started) {
                return;
            }
            for (PendingEntry entry : pending) {
                if (entry.task != task) {
                    continue;
                }
                entry.dueTime = Math.min(entry.dueTime, wakeupTime);
                notify();
                return;
            }
            pending.add(new PendingEntry(task, wakeupTime));
            notify();
        }
    }

    public void requestStop() {
        synchronized (this) {
            stopped = true;
            notify();
        }
    }

    public boolean isIdle() {
        synchronized (this) {
            // Entries are removed as they fall due, before their batch runs, so this is true while
            // the last batch is still dispatching.
            return pending.isEmpty();
        }
    }

    public void stopAndRelease() {
        try {
            // join returns only once run has exited, which needs requestStop first; when
            // interrupted, the references are kept.
            join();
        } catch (InterruptedException e) {
            return;
        }
        this.host = null;
        this.monitor = null;
    }

    public void markStarted() {
        synchronized (this) {
            started = true;
            notify();
        }
    }

    @Override
    public void run() {
        // Reused across passes and cleared at the start of each.
        List<BaseLayer<?>> due = new ArrayList<BaseLayer<?>>();
        while (!stopped) {
            long referenceTime = System.currentTimeMillis();
            long nextWakeup = Long.MAX_VALUE;
            due.clear();
            synchronized (this) {
                Iterator<PendingEntry> iterator = pending.iterator();
                while (iterator.hasNext()) {
                    PendingEntry entry = iterator.next();
                    // Entries due within 1 ms are taken; for the rest nextWakeup keeps the
                    // shortest remaining delay, so entries 200 and 700 ms ahead give a wait of 200
                    // ms.
                    if (entry.dueTime <= referenceTime + 1) {
                        due.add(entry.task);
                        iterator.remove();
                        continue;
                    }
                    nextWakeup = Math.min(nextWakeup, entry.dueTime - referenceTime);
                }
            }
            if (!due.isEmpty()) {
                if (!refreshSettings()) {
                    continue;
                }
                monitor.prepare(due);
                dispatchDue(due);
                host.invalidate();
                continue;
            }
            synchronized (this) {
                try {
                    if (stopped) break;
                    // an entry added since the check above notified before this wait
                    if (!pending.isEmpty() && nextWakeup == Long.MAX_VALUE) continue;
                    // nextWakeup is a relative delay of at least 2 ms here; a wait of 0 lasts
                    // until notify, and interrupts are ignored.
                    wait(nextWakeup == Long.MAX_VALUE ? 0 : nextWakeup);
                } catch (InterruptedException e) {
                }
            }
        }
    }
}
