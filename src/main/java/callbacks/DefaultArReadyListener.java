package callbacks;

import com.melnerex.mountainpeakar.IxroRenAR;

import ixroren.ar.Callbacks;

/**
 * Listener that does nothing when the AR view is ready.
 */
public class DefaultArReadyListener implements Callbacks.ArReadyListener {
    /**
     * Empty body, so it can stand wherever a listener is required.
     */
    @Override
    public void onArReady(IxroRenAR ar) {
    }
}
