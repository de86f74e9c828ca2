/*
 * Holds four lookup properties built with o_2, one for each mix of plain or generic and non-null
 * or nullable, and gives each a builder function from this file. findSerializer and
 * findGenericSerializer pick the property by isNullable and pass the class, plus the type
 * arguments for generics. Each nullable builder runs the same steps as its non-null twin and then
 * passes a non-null result through a_2.t.
 */
package app.serialization

import app.serialization.g_2
import fg.a_2
import ig.a2_2
import ig.o_2
import ig.s2_2
import ig.z1_2
import lg.f_2
import kotlin.reflect.KClass
import kotlin.reflect.KClassifier
import kotlin.reflect.KType

private val nonNullSerializer: s2_2 = o_2.a { kClass: KClass<Any> ->
    buildSerializer(kClass)
}
private val nullableSerializer: s2_2 = o_2.a { kClass: KClass<Any> ->
    buildNullableSerializer(kClass)
}
private val nonNullGenericSerializer: z1_2 = o_2
        .b { clazz: KClass<Any>, types: List<KType> -> buildGenericSerializer(clazz, types) }
private val nullableGenericSerializer: z1_2 = o_2
        .b { clazz: KClass<Any>, types: List<KType> -> buildNullableGenericSerializer(clazz, types) }

private fun buildGenericSerializer(clazz: KClass<Any>, types: List<KType>): KSerializer<out Any>? {
    // failOnMissing is true, and a null list ends the call with NullPointerException via !!.
    val list = typeSerializersOf(f_2.a(), types, true)!!
    // The classifier lambda reads types[0], so if it is invoked with empty types it throws
    // IndexOutOfBoundsException.
    return genericSerializer(clazz, list) { typeClassifierOf(types) }
}

private fun typeClassifierOf(list: List<KType>): KClassifier? = list[0].classifier

private fun buildNullableGenericSerializer(clazz: KClass<Any>, types: List<KType>): KSerializer<*>? {
    val list = typeSerializersOf(f_2.a(), types, true)!!
    val serializer = genericSerializer(clazz, list) { nullableTypeClassifierOf(types) }
    return serializer?.let { a_2.t(serializer) }
}

private fun nullableTypeClassifierOf(list: List<KType>): KClassifier? = list[0].classifier

private fun buildSerializer(kClass: KClass<Any>): KSerializer<Any>? {
    // classSerializer is tried first. Only when it gives null and a2_2.l accepts the class is g_2
    // built; otherwise the result is null.
    return classSerializer(kClass) ?: kClass.takeIf { a2_2.l(it) }?.let { g_2(it) }
}

private fun buildNullableSerializer(kClass: KClass<Any>): KSerializer<*>? {
    return (classSerializer(kClass) ?: kClass.takeIf { a2_2.l(it) }?.let { g_2(it) })?.let {
        a_2.t(it)
    }
}

/**
 * Returns the cached serializer for [clazz], building and caching it on first use.
 */
fun findSerializer(clazz: KClass<Any>, isNullable: Boolean): KSerializer<Any>? =
        if (!isNullable) nonNullSerializer.a(clazz) else nullableSerializer.a(clazz)

/**
 * Returns the cached lookup result for [clazz] with the given type arguments,
 * building and caching it on first use.
 */
fun findGenericSerializer(clazz: KClass<Any>, types: List<KType>, isNullable: Boolean): Any? {
    return if (!isNullable) nonNullGenericSerializer.a(clazz, types)
    else nullableGenericSerializer.a(clazz, types)
}
