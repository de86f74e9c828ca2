/*
 * Helpers for multi-valued string maps: merging keys that differ only in case, joining values, and
 * making mutable copies.
 */
package app.json2

fun <K, V> MutableMap<K, V>.getOrPutValue(key: K, value: V): V {
    get(key).also {
        // A key stored with a null value looks absent and is overwritten.
        return if (it == null) {
            put(key, value)
            value
        } else {
            it
        }
    }
}

fun Map<String, List<String>>.joinValues(separator: CharSequence): Map<String, String> {
    return mapValues {
        it.value.joinToString(separator)
    }
}

fun Map<String, List<String>>.normalizeKeys(): Map<String, List<String>> {
    // {"A": [x], "a": [y]} becomes {"a": [x, y]}, with values in entry iteration order.
    return entries.fold(mutableMapOf<String, MutableList<String>>()) { map, (key, value) ->
        map.getOrPutValue(key.lowercase(), mutableListOf()).addAll(value)
        map
    }
}

@Suppress("NOTHING_TO_INLINE")
inline fun <K, V> Map<K, List<V>>.toMutableListMap(): MutableMap<K, MutableList<V>> {
    return mapValues {
        it.value.toMutableList()
    }.toMutableMap()
}
