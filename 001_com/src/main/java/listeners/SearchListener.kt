package listeners

import publication.Locator

/**
 * What the reader's search bar asks of the reader: to search, to go to a match, to step through
 * the matches, and that the bar was opened or closed.
 */
interface SearchListener {
    fun search(query: String)

    fun goToLocator(locator: Locator)

    fun next()

    fun previous()

    /** The match shown is the first. */
    fun isFirst(): Boolean

    /** The match shown is the last. */
    fun isLast(): Boolean

    fun onSearchToggled(visible: Boolean)
}
