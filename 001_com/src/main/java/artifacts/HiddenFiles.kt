/*
 * A URL counts as hidden if its path starts with a dot or equals Thumbs.db; a null path is not
 * hidden.
 */
package artifacts

import common.ResourceUrl

fun ResourceUrl.isHidden(): Boolean =
    path?.let { it.startsWith(".") || it == "Thumbs.db" } ?: false
