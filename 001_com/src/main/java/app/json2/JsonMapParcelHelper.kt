/*
 * Carries a string-keyed map through a Parcel as one JSON string, rebuilt with toMap on read.
 * Either direction logs failures; a failed read returns an empty map.
 */
package app.json2

import android.os.Parcel
import app.logging.Logger
import org.json.JSONObject

object JsonMapParcelHelper {

    fun readJsonMap(parcel: Parcel): Map<String, Any?> {
        return try {
            parcel.readString()?.let { JSONObject(it).toMap() }.orEmpty()
        } catch (e: Exception) {
            Logger.e(e, "Failed to read a JSON map from a Parcel")
            emptyMap()
        }
    }

    fun Map<String, Any?>.writeJsonMap(parcel: Parcel, flags: Int) {
        try {
            parcel.writeString(JSONObject(this).toString())
        } catch (e: Exception) {
            Logger.e(e, "Failed to write a JSON map into a Parcel")
        }
    }
}
