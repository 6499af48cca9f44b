package vectortiles;

import map.layer.ItemLayer;
import map.layer.MarkerLayer;

/** The layers decoded from one vector tile. */
public interface TileLayerData {
    /**
     * Layers of items; the marker layers come separately from getMarkerLayers.
     */
    Iterable<ItemLayer<?>> getLayers();

    Iterable<MarkerLayer> getMarkerLayers();
}
