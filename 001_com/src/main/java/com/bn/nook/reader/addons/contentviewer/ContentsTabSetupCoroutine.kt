/*
 * Creates the contents tab and sends each entry tap on to navigation. The tap is counted for
 * analytics and may be delayed on e-paper devices. It then sends chapter and page messages to the
 * activity and closes the popup.
 */
package com.bn.nook.reader.addons.contentviewer

import android.view.View
import android.widget.AdapterView
import com.bn.nook.reader.activities.ReaderActivity
import com.bn.nook.reader.lib.cnp.ui.CNPContentsTabView
import com.lorvoro.lib.epdcommon.EpdUtils
import com.lorvoro.usage.AnalyticsManager
import reader.state.BookState

suspend fun AddOnContentViewer.contentsTabSetupCoroutine() {
    contentsTab = CNPContentsTabView(cnpNavbar.context)
    contentsTab.setOnItemClickListener { adapterView, view, position, _ ->
        onTocItemClick(adapterView, view, position)
    }
}

private fun AddOnContentViewer.onTocItemClick(
    adapterView: AdapterView<*>?,
    view: View?,
    position: Int
) {
    AnalyticsManager.getInstance().contentConsumedData.incrementTOCCount()
    // The delay stays 0 unless all four checks pass; a DRP book on an EPD device that needs a
    // refresh delay marks a refresh pending and waits 1000 ms.
    var delayMs = 0L
    if (BookState.getInstance().isDrp
        && EpdUtils.isEpdDevice()
        && ReaderActivity.getReaderHelper() != null
        && EpdUtils.needsRefreshDelay()
    ) {
        manager.readerActivity.setEpdRefreshPending(true)
        delayMs = 1000L
    }
    // Navigation is always posted, so even with zero delay it runs after the click handler
    // returns.
    contentsTab.postDelayed({ navigateToTocEntry(position) }, delayMs)
}

private fun AddOnContentViewer.navigateToTocEntry(position: Int) {
    manager.activity.sendReaderMessage(
        3,
        BookState.getInstance().getChapterIndexForPosition(position),
        0,
        null,
    )
    manager.activity.sendReaderMessage(42, BookState.getInstance().getChapterPageNumber(position), 0, null)
    // The follow-up manager message depends on whether two pages are shown.
    if (manager.activity.isTwoPage()) {
        manager.sendMessage(7)
    } else {
        manager.sendMessage(18)
    }
    hidePopup()
}
