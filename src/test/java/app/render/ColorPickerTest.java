/*
 * ColorPicker gives each registered feature its own colour, set with glColor4f, and pick reads
 * back a pixel to find which feature drew it. The GL10 proxy copies the last colour set into
 * `drawn` and answers glReadPixels with `pixel`, so the test chooses what is read back.
 */
package app.render;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import features.Feature;
import org.junit.Test;

import java.lang.reflect.Proxy;
import java.nio.ByteBuffer;

import javax.microedition.khronos.opengles.GL10;

public class ColorPickerTest {
    private final byte[] drawn = new byte[4];
    /**
     * All bytes start as −1, that is 255, which is white.
     */
    private byte[] pixel = {-1, -1, -1, -1};

    /** Remembers the last colour set; reads back the pixel the test chooses. */
    private final GL10 gl = (GL10) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[]{GL10.class},
            (proxy, method, args) -> {
                if (method.getName().equals("glColor4f"))
                    for (int i = 0; i < 4; i++)
                        drawn[i] = (byte) Math.round((float) args[i] * 255);
                if (method.getName().equals("glReadPixels")) {
                    ByteBuffer buffer = (ByteBuffer) args[6];
                    for (int i = 0; i < 4; i++)
                        buffer.put(buffer.position() + i, pixel[i]);
                }
                return null;
            });

    @Test
    public void pickedColourNamesTheFeatureDrawnWithIt() {
        Feature first = new Feature() {
        }, second = new Feature() {
        };
        ColorPicker picker = new ColorPicker(); // a new picker, as the map's first frame has it
        picker.registerColored(gl, first);
        byte[] firstColour = drawn.clone();
        picker.registerColored(gl, second);
        assertNull(picker.pick(gl, 10, 10)); // the white background
        pixel = firstColour;
        assertSame(first, picker.pick(gl, 10, 10));
        // `drawn` still holds the colour set for the second feature.
        pixel = drawn;
        assertSame(second, picker.pick(gl, 10, 10));
    }
}
