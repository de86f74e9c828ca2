/*
 * Supplies the reader screen's views, such as the curl GL surface, the body frame, the footer,
 * scrubber, spinner and bookmark icon, and the page info text, so callers can reach them without
 * knowing the layout.
 */
package com.bn.nook.reader.lib.interfaces;

import android.opengl.GLSurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bn.nook.reader.lib.swipe.SwipeGalleryLib;
import com.bn.nook.reader.lib.ui.FooterView;

public interface FactoryInterface {
    LinearLayout getOptionsPanel();

    GLSurfaceView getCurlView();

    FrameLayout getBody();

    RelativeLayout getLayout();

    SwipeGalleryLib getSwipeGallery();

    TextView getCurrentPageInfo();

    ImageView getBookmark();

    RelativeLayout getSpinner();

    View getScrubber();

    FooterView getFooter();

    ViewGroup getReaderMainView();
}
