/*
 * Shows the camera AR view through a CameraOverlayController created in onCreateView, which every
 * other callback uses afterwards. The controller observes the shared orientation sensor and
 * location tracker from AppState while the view exists and stops observing them in onDestroyView.
 * Screen orientation decides the shared overlay's mode and whether the distance seek bar is
 * visible. The bottom sheet opens expanded and cannot stay hidden.
 */
package app.map;

import android.content.res.Configuration;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import ixroren.ar.AppState;
import ixroren.ar.LocationProvider;
import ixroren.ar.OrientationSensor;

import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.melnerex.mountainpeakar.R;
import com.melnerex.mountainpeakar.views.CameraOverlayController;

import util.Analytics;

public class CameraFragment extends Fragment {

    /**
     * Augmented Reality Viewer
     */
    protected CameraOverlayController arView;

    /**
     * Runs from onResume and needs arView from onCreateView; if that has not run, this call throws
     * a NullPointerException.
     */
    private void resumeAr() {
        arView.release();
    }

    @Override
    public void onResume() {
        super.onResume();
        resumeAr();
    }

    @Override
    public void onConfigurationChanged(Configuration configuration) {
        super.onConfigurationChanged(configuration);

        // Only landscape shows the seek bar here, so an undefined orientation takes the portrait
        // branch.
        if (configuration.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            // The shared overlay may not exist yet, so it is null-checked on each read; arView is
            // not checked because a created view is assumed.
            if (AppState.INSTANCE.getArOverlay() != null) {
                AppState.INSTANCE.getArOverlay().setLandscapeMode();
            }
            arView.showDistanceSeekBar();
        } else {
            if (AppState.INSTANCE.getArOverlay() != null) {
                AppState.INSTANCE.getArOverlay().setPortraitMode();
            }
            arView.hideDistanceSeekBar();
        }
    }

    // UI //

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container, Bundle savedInstanceState) {
        // create and attach view //
        final View view = inflater.inflate(R.layout.camera, container, false);
        this.arView = new CameraOverlayController(getActivity(), view);

        // show or hide seek bar //
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
            if (AppState.INSTANCE.getArOverlay() != null) {
                AppState.INSTANCE.getArOverlay().setPortraitMode();
            }
            arView.hideDistanceSeekBar();
        } else {
            if (AppState.INSTANCE.getArOverlay() != null) {
                AppState.INSTANCE.getArOverlay().setLandscapeMode();
            }
            arView.showDistanceSeekBar();
        }

        // register sensor listeners for ar //
        OrientationSensor sensors = AppState.INSTANCE.getSensors();
        // The current orientation is pushed at once so the overlay does not wait for the next
        // sensor event to draw.
        if (sensors != null) {
            sensors.addObserver(arView);
            arView.onOrientationChanged(sensors.getOrientation());
        }
        LocationProvider loc = AppState.INSTANCE.getLocationTracker();
        if (loc != null) {
            loc.addObserver(arView);
            // The provider name is shown only when a fix already exists; otherwise both wait for
            // the first location callback.
            if (loc.getCurrentLocation() != null) {
                arView.onLocationUpdate(loc.getCurrentLocation());
                arView.setDataText(loc.getProviderName());
            }
        }

        // open sheet
        final BottomSheetBehavior bottomSheet = BottomSheetBehavior.from(view.findViewById(R.id.linear_layout_bottom_sheet));
        bottomSheet.setState(BottomSheetBehavior.STATE_EXPANDED);
        bottomSheet.addBottomSheetCallback(new BottomSheetBehavior.BottomSheetCallback() {
            @Override
            public void onStateChanged(View sheet, int newState) {
                // Hiding is turned into collapsing, so a swipe can never leave the sheet
                // unreachable.
                if (newState == BottomSheetBehavior.STATE_HIDDEN) {
                    bottomSheet.setState(BottomSheetBehavior.STATE_COLLAPSED);
                }
            }
            @Override
            public void onSlide(View sheet, float slideOffset) {}

        });

        return arView.getView();
    }

    @Override
    public void onDestroyView() {
        // Unregisters the controller from the same sources, with the same null checks, so a
        // recreated view does not leave a stale observer behind.
        OrientationSensor sensors = AppState.INSTANCE.getSensors();
        if (sensors != null) {
            sensors.removeObserver(arView);
        }
        LocationProvider loc = AppState.INSTANCE.getLocationTracker();
        if (loc != null) {
            loc.removeObserver(arView);
        }

        Analytics.endSession();
        super.onDestroyView();
    }
}
