// Stand-in for the Readium toolkit's errors of reading a resource.
package resource

import common.Cause

sealed class ResourceError : Cause {

    class Message(override val message: String) : ResourceError() {
        override val cause: Cause? = null
    }

    class Wrapped(override val cause: Cause) : ResourceError() {
        override val message: String = cause.message
    }
}
