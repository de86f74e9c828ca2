/*
 * Sets the text of the annotation whose id matches, first resolving its href and page when its
 * stored locator is not yet resolved. It then re-emits the annotation list on the main dispatcher
 * and passes the updated entry to ActionMenuUtils.updateAnnotationPage. Any exception is logged
 * and not rethrown.
 */
package com.bn.nook.r2reader

import com.bn.nook.cloud.iface.Log
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import app.reader.BookSession
import app.reader.ui.ActionMenuUtils

internal class HighlightAnnotationUpdater(
    private val viewModel: ReaderViewModel,
    private val id: Long,
    private val text: String,
) {

    suspend operator fun invoke(scope: CoroutineScope) {
        try {
            viewModel.annotationsFlow.value.forEach {
                if (it.first.id == id) {
                    // Only unresolved entries get a new href and page from resolveAnnotation;
                    // resolved entries keep their stored location.
                    val isResolved = ActionMenuUtils.isResolved(it.first.locatorJson)
                    if (!isResolved) {
                        viewModel.resolveAnnotation(
                            input = it.first,
                            highlight = it.second
                        ).toLocator().let { locator ->
                            it.first.setHref(locator.href.toString())
                            // When the locator has no position, the page number keeps its earlier
                            // value.
                            locator.locations.position?.let { position ->
                                it.first.setPageNumber("$position")
                            }
                        }
                    }
                    it.first.setText(text)
                    it.first.setHasText(text.isNotEmpty())
                    // The highlight half of the pair gets the same text, so both halves agree.
                    it.second.annotation = text
                }
            }

            withContext(Dispatchers.Main) {
                // Re-emit the list so that collectors see the changed entries
                viewModel.annotationsFlow.value.toMutableList().let {
                    // The entries were changed in place, so the copy equals the current value.
                    // Setting an empty list first forces collectors to see a new value.
                    viewModel.annotationsFlow.value = mutableListOf()
                    viewModel.annotationsFlow.value = it
                }
            }

            // If no entry has this id, first throws, and the catch below logs it.
            viewModel.annotationsFlow.value.first { it.first.id == id }.let {
                ActionMenuUtils.updateAnnotationPage(
                    viewModel.bookKey,
                    it.first,
                    (viewModel.initData as? BookSession)?.bookDna,
                )
            }
        } catch (e: Exception) {
            // Changes made before a failure stay on the entries, but they are not re-emitted.
            Log.d(viewModel.logTag, "updateHighlightAnnotation error: ${e.message}")
        }
    }
}
