/*
 * Supplies the mini-PDP FrameLayout from the reader activity that ReaderUtils returns; when that
 * activity is absent or not a ReaderActivity, the layout is null.
 */
package com.lorvoro.lib.shop.common

import android.app.Activity
import android.widget.FrameLayout

import com.bn.nook.r2reader.ReaderActivity
import com.bn.nook.reader.lib.util.ReaderUtils

class EPub3ComicMiniPDPService : MiniPDPService() {
    override fun getMiniPdpLayout(): FrameLayout? {
        val activity = getActivity()
        val readerActivity = if (activity is ReaderActivity) activity as ReaderActivity else null
        return readerActivity?.getMiniPdpContainer()
    }

    override fun getActivity(): Activity? {
        return ReaderUtils.getReaderActivity()
    }
}
