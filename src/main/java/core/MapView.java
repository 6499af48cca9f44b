package core;

import app.stereo.MapRenderer;

/** The map engine's parts, shared by its layers. */
public class MapView {
    public MapRenderer renderer;
}
