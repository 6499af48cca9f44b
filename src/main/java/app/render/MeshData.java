package app.render;

import java.nio.FloatBuffer;
import java.nio.ShortBuffer;

/**
 * Holds a tile's key, raw vertex and normal arrays and its texcoord and index buffers; the arrays are
 * stored by reference.
 */
public class MeshData {
	public final TileKey tileKey;
	public final double[] vertices;
	public final float[] normals;
	public final FloatBuffer texCoordBuffer;
	public final ShortBuffer indexBuffer;
	
	public MeshData(TileKey tileKey, double[] vertices, float[] normals, FloatBuffer texCoordBuffer, ShortBuffer indexBuffer) {
		this.tileKey = tileKey;
		this.vertices = vertices;
		this.normals = normals;
		this.texCoordBuffer = texCoordBuffer;
		this.indexBuffer = indexBuffer;
	}
	
}
