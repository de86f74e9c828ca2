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

	/** The page text is shown in [textColor] as it changes; null is the theme's. */
	suspend fun setTextColor(textColor: Flow<Int?>) {
		textColor.collect { color -> submitPreferences(preferences.plus(EpubPreferences(textColor = color))) }
	}

	/** The pages take the theme [themeId] as it changes. */
	suspend fun setTheme(themeId: Flow<epub.Theme?>) {
		themeId.collect { theme -> submitPreferences(preferences.plus(EpubPreferences(theme = theme))) }
	}

	/** The pages take the text size [points] as it changes, relative to the reader's default size. */
	suspend fun setFontSize(points: Flow<Double?>) {
		points.collect { size ->
			if (size != null) submitPreferences(preferences.plus(EpubPreferences(fontSize = size / app.display.ReaderCommonUIUtils.getDefaultFontSize(requireContext()))))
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
