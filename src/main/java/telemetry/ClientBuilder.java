package telemetry;

import android.content.Context;
import android.os.Looper;

import app.connectionless.h_2;

import k1.u_2;

/**
 * Registered as the builder of TELEMETRY_API, so each client of that Api gets its own
 * TelemetryService.
 */
final class ClientBuilder extends i1.a_2.a_3 {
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
    public final i1.a_2.f_2 d(final Context context, final Looper looper, final k1.d_2 clientSettings, final Object options, final j1.d_2 connectionCallbacks, final h_2 onConnectionFailedListener) {
        // The Api is typed with u_2 options, so this cast holds for options that came through
        // TelemetryClient; other objects throw ClassCastException.
        final u_2 loggingOptions = (u_2) options;
        return new TelemetryService(context, looper, clientSettings, loggingOptions, connectionCallbacks, onConnectionFailedListener);
    }
}
