/*
 * Abstract adapter adding scroll, single-tap, text-shift, page-interval and page-index hooks that
 * concrete scrubber adapters must implement.
 */
package com.bn.nook.drpcommon.components.gl.scrubber;

import com.bn.nook.drpcommon.components.gl.interfaces.BasePagesAdapter;

public abstract class PagesAdapter extends BasePagesAdapter {
	public abstract void onScroll(int x);

	public abstract void onSingleTap(int mSlidingPanelX);

	public abstract float getTextShift();

	public abstract float getPagesInterval();

	public abstract int getPageIndex(int index);
}
