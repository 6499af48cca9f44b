/*
 * Declares a client manager's operations: connecting, disconnecting, querying the connection, a
 * stop notice, dumping state to a writer, and enqueueing or dequeueing API method requests.
 */
package app.connectionless;

import com.google.android.gms.common.api.internal.BaseImplementation.ApiMethodImpl;

import java.io.FileDescriptor;
import java.io.PrintWriter;

public interface ClientManager {
    
	void connect();
	
    void disconnect();
    
    void dump(String prefix, FileDescriptor fd, PrintWriter writer, String[] args);
    
    ApiMethodImpl dequeue(ApiMethodImpl request);
    
    ApiMethodImpl enqueue(ApiMethodImpl request);
    
    boolean isConnected();
    
    void onStop();

}
