package app.stereo;

import core.Color;
import core.MapView;
import geometry.Vector3;

import android.view.Surface;
import android.view.SurfaceHolder;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;

import javax.microedition.khronos.opengles.GL10;

import geo.cache.Matrix2;
import geo.cache.Metrics;

import app.projection.Projection;
import logging.Log2;

/**
 * Renderer for stereoscopic 3D mobile displays.
 */
public class StereoMapRenderer extends MapRenderer3D {

	/**
	 * Gates applyEyeOffset: 0 or below means skip, 1 and 2 allow an eye update. onDrawFrame sets
	 * it to 1 so both eyes are computed once per dirty frame.
	 */
	private int eyePhase;
	private final float[] leftViewMatrix;
	private final float[] rightViewMatrix;

	private final float[] leftProjectionMatrix;
	private final float[] rightProjectionMatrix;

	private boolean stereoEnabled;

	public StereoMapRenderer(final MapView map, final Projection settings) {
		super(map, settings);

		// Per-eye view matrices are filled by applyEyeOffset and loaded as the modelview in
		// drawEye.
		leftViewMatrix		= new float[16];
		rightViewMatrix		= new float[16];
		
		// Only element 11 is preset to -1 here; Matrix2.frustum writes these arrays on every drawn
		// eye.
		leftProjectionMatrix = new float[] {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, -1, 0, 0, 0, 0};
		rightProjectionMatrix = new float[] {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, -1, 0, 0, 0, 0};

		stereoEnabled = false;
	}

	/**
	 * Computes the view matrix of the left (0) or right (1) eye while the eye phase is active.
	 * */
	private void applyEyeOffset(final GL10 gl, final int which) {
		// Phase steps 1 to 2 on the left eye and 2 to 0 on the right eye, so a third call in the
		// same frame returns early.
		if (eyePhase <= 0) {
			return;
		}
		if (eyePhase > 1) {
			eyePhase = 0;
		} else {
			eyePhase++;
		}

		// The camera fields and the shared model and view matrices are read and written together,
		// so other holders of renderLock never see a half-built matrix.
		renderLock.lock();
		try {
			// Left eye is shifted along -v, right eye along +v; eye and target move together so
			// both view directions stay parallel.
			final double flip = which == 0 ? -1 : 1;

			// Shift grows with scale: a scale of 100 gives 2 units.
			final float units = (float) (viewSettings.getScale() * 0.02f);
			final Vector3 v = Vector3.cross(new Vector3(eyePosition, cameraTarget), cameraUp).normalized();

			// Move eye to the left or right
			final Vector3 move = new Vector3(units * v.x, units * v.y, units * v.z);

			Matrix2.setLookAt(
					modelMatrixDouble, 
					eyePosition.x + flip * move.x, eyePosition.y + flip * move.y, eyePosition.z + flip * move.z,
					cameraTarget.x + flip * move.x, cameraTarget.y + flip * move.y, cameraTarget.z + flip * move.z,
					cameraUp.x,	cameraUp.y, cameraUp.z);
			Matrix2.toFloat(modelMatrix, 0, modelMatrixDouble, 0);

			// Translation is cleared after inverting, so the per-eye matrix stored below carries
			// rotation only; the shifted eye positions do not survive this step.
			Matrix2.invert(viewMatrix, 0, modelMatrix, 0);
			viewMatrix[12] = 0;
			viewMatrix[13] = 0;
			viewMatrix[14] = 0;

			Matrix2.invert(which == 0 ? leftViewMatrix : rightViewMatrix, 0, viewMatrix, 0);
		} finally {
			renderLock.unlock();
		}
	}

	/**
	 * Checks if the Android system has support for HTC's stereoscopic 3D display API.
	 * 
	 * This uses Java reflection so that devices without this API are not affected.
	 */
	public static boolean isHtc3dAvailable() {
		// Reflection keeps devices without these vendor classes from failing to load this class.
		final ClassLoader loader = ClassLoader.getSystemClassLoader();
		try {
			final Class<?> displaySettingClass = loader.loadClass("com.htc.view.DisplaySetting");
			// The class alone is not enough: the exact (Surface, int) method must also exist.
			displaySettingClass.getMethod("setStereoscopic3DFormat", new Class[] { Surface.class, int.class });
		} catch (final ClassNotFoundException e) {
			return false; // Play safe
		} catch (final SecurityException e) {
			return false; // Play safe
		} catch (final NoSuchMethodException e) {
			return false; // Play safe
		}

		return true;
	}

	/**
	 * Checks if the Android system has support for LG Real 3D. This uses Java reflection.
	 * */
	public static boolean isLgReal3dAvailable() {
		final ClassLoader loader = ClassLoader.getSystemClassLoader();
		try {
			loader.loadClass("com.lge.real3d.Real3D");
		} catch (final ClassNotFoundException e) {
			return false; // Play safe
		}

		return true;
	}

	/**
	 * Enable stereoscopic 3D mode when HTC 3D technology is detected and the view is wider than high.
	 */
	private static boolean switchToHtc3d(final Surface surface, final int width, final int height) {
		// Stereo is only requested in landscape; a portrait surface passes 0 and turns stereo off.
		final boolean enableStereo = width > height;
		try {
			final ClassLoader loader = ClassLoader.getSystemClassLoader();
			final Class<?> displaySettingClass = loader.loadClass("com.htc.view.DisplaySetting");
			final Method setStereoMethod = displaySettingClass.getMethod("setStereoscopic3DFormat", new Class[] { Surface.class, int.class });
			// Static method, hence the null receiver; the result is cast to Boolean, and a null or
			// non-Boolean value ends up in the catch and gives false.
			final Object result = setStereoMethod.invoke(null, surface, enableStereo ? 1 : 0);

			Log2.log("MapRenderer3DStereo.switchToHTC3D: HTC 3D stereo enabled: " + enableStereo + ", result: " + (Boolean) result);

			// Returns true only when stereo was requested and the platform accepted it.
			return enableStereo && (Boolean) result;
		} catch (final Exception e) {
			Log2.log("MapRenderer3DStereo.switchToHTC3D: exception while switching to/from stereo mode: " + e);
		}

		return false;
	}

	/**
	 * Enable stereoscopic 3D mode when LG Real 3D technology is detected and the view is wider than high.
	 * This uses Java reflection.
	 */
	private static boolean switchToReal3d(final SurfaceHolder holder, final int width, final int height) {
		final ClassLoader loader = ClassLoader.getSystemClassLoader();
		final boolean enableStereo = width > height;
		try {
			final Class<?> real3dClass = loader.loadClass("com.lge.real3d.Real3D");
			final Constructor<?> real3dConstructor = real3dClass.getConstructor(SurfaceHolder.class);
			final Object real3d = real3dConstructor.newInstance(holder);
			final Class<?> real3dInfoClass = loader.loadClass("com.lge.real3d.Real3DInfo");
			final Constructor<?> real3dInfoConstructor = real3dInfoClass.getConstructor(new Class[] { boolean.class, int.class, int.class });
			// Arguments follow the (boolean, int, int) constructor found above; they are passed as
			// given.
			final Object info = real3dInfoConstructor.newInstance(enableStereo, enableStereo ? 1 : 0, 0);
			final Method method = real3dClass.getMethod("setReal3DInfo", real3dInfoClass);
			method.invoke(real3d, info);

			Log2.log("MapRenderer3DStereo.switchToReal3D: Real 3D stereo enabled: " + enableStereo);

			// Unlike the HTC path, there is no result to check, so success means the calls did not
			// throw.
			return enableStereo;
		} catch (final Exception e) {
			Log2.log("MapRenderer3DStereo.switchToReal3D: exception while switching to/from stereo mode: " + e);
		}

		return false;
	}

	/**
	 * Draws a single eye onto a viewport.
	 * 
	 * @param which
	 *            0/1 for left/right eye.
	 */
	private void drawEye(final GL10 gl, final int which) {
		// units is eye shift in OpenGL units
		final float units = (float) (nearDistance / 4f * 0.04f * viewSettings.getScale());

		if (which == 0) {
			// Each eye gets half the width, left half for eye 0; odd widths drop one pixel column.
			gl.glViewport(0, 0, (int) viewWidth / 2, (int) viewHeight);

			final double top = nearDistance * Metrics.density;
			final double bottom = -top;
			// The left frustum is shifted by +units/2 and the right one by -units/2, so the two
			// views converge.
			final double left = aspectRatio * bottom + units * 0.5;
			final double right = aspectRatio * top + units * 0.5;

			// Set asymmetrical perspective for the left/right rendering using our own math
			Matrix2.frustum(leftProjectionMatrix, left, right, bottom, top, nearDistance, farDistance);

			// Tell OpenGL to use the perspective we defined
			gl.glMatrixMode(GL10.GL_PROJECTION);
			gl.glLoadMatrixf(leftProjectionMatrix, 0);
			gl.glMatrixMode(GL10.GL_MODELVIEW);
			gl.glLoadMatrixf(leftViewMatrix, 0);
		} else {
			gl.glViewport((int) viewWidth / 2, 0, (int) viewWidth / 2, (int) viewHeight);

			double top = nearDistance * Metrics.density;
			double bottom = -top;
			double left = aspectRatio * bottom - units * 0.5;
			double right = aspectRatio * top - units * 0.5;
			// Only the right eye applies perspectiveOffset; the shift is in pixels scaled to
			// frustum units by 2*top/viewHeight.
			if (perspectiveOffset != null) {
				final double shift = top * 2;
				final double shiftX = shift * perspectiveOffset.xScale / viewHeight;
				final double shiftY = shift * perspectiveOffset.yScale / viewHeight;

				top += shiftY;
				bottom += shiftY;
				left += shiftX;
				right += shiftX;
			}

			Matrix2.frustum(rightProjectionMatrix, left, right, bottom, top, nearDistance, farDistance);

			// Tell OpenGL to use the perspective we defined
			gl.glMatrixMode(GL10.GL_PROJECTION);
			gl.glLoadMatrixf(rightProjectionMatrix, 0);
			gl.glMatrixMode(GL10.GL_MODELVIEW);
			gl.glLoadMatrixf(rightViewMatrix, 0);
		}

		setDefaultGlState(gl);
		drawOverlays(gl);

		drawGroundMask(gl);
		drawScene(gl);
		drawSelectedMarker(gl);

		drawWatermark(gl);

		// Reset to full viewport
		gl.glViewport(0, 0, (int) viewWidth, (int) viewHeight);
		gl.glMatrixMode(GL10.GL_PROJECTION);
		gl.glLoadMatrixf(projectionMatrix, 0);
		gl.glMatrixMode(GL10.GL_MODELVIEW);
		gl.glLoadMatrixf(viewMatrix, 0);
	}

	@Override
	public void onDrawFrame(final GL10 gl) {
		if (!stereoEnabled) {
			// Standard rendering path
			super.onDrawFrame(gl);
			return;
		}

		// Mirrors the per-frame bookkeeping of the mono path, because super.onDrawFrame is skipped
		// in stereo mode.
		frameRequested = false;
		frameStartTime = System.currentTimeMillis();
		pendingSelectedItem = selectedItem;

		syncLayers(gl);
		updateCaches(gl);

		updateAnimations();
		applyInertia();
		applyRotationInertia();

		updateSelection(gl);

		// Eye matrices are rebuilt only when the camera changed; otherwise the stored ones are
		// reused.
		if (matrixDirty) {
			eyePhase = 1;
			applyEyeOffset(gl, 0);
			applyEyeOffset(gl, 1);
		}

		applyMatrices(gl);
		updateSelectedTouchHandler(gl);

		final Color clearColor = viewSettings.getClearColor();
		gl.glClearColor(clearColor.red, clearColor.green, clearColor.blue, clearColor.alpha);
		// Clear once for both halves; clearing inside drawEye would erase the left eye.
		gl.glClear(GL10.GL_COLOR_BUFFER_BIT | GL10.GL_DEPTH_BUFFER_BIT);
		drawEye(gl, 0);
		drawEye(gl, 1);

		MapRenderer3D.checkGlError(gl);

		frameTime = (int) (System.currentTimeMillis() - frameStartTime);
		// Frames over 200 ms are logged.
		if (frameTime > 200) {
			Log2.log("MapRenderer3DStereo.onDrawFrame: Last frame time " + frameTime + "ms");
		}

		deliverCaptures(gl);

		// Gives other threads, such as input, a chance to run between frames.
		Thread.yield();
	}

	@Override
	public void onSurfaceChanged(final GL10 gl, final int width, final int height) {
		// Try HTC 3D first
		stereoEnabled = switchToHtc3d(glView.getHolder().getSurface(), width, height);
		if (!stereoEnabled) {
			// Try LG Real 3D
			stereoEnabled = switchToReal3d(glView.getHolder(), width, height);
		}

		// The superclass sets viewWidth, viewHeight and aspectRatio, which the stereo override
		// below replaces.
		super.onSurfaceChanged(gl, width, height);

		if (stereoEnabled) {
			// Full-width aspect is kept even though each eye draws into half the width.
			aspectRatio = ((viewWidth / viewHeight) / 1f);
		}
	}
}
