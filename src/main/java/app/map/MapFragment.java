/*
 * Shows a 3D tile map with the user's position and clustered peak markers when AR tracking is on,
 * and inflates a placeholder layout otherwise. onCreateView configures the map view, builds the
 * layers and the shared static marker and label styles, registers the fragment with the location
 * tracker and the sensors, and draws the last known location if there is one. Each location update
 * then rebuilds the self marker and every peak marker and moves the camera, while an orientation
 * update only rotates the map and the heading overlay. onDestroyView unregisters the same listener
 * reference, and the map view is paused, resumed and stopped only while the camera is running.
 */
package app.map;

import core.MapView;
import geometry.Point2D;

import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.location.Location;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import geometry.MapMarker;

import com.melnerex.mountainpeakar.R;
import com.melnerex.mountainpeakar.views.MyMapViewOSM3D;

import spatial.DefaultStyle;

import tiles.TileSource;

import cache.BitmapLoader;

import h3.FadeLayer;

import listeners.CameraStateListener;
import listeners.LocationListener2;

import app.overlay.HeadingOverlay;
import app.overlay.MapViewListener;
import app.overlay.MarkerClusterer;

import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

import layers.Layer;

import ixroren.ar.AppState;
import ixroren.ar.LocationProvider;
import ixroren.ar.Orientation;
import ixroren.ar.PeakInfo;

import map.layer.TouchableLayer;

import util.Analytics;

import styles.LabelStyle;
import styles.MarkerStyle;

import labels.MapLabel;

import clustering.ClusterSource;

/**
 * Receives location and sensor callbacks as their observer; every callback goes through
 * updateMapPosition, which needs the layers and styles that onCreateView builds in its AR branch.
 */
public class MapFragment extends Fragment implements CameraStateListener, LocationListener2 {
    /**
     * Provider name shown as the self marker's title; overwritten on each location update.
     */
    private String userLabel = "";
    /**
     * The same reference is passed to addObserver and removeObserver, so registration and removal
     * match.
     */
    private MapFragment selfListener;
    private MyMapViewOSM3D mapView;
    private Location lastLocation;
    private Orientation lastOrientation;
    private TextView locationText;
    private TouchableLayer userLocationLayer;
    /**
     * Current self marker, kept so the previous one can be removed before a new one is added,
     * leaving at most one on the layer.
     */
    private MapMarker selfMarker;
    /**
     * Marker size factor, densityDpi / 480, set by applyDensityZoom before any style or cluster
     * icon reads it.
     */
    private float iconScale;
    /**
     * Static styles are shared by all instances and rebuilt on each onCreateView, before the first
     * updateMapPosition call reads them.
     */
    private static MarkerStyle selfIcon;
    private static LabelStyle selfLabelStyle;
    private static MarkerStyle peakIcon;
    private static LabelStyle peakLabelStyle;
    /**
     * Holds the peak markers; it is cleared and refilled on every location update and read by the
     * clustering layer.
     */
    ClusterSource<MapMarker> markerCluster;
    /**
     * True when the matching setting equals "1"; otherwise values are converted to feet or miles.
     */
    private boolean useMeters, useKilometers;

    private void showToast(String message) {
        Toast.makeText(getContext(), message, Toast.LENGTH_SHORT).show();
    }
    private int dpToPx(int dp) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, getResources().getDisplayMetrics());
    }
    /**
     * Truncates toward zero: 1000 gives "1000m" in metric, or 1000 × 3.2808399 = 3280.8, shown as
     * "3280 ft".
     */
    private String formatAltitude(double alt) {
        return useMeters ? ((int) alt) + "m" : ((int) (alt * 3.2808399)) + " ft";
    }
    /**
     * Input is taken as kilometres: 10 gives "10 km", or 10 × 0.621371 = 6.2, truncated to "6 mi".
     */
    private String formatDistance(double dist) {
        return useKilometers ? ((int) dist) + " km" : ((int) (dist * 0.621371)) + " mi";
    }
    private void onResumeUpdate() {
    }

    /**
     * Fragments need a public no-argument constructor so the framework can recreate them.
     */
    public MapFragment() {
    }

    /**
     * Derives a tile zoom bias and an icon scale from screen density, with 240 dpi as the point of
     * zero bias.
     */
    private void applyDensityZoom() {
        float densityDpi = getResources().getDisplayMetrics().densityDpi;
        // densityDpi is a float, so the division keeps fractions: at 480 dpi, log2(480 / 240) = 1
        // gives zoom -1 and a bias of -0.5; at 160 dpi, log2(0.667) ≈ -0.585 gives a bias of about
        // +0.29.
        float zoom = (float) -(Math.log(densityDpi / 240) / Math.log(2));
        mapView.getOptions().setTileZoomLevelBias(zoom / 2);
        // 480 dpi gives a scale of 1.0 and 240 dpi gives 0.5.
        iconScale = densityDpi / 480;
    }

    @Override
    public void onPause() {
        super.onPause();
        // The map view is paused here and resumed in onResume only while the camera runs, so the
        // two calls stay paired under the same flag.
        if (AppState.INSTANCE.isCameraRunning()) {
            mapView.onPause();
        }
    }

    /**
     * Must run after the active layer is set, since the cluster source takes that layer's style,
     * and after applyDensityZoom, since cluster icons read iconScale when they are drawn.
     */
    void initClusterLayer() {
        markerCluster = new ClusterSource<>(mapView.getLayers().getActiveLayer().getStyle());
        MarkerClusterer.ClusterStrategy<MapMarker> markerFactory = new MarkerClusterer.ClusterStrategy<MapMarker>() {
            // One icon per cluster size, so each count is rendered to a bitmap once and reused for
            // every later cluster of that size.
            private Map<Integer, MarkerStyle> iconCache = new TreeMap<Integer, MarkerStyle>();

            @Override
            public Point2D getPosition(MapMarker marker) {
                return marker.getMapPos();
            }

            @Override
            public synchronized MapMarker createCluster(List<MapMarker> elements, Point2D point) {
                MarkerStyle style = iconCache.get(elements.size());
                if (style == null) {
                    Bitmap b = Bitmap.createBitmap(BitmapLoader.load(getResources(),
                            R.drawable.cluster));
                    // The copy is a mutable ARGB_8888 bitmap, which the Canvas needs to draw into;
                    // the count is centred horizontally, with its baseline 2 dp below the vertical
                    // middle.
                    Bitmap bitmap = b.copy(Bitmap.Config.ARGB_8888, true);
                    Canvas canvas = new Canvas(bitmap);
                    Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
                    p.setTextAlign(Paint.Align.CENTER);
                    p.setTextSize(getResources().getDimensionPixelSize(R.dimen.myFont2Size));
                    p.setTypeface(Typeface.DEFAULT_BOLD);
                    p.setColor(Color.BLACK);
                    p.setAlpha(200);
                    p.setStyle(Paint.Style.FILL);
                    canvas.drawText(Integer.toString(elements.size()), b.getWidth() / 2.0f,
                            b.getHeight() / 2.0f + dpToPx(2), p);
                    style = MarkerStyle.builder().setBitmap(bitmap).setSize(iconScale).build();
                    iconCache.put(elements.size(), style);
                }
                // Cluster markers carry no label and no peak data, unlike the peak markers they
                // stand for.
                return new MapMarker(point, null, style, null);
            }
        };

        // create clustering layer that manages and draws cluster markers
        MarkerClusterer<MapMarker> clusterLayer = new MarkerClusterer<>(markerCluster, 0.05f, 2, markerFactory);

        // wrap clustering layer to provide selection of cluster markers
        TouchableLayer touchableClusterLayer = new TouchableLayer(clusterLayer);
        // add TouchableLayer on top
        mapView.getLayers().addLayer(touchableClusterLayer);
    }
    @Override
    public void onResume() {
        super.onResume();
        onResumeUpdate();
        if (AppState.INSTANCE.isCameraRunning())
            mapView.onResume();
    }

    @Override
    public void onLocationUpdate(Location location) {
        // A fix with latitude exactly 0 is dropped and the previous lastLocation is kept, so the
        // map stays at the earlier position.
        if (location.getLatitude() != 0) {
            lastLocation = location;
            updateMapPosition(true);
        }
    }

    @Override
    public void onOrientationChanged(Orientation orientation) {
        lastOrientation = orientation;
        updateMapPosition(false);
    }
    /**
     * true redraws everything tied to lastLocation and needs it non-null; false only applies
     * lastOrientation to the map rotation and the heading.
     */
    private void updateMapPosition(boolean location_or_orientation) {
        if (location_or_orientation) {

            if (locationText != null) {
                // Colour shows fix quality: no accuracy is red, accuracy above 30 is orange, and
                // 30 or less is dark green.
                if (!lastLocation.hasAccuracy())
                    locationText.setTextColor(getResources().getColor(R.color.red));
                else if (lastLocation.getAccuracy() > 30)
                    locationText.setTextColor(getResources().getColor(R.color.orange));
                else
                    locationText.setTextColor(getResources().getColor(R.color.dark_green));
                // Locale.US keeps a dot as the decimal separator whatever the device locale.
                locationText.setText(String.format(Locale.US, "lat: %.2f \nlon: %.2f \naltitude: %.0f", lastLocation.getLatitude(),
                        lastLocation.getLongitude(), lastLocation.getAltitude()));
            }

            // The camera focus uses the layer collection's style, while the markers below are
            // projected with the active layer's style.
            Point2D mapPos = mapView.getLayers().getStyle().toLocal(new Point2D(lastLocation.getLongitude(),
                    lastLocation.getLatitude()));

            // update camera position
            mapView.setFocusPoint(mapPos);

            // Removing the old self marker first keeps only one on the layer.
            if (selfMarker != null)
                userLocationLayer.removeElement(selfMarker);
            mapPos = mapView.getLayers().getActiveLayer().getStyle().toLocal(new Point2D(lastLocation.getLongitude(),
                    lastLocation.getLatitude()));
            AppState appState = AppState.INSTANCE;
            userLabel = appState.getLocationTracker().getProviderName();
            MapLabel userLabelObject = new MapLabel(userLabel, "", selfLabelStyle);
            selfMarker = new MapMarker(mapPos, userLabelObject, selfIcon, null);
            userLocationLayer.addElement(selfMarker);
            // The cluster source is emptied and every peak from the database is re-added, so peak
            // markers and their altitude and distance labels are rebuilt on each location update.
            markerCluster.clear();

            for(PeakInfo pi : appState.getDatabase().getPeaks()) {
                double Lat = pi.getLatitude();
                double Lon = pi.getLongitude();

                String Metadata = "Altitude : " + formatAltitude(pi.getAltitude()) + "\n" + "Distance : " + formatDistance(pi.getDistance());
                mapPos = mapView.getLayers().getActiveLayer().getStyle().toLocal(new Point2D(Lon, Lat));
                MapLabel peakLabel = new MapLabel(pi.getName(), Metadata, peakLabelStyle);
                // The PeakInfo is attached to the marker, unlike cluster markers, which carry
                // none.
                MapMarker peakMarker = new MapMarker(mapPos, peakLabel, peakIcon, pi);
                markerCluster.add(peakMarker);
            }

            // This cast relies on onCreateView installing a MapViewListener as the map listener
            // before any update arrives.
            HeadingOverlay mapOverlay = ((MapViewListener) mapView.getOptions().getOverlay()).getOverlay();
            // The overlay receives the active layer's style and target together with the fix, and
            // is then enabled.
            if (mapOverlay != null) {
                mapOverlay.onLocationChanged(mapView.getLayers().getActiveLayer().getStyle(), mapView.getLayers().getActiveLayer().getTarget(), lastLocation);
                mapOverlay.setEnabled(true);
            }
        } else {
            // Rotation is 360 minus the azimuth, so an azimuth of 90 gives 270; the heading
            // overlay gets the same angle.
            mapView.setMapRotation(360.0f - (float) lastOrientation.getAzimuth());
            HeadingOverlay mapOverlay = ((MapViewListener) mapView.getOptions().getOverlay()).getOverlay();
            if (mapOverlay != null) {
                mapOverlay.setHeading(360 - (float) lastOrientation.getAzimuth());
            }
        }
    }

    @Override
    public void onConfigurationChanged(final Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Any orientation other than landscape, including undefined, switches the AR overlay to
        // portrait.
        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            AppState appState = AppState.INSTANCE;
            if(appState.getArOverlay() != null)
                appState.getArOverlay().setLandscapeMode();
        } else {
            AppState appState = AppState.INSTANCE;
            if(appState.getArOverlay() != null)
                appState.getArOverlay().setPortraitMode();
        }
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        selfListener = this;
        View view;
        AppState appState = AppState.INSTANCE;
        // Without AR tracking only the placeholder layout is returned; mapView, the layers and the
        // styles are never set up and no observers are registered.
        if (appState.isArTracking()) {
            if (!appState.isReady()) {
                // The remaining count is 5 minus limitedCallCount, clamped so it never shows a negative
                // number.
                int limitArRendering = 5 - appState.getArView().limitedCallCount;
                if (limitArRendering < 0) {
                    limitArRendering = 0;
                }
                // The toast is shown only while AppState reports that it is not ready.
                showToast("remaining " + String.valueOf(limitArRendering) + " use");
            }
            view = inflater.inflate(R.layout.map, container, false);

            // This mirrors onConfigurationChanged, but here anything other than portrait counts as
            // landscape.
            if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
                if(appState.getArOverlay() != null)
                    appState.getArOverlay().setPortraitMode();
            }
            else {
                if(appState.getArOverlay() != null)
                    appState.getArOverlay().setLandscapeMode();
            }
        }
        else {
            view = inflater.inflate(R.layout.nomap, container, false);
            return view;
        }

        // Unit settings are compared against "1" ignoring case; any other value selects feet or
        // miles.
        useMeters = appState.getSettings().getHeightUnits().equalsIgnoreCase("1");
        useKilometers = appState.getSettings().getDistanceUnits().equalsIgnoreCase("1");
        mapView = view.findViewById(R.id.mapViewOSM3D);
        mapView.setComponents(new MapView());
        // Tiles for zoom levels 0 to 17 are fetched by filling zoom, y and x into the URL
        // template.
        TileSource webSource = new TileSource(new DefaultStyle(), 0, 17, "https://services.arcgisonline.com/ArcGIS/rest/services/World_Topo_Map/MapServer/tile/{zoom}/{y}/{x}/");
        Layer baseLayer = new FadeLayer(webSource, 0);
        // The base layer must be active before applyDensityZoom, initClusterLayer and the user
        // layer use it.
        mapView.getLayers().setActiveLayer(baseLayer);
        applyDensityZoom();
        mapView.getOptions().setRasterTaskPoolSize(4);
        mapView.setMapRotation(0f);
        mapView.setZoom(14);
        mapView.setTilt(20);
        mapView.getOptions().setPreloading(true);
        mapView.getOptions().setSeamlessHorizontalPan(true);
        mapView.getOptions().setTileFading(true);
        mapView.getOptions().setKineticPanning(true);
        mapView.getOptions().setDoubleClickZoomIn(true);
        mapView.getOptions().setDualClickZoomOut(true);
        mapView.getOptions().setSkyDrawMode(2);
        mapView.getOptions().setSkyOffset(4.86f);
        // Hours 0 to 19, early morning included, use the lit sky; the choice is made once, when
        // the view is created.
        if (Calendar.getInstance().get(Calendar.HOUR_OF_DAY) >= 20) { // sky after 20h 00 is off
            mapView.getOptions().setSkyBitmap(BitmapLoader.load(getResources(), R.drawable.sky_off));
        }
        else {
            mapView.getOptions().setSkyBitmap(BitmapLoader.load(getResources(), R.drawable.sky_on));
        }
        mapView.getOptions().setBackgroundPlaneDrawMode(2);
        mapView.getOptions().setBackgroundPlaneBitmap(BitmapLoader.load(getResources(), R.drawable.background_plane));
        mapView.getOptions().setClearColor(Color.WHITE);
        // Caches are 40 MiB of textures and 8 MiB of compressed data in memory, plus 100 MiB on
        // disk under "mapcache" in the app's database folder.
        mapView.getOptions().setTextureMemoryCacheSize(40 * 1024 * 1024);
        mapView.getOptions().setCompressedMemoryCacheSize(8 * 1024 * 1024);
        mapView.getOptions().setPersistentCachePath(appState.getContext().getDatabasePath("mapcache").getPath());
        mapView.getOptions().setPersistentCacheSize(100 * 1024 * 1024);

        // Created with the base layer's style, the same one used to project the self and peak
        // markers.
        userLocationLayer = new TouchableLayer(baseLayer.getStyle());
        // Added before the cluster layer, which initClusterLayer then places above it.
        mapView.getLayers().addLayer(userLocationLayer);

        initClusterLayer();

        Bitmap selfMarkerBitmap = BitmapLoader.load(getResources(), R.drawable.its_me);
        selfIcon = MarkerStyle.builder().setBitmap(selfMarkerBitmap).setSize(iconScale).setAnchorOffset(0.2f).build();
        selfLabelStyle = LabelStyle.builder().setTitleFont(Typeface.create("Arial", Typeface.BOLD),
                getResources().getDimensionPixelSize(R.dimen.myFont2Size)).setDescriptionFont(Typeface.create("Arial", Typeface.BOLD_ITALIC),
                getResources().getDimensionPixelSize(R.dimen.myFont2Size)).build();

        // Peak resources come from the AR view rather than from this fragment; the peak icon is
        // two thirds the size of the self icon.
        Bitmap peakMarkerBitmap = BitmapLoader.load(appState.getArView().getResources(), R.drawable.a_peak);
        peakIcon = MarkerStyle.builder().setBitmap(peakMarkerBitmap).setSize(iconScale * 2.0f / 3.0f).setAnchorOffset(0.2f).build();
        peakLabelStyle = LabelStyle.builder().setTitleFont(Typeface.create("Arial", Typeface.BOLD),
                appState.getArView().getResources().getDimensionPixelSize(R.dimen.myFont3Size)).setDescriptionFont(Typeface.create("Arial", Typeface.NORMAL),
                appState.getArView().getResources().getDimensionPixelSize(R.dimen.myFont2Size)).build();

        Analytics.attachPhotoView(view.findViewById(R.id.photos_on_map));

        MapViewListener mapListener = new MapViewListener(mapView);
        // The listener must be set before updateMapPosition runs, because that method casts it
        // back to MapViewListener.
        mapView.getOptions().setMapListener(mapListener);
        // Mapping starts only after the listener is set; the matching stopMapping in onDestroyView
        // runs only while the camera is running.
        mapView.startMapping();

        // Get location object
        locationText = view.findViewById(R.id.map_location);
        LocationProvider locationTracker = appState.getLocationTracker();
        // Callbacks can arrive any time after this registration, which is why every field they use
        // is set above.
        locationTracker.addObserver(selfListener);
        appState.getSensors().addObserver(selfListener);
        // If the tracker already has a fix, the map and markers are drawn at once instead of
        // waiting for the next update.
        lastLocation = locationTracker.getLastLocation();
        if(lastLocation != null)
            updateMapPosition(true);

        // Return view
        return view;
    }

    @Override
    public void onDestroyView() {
        // Observers are removed before the view is torn down, so no later callback reaches the
        // destroyed map view.
        AppState appState = AppState.INSTANCE;
        appState.getSensors().removeObserver(selfListener);
        LocationProvider locationTracker = appState.getLocationTracker();
        locationTracker.removeObserver(selfListener);
        // As in onPause, mapping is stopped only while the camera is running.
        if (appState.isCameraRunning()) {
            mapView.stopMapping();
        }
        Analytics.endSession();
        super.onDestroyView();
    }
}
