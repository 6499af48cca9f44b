package app.connectionless;

import android.os.Bundle;

import com.google.android.gms.common.ConnectionResult;

/**
 * Receives connect, suspend and failure events; failure carries a ConnectionResult.
 */
public interface ConnectionCallbacks {
    
    public void onConnected(Bundle bundle);
    
    public void onConnectionSuspended(int i, boolean flag);
    
	public void onConnectionFailed(ConnectionResult result);
    
}
