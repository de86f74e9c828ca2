/*
 * Exposes the links a book lists under the "pageList" key.
 */
package app.layout

import publication.Book
import publication.Link

val Book.pageList: List<Link> get() = linksFor("pageList")
