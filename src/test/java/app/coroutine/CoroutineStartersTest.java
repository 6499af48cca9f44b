/*
 * Checks two Kotlin coroutine starters called from Java with a receiver block. block acts as a
 * suspending lambda: it throws on an empty receiver, and otherwise logs the running thread and
 * returns a string. completion logs whatever reaches resumeWith. Both write to got, so the tests
 * assert on the order of its entries. A success arrives as the plain value and a failure as a
 * Result.Failure, which failure unwraps.
 */
package app.coroutine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CancellationException;

import kotlin.Result;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.CoroutineContext;
import kotlin.coroutines.EmptyCoroutineContext;
import kotlin.jvm.functions.Function2;
import kotlinx.coroutines.CoroutineDispatcher;
import kotlinx.coroutines.Dispatchers;
import kotlinx.coroutines.Job;
import kotlinx.coroutines.JobKt;

import org.junit.Test;

public class CoroutineStartersTest {
    private final List<Object> got = new ArrayList<>();
    /**
     * Never suspends, so the starters get its return value or its exception directly.
     */
    private final Function2<String, Continuation<? super Object>, Object> block = (receiver, c) -> {
        if (receiver.isEmpty()) throw new IllegalStateException("boom");
        got.add(Thread.currentThread());
        return "got:" + receiver;
    };

    private Continuation<Object> completion(CoroutineContext context) {
        return new Continuation<Object>() {
            @Override public CoroutineContext getContext() { return context; }
            @Override public void resumeWith(Object result) { got.add(result); }
        };
    }

    private Throwable failure(int i) {
        // The cast throws ClassCastException if entry i was a success rather than a failure.
        return ((Result.Failure) got.get(i)).exception;
    }

    @Test
    public void undispatchedStartRunsAtOnceInTheCallersThread() {
        CoroutineUndispatchedKt.startCoroutineUndispatched(block, "U", completion(EmptyCoroutineContext.INSTANCE));
        assertEquals(Thread.currentThread(), got.get(0));
        // Index 0 is the thread logged by block and index 1 the value passed to completion.
        assertEquals("got:U", got.get(1));
        CoroutineUndispatchedKt.startCoroutineUndispatched(block, "", completion(EmptyCoroutineContext.INSTANCE));
        // The empty receiver throws before block logs a thread, so the failure is entry 2, not
        // entry 3.
        assertEquals("boom", failure(2).getMessage());
    }

    @Test
    public void cancellableStartSkipsACancelledJobAndReportsAFailedDispatch() {
        // Passed null as the fourth argument; as before, got[0] is the thread and got[1] the
        // result.
        CoroutineStartersKt.startCoroutineWithReceiver(block, "R", completion(EmptyCoroutineContext.INSTANCE), null);
        assertEquals("got:R", got.get(1));
        Job job = JobKt.Job(null);
        job.cancel(null);
        // The job is cancelled before the start, so block never runs and completion receives a
        // CancellationException as entry 2.
        CoroutineStartersKt.startCoroutineWithReceiver(block, "C", completion(Dispatchers.getUnconfined().plus(job)), null);
        assertTrue(failure(2) instanceof CancellationException);
        CoroutineDispatcher down = new CoroutineDispatcher() {
            @Override public void dispatch(CoroutineContext context, Runnable task) { throw new IllegalStateException("down"); }
        };
        try {
            // The dispatcher throws: completion is resumed with that failure as entry 3, and the
            // same exception also reaches this caller as entry 4, which assertSame proves by
            // identity.
            CoroutineStartersKt.startCoroutineWithReceiver(block, "D", completion(down), null);
        } catch (IllegalStateException e) {
            got.add(e);
        }
        assertSame(failure(3), got.get(4));
    }
}
