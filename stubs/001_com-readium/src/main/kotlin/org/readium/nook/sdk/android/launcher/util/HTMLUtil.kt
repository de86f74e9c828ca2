package org.readium.nook.sdk.android.launcher.util

/** Stand-in for the SDK launcher's HTML helper. */
object HTMLUtil {
    private val headOpen = Regex("<head(\\s[^>]*)?>", RegexOption.IGNORE_CASE)
    private val htmlOpen = Regex("<html(\\s[^>]*)?>", RegexOption.IGNORE_CASE)

    /** Puts the markup at the start of the document's head; a document without one gets a head. */
    @JvmStatic
    fun htmlByInjectingIntoHead(html: String, injection: String): String {
        headOpen.find(html)?.let { return html.substring(0, it.range.last + 1) + injection + html.substring(it.range.last + 1) }
        htmlOpen.find(html)?.let {
            return html.substring(0, it.range.last + 1) + "<head>" + injection + "</head>" + html.substring(it.range.last + 1)
        }
        return "<head>$injection</head>$html"
    }
}
