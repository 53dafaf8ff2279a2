/*
 * Starts a suspend block, with or without a receiver, or resumes an existing Unit continuation, by
 * first routing it through the context's interceptor. Each function wraps creation and the first
 * resume in a try, so a throw during setup or a step run inline is passed on as a failure instead
 * of escaping to the caller.
 */
@file:JvmName("CoroutineStarter")
@file:OptIn(InternalCoroutinesApi::class)

package coroutines

import kotlin.coroutines.Continuation
import kotlin.coroutines.intrinsics.createCoroutineUnintercepted
import kotlin.coroutines.intrinsics.intercepted
import kotlinx.coroutines.InternalCoroutinesApi
import kotlinx.coroutines.internal.resumeCancellableWith

fun <T> startCoroutine(
    startUnit: suspend () -> T,
    completion: Continuation<T>
) {
    try {
        val coroutine = startUnit.createCoroutineUnintercepted(completion).intercepted()
        coroutine.resumeCancellableWith(Result.success(Unit))
    } catch (thr: Throwable) {
        completion.resumeWith(Result.failure(thr))
    }
}


fun <R, T> startCoroutineWithReceiver(
    startCommand: suspend R.() -> T,
    receiver: R,
    completion: Continuation<T>,
    onToken: ((Throwable) -> Unit)? = null
) {
    try {
        val coroutine = startCommand.createCoroutineUnintercepted(receiver, completion).intercepted()
        // onToken goes to resumeCancellableWith as its cancellation handler.
        coroutine.resumeCancellableWith(Result.success(Unit), onToken)
    } catch (thr: Throwable) {
        completion.resumeWith(Result.failure(thr))
    }
}

fun startCoroutineFromContinuation(coroutine: Continuation<Unit>, expectedContinuation : Continuation<*>) {
    try {
        val coroutine = coroutine.intercepted()
        coroutine.resumeCancellableWith(Result.success(Unit))
    } catch (thr: Throwable) {
        // The failure goes to expectedContinuation, not to the continuation being started.
        expectedContinuation.resumeWith(Result.failure(thr))
    }
}
