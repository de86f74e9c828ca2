package com.bn.nook.r2reader

import android.webkit.WebChromeClient
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import androidx.core.app.safeLaunch
import androidx.fragment.app.Fragment
import androidx.fragment.app.activityViewModels
import androidx.webkit.WebViewClientCompat
import com.bn.nook.cloud.iface.Log
import coroutines.CoroutineScope
import org.readium.r2.navigator.R2BasicWebView
import publication.Link

class NookEpubNavigatorFragment : Fragment() {

	companion object {
		private const val LOG_TAG = "NookEpubNavigatorFragment"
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
				webView.listener?.n(webView, locator)
				webView.listener?.g(webView, locator)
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
			return webView.t(view, request)
		}

		override fun shouldOverrideUrlLoading(
			view: WebView,
			request: WebResourceRequest
		): Boolean {
			return webView.u(request)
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
		}
	}

}
