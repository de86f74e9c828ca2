package app.serialization

import app.serialization.y_2
import lg.d
import kotlin.reflect.KClass
import kotlin.reflect.KClassifier
import kotlin.reflect.KType

/**
 * Returns the serializer for the given [type].
 */
fun serializer(type: KType): KSerializer<Any> =
        y_2.f(type)

/**
 * Returns the serializer for the given [type], using [module] for the lookup.
 */
fun moduleSerializer(module: d, type: KType): KSerializer<Any> =
        y_2.g(module, type)

/**
 * Builds the serializer for [clazz] from the serializers of its type arguments in [list].
 * Returns `null` when no serializer can be built.
 */
fun genericSerializer(clazz: KClass<Any>, list: List<KSerializer<Any>>, function: () -> KClassifier?): KSerializer<out Any>? {
    // function is passed through unevaluated; y_2.e decides whether to call it.
    return y_2.e(clazz, list, function)
}

/**
 * Returns the serializer for the given [type], looked up in [module].
 */
fun lookupSerializer(module: d, type: KType): KSerializer<Any> {
    return y_2.k(module, type)
}

/**
 * Returns the serializer for the provided [kClass], or `null` if there is none.
 */
fun <T : Any> classSerializer(kClass: KClass<T>): KSerializer<T>? {
    // A null result makes buildSerializer fall back to its g_2 path.
    return y_2.j(kClass)
}

/**
 * Returns the serializers for each of the given types, resolved from [module].
 */
fun typeSerializersOf(module: d, list: List<KType>, failOnMissing: Boolean): List<KSerializer<Any>>? {
    // The result is nullable; the callers in SerializerCache pass failOnMissing as true and assert
    // non-null.
    return y_2.l(module, list, failOnMissing)
}
