// Stand-in for the Readium toolkit's general errors.
package errors

import common.Cause

object ErrorKinds {

    class Thrown(val throwable: Throwable) : Cause {
        override val message: String = throwable.message ?: throwable.toString()
        override val cause: Cause? = null
    }

    class Empty : Cause {
        override val message: String = "Empty content"
        override val cause: Cause? = null
    }

    class Unspecified : Cause {
        override val message: String = "Unspecified error"
        override val cause: Cause? = null
    }
}
