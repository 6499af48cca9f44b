package callbacks;

import com.melnerex.mountainpeakar.IxroRenAR;

import ixroren.ar.Callbacks;

/**
 * Listener that does nothing; Callbacks types its instance as an ArReadyListener.
 */
public class DefaultDirectionListener implements Callbacks.ArReadyListener {
    /**
     * Empty body, the same as DefaultArReadyListener.
     */
    @Override
    public void onArReady(IxroRenAR ar) {
    }
}
