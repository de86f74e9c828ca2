package readerconfig

/**
 * The reader's reading speed: the words read per minute, learned from the pages read, and the time
 * that is left in the chapter and the book at that speed.
 */
class ReadingSpeedManager private constructor() {
    private var words = 0L
    private var millis = 0L
    private var wordsLeftInBook = 0L
    private var wordsLeftInChapter = 0L

    /** A page of [wordCount] words was read in [elapsedMillis]. */
    fun recordPage(wordCount: Int, elapsedMillis: Long) {
        if (wordCount <= 0 || elapsedMillis <= 0) return
        words += wordCount
        millis += elapsedMillis
    }

    /** The words that are left to read. */
    fun setWordsLeft(inBook: Long, inChapter: Long) {
        wordsLeftInBook = inBook
        wordsLeftInChapter = inChapter
    }

    /** Minutes left as "1 h 5 min", or null while the speed is still being learned. */
    fun getTimeLeftInBook(): String? = timeFor(wordsLeftInBook)

    fun getTimeLeftInChapter(): String? = timeFor(wordsLeftInChapter)

    private fun timeFor(wordsLeft: Long): String? {
        if (words < MIN_WORDS || millis <= 0) return null
        val minutes = Math.round(wordsLeft * millis / 60000.0 / words)
        return if (minutes >= 60) "${minutes / 60} h ${minutes % 60} min" else "$minutes min"
    }

    companion object {
        private const val MIN_WORDS = 500
        private val instance = ReadingSpeedManager()

        @JvmStatic
        fun getInstance(): ReadingSpeedManager = instance
    }
}
