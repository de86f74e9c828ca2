package http

data class HttpHeaders(private val headers: Map<String, List<String>>) {
    /**
     * Get the header value from headers, if there are multiple headers with same, only return the latest one.
     */
    fun getLastValue(name: String): String? = getValues(name).lastOrNull()

    /**
     * Get all header values of one name from headers, it will ignore case when compare name.
     */
    fun getValues(name: String): List<String> = headers
        .filter { it.key.lowercase() == name.lowercase() }
        .values
        .flatten()

    /**
     * Non-numeric or negative values give null, so null means the length is unknown.
     */
    fun getContentLength(): Long? = getLastValue("Content-Length")
        ?.toLongOrNull()
        ?.takeIf { it >= 0 }

    /**
     * Only the first range of a multi-range header is read. "bytes=100-" gives an open end, and a
     * suffix form like "bytes=-500" has no start, so it gives null.
     */
    fun getRange(): HttpRange? {
        val range = getLastValue("Range") ?: return null
        if (!range.startsWith("bytes=")) return null
        val rangeFirst = range.removePrefix("bytes=").split(",").firstOrNull() ?: return null
        val rangeParts = rangeFirst.split("-", limit = 2).map(String::toLongOrNull)
        if (rangeParts.isEmpty()) return null
        val start = rangeParts.first() ?: return null
        val end = rangeParts.getOrNull(1)
        return HttpRange(start, end)
    }

    companion object {
        /**
         * Create [HttpHeaders] from a flattened map.
         */
        fun fromMap(headers: Map<String, String>) =
            HttpHeaders(headers.mapValuesTo(mutableMapOf()) { listOf(it.value) as List<String> })
    }
}
