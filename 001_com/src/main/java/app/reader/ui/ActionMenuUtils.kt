package app.reader.ui

import android.app.Activity
import android.content.Intent
import app.lrp.Annotation
import app.reader.BookSession
import com.bn.nook.model.product.ParcelableProduct
import com.bn.nook.model.product.Product
import com.bn.nook.r2reader.ReaderViewModel
import com.bn.nook.reader.lib.util.ReaderApplication
import com.bn.nook.util.CommonLaunchUtils
import com.bn.nook.util.LaunchUtils
import com.bn.nook.util.ReaderUtils
import com.lorvoro.lib.nookinterfaces.AnnotationsStorage
import org.json.JSONObject
import publication.Locator

/**
 * The EPUB reader's menu actions (book details, share, settings, look-up history) and the link
 * between its annotations and the app's annotations store.
 */
object ActionMenuUtils {

    /** True when [text] is a JSON object, as a serialized locator is. */
    @JvmStatic
    fun isJsonObject(text: String?): Boolean =
        text != null && text.trim().startsWith("{") && try {
            JSONObject(text)
            true
        } catch (e: Exception) {
            false
        }

    /** True when [locatorJson] is a locator with an href. */
    @JvmStatic
    fun hasLocator(locatorJson: String?): Boolean =
        isJsonObject(locatorJson) && Locator.fromJSON(JSONObject(locatorJson!!)) != null

    /** True when [locatorJson] names its place in the reading order. */
    @JvmStatic
    fun isResolved(locatorJson: String?): Boolean =
        hasLocator(locatorJson) && Locator.fromJSON(JSONObject(locatorJson!!))?.locations?.position != null

    /** Stores the annotation's new colour and style. */
    @JvmStatic
    fun applyStyle(bookKey: String, annotation: Annotation, bookDna: Int?) = store(bookKey, annotation, bookDna)

    /** Stores the annotation's new note and page. */
    @JvmStatic
    fun updateAnnotationPage(bookKey: String, annotation: Annotation, bookDna: Int?) = store(bookKey, annotation, bookDna)

    /** Adds [annotation] to the store, or updates it when stored; it gets the store's id. */
    @JvmStatic
    fun store(bookKey: String, annotation: Annotation, bookDna: Int?) {
        val uri = ReaderApplication.getCoreContext().annotationsStorage.add(bookKey, StoredAnnotation(annotation), bookDna ?: 0)
        uri?.lastPathSegment?.toLongOrNull()?.let { annotation.id = it }
    }

    @JvmStatic
    fun remove(bookKey: String, annotation: Annotation) {
        ReaderApplication.getCoreContext().annotationsStorage.remove(bookKey, StoredAnnotation(annotation))
    }

    /** The annotations the store holds for the book. */
    @JvmStatic
    fun load(bookKey: String): List<Annotation> =
        ReaderApplication.getCoreContext().annotationsStorage.load(bookKey).map { stored ->
            Annotation(
                locator = stored.startAbsOffset,
                description = stored.noteText,
                selectedText = stored.highlightedText,
                spineIndex = stored.pageNumber,
                creationDate = stored.modifiedTime,
                lastUpdate = stored.modifiedTime,
                isTxtsel = stored.isHightlightTextAvailable,
                colorRGB = stored.color,
            ).apply { id = stored.id }
        }

    /** Opens the book's details. */
    @JvmStatic
    fun openBook(viewModel: ReaderViewModel, activity: Activity?) {
        activity ?: return
        LaunchUtils.showShopDetails(activity, viewModel.bookKey)
    }

    /** Shares the book: a quote of it through the app's share sheet. */
    @JvmStatic
    fun shareReaderContent(viewModel: ReaderViewModel, activity: Activity?) {
        val product = (viewModel.initData as? BookSession)?.product ?: return
        (activity as? androidx.fragment.app.FragmentActivity)?.let {
            CommonLaunchUtils.shareQuote(it, product, com.lorvoro.usage.AnalyticsUtils.ShareScreenType.READER)
        }
    }

    @JvmStatic
    fun openReaderSettings(activity: Activity?, product: Product?) {
        activity ?: return
        CommonLaunchUtils.openReaderSettings(activity)
    }

    /** Opens the words looked up in the book. */
    @JvmStatic
    fun showLookUp(activity: Activity?, product: Product?) {
        activity ?: return
        activity.startActivity(
            Intent().setClassName(ReaderUtils.readerPackageName, "com.bn.nook.reader.util.LookupHistoryActivity")
                .putExtra("current_lookup_words_product_id", product?.getEan())
        )
    }

    /** An annotation as the annotations store takes it. */
    private class StoredAnnotation(private val annotation: Annotation) : AnnotationsStorage.Annotation {
        override fun getId(): Long = annotation.id
        override fun getStartAbsOffset(): String? = annotation.locatorJson
        override fun getEndAbsOffset(): String? = annotation.locatorJson
        override fun getModifiedTime(): Long = annotation.lastUpdate
        override fun getNoteText(): String? = annotation.getNoteText()
        override fun getColor(): String? = annotation.getHighlightColor()
        override fun isNoteAvailable(): Boolean = !annotation.getNoteText().isNullOrEmpty()
        override fun getHighlightedText(): String? = annotation.selectedText
        override fun isHightlightTextAvailable(): Boolean = !annotation.selectedText.isNullOrEmpty()
        override fun getPageNumber(): String? = annotation.getPageNumber()
    }
}
