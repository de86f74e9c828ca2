package com.bn.nook.r2reader

import android.webkit.WebChromeClient
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import androidx.core.app.safeLaunch
import androidx.fragment.app.Fragment
import androidx.fragment.app.activityViewModels
import androidx.lifecycle.lifecycleScope
import androidx.webkit.WebViewClientCompat
import com.bn.nook.cloud.iface.Log
import kotlinx.coroutines.CoroutineScope
import org.readium.r2.navigator.R2BasicWebView
import publication.Link
import publication.Locator
import publication.Book
import app.layout.PageLayout
import epub.EpubPreferences
import fragmentfactory.FragmentFactoryProxy
import kotlinx.coroutines.flow.Flow
import navigator.NavigatorSettings
import spread.LayoutProviderFactory
import org.readium.r2.navigator.epub.EpubNavigatorFragment as BaseEpubNavigatorFragment

class NookEpubNavigatorFragment(
	publication: Book,
	initialLocator: Locator?,
	targetLocator: Locator?,
	initialPreferences: EpubPreferences,
	listener: BaseEpubNavigatorFragment.Listener?,
	options: BaseEpubNavigatorFragment.Options?,
	epubLayout: PageLayout,
	configuration: BaseEpubNavigatorFragment.Configuration,
) : EpubNavigatorFragment(
	publication, null, initialLocator, targetLocator, initialPreferences, listener, options, epubLayout,
	false, NavigatorSettings(), configuration,
) {

	companion object {
		private const val LOG_TAG = "NookEpubNavigatorFragment"

		/**
		 * The factory of the reader's navigator for [publication]: it starts at [initialLocator]
		 * and offers to go to [cloudLocator], the position synced from the cloud.
		 */
		fun create2(
			publication: Book,
			initialLocator: Locator?,
			cloudLocator: Locator?,
			initialPreferences: EpubPreferences,
			openables: BaseEpubNavigatorFragment.Options?,
			listener: BaseEpubNavigatorFragment.Listener?,
			configuration: BaseEpubNavigatorFragment.Configuration,
		) = FragmentFactoryProxy(NookEpubNavigatorFragment::class.java) {
			NookEpubNavigatorFragment(
				publication, initialLocator, cloudLocator, initialPreferences, listener, openables,
				LayoutProviderFactory.create(publication.metadata).layout, configuration,
			)
		}
	}

	override fun onViewCreated(view: android.view.View, savedInstanceState: android.os.Bundle?) {
		super.onViewCreated(view, savedInstanceState)
		// The pages follow the reader's text colour, theme and text size while the view lives.
		with(ViewModelSetupCoroutine) { viewLifecycleOwner.lifecycleScope.setUpViewModels(this@NookEpubNavigatorFragment) }
	}

	/** What the reader's settings set (text size, colours), which the book's stored preferences do not replace. */
	private var readerPreferences = EpubPreferences()

	override fun submitPreferences(preferences: EpubPreferences) = super.submitPreferences(preferences.plus(readerPreferences))

	private fun applyReaderPreferences(changed: EpubPreferences) {
		readerPreferences = readerPreferences.plus(changed)
		submitPreferences(preferences)
	}

	/** The page text is shown in [textColor] as it changes; null is the theme's. */
	suspend fun setTextColor(textColor: Flow<Int?>) {
		textColor.collect { color -> applyReaderPreferences(EpubPreferences(textColor = color)) }
	}

	/** The pages take the background and text colours of the reader theme [themeId] (an index of the reader's themes) as it changes. */
	suspend fun setTheme(themeId: Flow<Int?>) {
		themeId.collect { index ->
			if (index == null) return@collect
			val themes = app.display.ReaderThemeUtils.themes
			val theme = themes.getOrElse(index) { themes[app.display.ReaderThemeUtils.getCustomThemeIndex()] }
			applyReaderPreferences(EpubPreferences(
				backgroundColor = app.display.ReaderThemeUtils.getThemeBackground(index), textColor = theme.textColor))
		}
	}

	/** The pages take the text size [points] as it changes, relative to the reader's default size. */
	suspend fun setFontSize(points: Flow<Double?>) {
		points.collect { size ->
			if (size != null) applyReaderPreferences(EpubPreferences(fontSize = size / app.display.ReaderCommonUIUtils.getDefaultFontSize(requireContext())))
		}
	}

	/**
	 * Request handling goes to the wrapped R2BasicWebView, not to the view argument.
	 */
	private class ThumbnailWebViewClient(
		private val webView: R2BasicWebView,
		private val fragment: NookEpubNavigatorFragment
	) : WebViewClientCompat() {

		override fun onPageFinished(view: WebView?, url: String?) {
			super.onPageFinished(view, url)

			// Notify the web view listener about the current link once the page is loaded
			val locator: Link? = fragment.getLocatorCallback()
			if (locator != null) {
				webView.listener?.onResourceLoaded(webView, locator)
				webView.listener?.onPageLoaded(webView, locator)
			}

			Log.d(LOG_TAG, "onPageFinished: load thumbnail webview url = $url finished")
			// Runs whether or not a locator was found, and only after the listeners are told, so a
			// missing link never blocks the thumbnail capture.
			fragment.scheduleThumbnailCapture(webView)
		}

		override fun shouldInterceptRequest(
			view: WebView,
			request: WebResourceRequest
		): WebResourceResponse? {
			return webView.shouldInterceptRequest(view, request)
		}

		override fun shouldOverrideUrlLoading(
			view: WebView,
			request: WebResourceRequest
		): Boolean {
			return webView.shouldOverrideUrlLoading(request)
		}
	}

	private class ThumbnailWebChromeClient : WebChromeClient() {
		override fun onProgressChanged(view: WebView?, newProgress: Int) {
			Log.d(LOG_TAG, "onProgressChanged: thumbnail webview newProgress = $newProgress")
		}
	}

	private object ViewModelSetupCoroutine {

		// Binds the activity-scoped view model to the fragment
		fun CoroutineScope.setUpViewModels(fragment: NookEpubNavigatorFragment) {
			// The delegate is lazy, so the view model is first looked up inside the launched
			// blocks, and the fragment must be attached to its activity by then.
			val viewModel by fragment.activityViewModels<ReaderViewModel>()

			safeLaunch { fragment.setTextColor(viewModel.textColor) }
			safeLaunch { fragment.setTheme(viewModel.themeId) }
			safeLaunch { fragment.setFontSize(viewModel.fontSizeState) }
		}
	}

}
