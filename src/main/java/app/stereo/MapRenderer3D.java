package app.stereo;

import core.CameraState;
import core.Color;
import core.MapBounds;
import core.MapView;
import core.PerspectiveOffset;
import geometry.Point2D;
import geometry.Point3;
import core.Range;
import core.RenderContext;
import core.TextureImage;
import geometry.TileRect;
import geometry.Vector2;
import geometry.Vector3;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.opengl.GLSurfaceView;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;

import features.Feature;

import layers.Layer;
import layers.LayerManager;
import layers.TiledLayer;

import logging.Log2;

import spatial.SpatialRef;

import h3.FadeLayer;

import app.render.ColorPicker;

import java.nio.FloatBuffer;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.locks.ReentrantLock;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

import app.render2.BillboardRenderer;
import app.render2.ColorMeshRenderer;
import app.render2.FadeLayerRenderer;
import app.render2.GeometryRenderer;
import app.render2.PlacedRenderer;
import app.render2.RenderLayer;
import app.render2.TextureBatchRenderer;
import app.render2.VectorTileLayerRenderer;

import app.projection.Projection;

import scheduler.BatchDispatcher;
import scheduler.JobDispatcher;
import scheduler.WakeupDispatcher;

import app.animation.AnimationQueue;

import config.MapConfig;

import r3.DefaultTouchGestures;
import r3.TouchGestures;

import t3.CaptureCallback;
import mapview.MapListener;
import input.TouchHandler;

import geo.cache.GlTextures;
import geo.cache.MathUtil;
import geo.cache.Matrix2;
import geo.cache.Metrics;
import geo.cache.Polygons;
import geo.cache.VertexBuffer;

import map.layer.BaseLayer;
import map.layer.FlagLayer;
import map.layer.ItemLayer;
import map.layer.MarkerLayer;
import map.layer.TextLayer;
import map.layer.TouchableLayer;
import map.layer.VectorTileLayer;

import app.resource.GlResources;
import app.resource.ResourceLoader;

/**
 * OpenGL ES 1.x renderer for a 3D map view.
 * It owns the camera state, touch handling, layer scheduling and OpenGL resources.
 */
public class MapRenderer3D implements MapRenderer {

	private volatile boolean spinning;
	private Point3 pickedPoint;
	protected GLSurfaceView glView;
	private final ColorPicker pickBuffer = new ColorPicker();

	protected final MapView mapContext;
	/** pending notification to recalculate/redraw the scene */
	protected volatile boolean frameRequested;
	
	/** start time of the current frame */
	protected long frameStartTime;
	/** time for the last frame to be drawn */
	protected int frameTime;
	
	private float baseScale;
	/** current viewport width in pixels */
	protected float viewWidth;
	/** current viewport height in pixels */
	protected float viewHeight;
	/** current viewport width / height ratio*/
	protected float aspectRatio;
	/** near clipping distance of the current projection */
	protected float nearDistance;
	/** far clipping distance of the current projection */
	protected float farDistance;
	/**
	 * If this flag is set, the view matrix needs to be updated in OpenGL
	 */
	protected volatile boolean matrixDirty;
	/**
	 * If this flag is set, the selected item info texture is updated to OpenGL
	 */
	protected volatile boolean selectionDirty;
	/**
	 * Request an update of the screen position of the selected item
	 */
	protected volatile boolean layerDirty;
	/**
	 * Request to reset layer renderers to OpenGL
	 */
	protected volatile boolean layersReset;
	protected volatile TouchHandler activeTouchHandler;

	protected volatile Feature selectedItem;
	protected Feature pendingSelectedItem;
	/** screen coordinates of selected item */
	private Point2D selectedScreenPos;
	private int selectedTexture;
	/** modulation alpha for selected marker */
	protected float selectedAlpha;
	/** image information and bitmap for selected marker */
	protected TextureImage selectedInfo;
	/** fling inertia is active */
	private volatile boolean flinging;
	private GlResources depthCache = new GlResources(1024*1024);
	private ResourceLoader textureCache = new ResourceLoader(1024*1024);
	protected volatile Projection mapModel;
	/** mappings of layers to their renderers in this map instance */
	private Map<Layer,RenderLayer> layerRenderers = new HashMap<Layer,RenderLayer>();

	protected volatile MapConfig coordinateSystem;
	private final LayerManager layerList;
	private FloatBuffer groundVertices;
		
	/** map zoom bounds and range */
	private final MapBounds zoomBounds;
	/** map view settings */
	protected final RenderContext viewSettings;
	private OverlayRenderer overlayRenderer;
	private Bitmap bitmapA;
	private Bitmap bitmapB;
	private Bitmap bitmapC;
	private Bitmap bitmapD;
	/** number of textures loaded since the last rescheduling */
	protected int frameTextureCount;
	// projection matrix
	protected final float[] projectionMatrix = new float[] {
			0, 0, 0, 0,
			0, 0, 0, 0,
			0, 0, 0, -1,
			0, 0, 0, 0 };
	// orthogonal projection matrix for overlays
	protected final float[] overlayMatrix = new float[16];
	protected final float[] modelMatrix = new float[16];
	protected double[] modelMatrixDouble = new double[16];
	protected final float[] viewMatrix = new float[16];

	protected float heading;
	protected float tilt;
	protected float zoomLevel;
	protected float zoomScale;
	protected PerspectiveOffset perspectiveOffset;
	/** snapshot of current camera state */
	protected CameraState cameraState;
	
	/** camera target position */
	protected Point3 cameraTarget;
	/** eye position */
	protected Point3 eyePosition;
	/** camera up vector */
	protected Vector3 cameraUp;
	/** user input handler for touch and sensor events */
	protected final TouchGestures gestureDetector;
	/** animations handler */
	private AnimationQueue animator;
	/** scheduler for base layers */
	private WakeupDispatcher wakeupDispatcher;
	/** scheduler for tiled layers */
	private BatchDispatcher batchDispatcher;
	/** scheduler for item and vector tile layers */
	private JobDispatcher jobDispatcher;
	/** storing movement speed during a fling */
	private float flingVelocity;
	private Point3 flingStart;
	private Point3 flingTarget;
	/** storing rotation speed during a swipe */
	private float rotationVelocity;
	/** display density in dpi */
	protected float dpi = 240f;

	/** callbacks for image capture requests */
	protected List<CaptureCallback> pendingCaptures;
	

	protected ReentrantLock renderLock;
	/** current touch position */
	private final Vector2 touchPosition;
	private volatile boolean selectPending;
	private volatile boolean reselectPending;

	/**
	 * Creates a new map renderer for the given map context and model
	 * @param view the map context with layers, bounds and settings
	 * @param model the map model
	 */
	public MapRenderer3D(MapView view, Projection model) {

		flinging = false;
		reselectPending = false;
		flingVelocity = 0;
		rotationVelocity = 0;
		flingStart = new Point3();
		flingTarget = new Point3();
		pendingCaptures = new LinkedList<CaptureCallback>();
		selectPending = false;
		renderLock = new ReentrantLock();
		perspectiveOffset = null;
		touchPosition = new Vector2();
		
		mapContext = view;
		mapModel = model;
		coordinateSystem = model.getProjection();
		glView = null;

		layerList = view.layers;
		zoomBounds = view.bounds;
		viewSettings = view.settings;

		// create initial viewport
		eyePosition = coordinateSystem.toWorld(new Point2D(0, 0, 1));
		cameraTarget = coordinateSystem.toWorld(new Point2D(0, 0, 0));
		cameraUp = Polygons.transformVector(new Vector3(0, 1, 0), coordinateSystem.getMatrix(eyePosition));
		updateMatrices();

		// input and scheduling
		gestureDetector = new DefaultTouchGestures(this, view);
		animator  = new AnimationQueue(this);
		wakeupDispatcher = new WakeupDispatcher(this, view);
		batchDispatcher = new BatchDispatcher(this, view);
		jobDispatcher = new JobDispatcher(this, view);
	}

	/**
	 * Keeps the camera target inside the map bounds by clamping it in map coordinates, then moving
	 * target, eye and up vector by one shared transform so the view direction and orbit distance
	 * stay the same.
	 */
	private void adjustCameraHeight() {
		Point3 maxTarget = mapModel.snapToTile(cameraTarget);
		TileRect boundsInfo = zoomBounds.getBounds();
		SpatialRef coords = layerList.getStyle();
		// Without bounds the snapped tile position is the only limit on the target.
		if (boundsInfo != null) {
			Point2D local = coordinateSystem.toGeo(cameraTarget);
			Point2D mapPos = coords.toLocal(local);
			Point2D mapTarget = coords.toPoint(
					MathUtil.clamp(mapPos.x, boundsInfo.minX, boundsInfo.maxX),
					MathUtil.clamp(mapPos.y, boundsInfo.minY, boundsInfo.maxY));
			maxTarget = coordinateSystem.toWorld(mapTarget);
		}
		// The move is applied only when clamping or snapping changed the target, so a target
		// already inside the bounds is left exactly as it is.
		if (!maxTarget.equals(cameraTarget)) {
			double[] delta = coordinateSystem.computeMove(cameraTarget, maxTarget, 1);
			cameraTarget = Polygons.transformPoint(cameraTarget, delta);
			eyePosition = Polygons.transformPoint(eyePosition, delta);
			cameraUp = Polygons.transformVector(cameraUp, delta);
		}
	}

	/**
	 * Logs only, and only one error per call, because glGetError returns a single queued error
	 * each time it is read.
	 */
	protected static void checkGlError(GL10 gl) {
		int error = gl.glGetError();
		if (error != GL10.GL_NO_ERROR)
			Log2.log("checkGLError: GLError 0x" + Integer.toHexString(error));
	}

	/**
	 * Builds the perspective matrix for any viewport size, so picking and projecting can use a
	 * size other than the current view. It mirrors the projection part of updateMatrices and the
	 * two must be changed together.
	 */
	private float[] computeProjection(int width, int height) {
		renderLock.lock();
		try {
			float nearDist = getNearDistance();
			float farDist = getFarDistance();
			float aspect = (float) width / height;
			// The half height of the frustum at the near plane grows with the near distance, so
			// the field of view stays fixed whatever the camera height.
			double horAngle = Metrics.SCALE * nearDist;
			double top = horAngle;
			double bottom = -horAngle;
			double left = bottom * aspect;
			double right = top * aspect;
			PerspectiveOffset offset = perspectiveOffset;
			// A perspective offset shifts the whole frustum window without resizing it. For
			// example, a yScale equal to half the height moves the window by one half height of
			// the near plane.
			if (offset != null) {
				double dx = (2 * nearDist * Metrics.SCALE) * offset.xScale / height;
				double dy = (2 * nearDist * Metrics.SCALE) * offset.yScale / height;
				left += dx;
				right += dx;
				bottom += dy;
				top += dy;
			}

			// Column-major OpenGL layout. Element 11 stays -1 so that clip w is minus the
			// eye-space z.
			float[] matrix = new float[] {
				0, 0, 0, 0,
				0, 0, 0, 0,
				0, 0, 0, -1,
				0, 0, 0, 0 };

			double div_right_left = 1.0 / (right - left);
			double div_top_bottom = 1.0 / (top - bottom);
			// The near and far distances must differ, or this division by zero fills the matrix
			// with infinities.
			double div_nearFar = 1.0 / (nearDist - farDist);
			// Same terms as glFrustum: 2n/(r-l), 2n/(t-b), (r+l)/(r-l), (t+b)/(t-b), (f+n)/(n-f)
			// and 2fn/(n-f).
			matrix[(0 * 4) + 0] = (float) (2.0 * nearDist * div_right_left);
			matrix[(1 * 4) + 1] = (float) (2.0 * nearDist * div_top_bottom);
			matrix[(2 * 4) + 0] = (float) ((right + left) * div_right_left);
			matrix[(2 * 4) + 1] = (float) ((top + bottom) * div_top_bottom);
			matrix[(2 * 4) + 2] = (float) ((farDist + nearDist) * div_nearFar);
			matrix[(3 * 4) + 2] = (float) (farDist * nearDist * div_nearFar * 2.0);
			return matrix;
		}
		finally {
			renderLock.unlock();
		}
	}

	/**
	 * Compute and update new values from current camera orientation
	 * @param isAzimuth - update horizontal angle (azimuth, compass direction)
	 * @param isPolar - update vertical angle (polar, tilt)
	 * @param isRadial - update radial distance (zoom level)
	 */
	private void updateAngles(boolean isAzimuth, boolean isPolar, boolean isRadial) {
		
		// Reads the angles back from the camera vectors. Nothing is written until every requested
		// value is computed, and a flag that is false leaves its field untouched.
		renderLock.lock();
		try {
			// get new values from current camera position
			Vector3 direction = new Vector3(eyePosition, cameraTarget);
			float newHeading = heading;
			if (isAzimuth) {
				double[] targetMatrix = coordinateSystem.getMatrix(eyePosition);
				Vector3 east = new Vector3(targetMatrix[0], targetMatrix[1], targetMatrix[2]);
				Vector3 north = new Vector3(targetMatrix[4], targetMatrix[5], targetMatrix[6]);
				// The heading is taken only when the local east and north axes have about unit
				// length. Otherwise the previous heading is kept rather than reading angles from a
				// degenerate frame.
				if (east.length() * north.length() > 0.9999 && east.length() * north.length() < 1.0001) {
					double dot = Vector3.dot(east, cameraUp);
					// 57.29578 converts radians to degrees. The 90 degree shift puts north at
					// heading 0, and negative results are wrapped into the range 0 to 360.
					newHeading = 57.29578f * (float) Math.atan2(Vector3.dot(north, cameraUp), dot) - 90f;
					if (newHeading < 0f)
						newHeading += 360f;
				}
			}

			float newTilt = tilt;
			if (isPolar) {
				double[] targetMatrix = coordinateSystem.getMatrix(cameraTarget);
				Vector3 extrude = new Vector3(targetMatrix[(2 * 4) + 0], targetMatrix[(2 * 4) + 1], targetMatrix[(2 * 4) + 2]);
				// This tighter tolerance applies to the single extrude axis. When the axis is not
				// about unit length, the tilt is left unchanged.
				if (extrude.length() > 0.999999 && extrude.length() < 1.000001) {
					float fwdAngle = (float) Math.atan2(-(Vector3.dot(extrude, direction) / direction.length()), Vector3.dot(extrude, cameraUp));
					// The tilt is measured from the local vertical and never goes below 0.
					newTilt = Math.max(90f - 57.29578f * fwdAngle, 0f);
				}
			}

			float newZoomLevel = zoomLevel;
			float newZoomScale = zoomScale;
			if (isRadial) {
				// The zoom level is log2 of baseScale over the orbit distance, clamped at 0, as
				// setZoom places the eye. For example, a distance of baseScale / 4 gives level 2
				// and scale 4, while any distance at or above baseScale gives level 0.
				newZoomLevel = Math.max((float) Math.log(baseScale / direction.length()) / Metrics.LN2, 0f);
				newZoomScale = (float) Math.pow(2.0, newZoomLevel);
			}

			// apply new values
			if (isAzimuth)
				heading = newHeading;
			if (isPolar)
				tilt = newTilt;
			if (isRadial) {
				zoomLevel = newZoomLevel;
				zoomScale = newZoomScale;
			}
		}
		finally {
			renderLock.unlock();
		}
	}

	private void updateZoomScale() {
		renderLock.lock();
		try {
			// baseScale depends on the viewport size and dpi, so it must be recomputed after every
			// surface size change and before setZoom uses it.
			baseScale = mapModel.getResolution(viewWidth, viewHeight, (int) dpi);
		}
		finally {
			renderLock.unlock();
		}
	}

	/**
	 * Rebuilds the look-at matrix, the projection matrix and the camera snapshot from the current
	 * eye, target and up vector. Callers hold renderLock or run on the GL thread.
	 */
	private void updateMatrices() {
		Matrix2.setLookAt(modelMatrixDouble,
				eyePosition.x, eyePosition.y, eyePosition.z,
				cameraTarget.x, cameraTarget.y, cameraTarget.z,
				cameraUp.x, cameraUp.y, cameraUp.z);
		Matrix2.toFloat(modelMatrix, 0, modelMatrixDouble, 0);

		// The view matrix keeps only the look-at rotation: the translation is cleared from its
		// inverse, which is then inverted back, so that geometry given relative to the eye, like
		// the ground mesh, keeps float precision.
		Matrix2.invert(viewMatrix, 0, modelMatrix, 0);
		viewMatrix[12] = 0;
		viewMatrix[13] = 0;
		viewMatrix[14] = 0;
		Matrix2.invert(viewMatrix, 0, viewMatrix, 0);

		// The min distance feeds nearDistance and the max distance feeds farDistance. Both go
		// into the frustum and the snapshot as near and far.
		nearDistance = getNearDistance();
		farDistance = getFarDistance();
		float nearDist = nearDistance;
		float farDist = farDistance;

		// projection matrix for target
		final float[] matrix = projectionMatrix;
		double border = Metrics.SCALE * nearDist;
		double top = border;
		double bottom = -border;
		double left = bottom * aspectRatio;
		double right = top * aspectRatio;
		PerspectiveOffset offset = perspectiveOffset;
		if (offset != null) {
			double dx = (2 * nearDist * Metrics.SCALE) * offset.xScale / viewHeight;
			double dy = (2 * nearDist * Metrics.SCALE) * offset.yScale / viewHeight;
			left += dx;
			right += dx;
			bottom += dy;
			top += dy;
		}

		final double div_right_left = 1.0 / (right - left);
		final double div_top_bottom = 1.0 / (top - bottom);
		final double div_nearFar = 1.0 / (nearDist - farDist);
		matrix[(0 * 4) + 0] = (float) (2.0 * nearDist * div_right_left);
		matrix[(1 * 4) + 1] = (float) (2.0 * nearDist * div_top_bottom);
		matrix[(2 * 4) + 0] = (float) ((right + left) * div_right_left);
		matrix[(2 * 4) + 1] = (float) ((top + bottom) * div_top_bottom);
		matrix[(2 * 4) + 2] = (float) ((farDist + nearDist) * div_nearFar);
		matrix[(3 * 4) + 2] = (float) (farDist * nearDist * div_nearFar * 2.0);
		
		// A new snapshot is built each time, so readers holding the old one are not changed under
		// them.
		cameraState = new CameraState(eyePosition, cameraTarget, cameraUp,
				modelMatrixDouble, projectionMatrix, heading, tilt, zoomLevel, nearDist, farDist, viewWidth, viewHeight);
	}

	/**
	 * Compute new eye position (camera position) and target orientation
	 * vectors from scratch, corresponding to current angles and camera target
	 */
	private void recalculateOrientation() {
		
		renderLock.lock();
		try {
			Vector3 direction = new Vector3(eyePosition, cameraTarget);
			double orbitRadius = direction.length();

			// determining target orientation (heading and tilt)
			double[] targetMatrix = coordinateSystem.getMatrix(cameraTarget);
			Vector3 targetRight = new Vector3(targetMatrix[0], targetMatrix[1], targetMatrix[2]);
			Vector3 targetUp = new Vector3(targetMatrix[4], targetMatrix[5], targetMatrix[6]);
			Vector3 targetFwd = new Vector3(targetMatrix[(2 * 4) + 0], targetMatrix[(2 * 4) + 1], targetMatrix[(2 * 4) + 2]);
			// A degenerate local frame falls back to the world X and Y axes, so the rotations
			// below still have valid axes.
			if (targetRight.length() * targetUp.length() <= 0.9999 || targetRight.length() * targetUp.length() >= 1.0001) {
				targetRight = new Vector3(1.0, 0.0, 0.0);
				targetUp = new Vector3(0.0, 1.0, 0.0);
			}
			double[] rotateHeading = new double[16];
			// First the local frame is rotated by the heading around the surface normal, then by
			// the tilt around the rotated right axis. Swapping the order changes where the camera
			// ends up.
			Matrix2.setAxisRotation(rotateHeading, -targetFwd.x, -targetFwd.y, -targetFwd.z, heading);
			Vector3 newTargetRight = Polygons.transformVector(targetRight, rotateHeading);
			Vector3 newTargetUp = Polygons.transformVector(targetUp, rotateHeading);
			Vector3 newTargetFwd = Polygons.transformVector(targetFwd, rotateHeading);
			double[] rotateTilt = new double[16];
			Matrix2.setAxisRotation(rotateTilt, -newTargetRight.x, -newTargetRight.y, -newTargetRight.z, tilt);
			Polygons.transformVector(newTargetRight, rotateTilt);
			Vector3 adjTargetUp = Polygons.transformVector(newTargetUp, rotateTilt);
			Vector3 adjTargetFwd = Polygons.transformVector(newTargetFwd, rotateTilt);

			// new camera orientation
			cameraUp = new Vector3(adjTargetUp);
			// The eye is placed at orbitRadius along the tilted forward axis, measured from the
			// target.
			eyePosition = new Point3(cameraTarget.x + adjTargetFwd.x * orbitRadius,
					cameraTarget.y + adjTargetFwd.y * orbitRadius,
					cameraTarget.z + adjTargetFwd.z * orbitRadius);
		}
		finally {
			renderLock.unlock();
		}
	}

	/**
	 * Builds a triangle mesh of the visible ground from the horizon outline, fanned around the
	 * centroid of the outline.
	 */
	private void updateGroundVertices() {

		final Point3 origin = cameraState.eye;
		Point3[] pointList = mapModel.getHorizonPoints(origin);
		
		// make a mesh from the points and the center
		if (pointList.length < 1)
			groundVertices = null;
		else {
			double centerX = 0, centerY = 0, centerZ = 0;
			for (final Point3 model : pointList) {
				centerX += model.x;
				centerY += model.y;
				centerZ += model.z;
			}
			final Point2D cellCenter = new Point2D(
					centerX / pointList.length,
					centerY / pointList.length,
					centerZ / pointList.length);

			VertexBuffer vb = new VertexBuffer();
			// Each triangle is centre, next point, current point. This fixed winding must match
			// the back-face culling set in setDefaultGlState.
			for (int i = 0; i < pointList.length; ++i) {
				final Point3 pt1 = pointList[i];
				final Point3 pt2 = pointList[(i + 1) % pointList.length];
				// Vertices are stored relative to the eye so they can be drawn with the view
				// matrix, whose translation is cleared.
				vb.addVertex((float) (cellCenter.x - origin.x), (float) (cellCenter.y - origin.y), (float) (cellCenter.z - origin.z));
				vb.addVertex((float) (pt2.x - origin.x), (float) (pt2.y - origin.y), (float) (pt2.z - origin.z));
				vb.addVertex((float) (pt1.x - origin.x), (float) (pt1.y - origin.y), (float) (pt1.z - origin.z));
			}
			// getBuffer(0, vb.size()) holds three floats per vertex, which is why drawGroundMask
			// divides the capacity by 3.
			groundVertices = vb.getBuffer(0, vb.size());
		}
	}

	/**
	 * Sets selectedScreenPos to the pixel position of the selected item's anchor, or to null when
	 * the item has no texture, has no placed renderer, or is hidden or off screen.
	 */
	private void updateSelectedPoint(Feature item) {

		// pick the element selection position on the geometry of the currently selected item
		if (item == null) {
			selectedScreenPos = null;
			return;
		}
		if (item.getStyle().texture == null) {
			selectedScreenPos = null;
			return;
		}
		
		RenderLayer gl = layerRenderers.get(item.getLayer());
		if (!(gl instanceof PlacedRenderer)) {
			selectedScreenPos = null;
			return;
		}
		final PlacedRenderer slider = (PlacedRenderer) gl;
		Point3 sel = slider.getAnchor(item, cameraState, pickedPoint);
		if (sel != null) {
			// discard points on the far side of the model
			final Vector3 snapNormal = coordinateSystem.normalAt(sel);
			final double dx = sel.x - cameraState.eye.x, dy = sel.y - cameraState.eye.y, dz = sel.z - cameraState.eye.z;
			// A non-negative dot product means the surface normal at the anchor points away from
			// the eye, so the anchor is on the hidden side of the model.
			if (snapNormal.x * dx + snapNormal.y * dy + snapNormal.z * dz >= 0)
				sel = null;
		}

		// project to pixels
		renderLock.lock();
		try {
			if (sel != null) {
				final int[] viewport = new int[] { 0, 0, (int) viewWidth, (int) viewHeight };
				final double[] screenPos = new double[3];
				Matrix2.project(sel.x, sel.y, sel.z, modelMatrixDouble, 0, projectionMatrix, 0, viewport, 0, screenPos, 0);
				// Only window depths in the range [0, 1) are between the near and far planes.
				// Points outside that range are not shown.
				if (screenPos[2] >= 0 && screenPos[2] < 1) {
					selectedScreenPos = new Point2D(screenPos[0], screenPos[1]);
					return;
				}
			}
			selectedScreenPos = null;
		}
		finally {
			renderLock.unlock();
		}
	}

	/**
	 * Rebuild the currently active layers, and invalidate the frame
	 */
	private void reloadLayers() {
		for (Layer model : layerList.getLayers())
			updateLayer(model);
		invalidate();
	}

	/**
	 * Moves the target to the given point. When dolly is false the up vector travels with the
	 * move. When dolly is true the orientation is rebuilt from the stored heading and tilt.
	 */
	@Override
	public void moveTo(double targetX, double targetY, double targetZ, boolean dolly) {

		renderLock.lock();
		try {
			// move target position
			Point3 newLocation = new Point3(targetX, targetY, targetZ);
			double[] movement = coordinateSystem.computeMove(cameraTarget, newLocation, 1);
			cameraTarget = Polygons.transformPoint(cameraTarget, movement);
			eyePosition = Polygons.transformPoint(eyePosition, movement);
			if (!dolly)
				cameraUp = Polygons.transformVector(cameraUp, movement);
			else
				recalculateOrientation();
			adjustCameraHeight();
			matrixDirty = true;
			reset();
		}
		finally {
			renderLock.unlock();
		}
	}

	@Override
	public Point3 getCameraPosition() {
		return eyePosition;
	}

	/**
	 * Takes a camera set by gestures and records the fling and spin speeds used for inertia after
	 * the gesture ends.
	 */
	@Override
	public void setCameraState(double eyeX, double eyeY, double eyeZ,
			double targetX, double targetY, double targetZ, double upX, double upY, double upZ,
			boolean azimuth, boolean polar, boolean radial) {
		
		// remove any pending animations affecting the camera state
		// (channels: 0 and 1 camera movement, 2 heading, 3 zoom, 4 tilt)
		animator.cancel(0);
		animator.cancel(1);
		if (azimuth)
			animator.cancel(2);
		if (polar)
			animator.cancel(4);
		if (radial)
			animator.cancel(3);

		Point3 target = mapModel.flatten(new Point3(targetX, targetY, targetZ));

		renderLock.lock();
		try {
			// track the movement speed for a fling
			final float dist = (float) coordinateSystem.distance(cameraTarget, target);
			// The speed is 90 percent of the distance moved, capped by its distance to 1E06. The
			// old speed decays by 0.8, and the new one replaces it only when it exceeds a quarter
			// of the decayed value.
			float speed = Math.min(dist, 1E06F - dist) * 0.9f;
			flingVelocity = 0.8f * flingVelocity;
			if (speed > 0.25f * flingVelocity) {
				flingVelocity = speed;
				flingStart = cameraTarget;
				flingTarget = target;
			}
			// The square test means a speed below sqrt(3e8) / zoomScale, about 17320 / zoomScale,
			// stops the fling.
			if (flingVelocity * flingVelocity < (3e8f / (zoomScale * zoomScale)))
				stopFling();

			// store new camera position and target
			eyePosition = new Point3(eyeX, eyeY, eyeZ);
			cameraTarget = new Point3(target);
			cameraUp = new Vector3(upX, upY, upZ).normalized();
			float oldHeading = heading;
			updateAngles(azimuth, polar, radial);
			// The modulo keeps each heading in the range (-360, 360) before subtracting.
			float rotationDelta = (heading % 360f) - (oldHeading % 360f);
			
			// correct for edge-crossing angles
			if (rotationDelta > 180f)
				rotationDelta -= 360f;
			else if (rotationDelta < -180f)
				rotationDelta += 360f;

			// update rotation velocity
			rotationDelta = rotationDelta * 0.7f;
			rotationVelocity *= 0.8f;
			if (Math.abs(rotationDelta) > Math.abs(rotationVelocity))
				rotationVelocity = rotationDelta;
			// A spin slower than 3 degrees per event stops rotation inertia.
			if (rotationVelocity * rotationVelocity < 9)
				stopSpin();
	
			// update camera
			adjustCameraHeight();
			matrixDirty = true;
			reset();
		}
		finally {
			renderLock.unlock();
		}
	}

	@Override
	public void setWatermark(Bitmap image) {
		bitmapA = image;
		OverlayRenderer renderer = overlayRenderer;
		if (renderer != null)
			renderer.setWatermark(image);
		invalidate();
	}

	/**
	 * The delays of 400 ms and 100 ms group repeated camera changes into fewer layer updates.
	 */
	@Override
	public void reset() {
	
		// re-run tasks for all layers
		for (Layer listener : layerList.getLayers()) {
			if (listener instanceof BaseLayer)
				wakeupDispatcher.scheduleIn((BaseLayer) listener, 400);
			if (listener instanceof TiledLayer)
				batchDispatcher.scheduleIn((TiledLayer) listener, 400);
			if (listener instanceof ItemLayer || listener instanceof VectorTileLayer)
				jobDispatcher.scheduleIn(listener, 100);
		}

		// refresh overlay
		MapListener overlay = viewSettings.getOverlay();
		if (overlay != null)
			overlay.onInvalidate();
		invalidate();
	}

	@Override
	public void setTilt(float elevation) {

		// clamp the elevation to the tilt range
		Range range = zoomBounds.getTiltRange();
		// Clamps to the tilt range from the map bounds, then stores it as the internal tilt, which
		// is measured from the vertical (90 minus the value).
		float newElevation = MathUtil.clampFloat(elevation, range.min, range.max);
		
		renderLock.lock();
		try {
			tilt = 90f - newElevation;
			recalculateOrientation();
			matrixDirty = true;
			reset();
		}
		finally {
			renderLock.unlock();
		}
	}

	@Override
	public void updateLayerElements(Layer model) {
		if (selectedItem != null)
			layerDirty = true;
		if (model instanceof ItemLayer || model instanceof VectorTileLayer)
			jobDispatcher.scheduleIn(model, 0);
		invalidate();
	}

	@Override
	public float getZoom() {
		return zoomLevel;
	}

	/**
	 * A positive duration queues an animation on channel 0 for a dolly move or channel 1
	 * otherwise. Any other duration cancels both channels and jumps at once.
	 */
	@Override
	public void flyTo(double sceneX, double sceneY, double sceneZ, int duration, boolean dolly) {

		stopFling();
		stopSpin();
		if (duration > 0)
			animator.queuePoint(dolly ? 0 : 1, duration, new Point3(sceneX, sceneY, sceneZ));
		else {
			animator.cancel(0);
			animator.cancel(1);
			moveTo(sceneX, sceneY, sceneZ, dolly);
		}
	}

	@Override
	public CameraState getCameraState() {
		renderLock.lock();
		try {
			return new CameraState(eyePosition, cameraTarget, cameraUp,
					modelMatrixDouble, projectionMatrix, heading, tilt, zoomLevel, nearDistance, farDistance, viewWidth, viewHeight);
		}
		finally {
			renderLock.unlock();
		}
	}

	@Override
	public void zoomBy(float delta, int duration) {
		// relative to the current zoom level
		setZoom(zoomLevel + delta, duration);
	}

	@Override
	public Point2D projectPoint(double x, double y, double z) {
		// project this point to the current view
		return projectPoint(x, y, z, (int) viewWidth, (int) viewHeight);
	}

	/**
	 * Each true call must be paired with a false call on the same thread. ReentrantLock throws
	 * IllegalMonitorStateException when a thread that does not hold it unlocks it.
	 */
	@Override
	public void setLocked(boolean locked) {
		if (locked)
			renderLock.lock();
		else
			renderLock.unlock();
	}

	@Override
	public void attachView(GLSurfaceView view) {
		glView = view;
	}
	
	@Override
	public void stopFling() {
		// stop fling inertia
		flinging = false;
		renderLock.lock();
		try {
			flingVelocity = 0f;
		}
		finally {
			renderLock.unlock();
		}
	}
	
	@Override
	public Point3 getTarget() {
		return cameraTarget;
	}

	/**
	 * Delivers the waiting captures once no frame is pending and all layer schedulers are idle
	 * @param gl container for the OpenGL ES renderer
	 */
	protected void deliverCaptures(GL10 gl) {
		// Captures are read only when the scene is settled: no frame pending and every scheduler
		// idle.
		if (!frameRequested && wakeupDispatcher.isIdle() && batchDispatcher.isIdle() && jobDispatcher.isIdle()) {
			List<CaptureCallback> completed = null;
			// The whole list is swapped out under its monitor, so callbacks run without holding it
			// and captures added meanwhile wait for a later frame.
			synchronized (pendingCaptures) {
				if (!pendingCaptures.isEmpty()) {
					completed = pendingCaptures;
					pendingCaptures = new LinkedList<CaptureCallback>();
				}
			}
			if (completed != null) {
				final Bitmap capture = GlTextures.readPixels(gl, 0, 0, (int) viewWidth, (int) viewHeight);
				for (final CaptureCallback callback : completed)
					callback.onCapture(capture);
			}
		}
	}

	/**
	 * The order of these checks matters when a layer implements several of these types, because
	 * the first match decides which renderer it gets. Returns null for types without a renderer.
	 */
	protected RenderLayer createLayerRenderer(Layer listener) {

		// initialize a new renderer for this layer
		if (listener instanceof FadeLayer)
			return new FadeLayerRenderer((FadeLayer)listener, coordinateSystem, mapContext.textures, viewSettings);

		if (listener instanceof MarkerLayer)
			return new GeometryRenderer((MarkerLayer)listener, coordinateSystem, depthCache, true);

		if (listener instanceof TouchableLayer)
			return new TextureBatchRenderer((TouchableLayer)listener, coordinateSystem, textureCache);

		if (listener instanceof FlagLayer)
			return new BillboardRenderer((FlagLayer)listener, coordinateSystem);

		if (listener instanceof TextLayer)
			return new ColorMeshRenderer((TextLayer)listener, coordinateSystem);

		if (listener instanceof VectorTileLayer)
			return new VectorTileLayerRenderer((VectorTileLayer)listener, coordinateSystem, depthCache, textureCache);

		Log2.log("MapRenderer3D: unknown layer type " + listener.getClass().getCanonicalName());

		return null;
	}

	/**
	 * Clears the current item selection
	 */
	public void clearSelection() {
		selectedItem = null;
		invalidate();
	}
	
	/**
	 * Handles item selection when doing picking from the touch position.
	 * Updates the currently selected elements to OpenGL and notifies the MapListener
	 * on changes to item selection.
	 * Invoked by onDrawFrame()
	 * @param gl application OpenGL ES 1.0/1.1 object
	 */
	protected void updateSelection(GL10 gl) {
		
		// Runs only when a pick was requested. reselectPending marks a reselect and selectPending marks a
		// first select. Both flags are cleared before any early return.
		if (!selectPending && !reselectPending)
			return;
		
		boolean isReselect = reselectPending;
		selectPending = false;
		reselectPending = false;
		MapListener overlay = viewSettings.getOverlay();
		
		// keep the selection if the pointer (screen coords) is inside the tooltip image rect
		if (pendingSelectedItem != null && selectedScreenPos != null && selectedInfo != null)
			if (touchPosition.x >= selectedScreenPos.x - 0.5f * selectedInfo.width &&
				touchPosition.y >= selectedScreenPos.y &&
				touchPosition.x <= selectedScreenPos.x + 0.5f * selectedInfo.width &&
				touchPosition.y <= selectedScreenPos.y + selectedInfo.height)
			{
				if (overlay != null)
					overlay.onFeatureSelected(pendingSelectedItem, isReselect);
				return;
			}
			
		// query the selected item
		pickBuffer.clear(gl);
		drawPicking(gl);
		renderLock.lock();
		try {
			selectedItem = pendingSelectedItem =
				pickBuffer.pick(gl, (int) touchPosition.x, (int) touchPosition.y);
		}
		finally {
			renderLock.unlock();
		}

		// touchPosition holds y flipped to a bottom origin, so it is flipped back here to the top
		// origin that screenToWorld expects.
		final Point3 pickPoint = screenToWorld(touchPosition.x, viewHeight - touchPosition.y, false);
		if (pendingSelectedItem == null) {
			if (overlay != null && pickPoint != null) {
				Point2D location = coordinateSystem.toGeo(pickPoint);
				location = layerList.getStyle().toLocal(location);
				overlay.onMapMoved(location.x, location.y, isReselect);
			}
			invalidate();
			return;
		}

		pickedPoint = pendingSelectedItem.snapTo(pickPoint);
		TouchHandler overlayItem = pendingSelectedItem.getTouchHandler();
		// Without a handler a first select counts as a change. With a handler the overlay decides.
		boolean selectionChange = !isReselect;
		if (overlay != null) {
			if (overlayItem != null)
				selectionChange = overlay.onReselect(pendingSelectedItem, isReselect);
			if (pickedPoint != null) {
				Point2D location = coordinateSystem.toGeo(pickedPoint);
				location = layerList.getStyle().toLocal(location);
				overlay.onFeatureLongPressed(pendingSelectedItem, location.x, location.y, isReselect);
			}
		}

		// inform the renderer to update positions and textures
		selectedScreenPos = null;
		selectedInfo = null;
		selectedAlpha = 1f;
		if (selectionChange && overlayItem != null) {
			layerDirty = true;
			selectionDirty = true;
		}
		invalidate();
	}

	/**
	 * Draws the overlay renderer images.
	 * Invoked by onDrawFrame()
	 * @param gl application OpenGL ES 1.0/1.1 object
	 */
	protected void drawOverlays(GL10 gl) {
		overlayRenderer.draw(gl, cameraState, (int) viewWidth, (int) viewHeight);
	}

	/**
	 * Nothing to draw here: the overlay renderer draws the watermark in drawOverlays.
	 */
	protected void drawWatermark(GL10 gl) {
	}

	/**
	 * Draws the ground mesh to the depth buffer only
	 * @param gl application OpenGL ES 1.0/1.1 object
	 */
	protected void drawGroundMask(GL10 gl) {
		// Writes only depth, with the color mask off, so later layers with depth testing are
		// hidden behind the ground. The color mask is turned back on before returning.
		if (groundVertices == null)
			return;
		gl.glColorMask(false, false, false, false);
		gl.glDepthMask(true);
		gl.glEnable(GL10.GL_DEPTH_TEST);
		gl.glDisable(GL10.GL_TEXTURE_2D);
		gl.glEnableClientState(GL10.GL_VERTEX_ARRAY);
		gl.glVertexPointer(3, GL10.GL_FLOAT, 0, groundVertices);
		gl.glDisableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
		gl.glDrawArrays(GL10.GL_TRIANGLES, 0, groundVertices.capacity() / 3);
		gl.glColorMask(true, true, true, true);
	}

	/**
	 * Draws the selected marker to screen if any item is selected.
	 * Invoked by onDrawFrame()
	 * @param gl application OpenGL ES 1.0/1.1 object
	 */
	protected void drawSelectedMarker(GL10 gl) {

		// draw the current item marker (if any item selected and viewable)
		Feature item = pendingSelectedItem;
		// Draws the tooltip texture in pixel space with the orthographic overlay matrix. Both
		// matrix stacks are pushed and popped so the 3D matrices survive.
		if (item != null && selectedScreenPos != null && selectedInfo != null && selectedTexture != 0) {
			if (item.getStyle().texture == null)
				return;
			// The color is premultiplied by alpha to match the GL_ONE source blend factor.
			gl.glColor4f(selectedAlpha, selectedAlpha, selectedAlpha, selectedAlpha);
			gl.glBlendFunc(GL10.GL_ONE, GL10.GL_ONE_MINUS_SRC_ALPHA);
			gl.glMatrixMode(GL10.GL_PROJECTION);
			gl.glPushMatrix();
			gl.glLoadMatrixf(overlayMatrix, 0);
			gl.glMatrixMode(GL10.GL_MODELVIEW);
			gl.glPushMatrix();
			gl.glLoadIdentity();
			gl.glTranslatef(0, 0, -2);
			gl.glTranslatef((int) selectedScreenPos.x, (int) (selectedScreenPos.y + 0.5f * selectedInfo.height), -1);
			gl.glScalef(selectedInfo.width, selectedInfo.height, 1.0f);
			GlTextures.drawTexture(gl, selectedTexture, selectedInfo);
			gl.glPopMatrix();
			gl.glMatrixMode(GL10.GL_PROJECTION);
			gl.glPopMatrix();
			gl.glMatrixMode(GL10.GL_MODELVIEW);
		}
	}

	/**
	 * Draws the layer elements and overlays to screen.
	 * Invoked by onDrawFrame()
	 * @param gl application OpenGL ES 1.0/1.1 object
	 */
	protected void drawScene(GL10 gl) {

		// Two passes run over the layers. The BASE pass tests depth without writing it. The
		// OVERLAY pass writes depth. The 2D overlay draws after each pass.
		List<Layer> layers = layerList.getLayers();
		gl.glDisable(GL10.GL_TEXTURE_2D);
		gl.glBindTexture(GL10.GL_TEXTURE_2D, 0);
		gl.glDisableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
		gl.glDepthMask(false);
		gl.glEnable(GL10.GL_DEPTH_TEST);
		
		for (Layer layer : layers) {
			RenderLayer renderer = layerRenderers.get(layer);
			if (renderer != null && layer.isEnabled() &&
					layer.isInRange(cameraState.zoom)) {
				try {
					renderer.draw(gl, cameraState, RenderLayer.RenderPass.BASE);
				}
				catch (final Throwable t) {
					Log2.error("MapRenderer3D: exception while drawing " + layer.getClass().getSimpleName() + ": " + t.getMessage());
					layerRenderers.remove(layer);
				}
			}
		}

		// draw base overlay (2D)
		MapListener overlay = viewSettings.getOverlay();
		if (overlay != null) {
			setOverlayGlState(gl);
			gl.glPushMatrix();
			gl.glLoadMatrixf(modelMatrix, 0);
			overlay.onPreDraw(gl, cameraState.scale);
			gl.glPopMatrix();
			setDefaultGlState(gl);
		}

		gl.glDepthMask(true);
		gl.glEnable(GL10.GL_DEPTH_TEST);
		for (Layer layer : layers) {
			RenderLayer renderer = layerRenderers.get(layer);
			if (renderer != null && layer.isEnabled() &&
					layer.isInRange(cameraState.zoom)) {
				try {
					renderer.draw(gl, cameraState, RenderLayer.RenderPass.OVERLAY);
				}
				catch (final Throwable t) {
					Log2.error("MapRenderer3D: exception while drawing " + layer.getClass().getSimpleName() + ": " + t.getMessage());
					layerRenderers.remove(layer);
				}
			}
		}

		// draw overlay (2D)
		if (overlay != null) {
			setOverlayGlState(gl);
			gl.glPushMatrix();
			gl.glLoadMatrixf(modelMatrix, 0);
			overlay.onDraw(gl, cameraState.scale);
			gl.glPopMatrix();
			setDefaultGlState(gl);
		}
		gl.glDisable(GL10.GL_DEPTH_TEST);
	}
	
	@Override
	public boolean handleTouch(MotionEvent event) {
		// Touches are ignored while the line scheduler is stopped, so gestures do not act on a
		// paused map.
		if (!isRunning())
			return false;
		
		// forward events to the touch handler of the selected item first
		Feature item = selectedItem;
		// The handler of a selected item sees the event first, and only while its tooltip is on
		// screen.
		if (item != null && selectedScreenPos != null) {
			TouchHandler handler = item.getTouchHandler();
			if (handler != null && handler.onTouch(event)) {
				invalidate();
				return true;
			}
		}

		invalidate();
		return gestureDetector.handle(event);
	}

	/**
	 * Draws markers to the picking buffer.
	 * Invoked by updateSelection() when a pick request has been made
	 * @param gl
	 */
	protected void drawPicking(GL10 gl) {

		List<Layer> layers = layerList.getLayers();
		gl.glDisable(GL10.GL_TEXTURE_2D);
		gl.glBindTexture(GL10.GL_TEXTURE_2D, 0);
		gl.glDisableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
		gl.glDepthMask(false);
		gl.glEnable(GL10.GL_DEPTH_TEST);
		
		for (Layer layer : layers) {
			RenderLayer renderer = layerRenderers.get(layer);
			if (renderer != null && layer.isEnabled() &&
					layer.isInRange(cameraState.zoom) && (
							renderer instanceof PlacedRenderer)) {
				try {
					((PlacedRenderer)renderer).draw(gl, cameraState, pickBuffer, RenderLayer.RenderPass.BASE);
				}
				catch (final Throwable t) {
					Log2.error("MapRenderer3D: exception while drawing (picking) " + layer.getClass().getSimpleName() + ": " + t.getMessage());
					layerRenderers.remove(layer);
				}
			}
		}

		gl.glDepthMask(true);
		gl.glEnable(GL10.GL_DEPTH_TEST);
		
		for (Layer layer : layers) {
			RenderLayer renderer = layerRenderers.get(layer);
			if (renderer != null && layer.isEnabled() &&
					layer.isInRange(cameraState.zoom) && (
							renderer instanceof PlacedRenderer)) {
				try {
					((PlacedRenderer)renderer).draw(gl, cameraState, pickBuffer, RenderLayer.RenderPass.OVERLAY);
				}
				catch (final Throwable t) {
					Log2.error("MapRenderer3D: exception while drawing (picking) " + layer.getClass().getSimpleName() + ": " + t.getMessage());
					layerRenderers.remove(layer);
				}
			}
		}
	
		gl.glDisable(GL10.GL_DEPTH_TEST);
	}
	
	@Override
	public void pause() {
		
		// unregister the touch handler
		TouchHandler handler = activeTouchHandler;
		if (handler != null) {
			handler.detach(glView);
			activeTouchHandler = null;
		}
		
		// pause the layer schedulers
		jobDispatcher.requestStop();
		batchDispatcher.requestStop();
		wakeupDispatcher.requestStop();
		
		jobDispatcher.stopAndRelease();
		batchDispatcher.stopAndRelease();
		wakeupDispatcher.stopAndRelease();

		// stop handling gestures
		gestureDetector.pause();
	}

	/**
	 * Computes the far clipping distance for the current camera
	 * @return the far clipping distance
	 */
	public float getFarDistance() {
		// With a perspective offset, the extra downward shift of the frustum is added to the tilt
		// as an angle, so the far distance still covers the shifted view.
		PerspectiveOffset offset = this.perspectiveOffset;
		float rotateFix;
		float dist;
		if (offset == null)
			dist = mapModel.getMaxDistance(
					eyePosition, cameraTarget, tilt, viewSettings.getFieldOfView());
		else {
			rotateFix = (float)Math.atan2(
					2 * (float)Math.max(0.0, offset.yScale) / viewHeight, 1.0) * 57.29578f;
			dist = mapModel.getMaxDistance(
					eyePosition, cameraTarget, tilt + rotateFix, viewSettings.getFieldOfView());
		}
		return dist;
	}

	/**
	 * Requests a pick at the given touch position on the next frame
	 */
	@Override
	public void reselectAt(float x, float y) {
		// The y is stored flipped to a bottom origin, which is the convention of the pick buffer
		// and the tooltip hit test.
		touchPosition.set(x, viewHeight - y);
		reselectPending = true;
		invalidate();
	}

	public float getNearDistance() {
		return mapModel.getMinDistance(
				eyePosition, cameraTarget, tilt);
	}

	@Override
	public void resume() {
		updateMatrices();
		gestureDetector.reset();
		gestureDetector.start();

		// A scheduler thread cannot be restarted after stopAndRelease, so a dead one is replaced
		// with a new instance.
		if (!wakeupDispatcher.isAlive())
			wakeupDispatcher = new WakeupDispatcher(this, mapContext);
		if (!batchDispatcher.isAlive())
			batchDispatcher = new BatchDispatcher(this, mapContext);
		if (!jobDispatcher.isAlive())
			jobDispatcher = new JobDispatcher(this, mapContext);

		// Before the first surface size is known, onSurfaceChanged starts the schedulers: a view of
		// size 0 has no frustum to choose tiles by, so every tile of the deepest level would do.
		if (viewWidth == 0)
			return;
		wakeupDispatcher.markStarted();
		batchDispatcher.markStarted();
		jobDispatcher.markStarted();
		reloadLayers();
		invalidate();
	}

	@Override
	public void selectAt(float x, float y) {
		touchPosition.set(x, viewHeight - y);
		selectPending = true;
		invalidate();
	}

	protected void updateAnimations() {
		animator.update();
	}


	@Override
	public void startFling() {
		// enable fling inertia
		flinging = true;
		invalidate();
	}

	protected void applyInertia() {
		if (!viewSettings.isInertiaEnabled() || !flinging)
			return;
		
		renderLock.lock();
		try {
			// stop when the movement becomes too slow
			if (flingVelocity * flingVelocity < (9e6f / (zoomScale * zoomScale)))
				stopFling();
			else {
				float distance = (float) coordinateSystem.distance(flingStart, flingTarget);
				// The fraction passed is flingVelocity / distance. It becomes infinite or NaN when
				// the fling start and target coincide.
				double[] movement = coordinateSystem.computeMove(flingStart, flingTarget, flingVelocity / distance);
				cameraTarget = Polygons.transformPoint(cameraTarget, movement);
				eyePosition = Polygons.transformPoint(eyePosition, movement);
				cameraUp = Polygons.transformVector(cameraUp, movement);
				adjustCameraHeight();
				matrixDirty = true;
				reset();
				
				// reduce velocity over time
				flingVelocity *= 0.9f;
			}
		}
		finally {
			renderLock.unlock();
		}
	}

	@Override
	public Point3 screenToWorld(double touchX, double touchY, boolean isPicking) {
		// compute collision point with current ground plane
		return pickGround(touchX, touchY, (int) viewWidth, (int) viewHeight, isPicking);
	}

	/**
	 * Applies rotation velocity after change is complete, animating rotation velocity
	 * to create inertia effect. Inertia can be disabled or enabled.
	 * Called by onDrawFrame() when the spinning flag is set.
	 */
	protected void applyRotationInertia() {
		if (viewSettings.isRotationInertiaEnabled() && spinning) {
			// decrement angle velocity until a minimum is reached
			renderLock.lock();
			try {
				// A speed below 0.5 degrees per frame ends the spin. Otherwise the speed decays by
				// 15 percent per frame.
				if (rotationVelocity * rotationVelocity < 0.25f)
					stopSpin();
				else {
					if (zoomBounds.isSpinEnabled())
						setAzimuth(heading + rotationVelocity);
					rotationVelocity *= 0.85f;
				}
			}
			finally {
				renderLock.unlock();
			}
		}
	}


	@Override
	public float getAspectRatio() {
		return aspectRatio;
	}

	public boolean isRunning() {
		return jobDispatcher.isAlive();
	}

	@Override
	public void stopSpin() {
		// stop rotation inertia
		spinning = false;
		renderLock.lock();
		try {
			rotationVelocity = 0f;
		}
		finally {
			renderLock.unlock();
		}
	}

	/**
	 * Updates the texture of the selected item tooltip image
	 * @param gl application OpenGL ES 1.0/1.1 context renderer
	 * @param bitmap graphical content of the tooltip image
	 */
	protected void uploadTexture(GL10 gl, Bitmap bitmap) {
		// The old tooltip texture is deleted before the new one is made, so only one texture ever
		// holds the tooltip.
		GlTextures.deleteTexture(gl, selectedTexture);
		selectedTexture = GlTextures.createTexture(gl, bitmap);
		gl.glTexParameterx(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_WRAP_S, GL10.GL_CLAMP_TO_EDGE);
		gl.glTexParameterx(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_WRAP_T, GL10.GL_CLAMP_TO_EDGE);
		checkGlError(gl);
	}

	@Override
	public void invalidate() {
		
		// frameRequested merges many requests into one render. onDrawFrame clears it first, so
		// requests made during a frame trigger the next frame.
		if (frameRequested)
			return;
		
		GLSurfaceView view = getSurfaceView();
		if (view != null) {
			frameRequested = true;
			// render only if the view is attached
			if (view.getHandler() != null)
				view.requestRender();
		}
	}

	protected void updateCaches(GL10 gl) {
		
		// release old unused OpenGL resources
		depthCache.releaseUnused(gl);
		textureCache.releaseUnused(gl);
		// While textures keep arriving, frames follow back to back. The first frame without new
		// textures reschedules the tiled layers once.
		int textureCount = mapContext.textures.processPending(gl);
		if (textureCount > 0) {
			// if loading textures then request a new frame immediately
			frameTextureCount += textureCount;
			invalidate();
		}
		else if (frameTextureCount > 0) {
			frameTextureCount = 0;
			batchDispatcher.scheduleIn(null, 400);
		}
		if (mapContext.textures.processDeleted(gl) > 0) {
			batchDispatcher.scheduleIn(null, 400);
			jobDispatcher.scheduleIn(null, 100);
		}
	}

	@Override
	public void setZoom(float desiredAZoom) {

		// clamp zoom level to the zoom range
		Range range = zoomBounds.getZoomRange();
		// Clamps to the zoom range, then puts the eye at baseScale / 2^level from the target along
		// the current direction. For example, baseScale 1000 at level 3 gives a distance of 125.
		float newZoomLevel = MathUtil.clampFloat(desiredAZoom, range.min, range.max);
		
		renderLock.lock();
		try {
			zoomLevel = newZoomLevel;
			zoomScale = (float) Math.pow(2, newZoomLevel);
			// Before the first surface size is known baseScale is 0, so only the level is stored.
			if (baseScale > 0) {
				// move the eye along the view direction to the distance of the zoom level
				Vector3 direction = new Vector3(cameraTarget, eyePosition);
				double distance = baseScale / Math.pow(2, newZoomLevel);
				distance /= direction.length();
				eyePosition = new Point3(
						cameraTarget.x + distance * direction.x,
						cameraTarget.y + distance * direction.y,
						cameraTarget.z + distance * direction.z);
				matrixDirty = true;
				reset();
			}
		}
		finally {
			renderLock.unlock();
		}
	}

	@Override
	public float getBaseScale() {
		return baseScale;
	}

	@Override
	public void setAzimuth(float hAngle) {
		// normalize to [0, 360)
		float newHeading = (hAngle % 360f + 360f) % 360f;
		renderLock.lock();
		try {
			heading = newHeading;
			recalculateOrientation();
			matrixDirty = true;
			reset();
		}
		finally {
			renderLock.unlock();
		}
	}

	@Override
	public void setAzimuth(float hAngle, int duration) {
		stopFling();
		stopSpin();
		if (duration > 0)
			animator.queueFloat(2, duration, hAngle);
		else {
			animator.cancel(2);
			setAzimuth(hAngle);
		}
	}

	@Override
	public float getTilt() {
		return 90f - tilt;
	}

	@Override
	public void onDrawFrame(GL10 gl) {
		
		// The order of steps matters. Layers sync first, then animation and inertia move the
		// camera, then the pick runs before matrices load, then the tooltip is placed with the new
		// matrices, and only then is the frame drawn.
		frameRequested = false;
		frameStartTime = System.currentTimeMillis();
		pendingSelectedItem = selectedItem;
		syncLayers(gl);

		updateCaches(gl);
		updateAnimations();
		applyInertia();
		applyRotationInertia();

		updateSelection(gl);
		applyMatrices(gl);
		updateSelectedTouchHandler(gl);

		Color color = viewSettings.getClearColor();
		gl.glClearColor(color.red, color.green, color.blue, color.alpha);
		gl.glClear(GL10.GL_COLOR_BUFFER_BIT | GL10.GL_DEPTH_BUFFER_BIT);

		setDefaultGlState(gl);
		drawOverlays(gl);
		drawGroundMask(gl);
		drawScene(gl);
		drawSelectedMarker(gl);
		
		// check for rendering errors
		checkGlError(gl);

		frameTime = (int) (System.currentTimeMillis() - frameStartTime);
		if (frameTime > 200) {
			Log2.log("MapRenderer3D.onDrawFrame: Last frame time " + frameTime + "ms");
		}
		deliverCaptures(gl);

		Thread.yield();
	}

	@Override
	public void onSurfaceChanged(GL10 gl, int width, int height) {
		
		// display density for touch conversions
		dpi = 240f;
		View view = glView;
		if (view != null) {
			Resources resources = view.getResources();
			if (resources != null) {
				DisplayMetrics metrics = resources.getDisplayMetrics();
				if (metrics != null)
					dpi = metrics.densityDpi;
			}
		}

		viewWidth = width;
		viewHeight = height;
		aspectRatio = (float) width / height;
		// The pixel ortho matrix has y growing upward. The near and far planes at 0.1 and 10
		// contain the z of -3 used by drawSelectedMarker.
		Matrix2.setOrtho(overlayMatrix, 0.0, width, 0.0, height, 0.1f, 10f);
		gl.glViewport(0, 0, width, height);
		// baseScale must be updated before setZoom, which turns the zoom level into an eye
		// distance.
		updateZoomScale();
		setZoom(zoomLevel);
		
		// reset any transient gestures
		selectPending = false;
		flinging = false;
		flingVelocity = 0;
		spinning = false;
		rotationVelocity = 0;
		updateMatrices();
		matrixDirty = true;
		MapListener overlay = viewSettings.getOverlay();
		if (overlay != null)
			overlay.onSurfaceChanged(gl, width, height);

		// restart the layer schedulers
		wakeupDispatcher.markStarted();
		batchDispatcher.markStarted();
		jobDispatcher.markStarted();

		frameStartTime = System.currentTimeMillis();
		reloadLayers();
	}

	@Override
	public void onSurfaceCreated(GL10 gl, EGLConfig config) {
		
		setDefaultGlState(gl);
		
		// activate OpenGL objects and textures
		mapContext.textures.init(gl);
		depthCache.init(gl);
		textureCache.init(gl);
		// A new surface means a new GL context, so every renderer and the tooltip texture from the
		// old one are invalid and are rebuilt.
		layerRenderers.clear();

		overlayRenderer = new OverlayRenderer(this, layerList.getStyle(), mapModel, viewSettings);
		overlayRenderer.setWatermark(bitmapA);
		overlayRenderer.setMapBitmap(bitmapB);
		overlayRenderer.setBitmapC(bitmapC);
		overlayRenderer.setBitmapD(bitmapD);
		
		selectedTexture = 0;
		activeTouchHandler = null;
		selectedScreenPos = null;
		layerDirty = true;
		selectedInfo = null;
		selectedAlpha = 1.0f;
		selectionDirty = true;
		frameTextureCount = 0;
		MapListener overlay = viewSettings.getOverlay();
		if (overlay != null)
			overlay.init(gl, config);

		// Runs on the GL thread, which raises its own priority.
		Thread.currentThread().setPriority(Thread.MAX_PRIORITY);
	}

	@Override
	public void startSpin() {
		// enable rotation inertia
		spinning = true;
		invalidate();
	}

	@Override
	public void updateLayer(Layer listener) {
		
		// update wakeup dispatcher
		if (listener instanceof BaseLayer) {
			// drop the selection if its layer is no longer active on this map
			Feature item = selectedItem;
			if (item != null) {
				boolean isActive = false;
				Layer owner = item.getLayer();
				if (owner != null) {
					isActive = owner.isEnabled() && owner.isInRange(zoomLevel);
					if (owner.getMap() != mapContext) {
						isActive = false;
					}
				}
				if (!isActive)
					selectedItem = null;
			}
			wakeupDispatcher.scheduleIn((BaseLayer) listener, 0);
		}
		
		// update batch dispatcher
		if (listener instanceof TiledLayer)
			batchDispatcher.scheduleIn((TiledLayer) listener, 0);

		// update job dispatcher
		if (listener instanceof ItemLayer || listener instanceof VectorTileLayer)
			jobDispatcher.scheduleIn(listener, 0);
	}

	/**
	 * Animates the current zoom level of the map view
	 */
	@Override
	public void setZoom(float zoom, int duration) {
		stopFling();
		stopSpin();
		if (duration > 0)
			animator.queueFloat(3, duration, zoom);
		else {
			animator.cancel(3);
			setZoom(zoom);
		}
	}

	/**
	 * Intersects the view ray through the given screen pixel with the map model.
	 * 
	 * @param touchX - screen x in pixels
	 * @param touchY - screen y in pixels, from the top of the view
	 * @param viewWidth of current view in pixels
	 * @param viewHeight of current view in pixels
	 * @param isPicking - accept the first intersection without visibility checks
	 * @return the intersection point, or null if not found
	 */
	public Point3 pickGround(double touchX, double touchY, int viewWidth, int viewHeight, boolean isPicking) {
		int[] viewport = new int[] { 0, 0, viewWidth, viewHeight };
		// The projection is computed before locking renderLock, but computeProjection locks it
		// itself.
		float[] matrix = computeProjection(viewWidth, viewHeight);
		renderLock.lock();
		try {
			final double[] modelMatrix = new double[16];
			Matrix2.setLookAt(modelMatrix, 
					eyePosition.x, eyePosition.y, eyePosition.z,
					cameraTarget.x, cameraTarget.y, cameraTarget.z,
					cameraUp.x, cameraUp.y, cameraUp.z);
			
			// generate rays from two fixed z values on this point to
			// get a vector from camera position to screen position
			touchY = viewHeight - touchY; // OpenGL window origin is at the bottom
			final double[] nearPos = new double[3];
			// Window depths 0 and 1 unproject to the near and far planes. The difference between
			// them is the unnormalised ray direction, so the distances are in units of that span.
			Matrix2.unproject(touchX, touchY, 0.0, modelMatrix, 0, matrix, 0, viewport, nearPos, 0);
			final double[] farPos = new double[3];
			Matrix2.unproject(touchX, touchY, 1.0, modelMatrix, 0, matrix, 0, viewport, farPos, 0);
			final Point3 cameraPos = new Point3(nearPos[0], nearPos[1], nearPos[2]);
			final Vector3 rayNormal = new Vector3(
					farPos[0] - nearPos[0],
					farPos[1] - nearPos[1],
					farPos[2] - nearPos[2]);
	
			// take the first intersection in front of the camera and within the far distance
			for (final double dist : mapModel.intersectRay(cameraPos, rayNormal, isPicking)) {
				final double viewNormal = Vector3.dot(new Vector3(eyePosition, cameraTarget).normalized(), rayNormal);
				if (isPicking || dist >= 0 && viewNormal * dist <= farDistance) {
					return new Point3(cameraPos.x + rayNormal.x * dist,
							cameraPos.y + rayNormal.y * dist,
							cameraPos.z + rayNormal.z * dist);
				}
			}
		}
		finally {
			renderLock.unlock();
		}
		return null;
	}

	@Override
	public Feature getSelectedItem() {
		return selectedItem;
	}

	/**
	 * Selects an item as if it was hit by a pick. Selection is updated on next
	 * onDrawFrame
	 * 
	 * @param item to select
	 */
	public void selectItem(Feature item) {
		boolean activeLayer = false;
		if (item != null) {
			Layer map = item.getLayer();
			activeLayer = map != null && map.isEnabled() && map.isInRange(zoomLevel);
		}
		// Items whose layer is disabled or out of zoom range clear the selection instead of being
		// selected.
		if (!activeLayer)
			clearSelection();
		else {
			selectedItem = item;
			layerDirty = true;
			selectionDirty = true;
			pickedPoint = item.snapTo(null);
			invalidate();
		}
	}

	@Override
	public GLSurfaceView getSurfaceView() {
		return glView;
	}

	/**
	 * Sets the default OpenGL ES state
	 * @param gl
	 */
	protected void setDefaultGlState(GL10 gl) {

		// glGetError is read first so an old error is not blamed on the later calls.
		gl.glGetError(); // clear error

		gl.glEnable(GL10.GL_CULL_FACE);
		gl.glCullFace(GL10.GL_BACK);
		gl.glEnableClientState(GL10.GL_VERTEX_ARRAY);
		gl.glEnableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
		gl.glDisableClientState(GL10.GL_COLOR_ARRAY);
		gl.glEnable(GL10.GL_TEXTURE_2D);
		gl.glTexEnvf(GL10.GL_TEXTURE_ENV, GL10.GL_TEXTURE_ENV_MODE, GL10.GL_MODULATE);
		gl.glEnable(GL10.GL_BLEND);
		gl.glBlendFunc(GL10.GL_ONE, GL10.GL_ONE_MINUS_SRC_ALPHA);
		gl.glAlphaFunc(GL10.GL_GREATER, 0.01f);
		gl.glEnable(GL10.GL_ALPHA_TEST);
		gl.glDisable(GL10.GL_DITHER);
		gl.glDisable(GL10.GL_DEPTH_TEST);
		gl.glDepthFunc(GL10.GL_LEQUAL);
		gl.glDepthMask(true);
	}

	@Override
	public Projection getProjection() {
		return mapModel;
	}

	/**
	 * Configures the OpenGL ES state for overlay rendering
	 * @param gl application renderer
	 */
	protected void setOverlayGlState(GL10 gl) {
		gl.glGetError(); // clear error
		gl.glBlendFunc(GL10.GL_SRC_ALPHA, GL10.GL_ONE_MINUS_SRC_ALPHA);
		gl.glEnable(GL10.GL_TEXTURE_2D);
		gl.glBindTexture(GL10.GL_TEXTURE_2D, 0);
		gl.glEnableClientState(GL10.GL_VERTEX_ARRAY);
		gl.glEnableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
		gl.glDisableClientState(GL10.GL_COLOR_ARRAY);
		gl.glDisable(GL10.GL_DEPTH_TEST);
		gl.glDepthFunc(GL10.GL_LEQUAL);
		gl.glDepthMask(true);
	}

	@Override
	public Vector3 getCameraUp() {
		return cameraUp;
	}

	/**
	 * Updates view and projection matrices to OpenGL
	 * Invoked by onDrawFrame()
	 * @param gl application OpenGL ES 1.0/1.1 object
	 */
	protected void applyMatrices(GL10 gl) {
		
		renderLock.lock();
		try {
			// Matrices are pushed to GL only when the camera changed. Each push also marks the
			// tooltip position for reprojection.
			if (matrixDirty) {
				// updates matrices and sets projection matrix
				matrixDirty = false;
				updateMatrices();
				updateGroundVertices();
				gl.glMatrixMode(GL10.GL_PROJECTION);
				gl.glLoadMatrixf(projectionMatrix, 0);
				gl.glMatrixMode(GL10.GL_MODELVIEW);
				gl.glLoadMatrixf(viewMatrix, 0);

				// the selected item position needs to be reprojected
				layerDirty = true;
			}

			MapListener overlay = viewSettings.getOverlay();
			if (overlay != null)
				overlay.update(gl);
		}
		finally {
			renderLock.unlock();
		}
	}

	@Override
	public void setMapBitmap(Bitmap bitmap) {
		bitmapB = bitmap;
		OverlayRenderer renderer = overlayRenderer;
		if (renderer != null)
			renderer.setMapBitmap(bitmap);
		invalidate();
	}

	protected void syncLayers(GL10 gl) {
		
		// release all GL renderers when the map model has changed
		if (layersReset) {
			for (Iterator<Layer> iter = layerRenderers.keySet().iterator(); iter.hasNext(); ) {
				Layer key = iter.next();
				RenderLayer renderer = layerRenderers.get(key);
				renderer.clear(gl);
				iter.remove();
			}
			layersReset = false;
		}
		
		// get list of current map layers
		List<Layer> listeners = layerList.getLayers();
		
		// add new eligible layers to this map
		for (Layer listener : listeners) {
			RenderLayer renderer = layerRenderers.get(listener);
			if (renderer == null) {
				renderer = createLayerRenderer(listener);
				// some layers do not have an OpenGL implementation
				if (renderer == null)
					continue;
				layerRenderers.put(listener, renderer);
			}
			
			try {
				renderer.update(gl);
			}
			catch (final Throwable t) {
				Log2.error("MapRenderer3D: exception while synchronizing " + listener.getClass().getSimpleName() + ": " + t.getMessage());
				layerRenderers.remove(listener);
			}
		}

		// removed layers
		for (Iterator<Layer> it = layerRenderers.keySet().iterator(); it.hasNext(); ) {
			Layer listener = it.next();
			if (!listeners.contains(listener)) {
				RenderLayer renderer = layerRenderers.get(listener);
				renderer.clear(gl);
				it.remove();
			}
		}
		
		// A frame is requested when any renderer reports that it is not settled.
		for (RenderLayer layer : layerRenderers.values()) {
			if (!layer.isSettled()) {
				invalidate();
				break;
			}
		}
	}

	@Override
	public void setProjection(Projection model) {

		// pause while the model is changed
		boolean running = isRunning();
		if (running)
			pause();
		Feature lastSelection = getSelectedItem();
		clearSelection();
		stopFling();
		stopSpin();
		animator.clear();
		
		renderLock.lock();
		try {
			// convert position and target to map
			Point2D targetLoc = coordinateSystem.toGeo(cameraTarget);
			Point2D camLoc = coordinateSystem.toGeo(eyePosition);
			float preserveZoom = getZoom();
			float preserveTilt = getTilt();
			float preserveHead = getAzimuth();

			// update coordinate system and create new overlay renderer
			mapModel = model;
			coordinateSystem = model.getProjection();

			// layer renderers are released from the GL thread on the next frame
			layersReset = true;
			overlayRenderer = new OverlayRenderer(this, layerList.getStyle(), model, viewSettings);
			overlayRenderer.setWatermark(bitmapA);
			overlayRenderer.setMapBitmap(bitmapB);
			overlayRenderer.setBitmapC(bitmapC);
			overlayRenderer.setBitmapD(bitmapD);

			// reset view to the same location as before
			cameraTarget = coordinateSystem.toWorld(targetLoc);
			eyePosition = coordinateSystem.toWorld(camLoc);
			moveTo(cameraTarget.x, cameraTarget.y, cameraTarget.z, true);

			// restore the previous viewpoint
			setZoom(preserveZoom);
			setTilt(preserveTilt);
			setAzimuth(preserveHead);
			updateMatrices();
		}
		finally {
			renderLock.unlock();
		}

		// update layers with the new projection and restore the selection
		for (final Layer layer : layerList.getLayers())
			layer.setTarget(coordinateSystem);
		selectItem(lastSelection);
		if (running)
			resume();
	}

	/**
	 * Updates the touch handler of the selected item and its tooltip texture
	 */
	protected void updateSelectedTouchHandler(GL10 gl) {

		// Works out which touch handler the selected item has. A new or dirty handler requests a
		// new tooltip image, and also a new position when none is known yet.
		TouchHandler oldHandler = activeTouchHandler;
		Feature item = pendingSelectedItem;
		TouchHandler handler;
		if (item != null) {
			handler = item.getTouchHandler();
			if (handler != null && (handler != oldHandler || handler.isDirty())) {
				selectionDirty = true;
				if (selectedScreenPos == null)
					layerDirty = true;
			}
		}
		else
			handler = null;
		activeTouchHandler = handler;

		// update position and image if dirty
		Point2D oldPos = selectedScreenPos;
		if (layerDirty) {
			layerDirty = false;
			updateSelectedPoint(pendingSelectedItem);
		}
		if (selectionDirty) {
			selectionDirty = false;
			if (handler != null) {
				selectedInfo = handler.getImage();
				selectedAlpha = handler.getAlpha();
				uploadTexture(gl, selectedInfo.bitmap);
			}
		}

		// move the touch handler to the view if selection or position changed
		GLSurfaceView view = getSurfaceView();
		// The handler is reattached whenever it changes or the tooltip moves. An item that is off
		// screen stays detached.
		if (handler != oldHandler || selectedScreenPos != oldPos) {
			if (oldHandler != null && view != null)
				oldHandler.detach(view);
			if (handler != null) {
				Point2D pos = selectedScreenPos;
				if (pos != null && view != null)
					handler.attach(view, (float) pos.x, (float) pos.y);
			}
		}
	}

	@Override
	public float getAzimuth() {
		return heading;
	}

	/**
	 * Projects abstract model coords to screen pixels coordinates using the
	 * current matrix information.
	 * 
	 * <p>
	 * X = 0 is to the left and Y = 0 on the top of the view.
	 * </p>
	 * <p>
	 * X is in the range [0.0, viewWidth] and Y is in the range [0.0, viewHeight]
	 * </p>
	 */
	public Point2D projectPoint(double scenePosX, double scenePosY, double scenePosZ, int viewWidth, int viewHeight) {
		
		int[] viewport = new int[] { 0, 0, viewWidth, viewHeight };
		float[] matrix = computeProjection(viewWidth, viewHeight);
		
		renderLock.lock();
		try {
			double[] modelMatrix = new double[16];
			Matrix2.setLookAt(modelMatrix, 
					eyePosition.x, eyePosition.y, eyePosition.z,
					cameraTarget.x, cameraTarget.y, cameraTarget.z,
					cameraUp.x, cameraUp.y, cameraUp.z);
		
			// get screen x, y
			double[] screenPos = new double[3];
			Matrix2.project(scenePosX, scenePosY, scenePosZ, modelMatrix, 0, matrix, 0, viewport, 0, screenPos, 0);
			return new Point2D(screenPos[0], viewHeight - screenPos[1]);
		}
		finally {
			renderLock.unlock();
		}
	}

	@Override
	public void setTilt(float elevation, int duration) {
		stopFling();
		stopSpin();
		if (duration > 0)
			animator.queueFloat(4, duration, elevation);
		else {
			animator.cancel(4);
			setTilt(elevation);
		}
	}
}
