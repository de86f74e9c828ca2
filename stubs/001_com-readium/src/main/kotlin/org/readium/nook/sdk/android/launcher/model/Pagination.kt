package org.readium.nook.sdk.android.launcher.model

import org.json.JSONObject

/** Stand-in for the SDK launcher's request to open a book at a spine item (and a page or CFI in it). */
class OpenPageRequest private constructor(val idref: String?, val spineItemPageIndex: Int?, val elementCfi: String?) {
    fun toJSON(): JSONObject = JSONObject().put("idref", idref)
        .put("spineItemPageIndex", spineItemPageIndex).put("elementCfi", elementCfi)

    companion object {
        @JvmStatic
        fun fromIdref(idref: String?) = OpenPageRequest(idref, null, null)

        @JvmStatic
        fun fromIdrefAndIndex(idref: String?, pageIndex: Int) = OpenPageRequest(idref, pageIndex, null)

        @JvmStatic
        fun fromIdrefAndCfi(idref: String?, cfi: String?) = OpenPageRequest(idref, null, cfi)
    }
}

/** A page that the reading system shows: its spine item and its place in it. */
class Page(private val idref: String, private val spineItemIndex: Int, val spineItemPageIndex: Int,
           val spineItemPageCount: Int) {
    fun getIdref(): String = idref
    fun getSpineItemIndex(): Int = spineItemIndex
}

/** The reading system's report of a page move, as its JavaScript sends it in JSON. */
class PaginationInfo(private val openPages: List<Page>, val pageProgressionDirection: String?) {
    fun getOpenPages(): List<Page> = openPages

    companion object {
        @JvmStatic
        @Throws(org.json.JSONException::class)
        fun fromJson(json: String): PaginationInfo {
            val obj = JSONObject(json)
            val pages = obj.optJSONArray("openPages")
            val list = (0 until (pages?.length() ?: 0)).map { i ->
                val p = pages!!.getJSONObject(i)
                Page(p.getString("idref"), p.getInt("spineItemIndex"), p.optInt("spineItemPageIndex"),
                    p.optInt("spineItemPageCount", 1))
            }
            return PaginationInfo(list, obj.optString("pageProgressionDirection", null))
        }
    }
}
