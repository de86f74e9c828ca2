package app.serialization

import gg.f_2
import hg.e

/**
 * Reads a value of type [T] from a decoder; [descriptor] describes the expected form.
 */
interface Deserializer<T> {
    fun deserialize(decoder: e): T
    /**
     * KSerializer overrides this together with SerializationStrategy's descriptor as one property.
     */
    val descriptor: f_2
}
