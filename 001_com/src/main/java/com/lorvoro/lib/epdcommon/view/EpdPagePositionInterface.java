package com.lorvoro.lib.epdcommon.view;

/**
 * A list that e-paper screens page through a page of rows at a time: the pages are numbered from 1,
 * and each gives the position of its first row.
 */
public interface EpdPagePositionInterface {

    /** The position of the first row of the page after the 1-based page given. */
    int getNextPositionByPage(int page);

    /** The position of the first row of the page before the 1-based page given. */
    int getPrevPositionByPage(int page);

    /** The 1-based page that holds the row at position. */
    int getPaginationPosition(int position);

    /** The number of pages. */
    int getPaginationTotalPage();
}
