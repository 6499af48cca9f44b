package telemetry;

import android.content.Context;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApi;
import com.google.android.gms.common.api.internal.TaskApiCall;
import com.google.android.gms.common.internal.TelemetryData;
import com.google.android.gms.common.internal.TelemetryLoggingClient;
import com.google.android.gms.common.internal.TelemetryLoggingOptions;
import com.google.android.gms.internal.base.zad;
import com.google.android.gms.tasks.Task;

/**
 * All clients share a single Api instance and client key, so the options given to the constructor
 * are the only per-client input.
 */
public final class TelemetryClient extends GoogleApi<TelemetryLoggingOptions> implements TelemetryLoggingClient {
    private static final Api.ClientKey<TelemetryService> CLIENT_KEY;
    private static final Api.AbstractClientBuilder<TelemetryService, TelemetryLoggingOptions> CLIENT_BUILDER;
    // The Api whose clients are built by ClientBuilder.
    private static final Api<TelemetryLoggingOptions> TELEMETRY_API;

    public static final int DEFAULT_FLAGS = 0;

    static {
        // The key and builder must exist before the Api is built from them, which is why the order
        // of these three lines matters.
        CLIENT_KEY = new Api.ClientKey<>();
        CLIENT_BUILDER = new ClientBuilder();
        TELEMETRY_API = new Api<>("ClientTelemetry.API", CLIENT_BUILDER, CLIENT_KEY);
    }

    /**
     * Constructor
     *
     * @param context  Context to use for the client.
     * @param options Options passed on to the service.
     */
    public TelemetryClient(final Context context, final TelemetryLoggingOptions options) {
        super(context, TelemetryClient.TELEMETRY_API, options, GoogleApi.Settings.DEFAULT_SETTINGS);
    }

    /**
     * Sends telemetry data to the service.
     *
     * @param request to dispatch
     * @return the task of the call
     */
    @Override
    public final Task<Void> log(final TelemetryData request) {
        // Builds a call that runs RequestCallback with the CLIENT_TELEMETRY feature and without
        // resolving missing features.
        final TaskApiCall.Builder builder = TaskApiCall.builder();
        builder.setFeatures(zad.zaa);
        builder.setAutoResolveMissingFeatures(false);
        builder.run(new RequestCallback(request));
        return this.doBestEffortWrite(builder.build());
    }
}
