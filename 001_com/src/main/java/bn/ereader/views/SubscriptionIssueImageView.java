/*
 * An image view that holds a subscription book item and, on a long press, reports that item to
 * analytics.
 */
package bn.ereader.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;

import bn.ereader.myLibrary.items.BookItem;
import bn.ereader.util.AppAnalytics;

public class SubscriptionIssueImageView extends ImageView implements View.OnLongClickListener {
	private BookItem subscriptionItem;

	public SubscriptionIssueImageView(Context context, AttributeSet attrs,
			int defStyle) {
		super(context, attrs, defStyle);
		setOnLongClickListener(this);
	}

	public SubscriptionIssueImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOnLongClickListener(this);
	}

	public SubscriptionIssueImageView(Context context) {
		super(context);
		setOnLongClickListener(this);
	}

	public BookItem getSubscriptionItem() {
		return subscriptionItem;
	}

	/**
	 * Each constructor registers this view as its own long-click listener, and returning true
	 * consumes the press; the item is null until setSubscriptionItem is called.
	 */
	@Override
	public boolean onLongClick(View v) {
		AppAnalytics.trackItemLongPress(subscriptionItem, getContext(), null);

		return true;
	}

	public void setSubscriptionItem(BookItem subscriptionItem) {
		this.subscriptionItem = subscriptionItem;
	}
}
