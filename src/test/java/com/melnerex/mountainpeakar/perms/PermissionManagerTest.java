/*
 * Checks the permission request flow. requestPermissions starts PermsActivity, which asks the
 * system for the missing permissions with request code 1001 and passes the outcome to the
 * callback. The callback counts grants and denials in calls, so each test can check how often each
 * side was reached. The cases are a partial denial, an interrupted request, permissions already
 * held and an empty list.
 */
package com.melnerex.mountainpeakar.perms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import callbacks.PermissionCallback;

@RunWith(RobolectricTestRunner.class)
public class PermissionManagerTest {
    /**
     * calls[0] counts onGranted and calls[1] onDenied; each test gets a fresh instance, so both
     * start at zero.
     */
    private final int[] calls = new int[2];
    private final PermissionCallback callback = new PermissionCallback() {
        @Override public void onGranted() { calls[0]++; }
        @Override public void onDenied() { calls[1]++; }
    };
    private final String[] perms = {Manifest.permission.CAMERA, Manifest.permission.ACCESS_FINE_LOCATION};

    /**
     * Requests from the application context, checks that PermsActivity was the activity started,
     * then builds it from that intent.
     */
    private PermsActivity startRequest() {
        Application app = RuntimeEnvironment.getApplication();
        PermissionManager.requestPermissions(app, callback, perms);
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(PermsActivity.class.getName(), started.getComponent().getClassName());
        return Robolectric.buildActivity(PermsActivity.class, started).setup().get();
    }

    @Test
    public void deniedRequestReachesTheCallbackOnce() {
        Application app = RuntimeEnvironment.getApplication();
        // Nothing is granted yet, so computeNecessaryPermissions reports two missing permissions.
        assertEquals(2, PermissionManager.computeNecessaryPermissions(Robolectric.setupActivity(Activity.class)).size());
        PermsActivity activity = startRequest();
        assertEquals(1001, shadowOf(activity).getLastRequestedPermission().requestCode);
        // One denied permission is enough for onDenied, even with the other granted.
        activity.onRequestPermissionsResult(1001, perms,
                new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_DENIED});
        assertEquals(0, calls[0]);
        assertEquals(1, calls[1]);
        // The callback is dropped once reached, so a second result for the same code reaches no
        // one and the denial count stays at one.
        assertNull(PermissionManager.getCallback());
        activity.onRequestPermissionsResult(1001, perms, new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals(1, calls[1]);
    }

    @Test
    public void anInterruptedRequestIsDenied() {
        // An empty result, as the system gives when a request is cut short, counts as a denial.
        startRequest().onRequestPermissionsResult(1001, new String[0], new int[0]);
        assertEquals(0, calls[0]);
        assertEquals(1, calls[1]);
    }

    @Test
    public void grantedPermissionsReportAtOnceWithoutADialog() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(perms);
        // With both granted nothing is missing, so PermsActivity reports the grant, asks the
        // system nothing and finishes.
        assertEquals(0, PermissionManager.computeNecessaryPermissions(Robolectric.setupActivity(Activity.class)).size());
        PermsActivity activity = startRequest();
        assertNull(shadowOf(activity).getLastRequestedPermission());
        assertEquals(1, calls[0]);
        assertEquals(0, calls[1]);
        assertEquals(true, activity.isFinishing());
    }

    @Test
    public void emptyListStartsNothing() {
        Application app = RuntimeEnvironment.getApplication();
        // An empty list starts no activity and calls neither callback method.
        PermissionManager.requestPermissions(app, callback, new String[0]);
        assertNull(shadowOf(app).getNextStartedActivity());
        assertEquals(0, calls[0] + calls[1]);
    }
}
