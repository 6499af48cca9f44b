/*
 * Key for a tile built from an id, a quadtree node, a float offset and a scale; equals and
 * hashCode combine all five fields.
 */
package app.render;

public class TileKey {
	public final long tileId;
	public final QuadTreeNode node;
	public final float offsetX;
	public final float offsetY;
	public final float scale;
	
	/**
	 * Defaults to no offset and a scale of 1.
	 */
	public TileKey(long tileId, QuadTreeNode node) {
		this.tileId = tileId;
		this.node = node;
		this.offsetX = 0.0f;
		this.offsetY = 0.0f;
		this.scale = 1.0f;
	}
	
	public TileKey(long tileId, QuadTreeNode node, float offsetX, float offsetY, float scale) {
		this.tileId = tileId;
		this.node = node;
		this.offsetX = offsetX;
		this.offsetY = offsetY;
		this.scale = scale;
	}
	
	@Override
	public boolean equals(Object obj) {
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		
		final TileKey other = (TileKey) obj;
		
		// Nodes compare with QuadTreeNode.equals, so keys holding distinct but equal nodes match;
		// the floats compare with ==.
		return tileId == other.tileId && node.equals(other.node) && offsetX == other.offsetX && offsetY == other.offsetY && scale == other.scale;
	}
	
	@Override
	public int hashCode() {
		return (int)tileId + 3 * node.hashCode() + 5 * Float.floatToIntBits(offsetX) + 7 * Float.floatToIntBits(offsetY) + 11 * Float.floatToIntBits(scale);
	}
}
