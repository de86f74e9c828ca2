/*
 * Gives MiniPDPService the DRP reader's mini PDP layout, using the reader activity from
 * ReaderApplication. If that activity is not a DRPReaderActivity, getPdpLayout returns null.
 */
package com.lorvoro.lib.shop.common;

import android.app.Activity;
import android.widget.FrameLayout;

import com.bn.nook.drpreader.DRPReaderActivity;
import com.bn.nook.reader.lib.util.ReaderApplication;

/**
 * Mini PDP service that shows its layout inside the DRP reader.
 */
public class DRPMiniPDPService extends MiniPDPService {
    @Override
    protected FrameLayout getPdpLayout() {
        return getReaderActivity() instanceof DRPReaderActivity ? ((DRPReaderActivity) getReaderActivity()).getMiniPdpLayout() : null;
    }

    @Override
    protected Activity getReaderActivity() {
        return ReaderApplication.getReaderActivity();
    }
}
