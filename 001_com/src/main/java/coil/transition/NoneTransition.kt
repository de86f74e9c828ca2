package coil.transition

/**
 * A [Transition] that does nothing.
 */
class NoneTransition private constructor() : Transition {

    override fun toString() = "coil.transition.NoneTransition"

    companion object {
        /**
         * The single shared instance. The private constructor means no other instance can be made.
         */
        val instance = NoneTransition()
    }
}
