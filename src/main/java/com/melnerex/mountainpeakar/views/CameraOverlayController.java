/*
 * Builds the camera screen as one FrameLayout that stacks a TextureView preview, the AR overlay,
 * gesture detectors, a marker view, a bias slider and the inflated control layout, and routes
 * their input to the legacy android.hardware.Camera. The camera is opened once the TextureView's
 * surface is available and the camera permission is granted, oriented when the surface size
 * changes, and released when the surface is destroyed. Taps on the container zoom, start a
 * tap-to-focus cycle that returns to continuous focus after three seconds, or go to the data view.
 * Location and orientation callbacks refresh the overlay and the GPS and compass badges, while the
 * bias and distance controls persist their values in default shared preferences.
 */
package com.melnerex.mountainpeakar.views;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.location.Location;
import android.location.LocationManager;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.Display;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.view.ContextThemeWrapper;
import androidx.core.content.ContextCompat;

import com.melnerex.mountainpeakar.R;

import overlay.FocusGestureDetector;
import overlay.SensorOverlayView;
import overlay.ZoomGestureDetector;

import listeners.CameraStateListener;
import listeners.LocationListener2;

import util.Analytics;
import util.PhotoStore;

import ixroren.ar.AppState;
import ixroren.ar.Orientation;

import java.util.ArrayList;
import java.util.List;

/**
 * Controller that wires camera preview, overlays, and interactive controls.
 * <p>
 * View  → Controller: user interaction
 * Controller → Views: state/drawing updates
 */
public class CameraOverlayController implements TextureView.SurfaceTextureListener, LocationListener2, CameraStateListener {

    /**
     * Used for sounds, resources, the package manager and the window service; the preference and
     * permission code reads AppState's context instead.
     */
    private Context context;
    /**
     * Set in onSurfaceTextureAvailable and nulled in onSurfaceTextureDestroyed, so the
     * camera-touching handlers check it for null first.
     */
    private Camera camera;
    /**
     * Index given to Camera.open, reused by getCameraOrientation to read the sensor orientation
     * and facing.
     */
    private int cameraId;
    /**
     * The ArOverlay built in setupViews; the constructor's overlayView parameter is a different
     * view, the inflated layout holding the buttons.
     */
    private ArOverlay overlayView;

    private FrameLayout container;

    private MySeekBarView distanceSeekBar;
    private MyGpsView gpsView;
    private MyCompassView compassView;
    private ZoomGestureDetector zoomDetector;
    private FocusGestureDetector focusDetector;
    private SensorOverlayView markerView;
    private BiasSlider biasView;
    /**
     * Zoom as a fraction of the camera's maximum; starts at 0 and changes only when the camera
     * reports zoom support.
     */
    private float zoomLevel;
    /**
     * True when the device has neither a compass nor a gyroscope feature; bias drags then push the
     * current orientation to the overlay themselves.
     */
    private boolean sensorMissing = false;
    /**
     * Display rotation in degrees, written only by onSurfaceTextureSizeChanged while a camera is
     * open and read by getCameraOrientation; it stays 0 until then.
     */
    private int displayRotation;
    /**
     * Main-looper handler that carries autofocus results and the delayed focus reset onto the UI
     * thread.
     */
    private Handler handler;
    /**
     * One-stream pool that plays the focus beep and shutter sound through the ids loaded in the
     * constructor.
     */
    private SoundPool soundPool;
    private int focusBeepId;
    private int shutterSoundId;

    /**
     * After a capture the JPEG bytes go to PhotoStore, and the preview, which the legacy camera
     * leaves stopped after takePicture, is restarted so the live view resumes.
     */
    final private Camera.PictureCallback pictureCallback = new Camera.PictureCallback() {
        @Override
        public void onPictureTaken(byte[] imageData, Camera c) {
            PhotoStore.save(context, imageData);
            camera.stopPreview();
            camera.startPreview();
        }
    };

    /**
     * Create the overlay controller and wire up view references.
     */
    public CameraOverlayController(Context context, View overlayView) {
        this.context = context;

        // From Lollipop on the pool is built with sonification attributes; older releases fall
        // back to the deprecated constructor on the music stream.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            AudioAttributes attrs = new AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_ASSISTANCE_SONIFICATION)
                    .setFlags(AudioAttributes.FLAG_AUDIBILITY_ENFORCED)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                    .build();
            soundPool = new SoundPool.Builder()
                    .setMaxStreams(1)
                    .setAudioAttributes(attrs)
                    .build();
        } else {
            soundPool = new SoundPool(1, AudioManager.STREAM_MUSIC, 0);
        }
        // Each sound is loaded once here; the play methods only reuse the returned ids.
        focusBeepId = soundPool.load(this.context, R.raw.focus_beep, 1);
        shutterSoundId = soundPool.load(this.context, R.raw.take_a_photo, 1);

        // setupViews creates the handler, the detectors and the container returned by getView.
        setupViews(context, overlayView);
    }

    /**
     * Release the distance seek bar and the marker view, and reload the overlay's settings.
     */
    public void release() {
        distanceSeekBar.release();
        markerView.release();
        overlayView.reloadSettings();
    }

    /**
     * Pass a text on to the overlay's data view.
     */
    public void setDataText(String text) {
        overlayView.getDataView().onStatus(text);
    }

    /**
     * Build the focus and metering areas for tap-to-focus.
     */
    private static List<Camera.Area> buildFocusAreas(double touchX, double touchY,
                                              int viewWidth, int viewHeight,
                                              int cameraOrientation) {
        // Convert view coordinates to camera space (-1000..1000)
        double normalizedX = (touchX / viewWidth) * 2000 - 1000;
        // Example: a tap at (270, 480) in a 1080x1920 view gives (-500, -500), since 270/1080 =
        // 0.25 and 0.25 * 2000 - 1000 = -500.
        double normalizedY = (touchY / viewHeight) * 2000 - 1000;

        // Rotate to match camera orientation
        double angleRad = -cameraOrientation * Math.PI / 180;
        // Rotates by minus the camera orientation; with 90 degrees, cos = 0 and sin = -1, so
        // (-500, -500) becomes (-500, 500).
        double rotatedX = normalizedX * Math.cos(angleRad) - normalizedY * Math.sin(angleRad);
        double rotatedY = normalizedX * Math.sin(angleRad) + normalizedY * Math.cos(angleRad);

        // For (-500, 500) the focus square spans left -575, top 425, right -425, bottom 575, and
        // the metering square -650, 350, -350, 650.
        Rect focusRect = buildFocusRect(rotatedX, rotatedY, 150);
        Rect meteringRect = buildFocusRect(rotatedX, rotatedY, 300);

        // The focus area goes first, with the top weight 1000, so focusAt can take it alone via
        // subList(0, 1); the wider metering area gets weight 100.
        List<Camera.Area> areas = new ArrayList<>(2);
        areas.add(new Camera.Area(focusRect, 1000));
        areas.add(new Camera.Area(meteringRect, 100));
        return areas;
    }

    /**
     * Compute camera orientation using the current display rotation.
     */
    private int getCameraOrientation() {
        Camera.CameraInfo info = new Camera.CameraInfo();
        Camera.getCameraInfo(cameraId, info);
        int cameraOrientation = info.orientation;
        int facing = info.facing;
        int rotation;
        // Front camera: sensor orientation plus display rotation, then mirrored; e.g. 270 and 90
        // give 360 % 360 = 0, then (360 - 0) % 360 = 0. Back camera: orientation 90 with display
        // rotation 90 gives (90 - 90 + 360) % 360 = 0.
        if (facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
            rotation = (cameraOrientation + displayRotation) % 360;
            rotation = (360 - rotation) % 360;
        } else {
            rotation = (cameraOrientation - displayRotation + 360) % 360;
        }
        return rotation;
    }

    /**
     * Post focus feedback to the UI thread.
     */
    private void postFocusResult(boolean success) {
        // Marshals the focus result onto the main looper, where the focus detector view is
        // updated.
        handler.post(() -> {
            updateFocusIndicator(success);
        });
    }

    /**
     * Post the focus point to the UI thread.
     */
    private void postFocusPoint(PointF pt) {
        handler.post(() -> {
            updateFocusPoint(pt);
        });
    }

    /**
     * Build the container and wire the overlay views and controls.
     */
    @SuppressLint("ClickableViewAccessibility")
    private void setupViews(Context context, View overlayView) {
        // The container is the root view that getView hands out; its touch listener drives zoom,
        // focus and data-view taps.
        container = new FrameLayout(context);
        TextureView tw = new TextureView(context);
        tw.setSurfaceTextureListener(this);
        this.overlayView = new ArOverlay(context);
        // Takes the inflated layout, not the ArOverlay, because the seek bar is looked up in that
        // layout by id.
        setupDistanceSeekBar(overlayView);

        //set ontouchlistener
        container.setOnTouchListener(touchListener);

        handler = new Handler(Looper.getMainLooper());
        zoomDetector = new ZoomGestureDetector(context);
        focusDetector = new FocusGestureDetector(context);
        markerView = new SensorOverlayView(context);

        biasView = new BiasSlider(context);
        // The stored heading bias (default 0) is applied to the slider, the data view's heading
        // offset and the sun view, so all three start in step.
        float bias = PreferenceManager.getDefaultSharedPreferences(context).getFloat("bias", 0);
        biasView.setBias(bias);
        // The slider stays hidden until the manual_bias icon is tapped.
        biasView.setVisibility(View.GONE);
        biasView.setOnTouchListener((View v, MotionEvent e) -> onBiasTouch(v, e));
        this.overlayView.getDataView().setHeadingOffset(bias);
        this.overlayView.getSunView().setBias(bias);

        ImageView manual_bias = overlayView.findViewById(R.id.manual_bias);
        manual_bias.setOnClickListener((View v) -> showBiasView(v));

        gpsView = overlayView.findViewById(R.id.location);
        gpsView.setOnClickListener((View v) -> onGpsClick(v));
        Button takePhoto = overlayView.findViewById(R.id.take_a_photo);
        takePhoto.setOnClickListener((View v) -> takePhoto(v));
        compassView = overlayView.findViewById(R.id.orientation);
        PackageManager pm = context.getPackageManager();
        // The badge is switched off only when both features are absent; either sensor alone keeps
        // the default background.
        if (!pm.hasSystemFeature(PackageManager.FEATURE_SENSOR_COMPASS) &&
                !pm.hasSystemFeature(PackageManager.FEATURE_SENSOR_GYROSCOPE)) {
            sensorMissing = true;
            compassView.setBackground(context.getResources().getDrawable(R.drawable.sensor_box_off));
        }

        compassView.setOnClickListener((View v) -> onCompassClick(v));
        MyPhotoCurlView photoView = overlayView.findViewById(R.id.photos_on_camera);
        Analytics.attachPhotoView(photoView);

        // Children added later are drawn on top: preview at the bottom, then the ArOverlay, zoom
        // and focus detectors, markers and the bias slider.
        container.addView(tw);
        container.addView(this.overlayView);
        container.addView(zoomDetector);
        container.addView(focusDetector);
        container.addView(markerView);
        container.addView(biasView);
        // Both detectors are activated here; the container's touch listener consults them in
        // order.
        zoomDetector.setActive(true);
        focusDetector.setActive(true);

        // The inflated control layout is added last, so it draws above every other child.
        container.addView(overlayView);
    }

    /**
     * Update focus UI and play a beep on success.
     */
    private void updateFocusIndicator(boolean success) {
        // The beep plays only on success; the indicator shows either outcome.
        if (success) {
            playFocusBeep();
        }
        this.focusDetector.showFocusResult(success);
    }

    private void updateFocusPoint(PointF pt) {
        this.focusDetector.showFocusPoint(pt);
    }

    /**
     * Handle bias changes and propagate to views.
     */
    private boolean onBiasTouch(View v, MotionEvent e) {
        // On lift the final bias is persisted once; during a drag it is only propagated, so
        // preferences are not written per move.
        if (e.getAction() == MotionEvent.ACTION_UP) {
            AppState state = AppState.INSTANCE;
            Context ctx = state.getContext();
            if (ctx != null) {
                SharedPreferences.Editor sp = PreferenceManager.getDefaultSharedPreferences(ctx).edit();
                sp.putFloat("bias", this.biasView.getBias());
                sp.apply();
            }
        }
        else if (e.getAction() == MotionEvent.ACTION_MOVE) {
            AppState state = AppState.INSTANCE;
            Context ctx = state.getContext();
            if (ctx != null) {
                this.overlayView.getDataView().setHeadingOffset(biasView.getBias());
                this.overlayView.getSunView().setBias(biasView.getBias());
                // Without orientation sensors the current orientation from AppState is re-sent so
                // the overlay redraws with the new offset.
                if (this.sensorMissing) {
                    Orientation orientation = state.getSensors().getOrientation();
                    overlayView.updateOrientation(orientation.getAzimuth(), orientation.getPitch(), orientation.getRoll());
                }
            }
        }
        // Returning false leaves the event to the slider's own handling.
        return false;
    }

    /**
     * Show manual bias UI.
     */
    private void showBiasView(View v) {
        biasView.setVisibility(View.VISIBLE);
    }

    private static void onGpsClick(View v) {
        AppState state = AppState.INSTANCE;
        // Only when the tracker reports GPS disabled is the AR view asked to request location
        // updates; otherwise the tap does nothing.
        if (state.getLocationTracker().isGpsDisabled()) {
            state.getArView().requestLocationUpdates();
        }
    }

    /**
     * Capture a photo and save to storage.
     */
    private void takePhoto(View v) {
        try {
            // The shutter sound plays only if takePicture returned; any RuntimeException skips it
            // and the capture is dropped.
            camera.takePicture(null, null, pictureCallback);
            playShutterSound();
        }
        catch (RuntimeException e) {
            // ignore
        }
    }

    private static void dismissDialog(DialogInterface dialog, int id) {
        dialog.cancel();
    }

    /**
     * Open a dialog when compass and gyroscope hardware are missing.
     */
    private void onCompassClick(View v) {
        PackageManager pm = context.getPackageManager();
        // Uses the same feature test as setupViews, so the dialog appears exactly when the compass
        // badge was switched off.
        boolean has_sensor = pm.hasSystemFeature(PackageManager.FEATURE_SENSOR_COMPASS) || pm.hasSystemFeature(PackageManager.FEATURE_SENSOR_GYROSCOPE);
        if (!has_sensor) {
            AlertDialog.Builder builder;
            // Up to KitKat the builder gets a themed wrapper context with the custom dialog style;
            // newer releases use the plain context.
            if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.KITKAT) {
                Context wrapper = new ContextThemeWrapper(context, R.style.CustomAlertDialog);
                builder = new AlertDialog.Builder(wrapper);
            }
            else
                builder = new AlertDialog.Builder(context);

            builder.setTitle(context.getResources().getString(R.string.no_compass_title));
            builder.setMessage(context.getResources().getString(R.string.no_compass_msg));
            builder.setNegativeButton(context.getResources().getString(R.string.close), (dialog, id) -> dismissDialog(dialog, id));
            // The divider is looked up after show(), once the dialog's views exist.
            AlertDialog dialog = builder.show();
            removeDialogDivider(dialog);
        }
    }

    /**
     * Retry SurfaceTexture setup after a delay, while the camera permission is missing.
     */
    private void retrySurfaceTexture(SurfaceTexture surface, int width, int height) {
        // Re-enters onSurfaceTextureAvailable, which schedules another retry while the permission
        // is still missing, so this repeats every second until it is granted.
        this.onSurfaceTextureAvailable(surface, width, height);
    }

    /**
     * Handle autofocus callback and update indicator state.
     */
    private void onAutoFocusComplete(boolean success, Camera _camera) {
        // Any pending reset is removed before a new one is posted, so each autofocus result
        // restarts the 3000 ms window; results at 0 s and 2 s reset focus at about 5 s.
        postFocusResult(success);
        handler.removeCallbacks(resetFocusTask);
        handler.postDelayed(resetFocusTask, focusResetDelay);
    }

    /**
     * Play a short beep to acknowledge focus success.
     */
    private void playFocusBeep() {
        soundPool.play(focusBeepId, 1.0f, 1.0f, 0, 0, 1.0f);
    }

    /**
     * Play the shutter sound for photo capture.
     */
    private void playShutterSound() {
        soundPool.play(shutterSoundId, 1.0f, 1.0f, 0, 0, 1.0f);
    }

    /**
     * Focus camera at a specific view coordinate.
     */
    private void focusAt(PointF pt) {
        if (camera != null) {
            try {
                Camera.Parameters params = camera.getParameters();
                // The touch is in view coordinates, so it is normalised by the view's size.
                int width = container.getWidth();
                // The touch point is in container coordinates, so the container's size is the
                // divisor in buildFocusAreas.
                int height = container.getHeight();

                // Tap-to-focus works only in auto mode; without it the method returns before
                // changing any parameter.
                List<String> modes = params.getSupportedFocusModes();
                String focusMode = modes.contains(Camera.Parameters.FOCUS_MODE_AUTO)
                        ? Camera.Parameters.FOCUS_MODE_AUTO
                        : null;
                if (focusMode == null)
                    return;

                List<Camera.Area> areas = buildFocusAreas(pt.x, pt.y, width, height, getCameraOrientation());
                // subList(0, 1) holds just the 150-unit focus square, for cameras that accept one
                // area.
                List<Camera.Area> singleArea = areas.subList(0, 1);

                int maxAf = params.getMaxNumFocusAreas();
                int maxAem = params.getMaxNumMeteringAreas();

                // A maximum of 0 means the camera accepts no areas of that kind, so none are set.
                if (maxAf > 0) {
                    params.setFocusAreas(maxAf > 1 ? areas : singleArea);
                }
                if (maxAem > 0) {
                    params.setMeteringAreas(maxAem > 1 ? areas : singleArea);
                }

                params.setFocusMode(focusMode);
                camera.setParameters(params);

                // The focus point is shown before autoFocus starts, so the indicator appears even
                // if the focus call fails.
                postFocusPoint(pt);

                try {
                    camera.autoFocus((success, cam) -> onAutoFocusComplete(success, cam));
                }
                catch (RuntimeException ex) {
                    // A failing autoFocus reports a failed focus to the UI, and no reset is
                    // scheduled because onAutoFocusComplete never runs.
                    postFocusResult(false);
                }
            } catch (RuntimeException e) {
                // ignore
            }
        }
    }

    /**
     * Make the dialog's title divider transparent.
     */
    private void removeDialogDivider(Dialog dialog) {
        // getIdentifier returns 0 when the platform has no such id; the lookup then finds no view
        // and nothing changes.
        int dividerId = context.getResources().getIdentifier("titleDivider", "id", "android");
        View divider = dialog.findViewById(dividerId);
        if (divider != null) {
            divider.setBackgroundColor(context.getResources().getColor(android.R.color.transparent));
        }
    }

    /**
     * Set up the seek bar that controls the distance range.
     */
    @SuppressLint({"ClickableViewAccessibility"})
    private void setupDistanceSeekBar(View view) {
        // Configure the distance seek bar
        distanceSeekBar = view.findViewById(R.id.distanceSeekBar);
        // The range 0..100 matches the defaults read from preferences below.
        distanceSeekBar.setRange(0, 100);
        distanceSeekBar.setOnTouchListener(new View.OnTouchListener() {
            private int touchCount = 0;
            @Override
            public boolean onTouch(View v, MotionEvent e) {
                // The counter grows on every touch event. The range is saved on the 15th, 30th and
                // later multiples of 15, which avoids writing preferences on each move, and when
                // the finger lifts, so the final range is kept.
                touchCount++;
                if ((touchCount % 15) == 0 || e.getAction() == MotionEvent.ACTION_UP) {
                    saveDistanceRange();
                }
                // Returning false lets the seek bar still handle the drag itself.
                return false;
            }
        });

        // Set the min and max distance
        AppState state = AppState.INSTANCE;
        Context ctx = state.getContext();
        // With no context in AppState the seek bar keeps its own initial selection.
        if (ctx != null) {
            SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(ctx);
            int mindistance = sharedPreferences.getInt("mindistance", 0);
            int maxdistance = sharedPreferences.getInt("distance", 100);
            distanceSeekBar.setSelectedMinValue(mindistance);
            distanceSeekBar.setSelectedMaxValue(maxdistance);
        }
    }

    /**
     * Save the selected distance range and apply it to the current location.
     */
    private void saveDistanceRange() {
        AppState state = AppState.INSTANCE;
        Context ctx = state.getContext();
        if (ctx != null) {
            SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(ctx).edit();
            Number minv = distanceSeekBar.getSelectedMinValue();
            Number maxv = distanceSeekBar.getSelectedMaxValue();
            // Save the min and max distance
            editor.putInt("mindistance", minv.intValue());
            editor.putInt("distance", maxv.intValue());
            editor.apply();
            // Peaks are reloaded for the new range only when a last location is known; otherwise
            // only the preferences change.
            Location location = state.getLocationTracker().getLastLocation();
            if (location != null) {
                state.getDatabase().updatePeaks(location, distanceSeekBar.getSelectedMinValue().intValue(), distanceSeekBar.getSelectedMaxValue().intValue());
            }
        }
    }

    /**
     * Hide the distance slider.
     */
    public void hideDistanceSeekBar() {
        // INVISIBLE keeps the bar's layout space, so showing it again does not shift other
        // controls.
        distanceSeekBar.setVisibility(View.INVISIBLE);
    }

    /**
     * Show the distance slider again.
     */
    public void showDistanceSeekBar() {
        distanceSeekBar.setVisibility(View.VISIBLE);
    }

    /**
     * Prefer continuous-picture focus, then infinity, then fixed.
     */
    private void setContinuousFocus(Camera.Parameters params) {
        // If none of the three modes is supported, the focus mode is left unchanged.
        List<String> focusModes = params.getSupportedFocusModes();
        if (focusModes.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)) {
            params.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
        } else if (focusModes.contains(Camera.Parameters.FOCUS_MODE_INFINITY)) {
            params.setFocusMode(Camera.Parameters.FOCUS_MODE_INFINITY);
        } else if (focusModes.contains(Camera.Parameters.FOCUS_MODE_FIXED)) {
            params.setFocusMode(Camera.Parameters.FOCUS_MODE_FIXED);
        }
    }

    /**
     * Build a square of the given size around a point, clamped to -1000..1000.
     */
    private static Rect buildFocusRect(double x, double y, double size) {
        // Example: x = 950, size 150 gives left 875 and right min(1025, 1000) = 1000; the int
        // casts truncate toward zero.
        double half = size / 2.0;
        int top = (int) Math.max(y - half, -1000);
        int bottom = (int) Math.min(y + half, 1000);
        int left = (int) Math.max(x - half, -1000);
        int right = (int) Math.min(x + half, 1000);
        return new Rect(left, top, right, bottom);
    }

    /**
     * Return the container view that wraps the camera overlay.
     */
    public View getView() {
        return container;
    }

    /**
     * Location update
     */
    @Override
    public void onLocationUpdate(Location location) {
        // The overlay gets every location; only the GPS badge depends on the provider.
        overlayView.updateLocation(location);
        // Non-GPS fixes show the waiting badge and do not update the badge's location.
        if (!location.getProvider().equals(LocationManager.GPS_PROVIDER))
            gpsView.setBackgroundResource(R.drawable.sensor_box_wait);
        else {
            AppState state = AppState.INSTANCE;
            // A GPS-provider fix while GPS is disabled shows the off badge and skips setLocation.
            if (state.getLocationTracker().isGpsDisabled()) {
                gpsView.setBackgroundResource(R.drawable.sensor_box_off);
                return;
            }
            // A fix with an accuracy estimate turns the badge on; without one it stays waiting,
            // though its location is still updated.
            if (location.hasAccuracy())
                gpsView.setBackgroundResource(R.drawable.sensor_box_on);
            else
                gpsView.setBackgroundResource(R.drawable.sensor_box_wait);
            gpsView.setLocation(location);
        }
    }

    /**
     * Orientation update
     */
    @Override
    public void onOrientationChanged(Orientation orientation) {
        overlayView.updateOrientation(orientation.getAzimuth(), orientation.getPitch(), orientation.getRoll());
        // The azimuth is truncated to whole degrees, e.g. 123.7 becomes 123.
        compassView.setRotation((int) orientation.getAzimuth());
        compassView.invalidate();
    }

    /**
     * SurfaceTextureListener implementation
     */

    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // Until the camera permission is granted, the camera is not opened and a retry is
            // posted.
            if (ContextCompat.checkSelfPermission(AppState.INSTANCE.getContext(), Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                // Retry passing the surface
                Handler handler = new Handler();
                // new Handler() binds to the calling thread's looper, so the retry runs on the
                // thread that delivered this callback.
                handler.postDelayed(() -> retrySurfaceTexture(surface, width, height), 1000);
                return;
            }
        }

        Camera.CameraInfo info = new Camera.CameraInfo();
        int i;
        // Stops at the first back-facing camera; if there is none, i ends equal to the camera
        // count.
        for (i = 0; i < Camera.getNumberOfCameras(); i++) {
            Camera.getCameraInfo(i, info);
            if (info.facing == Camera.CameraInfo.CAMERA_FACING_BACK)
                break;
        }

        // Any failure while opening or attaching the texture is swallowed; the preview then starts
        // only if camera was set.
        try {
            camera = Camera.open(i);
            cameraId = i;
            overlayView.setCamera(camera);
            camera.setPreviewTexture(surface);
        }
        catch (Exception ignored) {
        }

        if (camera != null)
            camera.startPreview();
    }

    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
        if (camera != null) {
            camera.stopPreview();
            camera.release();
            camera = null;
        }
        // Returning true tells TextureView it may release the SurfaceTexture itself.
        return true;
    }

    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
        WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        if (windowManager == null) {
            return;
        }

        Display display = windowManager.getDefaultDisplay();

        if (camera != null) {
            try {
                // Display orientation follows (90 - displayRotation + 360) % 360, e.g. 180 gives
                // 270, without reading the camera's info.
                switch (display.getRotation()) {
                    case Surface.ROTATION_0:
                        displayRotation = 0;
                        camera.setDisplayOrientation(90);
                        break;
                    case Surface.ROTATION_90:
                        displayRotation = 90;
                        camera.setDisplayOrientation(0);
                        break;
                    case Surface.ROTATION_180:
                        displayRotation = 180;
                        camera.setDisplayOrientation(270);
                        break;
                    case Surface.ROTATION_270:
                        displayRotation = 270;
                        camera.setDisplayOrientation(180);
                        break;
                    // An unknown rotation resets displayRotation to 0 but leaves the display
                    // orientation as it was.
                    default:
                        displayRotation = 0;
                        break;
                }
            }
            catch (RuntimeException ignored) {
            }
        }
    }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture surface) {
    }
    /**
     * Assigned in the instance initializer below, which runs before the constructor body, so it
     * exists before any focus callback.
     */
    private Runnable resetFocusTask;

    /**
     * Milliseconds between an autofocus result and the return to continuous focus.
     */
    private final int focusResetDelay = 3000;

    /**
     * Zoom gestures take precedence, then focus taps, and everything else goes to the data view;
     * the listener always returns true, so it consumes every event it receives.
     */
    private View.OnTouchListener touchListener = new View.OnTouchListener() {
        @SuppressLint("ClickableViewAccessibility")
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            if (zoomDetector.onTouchEvent(event)) {
                float old = zoomLevel;
                // The result is used as a fraction: 0.5 with a maximum zoom of 30 sets zoom index
                // 15.
                float zoom = zoomDetector.computeZoom(old, 0, 1);
                if (zoom != zoomLevel) {
                    if (camera != null) {
                        try {
                            Camera.Parameters p = camera.getParameters();

                            if (p.isZoomSupported()) {
                                zoomLevel = zoom;
                                p.setZoom((int) (zoom * p.getMaxZoom()));
                                camera.setParameters(p);
                            }
                        } catch (RuntimeException e) {
                        }
                    }
                }
            } else if (focusDetector.onTouchEvent(event)) {
                PointF[] pts = focusDetector.getPoints();
                // Only the first point from the focus detector is used as the focus target.
                focusAt(pts[0]);
                // The tap's lift also reaches the data view, which picks the label under it.
                overlayView.getDataView().onTouch(event);
            } else {
                overlayView.getDataView().onTouch(event);
            }

            return true;
        }
    };

    {

        // Undoes a tap-to-focus: autofocus is cancelled, focus and metering areas cleared where
        // supported, and the focus mode returned to continuous picture, infinity or fixed.
        resetFocusTask = new Runnable() {
            @Override
            public void run() {
                if (camera == null) {
                    return;
                }
                try {
                    camera.cancelAutoFocus();
                    Camera.Parameters p = camera.getParameters();
                    int maxAf = p.getMaxNumFocusAreas();
                    int maxAem = p.getMaxNumMeteringAreas();

                    if (maxAf > 0) {
                        // Passing null resets the areas to the camera's default.
                        p.setFocusAreas(null);
                    }
                    if (maxAem > 0) {
                        p.setMeteringAreas(null);
                    }

                    setContinuousFocus(p);
                    camera.setParameters(p);
                } catch (RuntimeException e) {
                }
            }
        };
    }
}
