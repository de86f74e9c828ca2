/*
 * Models one key press or release built from an Android KeyEvent, with value equality that
 * compares keys through StringHelpers rather than plain string equality.
 */
package app.keyevent

import android.view.KeyEvent

class KeyPress private constructor(
    val type: KeyAction,
    val key: String,
    val modifiers: Set<KeyModifier>,
    private val characters: String?,
) {

    enum class KeyAction { Down, Up }

    companion object {
        /**
         * Returns null when the key lookup finds no key; unicodeChar is 0 for non-character keys,
         * so characters then holds one NUL char rather than null.
         */
        fun fromEvent(type: KeyAction, event: KeyEvent): KeyPress? =
            StringHelpers.KeyLookup.keyOf(event)?.let {
                KeyPress(
                    type = type,
                    key = it,
                    modifiers = KeyModifiers.modifiersOf(event),
                    characters = event.unicodeChar.toChar().toString()
                )
            }
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is KeyPress) return false

        // The leading true only lets each condition sit on its own line.
        return true
            && type == other.type
            && StringHelpers.keysEqual(key, other.key)
            && modifiers == other.modifiers
            && characters == other.characters
    }

    override fun hashCode(): Int {
        var result = type.hashCode()
        // keyHash pairs with keysEqual so that keys counted as equal also hash alike.
        result = 31 * result + StringHelpers.keyHash(key)
        result = 31 * result + modifiers.hashCode()
        result = 31 * result + (characters?.hashCode() ?: 0)
        return result
    }

    override fun toString(): String {
        return "KeyEvent(type=$type, key=${StringHelpers.keyDisplay(key)}, modifiers=$modifiers, characters=$characters)"
    }
}
