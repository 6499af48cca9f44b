package layers;

import core.MapView;
import features.Feature;
import spatial.DefaultStyle;
import spatial.SpatialRef;
import map.layer.MarkerLayer;
import map.layer.BaseLayer;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.locks.ReentrantLock;

/**
 * The Layer Manager responsible for manage all layers in one instance {@link MapView}
 *
 */
public class LayerManager {
	/** Style used when no active layer is set */
	public static final SpatialRef DEFAULT_STYLE = new DefaultStyle();

	/** The map view object */
	private final MapView map;
	/** The current active layer (see {@link #setActiveLayer(Layer)} */
	private Layer activeLayer;
	/** Guards the layer list and the cached snapshots */
	private final ReentrantLock lock = new ReentrantLock();
	private volatile List<Layer> layersSnapshot;
	private volatile List<TiledLayer> tiledLayers;
	private volatile List<MarkerLayer> markerLayers;
	private volatile List<BaseLayer<Feature>> renderers;

	/** An real layer storage */
	private final List<Layer> layers = new LinkedList<>();

	/**
	 * Creates new instance.
	 * @param map The map view object
	 */
	public LayerManager(MapView map) {
		this.map = map;
	}

	/** Clear all caches - they are rebuilt on the next access (see {@link #getLayers()}) */
	private void clearCaches() {
		// The caches are set to null, not rebuilt, so several changes in a row cost only one
		// rebuild on the next read.
		layersSnapshot = null;
		tiledLayers = null;
		markerLayers = null;
		renderers = null;
	}

	/**
	 * Separates layers to several groups, the active layer first.
	 * Each group is stored as an unmodifiable snapshot.
	 */
	private void rebuildCaches() {
		// One extra slot is reserved for the active layer, which goes in front of the added
		// layers.
		List<Layer> l = new ArrayList<>(layers.size() + 1);
		List<TiledLayer> tl = new ArrayList<>(layers.size() + 1);
		List<MarkerLayer> ml = new ArrayList<>(layers.size() + 1);
		List<BaseLayer<Feature>> bl = new ArrayList<>(layers.size() + 1);
		if(activeLayer != null) {
			// The active layer comes first in every snapshot. If it was also added with addLayer,
			// it appears twice.
			l.add(activeLayer);
			if (activeLayer instanceof TiledLayer) {
				tl.add((TiledLayer)activeLayer);
			}
			if (activeLayer instanceof MarkerLayer) {
				ml.add((MarkerLayer)activeLayer);
			}
			if (activeLayer instanceof BaseLayer) {
				bl.add((BaseLayer<Feature>)activeLayer);
			}
		}
		for (Layer layer : layers) {
			l.add(layer);
			if (layer instanceof TiledLayer) {
				tl.add((TiledLayer)layer);
			}
			if (layer instanceof MarkerLayer) {
				ml.add((MarkerLayer)layer);
			}
			if (layer instanceof BaseLayer) {
				bl.add((BaseLayer<Feature>)layer);
			}
		}
		// The snapshots are unmodifiable and are replaced rather than changed, so callers may
		// iterate a returned list without holding the lock.
		layersSnapshot = Collections.unmodifiableList(l);
		tiledLayers = Collections.unmodifiableList(tl);
		markerLayers = Collections.unmodifiableList(ml);
		renderers = Collections.unmodifiableList(bl);
	}

	/**
	 * Adds the layer to the manager and attaches to the map view.
	 * Afterwards a render is requested with the added layer as parameter.
	 * @param layer
	 * @see {@link #getLayers()}
	 */
	public void addLayer(Layer layer) {
		// attach runs before the lock is taken. It calls into the render context, and the lock is
		// not held across that call.
		layer.attach(map);
		lock.lock();
		try {
			layers.add(layer);
			clearCaches();
		} finally {
			lock.unlock();
		}

		map.renderer.updateLayer(layer);
	}

	/**
	 * Returns the snaphot of the layer list.
	 * The snaphot starts with the {@link #getActiveLayer()}, if set,
	 * followed by the layers that were added using {@link #addLayer(Layer)}.
	 * @return The snaphot of the layer list
	 * @see {@link #addLayer(Layer)}
	 */
	public List<Layer> getLayers() {
		lock.lock();
		try {
			if(layersSnapshot == null) {
				rebuildCaches();
			}
			return layersSnapshot;
		} finally {
			lock.unlock();
		}
	}

	/**
	 * Returns the instance of the current active layer (set by {@link #setActiveLayer(Layer)}.
	 * <p>
	 *     Can also get the current active layer style {@link #getStyle()}
	 * </p>
	 * @return The instance of the current active layer
	 * @see {@link #getLayers()}
	 */
	public Layer getActiveLayer() {
		return activeLayer;
	}

	/**
	 * Returns the style of the current {@link #getActiveLayer()} if it was set or the default style {@link #DEFAULT_STYLE} otherwise.
	 * @return The current active layer style or {@link #DEFAULT_STYLE} if not set
	 * @see {@link #addLayer(Layer)}
	 */
	public SpatialRef getStyle() {
		SpatialRef res = DEFAULT_STYLE;
		lock.lock();
		try {
			if(activeLayer != null) {
				res = activeLayer.getStyle();
			}
		} finally {
			lock.unlock();
		}
		return res;
	}
	
	public List<TiledLayer> getTiledLayers() {
		lock.lock();
		try {
			if(tiledLayers == null) {
				rebuildCaches();
			}
			return tiledLayers;
		} finally {
			lock.unlock();
		}
	}

	public void resumeLayers() {
		lock.lock();
		try {
			// The caches are rebuilt here on purpose, so the loop below sees the current layers
			// and not a stale renderers list.
			rebuildCaches();
			for (BaseLayer<Feature> bl : renderers) {
				bl.clearElements();
			}
		} finally {
			lock.unlock();
		}
	}

	public void pauseLayers() {
		lock.lock();
		try {
			rebuildCaches();
			for (BaseLayer<Feature> bl : renderers) {
				bl.onRelease();
			}
		} finally {
			lock.unlock();
		}
	}

	/**
	 * Sets and attaches the main layer. This layer will be rendered as a main layer and will be the main style provider.
	 * @param l The <code>null</code> or the layer that will used as main layer
	 */
	public void setActiveLayer(Layer l) {
		if(l != null) {
			l.attach(map);
		}
		Layer    prev;
		boolean  detach;
		lock.lock();
		try {
			prev = activeLayer;
			activeLayer = l;
			clearCaches();
			// The previous active layer is detached only when it was replaced and is not also in
			// the layer list. A layer that was also added with addLayer stays attached.
			detach = prev != null && l != prev && !layers.contains(prev);
		} finally {
			lock.unlock();
		}
		if(detach) {
			prev.attach(null);
		}
		map.renderer.updateLayer(l);
		// The renderer state is reapplied for the current zoom after the active layer changes,
		// because the main style provider may have changed.
		int zoom = (int) map.renderer.getZoom();
		// reapply the renderer state for the current zoom level
		map.renderer.setZoom(zoom, 0);
	}
}
