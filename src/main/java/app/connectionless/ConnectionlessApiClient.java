/*
 * Adapts a GoogleApi to the zaag client type without a connection of its own. The looper comes
 * from the wrapped GoogleApi, execute and enqueue hand their calls to its doWrite and doRead, and
 * zap ignores its listener.
 */
package app.connectionless;

import android.os.Looper;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApi;
import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.internal.BaseImplementation;
import com.google.android.gms.common.api.internal.zaag;
import com.google.android.gms.common.api.internal.zada;

import org.checkerframework.checker.initialization.qual.NotOnlyInitialized;

public final class ConnectionlessApiClient extends zaag {
    
    @NotOnlyInitialized
    private final GoogleApi<?> client;
    
    public ConnectionlessApiClient(GoogleApi<?> client) {
        // The message says connectionless APIs must not call unsupported methods; it goes to the
        // zaag constructor.
        super("Method is not supported by connectionless client. APIs supporting connectionless client must not call this method.");
        this.client = client;
    }
    
    @Override
    public final Looper getLooper() {
        return this.client.getLooper();
    }
    
    @Override
    public final <A extends Api.AnyClient, T extends BaseImplementation.ApiMethodImpl<? extends Result, A>> T execute(T call) {
        // execute goes to doWrite and enqueue goes to doRead; swapping them would send each call
        // down the other path.
        return this.client.doWrite(call);
    }
    
    @Override
    public final <A extends Api.AnyClient, R extends Result, T extends BaseImplementation.ApiMethodImpl<R, A>> T enqueue(T call) {
        return this.client.doRead(call);
    }
    
    @Override
    public final void zap(zada listener) {}
}
