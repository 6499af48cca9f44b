package menu;

import android.view.MenuItem;

import com.google.android.material.navigation.NavigationView;
import com.melnerex.mountainpeakar.IxroRenAR;
import com.melnerex.mountainpeakar.R;

/**
 * Holds the drawer menu and its current action; the menu is filled at once so the default item
 * exists.
 */
public class MenuHelper {

    private final Menu2 menu;
    private final MenuItem defaultItem;

    public MenuHelper(IxroRenAR activity, Menu2.MenuAction initial) {
        menu = new Menu2(initial);
        // Inflate before the lookup; findItem on an empty menu would find nothing.
        menu.inflate(activity);
        NavigationView navigation = activity.findViewById(R.id.nav_view);
        defaultItem = navigation.getMenu().findItem(initial.itemId);
    }

    public MenuItem getDefaultItem() {
        return defaultItem;
    }

    public Menu2 getMenu() {
        return menu;
    }

    public void select(Menu2.MenuAction action) {
        // Only records the action; the drawer shows it after the next inflate.
        menu.checked = action;
    }
}
