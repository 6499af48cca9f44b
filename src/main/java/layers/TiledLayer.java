/*
 * Base for layers drawn as tiles. It fixes a minimum, maximum and base zoom at construction and
 * exposes cache flags. Subclasses supply readiness, tile selection and geometry rebuilds. When the
 * map config changes, all geometry is rebuilt and the attached map is asked to redraw.
 */
package layers;

import geo.cache.Metrics;
import core.MapView;
import spatial.SpatialRef;
import app.render.MeshData;
import app.render.QuadTreeNode;
import app.render.TileKey;
import config.MapConfig;

import java.util.List;

public abstract class TiledLayer extends Layer {

	protected boolean usePersistentCache = true;
	protected boolean useSourceCache = false;
	protected int priority = 0;
	
	protected final int minZoom, maxZoom, zoom;
	
	/** zoom multiplied by {@link Metrics#scale} */
	protected final long tileSize;
	
	protected TiledLayer(SpatialRef style, int minZoom, int maxZoom, int zoom) {
		super(style);
		this.minZoom = minZoom;
		this.maxZoom = maxZoom;
		this.zoom = zoom;
		// This is computed once in the constructor; for example, zoom 3 with a scale of 256 gives
		// 768.
		tileSize = zoom * Metrics.scale;
	}
	
	@Override
	public void setTarget(MapConfig config) {
		// The comparison is by identity, so passing the same config again skips the rebuild.
		if(config != target) {
			super.setTarget(config);
			// The null list stands for no specific meshes, as passed on a config change.
			rebuildGeometry(null);
			requestRedraw();
		}
	}
	
	public int getMaxZoom() {
		return maxZoom;
	}

	public int getMinZoom() {
		return minZoom;
	}

	public abstract boolean isReady();

	public boolean usesPersistentCache() {
		return usePersistentCache;
	}

	public boolean usesSourceCache() {
		return useSourceCache;
	}
	
	public abstract boolean updateTiles(QuadTreeNode visibleChunks, List<TileKey> keys);
	
	public abstract void rebuildGeometry(List<MeshData> toUpdate);

	public void requestRedraw() {
		MapView mapView = getMap();
		// When no map is attached, the redraw request is dropped.
		if (mapView != null) {
			mapView.renderer.updateLayer(this);
		}
	}

}
