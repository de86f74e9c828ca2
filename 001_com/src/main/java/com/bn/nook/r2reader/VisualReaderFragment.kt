package com.bn.nook.r2reader

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import com.lorvoro.app.lib.R
import kotlinx.coroutines.launch
import org.readium.r2.navigator.Decoration
import org.readium.r2.navigator.Navigator
import org.readium.r2.navigator.epub.EpubNavigatorFragment

/**
 * The reading screen of the EPUB reader: the navigator of the book (in fragment_reader_container,
 * which subclasses fill) with the highlights and notes of the book drawn over its text.
 */
abstract class VisualReaderFragment : ReaderFragment() {

    abstract var navigator: EpubNavigatorFragment

    override fun getNavigator(): Navigator = navigator

    /** True when a protected book's text may not be selected. */
    var loadingFlag: Boolean = false

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? =
        inflater.inflate(R.layout.fragment_reader, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        observeReaderState()
    }

    /** Draws the book's highlights and notes as they change. */
    open fun observeReaderState() {
        viewLifecycleOwner.lifecycleScope.launch {
            viewLifecycleOwner.repeatOnLifecycle(Lifecycle.State.STARTED) {
                readerViewModel.annotationsFlow.collect { annotations ->
                    navigator.applyDecorations(
                        annotations.map { (annotation, highlight) ->
                            Decoration("${annotation.id}", highlight.toLocator(), Decoration.Highlight(highlight.tint))
                        },
                        "highlights",
                    )
                }
            }
        }
    }

    companion object {
        const val TAG = "VisualReaderFragment"

        fun tag(): String = TAG
    }
}
