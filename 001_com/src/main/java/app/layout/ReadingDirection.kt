package app.layout

/**
 * The direction the pages of a book turn in.
 */
enum class ReadingDirection {
    leftToRight, rightToLeft;

    companion object {
        /** "rtl" is right to left; anything else left to right. */
        @JvmStatic
        fun fromString(value: String?): ReadingDirection =
            if (value.equals("rtl", ignoreCase = true)) rightToLeft else leftToRight
    }
}
