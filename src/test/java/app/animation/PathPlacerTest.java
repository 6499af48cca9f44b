/*
 * Checks PathPlacer's collision test for screen-space label boxes under a camera looking straight
 * down from 100000 units at zoom 10. Labels are placed at pixel offsets to the right of the
 * target. A box that overlaps an accepted one, or lies 2000 px out on the 800-pixel screen, is
 * refused, and clear forgets the accepted boxes.
 */
package app.animation;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import app.projection.MercatorProjection;
import config.MapConfig;
import core.RenderContext;
import geometry.Point2D;
import geometry.Point3;
import labels.LabelData;
import org.junit.Test;
import spatial.DefaultStyle;
import styles.Style;

public class PathPlacerTest {
    private final MapConfig config = new MercatorProjection(new DefaultStyle(), new RenderContext()).getProjection();
    private final Point3 target = config.toWorld(new Point2D(11.39, 47.27));

    /** A 100 x 20 pixel label, dx pixels right of the target. */
    private LabelData label(double dx, float scale) {
        LabelData label = new LabelData();
        label.getPlacement().style = new Style();
        // Dividing by the camera scale turns the pixel offset into world units along x, at the
        // target's y.
        label.getPlacement().position = new Point3(target.x + dx / scale, target.y, 0);
        label.getPlacement().width = 100;
        label.getPlacement().height = 20;
        return label;
    }

    @Test
    public void overlappingLabelIsRejected() {
        PathPlacer placer = new PathPlacer(config);
        core.CameraState camera = TerrainTileBuilderTest.lookDown(target, 100000, 10);
        placer.setModel(camera);
        assertTrue(placer.place(label(0, camera.scale), true));
        // 60 px is less than the 100-px width, so this box overlaps the one at 0.
        assertFalse(placer.place(label(60, camera.scale), true));
        // 120 px clears the box at 0, and the refused box at 60 was never kept, so nothing blocks
        // this one.
        assertTrue(placer.place(label(120, camera.scale), true));
        // off the screen
        assertFalse(placer.place(label(2000, camera.scale), true));
        placer.clear();
        // After clear, the box at 60 no longer meets the boxes at 0 and 120.
        assertTrue(placer.place(label(60, camera.scale), true));
    }
}
