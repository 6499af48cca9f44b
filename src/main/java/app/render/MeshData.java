package app.render;

import java.nio.FloatBuffer;
import java.nio.ShortBuffer;

/**
 * Holds a tile's key, raw vertex and texture arrays and their GPU-ready buffers; the arrays are
 * stored by reference.
 */
public class MeshData {
	public final TileKey tileKey;
	public final double[] vertices;
	public final float[] texCoords;
	public final FloatBuffer vertexBuffer;
	public final ShortBuffer indexBuffer;
	
	public MeshData(TileKey tileKey, double[] vertices, float[] texCoords, FloatBuffer vertexBuffer, ShortBuffer indexBuffer) {
		this.tileKey = tileKey;
		this.vertices = vertices;
		this.texCoords = texCoords;
		this.vertexBuffer = vertexBuffer;
		this.indexBuffer = indexBuffer;
	}
	
}
