package app.reader

import fonts.FontManager

/**
 * Returns FontManager.fromName's String for "Literata"; the receiver family is not used.
 */
fun FontManager.Family.literataFamily(): String {
    return FontManager.fromName("Literata")
}
