@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package app.coroutines

import core.CompletedExceptionally
import core.JobCancellation
import core.JobStates
import core.WrappedException
import dispatch.JobContinuation
import dispatch.restoreContext
import dispatch.updateContext
import kotlin.coroutines.Continuation
import kotlin.coroutines.intrinsics.COROUTINE_SUSPENDED
import kotlin.coroutines.intrinsics.startCoroutineUninterceptedOrReturn
import kotlin.coroutines.jvm.internal.probeCoroutineCreated
import kotlin.coroutines.jvm.internal.probeCoroutineResumed
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException

/**
 * Returns true unless [exception] is a [JobCancellation] of this continuation.
 */
private fun JobContinuation<*>.isNotOwnCancellation(exception: Throwable): Boolean =
    exception !is JobCancellation || exception.job !== this

/**
 * Starts the block undispatched, in the current thread and inside the completion's context.
 * If starting throws an exception, the completion is resumed with that exception.
 */
public fun <R, T> (suspend R.() -> T).startBlockCoroutine(receiver: R, completion: Continuation<T>) {
    // Every later call uses the probed completion, since the debug probe may return a different
    // continuation than the one passed in.
    val actualCompletion = probeCoroutineCreated(completion)
    val result = try {
        val context = actualCompletion.context
        // The completion's context is put on this thread while the block runs. The finally step
        // restores the old state even if the block throws or suspends.
        val state = updateContext(context, null)
        try {
            probeCoroutineResumed(actualCompletion)
            startCoroutineUninterceptedOrReturn(receiver, actualCompletion)
        } finally {
            restoreContext(context, state)
        }
    } catch (ex: Throwable) {
        // A WrappedException only carries the real failure, so the completion gets its cause
        // instead.
        val cause = if (ex is WrappedException) ex.cause else ex
        actualCompletion.resumeWithException(cause)
        // The completion has already been resumed, so returning here prevents a second resume.
        return
    }
    // When the block suspends, it resumes the completion itself later, and resuming here would
    // complete it twice.
    if (result !== COROUTINE_SUSPENDED) {
        @Suppress("UNCHECKED_CAST")
        actualCompletion.resume(result as T)
    }
}

/**
 * Completes this continuation with the cause of [e] wrapped in [CompletedExceptionally]
 * and rethrows that cause.
 */
private fun JobContinuation<*>.resumeWithCrash(e: WrappedException): Nothing {
    resumeWithCompleted(CompletedExceptionally(e.cause))
    throw e.cause
}

/**
 * Runs [block] undispatched and tries to complete this continuation with its result.
 * If the result is COROUTINE_SUSPENDED: execution will be resumed later.
 * If the continuation completes exceptionally: the exception is always rethrown.
 * If normal result: the unboxed state is returned.
 */
public fun <T, R> JobContinuation<T>.resumeAndRethrow(receiver: R, block: suspend R.() -> T): Any? =
    resumeUndispatched(true, receiver, block)

/**
 * Runs [block] undispatched and tries to complete this continuation with its result.
 * If the result is COROUTINE_SUSPENDED: execution will be resumed later.
 * If the continuation completes exceptionally: the exception is rethrown unless it is this
 * continuation's own [JobCancellation]; in that case an exception thrown by the block itself is
 * rethrown, otherwise the block's result is returned.
 * If normal result: the unboxed state is returned.
 */
public fun <T, R> JobContinuation<T>.resumeAndCatch(receiver: R, block: suspend R.() -> T): Any? =
    resumeUndispatched(false, receiver, block)

private fun <T, R> JobContinuation<T>.resumeUndispatched(
    alwaysRethrow: Boolean,
    receiver: R,
    block: suspend R.() -> T
): Any? {
    val result: Any? = try {
        // This continuation is the block's completion, so a later suspension resumes it directly.
        block.startCoroutineUninterceptedOrReturn(receiver, this)
    } catch (e: WrappedException) {
        resumeWithCrash(e)
    } catch (e: Throwable) {
        // Any other exception becomes a failed state, so tryResume can handle it like a normal
        // result.
        CompletedExceptionally(e)
    }
    if (result === COROUTINE_SUSPENDED) return COROUTINE_SUSPENDED
    val state = this.tryResume(result)
    // PENDING means the result cannot be delivered yet, so the caller sees a suspension.
    if (state === JobStates.PENDING) return COROUTINE_SUSPENDED
    this.completeResume()
    return if (state is CompletedExceptionally) {
        when {
            // For example, resumeAndCatch under its own cancellation, with a block that returned
            // 5, returns 5 instead of throwing.
            alwaysRethrow || isNotOwnCancellation(state.cause) -> throw state.cause
            result is CompletedExceptionally -> throw result.cause
            else -> result
        }
    } else {
        JobStates.unbox(state)
    }
}
