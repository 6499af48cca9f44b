package callbacks;

/**
 * Receives the outcome of one permission request made through PermissionManager.
 */
public interface PermissionCallback {
    /**
     * Both do nothing by default, so an implementer overrides only the outcome it handles.
     */
    default void onGranted() {
    }

    default void onDenied() {
    }
}
