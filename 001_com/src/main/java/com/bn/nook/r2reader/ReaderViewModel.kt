package com.bn.nook.r2reader

import com.bn.nook.cloud.iface.Log
import app.model2.HighlightEntity
import app.reader.BookSession
import app.reader.ui.ActionMenuUtils
import app.display.ReaderCommonUIUtils
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class ReaderViewModel {
    private class UpdateHighlightStyleCoroutine(
        private val viewModel: ReaderViewModel,
        private val id: Long,
        private val color: Int,
        private val style: HighlightEntity.Style,
    ) {
        suspend fun invoke() {
            try {
                // The loop does not stop at the first match, so every entry carrying this id is
                // updated.
                for ((highlight, annotation) in viewModel.annotationsFlow.value) {
                    if (highlight.getId() != id) {
                        continue
                    }
                    // Highlights without a locator get their href and position resolved first
                    if (!ActionMenuUtils.hasLocator(
                            highlight.getLocator()
                        )
                    ) {
                        viewModel.resolveAnnotation(highlight, annotation)
                            .toLocator().let { locator ->
                                highlight.setHref(locator.href.toString())
                                locator.locations.position?.let {
                                    highlight.setPosition(
                                        it.toString()
                                    )
                                }
                            }
                    }
                    // Masking with 0xFFFFFF drops the alpha byte so the string is always six hex
                    // digits, e.g. 0xFF336699 becomes "#336699".
                    val format = String.format("#%06X", 0xFFFFFF and color)
                    highlight.setColor(ReaderCommonUIUtils.toHexColor(format))
                    annotation.modelX = style
                    annotation.spriteHandler = color
                }
                // Runs on the main dispatcher, after all entries have been updated.
                withContext(Dispatchers.Main) {
                    com.bn.nook.r2reader.AnnotationListResetLambda()
                }
                // first() throws if no entry has this id; the catch below only logs it.
                val highlight =
                    viewModel.annotationsFlow.value.first { it.first.getId() == id }
                val annotationUIHelper = viewModel.initData
                // bookDna stays null unless initData is a BookSession.
                val bookDna =
                    if (annotationUIHelper is BookSession) {
                        annotationUIHelper.bookDna
                    } else {
                        null
                    }
                ActionMenuUtils.applyStyle(
                    viewModel.bookKey,
                    highlight.first,
                    bookDna
                )
            } catch (e: Exception) {
                // Any failure is only logged; entries already changed in the loop keep their new
                // color and style.
                Log.d(
                    viewModel.tag,
                    "updateHighlightStyle error: ${e.message}"
                )
            }
        }
    }
}
