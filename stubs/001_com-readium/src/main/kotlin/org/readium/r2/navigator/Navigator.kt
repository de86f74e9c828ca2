// Stand-in for the Readium navigator's interfaces: a navigator that shows a book at a locator and
// moves through it, one that draws decorations (highlights, marks) over the text, and one that
// hands the text the reader selected.
package org.readium.r2.navigator

import android.graphics.RectF
import android.os.Parcelable
import kotlinx.coroutines.flow.StateFlow
import publication.Locator

interface Navigator {
    /** Where the navigator is in the book; it changes as the reader moves. */
    val currentLocator: StateFlow<Locator>

    /** Moves to [locator]; false when it is not in the book. */
    fun go(locator: Locator, animated: Boolean = false): Boolean

    fun goForward(animated: Boolean = false): Boolean

    fun goBackward(animated: Boolean = false): Boolean
}

interface DecorableNavigator : Navigator {
    /** Replaces the decorations of [group] with [decorations]. */
    suspend fun applyDecorations(decorations: List<Decoration>, group: String)
}

interface SelectableNavigator : Navigator {
    /** The text the reader selected, or null. */
    suspend fun currentSelection(): Selection?

    fun clearSelection()
}

/** The selected text at [locator] (its text.highlight), and where it shows on screen. */
class Selection(val locator: Locator, val rect: RectF?)

/** Something drawn over the text at [locator], in a [style]. */
class Decoration(
    val id: String,
    val locator: Locator,
    val style: Style,
    val extras: Map<String, Any> = emptyMap(),
) {
    interface Style : Parcelable

    class Highlight(val tint: Int, val isActive: Boolean = false) : Style {
        override fun describeContents(): Int = 0
        override fun writeToParcel(dest: android.os.Parcel, flags: Int) {
            dest.writeInt(tint)
            dest.writeInt(if (isActive) 1 else 0)
        }
    }

    override fun equals(other: Any?): Boolean =
        other is Decoration && other.id == id && other.locator == locator && other.style == style

    override fun hashCode(): Int = id.hashCode()
}
