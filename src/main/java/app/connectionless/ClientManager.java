package app.connectionless;

import com.google.android.gms.common.api.internal.b_2;

import java.io.FileDescriptor;
import java.io.PrintWriter;

/**
 * Lifecycle and call queue of a client; dequeue and enqueue take and return the same request type.
 */
public interface ClientManager {
    
	void connect();
	
    void disconnect();
    
    void dump(String prefix, FileDescriptor fd, PrintWriter writer, String[] args);
    
    b_2 dequeue(b_2 request);
    
    b_2 enqueue(b_2 request);
    
    boolean isConnected();
    
    void onStop();

}
