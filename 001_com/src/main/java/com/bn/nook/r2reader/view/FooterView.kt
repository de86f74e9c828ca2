/*
 * Builds the reader's page footer in one of three forms and forwards page updates to whichever
 * form was built. bind picks the form: an add-on scrubber on EPD devices with fixed layout, an
 * inflated epub3 footer on other fixed-layout devices, or a plain add-on scrubber otherwise.
 * Scrubber page changes flow back through listener lambdas into PageNavigator.goToPage. The reader
 * pushes updates in through setCurrentPage, setPageCount, updatePage, refresh and
 * setFooterVisible, and each of these acts only on the forms that are non-null. bind must run
 * first, or those calls change nothing.
 */
package com.bn.nook.r2reader.view

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.widget.FrameLayout
import com.bn.nook.reader.addons.scrub.AddOnScrubber
import com.lorvoro.lib.epdcommon.EpdUtils
import com.lorvoro.app.lib.R.layout as LayoutRes2
import app.reader.ResourceIds
import g3.PageNavigationCallback
import w3.PageNavigator
import w3.ScrubberDelegate
import reader.state.SpineEntry

class FooterView : FrameLayout {

    /**
     * A single bind call sets at most one of these three fields. The other two stay null, and
     * every public method null-checks each one before using it.
     */
    private var epub3FooterView: com.bn.nook.reader.epub3.ui.FooterView? = null
    private var scrubber: AddOnScrubber? = null
    private var epdScrubber: AddOnScrubber? = null

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs)

    constructor(context: Context, attrs: AttributeSet, defStyleAttr: Int) : super(context, attrs, defStyleAttr)

    // With both flags set, the page number is counted from the end of the book
    private fun navigateToPageWithFlags(
        usesReverseLtr: Boolean,
        usesRtl: Boolean,
        readerInterface: PageNavigator,
        page: Int
    ) {
        if (usesReverseLtr && usesRtl) {
            val pageCount = readerInterface.getPageCount()
            // For example, with 200 pages, page 3 becomes 200 - 3 + 1 = 198, and page 1 becomes
            // the last page.
            readerInterface.goToPage(pageCount - page + 1, null)
        } else {
            readerInterface.goToPage(page, null)
        }
    }

    private fun navigateToPage(
        readerInterface: PageNavigator,
        self: FooterView,
        page: Int
    ) {
        // Unlike navigateToPageWithFlags, this passes the scrubber itself rather than null as
        // goToPage's second argument.
        readerInterface.goToPage(page, self.scrubber)
    }

    fun bind(
        usesFixedLayout: Boolean,
        usesRtl: Boolean,
        items: List<SpineEntry>,
        chapterNames: List<String>,
        readerInterface: PageNavigator,
        epub3Interface: PageNavigationCallback
    ) {
        val layoutInflater = LayoutInflater.from(getContext())
        // The fixed-layout branch always returns before the plain scrubber code below, so only one
        // form is created per call.
        if (usesFixedLayout) {
            if (EpdUtils.isEpdDevice()) {
                this.epdScrubber = AddOnScrubber(getContext())
                // -1 and -2 are MATCH_PARENT and WRAP_CONTENT, so the scrubber spans the full
                // width and takes its own height.
                addView(this.epdScrubber, LayoutParams(-1, -2))
                val currentPage = readerInterface.getInitialPage()
                // A null initial page starts the scrubber at 0.
                this.epdScrubber!!.initScrubber(readerInterface, chapterNames, currentPage ?: 0)
                this.epdScrubber!!.setOnPageChangedListener { page ->
                    navigateToPageWithFlags(usesFixedLayout, usesRtl, readerInterface, page)
                }
                return
            }
            layoutInflater.inflate(LayoutRes2.epub3_footer, this)
            this.epub3FooterView = findViewById<com.bn.nook.reader.epub3.ui.FooterView>(ResourceIds.footer)
            // If the inflated layout has no footer id, no form is bound and every later call on
            // this view does nothing.
            if (this.epub3FooterView != null) {
                this.epub3FooterView!!.initialize(getContext(), items, readerInterface, epub3Interface)
                return
            }
            return
        }
        this.scrubber = AddOnScrubber(getContext())
        addView(this.scrubber, LayoutParams(-1, -2))
        val currentPage = readerInterface.getInitialPage()
        this.scrubber!!.initScrubber(readerInterface, chapterNames, currentPage ?: 0)
        this.scrubber!!.setOnPageChangedListener { page ->
            navigateToPage(readerInterface, this@FooterView, page)
        }
    }

    fun setCurrentPage(currentPage: Int) {
        if (this.epub3FooterView != null) {
            this.epub3FooterView!!.updateCurrentPage(currentPage)
        }
    }

    fun setPageCount(pageCount: Int) {
        if (this.epub3FooterView != null) {
            this.epub3FooterView!!.refreshItem(pageCount)
        }
    }

    fun getGotoPageInterface(): ScrubberDelegate? {
        // The order sets precedence: epub3 footer, then plain scrubber, then EPD scrubber. The
        // result is null if bind never set any of them.
        return if (this.epub3FooterView != null) {
            this.epub3FooterView
        } else if (this.scrubber != null) {
            this.scrubber
        } else {
            this.epdScrubber
        }
    }

    fun refresh(items: List<SpineEntry>, readerInterface: PageNavigator, epub3Interface: PageNavigationCallback) {
        if (this.epub3FooterView != null) {
            this.epub3FooterView!!.initialize(getContext(), items, readerInterface, epub3Interface)
        }
    }

    fun updatePage(page: Int, isCurrentPage: Boolean) {
        if (this.epub3FooterView != null) {
            this.epub3FooterView!!.jumpToPage(page, isCurrentPage)
        }
        if (this.scrubber != null) {
            this.scrubber!!.setCurrentPage(page)
        }
        if (this.epdScrubber != null) {
            // The EPD scrubber receives one more than the other forms, so page 4 is shown as 5
            // there.
            this.epdScrubber!!.setCurrentPage(page + 1)
        }
    }

    fun setFooterVisible(visible: Boolean) {
        if (this.epub3FooterView != null) {
            this.epub3FooterView!!.animateVisibility(visible)
        }
        if (this.scrubber != null) {
            // For both scrubber forms, the whole FooterView is shown or removed from layout, while
            // the epub3 footer animates its own visibility.
            setVisibility(if (visible) VISIBLE else GONE)
        }
        if (this.epdScrubber != null) {
            setVisibility(if (visible) VISIBLE else GONE)
        }
    }
}
