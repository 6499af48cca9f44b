package styles;

/** The style of a text label drawn from an icon. */
public class SymbolStyle extends Style {
    /**
     * Whether a tap can pick the label; false unless set.
     */
    public boolean pickable;
}
