package app.serialization

import gg.f_2

/**
 * Writes a value of type [T] to an encoder; [descriptor] describes the produced form.
 */
interface SerializationStrategy<T> {
    /**
     * The encoder type hg.f_2 is distinct from the descriptor type gg.f_2 despite the same simple
     * name.
     */
    fun serialize(encoder: hg.f_2, value: T)
    val descriptor: f_2
}
