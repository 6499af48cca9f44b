package styles;

/** The style of a line feature. */
public class LineStyle extends Style {
}
