/*
 * Chooses and builds the map's renderer and its projection from the view settings. The constructor
 * asks initRenderer for the configured renderer type, and if that fails it asks again with type 0,
 * which always succeeds. Projections take the layers' style, or a default style when there is
 * none.
 */
package app.stereo;

import core.MapView;
import spatial.DefaultStyle;
import spatial.SpatialRef;
import app.projection.MercatorProjection;
import app.projection.Projection;
import app.projection.SphericalProjection;
import config.MapConfig;

public class RendererFactory {
	private MapRenderer renderer;
	private final MapView map;

	public RendererFactory(final MapView map) {
		this.map = map;

		// Type 1 needs the HTC or LG stereo API. Without either, initRenderer returns false and
		// leaves renderer unset, so this retry with type 0 gives a MapRenderer3D.
		if (!initRenderer(map.settings.getProjectionType(), map.settings.getRendererType())) {
			initRenderer(map.settings.getProjectionType(), 0);
		}
	}
	
	public Projection createProjection(final int projectionType) {
		final SpatialRef spatialRef = map.layers.getStyle();
		return newProjection(projectionType, spatialRef == null ? new DefaultStyle() : spatialRef);
	}

	public Projection newProjection(final int projectionType, final SpatialRef sref) {
		// Only type 1 gives a spherical projection. Any other value, including an unknown one,
		// falls through to Mercator.
		switch (projectionType) {
		case 1:
			return new SphericalProjection();
		}

		return new MercatorProjection(sref, map.settings);
	}

	public MapRenderer getRenderer() {
		return renderer;
	}

	public MapConfig getMapConfig() {
		return renderer.getProjection().getProjection();
	}

	public boolean initRenderer(final int projectionType, final int rendererType) {
		// The projection is built before the stereo check, so a failed stereo attempt still
		// creates one that is then discarded.
		final Projection projection = createProjection(projectionType);

		switch (rendererType) {
		case 1:
			if (!StereoMapRenderer.isHtc3dAvailable() && !StereoMapRenderer.isLgReal3dAvailable()) {
				return false;
			}

			renderer = new StereoMapRenderer(map, projection);
			break;

		default:
			renderer = new MapRenderer3D(map, projection);
		}

		return true;
	}
}
