package app.json

import org.json.JSONException
import org.json.JSONObject

/**
 * An object that can be serialized to a [JSONObject].
 */
interface JsonConvertible {
    /**
     * Declared so that Java callers must handle a failure to build the object.
     */
    @Throws(JSONException::class)
    fun toJson(): JSONObject
}
