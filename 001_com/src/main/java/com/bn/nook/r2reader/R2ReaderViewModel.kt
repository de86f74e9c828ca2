/*
 * Extends the EPUB Presentation with the rule for showing two-page spreads and three state flows
 * that views observe: draw rectangle, touch point and page visibility. Draw-rectangle and
 * visibility updates carry a tag and only pass when it equals pageIndex. Visibility is also gated
 * by interaction and animation flags set from outside. Instances come from a nested factory that
 * also builds the BaseUrlHolder.
 */
package com.bn.nook.r2reader

import android.app.Application
import android.content.res.Configuration
import android.graphics.Point
import android.graphics.RectF
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import com.bn.nook.util.DeviceUtils
import com.lorvoro.lib.epdcommon.EpdUtils
import org.readium.r2.navigator.epub.EpubNavigatorFragment.Configuration as Config
import org.readium.r2.navigator.epub.EpubNavigatorFragment.ErrorListener
import navigator.BaseUrlHolder
import epub.EpubPreferences
import navigator.NavigatorSettings
import navigator.Presentation
import navigator.SpreadMode
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import publication.Book
import app.layout.PageLayout
import spread.LayoutProvider
import spread.LayoutProviderFactory

/**
 * Only the fixed-layout branch of shouldShowTwoPages reads allowSpreads; the other arguments go to
 * Presentation along with the e-paper check.
 */
class R2ReaderViewModel(
    application: Application,
    publication: Book,
    config: Config,
    initialPreferences: EpubPreferences,
    layout: PageLayout,
    private val allowSpreads: Boolean,
    errorListener: ErrorListener?,
    defaults: NavigatorSettings,
    server: BaseUrlHolder
) : Presentation(
    application, publication, config, initialPreferences, layout, errorListener, defaults, server, EpdUtils.isEpdDevice()
) {

    private val drawRectState = MutableStateFlow(RectF())
    val drawRectFlow = drawRectState.asStateFlow()

    /**
     * Computed once from the starting orientation: 1 when a single page is shown, 0 for two pages.
     */
    var pageIndex = if (!shouldShowTwoPages(application.resources.configuration.orientation)) 1 else 0

    /**
     * Starts at point (-1, -1) with tag -1 until setTouchPoint is first called.
     */
    private val touchPointState = MutableStateFlow(kotlin.Pair(Point(-1, -1), -1))
    val touchPointFlow = touchPointState.asStateFlow()

    override fun shouldShowTwoPages(orientation: Int): Boolean =
        when (layout) {
            PageLayout.FIXED -> {
                // Fixed layout gives no spreads when the metadata reports no support and always
                // gives spreads when it reports both.
                if (LayoutProviderFactory.create(publication.metadata)
                        .support() != LayoutProvider.Support.NONE) {
                    // With partial support, a tablet with spreads allowed also needs spread mode
                    // on and landscape; any other device spreads whenever it is in landscape, so a
                    // phone turned sideways gets two pages even with spread mode off.
                    when (LayoutProviderFactory.create(publication.metadata)
                        .support()) {
                        LayoutProvider.Support.BOTH -> true
                        else -> if (allowSpreads && DeviceUtils.isTablet()) spreadMode != SpreadMode.OFF  && orientation == Configuration.ORIENTATION_LANDSCAPE else orientation == Configuration.ORIENTATION_LANDSCAPE
                    }
                } else {
                    false
                }
            }
            PageLayout.REFLOWABLE -> {
                if (LayoutProviderFactory.create(publication.metadata)
                        .support() != LayoutProvider.Support.NONE) {
                    // Reflowable layout ignores allowSpreads: with partial support, it gives two
                    // pages only on a tablet in landscape with spread mode not off.
                    when (LayoutProviderFactory.create(publication.metadata)
                        .support()) {
                        LayoutProvider.Support.BOTH -> true
                        else -> DeviceUtils.isTablet() && spreadMode != SpreadMode.OFF  && orientation == Configuration.ORIENTATION_LANDSCAPE
                    }
                } else {
                    false
                }
            }
            else -> {
                super.shouldShowTwoPages(orientation)
            }
        }

    /**
     * Runs as a coroutine in viewModelScope and returns its Job; a rectangle whose tag differs
     * from pageIndex is dropped.
     */
    fun emitDrawRect(drawRect: RectF, orientation: Int) = viewModelScope.launch {
        if (orientation == pageIndex) {
            drawRectState.emit(drawRect)
        }
    }

    /**
     * Stores every point with its tag and does not filter by pageIndex.
     */
    fun setTouchPoint(touchPoint: Point, orientation: Int) {
        touchPointState.value = kotlin.Pair(touchPoint, orientation)
    }

    private var interacting = false
    private var animating = false
    private val pageVisibleState = MutableStateFlow(true)
    val pageVisibleFlow = pageVisibleState.asStateFlow()

    fun setInteracting(interact: Boolean) {
        interacting = interact
    }

    fun setAnimating(anim: Boolean) {
        animating = anim
    }

    fun updatePageVisible(isVisible: Boolean, orientation: Int) {
        // While interacting or animating, only updates that hide the page are applied.
        if (!(interacting || animating) || !isVisible) {
            // As in emitDrawRect, an update whose tag differs from pageIndex is dropped even when
            // the flags allow it.
            if (orientation == pageIndex) pageVisibleState.value = isVisible
        }
    }

    companion object ViewModelCompanion {
        /**
         * The returned factory only holds the arguments; the server holder is built when the
         * provider calls create.
         */
        fun createFactory(application: Application,
                          publication: Book,
                          layout: PageLayout,
                          allowSpreads: Boolean,
                          errorListener: ErrorListener?,
                          defaults: NavigatorSettings,
                          config: Config,
                          initialPreferences: EpubPreferences): ViewModelProvider.Factory =
            ReaderViewModelFactory(
                application,
                publication,
                config,
                initialPreferences,
                layout,
                allowSpreads,
                errorListener,
                defaults
            )
    }

    private class ReaderViewModelFactory(
        private val application: Application,
        private val publication: Book,
        private val config: Config,
        private val initialPreferences: EpubPreferences,
        private val layout: PageLayout,
        private val allowSpreads: Boolean,
        private val errorListener: ErrorListener?,
        private val defaults: NavigatorSettings
    ) : ViewModelProvider.Factory {

        @Suppress("UNCHECKED_CAST")
        override fun <V : ViewModel> create(modelClass: Class<V>): V {
            // Accepts R2ReaderViewModel or any supertype of it; each call builds a new
            // BaseUrlHolder and passes its load errors to errorListener when one is set.
            if (modelClass.isAssignableFrom(R2ReaderViewModel::class.java)) {
                return R2ReaderViewModel(application, publication, config, initialPreferences, layout, allowSpreads, errorListener, defaults, BaseUrlHolder(application, publication, config.serverAssets(), config.serverOption()) { url, error ->
                    errorListener?.onLoadError(url, error) }) as V
            }
            // Any unrelated class fails with IllegalAccessException.
            throw IllegalAccessException("Unknown ViewModel class")
        }
    }
}
