/*
 * Runs a low-priority background thread that, when a run is due, regroups the tiled layers into
 * terrain builders, picks the quad-tree nodes to fill, hands each layer its meshes and then asks
 * the host to redraw. Other threads call scheduleIn, requestStop and markStarted, which share
 * nextRunTime, stopped and started with run under this object's lock. The remaining fields are
 * touched only by the worker thread, and by stopAndRelease after join. Each run calls
 * refreshGroups, then collectDue, then rebuildResults, so the later two use the builders and layer
 * lists of that refresh. Scheduling is ignored until markStarted.
 */
package scheduler;

import core.CameraState;
import core.MapView;
import core.RenderContext;

import monitor.UpdateMonitor;

import app.animation.TerrainTileBuilder;
import app.projection.Projection;
import app.render.MeshData;
import app.render.QuadTreeNode;
import app.render.TileKey;
import app.stereo.MapRenderer;

import spatial.SpatialRef;

import layers.LayerManager;
import layers.TiledLayer;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.PriorityQueue;

public class BatchDispatcher extends Thread {
    /**
     * Orders nodes by ascending screenError, so poll returns the node with the smallest error
     * first; Float.compare also gives NaN a fixed place.
     */
    private static final Comparator<QuadTreeNode> BY_PRIORITY = new Comparator<QuadTreeNode>() {
        @Override
        public int compare(QuadTreeNode a, QuadTreeNode b) {
            return Float.compare(a.screenError, b.screenError);
        }
    };

    /**
     * Groups tiled layers that share a style reference and zoom range into a single
     * TerrainTileBuilder.
     */
    private static class GroupKey {
        /**
         * Must be non-null, since equals calls its equals method.
         */
        final SpatialRef spatialRef;
        final boolean ready;
        final int minZoom;
        final int maxZoom;

        GroupKey(TiledLayer layer) {
            spatialRef = layer.getStyle();
            ready = layer.isReady();
            minZoom = layer.getMinZoom();
            maxZoom = layer.getMaxZoom();
        }

        @Override
        public boolean equals(Object o) {
            if (o == null) {
                return false;
            }
            if (getClass() != o.getClass()) {
                return false;
            }
            GroupKey other = (GroupKey)o;
            // A change in ready alone makes a new builder with the new ready value.
            return spatialRef.equals(other.spatialRef) && ready == other.ready && minZoom == other.minZoom && maxZoom == other.maxZoom;
        }

        @Override
        public int hashCode() {
            // Fits equals, which also compares minZoom and maxZoom. For example, minZoom 2 and maxZoom 3
            // give 51. Layers with different styles but the same zoom range share one bucket.
            return 24 * minZoom + maxZoom;
        }
    }

    private MapRenderer host;
    private UpdateMonitor monitor;
    private LayerManager registry;
    private RenderContext config;
    private CameraState cameraState;
    private Projection projection;
    /**
     * stopped, nextRunTime and started are written by other threads under this object's lock and
     * read by run; Long.MAX_VALUE in nextRunTime means no run is pending.
     */
    private volatile boolean stopped;
    private volatile long nextRunTime = Long.MAX_VALUE;
    private volatile boolean started;
    /**
     * Meshes built in the last run, keyed by tile; rebuildResults replaces the whole map, so tiles
     * no layer asks for in a run leave the cache.
     */
    private Map<TileKey, MeshData> resultsByKey = new HashMap<TileKey, MeshData>();
    /**
     * Builders of the last refresh, kept so a layer group with an equal GroupKey reuses its
     * builder across runs.
     */
    private Map<GroupKey, TerrainTileBuilder> groupsByKey = new HashMap<GroupKey, TerrainTileBuilder>();
    /**
     * Enabled, in-range layers of each builder for the current run, rebuilt by every
     * refreshGroups.
     */
    private Map<TerrainTileBuilder, List<TiledLayer>> tasksByGroup = new HashMap<TerrainTileBuilder, List<TiledLayer>>();
    /**
     * Layers that are disabled or out of range at the current zoom; each run hands them an empty
     * mesh list.
     */
    private List<TiledLayer> unscheduled = new ArrayList<TiledLayer>();

    public BatchDispatcher(MapRenderer host, MapView data) {
        this.host = host;
        this.monitor = data.tileMonitor;
        this.registry = data.layers;
        this.config = data.settings;
        // The thread starts at once, but scheduleIn drops requests until markStarted, so run only
        // waits; cameraState and projection stay null until the first refreshGroups.
        setPriority(Thread.MIN_PRIORITY);
        start();
    }

    private void rebuildResults(List<QuadTreeNode> source) {
        monitor.reset();
        Map<TiledLayer, List<TileKey>> refs = new HashMap<TiledLayer, List<TileKey>>();
        for (QuadTreeNode node : source) {
            // Nodes whose builder has no layer in this refresh are skipped.
            List<TiledLayer> layers = tasksByGroup.get(node.terrainBuilder);
            if (layers == null) {
                continue;
            }
            for (TiledLayer layer : layers) {
                List<TileKey> working = refs.get(layer);
                if (working == null) {
                    // Each layer gets one list that updateTiles appends to across all nodes; its
                    // capacity is the node count plus one.
                    working = new ArrayList<TileKey>(source.size() + 1);
                    refs.put(layer, working);
                }
                layer.updateTiles(node, working);
            }
        }
        // meshes of the previous run are reused, the rest is built
        Map<TileKey, MeshData> oldCache = resultsByKey;
        Map<TileKey, MeshData> newCache = new HashMap<TileKey, MeshData>();
        for (Map.Entry<TiledLayer, List<TileKey>> entry : refs.entrySet()) {
            TiledLayer layer = entry.getKey();
            List<MeshData> built = new ArrayList<MeshData>(entry.getValue().size() + 1);
            for (TileKey ref : entry.getValue()) {
                // A key found in the previous cache reuses its mesh; only missing keys call
                // buildMesh on the builder of the key's node.
                MeshData bundle = oldCache.get(ref);
                if (bundle == null) {
                    bundle = ref.node.terrainBuilder.buildMesh(ref);
                }
                newCache.put(ref, bundle);
                built.add(bundle);
            }
            layer.rebuildGeometry(built);
        }
        // For example, with tiles A and B cached and this run asking for B and C, B is reused, C
        // is built and A leaves the cache.
        resultsByKey = newCache;
        // Disabled and out-of-range layers get an empty list each run.
        for (TiledLayer layer : unscheduled) {
            layer.rebuildGeometry(new ArrayList<MeshData>());
        }
    }

    private List<QuadTreeNode> collectDue() {
        PriorityQueue<QuadTreeNode> visibleQueue = new PriorityQueue<QuadTreeNode>(128, BY_PRIORITY);
        PriorityQueue<QuadTreeNode> invisibleQueue = new PriorityQueue<QuadTreeNode>(128, BY_PRIORITY);
        // Visible and deferred nodes of every builder go into two queues ordered by BY_PRIORITY.
        for (TerrainTileBuilder group : groupsByKey.values()) {
            ArrayList<QuadTreeNode> immediateByScore = new ArrayList<QuadTreeNode>(64);
            ArrayList<QuadTreeNode> deferredByScore = new ArrayList<QuadTreeNode>(64);
            group.selectTiles(cameraState, immediateByScore, deferredByScore);
            visibleQueue.addAll(immediateByScore);
            invisibleQueue.addAll(deferredByScore);
        }
        List<QuadTreeNode> due = new ArrayList<QuadTreeNode>(visibleQueue.size() + invisibleQueue.size() + 1);
        // Every visible node is taken, however many there are: with 50 visible and 30 deferred
        // nodes the list holds the 50 plus the first 14 deferred, and with 70 visible it holds
        // none of the deferred.
        while (true) {
            QuadTreeNode node = visibleQueue.poll();
            if (node == null) {
                break;
            }
            due.add(node);
        }
        // deferred nodes only fill up the list to 64 entries
        while (due.size() < 64) {
            QuadTreeNode node = invisibleQueue.poll();
            if (node == null) {
                break;
            }
            due.add(node);
        }
        return due;
    }

    private void refreshGroups() {
        Projection previous = projection;
        // The host is locked only while the camera state and projection are read, and finally
        // unlocks it even when a read throws.
        host.setLocked(true);
        try {
            cameraState = host.getCameraState();
            projection = host.getProjection();
        } finally {
            host.setLocked(false);
        }
        // Cached meshes and the builders that made them depend on the projection, so they are
        // dropped whenever the Projection object changes.
        if (projection != previous) {
            resultsByKey.clear();
            groupsByKey.clear();
        }
        List<TiledLayer> layers = registry.getTiledLayers();
        // After a projection change groupsByKey was cleared above, so this map is empty and every
        // group gets a new builder with the new projection.
        Map<GroupKey, TerrainTileBuilder> oldGroups = groupsByKey;
        Map<GroupKey, TerrainTileBuilder> newGroups = new HashMap<GroupKey, TerrainTileBuilder>();
        tasksByGroup.clear();
        unscheduled.clear();
        for (TiledLayer layer : layers) {
            List<TiledLayer> bucket;
            // Disabled or out-of-range layers join unscheduled and get no builder.
            if (!layer.isEnabled() || !layer.isInRange(cameraState.zoom)) {
                bucket = unscheduled;
            } else {
                GroupKey key = new GroupKey(layer);
                // Lookup order is a builder made earlier in this refresh, then one from the last
                // refresh, then a new one; layers with equal keys therefore share one builder and
                // one list.
                TerrainTileBuilder group = newGroups.get(key);
                if (group == null) {
                    group = oldGroups.get(key);
                    if (group == null) {
                        group = new TerrainTileBuilder(registry.getStyle(), key.spatialRef, key.minZoom, key.maxZoom, projection, key.ready, config);
                    }
                    newGroups.put(key, group);
                }
                bucket = tasksByGroup.get(group);
                if (bucket == null) {
                    bucket = new ArrayList<TiledLayer>();
                    tasksByGroup.put(group, bucket);
                }
            }
            bucket.add(layer);
        }
        // Builders whose key matched no layer in this refresh are dropped here.
        groupsByKey = newGroups;
    }

    public void scheduleIn(TiledLayer layer, int delayInMilliseconds) {
        synchronized (this) {
            // Before markStarted the request is dropped. Otherwise the earliest due time wins:
            // with a run due at now+300, a delay of 100 moves it to now+100 and a delay of 500
            // leaves it; notify wakes run to recompute its wait.
            if (started) {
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
            // nextRunTime is reset to Long.MAX_VALUE when a run begins, so this is also true while
            // a run is in progress.
            return nextRunTime == Long.MAX_VALUE;
        }
    }

    public void stopAndRelease() {
        try {
            // join returns only once run has exited, which needs requestStop first; when
            // interrupted, the references are kept and the method returns.
            join();
        } catch (InterruptedException e) {
            return;
        }
        this.host = null;
        this.monitor = null;
        this.registry = null;
        this.config = null;
        resultsByKey.clear();
        groupsByKey.clear();
        tasksByGroup.clear();
        unscheduled.clear();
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
                // A run due within 1 ms counts as due now. Resetting nextRunTime claims it, so
                // scheduleIn calls made during the run set a fresh time.
                if (nextRunTime <= referenceTime + 1) {
                    nextRunTime = Long.MAX_VALUE;
                    shouldRun = true;
                } else {
                    sleepTime = nextRunTime;
                }
            }
            // The three steps run outside the lock so schedulers are not blocked; continue checks
            // again at once in case a run was scheduled meanwhile.
            if (shouldRun) {
                refreshGroups();
                rebuildResults(collectDue());
                host.invalidate();
                continue;
            }
            synchronized (this) {
                try {
                    if (stopped) break;
                    // a run scheduled since the check above notified before this wait
                    if (nextRunTime != sleepTime) continue;
                    // The wait is at least 2 ms, since the due time was more than 1 ms ahead; a
                    // run due 500 ms after referenceTime waits 500 ms. A wait of 0 lasts until
                    // notify. Interrupts are ignored and the loop checks again.
                    wait(sleepTime == Long.MAX_VALUE ? 0 : (sleepTime - referenceTime));
                } catch (InterruptedException e) {
                }
            }
        }
    }
}
