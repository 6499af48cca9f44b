package styles;

/** The style of a mesh feature. */
public class MeshStyle extends Style {
}
