/*
 * Expands annotation and highlight pairs into decorations through listAnnotations. A pair counts
 * as the current book when its highlight's bookId equals selectedBookId.
 */
package com.bn.nook.r2reader

import app.lrp.Annotation
import app.model2.HighlightEntity
import org.readium.r2.navigator.Decoration

internal class ReaderAnnotationCombiner(
    private val viewModel: ReaderViewModel,
) {

    suspend operator fun invoke(
        items: List<Pair<Annotation, HighlightEntity>>,
        selectedBookId: Long?,
    ): List<Decoration> {
        return items
            .flatMap { (annotation, highlight) ->
                if (viewModel.isFullscreenState.value) {
                    viewModel.listAnnotations(
                        highlight = highlight,
                        isCurrentBook = selectedBookId == highlight.bookId,
                    )
                } else {
                    emptyList()
                }
            }
    }
}
