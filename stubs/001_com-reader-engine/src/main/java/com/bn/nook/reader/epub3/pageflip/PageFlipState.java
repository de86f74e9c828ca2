package com.bn.nook.reader.epub3.pageflip;

/**
 * How a page curl of the EPUB3 reader's curl page turn ended: a turn forward or back. Part of the
 * stand-in of the GL page-curl renderer, which is not rebuilt.
 */
public enum PageFlipState {
    FORWARD_FLIP,
    BACKWARD_FLIP
}
