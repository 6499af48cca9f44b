/*
 * Picks an EGL configuration for GLSurfaceView by asking EGL for each attribute list in a fixed
 * preference order and returning the first one that matches. The constructor builds five lists
 * that share one stencil size. chooseConfig walks them in order. When the device board is in a
 * fixed list, it skips any list that requests sample buffers. It throws if no list yields a
 * configuration.
 */
package app.animation;

import android.opengl.GLSurfaceView;
import android.os.Build;

import logging.Log2;

import java.util.Arrays;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLDisplay;

/**
 * Chooses an OpenGL configuration, preferring multisampling with 8-bit RGB and a 24 bit depth buffer,
 * and falling back to 5/6/5 RGB and 16 bit depth buffers.
 */
public class MultisampleConfigChooser implements GLSurfaceView.EGLConfigChooser {

	// boards on which multisampling is not used
	private final static String[] BLACKLISTED_BOARDS = new String[] {"primou", "primoc", "saga", "spade", "ace",
		"magnids", "vision", "vivow", "mahimahi", "MSM8225", "7x27"};

	// combinations of configurations to try, in order of preference
	private int[][] configs;

	public MultisampleConfigChooser(int stencilSize) {
		// Each list is attribute/value pairs ended by EGL_NONE, ordered 8-bit RGB with 24-bit
		// depth and 4 samples, then the same without samples, then 5/6/5 with 24-bit depth, 8-bit
		// with 16-bit depth, and 5/6/5 with 16-bit depth.
		this.configs = new int[][] {
			{ EGL10.EGL_RED_SIZE, 8, EGL10.EGL_GREEN_SIZE, 8, EGL10.EGL_BLUE_SIZE, 8,
				EGL10.EGL_DEPTH_SIZE, 24,
				EGL10.EGL_STENCIL_SIZE, stencilSize,
				EGL10.EGL_SAMPLE_BUFFERS, 1,
				EGL10.EGL_SAMPLES, 4,
				EGL10.EGL_NONE },
			{ EGL10.EGL_RED_SIZE, 8, EGL10.EGL_GREEN_SIZE, 8, EGL10.EGL_BLUE_SIZE, 8,
				EGL10.EGL_DEPTH_SIZE, 24,
				EGL10.EGL_STENCIL_SIZE, stencilSize,
				EGL10.EGL_NONE },
			{ EGL10.EGL_RED_SIZE, 5, EGL10.EGL_GREEN_SIZE, 6, EGL10.EGL_BLUE_SIZE, 5,
				EGL10.EGL_DEPTH_SIZE, 24,
				EGL10.EGL_STENCIL_SIZE, stencilSize,
				EGL10.EGL_NONE },
			{ EGL10.EGL_RED_SIZE, 8, EGL10.EGL_GREEN_SIZE, 8, EGL10.EGL_BLUE_SIZE, 8,
				EGL10.EGL_DEPTH_SIZE, 16,
				EGL10.EGL_STENCIL_SIZE, stencilSize,
				EGL10.EGL_NONE },
			{ EGL10.EGL_RED_SIZE, 5, EGL10.EGL_GREEN_SIZE, 6, EGL10.EGL_BLUE_SIZE, 5,
				EGL10.EGL_DEPTH_SIZE, 16,
				EGL10.EGL_STENCIL_SIZE, stencilSize,
				EGL10.EGL_NONE },
		};
	}

	@Override
	public EGLConfig chooseConfig(EGL10 egl, EGLDisplay display) {

		// Exact, case-sensitive match of Build.BOARD against the list.
		boolean noMultiSampling = Arrays.asList(BLACKLISTED_BOARDS).contains(Build.BOARD);
		if (noMultiSampling) {
			Log2.debug("DefaultEGLConfigChooser: found board in multisampling blacklist: " + Build.BOARD);
		}

		for (int i = 0; i < configs.length; i++) {
			int value;
			if (noMultiSampling) {
				// skip configurations that request sample buffers
				value = 0;
				// The j + 1 bound keeps the value lookup inside the array. For example, on a
				// listed board list 0 holds SAMPLE_BUFFERS, 1, so value becomes 1 and that list is
				// skipped, while lists 1 to 4 are still tried.
				for (int j = 0; j + 1 < configs[i].length; j++) {
					if (configs[i][j] == EGL10.EGL_SAMPLE_BUFFERS && configs[i][j + 1] > 0) {
						value = 1;
					}
				}
			} else {
				value = 0;
			}
			if (value != 0) {
				continue;
			}
			int[] numConfig = { 0 };
			EGLConfig[] eglConfig = new EGLConfig[1];
			// Requests at most one match. A true return can still report zero matches in
			// numConfig, in which case the next list is tried.
			if (egl.eglChooseConfig(display, configs[i], eglConfig, 1, numConfig)) {
				if (numConfig[0] > 0) {
					Log2.debug("DefaultEGLConfigChooser: selected display configuration: " + i);
					return eglConfig[0];
				}
			}
		}
		// Reached when every list was skipped or matched nothing.
		throw new IllegalArgumentException("eglChooseConfig failed");
	}

}
