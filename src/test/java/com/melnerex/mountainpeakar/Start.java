package com.melnerex.mountainpeakar;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.android.material.navigation.NavigationView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import javax.net.ssl.HttpsURLConnection;

import ixroren.ar.AppState;
import arcgis.TileServer;
import wikimedia.CommonsApiServer;

/**
 * Runs the app as a user opens it: the launcher activity, its delay, then the main screen, with
 * the location permission granted, a GPS fix at Chamonix, the peak photo and map tile server stand-ins;
 * prints what the main screen shows.
 * The host's part is done here: waiting for the splash's Timer thread, which Robolectric's looper
 * doesn't run, and laying the screen out.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    @Test
    public void start() throws Exception {
        CommonsApiServer photos = commons();
        TileServer tiles = TileServer.start();
        System.setProperty("mountainpeakar.tiles.url", tiles.getUrl());
        IxroRenAR main = launch().get();
        fix(45.9237, 6.8694, 1035);
        System.out.println(describe(main));
        photos.stop();
        tiles.stop();
    }

    /** Starts the photo server stand-in; the device trusts it and the fetcher's setting points at it. */
    public static CommonsApiServer commons() throws Exception {
        CommonsApiServer commons = CommonsApiServer.start();
        HttpsURLConnection.setDefaultSSLSocketFactory(commons.getSocketFactory());
        System.setProperty("mountainpeakar.commons.url", commons.getUrl());
        return commons;
    }

    /** Opens the launcher activity and returns the main screen it starts after its delay. */
    public static ActivityController<IxroRenAR> launch() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.CAMERA);
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // The splash class is taken from the launcher intent, so the test follows whatever the
        // manifest launches.
        Class<? extends Activity> splashClass = Class.forName(launcher.getComponent().getClassName()).asSubclass(Activity.class);
        Activity splash = Robolectric.buildActivity(splashClass, launcher).setup().get();
        // A one-element array, because the lambda can't assign a local variable.
        Intent[] next = new Intent[1];
        // getNextStartedActivity removes the intent it returns, so it is kept in the same call
        // that tests it.
        await(() -> (next[0] = shadowOf(splash).getNextStartedActivity()) != null, 10000);
        ActivityController<IxroRenAR> main = Robolectric.buildActivity(IxroRenAR.class, next[0]).setup();
        // Play services answers the connection on its own thread
        await(() -> !AppState.INSTANCE.getApiClient().isConnecting(), 5000);
        return main;
    }

    /** A GPS fix through the LocationManager, as the device's receiver gives it. */
    public static void fix(double latitude, double longitude, double altitude) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        location.setAltitude(altitude);
        location.setTime(System.currentTimeMillis());
        LocationManager manager = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        shadowOf(manager).simulateLocation(location);
        // Idling delivers the fix to listeners before this returns.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The drawer entry, as a user picks it. */
    public static void select(Activity activity, int itemId) {
        ((NavigationView) activity.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(itemId, 0);
        // Idling runs the screen change the selection posted.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Checks the condition before the deadline, so a condition already true returns at once. Polls
     * every 10 ms and idles the main looper between checks, so results posted from other threads
     * get handled. After timeoutMs it fails with an AssertionError.
     */
    public static void await(BooleanSupplier condition, long timeoutMs) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMs;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** Lays the screen out on a phone-sized window and returns its title, drawer entries and texts. */
    public static String describe(Activity activity) {
        // Pending posts run first, so the views hold their latest texts before measuring.
        shadowOf(Looper.getMainLooper()).idle();
        View root = activity.getWindow().getDecorView();
        // An exact 480 by 1600 pixel window. Without measure and layout, lists create no rows.
        root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1600, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 480, 1600);
        StringBuilder out = new StringBuilder("Title: " + activity.getTitle() + "\nDrawer:");
        NavigationView navigation = activity.findViewById(R.id.nav_view);
        // A screen without a drawer prints an empty drawer section.
        if (navigation != null) {
            Menu menu = navigation.getMenu();
            for (int i = 0; i < menu.size(); i++) {
                out.append(menu.getItem(i).isChecked() ? "\n  [x] " : "\n  [ ] ").append(menu.getItem(i).getTitle());
            }
        }
        out.append("\nScreen:");
        View screen = activity.findViewById(R.id.main_fragment);
        // Without a main fragment, the whole window is read.
        for (String text : texts(screen != null ? screen : root, new ArrayList<>())) {
            out.append("\n  ").append(text);
        }
        return out.toString();
    }

    /**
     * Collects texts depth-first in view order into found and returns it. GONE and INVISIBLE views
     * are skipped with their whole subtree, and empty texts are left out.
     */
    public static List<String> texts(View view, List<String> found) {
        if (view.getVisibility() != View.VISIBLE) {
            return found;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            found.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts(((ViewGroup) view).getChildAt(i), found);
            }
        }
        return found;
    }
}
