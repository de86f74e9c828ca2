// Stand-in for the Readium toolkit's result type: a success value or a failure.
package util

sealed class CacheResult<out S, out F> {

    class Success<out S>(val value: S) : CacheResult<S, Nothing>()

    class Failure<out F>(val exception: F) : CacheResult<Nothing, F>()

    companion object {
        fun <S> success(value: S): CacheResult<S, Nothing> = Success(value)

        fun <F> failure(exception: F): CacheResult<Nothing, F> = Failure(exception)
    }
}

/** Carries the exception of a failure out of code that returns results. */
class CacheException(cause: Throwable) : Exception(cause)
