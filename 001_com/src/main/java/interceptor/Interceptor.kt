package interceptor

import image.size.Size
import request.ImageRequest
import request.LocatorResult

/**
 * A component in a chain of interceptors, which transforms an [ImageRequest] into a [LocatorResult].
 */
interface Interceptor {

    /**
     * Turns the request of the given chain into a result.
     */
    suspend fun intercept(chain: Chain): LocatorResult

    /**
     * A single invocation in the chain of [Interceptor]s.
     */
    interface Chain {

        fun request(): ImageRequest

        val size: Size
    }

}
