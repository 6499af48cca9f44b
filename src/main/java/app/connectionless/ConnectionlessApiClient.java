package app.connectionless;

import android.os.Looper;

import api.ApiDescriptor;
import api.ApiInstance;
import api.CallResult;

import com.google.android.gms.common.api.internal.x0_2;

import org.checkerframework.checker.initialization.qual.NotOnlyInitialized;

/**
 * Client that delegates only looper access and call execution to the wrapped instance; every other
 * client method falls back to the parent class, which is built with the not-supported message.
 */
public final class ConnectionlessApiClient extends UnsupportedApiClient {
    
    @NotOnlyInitialized
    private final ApiInstance client;
    
    public ConnectionlessApiClient(ApiInstance client) {
        super("Method is not supported by connectionless client. APIs supporting connectionless client must not call this method.");
        this.client = client;
    }
    
    @Override
    public final Looper getLooper() {
        return this.client.getLooper();
    }
    
    @Override
    public final <A extends ApiDescriptor.Client, T extends com.google.android.gms.common.api.internal.b_2<? extends CallResult, A>> T execute(T call) {
        return this.client.execute(call);
    }
    
    @Override
    public final <A extends ApiDescriptor.Client, R extends CallResult, T extends com.google.android.gms.common.api.internal.b_2<R, A>> T enqueue(T call) {
        return this.client.enqueue(call);
    }
    
    @Override
    public final void unregister(x0_2 listener) {}
}
