/*
 * Gives MiniPDPService the EPub3 reader's mini PDP container, using the activity held by
 * ReaderActivityHolder. The cast expects that activity to be an EPub3ReaderActivity, or it throws.
 */
package com.lorvoro.lib.shop.common;

import android.app.Activity;
import android.widget.FrameLayout;

import com.bn.nook.reader.epub3.EPub3ReaderActivity;
import com.bn.nook.reader.lib.util.ReaderActivityHolder;

/**
 * Mini PDP service that shows its layout inside the EPub3 reader.
 */
public class EPub3MiniPDPService extends MiniPDPService {
    @Override
    protected FrameLayout getPdpLayout() {
        return ((EPub3ReaderActivity) getReaderActivity()).getMiniPdpContainer();
    }

    @Override
    protected Activity getReaderActivity() {
        return ReaderActivityHolder.getReaderActivity();
    }
}
