/*
 * Keeps one pending permission callback in a singleton created on first use, and works out which
 * of camera and fine location still need asking. requestPermissions stores the caller's callback
 * wrapped in CallbackWrapper, then launches PermsActivity. That activity fetches the callback
 * through getCallback when it has an answer, and the wrapper clears it before passing the answer
 * on. A second request made before the first is answered overwrites the stored callback, so only
 * the latest caller hears the result.
 */
package com.melnerex.mountainpeakar.perms;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.Log;

import androidx.core.content.ContextCompat;

import java.util.ArrayList;
import java.util.List;

import callbacks.PermissionCallback;

public class PermissionManager {
    private static PermissionManager instance;
    private PermissionCallback callback;

    private static PermissionManager getInstance() {
        if(instance == null)
            instance = new PermissionManager();
        return instance;
    }

    public static void requestPermissions(final Context context, PermissionCallback callback,
                                          String[] permission) {
        // The callback is stored before the launch so that it is in place whenever PermsActivity
        // reports, even when it answers straight from onCreate.
        getInstance().setWrappedCallback(callback);
        PermsActivity.launch(context, permission);
    }

    static void clearCallback(){
        getInstance().setCallback(null);
    }

    private void setWrappedCallback(PermissionCallback callback) {
        setCallback(wrapCallback(callback));
    }

    private PermissionCallback wrapCallback(PermissionCallback callback) {
        return new CallbackWrapper(callback);
    }

    private static boolean isPermissionGranted(Context context, String permission) {
        // Before API 23 (M), permissions are granted at install, so every one counts as granted
        // there.
        return (Build.VERSION.SDK_INT < Build.VERSION_CODES.M)
                || ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Checks camera, then fine location. With camera granted and location not, the list holds only
     * ACCESS_FINE_LOCATION; an empty list means nothing needs asking.
     */
    public static List<String> computeNecessaryPermissions(Activity activity) {
        String TAG = "PermsUtil";
        Log.d(TAG, "computeNecessaryPermissions: Checking for permissions ...");
        // Check for the necessary permissions
        List<String> permissionsNeeded = new ArrayList<>();
        final List<String> permissionsList = new ArrayList<>();
        permissionsList.add(Manifest.permission.CAMERA);
        permissionsList.add(Manifest.permission.ACCESS_FINE_LOCATION);
        for (String permission : permissionsList) {
            boolean mustRequest = !isPermissionGranted(activity, permission);
            if (mustRequest) {
                permissionsNeeded.add(permission);
            }
        }
        Log.d(TAG, "computeNecessaryPermissions: Permissions needed: " + permissionsNeeded.toString());
        return permissionsNeeded;
    }

    static PermissionCallback getCallback() {
        return getInstance().callback;
    }

    private void setCallback(PermissionCallback callback) {
        this.callback = callback;
    }
}
