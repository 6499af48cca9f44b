/*
 * Checks that calls through TelemetryClient and through ConnectionlessApiClient end in the Play
 * services API's error, and that the connectionless client refuses connect. Answers come back on
 * another thread, so each check polls with await while idling the main looper, which delivers the
 * results.
 */
package telemetry;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.os.Looper;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.common.api.internal.BaseImplementation;
import com.google.android.gms.common.api.internal.BasePendingResult;
import com.google.android.gms.common.internal.TelemetryData;
import com.google.android.gms.common.internal.TelemetryLoggingOptions;
import com.google.android.gms.tasks.Task;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import app.connectionless.ConnectionlessApiClient;

// Without the Play services app, every call ends in the API's own error (17, API_UNAVAILABLE).
@RunWith(RobolectricTestRunner.class)
public class TelemetryClientTest {
    /**
     * Built on the test application, with options that name the API "peaks".
     */
    private final TelemetryClient client = new TelemetryClient(RuntimeEnvironment.getApplication(),
            TelemetryLoggingOptions.builder().setApi("peaks").build());

    /**
     * An API call that does nothing itself and keeps the status it is given through
     * createFailedResult.
     */
    static class Call extends BaseImplementation.ApiMethodImpl<Status, Api.AnyClient> {
        /**
         * volatile so the polling loop sees the status once another thread sets it.
         */
        volatile Status failed;
        /**
         * The call's result handler runs on the main looper, which await keeps idling.
         */
        Call() { super(new BasePendingResult.CallbackHandler<>(Looper.getMainLooper())); }
        @Override protected void doExecute(Api.AnyClient client) {}
        @Override protected Status createFailedResult(Status status) { return failed = status; }
    }

    // the API answers on its own thread
    private static void await(String what, java.util.function.BooleanSupplier done) throws InterruptedException {
        // Polls every 10 ms for up to 5 seconds and fails with what was awaited.
        for (long end = System.currentTimeMillis() + 5000; !done.getAsBoolean(); Thread.sleep(10)) {
            assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
            // Idling the main looper delivers results posted to it.
            ShadowLooper.idleMainLooper();
        }
    }

    @Test
    public void sendEndsInTheApisOwnError() throws Exception {
        // The data's first argument is 7 and its list of method data is null.
        Task<Void> task = client.log(new TelemetryData(7, null));
        await("the logged data's task to complete", task::isComplete);
        // The cast makes any exception other than ApiException fail the test.
        ApiException e = (ApiException) task.getException();
        assertEquals(17, e.getStatusCode());
        assertTrue(e.getMessage(), e.getMessage().contains("ClientTelemetry.API"));
    }

    @Test
    public void connectionlessClientHandsCallsToItsApiAndRefusesTheRest() throws Exception {
        ConnectionlessApiClient connectionless = new ConnectionlessApiClient(client);
        // The connectionless client runs on the looper of the client it wraps.
        assertSame(client.getLooper(), connectionless.getLooper());
        // execute and enqueue each return the call they were given, so both calls go through the
        // same wait and checks.
        for (Call call : new Call[]{connectionless.execute(new Call()), connectionless.enqueue(new Call())}) {
            await("the API's answer to the call", () -> call.failed != null);
            assertEquals(17, call.failed.getStatusCode());
            assertTrue(call.failed.getStatusMessage().contains("ClientTelemetry.API"));
        }
        try {
            // A connectionless client doesn't support connect, so it must throw; fail() marks the
            // case where it returns.
            connectionless.connect();
            fail();
        } catch (UnsupportedOperationException e) {
            assertTrue(e.getMessage().startsWith("Method is not supported by connectionless client."));
        }
    }
}
