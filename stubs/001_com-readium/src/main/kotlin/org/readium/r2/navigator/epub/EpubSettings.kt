// Stand-in for the Readium navigator's EPUB settings: what the navigator applies, from the reader's
// preferences and its defaults.
package org.readium.r2.navigator.epub

import epub.ColumnCount
import epub.Spread
import epub.Theme
import org.readium.r2.navigator.preferences.Configurable

class EpubSettings(
    val fontSize: Double,
    val fontFamily: String?,
    val theme: Theme,
    val textColor: Int?,
    val backgroundColor: Int?,
    val spread: Spread,
    val columnCount: ColumnCount,
    val scroll: Boolean,
) : Configurable.Settings
