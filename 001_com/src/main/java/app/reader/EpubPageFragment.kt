/*
 * Shows one EPUB resource page in a web view, extending the navigator's page fragment with e-paper
 * rendering, full-screen custom views and cutout-aware padding. onCreateView lets the base class
 * build the view, then configures its web view and installs a chrome client that attaches
 * full-screen views to the activity's decor view. updatePadding sets the container's vertical
 * padding from the display cutout each time the view resumes. The reader view model is shared
 * through the parent fragment, and newInstance packs the resource, link, locator and position
 * count into the fragment arguments.
 */
package app.reader

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.webkit.WebChromeClient
import androidx.fragment.app.viewModels
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import com.bn.nook.r2reader.R2ReaderViewModel
import com.lorvoro.lib.epdcommon.EpdUtils
import kotlinx.coroutines.launch
import com.lorvoro.app.lib.R.dimen as Dimens
import org.readium.r2.navigator.pager.R2EpubPageFragment as j_2
import publication.Link
import publication.Locator
import common.ResourceUrl as ResourceInfo

class EpubPageFragment : j_2() {

    /**
     * The full-screen view currently attached to the decor view; null when none is shown.
     */
    private var customView: View? = null

    private var customViewCallback: WebChromeClient.CustomViewCallback? = null

    private val chromeClient = object : WebChromeClient() {

        // A show request while a view is already displayed hides the current one and returns, so
        // the new view is not added.
        override fun onShowCustomView(view: View?, callback: CustomViewCallback?) {
            if (customView != null) {
                onHideCustomView()
                return
            } else {
                customView = view
                customViewCallback = callback
                val layoutParams = ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT
                )
                // Add the custom view to the current Activity's decor view
                (activity?.window?.decorView as? ViewGroup)?.addView(view, layoutParams)
            }
        }

        // Removes the view first, then tells the web view through the callback that it was
        // dismissed; both fields are cleared so the next show request attaches its view.
        override fun onHideCustomView() {
            // Remove the custom view from the current Activity's decor view
            (activity?.window?.decorView as? ViewGroup)?.removeView(customView)
            customView = null
            customViewCallback?.onCustomViewHidden()
            customViewCallback = null
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // The base class creates the web view, so webView() is only usable after this call.
        val superView = super.onCreateView(inflater, container, savedInstanceState)

        webView()?.setEpdMode(EpdUtils.isEpd())
        if (EpdUtils.isEpd()) {
            // Software layering is applied only on e-paper devices, alongside the e-paper mode
            // flag.
            webView()?.setLayerType(View.LAYER_TYPE_SOFTWARE, null)
        }

        webView()?.setWebChromeClient(chromeClient)

        return superView
    }

    override fun updatePadding() {
        // viewLifecycleOwner throws when there is no view, so the call is ignored before the view
        // exists or after it is destroyed.
        if (view == null) return

        viewLifecycleOwner.lifecycleScope.launch {
            // The block runs each time the view lifecycle reaches RESUMED and is cancelled when it
            // drops below, so padding is recomputed on every resume.
            viewLifecycleOwner.repeatOnLifecycle(Lifecycle.State.RESUMED) {

                launch {
                    activity?.window?.let { window ->

                        // Cutout insets only count when the window may draw into the cutout area
                        val displayCutout =
                            if (shouldApplyInsetsPadding() && window.attributes.layoutInDisplayCutoutMode != WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_NEVER
                            ) {
                                window.decorView.rootWindowInsets?.displayCutout
                            } else null

                        // The cutout is null when insets padding is off or the window never draws
                        // into the cutout, so both insets fall back to 0.
                        val displayCutoutInsetPadding = displayCutout?.safeInsetTop ?: 0

                        val displayCutoutInsetBottomMargin = displayCutout?.safeInsetBottom ?: 0

                        // The top padding is the cutout top inset plus the vertical padding
                        // dimension; for example, an 80 px inset and 24 px of padding give 104.
                        val paddingTop = displayCutoutInsetPadding + if (!viewModel().pageVisibleFlow.value) {
                            resources.getDimension(Dimens.readium_navigator_epub_vertical_padding).toInt()
                        } else {
                            resources.getDimension(Dimens.readium_navigator_epub_vertical_padding).toInt()
                        }

                        // The bottom padding mirrors the top, using the cutout's bottom inset.
                        val paddingBottom = resources.getDimension(Dimens.readium_navigator_epub_vertical_padding).toInt() +
                                displayCutoutInsetBottomMargin

                        containerView().setPadding(0, paddingTop, 0, paddingBottom)
                    }

                }
            }
        }
    }

    /**
     * The view model is scoped to the parent fragment, so pages hosted by the same parent share
     * one instance; requireParentFragment throws if this fragment is not nested.
     */
    private val viewModel: R2ReaderViewModel by viewModels(
        ownerProducer = { requireParentFragment() }
    )

    override fun viewModel(): R2ReaderViewModel = viewModel

    companion object {

        /** The pages keep clear of the display cutout themselves (updatePadding). */
        fun applyConfiguration(configuration: org.readium.r2.navigator.epub.EpubNavigatorFragment.Configuration) {
            // Turns on shouldApplyInsetsPadding, which updatePadding checks before using cutout
            // insets.
            configuration.shouldApplyInsetsPadding = true
        }

        fun newInstance(
            url: ResourceInfo,
            link: Link?,
            initialLocator: Locator?,
            positionCount: Int
        ): EpubPageFragment {
            val fragment = EpubPageFragment()
            fragment.arguments = Bundle().apply {
                putParcelable("url", url)
                putParcelable("link", link)
                putParcelable("initialLocator", initialLocator)
                // The position count is stored as a Long, so it must be read back with getLong.
                putLong("positionCount", positionCount.toLong())
            }
            return fragment
        }
    }
}
