package org.readium.nook.sdk.android.components.navigation

/** Stand-in for the SDK's navigation tree: a table of contents and its entries. */
open class NavigationElement(private val title: String) {
    private val children = ArrayList<NavigationElement>()

    fun getTitle(): String = title
    fun getChildren(): List<NavigationElement> = children
    internal fun appendChild(child: NavigationElement) {
        children.add(child)
    }
}

/** An entry of a navigation table; its content is an href relative to the navigation document. */
class NavigationPoint(title: String, private val content: String) : NavigationElement(title) {
    fun getContent(): String = content
}

/** The root of a navigation tree, with the path of the document that it was read from. */
class NavigationTable(private val type: String, private val sourceHref: String?) : NavigationElement("") {
    fun getType(): String = type
    fun getSourceHref(): String? = sourceHref
}
