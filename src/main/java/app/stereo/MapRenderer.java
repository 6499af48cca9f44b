package app.stereo;

import core.CameraState;
import geometry.Point2D;
import geometry.Point3;
import geometry.Vector3;

import android.graphics.Bitmap;
import android.opengl.GLSurfaceView;
import android.view.MotionEvent;

import features.Feature;
import layers.Layer;
import app.projection.Projection;

/**
 * Renderer contract shared by the mono and stereo renderers; RendererFactory hands out one of
 * them.
 */
public interface MapRenderer extends GLSurfaceView.Renderer {

	public abstract void moveTo(double tx, double ty, double tz, boolean dolly);

	public abstract Point3 getCameraPosition();

	public abstract void setCameraState(double eyeX, double eyeY, double eyeZ, double targetX, double targetY,
			double targetZ, double upX, double upY, double upZ, boolean azimuth, boolean polar, boolean radial);

	public abstract void setWatermark(Bitmap image);

	public abstract void reset();

	public abstract void setTilt(float elevation);

	public abstract void updateLayerElements(Layer layer);

	public abstract float getZoom();

	/**
	 * Moves the target to the scene point (x, y, z), animated over duration ms when that is positive.
	 */
	public abstract void flyTo(double x, double y, double z, int duration, boolean dolly);

	public abstract CameraState getCameraState();

	public abstract void zoomBy(float delta, int duration);

	/**
	 * Projects the scene point (x, y, z) to pixels of the current view, y from the top.
	 */
	public abstract Point2D projectPoint(double x, double y, double z);

	public abstract void setLocked(boolean locked);

	public abstract void attachView(GLSurfaceView view);

	public abstract void stopFling();

	public abstract Point3 getTarget();

	public abstract boolean handleTouch(MotionEvent e);

	public abstract void pause();

	public abstract void reselectAt(float x, float y);

	public abstract void resume();

	public abstract void selectAt(float x, float y);

	public abstract void startFling();

	/**
	 * Converts a screen point to world coordinates; isPicking takes the first hit without visibility checks.
	 */
	public abstract Point3 screenToWorld(double fx, double fy, boolean isPicking);

	public abstract float getAspectRatio();

	public abstract void stopSpin();

	public abstract void invalidate();

	public abstract void setZoom(float zoom);

	public abstract float getTilt();

	public abstract void setAzimuth(float heading);

	public abstract void setAzimuth(float degrees, int duration);

	public abstract float getBaseScale();

	public abstract void startSpin();

	public abstract void updateLayer(Layer layer);

	/**
	 * Animates the zoom level over duration milliseconds.
	 */
	public abstract void setZoom(float zoom, int duration);

	public abstract Feature getSelectedItem();

	public abstract GLSurfaceView getSurfaceView();

	public abstract Projection getProjection();

	public abstract Vector3 getCameraUp();

	public abstract void setMapBitmap(Bitmap bitmap);

	public abstract void setProjection(Projection projection);

	public abstract float getAzimuth();

	public abstract void setTilt(float elevation, int duration);

}
