/*
 * Runs the AR viewer screen. On each resume it checks permissions, then runs a one-time setup that
 * fills the shared AppState with billing, run counter, settings, database, orientation sensor,
 * location provider, menu and a Google API client, and afterwards reopens the database and may
 * prompt about GPS. Purchases are queried once and written to the PREFS_IAP preferences. These
 * preferences also hold the limited-call count, which hasFreeCallsLeft and consumeLimitedCall
 * compare with five unless AppState reports ready. Leaving goes through a confirmation dialog that
 * releases these resources; onDestroy releases some of them again when the screen dies without
 * that dialog.
 */
package com.melnerex.mountainpeakar;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.IntentSender;
import android.content.SharedPreferences;
import android.database.SQLException;
import android.os.Build;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.view.ContextThemeWrapper;
import androidx.appcompat.widget.Toolbar;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import com.google.android.gms.common.api.GoogleApiClient;

import app.resources.BillingHelper;

import com.google.android.gms.common.api.Status;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.Priority;
import com.google.android.material.navigation.NavigationView;
import com.melnerex.mountainpeakar.perms.PermissionManager;

import com.google.android.gms.common.ConnectionResult;

import ixroren.ar.AppState;
import ixroren.ar.LocationProvider;
import ixroren.ar.OrientationSensor;

import data.DatabaseHelper;

import menu.Menu2;
import menu.MenuHelper;

import callbacks.PermissionCallback;

import settings.MapSettings;

import java.util.Arrays;
import java.util.List;

import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationSettingsResult;
import com.google.android.gms.location.LocationSettingsStatusCodes;

public class IxroRenAR extends AppCompatActivity implements SharedPreferences.OnSharedPreferenceChangeListener, NavigationView.OnNavigationItemSelectedListener {
    @SuppressLint({"StaticFieldLeak"})
    public static BillingHelper billingHelper;
    protected RunCounter runCounter;
    private final String tag = IxroRenAR.class.getSimpleName();
    public static String premiumSku = "mountainpeakar_premium";
    public static String mapSku = "mountainpeakar_map";
    private MenuHelper menuHelper;
    OrientationSensor orientationSensor;
    LocationProvider locationProvider;
    private DatabaseHelper databaseHelper;
    /**
     * Loaded from nb_limited_call in PREFS_IAP during setup and raised by consumeLimitedCall.
     */
    public int limitedCallCount;
    /**
     * Guards initialize, because onResume calls it on every resume once permissions are granted.
     */
    private boolean initialized = false;
    /**
     * Counts only declined GPS prompts; showGpsDisabledDialog stops prompting once it reaches 2.
     */
    private int gpsDialogCount = 0;
    private boolean gpsDialogShowing = false;

    /**
     * Sensors, tracking and the run counter stop before the API client disconnects and the
     * database closes. A SQLException from close is swallowed so that finish still runs.
     */
    private void onExitConfirmed(DialogInterface dialog, int id) {
        dialog.cancel();
        this.orientationSensor.stop();
        this.locationProvider.stopTracking();
        this.runCounter.stop();
        AppState state = AppState.INSTANCE;
        if (state.getApiClient() != null) {
            state.getApiClient().disconnect();
        }

        try {
            this.databaseHelper.close();
        } catch (SQLException ignored) {
        }

        this.finish();
    }

    private static void onExitCancelled(DialogInterface dialog, int id) {
        dialog.cancel();
    }

    private static void onCloseDialog(DialogInterface dialog, int id) {
        dialog.cancel();
    }

    private void onGpsEnableConfirmed(DialogInterface dialog, int id) {
        // A confirmation clears the showing flag but is not counted, so later resumes may prompt
        // again while GPS stays off.
        this.gpsDialogShowing = false;
        this.requestLocationUpdates();
    }

    private void onGpsEnableDeclined(DialogInterface dialog, int id) {
        dialog.cancel();
        this.gpsDialogShowing = false;
        // Only declines count: after two of them the prompt is not shown again for this activity
        // instance.
        ++this.gpsDialogCount;
    }

    private void showLocalizationManualDialog() {
        AlertDialog.Builder popup;
        // On KitKat and older the builder gets the custom dialog theme through a
        // ContextThemeWrapper.
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.KITKAT) {
            popup = new AlertDialog.Builder(new ContextThemeWrapper(this, R.style.CustomAlertDialog));
        } else {
            popup = new AlertDialog.Builder(this);
        }

        popup.setTitle(this.getResources().getString(R.string.localization_title));
        popup.setMessage(this.getResources().getString(R.string.localization_manual));
        popup.setNegativeButton(this.getResources().getString(R.string.close), (dialog, i) -> {
            onCloseDialog(dialog, i);
        });
        // Tinting happens after show, because the dialog's views are looked up on the shown
        // dialog.
        this.tintDialogDivider(popup.show());
    }

    private void showGpsDisabledDialog() {
        // Shown at most twice, and never while another one is open
        if (!this.gpsDialogShowing && this.gpsDialogCount < 2) {
            this.gpsDialogShowing = true;
            AlertDialog.Builder popup;
            if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.KITKAT) {
                popup = new AlertDialog.Builder(new ContextThemeWrapper(this, R.style.CustomAlertDialog));
            } else {
                popup = new AlertDialog.Builder(this);
            }

            popup.setTitle(this.getResources().getString(R.string.localization_title));
            popup.setMessage(this.getResources().getString(R.string.gps_disable));
            popup.setPositiveButton(this.getResources().getString(R.string.ok), (dialog, i) -> {
                this.onGpsEnableConfirmed(dialog, i);
            });
            popup.setNegativeButton(this.getResources().getString(R.string.cancel), (dialog, i) -> {
                this.onGpsEnableDeclined(dialog, i);
            });
            this.tintDialogDivider(popup.show());
        }

    }

    private void tintDialogDivider(Dialog dialog) {
        // The platform divider is looked up by resource name at runtime, and the null check covers
        // dialogs where no such view is found.
        View titleDivider = dialog.findViewById(this.getResources().getIdentifier("titleDivider", "id", "android"));
        if (titleDivider != null) {
            titleDivider.setBackgroundColor(this.getResources().getColor(android.R.color.transparent));
        }

    }

    /**
     * Setup order matters: the layout must exist before the toolbar and drawer lookups, and
     * AppState must be initialised before its setters are used.
     */
    private void initialize() {
        if (!this.initialized) {
            this.initialized = true;
            this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
            this.setContentView(R.layout.activity_mountain_peak_ar);
            AppState api = AppState.INSTANCE;
            api.init(this);
            billingHelper = new BillingHelper(this);
            // Asks billing which of the premium and map SKUs are bought; the result holds the
            // bought SKUs.
            List<String> bought = billingHelper.queryPurchases(Arrays.asList(new String[]{premiumSku, mapSku}));
            this.runCounter = new RunCounter(this);
            api.setArOverlay(this.runCounter);
            SharedPreferences sharedPref = this.getSharedPreferences("PREFS_IAP", 0);
            // Purchase flags are written and read back. Premium starts the run counter, and the
            // map purchase marks AppState ready, which lifts the limited-call cap.
            sharedPref.edit().putBoolean("premium_ok", bought.contains(premiumSku)).putBoolean("map_ok", bought.contains(mapSku)).apply();
            boolean premium = sharedPref.getBoolean("premium_ok", true);
            boolean map = sharedPref.getBoolean("map_ok", true);
            this.limitedCallCount = sharedPref.getInt("nb_limited_call", 0);
            if (premium) {
                this.runCounter.start();
            }

            if (map) {
                api.markReady();
            }

            MapSettings settings = api.getSettings();
            settings.load();
            settings.attach(this);
            // The helper gets the same database name plus its full path from getDatabasePath.
            this.databaseHelper = new DatabaseHelper(this, "IxroRenAR.db", this.getDatabasePath("IxroRenAR.db").getPath());
            api.setDatabase(this.databaseHelper);
            this.orientationSensor = new OrientationSensor(this);
            api.setSensors(this.orientationSensor);
            this.locationProvider = new LocationProvider();
            api.setLocationTracker(this.locationProvider);
            // Location tracking starts here, before the API client below is built and connected.
            this.locationProvider.startTracking();
            Toolbar toolbar = findViewById(R.id.toolbar);
            this.setSupportActionBar(toolbar);

            DrawerLayout drawer = findViewById(R.id.drawer_layout);
            ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(this, drawer, toolbar, R.string.open, R.string.close);
            drawer.addDrawerListener(toggle);
            toggle.syncState();
            // The toolbar is hidden, but the drawer toggle is still synced and attached to it.
            toolbar.setVisibility(View.GONE);
            this.menuHelper = new MenuHelper(this, settings.getMenuAction());
            // The default menu item is applied at once, which runs its action and pauses the run
            // counter.
            this.onNavigationItemSelected(this.menuHelper.getDefaultItem());

            // With enableAutoManage the client is tied to this activity's lifecycle under client
            // id 0, and connection failures go to an empty handler.
            api.setApiClient((new GoogleApiClient.Builder(this)).addApi(LocationServices.API).enableAutoManage(this, 0, IxroRenAR::onConnectionFailed).build());

            if (api.getApiClient() != null) {
                api.getApiClient().connect();
            }

            this.runCounter.resume();
            this.runCounter.suspend();
        }
    }

    private void requestPermissions() {
        // Runtime permission requests only exist from Android M on. The callbacks just defer to
        // the interface defaults, and setup waits for a later onResume that finds nothing missing.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            PermissionManager.requestPermissions(this, new PermissionCallback() {
                @Override
                public void onGranted() {
                    PermissionCallback.super.onGranted();
                }

                @Override
                public void onDenied() {
                    PermissionCallback.super.onDenied();
                }
            }, new String[]{"android.permission.ACCESS_FINE_LOCATION", "android.permission.WRITE_EXTERNAL_STORAGE", "android.permission.CAMERA"});
        }

    }

    private void closeDrawer() {
        DrawerLayout mDrawerLayout = findViewById(R.id.drawer_layout);
        // Closing is only asked for when the start-side drawer is open.
        if (mDrawerLayout.isDrawerOpen(GravityCompat.START)) {
            mDrawerLayout.closeDrawer(GravityCompat.START);
        }

    }

    private void onLocationSettingsResult(LocationSettingsResult locationSettingsResult) {
        Status status = locationSettingsResult.getStatus();
        // RESOLUTION_REQUIRED starts the system resolution with request code 1000 from the AR
        // view, and SETTINGS_CHANGE_UNAVAILABLE falls back to manual instructions. Every other
        // status, success included, does nothing.
        switch(status.getStatusCode()) {
            case LocationSettingsStatusCodes.RESOLUTION_REQUIRED:
                try {
                    status.startResolutionForResult(AppState.INSTANCE.getArView(), 1000);
                } catch (IntentSender.SendIntentException ignored) {
                }
                break;
            case LocationSettingsStatusCodes.SETTINGS_CHANGE_UNAVAILABLE:
                this.showLocalizationManualDialog();
                break;
        }

    }

    private static void onConnectionFailed(ConnectionResult connectionResult) {
    }

    /**
     * Saves the current count without raising it. Example: a count of 5 gives true and a count of
     * 6 gives false, unless AppState is ready.
     */
    public boolean hasFreeCallsLeft() {
        SharedPreferences sharedPref = this.getSharedPreferences("PREFS_IAP", 0);
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putInt("nb_limited_call", this.limitedCallCount);
        editor.apply();
        // Without the unlock, only five limited calls are allowed
        return AppState.INSTANCE.isReady() || this.limitedCallCount <= 5;
    }

    public void inflateMenu() {
        this.menuHelper.getMenu().inflate(this);
    }

    @Override
    public boolean onNavigationItemSelected(MenuItem item) {
        // A failing menu action is only logged, so the run counter is still paused and the item is
        // still reported as handled.
        try {
            this.closeDrawer();
            Menu2.MenuAction.find(item.getItemId()).run(this, item);
        } catch (Exception e) {
            e.printStackTrace();
        }

        this.runCounter.pause();
        return true;
    }

    @Override
    public void onBackPressed() {
        // Back never leaves directly; it asks first, and only a yes releases resources and
        // finishes.
        AlertDialog.Builder popup;
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.KITKAT) {
            popup = new AlertDialog.Builder(new ContextThemeWrapper(this, R.style.CustomAlertDialog));
        } else {
            popup = new AlertDialog.Builder(this);
        }

        popup.setTitle("Mountain Peak AR");
        popup.setMessage(this.getResources().getString(R.string.quit));
        popup.setPositiveButton(this.getResources().getString(R.string.yes), (dialog, i) -> {
            this.onExitConfirmed(dialog, i);
        });
        popup.setNegativeButton(this.getResources().getString(R.string.no), (dialog, i) -> {
            onExitCancelled(dialog, i);
        });
        this.tintDialogDivider(popup.show());
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Setup is deferred to onResume, which runs it only after the needed permissions are
        // present.
        super.onCreate(savedInstanceState);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        this.inflateMenu();
        return true;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // A rotation or the system destroys the screen without the exit dialog, so what the start
        // opened is released here as well.
        if (this.initialized) {
            this.orientationSensor.stop();
            this.locationProvider.stopTracking();
            this.databaseHelper.close();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Any options item just re-inflates the menu instead of handling the item.
        this.inflateMenu();
        return true;
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Permissions are checked on every resume, and until none are missing the screen is not
        // set up.
        if (PermissionManager.computeNecessaryPermissions(this).size() > 0) {
            this.requestPermissions();
        } else {
            this.initialize();
            this.inflateMenu();

            try {
                // The database is reopened on every resume after setup, and a SQLException here is
                // ignored.
                this.databaseHelper.open();
            } catch (SQLException ignored) {
            }

            if (this.locationProvider.isGpsDisabled()) {
                this.showGpsDisabledDialog();
            }

        }
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        // Applies an empty edit, then reloads all settings from preferences so the changed key
        // takes effect.
        sharedPreferences.edit().apply();
        AppState.INSTANCE.getSettings().load();
    }

    public void requestLocationUpdates() {
        // High accuracy with zero intervals asks for updates as fast as possible, and
        // setAlwaysShow asks for the settings dialog to be shown.
        LocationRequest mLocationRequest = LocationRequest.create();
        mLocationRequest.setPriority(Priority.PRIORITY_HIGH_ACCURACY);
        mLocationRequest.setInterval(0L);
        mLocationRequest.setFastestInterval(0L);
        LocationSettingsRequest.Builder builder = (new LocationSettingsRequest.Builder()).addLocationRequest(mLocationRequest);
        builder.setAlwaysShow(true);
        LocationServices.SettingsApi.checkLocationSettings(AppState.INSTANCE.getApiClient(), builder.build()).setResultCallback((value) -> {
            this.onLocationSettingsResult(value);
        });
    }

    public MenuHelper getMenuHelper() {
        return this.menuHelper;
    }

    /**
     * Raises and saves the count before checking it. Example: from 5 it becomes 6 and the call
     * returns false, unless AppState is ready.
     */
    public boolean consumeLimitedCall() {
        SharedPreferences sharedPref = this.getSharedPreferences("PREFS_IAP", 0);
        ++this.limitedCallCount;
        sharedPref.edit().putInt("nb_limited_call", this.limitedCallCount).apply();
        return AppState.INSTANCE.isReady() || this.limitedCallCount <= 5;
    }
}
