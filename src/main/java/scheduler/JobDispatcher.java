package scheduler;

import core.CameraState;
import core.MapView;

import app.animation.PathPlacer;
import app.projection.Projection;
import app.stereo.MapRenderer;

import labels.LabelData;

import layers.Layer;
import layers.LayerManager;

import map.layer.ItemLayer;
import map.layer.VectorTileLayer;

import styles.Style;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.PriorityQueue;

/**
 * Single low-priority thread that places labels. Runs happen only after markStarted, and several
 * requests made before a run merge into that one run.
 */
public class JobDispatcher extends Thread {
    /** places the labels, recreated when the projection changes */
    private PathPlacer placer;

    /** reference to the map */
    private MapRenderer host;

    /** reference to the layermanager from the map */
    private LayerManager registry;

    /** projection read at the last refresh */
    private Projection projection;

    /** camera state read at the last refresh */
    private CameraState cameraState;

    /** flag which indicates that the dispatcher has been asked to stop */
    private volatile boolean stopped;

    /** the time of the next run, Long.MAX_VALUE when none is due */
    private volatile long nextRunTime = Long.MAX_VALUE;

    /** whether runs may be scheduled */
    private volatile boolean started;

    public JobDispatcher(MapRenderer host, MapView data) {
        this.registry = data.layers;
        this.host = host;
        setPriority(Thread.MIN_PRIORITY);
        // The thread starts right away but stays idle until markStarted lets scheduleIn set a run
        // time.
        start();
    }

    /**
     * Places the labels of all enabled layers in range.
     *
     * @return whether a repaint is needed
     */
    private boolean runDueJobs() {
        // Reads the live camera state, not the cached cameraState, so the zoom check uses the current
        // camera.
        CameraState camera = host.getCameraState();

        boolean repaintRequired = false;

        List<LabelData> itemLabels = new ArrayList<LabelData>();
        for(Layer layer : registry.getLayers()) {
            if(!layer.isEnabled() || !layer.isInRange(camera.zoom)) continue;

            if(layer instanceof ItemLayer) {
                List<LabelData> items = ((ItemLayer) layer).getElements();
                if(items != null) itemLabels.addAll(items);
            } else if(layer instanceof VectorTileLayer)  {
                List<LabelData> strippedLabels = new ArrayList<LabelData>();
                for(ItemLayer sublayer : ((VectorTileLayer) layer).getLayers()) {
                    List<LabelData> items = sublayer.getElements();
                    if(items != null) strippedLabels.addAll(items);
                }
                // Each vector tile layer is placed as its own batch. Labels from all item layers
                // are placed together in one batch at the end.
                repaintRequired = dispatchBatch(strippedLabels) || repaintRequired;
            }
        }
        repaintRequired = dispatchBatch(itemLabels) || repaintRequired;
        return repaintRequired;
    }

    /**
     * Returns true when any label becomes placed or stops being placed. Labels that keep their
     * placement on the first try do not count.
     */
    private boolean dispatchBatch(List<? extends LabelData> locals) {
        boolean repaintNedeed = false;

        // placed labels without a style or with an important style need no new placement
        boolean hasProcessableItems = false;
        // Exits early when every label is already placed with a null or important style, so that
        // case clears and resets nothing.
        for(LabelData local : locals) {
            if (local.getPlacement().placed) {
                Style style = (Style)local.getPlacement().style;
                if(style == null || style.important) continue;
            }
            hasProcessableItems = true;
            break;
        }
        if(!hasProcessableItems) return false;

        // Polls important styles first, then higher priority, then labels already placed. For
        // example, priority 5 comes before priority 3.
        PriorityQueue<LabelData> all = new PriorityQueue<LabelData>(locals.size() + 1,
                new Comparator<LabelData>() {
                    @Override
                    public int compare(LabelData paramA, LabelData paramB) {
                        Style a = (Style)paramA.getPlacement().style;
                        Style b = (Style)paramB.getPlacement().style;
                        int primaryOrder = (b != null && b.important ? 1 : 0) - (a != null && a.important ? 1 : 0);
                        if(primaryOrder != 0) return primaryOrder;
                        int labelDifference = (b != null ? b.priority : 0) - (a != null ? a.priority : 0);
                        if(labelDifference != 0) return labelDifference;
                        int visibilityDifference = (paramB.getPlacement().placed ? 1 : 0) - (paramA.getPlacement().placed ? 1 : 0);
                        if(visibilityDifference != 0) return visibilityDifference;
                        return 0;
                    }
        });

        for(LabelData local : locals) {
            // Labels without a style are never queued, so their placed flag is left unchanged.
            if (local.getPlacement().style != null) all.add(local);
        }
        placer.setModel(cameraState);
        // setModel and clear run before any label is placed, so every batch starts on an empty
        // placer.
        placer.clear();
        while (true) {
            LabelData labelDatum = all.poll();
            if(labelDatum == null) break;
            boolean wasRenderable = labelDatum.getPlacement().placed;

            if(wasRenderable) {
                // A placed label first tries its old spot so it does not move. Only when that
                // fails does it search for the best spot.
                if (placer.place(labelDatum, true)) continue;
            }

            boolean isRenderable = placer.placeBest(labelDatum);
            if(isRenderable || wasRenderable) repaintNedeed = true;
            labelDatum.getPlacement().placed = isRenderable;
        }
        return repaintNedeed;
    }

    /**
     * Stores the current map state to the internal cache.
     */
    private void refreshState() {
        Projection previous = projection;
        // The render lock is held only while cameraState and projection are read, and finally resets
        // it even when a read throws.
        host.setLocked(true);
        try {
            cameraState = host.getCameraState();
            projection = host.getProjection();
        } finally {
            host.setLocked(false);
        }
        if (projection != previous) {
            // The placer is rebuilt only when the Projection object changes, compared by
            // reference.
            placer = new PathPlacer(projection.getProjection());
        }
    }

    public void scheduleIn(Layer layer, int delayInMilliseconds) {
        synchronized (this) {
            if (started) {
                // An earlier time always wins. Requests at 100 ms and then 50 ms give one run at
                // about 50 ms.
                nextRunTime = Math.min(nextRunTime, System.currentTimeMillis() + delayInMilliseconds);
                notify();
            }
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
            return nextRunTime == Long.MAX_VALUE;
        }
    }

    public void stopAndRelease() {
        try {
            // If the join is interrupted, the method returns and keeps its references. Call it
            // after requestStop, or it waits until the thread ends.
            join();
        } catch (InterruptedException e) {
            return;
        }
        this.host = null;
        this.registry = null;
    }

    public void markStarted() {
        synchronized (this) {
            started = true;
            notify();
        }
    }

    @Override
    public void run() {
        while (!stopped) {
            long referenceTime = System.currentTimeMillis();
            long sleepTime = 0;
            boolean shouldRun = false;
            synchronized (this) {
                // The 1 ms slack counts times this close as due, so the loop does not call
                // wait(0), which would mean waiting forever.
                if (nextRunTime <= referenceTime + 1) {
                    nextRunTime = Long.MAX_VALUE;
                    shouldRun = true;
                } else {
                    sleepTime = nextRunTime;
                }
            }
            if (shouldRun) {
                refreshState();
                if (runDueJobs()) {
                    host.invalidate();
                }
                continue;
            }

            synchronized (this) {
                try {
                    if (stopped) break;
                    // a run scheduled since the check above notified before this wait
                    if (nextRunTime != sleepTime) continue;
                    // A wait time of 0 means waiting until notify. The stopped check under the
                    // lock keeps a stop request from being missed.
                    wait(sleepTime == Long.MAX_VALUE ? 0 : (sleepTime - referenceTime));
                } catch (InterruptedException e) {
                    /* ignore */
                }
            }
        }
    }
}
