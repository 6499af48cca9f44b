package features;

/** Something drawn on the map that can be picked: a marker, label, sprite or geometry. */
public abstract class Feature {
}
