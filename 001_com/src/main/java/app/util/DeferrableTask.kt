package app.util

/**
 * Time spans as the reader shows them.
 */
object DeferrableTask {
    /** [seconds] as "1 h 5 min", "12 min" or "under 1 min". */
    @JvmStatic
    fun formatDuration(seconds: Long): String {
        val minutes = seconds / 60
        return when {
            minutes >= 60 -> "${minutes / 60} h ${minutes % 60} min"
            minutes >= 1 -> "$minutes min"
            else -> "under 1 min"
        }
    }
}
