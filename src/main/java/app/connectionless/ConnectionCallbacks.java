package app.connectionless;

import android.os.Bundle;

import common.BillingResult;

/**
 * Receives connect, suspend and failure events; failure carries a BillingResult.
 */
public interface ConnectionCallbacks {
    
    public void onConnected(Bundle bundle);
    
    public void onConnectionSuspended(int i, boolean flag);
    
	public void onConnectionFailed(BillingResult result);
    
}
