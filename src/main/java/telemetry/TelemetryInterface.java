package telemetry;

import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import com.google.android.gms.common.internal.TelemetryData;

/**
 * Proxy of the telemetry service's binder; each call is one-way, so sendData does not wait for the
 * service.
 */
class TelemetryInterface implements IInterface {
    private final IBinder remote;

    TelemetryInterface(final IBinder remote) {
        this.remote = remote;
    }

    @Override
    public IBinder asBinder() {
        return remote;
    }

    /**
     * Sends the data as transaction 1: the interface token, then 0 for null or 1 and the data.
     */
    public void sendData(final TelemetryData data) throws RemoteException {
        final Parcel parcel = Parcel.obtain();
        // The token has to match the descriptor the service reads first, or the service rejects
        // the call.
        parcel.writeInterfaceToken("com.google.android.gms.common.internal.service.IClientTelemetryService");
        if (data == null) {
            // This flag lets the service tell a null from real data.
            parcel.writeInt(0);
        } else {
            parcel.writeInt(1);
            data.writeToParcel(parcel, 0);
        }
        try {
            // A one-way call has no reply, so the reply parcel is null and transact does not wait.
            remote.transact(IBinder.FIRST_CALL_TRANSACTION, parcel, null, IBinder.FLAG_ONEWAY);
        } finally {
            // Recycled also when transact throws.
            parcel.recycle();
        }
    }
}
