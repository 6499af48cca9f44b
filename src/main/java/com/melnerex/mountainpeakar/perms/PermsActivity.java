/*
 * Asks the system for the permissions passed in the PERMISSION extra and reports one combined
 * answer to the callback stored in PermissionManager, finishing itself after each answer. onCreate
 * reports denied when the list is missing or empty. When every permission is already held, it
 * reports granted with no prompt. Otherwise it requests the whole list, and
 * onRequestPermissionsResult folds the per-permission results into one value.
 */
package com.melnerex.mountainpeakar.perms;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.WindowManager;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

public class PermsActivity extends Activity {
    /**
     * Any denial makes the whole result denied; an empty array, as when a request is interrupted,
     * counts as denied.
     */
    private int combineGrantResults(int[] grantResults) {
        // With PERMISSION_GRANTED as 0 and PERMISSION_DENIED as -1, the results {0, -1, 0} start
        // at 0, stop at the -1 and give -1, while {0, 0} stay 0.
        int result = grantResults.length == 0 ? PackageManager.PERMISSION_DENIED : PackageManager.PERMISSION_GRANTED;
        for(int r : grantResults) {
            if (r == PackageManager.PERMISSION_DENIED) {
                result = r;
                break;
            }
        }
        return result;
    }

    static void launch(Context context, String [] permission) {
        if(permission == null || permission.length == 0)
            return;
        Intent intent = new Intent(context, PermsActivity.class);
        // Needed because launch may be given a context that is not an activity, and starting an
        // activity from such a context requires the new-task flag.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra("PERMISSION", permission);
        context.startActivity(intent);
    }

    private boolean hasPermissionList(String [] permission) {
        return permission != null && permission.length != 0;
    }

    private int checkPermissions(String [] permission) {
        int result = PackageManager.PERMISSION_GRANTED;
        for(String s : permission) {
            // Stops at the first permission not held, so one missing permission is enough to
            // trigger the request.
            if (ContextCompat.checkSelfPermission(this, s) == PackageManager.PERMISSION_DENIED) {
                result = PackageManager.PERMISSION_DENIED;
                break;
            }
        }
        return result;
    }

    private String[] getRequestedPermissions() {
        String [] result = null;
        if (getIntent().getExtras() != null) {
            result = getIntent().getExtras().getStringArray("PERMISSION");
        }
        return result;
    }

    private void handleResult(int result) {
        if (result == PackageManager.PERMISSION_GRANTED)
            notifyGranted();
        else
            notifyDenied();
    }

    private void notifyDenied() {
        // The callback is null when none was registered or when the wrapper has already cleared
        // it; finish runs in both cases, so this activity closes after every answer.
        if(PermissionManager.getCallback() != null)
            PermissionManager.getCallback().onDenied();
        finish();
    }

    private void notifyGranted() {
        if(PermissionManager.getCallback() != null)
            PermissionManager.getCallback().onGranted();
        finish();
    }

    private void requestMissingPermissions(int result, String[] permission) {
        if(result == PackageManager.PERMISSION_DENIED) {
            // The whole list is requested, including the permissions already held; request code
            // 1001 is not checked when the answer comes back.
            ActivityCompat.requestPermissions(this, permission, 1001);
        }else{
            notifyGranted();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // This window takes no touches, so taps pass to whatever lies behind it while the request
        // is open.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
        String [] necessaryPermissions = getRequestedPermissions();
        if (hasPermissionList(necessaryPermissions)) {
            int result = checkPermissions(necessaryPermissions);
            requestMissingPermissions(result, necessaryPermissions);
        } else {
            notifyDenied();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        int result = combineGrantResults(grantResults);
        handleResult(result);
    }
}
