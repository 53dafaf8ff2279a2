/*
 * Runs suspend blocks directly on the calling thread, without dispatching their first step. The
 * two start functions install the completion's thread context around the call and restore it even
 * when the block throws. They then report a throw or an immediate result to the continuation
 * themselves. undispatchedResult works on a ScopeCoroutine instead: it turns the block's outcome
 * into a completion state through makeCompletingOnce and unwraps that state for its caller.
 */
@file:JvmName("UndispatchedCoroutineStarter")
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE", "UNCHECKED_CAST", "EXPOSED_PARAMETER_TYPE")

package coroutines

import kotlin.coroutines.Continuation
import kotlin.coroutines.intrinsics.COROUTINE_SUSPENDED
import kotlin.coroutines.jvm.internal.probeCoroutineCreated
import kotlinx.coroutines.COMPLETING_WAITING_CHILDREN
import kotlinx.coroutines.CompletedExceptionally
import kotlinx.coroutines.internal.restoreThreadContext
import kotlinx.coroutines.internal.ScopeCoroutine
import kotlinx.coroutines.internal.updateThreadContext
import kotlinx.coroutines.unboxState

// Runs the block on the current thread; resumes the completion unless the block suspended.
fun <T> startCoroutineUndispatched(
    startCommand: suspend () -> T,
    completion: Continuation<T>
) {
    // The block receives and is resumed through the continuation returned here rather than through
    // completion, so a debug-probe wrapper sees the outcome.
    val intercepted = probeCoroutineCreated(completion)
    val result = try {
        val context = completion.context
        // The returned value holds the prior thread-local state that restoreThreadContext needs in
        // order to put it back.
        val oldValue = updateThreadContext(context, null)
        try {
            (startCommand as (Continuation<T>) -> Any?).invoke(intercepted)
        } finally {
            restoreThreadContext(context, oldValue)
        }
    } catch (thr: Throwable) {
        intercepted.resumeWith(Result.failure(thr))
        return
    }
    // COROUTINE_SUSPENDED means the block will resume the continuation later by itself, so
    // resuming here as well would complete it twice.
    if (result !== COROUTINE_SUSPENDED) {
        intercepted.resumeWith(Result.success(result as T))
    }
}

fun <R, T> startCoroutineUndispatchedWithReceiver(
    startCommand: suspend R.() -> T,
    receiver: R,
    completion: Continuation<T>
) {
    val intercepted = probeCoroutineCreated(completion)
    val result = try {
        val context = completion.context
        val oldValue = updateThreadContext(context, null)
        try {
            (startCommand as (R, Continuation<T>) -> Any?).invoke(receiver, intercepted)
        } finally {
            restoreThreadContext(context, oldValue)
        }
    } catch (thr: Throwable) {
        intercepted.resumeWith(Result.failure(thr))
        return
    }
    if (result !== COROUTINE_SUSPENDED)
        intercepted.resumeWith(Result.success(result as T))
}


// Returns the block's completed value, throws its failure, or returns COROUTINE_SUSPENDED.
fun <T, R> undispatchedResult(
    coroutine: ScopeCoroutine<T>,
    receiver: R,
    block: suspend R.() -> T
): Any? {
    val result = try {
        (block as (R, Continuation<T>) -> Any?).invoke(receiver, coroutine)
    } catch (e: Throwable) {
        // A throw is turned into a CompletedExceptionally state, so it goes through
        // makeCompletingOnce just like a normal result.
        CompletedExceptionally(e)
    }
    if (result === COROUTINE_SUSPENDED) return COROUTINE_SUSPENDED
    val state = coroutine.makeCompletingOnce(result)
    // The scope still has running children, so the caller suspends and receives the final value
    // later.
    if (state === COMPLETING_WAITING_CHILDREN) {
        return COROUTINE_SUSPENDED
    }
    if (state is CompletedExceptionally) {
        throw state.cause
    }
    return state.unboxState()
}
