/*
 * Enumerates four modifier keys, declared in alphabetical order.
 */
package app.keyevent

enum class KeyModifier {
    Alt,
    Control,
    Meta,
    Shift,
}
