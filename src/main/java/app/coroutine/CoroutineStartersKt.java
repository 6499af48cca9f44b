/*
 * Starts coroutines through the kotlinx dispatched-continuation path, so the first step goes
 * through the continuation interceptor rather than running inline. If anything throws while
 * starting, both starters hand the throwable to resumeWithException. That method completes the
 * completion continuation with a failure result and then rethrows the same throwable unchecked, so
 * the caller sees it too.
 */
package app.coroutine;

import kotlinx.coroutines.internal.DispatchedContinuationKt;

import kotlin.ResultKt;
import kotlin.Unit;

import kotlin.coroutines.Continuation;
import kotlin.coroutines.intrinsics.IntrinsicsKt;

import kotlin.jvm.functions.Function1;
import kotlin.jvm.functions.Function2;

public final class CoroutineStartersKt {
   /**
    * The completion is resumed with the failure before the rethrow. sneakyThrow always throws, so
    * nothing after the resumeWith returns normally.
    */
   private static final void resumeWithException(Continuation<?> continuation, Throwable e) {
      continuation.resumeWith(ResultKt.createFailure(e));
      throw sneakyThrow(e);
   }

   public static final void startCoroutineCancellable(Continuation<? super Unit> block, Continuation<?> completion) {
      try {
         // The block continuation is intercepted so that it resumes on its dispatcher. The null
         // means no cancellation handler is attached.
         DispatchedContinuationKt.resumeCancellableWith(IntrinsicsKt.intercepted(block), Unit.INSTANCE, null);
      } catch (Throwable e) {
         resumeWithException(completion, e);
      }
   }

   public static final <R, T> void startCoroutineWithReceiver(Function2<? super R,? super Continuation<? super T>,? extends Object> block, R receiver, Continuation<? super T> completion, Function1<? super Throwable,Unit> onCancellation) {
      try {
         // Builds an unintercepted coroutine that binds block to receiver and completion, then
         // intercepts it and resumes it with Unit. onCancellation is passed through unchanged and
         // may be null.
         DispatchedContinuationKt.resumeCancellableWith(IntrinsicsKt.intercepted(IntrinsicsKt.createCoroutineUnintercepted(block, receiver, completion)), Unit.INSTANCE, onCancellation);
      } catch (Throwable e) {
         resumeWithException(completion, e);
      }
   }

   // Default-argument bridge: bit 4 of the mask means onCancellation was omitted.
   public static void startCoroutineWithReceiver$default(Function2 block, Object receiver, Continuation completion, Function1 onCancellation, int mask, Object marker) {
      // For example, mask 4 sends null regardless of the argument, while mask 0 passes the given
      // onCancellation.
      startCoroutineWithReceiver(block, receiver, completion, (mask & 4) != 0 ? null : onCancellation);
   }

   // Rethrows any throwable without declaring it.
   @SuppressWarnings("unchecked")
   private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
      // The cast to T is erased at runtime, so the throwable is rethrown as it is, whether or not
      // it is checked.
      throw (T) thrown;
   }
}
