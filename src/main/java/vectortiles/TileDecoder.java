package vectortiles;

import app.render.QuadTreeNode;
import core.TileData;
import geometry.TileRect;

/** Turns the bytes of a vector tile into its layers. */
public interface TileDecoder {
    /** The part subRect (in the source tile's unit square) of the source tile, for node; null if the data is bad. */
    TileLayerData decode(QuadTreeNode source, TileData data, QuadTreeNode node, TileRect subRect);
}
