/*
 * Declares image transitions, with companion members sharing single no-op NoneTransition and
 * NoneHolder instances.
 */
package coil.transition

interface Transition {

    companion object Companion {
        val defaultHolder = NoneHolder.instance
        val NONE = NoneTransition.instance
    }

    class NoneHolder private constructor() {
        companion object {
            val instance = NoneHolder()
        }
    }
}
