/*
 * Checks the flat Mercator and the spherical projection configs: geographic points go into scene
 * units and back without loss, at a scale of 500000 units per earth radius. computeMove yields
 * transforms that Polygons.transformPoint applies, so that half a move covers half the surface
 * distance, a full move reaches the target and a point keeps its height above the ground.
 */
package app.projection;

import static org.junit.Assert.assertEquals;

import config.MapConfig;
import core.RenderContext;
import geo.cache.Polygons;
import geometry.Point2D;
import geometry.Point3;
import org.junit.Test;
import spatial.DefaultStyle;

public class ProjectionTest {
    private final MapConfig flat = new MercatorProjection(new DefaultStyle(), new RenderContext()).getProjection();
    private final MapConfig globe = new SphericalProjection().getProjection();

    @Test
    public void geographicPointsGoToTheSceneAndBack() {
        for (MapConfig config : new MapConfig[]{flat, globe}) {
            // Point2D holds longitude, latitude and height in metres.
            Point2D back = config.toGeo(config.toWorld(new Point2D(11.39, 47.27, 2000)));
            assertEquals(11.39, back.x, 1e-9);
            assertEquals(47.27, back.y, 1e-9);
            assertEquals(2000, back.z, 1e-6);
        }
        // the Web Mercator square spans +-500000 scene units; an earth radius of height is 500000
        Point3 corner = flat.toWorld(new Point2D(180, 85.0511287798, 6378137));
        assertEquals(500000, corner.x, 1e-3);
        assertEquals(500000, corner.y, 1);
        assertEquals(500000, corner.z, 1e-6);
        Point3 onGlobe = globe.toWorld(new Point2D(90, 0, 6378137));
        // On the globe, a radius of 500000 plus a height of another 500000 puts longitude 90 on
        // the equator at y = 1000000.
        assertEquals(1000000, onGlobe.y, 1e-6);
    }

    @Test
    public void movesCarryTheCameraAlongTheSurface() {
        for (MapConfig config : new MapConfig[]{flat, globe}) {
            Point3 from = config.toWorld(new Point2D(0, 0));
            Point3 to = config.toWorld(new Point2D(40, 30));
            // The fraction 0.5 asks for the transform that goes half the way from `from` to `to`.
            double[] half = config.computeMove(from, to, 0.5);
            Point3 mid = Polygons.transformPoint(from, half);
            assertEquals(config.distance(from, to) / 2, config.distance(from, mid), 1e-6);
            assertEquals(config.distance(from, to) / 2, config.distance(mid, to), 1e-6);
            Point3 end = Polygons.transformPoint(from, config.computeMove(from, to, 1));
            assertEquals(0, config.distance(end, to), 1e-6);
            // an eye above the target keeps its height over the moved target
            Point3 eye = config.toWorld(new Point2D(0, 0, 1000));
            assertEquals(1000, config.toGeo(Polygons.transformPoint(eye, half)).z, 1e-6);
        }
        // a quarter of the equator on the globe, a straight line on the plane
        assertEquals(Math.PI / 2 * 500000, globe.distance(globe.toWorld(new Point2D(0, 0)), globe.toWorld(new Point2D(90, 0))), 1e-6);
        assertEquals(250000, flat.distance(flat.toWorld(new Point2D(0, 0)), flat.toWorld(new Point2D(90, 0))), 1e-6);
    }
}
