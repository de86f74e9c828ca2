package com.bn.nook.reader.epub3.pageflip;

/**
 * Stand-in of the GL page-curl renderer of the EPUB3 reader's curl page turn, which is not
 * rebuilt: it draws no curl, so it reports the end of a curl only when one is finished through
 * it, and the reader turns its pages by its taps and keys.
 */
public class PageFlip {

    /** Told when a page curl ends, with how it ended. */
    public interface OnPageCurlListener {
        void onPageFlipEnd(PageFlipState state);
    }

    private OnPageCurlListener listener;

    public void setOnPageCurlListener(OnPageCurlListener listener) {
        this.listener = listener;
    }

    /** Ends a curl in the given state. */
    public void endFlip(PageFlipState state) {
        if (listener != null) {
            listener.onPageFlipEnd(state);
        }
    }
}
