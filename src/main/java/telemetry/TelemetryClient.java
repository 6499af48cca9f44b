package telemetry;

import android.content.Context;

import com.google.android.gms.common.api.internal.f_2;

import k1.r_2;
import k1.t_2;
import k1.u_2;

/**
 * All clients share a single Api instance and client key, so the options given to the constructor
 * are the only per-client input.
 */
public final class TelemetryClient extends i1.e_2 implements t_2 {
    private static final i1.a_2.g_2 CLIENT_KEY;
    private static final i1.a_2.a_3 CLIENT_BUILDER;
    // The Api whose clients are built by ClientBuilder.
    private static final i1.a_2 TELEMETRY_API;

    public static final int DEFAULT_FLAGS = 0;

    static {
        // The key and builder must exist before the Api is built from them, which is why the order
        // of these three lines matters.
        CLIENT_KEY = new i1.a_2.g_2<>();
        CLIENT_BUILDER = new ClientBuilder();
        TELEMETRY_API = new i1.a_2<>("ClientTelemetry.API", CLIENT_BUILDER, CLIENT_KEY);
    }

    /**
     * Constructor
     *
     * @param context  Context to use for the client.
     * @param options Options passed on to the service.
     */
    public TelemetryClient(final Context context, final u_2 options) {
        super(context, TelemetryClient.TELEMETRY_API, options, i1.e_2.a_2.c);
    }

    /**
     * Sends telemetry data to the service.
     *
     * @param request to dispatch
     * @return the task of the call
     */
    @Override
    public final z1.d_2<Void> a(final r_2 request) {
        // Builds a call that runs RequestCallback with the s1.f_2.a features and with the flag
        // passed to c set to false.
        final f_2.a_2 builder = f_2.a();
        builder.d(s1.f_2.a);
        builder.c(false);
        builder.b(new RequestCallback(request));
        return this.c(builder.a());
    }
}
