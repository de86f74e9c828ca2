package app.coroutines

import core.WrappedException
import dispatch.resumeCancellableWith
import kotlin.coroutines.Continuation
import kotlin.coroutines.intrinsics.createCoroutineUnintercepted
import kotlin.coroutines.intrinsics.intercepted

/**
 * Resumes [completion] with [e], unwrapped from a [WrappedException] if needed, and rethrows it.
 */
private fun failDispatch(completion: Continuation<*>, e: Throwable) {
    // Unwrapping lets both the completion and the caller see the original failure instead of its
    // carrier.
    val exception = if (e is WrappedException) e.cause else e
    completion.resumeWith(Result.failure(exception))
    // The rethrow makes the failure reach the caller as well as the already resumed completion.
    throw exception
}

/**
 * Resumes this continuation through its dispatcher in a cancellable way.
 * If that fails, [fatalCompletion] is resumed with the failure and it is rethrown.
 */
public fun Continuation<Unit>.startCancellable(fatalCompletion: Continuation<*>) {
    try {
        intercepted().resumeCancellableWith(Result.success(Unit))
    } catch (e: Throwable) {
        failDispatch(fatalCompletion, e)
    }
}

/**
 * Creates the block coroutine and starts it through its dispatcher in a cancellable way.
 * If that fails, [completion] is resumed with the failure and it is rethrown.
 */
public fun <R, T> (suspend R.() -> T).startBlockCancellable(receiver: R, completion: Continuation<T>) {
    try {
        // The coroutine is created without running, and intercepted() sends its first resume
        // through the context's dispatcher.
        createCoroutineUnintercepted(receiver, completion).intercepted().resumeCancellableWith(Result.success(Unit))
    } catch (e: Throwable) {
        failDispatch(completion, e)
    }
}
