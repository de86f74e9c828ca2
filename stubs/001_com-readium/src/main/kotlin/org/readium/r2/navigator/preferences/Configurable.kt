// Stand-in for the Readium navigator's preferences API: a navigator that takes preferences and the
// editor of those preferences.
package org.readium.r2.navigator.preferences

interface Configurable<S : Configurable.Settings, P : Configurable.Preferences<P>> {

    interface Settings

    interface Preferences<P : Preferences<P>>

    fun submitPreferences(preferences: P)
}

interface PreferencesEditor<P : Configurable.Preferences<P>> {
    val preferences: P
}
