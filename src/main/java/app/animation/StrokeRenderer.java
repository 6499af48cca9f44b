package app.animation;

import core.CameraState;
import geometry.Point3;
import core.TextureImage;
import geometry.Vector3;

import labels.Label;
import labels.LabelData;
import labels.Path;

import geo.cache.Matrix2;
import geo.cache.VertexBuffer;

import config.MapConfig;

import styles.Style;
import styles.SymbolStyle;

import java.util.List;

/**
 * Builds screen-space vertex and texture coordinates for labels, either as one quad or split along
 * path segments. Uses shared scratch arrays, so calls must not overlap; only draw is synchronized.
 * setState must be called before drawing.
 */
public class StrokeRenderer {

	private CameraState state;

	// transformation matrices
	private final double[] rotationMatrix = new double[16];
	private final double[] modelMatrix = new double[16];

	// array used for transformation calculations
	private final double[] vertex = new double[4];
	private final double[] projected = new double[16];
	private final double[] corners = new double[16];

	private final MapConfig mapConfig;
	
	// quad vertex coordinates (normalized to (-0.5, -0.5, 0.0) - (0.5, 0.5, 0.0))
	private static final double[] QUAD_VERTICES = new double[] {
		-0.5, -0.5, 0, 1,
		+0.5, -0.5, 0, 1,
		+0.5, +0.5, 0, 1,
		-0.5, +0.5, 0, 1
	};

	// texture coordinates (matching quad vertex order)
	private final static float[] TEXCOORDS = new float[] {
		0.0f, 0.0f,
		1.0f, 0.0f,
		1.0f, 1.0f,
		0.0f, 1.0f
	};

	public StrokeRenderer(MapConfig mapConfig) {
		this.mapConfig = mapConfig;
	}

	/* find segment of path that is nearest to specified point
	 */
	private static int nearestSegment(Point3 p, List<Path.Segment> segments) {
		int bestSegment = 0;
		float bestDist = Float.MAX_VALUE;
		for(int i = 0; i < segments.size(); i++) {
			Path.Segment p2 = segments.get(i);
			Vector3 d0 = new Vector3(p2.endX - p2.startX, p2.endY - p2.startY, p2.endZ - p2.startZ);
			Vector3 d1 = new Vector3(p.x - p2.startX, p.y - p2.startY, p.z - p2.startZ);
			double dot = Vector3.dot(d1, d0);
			// only segments onto which the point projects
			if(dot >= 0 && dot <= d0.length() * d0.length()) {
				// Score is 1 - cos of the angle between the segment and the vector to the point,
				// so 0 means the point lies on the segment's line. A point sitting exactly on
				// x1,y1,z1 gives d1 length 0 and a NaN score, which never wins.
				float dist = 1.0f - (float) (dot / d0.length() / d1.length());
				if(dist < bestDist) {
					// new best segment found
					bestSegment = i;
					bestDist = dist;
				}
			}
		}
		// Returns 0 when no segment qualifies, including for an empty list.
		return bestSegment;
	}

	private static int unpackChannel(Label.LabelIcon shape, int i, boolean rtl) {
		int[] channels = shape.getColumns();
		if(channels == null) {
			return 0;
		}
		if(rtl) {
			// In mirrored mode columns are read from the right end, so index 0 maps to the last
			// column.
			i = channels.length - i - 1;
		}
		if(i >= 0 && i < channels.length) {
			// Each entry packs two 16-bit values: the low half is used for normal order, the high
			// half for mirrored order.
			return (rtl ? (channels[i] >> 16) : channels[i]) & 0xffff;
		}
		return 0;
	}

	/* render labels along a path, segment by segment
	 * - the label continues on the next segment only when the angle between the two segments
	 *   is below ~30 degrees (cos(angle) = dot(d1.norm, d2.norm) >= 0.866). The break point is
	 *   taken from the icon's column data near the bend.
	 */
	private boolean drawAlongPath(Label.LabelIcon s, SymbolStyle si, Point3 labelPos, float angle, List<Path.Segment> segments, VertexBuffer vbuf, TextureImage ti, VertexBuffer buf) {
		// Walks backwards from the label position by the part of the icon before the anchor, so
		// the icon starts behind the label and ends past it.
		Point3 lastP = labelPos;
		int segment = nearestSegment(labelPos, segments);
		Point3 lastP0 = new Point3(segments.get(segment).startX, segments.get(segment).startY, segments.get(segment).startZ);
		double segmentLen = new Vector3(labelPos, lastP0).length();
		// amount of distance to go back from the label position
		double offset = (1 - si.anchorX) * s.width / this.state.scale / 2;
		while (offset > segmentLen) {
			segment--;
			if (segment < 0){
				// The icon would start before the first segment, so it is not drawn.
				return false;
			}
			Point3 p1 = new Point3(segments.get(segment).startX, segments.get(segment).startY, segments.get(segment).startZ);
			offset -= segmentLen;
			segmentLen = new Vector3(lastP0, p1).length();
			lastP = lastP0;
			lastP0 = p1;
		}
		// compute last point
		double r = offset / segmentLen;
		// Linear step of fraction r from lastP toward lastP0, the earlier segment start.
		Point3 lastPoint = new Point3(lastP.x + r * (lastP0.x - lastP.x), lastP.y + r * (lastP0.y - lastP.y), lastP.z + r * (lastP0.z - lastP.z));

		boolean mirror = false;
		// mirror icon when flipping is enabled and it would otherwise be upside down
		if (si.flip) {
			// Bearing relative to the label angle in the range 0 to 360; between 90 and 270 the
			// text would read upside down.
			float a = (this.state.bearing - angle + 360) % 360;
			if (a > 90 && a < 270)
				mirror = true;
		}

		float texWidth = ti != null ? ti.getTexWidth() : 1.0f;
		float texHeight = ti != null ? ti.getTexHeight() : 1.0f;

		float iconW = s.width;
		float iconH = s.height;

		// icon dimensions translated to the map scale
		float dx = iconW / this.state.scale;
		float dy = iconH / this.state.scale;

		// offset of the baseline across the path, and half the icon height
		float dy0 = -dy * si.anchorY / 2;
		float dy1 = dy / 2;

		// texture coordinates
		float textureBottom = mirror ? -texHeight : 0.0f;
		float textureTop = mirror ? 0.0f : -texHeight;

		float left = 0.0f;
		float sleft = 0;

		while (segment < segments.size()) {
			Path.Segment p1 = segments.get(segment);
			Point3 screenPointTo = new Point3(segments.get(segment).endX, segments.get(segment).endY, segments.get(segment).endZ);
			Vector3 d = new Vector3(p1.endX - p1.startX, p1.endY - p1.startY, p1.endZ - p1.startZ);
			Vector3 d0 = d.normalized();
			Vector3 t0 = Vector3.cross(d0, mapConfig.normalAt(screenPointTo)).normalized();

			// distance remaining for the icon before next arc
			float diff = (float) new Vector3(lastPoint, screenPointTo).length() - left;
			float softEnd = sleft + diff;

			// start offset on the next segment, length of this part and whether it is the last one
			float nextLeft;
			float length;
			boolean last;

			// The rest of the icon does not fit on this segment, so it has to be split at a column
			// and continued on the next one.
			if (softEnd < dx) {

				int i0 = segment + 1;
				if (i0 >= segments.size()) {
					// Running off the last segment drops the whole label, but quads already
					// written for earlier segments stay in the buffers.
					return false;
				}
				Path.Segment p2 = segments.get(i0);
				Vector3 d1 = new Vector3(p2.endX - p2.startX, p2.endY - p2.startY, p2.endZ - p2.startZ).normalized();

				// angle between segments
				float a = (float) Vector3.dot(d0, d1);

				// only bend when angle < ~30deg
				if (a < 0.866) {
					return false;
				}

				// length taken away by the bend
				float bend = (float) (a < 0.9999f ? (1.0f - a) / Math.sqrt(1.0f - a * a) : 0.0) * dy / 2;

				// Picks the icon column at the split point. Example: 20 columns, softEnd - bend
				// equal to half of dx gives column 10.
				int c = unpackChannel(s, (int) (s.columnCount * (softEnd - bend) / dx), mirror);
				if (c > 32) {
					// failed to find empty space in string icon to split label
					return false;
				}

				// split position within the icon
				float split = (c + 0.5f) / s.columnCount * dx;
				// Start offset on the next segment, projecting the split along the new direction
				// plus the baseline offset across the turn.
				nextLeft = split * a + (float) Math.sqrt(Math.min(1, 1.0f - a * a)) * dy0;
				length = split - sleft;
				last = false;
			} else {
				length = dx - sleft;
				nextLeft = 0.0f;
				last = true;
			}

			Point3 start = new Point3(lastPoint.x + d0.x * left + t0.x * dy0,
			        lastPoint.y + d0.y * left + t0.y * dy0,
			        lastPoint.z + d0.z * left + t0.z * dy0);
			Point3 end = new Point3(start.x + d0.x * length, start.y + d0.y * length, start.z + d0.z * length);

			// horizontal texture coordinates of this part
			float u1 = sleft / dx * texWidth;
			float u2 = length / dx * texWidth + u1;
			if (mirror) {
				u1 = texWidth - u1;
				u2 = texWidth - u2;
			}

			// 4 - 3
			// | / |
			// 1 - 2
			for (int k = 0; k < 2; k++) {
				// k = 0 puts the edge at -dy1 across the path and k = 1 at +dy1, filling corners
				// 0/8 and 4/12 in that order.
				double side = (k * 2 - 1) * dy1;
				this.vertex[0] = start.x + t0.x * side;
				this.vertex[1] = start.y + t0.y * side;
				this.vertex[2] = start.z + t0.z * side;
				this.vertex[3] = 1;
				Matrix2.multiplyMV(this.corners, k * 4 + 0, this.state.viewMatrix, 0, this.vertex, 0);

				this.vertex[0] = end.x + t0.x * side;
				this.vertex[1] = end.y + t0.y * side;
				this.vertex[2] = end.z + t0.z * side;
				this.vertex[3] = 1;
				Matrix2.multiplyMV(this.corners, k * 4 + 8, this.state.viewMatrix, 0, this.vertex, 0);
			}

			// Two triangles per part. The texture coordinates below must follow this same vertex
			// order.
			vbuf.addVertex((float) this.corners[4], (float) this.corners[5], (float) this.corners[6]);
			vbuf.addVertex((float) this.corners[12], (float) this.corners[13], (float) this.corners[14]);
			vbuf.addVertex((float) this.corners[8], (float) this.corners[9], (float) this.corners[10]);
			vbuf.addVertex((float) this.corners[4], (float) this.corners[5], (float) this.corners[6]);
			vbuf.addVertex((float) this.corners[8], (float) this.corners[9], (float) this.corners[10]);
			vbuf.addVertex((float) this.corners[0], (float) this.corners[1], (float) this.corners[2]);

			if(ti != null) {
				buf.addTexCoord(u1, textureTop);
				buf.addTexCoord(u2, textureTop);
				buf.addTexCoord(u2, textureBottom);
				buf.addTexCoord(u1, textureTop);
				buf.addTexCoord(u2, textureBottom);
				buf.addTexCoord(u1, textureBottom);
			}

			if (last) {
				break;
			}

			// setup next icon offsets
			sleft += length;
			segment++;
			left = nextLeft;
			lastPoint = screenPointTo;
		}
		return true;
	}

	/*
	 * computes the matrix that transforms the unit symbol quad into screen space;
	 * returns false when the point lies behind the camera.
	 */
	public boolean computeSymbolMatrix(LabelData label, Style s, Point3 ps, double[] pmat, float angle, float w, float h, double[] out) {
		// skip points behind the camera
		if (pmat[8] * (ps.x - this.state.eye.x) + pmat[9] * (ps.y - this.state.eye.y) + pmat[10] * (ps.z - this.state.eye.z) >= 0.0) {
			return false;
		}

		boolean mirror = false;
		// mirror symbol when flipping is enabled and it would otherwise be upside down
		if (s.rotation == 2 && s.flip) {
			float a = (this.state.bearing - label.getPlacement().angle + 360) % 360;
			if (a > 90 && a < 270)
				mirror = true;

			// Turning by 180 degrees keeps a mirrored symbol upright.
			angle = mirror ? angle + 180 : angle;
		}

		float dy = mirror ? -s.anchorY : s.anchorY;

		// scale
		this.modelMatrix[0] = w / this.state.scale;
		this.modelMatrix[1] = 0;
		this.modelMatrix[2] = 0;
		this.modelMatrix[3] = 0;

		this.modelMatrix[4] = 0;
		this.modelMatrix[5] = h / this.state.scale;
		this.modelMatrix[6] = 0;
		this.modelMatrix[7] = 0;

		this.modelMatrix[8] = 0;
		this.modelMatrix[9] = 0;
		this.modelMatrix[10] = 1;
		this.modelMatrix[11] = 0;

		// adjust for anchor point
		this.modelMatrix[12] = (w * s.anchorX * 0.5f + s.offsetX) / this.state.scale;
		// Anchor values run from -1 to 1 across the quad. Example: h 10, anchorY 1, offsetY 0,
		// scale 1 moves the quad up by 5.
		this.modelMatrix[13] = (h * dy * 0.5f + s.offsetY) / this.state.scale;
		this.modelMatrix[14] = 0;
		this.modelMatrix[15] = 1;

		// The angle is inverted before building the rotation.
		angle = -angle;

		if (s.rotation == 0) {
			// Skipping the rotation keeps a zero angle from costing a matrix multiply.
			if (angle != 0.0f) {
				Matrix2.setRotate(this.rotationMatrix, 0, 0, 1, angle);

				// rotationMatrix x modelMatrix -> out
				Matrix2.multiplyMM(out, 0, this.rotationMatrix, 0, this.modelMatrix, 0);
				Matrix2.copy(this.modelMatrix, 0, out, 0);
			}
			Matrix2.multiplyMM(out, 0, this.state.billboard, 0, this.modelMatrix, 0);
			Matrix2.copy(this.modelMatrix, 0, out, 0);

		} else if (s.rotation == 2) {
			Matrix2.setRotate(this.rotationMatrix, 0, 0, 1, angle);

			// rotationMatrix x modelMatrix -> out
			Matrix2.multiplyMM(out, 0, this.rotationMatrix, 0, this.modelMatrix, 0);
			// pmat x out -> modelMatrix
			Matrix2.multiplyMM(this.modelMatrix, 0, pmat, 0, out, 0);

		} else if (s.rotation == 1) {
			// rotate around the view axis so the symbol follows the camera's up vector
			Vector3 sc = this.state.up;
			// Angle of the camera up vector within the pmat plane, in degrees; 57.2957795 converts
			// radians to degrees.
			float rot = 90f - (float) Math.atan2(pmat[4] * sc.x + pmat[5] * sc.y + pmat[6] * sc.z,
			        pmat[0] * sc.x + pmat[1] * sc.y + pmat[2] * sc.z) * 57.2957795f;

			Matrix2.setRotate(this.rotationMatrix, pmat[8], pmat[9], pmat[10], rot + angle);

			// pmat x modelMatrix -> out
			Matrix2.multiplyMM(out, 0, pmat, 0, this.modelMatrix, 0);
			Matrix2.multiplyMM(this.modelMatrix, 0, this.rotationMatrix, 0, out, 0);
		}

		// model-view transformation
		this.modelMatrix[12] += ps.x + s.depthOffset * pmat[8];
		this.modelMatrix[13] += ps.y + s.depthOffset * pmat[9];
		this.modelMatrix[14] += ps.z + s.depthOffset * pmat[10];

		Matrix2.multiplyMM(out, 0, this.state.viewMatrix, 0, this.modelMatrix, 0);
		if (s.rotation == 0) {
			// clear z
			out[6] = 0;
			out[2] = 0;
		}

		return true;
	}

	public synchronized boolean draw(LabelData label, Style s, Point3 ps, double[] pmat, float angle, VertexBuffer vbuf, TextureImage ti,
	        VertexBuffer buf) {

		// skip points behind the camera
		if (pmat[8] * (ps.x - this.state.eye.x) + pmat[9] * (ps.y - this.state.eye.y) + pmat[10] * (ps.z - this.state.eye.z) >= 0.0) {
			return false;
		}

		if (label instanceof Label && ((Label) label).getGeometry() instanceof LabelData.LineGeometry) {
			return drawAlongPath(((Label) label).getPlacement().icon, (SymbolStyle) s, ps, angle, ((LabelData.LineGeometry) ((Label) label).getGeometry()).segments,
			        vbuf, ti, buf);
		}

		float w = label.getPlacement().getWidth();
		float h = label.getPlacement().getHeight();

		// A texture size overrides the label's own size.
		if (ti != null) {
			w = ti.width;
			h = ti.height;
		}

		if(!computeSymbolMatrix(label, s, ps, pmat, angle, w, h, this.projected)) {
			return false;
		}

		// calculate corner coordinates
		for (int i = 0; i < 4; i++) {
			Matrix2.multiplyMV(this.corners, i * 4, this.projected, 0, QUAD_VERTICES, i * 4);
		}

		// rendering two triangles
		// triangle fan from pivot point
		// 4 - 3
		// | / |
		// 1 - 2
		for (int i = 0, i1 = 1, i2 = 2; i < 2; i++, i1++, i2++) {

			// add vertex coordinates
			vbuf.addVertex((float) this.corners[0], (float) this.corners[1], (float) this.corners[2]);
			vbuf.addVertex((float) this.corners[i1 * 4 + 0], (float) this.corners[i1 * 4 + 1], (float) this.corners[i1
			        * 4 + 2]);
			vbuf.addVertex((float) this.corners[i2 * 4 + 0], (float) this.corners[i2 * 4 + 1], (float) this.corners[i2
			        * 4 + 2]);

			if (ti != null) {
				// texture coordinates
				float tx = ti.getTexX();
				float ty = ti.getTexY();
				float tw = ti.getTexWidth();
				float th = ti.getTexHeight();

				buf.addTexCoord(tx + TEXCOORDS[0] * tw, ty + TEXCOORDS[1] * th);
				buf.addTexCoord(tx + TEXCOORDS[i1 * 2 + 0] * tw, ty + TEXCOORDS[i1 * 2 + 1] * th);
				buf.addTexCoord(tx + TEXCOORDS[i2 * 2 + 0] * tw, ty + TEXCOORDS[i2 * 2 + 1] * th);
			}
		}
		return true;
	}

	public void setState(CameraState state) {
		this.state = state;
	}

}
