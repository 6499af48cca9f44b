/*
 * Shows nearby peaks in an expandable list backed by a PeakListAdapter. The adapter observes the
 * shared location tracker from onCreateView until onDestroyView and gets the best known location
 * on each resume. Clicking a group that has no children ends the analytics session and records
 * that peak. A configuration change sets the overlay mode and detaches and reattaches this
 * fragment, so the view and its observer registration are rebuilt.
 */
package app.map;

import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;
import android.widget.ImageView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentTransaction;

import ixroren.ar.AppState;
import ixroren.ar.LocationProvider;
import ixroren.ar.PeakListAdapter;
import ixroren.ar.PeakNode;

import com.melnerex.mountainpeakar.R;
import com.melnerex.mountainpeakar.views.MyPhotoCurlView;

import util.Analytics;

/**
 * Fragment for UI with expandable list of peaks nearby
 */
public class ExpandableListFragment extends Fragment {
    // Adapter
    private PeakListAdapter adapter;

    /**
     * Returning false leaves the child click to the list's default handling.
     */
    private boolean onChildClick(ExpandableListView parent, View v,
                                 int groupPosition, int childPosition, long id) {
        final PeakNode child = (PeakNode) adapter.getChild(groupPosition, childPosition);
        return false;
    }

    private boolean onGroupClick(final ExpandableListView parent, final View v,
                                 int groupPosition, long id) {
        final PeakNode group = (PeakNode) adapter.getGroup(groupPosition);
        // A group with no children counts as a single peak and is tracked; in both branches false
        // is returned, so the list still expands or collapses the group itself.
        if (adapter.getChildrenCount(groupPosition) == 0) {
            Analytics.endSession();
            Analytics.trackPeak(group);
        } else {
            // The indicator's tag must hold a Boolean; a null tag makes the unboxing cast throw.
            ImageView imageView = v.findViewById(R.id.groupIndicator);
            final boolean isExpanded = (Boolean) imageView.getTag();
        }

        return false;
    }

    private void syncAdapter() {
        final LocationProvider loc = AppState.INSTANCE.getLocationTracker();
        // This needs a non-null location tracker; it pushes the best location so the distances are
        // current when the list comes back.
        adapter.onLocationUpdate(loc.getBestLocation());
    }

    @Override
    public void onResume() {
        super.onResume();
        syncAdapter();
    }

    @Override
    public void onConfigurationChanged(Configuration configuration) {
        super.onConfigurationChanged(configuration);

        if (configuration.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            if (AppState.INSTANCE.getArOverlay() != null) {
                AppState.INSTANCE.getArOverlay().setLandscapeMode();
            }
        } else {
            if (AppState.INSTANCE.getArOverlay() != null) {
                AppState.INSTANCE.getArOverlay().setPortraitMode();
            }
        }
        // own reload
        try {
            // Detaching and reattaching runs onDestroyView and then onCreateView, which inflates
            // the layout for the new configuration and moves the adapter registration to a new
            // adapter.
            FragmentTransaction ft = getParentFragmentManager().beginTransaction();
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // With reordering off, the detach and attach run in order and are not merged into
                // nothing.
                ft.setReorderingAllowed(false);
            }
            ft.detach(this).attach(this).commit();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        final FragmentActivity activity = getActivity();

        // create and attach view //
        final View view = inflater.inflate(R.layout.list, container, false);

        // create list model //
        this.adapter = new PeakListAdapter(activity);

        // switch the overlay mode to the current orientation //
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
            if (AppState.INSTANCE.getArOverlay() != null) {
                AppState.INSTANCE.getArOverlay().setPortraitMode();
            }
        } else {
            if (AppState.INSTANCE.getArOverlay() != null) {
                AppState.INSTANCE.getArOverlay().setLandscapeMode();
            }
        }

        // register listener for list //
        final ExpandableListView listView = view.findViewById(R.id.listView);
        listView.setAdapter(adapter);
        // Both listeners pass the click on to the private handlers, whose return value decides
        // whether the list's default behavior runs.
        listView.setOnChildClickListener((parent, v, groupPosition, childPosition, id) -> ExpandableListFragment.this.onChildClick(parent, v, groupPosition, childPosition, id));
        listView.setOnGroupClickListener((parent, v, groupPosition, id) -> {
            return ExpandableListFragment.this.onGroupClick(parent, v, groupPosition, id);
        });

        MyPhotoCurlView curlView = view.findViewById(R.id.photos_on_list);
        // The photo view on the list is handed to Analytics.
        Analytics.attachPhotoView(curlView);

        // register location listener
        AppState.INSTANCE.getLocationTracker().addObserver(adapter);

        return view;
    }

    @Override
    public void onDestroyView() {
        // This pairs with the registration in onCreateView; without it, each reattach would leave
        // the old adapter observing the tracker.
        AppState.INSTANCE.getLocationTracker().removeObserver(adapter);

        Analytics.endSession();
        super.onDestroyView();
    }
}
