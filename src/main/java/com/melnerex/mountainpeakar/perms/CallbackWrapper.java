/*
 * Wraps a caller's permission callback so that PermissionManager forgets it before the caller
 * hears onGranted or onDenied; each result clears the stored callback, then forwards.
 */
package com.melnerex.mountainpeakar.perms;

import callbacks.PermissionCallback;

class CallbackWrapper implements PermissionCallback {

    private PermissionCallback delegate;

    CallbackWrapper(PermissionCallback callback) {
        this.delegate = callback;
    }

    @Override
    public void onGranted() {
        PermissionManager.clearCallback();
        delegate.onGranted();
    }

    @Override
    public void onDenied() {
        PermissionManager.clearCallback();
        delegate.onDenied();
    }
}
