package overlay;

/**
 * The overlay AppState can hold; nothing sets or reads one yet.
 */
public class OverlayView {
}
