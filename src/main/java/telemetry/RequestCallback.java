package telemetry;

import app.connectionless.i_2;

import k1.r_2;

/**
 * Runs on behalf of a TelemetryService once it is connected; the task it is given is completed
 * only after sendData returns.
 */
public final class RequestCallback implements i_2 {
    // The data handed to the service
    public final r_2 request;

    /**
     * Constructor
     *
     * @param request The data to send.
     */
    public RequestCallback(final r_2 request) {
        this.request = request;
    }

    @Override
    public final void accept(Object service, Object taskCompletionSource) {
        // Both casts hold only while the Api hands over a TelemetryService and a z1.e_2; any other
        // type throws ClassCastException here.
        final TelemetryService telemetryService = (TelemetryService) service;
        final z1.e_2 telemetryTaskCompletionSource = (z1.e_2) taskCompletionSource;

        final TelemetryInterface telemetryServiceInterface = (TelemetryInterface) telemetryService.H();

        // Send the request to the service
        telemetryServiceInterface.sendData(request);

        // Complete the task without a result
        telemetryTaskCompletionSource.c(null);
    }
}
