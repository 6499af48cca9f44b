/*
 * Checks that MultisampleConfigChooser first asks EGL for a multisampled configuration and falls
 * back to one without it, except on a board where it skips multisampling. The hand-written EGL10
 * records in asked every attribute list passed to eglChooseConfig. It rejects only lists that
 * request four samples, so the number of recorded lists shows how many attempts the chooser made.
 * Only eglChooseConfig has behaviour; the rest of the interface is stubbed.
 */
package app.animation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBuild;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.egl.EGLDisplay;
import javax.microedition.khronos.egl.EGLSurface;

@RunWith(RobolectricTestRunner.class)
public class MultisampleConfigChooserTest {
    /**
     * An empty anonymous config whose identity lets assertSame prove the chooser returned exactly
     * what the stub handed out.
     */
    private final EGLConfig config = new EGLConfig() {
    };
    /**
     * Holds the attribute arrays themselves, in call order; clear resets it between the two halves
     * of the test.
     */
    private final List<int[]> asked = new ArrayList<>();

    /**
     * An EGL that has only configurations without multisampling. (A java.lang.reflect.Proxy would
     * initialise EGL10, whose constants load the native EGL binding.)
     */
    private final EGL10 egl = new EGL10() {
        public boolean eglChooseConfig(EGLDisplay d, int[] attributes, EGLConfig[] configs, int size, int[] count) {
            asked.add(attributes);
            // Matches on the array's text, so a request counts as multisampled when EGL_SAMPLES is
            // immediately followed by the value 4; any other request finds the config.
            boolean found = !Arrays.toString(attributes).contains(EGL10.EGL_SAMPLES + ", 4");
            // On a miss the slot is nulled and the count set to zero while the call still returns
            // true, so the chooser sees the failure through the count, not the return value.
            configs[0] = found ? config : null;
            count[0] = found ? 1 : 0;
            return true;
        }
        // These remaining methods return false, null or 0 without recording anything, so asked
        // counts eglChooseConfig calls only.
        public boolean eglCopyBuffers(EGLDisplay d, EGLSurface s, Object p) { return false; }
        public EGLContext eglCreateContext(EGLDisplay d, EGLConfig c, EGLContext s, int[] a) { return null; }
        public EGLSurface eglCreatePbufferSurface(EGLDisplay d, EGLConfig c, int[] a) { return null; }
        public EGLSurface eglCreatePixmapSurface(EGLDisplay d, EGLConfig c, Object p, int[] a) { return null; }
        public EGLSurface eglCreateWindowSurface(EGLDisplay d, EGLConfig c, Object w, int[] a) { return null; }
        public boolean eglDestroyContext(EGLDisplay d, EGLContext c) { return false; }
        public boolean eglDestroySurface(EGLDisplay d, EGLSurface s) { return false; }
        public boolean eglGetConfigAttrib(EGLDisplay d, EGLConfig c, int a, int[] v) { return false; }
        public boolean eglGetConfigs(EGLDisplay d, EGLConfig[] c, int s, int[] n) { return false; }
        public EGLContext eglGetCurrentContext() { return null; }
        public EGLDisplay eglGetCurrentDisplay() { return null; }
        public EGLSurface eglGetCurrentSurface(int r) { return null; }
        public EGLDisplay eglGetDisplay(Object n) { return null; }
        public int eglGetError() { return 0; }
        public boolean eglInitialize(EGLDisplay d, int[] v) { return false; }
        public boolean eglMakeCurrent(EGLDisplay d, EGLSurface w, EGLSurface r, EGLContext c) { return false; }
        public boolean eglQueryContext(EGLDisplay d, EGLContext c, int a, int[] v) { return false; }
        public String eglQueryString(EGLDisplay d, int n) { return null; }
        public boolean eglQuerySurface(EGLDisplay d, EGLSurface s, int a, int[] v) { return false; }
        public boolean eglReleaseThread() { return false; }
        public boolean eglSwapBuffers(EGLDisplay d, EGLSurface s) { return false; }
        public boolean eglTerminate(EGLDisplay d) { return false; }
        public boolean eglWaitGL() { return false; }
        public boolean eglWaitNative(int e, Object b) { return false; }
    };

    @Test
    public void multisamplingIsTriedFirstExceptOnBlacklistedBoards() {
        // On the default board the four-sample request is rejected and the plain request succeeds,
        // hence two recorded lists.
        assertSame(config, new MultisampleConfigChooser(8).chooseConfig(egl, null));
        assertEquals(2, asked.size());

        asked.clear();
        // Sets Build.BOARD through Robolectric's ShadowBuild so the chooser sees this board name.
        ShadowBuild.setBoard("saga");
        assertSame(config, new MultisampleConfigChooser(8).chooseConfig(egl, null));
        // A single list that still yields the config means that on this board the chooser went
        // straight to the request without four samples.
        assertEquals(1, asked.size());
    }
}
