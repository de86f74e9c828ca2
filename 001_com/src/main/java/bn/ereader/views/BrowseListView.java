/*
 * Styles a list for the shop screens and, when it has an adapter, measures it tall enough to show
 * every row at once instead of limiting it to the parent's height. Rows are measured at the list's
 * exact width with unbounded height.
 */
package bn.ereader.views;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.lorvoro.app.lib.R;

public class BrowseListView extends ListView {

	public BrowseListView(Context context, AttributeSet attrs) {
		super(context, attrs);

		setCacheColorHint(0);
		setBackgroundResource(R.drawable.s_text_field_shop);
		setSelector(R.drawable.s_list_item_selector);
		setDivider(new ColorDrawable(context.getResources().getColor(
				R.color.shop_categories_list_divider)));
		setDividerHeight(2);
		setFooterDividersEnabled(false);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		ListAdapter adapter = getAdapter();
		if (adapter != null) {
			int listViewWidth = MeasureSpec.getSize(widthMeasureSpec);
			int listViewWidthMeasureSpec = MeasureSpec.makeMeasureSpec(
					listViewWidth, MeasureSpec.EXACTLY);
			int totalHeight = 0;
			// Each row is built through getView with no recycled view, so measuring costs one row
			// view per item.
			for (int position = 0; position < adapter.getCount(); position++) {
				View itemView = adapter.getView(position, null, this);
				itemView.measure(listViewWidthMeasureSpec,
						MeasureSpec.UNSPECIFIED);
				totalHeight += itemView.getMeasuredHeight();
			}
			// One divider is counted per item, including one under the last row: 3 rows of 40 px
			// with 2-px dividers give 120 + 6 = 126.
			setMeasuredDimension(listViewWidth,
					totalHeight + getDividerHeight() * getCount());
		} else {
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		}
	}
}
