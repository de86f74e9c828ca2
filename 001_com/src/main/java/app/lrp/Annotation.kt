package app.lrp

import android.os.Parcel
import android.os.Parcelable
import org.json.JSONException
import org.json.JSONObject

/**
 * A highlight or note that the reader made in a book: where it is (the locator as JSON, its
 * resource and page), the selected text, the note, the colour and the devices it came from. The
 * annotations store keeps it under the book's EAN.
 */
class Annotation(
    locator: String?,
    description: String? = "",
    referenceURI: String? = "",
    selectedText: String?,
    spineIndex: String?,
    creationDate: Long,
    lastUpdate: Long,
    isFavorite: Boolean = false,
    isTxtsel: Boolean = true,
    colorRGB: String?,
    position: Int = 0,
    deviceId: String? = null,
    device: String? = null,
    deviceName: String? = null,
) : Parcelable {
    /** The row id in the annotations store, 0 until stored. */
    var id: Long = 0

    /** Where the annotation is, as a locator's JSON. */
    var locatorJson: String? = locator

    private var href: String? = null
    private var pageNumber: String? = spineIndex
    private var note: String? = description
    private var hasText: Boolean = !description.isNullOrEmpty()
    private var color: String? = colorRGB
    private var sourceDevice: String? = device
    private var deviceModel: String? = deviceName
    private var lastSourceDevice: String? = deviceId
    val selectedText: String? = selectedText
    val creationDate: Long = creationDate
    var lastUpdate: Long = lastUpdate
    val isTextSelection: Boolean = isTxtsel

    fun getLocator(): String? = locatorJson

    /** Where the annotation is: its locator's JSON. */
    fun getLocation(): String? = locatorJson

    /** The text that was highlighted. */
    fun getText(): String? = selectedText

    /** The note on the highlight. */
    fun getDetails(): String? = note

    fun hasNote(): Boolean = !note.isNullOrEmpty()

    fun getColor(): String? = color

    fun setHref(href: String?) {
        this.href = href
    }

    fun getHref(): String? = href

    fun setPageNumber(pageNumber: String?) {
        this.pageNumber = pageNumber
    }

    fun getPageNumber(): String? = pageNumber

    /** The page (reading-order position) the annotation is on. */
    fun setPosition(position: String?) {
        pageNumber = position
    }

    fun setText(text: String?) {
        note = text
    }

    fun setHasText(hasText: Boolean) {
        this.hasText = hasText
    }

    fun getNoteText(): String? = note

    fun setColor(color: String?) {
        this.color = color
    }

    fun getHighlightColor(): String? = color

    /** A note when it has text, else a highlight. */
    fun getAnnotationType(): Int = if (hasText && !note.isNullOrEmpty()) TYPE_NOTE else TYPE_HIGHLIGHT

    fun setSourceDevice(device: String?) {
        sourceDevice = device
    }

    fun getSourceDevice(): String? = sourceDevice

    fun setDeviceModel(model: String?) {
        deviceModel = model
    }

    fun getDeviceModel(): String? = deviceModel

    fun setLastSourceDevice(device: String?) {
        lastSourceDevice = device
    }

    fun getLastSourceDevice(): String? = lastSourceDevice

    /** Where the highlight ends: the reference given with it. */
    private var endLocation: String? = referenceURI

    fun getStartPosition(): String? = locatorJson

    fun getEndPosition(): String? = endLocation

    /** The key that the main reader orders a PDF's annotations by: the start location, numbers apart by commas. */
    fun getSortKey(): String? = locatorJson

    fun getNote(): String? = note

    fun setNote(text: String?) = setText(text)

    fun setHasNote(hasNote: Boolean) = setHasText(hasNote)

    fun getHighlightText(): String? = selectedText

    fun setColorHex(color: String?) = setColor(color)

    /** When it was last changed. */
    fun getTimestamp(): Long = lastUpdate

    fun getCreatedAt(): Long = creationDate

    /** The annotation's identity: its row id in the annotations store. */
    fun getUuid(): String = id.toString()

    /** The title of the chapter it is in, which a locator's JSON carries; null for other locations. */
    fun getChapterTitle(): String? = try {
        locatorJson?.let { JSONObject(it).optString("title", null) }
    } catch (e: JSONException) {
        null
    }

    /** Only a stored annotation is edited or deleted; an unsaved note that is read back is added anew. */
    fun isEditable(): Boolean = id > 0

    override fun describeContents(): Int = 0

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeString(locatorJson)
        dest.writeString(note)
        dest.writeString(endLocation)
        dest.writeString(selectedText)
        dest.writeString(pageNumber)
        dest.writeLong(creationDate)
        dest.writeLong(lastUpdate)
        dest.writeInt(if (isTextSelection) 1 else 0)
        dest.writeString(color)
        dest.writeString(lastSourceDevice)
        dest.writeString(sourceDevice)
        dest.writeString(deviceModel)
        dest.writeLong(id)
        dest.writeString(href)
        dest.writeInt(if (hasText) 1 else 0)
    }

    companion object {
        const val TYPE_HIGHLIGHT = 0
        const val TYPE_NOTE = 1

        @JvmField
        val CREATOR: Parcelable.Creator<Annotation> = object : Parcelable.Creator<Annotation> {
            override fun createFromParcel(source: Parcel): Annotation {
                val locator = source.readString()
                val note = source.readString()
                val end = source.readString()
                val text = source.readString()
                val page = source.readString()
                val created = source.readLong()
                val updated = source.readLong()
                val textSelection = source.readInt() != 0
                val color = source.readString()
                val lastDevice = source.readString()
                val device = source.readString()
                val model = source.readString()
                val annotation = Annotation(locator, note, end, text, page, created, updated, false, textSelection,
                    color, 0, lastDevice, device, model)
                annotation.id = source.readLong()
                annotation.setHref(source.readString())
                annotation.setHasText(source.readInt() != 0)
                return annotation
            }

            override fun newArray(size: Int): Array<Annotation?> = arrayOfNulls(size)
        }
    }
}
