package telemetry;

import android.os.RemoteException;

import com.google.android.gms.common.api.internal.RemoteCall;
import com.google.android.gms.common.internal.TelemetryData;
import com.google.android.gms.tasks.TaskCompletionSource;

/**
 * Runs on behalf of a TelemetryService once it is connected; the task it is given is completed
 * only after sendData returns.
 */
public final class RequestCallback implements RemoteCall {
    // The data handed to the service
    public final TelemetryData request;

    /**
     * Constructor
     *
     * @param request The data to send.
     */
    public RequestCallback(final TelemetryData request) {
        this.request = request;
    }

    @Override
    public final void accept(Object service, Object taskCompletionSource) throws RemoteException {
        // Both casts hold only while the Api hands over a TelemetryService and a TaskCompletionSource; any other
        // type throws ClassCastException here.
        final TelemetryService telemetryService = (TelemetryService) service;
        final TaskCompletionSource telemetryTaskCompletionSource = (TaskCompletionSource) taskCompletionSource;

        final TelemetryInterface telemetryServiceInterface = (TelemetryInterface) telemetryService.getService();

        // Send the request to the service
        telemetryServiceInterface.sendData(request);

        // Complete the task without a result
        telemetryTaskCompletionSource.setResult(null);
    }
}
