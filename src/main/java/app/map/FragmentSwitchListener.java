/*
 * Menu listener that swaps one fixed fragment into the main container. For each selection, it
 * marks the action in the menu helper, replaces the fragment, sets the title from the item, and
 * then rebuilds the options menu.
 */
package app.map;

import android.view.MenuItem;

import androidx.fragment.app.Fragment;

import com.melnerex.mountainpeakar.IxroRenAR;
import com.melnerex.mountainpeakar.R;

import menu.Menu2;

public class FragmentSwitchListener implements Menu2.MenuItemListener {
    private final Fragment fragment;

    public FragmentSwitchListener(Fragment mfragment) {
        fragment = mfragment;
    }

    private void showFragment(IxroRenAR activity) {
        activity.getSupportFragmentManager().beginTransaction().replace(R.id.main_fragment, fragment).commit();
    }

    @Override
    public void onMenuItemSelected(IxroRenAR activity,
                                   MenuItem menuItem, Menu2.MenuAction action) {
        activity.getMenuHelper().select(action);
        showFragment(activity);
        activity.setTitle(menuItem.getTitle());
        activity.inflateMenu();
    }
}
