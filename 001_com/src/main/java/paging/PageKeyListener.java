package paging;

import com.lorvoro.lib.epdcommon.EpdPageKeyEventInterface;

/**
 * A view or screen that turns its own pages with the e-paper page keys: the page-key callbacks of
 * {@link EpdPageKeyEventInterface}, so that {@code EpdUtils.handlePaginationKeyEvent} hands them on.
 */
public interface PageKeyListener extends EpdPageKeyEventInterface {
}
