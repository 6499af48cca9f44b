package telemetry;

import android.content.Context;
import android.os.Looper;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.internal.ConnectionCallbacks;
import com.google.android.gms.common.api.internal.OnConnectionFailedListener;
import com.google.android.gms.common.internal.ClientSettings;
import com.google.android.gms.common.internal.TelemetryLoggingOptions;

/**
 * Registered as the builder of TELEMETRY_API, so each client of that Api gets its own
 * TelemetryService.
 */
final class ClientBuilder extends Api.AbstractClientBuilder<TelemetryService, TelemetryLoggingOptions> {
    /**
     * Builds the TelemetryService
     *
     * @param context Context to use for the method call.
     * @param looper  Looper to use for the method call.
     * @param clientSettings Client settings for the method call.
     * @param options Options of the Api, expected to be logging options.
     * @param connectionCallbacks Connection callbacks for the method call.
     * @param onConnectionFailedListener Connection failed listener for the method call.
     * @return TelemetryService
     */
    @Override
    public final TelemetryService buildClient(final Context context, final Looper looper, final ClientSettings clientSettings, final TelemetryLoggingOptions options, final ConnectionCallbacks connectionCallbacks, final OnConnectionFailedListener onConnectionFailedListener) {
        return new TelemetryService(context, looper, clientSettings, options, connectionCallbacks, onConnectionFailedListener);
    }
}
