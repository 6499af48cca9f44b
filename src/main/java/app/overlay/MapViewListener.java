/*
 * A map listener that owns one HeadingOverlay and draws it every frame, then asks the view for
 * another render so the pulse keeps moving. Map moves are recorded as touches in analytics. A long
 * press on an ownerless MapMarker animates the view to it and zooms. Selecting a feature that has
 * an owner records the peak in analytics when the network is available.
 */
package app.overlay;

import ixroren.ar.AppState;
import ixroren.ar.Coordinate;
import ixroren.ar.PeakInfo;
import ixroren.ar.PeakNode;

import util.Analytics;

import features.Feature;
import geometry.MapMarker;

import mapview.MapListener;

import com.melnerex.mountainpeakar.views.MyMapViewOSM3D;

import javax.microedition.khronos.opengles.GL10;

/**
 * Responds to input on the map view and draws the heading overlay.
 */
public class MapViewListener extends MapListener {

    private MyMapViewOSM3D mapView;
    private HeadingOverlay overlay;

    public MapViewListener(MyMapViewOSM3D mapView) {
        this.mapView = mapView;
        this.overlay = new HeadingOverlay();
    }

    @Override
    public void onDraw(GL10 gl, float scale) {
        if (overlay != null && mapView != null) {
            overlay.draw(gl, scale);
            // Requesting a render after every draw keeps frames coming, so the overlay's spin
            // keeps advancing even when nothing else changes.
            mapView.requestRender();
        }
    }

    @Override
    public void onInvalidate() { }

    @Override
    public void onMapMoved(double x, double y, boolean stable) {
        Analytics.trackTouch();
    }

    @Override
    public void onPreDraw(GL10 gl, float scale) { }

    @Override
    public void onSurfaceChanged(GL10 gl, int displayId, int flag) { }

    @Override
    public void onFeatureLongPressed(Feature feature, double x, double y, boolean isSpace) {
        // Only ownerless MapMarker features react to a long press; every other feature is ignored.
        if (feature instanceof MapMarker && feature.getOwner() == null) {
            if (mapView != null) {
                mapView.animateTo(((MapMarker) feature).getPosition(), 300);
                // Both the move and the zoom to 1f run over the same 300 duration.
                mapView.animateZoom(1f, 300);
            }
        }
    }

    @Override
    public void onFeatureSelected(Feature feature, boolean isSpace) {
        if (feature.getOwner() != null) {
            // Tracking is skipped while the network is unavailable.
            if (AppState.INSTANCE.getLocationTracker().isNetworkAvailable()) {
                // Assumes that the data of owned features is a PeakInfo; any other type throws
                // ClassCastException.
                PeakInfo peakInfo = (PeakInfo) feature.data;
                if (peakInfo != null) {
                    // The two middle fields are left as empty strings, so only the name,
                    // description and location are filled.
                    PeakNode pn = new PeakNode(peakInfo.getName(), "", "", peakInfo.getDescription());
                    pn.setLocation(new Coordinate(peakInfo.getLatitude(), peakInfo.getLongitude()));
                    Analytics.trackPeak(pn);
                }
            }
        }
    }

    /**
     * Lets callers feed the overlay its location and heading and turn it on or off.
     */
    public HeadingOverlay getOverlay() { return overlay; }
}
