/*
 * Drives the main screen through user flows with the Start helpers: launching past the splash,
 * picking drawer entries, feeding GPS fixes and reading back the texts laid out on screen. Each
 * test keeps its controller in main so closeApp can end the activity. Tests that use the photo
 * server start it and clear its URL setting afterwards. The checks cover the peak list's order and
 * distances, the photo viewer, purchases, the quit dialog, and the release of location and sensor
 * listeners.
 */
package com.melnerex.mountainpeakar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;
import android.widget.ExpandableListView;

import androidx.fragment.app.Fragment;

import com.melnerex.mountainpeakar.activities.MyIAPActivity;
import com.melnerex.mountainpeakar.activities.MySettingActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSensor;

import java.util.ArrayList;
import java.util.List;

import app.map.CameraFragment;
import wikimedia.CommonsApiServer;

@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {
    private ActivityController<IxroRenAR> main;

    @After
    public void closeApp() {
        // Takes the launched activity through pause, stop and destroy after each test.
        main.pause().stop().destroy();
    }

    @Test
    public void startsPastTheSplashToTheCameraAndItsDrawer() throws Exception {
        main = Start.launch();
        IxroRenAR activity = main.get();
        Fragment shown = activity.getSupportFragmentManager().findFragmentById(R.id.main_fragment);
        assertTrue(shown instanceof CameraFragment);
        // describe marks the checked drawer entry with [x]; startsWith checks the title and the
        // six entries in order, with only Camera checked, and ignores the screen texts after them.
        assertTrue(Start.describe(activity).startsWith("Title: Camera\nDrawer:\n  [x] Camera\n  [ ] Peak list\n  [ ] 3D map\n  [ ] Settings\n  [ ] Purchases\n  [ ] Privacy\n"));
        Start.select(activity, R.id.nav_settings);
        // Settings opens as its own activity, so it appears as the next started intent rather than
        // in the fragment container.
        assertEquals(MySettingActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void aFixListsTheNearestPeaksWithTheirDistances() throws Exception {
        main = Start.launch();
        Start.select(main.get(), R.id.nav_list);
        // Before any fix the list shows no text, so the description ends at its Screen: heading.
        assertTrue(Start.describe(main.get()).endsWith("Screen:"));
        Start.fix(45.9237, 6.8694, 1035); // Chamonix
        // texts walks the visible views depth first, so each peak gives three rows in order (name,
        // altitude, distance), and index 3 is the second peak's name.
        List<String> rows = Start.texts(main.get().findViewById(R.id.listView), new ArrayList<>());
        assertEquals("Aiguille du Midi", rows.get(0));
        assertEquals("Altitude : 3842.0 m", rows.get(1));
        // The distance is checked by prefix, so only the first decimal of the kilometres matters;
        // the row itself is the failure message.
        assertTrue(rows.get(2), rows.get(2).startsWith("Distance : 5.1"));
        assertEquals("Mont Blanc du Tacul", rows.get(3));
        // A later fix rebuilds the list from the new position.
        Start.fix(46.0207, 7.7491, 1608); // Zermatt
        rows = Start.texts(main.get().findViewById(R.id.listView), new ArrayList<>());
        assertEquals("Matterhorn", rows.get(0));
    }

    @Test
    public void aTappedPeakShowsItsPhotos() throws Exception {
        CommonsApiServer commons = Start.commons();
        try {
            main = Start.launch();
            Start.select(main.get(), R.id.nav_list);
            Start.fix(45.9237, 6.8694, 1035);
            // Called for its idle and layout, which give the list its child views before
            // getChildAt.
            Start.describe(main.get());
            ExpandableListView list = main.get().findViewById(R.id.listView);
            // Each child is one peak's row holding its three texts; four peaks lie nearer Chamonix
            // than Mont Blanc, so its row is child 4.
            View row = list.getChildAt(4);
            assertEquals("Mont Blanc", Start.texts(row, new ArrayList<>()).get(0));
            View photos = main.get().findViewById(R.id.photos_on_list);
            assertEquals(View.GONE, photos.getVisibility());
            // The click starts the photo fetch; the viewer appears only after the answer arrives,
            // hence the wait of up to 10 seconds.
            list.performItemClick(row, 4, 4);
            Start.await(() -> photos.getVisibility() == View.VISIBLE, 10000);
            photos.performClick(); // a tap turns to its second photo; the tap on the last one closes them
            assertEquals(View.VISIBLE, photos.getVisibility());
            // Mont Blanc has two JPG photos on the server, so this second tap is on the last one.
            photos.performClick();
            assertEquals(View.GONE, photos.getVisibility());
        } finally {
            // Cleared so later tests in the same JVM don't read the URL of this server once it
            // stops.
            System.clearProperty("mountainpeakar.commons.url");
            commons.stop();
        }
    }

    @Test
    public void purchasesStayUnboughtUntilTheStoreSellsThem() throws Exception {
        main = Start.launch();
        Start.select(main.get(), R.id.nav_purchases);
        Intent started = shadowOf(main.get()).getNextStartedActivity();
        // The purchases screen is built by hand from the intent the drawer started.
        MyIAPActivity iap = Robolectric.buildActivity(MyIAPActivity.class, started).setup().get();
        // Nothing has been bought, so tapping premium leaves both items unmarked; the getBoolean
        // defaults of true below mean each flag must have been written as false.
        iap.findViewById(R.id.llUnlockPremium).performClick();
        assertEquals(View.GONE, iap.findViewById(R.id.tvPremiumBought).getVisibility());
        assertEquals(View.GONE, iap.findViewById(R.id.tvMapBought).getVisibility());
        assertFalse(iap.getSharedPreferences("PREFS_IAP", 0).getBoolean("premium_ok", true));
        assertFalse(iap.getSharedPreferences("PREFS_IAP", 0).getBoolean("map_ok", true));

        // Marks the map item bought in the billing helper's own preferences; the next tap finds it
        // through the purchase query.
        IxroRenAR.billingHelper.setPurchased(IxroRenAR.mapSku);
        iap.findViewById(R.id.llUnlockMap).performClick();
        assertEquals(View.VISIBLE, iap.findViewById(R.id.tvMapBought).getVisibility());
        // A bought item's row turns the green_trans colour.
        assertEquals(iap.getResources().getColor(R.color.green_trans), ((ColorDrawable) iap.findViewById(R.id.llUnlockMap).getBackground()).getColor());
        assertTrue(iap.getSharedPreferences("PREFS_IAP", 0).getBoolean("map_ok", false));
        // The premium item stays unbought, so marking one item leaves the other alone.
        assertEquals(View.GONE, iap.findViewById(R.id.tvPremiumBought).getVisibility());
    }

    @Test
    public void backAsksToQuitAndYesStopsTracking() throws Exception {
        main = Start.launch();
        main.get().onBackPressed();
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertEquals(main.get().getString(R.string.quit), shadowOf(dialog).getMessage().toString());
        // The negative answer keeps the app running.
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(main.get().isFinishing());

        main.get().onBackPressed();
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling runs the dialog's click handling before the finishing check.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(main.get().isFinishing());
        LocationManager manager = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        // Quitting also removes every location update listener the activity registered.
        assertTrue(shadowOf(manager).getLocationUpdateListeners().isEmpty());
    }

    @Test
    public void aRotatedScreenStopsTheTrackingOfTheOldOne() throws Exception {
        SensorManager sensors = (SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
        // An accelerometer is added so the activity has a sensor to register a listener on.
        shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
        main = Start.launch();
        LocationManager manager = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        int tracking = shadowOf(manager).getLocationUpdateListeners().size();
        int listening = shadowOf(sensors).getListeners().size();
        assertTrue(tracking > 0 && listening > 0);
        // recreate destroys the activity and builds a new one, as a rotation does; equal counts
        // afterwards show the old instance's listeners were removed as the new one added its own.
        main.recreate();
        assertEquals(tracking, shadowOf(manager).getLocationUpdateListeners().size());
        assertEquals(listening, shadowOf(sensors).getListeners().size());
    }
}
