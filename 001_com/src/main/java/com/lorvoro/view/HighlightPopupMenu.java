/*
 * Shows a modal dropdown list anchored to a view, wrapping the caller's adapter in a
 * HighlightAdapter that marks the given selection. The popup width is set to the widest measured
 * item plus a padding dimension. A tap is forwarded to the registered listener, if there is one,
 * and the popup is then dismissed. setAdapter should be called before show so the list has content
 * and a width.
 */
package com.lorvoro.view;

import android.content.Context;
import android.view.View;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.PopupWindow;

import androidx.appcompat.widget.ListPopupWindow;

import com.bn.nook.app.NookApplication;
import com.lorvoro.app.lib.R;

public class HighlightPopupMenu {
	private final ListPopupWindow mPopup;
	private AdapterView.OnItemClickListener mItemClickListener;

	public HighlightPopupMenu(Context context, View anchor) {
		mPopup = new ListPopupWindow(context);
		mPopup.setAnchorView(anchor);
		mPopup.setModal(true);
		// The listener field is read at click time, so it can be set before or after show; the
		// popup is dismissed even when no listener is set.
		mPopup.setOnItemClickListener((parent, view, position, l) -> {
			if (mItemClickListener != null) {
				mItemClickListener.onItemClick(parent, view, position, l);
			}
			mPopup.dismiss();
		});
	}

	public void setAdapter(BaseAdapter adapter, int selection) {
		final HighlightAdapter hightlightAdapter = new HighlightAdapter(adapter, HighlightAdapter.HighlightType.LIST);
		hightlightAdapter.setSelectedPosition(selection);
		mPopup.setAdapter(hightlightAdapter);
		// Width is measured from the unwrapped adapter, not the highlight wrapper.
		mPopup.setWidth(measureContentWidth(adapter));
	}

	public void setOnItemClickListener(AdapterView.OnItemClickListener itemClickListener) {
		mItemClickListener = itemClickListener;
	}

	public void setOnDismissListener(PopupWindow.OnDismissListener dismissListener) {
		mPopup.setOnDismissListener(dismissListener);
	}

	public void show() {
		mPopup.show();
	}

	private int measureContentWidth(BaseAdapter adapter) {
		int padding = NookApplication.getContext().getResources().getDimensionPixelSize(R.dimen.highlight_popup_menu_padding);
		int maxWidth = 0;
		int measureSpecUnspecified = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
		for (int i = 0; i < adapter.getCount(); i++) {
			// Each row is built fresh with no recycled view and no parent, then measured with no
			// size limit, so the cost grows with the item count.
			View view = adapter.getView(i, null, null);
			view.measure(measureSpecUnspecified, measureSpecUnspecified);
			maxWidth = Math.max(maxWidth, view.getMeasuredWidth());
		}
		// Padding is added once for the whole popup; an empty adapter yields just the padding.
		return maxWidth + padding;
	}
}
