/*
 * Checks how the main screen asks to turn on GPS while the GPS provider is off. Each pause and
 * resume brings back a dialog, and an OK answer counts nothing. After two declines, a further
 * resume shows no new dialog. resumeAndAnswer drives each round and checks the message before
 * answering.
 */
package com.melnerex.mountainpeakar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.location.LocationManager;
import android.os.Looper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import ixroren.ar.AppState;

@RunWith(RobolectricTestRunner.class)
public class IxroRenARRulesTest {
    private ActivityController<IxroRenAR> main;

    @Before
    public void grant() {
        // Granted before each test so the activity's start isn't held up by a permission request.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.CAMERA);
    }

    @After
    public void closeApp() {
        // Takes the activity the test built through pause, stop and destroy after each test.
        main.pause().stop().destroy();
    }

    /**
     * Pauses and resumes the activity, expects a dialog other than the last one asking to enable
     * GPS, presses the given button, then idles the main looper so the click's work is done before
     * returning the dialog for the next round.
     */
    private AlertDialog resumeAndAnswer(AlertDialog previous, int button) {
        main.pause().resume();
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertNotSame(previous, dialog);
        assertEquals(main.get().getString(R.string.gps_disable), shadowOf(dialog).getMessage().toString());
        dialog.getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return dialog;
    }

    @Test
    public void gpsOffDialogIsDeclinedAtMostTwice() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The provider is off before the activity is created, so the first resume already finds
        // GPS disabled.
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        main = Robolectric.buildActivity(IxroRenAR.class).create().start();
        AlertDialog dialog = resumeAndAnswer(null, DialogInterface.BUTTON_POSITIVE);
        // OK runs the location settings check, which fails without Play services, and counts nothing
        Start.await(() -> !AppState.INSTANCE.getApiClient().isConnecting(), 5000);
        dialog = resumeAndAnswer(dialog, DialogInterface.BUTTON_NEGATIVE);
        dialog = resumeAndAnswer(dialog, DialogInterface.BUTTON_NEGATIVE);
        // After the second decline a resume shows no dialog, so the latest dialog is still the one
        // answered last.
        main.pause().resume();
        assertSame(dialog, ShadowAlertDialog.getLatestDialog());
    }
}
