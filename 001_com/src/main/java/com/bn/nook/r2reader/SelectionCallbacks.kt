/*
 * Handles text-selection and highlight actions for a VisualReaderFragment, turning each callback
 * into a call on the fragment, its ReaderViewModel, its navigator or Android services. The value
 * in readerViewModel.elapsedTimeState serves as the id of the highlight being acted on. Delete,
 * tint and color read it and then clear it. Save builds a new annotation when it is null and
 * reuses the stored highlight otherwise. Work that suspends, such as reading the navigator's
 * current selection, runs in the fragment's view lifecycle scope.
 */
package com.bn.nook.r2reader

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.text.TextUtils
import android.widget.Toast
import androidx.core.app.safeLaunch
import androidx.lifecycle.lifecycleScope
import app.display.ReaderCommonUIUtils
import app.display.ReaderThemeUtils
import app.lrp.Annotation
import app.model2.HighlightEntity
import app.reader.BookSession
import com.lorvoro.app.lib.R.string as ReaderStrings
import com.bn.nook.cloud.iface.Log
import com.bn.nook.model.product.ParcelableProduct
import com.bn.nook.util.CommonLaunchUtils
import com.bn.nook.util.DeviceUtils
import com.lorvoro.lib.epdcommon.EpdUtils
import com.lorvoro.usage.AnalyticsUtils
import com.lorvoro.view.SafeToast
import highlight.HighlightCallback
import kotlinx.coroutines.launch
import org.readium.r2.navigator.SelectableNavigator as ReaderNavigator

class SelectionCallbacks(
    private val fragment: VisualReaderFragment
) : HighlightCallback, VisualReaderFragment.SelectionCallbacks {

    /** The selected word was taken for a look-up: it is looked up. */
    override fun onSelectionConsumed(text: String) = onLookup(text)

    /** The selected text, kept for a look-up. */
    override fun onSelectedText(text: String?) = onLookup(text)

    /**
     * Resets the stored highlight id, so the next save builds a fresh annotation from the current
     * selection instead of reusing a stored highlight.
     */
    private fun clearSelectionId() {
        fragment.readerViewModel.elapsedTimeState.value = null
    }

    /**
     * Null or empty text is ignored; otherwise a ShowText effect goes through the view model's
     * events for the fragment to show.
     */
    override fun onLookup(text: String?) {
        if (text.isNullOrEmpty()) return
        fragment.readerViewModel.events.send(
            ReaderViewModel.ReaderEffect.ShowText(text)
        )
    }

    /**
     * Clears the fragment's selection state first, then dismisses the lookup popup only if one
     * exists and is showing.
     */
    override fun onSelectionDismissed(fromTextSelection: Boolean) {
        VisualReaderFragment.clearSelectionState(fragment)
        val popup = VisualReaderFragment.getLookupPopup(fragment) ?: return
        if (popup.isShowing) {
            VisualReaderFragment.getLookupPopup(fragment)?.dismiss()
        }
    }

    /**
     * Runs the fragment's lookup-button handling in the view lifecycle scope, so the work is tied
     * to the fragment's view.
     */
    override fun onLookupButton() {
        fragment.viewLifecycleOwner.lifecycleScope.safeLaunch { fragment.processLookupButtonClick() }
    }

    override fun onLookupResult() {
        fragment.viewLifecycleOwner.lifecycleScope.launch { fragment.lookupResult(this@SelectionCallbacks) }
    }

    /**
     * Only logs the request's text, locations and context; no lookup starts here.
     */
    override fun onLookupRequest(txt: String?, startLoc: String?, endLoc: String?, contextStr: String?) {
        Log.d(
            VisualReaderFragment.Companion.getTag(),
            "processLookupButtonClick textToLookup = $txt startLoc = $startLoc endLoc = $endLoc contextStr = $contextStr"
        )
    }

    /**
     * Deletes the highlight whose id is in elapsedTimeState, and nothing when that id is null. The
     * action mode is finished and the id cleared in either case.
     */
    override fun onDeleteHighlight(annotation: Annotation?) {
        val id = fragment.readerViewModel.elapsedTimeState.value
        id?.let { fragment.readerViewModel.deleteHighlight(it) }
        VisualReaderFragment.getActionMode(fragment)?.finish()
        clearSelectionId()
    }

    /**
     * Does nothing without a context or clipboard service. Otherwise it puts the text on the
     * clipboard as plain text under the highlight clip label and shows a short toast.
     */
    override fun onCopyText(text: String?) {
        fragment.context?.let { ctx ->
            val clipboard = ctx.getSystemService(Context.CLIPBOARD_SERVICE) as? ClipboardManager ?: return
            val clip = ClipData.newPlainText(
                ctx.resources.getString(ReaderStrings.reader_highlight_clip_label),
                text
            )
            clipboard.setPrimaryClip(clip)
            val toastMsg = ctx.resources.getString(ReaderStrings.message_highlight_clipboarded)
            SafeToast.createFromText(ctx, toastMsg, Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * Sharing is skipped for empty text, on EPD devices, and when the session's product is not a
     * ParcelableProduct. Otherwise the EAN, title and author go to the share launcher with the
     * reader screen type.
     */
    override fun onShareQuote(text: String?) {
        if (text.isNullOrEmpty()) return
        if (EpdUtils.isEpdDevice()) return

        val bookSession = fragment.readerViewModel.initData as? BookSession
        val bookProductParcelable = bookSession?.product as? ParcelableProduct ?: return
        val bnIdStr = bookProductParcelable.ean
        // Only a non-empty, all-digit EAN is passed on as the book id. Anything else silently
        // skips sharing.
        if (bnIdStr.isNullOrEmpty() || !TextUtils.isDigitsOnly(bnIdStr)) return

        CommonLaunchUtils.shareQuoteOfTheDay(
            fragment.context,
            bnIdStr,
            bookProductParcelable.title,
            bookProductParcelable.author,
            text,
            AnalyticsUtils.ShareScreenType.READER
        )
    }

    /**
     * With no stored highlight id, a new annotation is built from the navigator's current
     * selection. Otherwise the stored highlight is looked up by its id and added again.
     */
    override fun onSaveHighlight() {
        if (fragment.readerViewModel.elapsedTimeState.value == null) {
            // No highlight selected yet: build one from the navigator's current selection
            fragment.viewLifecycleOwner.lifecycleScope.safeLaunch {
                val defaultHex = ReaderThemeUtils.helper.parseColorString("0xA6E0A4")

                // Masking with 0xFFFFFF drops the alpha byte and formats the rest as six hex
                // digits; for example, an int of 0xFF123456 becomes "#123456".
                val hexColor = String.format("#%06X", defaultHex and 0xFFFFFF)
                val androidColor = ReaderCommonUIUtils.toHexColor(hexColor)

                val nav = fragment.navigator as? ReaderNavigator ?: return@safeLaunch
                // Returns without saving when the navigator is not selectable or nothing is
                // selected.
                val locResult = nav.currentSelection() ?: return@safeLaunch
                VisualReaderFragment.setCurrentLocation(fragment, locResult)

                val spine = locResult.locator.locations.position
                val highlightText = locResult.locator.text.highlight
                // False only when the highlight text is an empty string: null gives null != true,
                // which is true, and non-empty text gives false != true, which is also true.
                val isTxtsel = highlightText?.isEmpty() != true

                val annotation = Annotation(
                    locator = locResult.locator.toJSON().toString(),
                    description = "",
                    referenceURI = "",
                    selectedText = locResult.locator.text.highlight,
                    spineIndex = spine.toString() + "",
                    creationDate = System.currentTimeMillis(),
                    lastUpdate = System.currentTimeMillis(),
                    isFavorite = false,
                    isTxtsel = isTxtsel,
                    colorRGB = androidColor,
                    position = 0,
                    deviceId = VisualReaderFragment.getBookSession(fragment).deviceId,
                    device = DeviceUtils.getModelName(),
                    deviceName = VisualReaderFragment.getBookSession(fragment).deviceId
                )

                VisualReaderFragment.addAnnotation(fragment, annotation)
                nav.clearSelection()
            }
        } else {
            val highlightId = fragment.readerViewModel.elapsedTimeState.value
            val annotation = fragment.readerViewModel.findHighlight(highlightId)
            VisualReaderFragment.addAnnotation(fragment, annotation)
        }
    }

    /**
     * Runs the fragment's lookupSuspend in the view lifecycle scope, handing it these callbacks.
     */
    override fun onSuspend() {
        fragment.viewLifecycleOwner.lifecycleScope.safeLaunch { fragment.lookupSuspend(this@SelectionCallbacks) }
    }

    /**
     * Parses the hex string and applies a HIGHLIGHT style in that color to the highlight whose id
     * is in elapsedTimeState, then clears the id.
     */
    override fun onApplyTint(annotation: Annotation?, hexColor: String?) {
        val colorInt = ReaderThemeUtils.helper.parseColorString(hexColor)
        VisualReaderFragment.applyHighlightStyle(
            fragment,
            fragment.readerViewModel.elapsedTimeState.value,
            HighlightEntity.Style.HIGHLIGHT,
            colorInt
        )
        clearSelectionId()
    }

    /**
     * Reads the current selection in a coroutine and shares its highlight text through
     * onShareQuote, so the same text, device and EAN checks apply.
     */
    override fun onShareText() {
        fragment.viewLifecycleOwner.lifecycleScope.safeLaunch {
            val nav = fragment.navigator as? ReaderNavigator ?: return@safeLaunch
            val locResult = nav.currentSelection() ?: return@safeLaunch
            onShareQuote(locResult.locator.text.highlight)
        }
    }

    /**
     * Follows the same steps as onApplyTint: it parses the color, styles the highlight with the
     * stored id and clears the id.
     */
    override fun onApplyColor(hexColor: String?) {
        val colorInt = ReaderThemeUtils.helper.parseColorString(hexColor)
        VisualReaderFragment.applyHighlightStyle(
            fragment,
            fragment.readerViewModel.elapsedTimeState.value,
            HighlightEntity.Style.HIGHLIGHT,
            colorInt
        )
        clearSelectionId()
    }

    /**
     * Passes the annotation straight to the fragment.
     */
    override fun onAddAnnotation(annotation: Annotation?) {
        VisualReaderFragment.addAnnotation(fragment, annotation)
    }
}
