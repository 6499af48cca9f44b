package settings;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.melnerex.mountainpeakar.IxroRenAR;

import menu.Menu2;

/**
 * The app's settings from the default preferences: the first screen, the units ("1" is metric)
 * and the label size. They are read again by load() after a change.
 */
public class MapSettings {

    private final IxroRenAR activity;
    private Menu2.MenuAction menuAction;
    private String distanceUnits;
    private String heightUnits;
    private float labelSize;

    public MapSettings(IxroRenAR activity) {
        this.activity = activity;
    }

    /**
     * A start screen whose menu entry is not in the build falls back to the peak list.
     */
    public void load() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
        try {
            // The stored text must name an enum constant exactly, and "CAMERA" is the default when
            // nothing is stored.
            menuAction = Menu2.MenuAction.valueOf(prefs.getString("initial_view", "CAMERA"));
        } catch (IllegalArgumentException e) {
            menuAction = Menu2.MenuAction.LIST;
        }
        distanceUnits = prefs.getString("distanceUnit", "1");
        heightUnits = prefs.getString("altitudeUnit", "1");
        // The size is stored as text; a value that is not a number throws NumberFormatException
        // out of load.
        labelSize = Float.parseFloat(prefs.getString("labelSize", "25.0"));
    }

    /**
     * Registers the activity given here, not the constructor's, for preference changes.
     */
    public void attach(IxroRenAR activity) {
        PreferenceManager.getDefaultSharedPreferences(activity).registerOnSharedPreferenceChangeListener(activity);
    }

    /**
     * Null until load() has run.
     */
    public Menu2.MenuAction getMenuAction() {
        return menuAction;
    }

    public float getLabelSize() {
        return labelSize;
    }

    public String getHeightUnits() {
        return heightUnits;
    }

    public String getDistanceUnits() {
        return distanceUnits;
    }
}
