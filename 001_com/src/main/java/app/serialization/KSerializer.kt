package app.serialization

import gg.f_2

/**
 * Serializer that can both write and read values of type [T].
 */
interface KSerializer<T>: SerializationStrategy<T>, Deserializer<T> {
    /**
     * Descriptor of the serialized form.
     */
    override val descriptor: f_2
}
