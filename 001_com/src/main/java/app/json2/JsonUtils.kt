/*
 * Extension helpers for org.json that read typed values, optionally removing the key, and write
 * collections, maps and nested objects without leaving empty containers behind. Reading turns
 * JSONArray and JSONObject trees into Kotlin lists and maps through unwrapValue, which recurses
 * via toList and toMap. Writing goes the other way through wrapValue. The put helpers remove the
 * key rather than store an empty array or object.
 */
package app.json2

import app.json.JsonConvertible
import org.json.JSONArray
import org.json.JSONObject

/**
 * Elements are tested raw, not unwrapped, so ["a", 1, "b"] with String::class.java gives ["a",
 * "b"].
 */
fun <T> JSONArray.filterInstances(klass: Class<T>): List<T> {
    return mutableListOf<T>().apply {
        for (i in 0 until length()) {
            val value = this@filterInstances.get(i)
            if (klass.isInstance(value)) {
                @Suppress("UNCHECKED_CAST")
                add(value as T)
            }
        }
    }
}

fun JSONObject.getBooleanOrNull(name: String, remove: Boolean = false): Boolean? {
    return if (!has(name)) {
        null
    } else {
        // has is also true for an explicit JSON null, which then reads as false because optBoolean
        // falls back to false.
        optBoolean(name).also {
            if (remove) {
                remove(name)
            }
        }
    }
}

fun JSONObject.getDoubleOrNull(name: String, remove: Boolean = false): Double? {
    return if (!has(name)) {
        null
    } else {
        // A value that is not a number, including JSON null, reads as NaN rather than null.
        optDouble(name).also {
            if (remove) {
                remove(name)
            }
        }
    }
}

fun JSONObject.getIntOrNull(name: String, remove: Boolean = false): Int? {
    return if (!has(name)) {
        null
    } else {
        // A value that is not a number reads as 0 rather than null.
        optInt(name).also {
            if (remove) {
                remove(name)
            }
        }
    }
}

fun JSONObject.getLongOrNull(name: String, remove: Boolean = false): Long? {
    return if (!has(name)) {
        null
    } else {
        optLong(name).also {
            if (remove) {
                remove(name)
            }
        }
    }
}

fun JSONObject.getStringOrNull(name: String, remove: Boolean = false): String? {
    // With remove set the key is taken out even when its value is not a string. Non-string and
    // empty values both come back as null.
    return if (remove) {
        remove(name)
    } else {
        opt(name)
    }.let {
        it as? String
    }.let {
        if (it.isNullOrEmpty()) {
            null
        } else {
            it
        }
    }
}

fun JSONObject.getDoubleOrDefault(name: String, defaultValue: Double = -1.0, remove: Boolean = false): Double? {
    // Negative results, including the default -1.0, become null, so a stored -3.5 reads as null.
    // NaN is also null because NaN >= 0 is false.
    return optDouble(name, defaultValue).let {
        if (it >= 0) {
            it
        } else {
            null
        }
    }.also {
        // The key is removed whenever remove is set, even when null is returned.
        if (remove) {
            remove(name)
        }
    }
}

fun JSONObject.getIntOrDefault(name: String, defaultValue: Int = -1, remove: Boolean = false): Int? {
    // As with the double version, a stored -5 reads as null. A non-negative defaultValue is
    // returned as is for a missing key.
    return optInt(name, defaultValue).let {
        if (it >= 0) {
            it
        } else {
            null
        }
    }.also {
        if (remove) {
            remove(name)
        }
    }
}

fun JSONObject.getStringList(name: String, remove: Boolean = false): List<String> {
    return if (remove) {
        remove(name)
    } else {
        opt(name)
    }.let {
        // A single string becomes a one-item list. Non-string elements, including nested arrays
        // unwrapped into lists, are dropped, so ["a", 2] gives ["a"].
        when (it) {
            is JSONArray -> it.toList().filterIsInstance(String::class.java)
            is String -> listOf(it)
            else -> emptyList()
        }
    }
}

fun JSONObject.putCollection(name: String, collection: Collection<*>) {
    // Elements that wrap to null, such as empty maps or lists, are dropped. If nothing is left,
    // the key is removed.
    collection.mapNotNull {
        wrapValue(it)
    }.let {
        if (it.isEmpty()) {
            remove(name)
        } else {
            put(name, JSONArray(it))
        }
    }
}

fun JSONObject.putMap(name: String, map: Map<String, *>) {
    // mapValues keeps every entry, so the key is removed only when the input map itself is empty.
    map.mapValues {
        wrapValue(it.value)
    }.let {
        if (it.isEmpty()) {
            remove(name)
        } else {
            put(name, JSONObject(it))
        }
    }
}

@Suppress("NOTHING_TO_INLINE")
inline fun JSONObject.putJsonArray(name: String, jsonArray: JSONArray?) {
    if (jsonArray == null || jsonArray.length() == 0) {
        remove(name)
    } else {
        put(name, jsonArray)
    }
}

@Suppress("NOTHING_TO_INLINE")
inline fun JSONObject.putJsonObject(name: String, jsonObject: JSONObject?) {
    if (jsonObject == null || jsonObject.length() == 0) {
        remove(name)
    } else {
        put(name, jsonObject)
    }
}

@Suppress("NOTHING_TO_INLINE")
inline fun JSONObject.putJsonConvertible(name: String, value: JsonConvertible?) {
    // A null value and one whose toJson is empty both clear the key.
    value?.toJson().let {
        if (it == null || it.length() == 0) {
            remove(name)
        } else {
            put(name, it)
        }
    }
}

fun JSONArray.toList(): List<Any?> {
    return mutableListOf<Any?>().apply {
        for (i in 0 until length()) {
            // Unlike toMap, JSON null elements are kept, so list indices match the array.
            add(this@toList.get(i).unwrapValue())
        }
    }
}

fun JSONObject.toMap(): Map<String, Any?> {
    return mutableMapOf<String, Any?>().apply {
        for (key in keys()) {
            // Explicit JSON nulls are skipped, so such a key is absent from the result.
            if (!isNull(key)) {
                this@toMap.get(key).unwrapValue().let {
                    put(key, it)
                }
            }
        }
    }
}

private fun Any?.unwrapValue(): Any? {
    return when (this) {
        is JSONArray -> toList()
        is JSONObject -> toMap()
        else -> this
    }
}

// Converts nested values to their JSON form; empty containers become null.
private fun wrapValue(any: Any?): Any? {
    return when (any) {
        is JsonConvertible -> {
            any.toJson().let {
                if (it.length() > 0) it else null
            }
        }
        is Map<*, *> -> {
            // Only an empty outer map becomes null. Nested values are wrapped recursively.
            any.ifEmpty {
                null
            }?.mapValues {
                wrapValue(it.value)
            }?.let {
                JSONObject(it)
            }
        }
        is List<*> -> {
            any.ifEmpty {
                // Elements that wrap to null are dropped, so [[]] becomes an empty JSONArray, not
                // null. Sets and other non-List collections pass through unchanged.
                null
            }?.mapNotNull {
                wrapValue(it)
            }?.let {
                JSONArray(it)
            }
        }
        else -> any
    }
}
