package telemetry;

import android.content.Context;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Looper;

import com.google.android.gms.common.Feature;
import com.google.android.gms.common.api.internal.ConnectionCallbacks;
import com.google.android.gms.common.api.internal.OnConnectionFailedListener;
import com.google.android.gms.common.internal.ClientSettings;
import com.google.android.gms.common.internal.GmsClient;
import com.google.android.gms.common.internal.TelemetryLoggingOptions;
import com.google.android.gms.internal.base.zad;

/**
 * Binds to the telemetry service by the start action and descriptor below, passing 270 to the base
 * class.
 */
public final class TelemetryService extends GmsClient {
    /**
     * The options for the service, handed over as a Bundle through {@link #getGetServiceRequestExtraArgs()}.
     */
    private final TelemetryLoggingOptions options;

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
    public TelemetryService(final Context context, final Looper looper, final ClientSettings clientSettings, final TelemetryLoggingOptions options, final ConnectionCallbacks connectionCallbacks, final OnConnectionFailedListener onConnectionFailedListener) {
        super(context, looper, 270, clientSettings, connectionCallbacks, onConnectionFailedListener);
        this.options = options;
    }

    /**
     * The options as a Bundle.
     */
    @Override
    protected final Bundle getGetServiceRequestExtraArgs() {
        // Called when the base class needs the options as a Bundle, so each call reads them again
        // from the stored options.
        return this.options.zaa();
    }

    /**
     * The descriptor of the service interface.
     */
    @Override
    protected final String getServiceDescriptor() {
        // Must match the descriptor used in queryLocalInterface in createServiceInterface, or the local-interface
        // lookup would never find a match.
        return "com.google.android.gms.common.internal.service.IClientTelemetryService";
    }

    /**
     * The action that starts the service.
     */
    @Override
    protected final String getStartServiceAction() {
        return "com.google.android.gms.common.telemetry.service.START";
    }

    @Override
    protected final boolean getUseDynamicLookup() {
        return true;
    }

    /**
     * The minimum version required for the service.
     */
    @Override
    public final int getMinApkVersion() {
        // Returned from getMinApkVersion() as the minimum service version; a service below this value is expected
        // not to be used.
        return 203400000;
    }

    /**
     * Converts an {@link android.os.IBinder} to a {@link TelemetryInterface}, using the local
     * interface when the binder provides one.
     */
    @Override
    protected final IInterface createServiceInterface(final IBinder binder) {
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
    public final Feature[] getApiFeatures() {
        return zad.zab;
    }
}
