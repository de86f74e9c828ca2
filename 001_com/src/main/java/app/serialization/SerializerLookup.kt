package app.serialization

import hg.c
import hg.f_2
import ig.b_2

/**
 * Looks up the deserializer registered for [klassName]; fails when there is none.
 */
fun <T> b_2<T>.findDeserializerOrThrow(decoder: c, klassName: String): Deserializer<T> =
    c(decoder, klassName) ?: ig.c.a(klassName, e())

/**
 * Looks up the serializer for the runtime class of [value]; fails when there is none.
 */
fun <T : Any> b_2<T>.findSerializerOrThrow(encoder: f_2, value: T): SerializationStrategy<T> =
    d(encoder, value) ?: ig.c.b(value::class, e())
