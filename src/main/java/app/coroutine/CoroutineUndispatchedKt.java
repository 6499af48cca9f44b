/*
 * Runs a suspending function with a receiver at once on the calling thread, without dispatching,
 * while the completion's context is installed as the thread context. If the block returns a value
 * or throws, the completion is resumed here directly. If it suspends, the block is left to resume
 * the completion later.
 */
package app.coroutine;

import kotlinx.coroutines.internal.ThreadContextKt;

import kotlin.ResultKt;

import kotlin.coroutines.Continuation;
import kotlin.coroutines.CoroutineContext;
import kotlin.coroutines.intrinsics.IntrinsicsKt;
import kotlin.coroutines.jvm.internal.DebugProbesKt;

import kotlin.jvm.functions.Function2;
import kotlin.jvm.internal.TypeIntrinsics;

public final class CoroutineUndispatchedKt {
   public static final <R, T> void startCoroutineUndispatched(Function2<? super R,? super Continuation<? super T>,? extends Object> block, R receiver, Continuation<? super T> completion) {
      // The debug probe may wrap the completion. The returned continuation is the one handed to
      // the block and the one resumed here.
      Continuation undispatchedCompletion = DebugProbesKt.probeCoroutineCreated(completion);

      Object result;
      try {
         CoroutineContext context = completion.getContext();
         // updateThreadContext returns the previous value. The finally block passes it back, so
         // the thread context is restored even when the block throws.
         Object oldValue = ThreadContextKt.updateThreadContext(context, null);

         try {
            // Checks that block really is a two-argument function before the raw cast and the
            // invoke.
            result = ((Function2)TypeIntrinsics.beforeCheckcastToFunctionOfArity(block, 2)).invoke(receiver, undispatchedCompletion);
         } finally {
            ThreadContextKt.restoreThreadContext(context, oldValue);
         }
      } catch (Throwable e) {
         // Any synchronous throwable, including one from the context update or restore, becomes a
         // failure result and is delivered at once.
         result = ResultKt.createFailure(e);
         undispatchedCompletion.resumeWith(result);
         return;
      }

      // COROUTINE_SUSPENDED means the block will resume the completion itself, so resuming here as
      // well would complete it twice.
      if (result != IntrinsicsKt.getCOROUTINE_SUSPENDED()) {
         undispatchedCompletion.resumeWith(result);
      }

   }
}
