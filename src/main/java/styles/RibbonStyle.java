package styles;

/** The style of a ribbon feature. */
public class RibbonStyle extends Style {
}
