/*
 * Declares the direction and AR-ready callback interfaces and the four directions, plus two shared
 * default listener instances created once when the class loads.
 */
package ixroren.ar;

import com.melnerex.mountainpeakar.IxroRenAR;

import callbacks.DefaultArReadyListener;
import callbacks.DefaultDirectionListener;

public class Callbacks {

    public interface DirectionListener {
        void onDirection(Direction direction);
    }

    public interface ArReadyListener {
        void onArReady(IxroRenAR ar);
    }

    public static final ArReadyListener arReadyListener = new DefaultArReadyListener();
    public static final ArReadyListener directionListener = new DefaultDirectionListener();

    public enum Direction {
        DOWN, LEFT, RIGHT, UP
    }

}
