package telemetry;

import android.content.Context;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Looper;

import app.connectionless.h_2;

import k1.g_2;
import k1.u_2;

import s1.f_2;

/**
 * Binds to the telemetry service by the start action and descriptor below, passing 270 to the base
 * class.
 */
public final class TelemetryService extends g_2 {
    /**
     * The options for the service, handed over as a Bundle through {@link #E()}.
     */
    private final u_2 options;

    /**
     * Constructor
     *
     * @param context  Context to use for the service.
     * @param looper Looper to use for the service.
     * @param clientSettings Client settings for the service.
     * @param options Options for the service.
     * @param connectionCallbacks Connection callbacks for the service.
     * @param onConnectionFailedListener Connection failed listener for the service.
     */
    public TelemetryService(final Context context, final Looper looper, final k1.d_2 clientSettings, final u_2 options, final j1.d_2 connectionCallbacks, final h_2 onConnectionFailedListener) {
        super(context, looper, 270, clientSettings, connectionCallbacks, onConnectionFailedListener);
        this.options = options;
    }

    /**
     * The options as a Bundle.
     */
    @Override
    protected final Bundle E() {
        // Called when the base class needs the options as a Bundle, so each call reads them again
        // from the stored options.
        return this.options.d();
    }

    /**
     * The descriptor of the service interface.
     */
    @Override
    protected final String I() {
        // Must match the descriptor used in queryLocalInterface in w, or the local-interface
        // lookup would never find a match.
        return "com.google.android.gms.common.internal.service.IClientTelemetryService";
    }

    /**
     * The action that starts the service.
     */
    @Override
    protected final String J() {
        return "com.google.android.gms.common.telemetry.service.START";
    }

    @Override
    protected final boolean M() {
        return true;
    }

    /**
     * The minimum version required for the service.
     */
    @Override
    public final int i() {
        // Returned from i() as the minimum service version; a service below this value is expected
        // not to be used.
        return 203400000;
    }

    /**
     * Converts an {@link android.os.IBinder} to a {@link TelemetryInterface}, using the local
     * interface when the binder provides one.
     */
    @Override
    protected final IInterface w(final IBinder binder) {
        // A null binder gives a null interface. Otherwise an in-process TelemetryInterface is
        // reused, and a remote binder is wrapped in a new proxy.
        TelemetryInterface telemetryInterface;
        if (binder == null) {
            telemetryInterface = null;
        } else {
            IInterface localInterface = binder.queryLocalInterface("com.google.android.gms.common.internal.service.IClientTelemetryService");
            telemetryInterface = localInterface instanceof TelemetryInterface ? (TelemetryInterface) localInterface : new TelemetryInterface(binder);
        }
        return telemetryInterface;
    }

    @Override
    public final h1.c_2[] z() {
        return f_2.b;
    }
}
