/*
 * Chooses a link's layout from the layout on its getSearchHit() result, then the provider's own
 * layout, and falls back to REFLOWABLE.
 */
package app.layout

import presentation.LayoutProvider
import publication.Link

fun LayoutProvider.resolvedLayout(link: Link): PageLayout = run {
    link.getSearchHit().layout ?: layout ?: PageLayout.REFLOWABLE
}
