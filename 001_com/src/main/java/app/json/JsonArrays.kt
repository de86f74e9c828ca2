/*
 * Serializes a list of JsonConvertible items into a JSONArray, keeping their order.
 */
package app.json

import org.json.JSONArray
import org.json.JSONException

@Throws(JSONException::class)
fun List<JsonConvertible>.toJsonArray(): JSONArray {
    return JSONArray(map { it.toJson() })
}
