/*
 * Declares read-only page progress counts plus setters for a TipCallback and a tag.
 */
package app.reader.dialogs

import callbacks.TipCallback

interface OobeProgressListener {

    val pageCompleted: Int
        get

    val totalPages: Int
        get

    fun setOobeInterface(oobeInterface: TipCallback)

    fun setTag(tag: Any)

}
