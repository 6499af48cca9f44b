/*
 * Builds the navigation drawer from the MenuAction enum and maps a clicked item id back to its
 * action. Each action pairs a menu item id and a title with a listener: the three screens switch
 * fragments, and the other three start an activity. inflate adds the entries on its first call
 * only, checks the current action and sends clicks to the activity, which can look the action up
 * with find and call run.
 */
package menu;

import android.app.Activity;
import android.content.Intent;
import android.view.Menu;
import android.view.MenuItem;

import com.google.android.material.navigation.NavigationView;
import com.melnerex.mountainpeakar.IxroRenAR;
import com.melnerex.mountainpeakar.R;
import com.melnerex.mountainpeakar.activities.MyIAPActivity;
import com.melnerex.mountainpeakar.activities.MyPolicyActivity;
import com.melnerex.mountainpeakar.activities.MySettingActivity;

import app.map.CameraFragment;
import app.map.ExpandableListFragment;
import app.map.FragmentSwitchListener;
import app.map.MapFragment;

/**
 * The drawer menu: one entry per action, in the order of MenuAction; the current screen's entry
 * is checked.
 */
public class Menu2 {

    public interface MenuItemListener {
        void onMenuItemSelected(IxroRenAR activity, MenuItem menuItem, Menu2.MenuAction action);
    }

    /**
     * Screens are shown in the main container, the other entries start their activity.
     */
    public enum MenuAction {
        /**
         * Each fragment is built once, when the enum is initialised, and is passed to its
         * listener's constructor.
         */
        CAMERA(R.id.nav_camera, R.string.menu_camera, new FragmentSwitchListener(new CameraFragment())),
        LIST(R.id.nav_list, R.string.menu_list, new FragmentSwitchListener(new ExpandableListFragment())),
        MAP(R.id.nav_map, R.string.menu_map, new FragmentSwitchListener(new MapFragment())),
        SETTINGS(R.id.nav_settings, R.string.settings, new ActivityStarter(MySettingActivity.class)),
        PURCHASES(R.id.nav_purchases, R.string.purchases, new ActivityStarter(MyIAPActivity.class)),
        PRIVACY(R.id.nav_privacy, R.string.privacy, new ActivityStarter(MyPolicyActivity.class));

        final int itemId;
        private final int title;
        private final MenuItemListener listener;

        MenuAction(int itemId, int title, MenuItemListener listener) {
            this.itemId = itemId;
            this.title = title;
            this.listener = listener;
        }

        /**
         * Linear search over the constants; it returns null for an id that no action has, so
         * callers must handle that case.
         */
        public static MenuAction find(int itemId) {
            for (MenuAction action : values()) {
                if (action.itemId == itemId) {
                    return action;
                }
            }
            return null;
        }

        public void run(IxroRenAR activity, MenuItem item) {
            listener.onMenuItemSelected(activity, item, this);
        }
    }

    private static class ActivityStarter implements MenuItemListener {
        private final Class<? extends Activity> target;

        ActivityStarter(Class<? extends Activity> target) {
            this.target = target;
        }

        @Override
        public void onMenuItemSelected(IxroRenAR activity, MenuItem menuItem, Menu2.MenuAction action) {
            // The menu item and the action are ignored; only the target class decides which
            // activity starts.
            activity.startActivity(new Intent(activity, target));
        }
    }

    /**
     * Package-private so that MenuHelper.select can change it; the change shows up on the next
     * inflate.
     */
    MenuAction checked;

    Menu2(MenuAction checked) {
        this.checked = checked;
    }

    /**
     * The entries are added once; the activity receives their clicks.
     */
    public void inflate(IxroRenAR activity) {
        NavigationView navigation = activity.findViewById(R.id.nav_view);
        Menu menu = navigation.getMenu();
        // A non-empty menu means the entries are already there, so a repeat call only refreshes
        // the checked item and the listener and does not add the entries twice.
        if (menu.size() == 0) {
            for (MenuAction action : MenuAction.values()) {
                // The item order follows the declaration order of MenuAction, because values()
                // returns the constants in that order.
                menu.add(Menu.NONE, action.itemId, Menu.NONE, action.title);
            }
            // Makes the group exclusive, so checking one entry unchecks the others.
            menu.setGroupCheckable(Menu.NONE, true, true);
        }
        navigation.setCheckedItem(checked.itemId);
        navigation.setNavigationItemSelectedListener(activity);
    }
}
