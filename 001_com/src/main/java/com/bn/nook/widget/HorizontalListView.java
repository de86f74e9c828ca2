package com.bn.nook.widget;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;

/**
 * Shows every adapter item as a child of a single horizontal LinearLayout. Views are never
 * recycled, and every data change rebuilds all children.
 */
public class HorizontalListView extends HorizontalScrollView
{
	// Interfaces --------------------------------------------------------------

	public interface OnItemClickListener
	{
		void onItemClick(View view, int position, long id);
	}

	// Inner Classes -----------------------------------------------------------

	public class MyGestureDetector extends GestureDetector
	{
		public MyGestureDetector()
		{
			super(new SimpleOnGestureListener()
			{
				@Override
				public boolean onSingleTapConfirmed(MotionEvent e)
				{
					boolean didHandleEvent;

					// Make sure the listener and the adapter aren't null
					if (mOnItemClickListener != null && mAdapter != null)
					{
						int position = pointToPosition((int) e.getX(), (int) e.getY());

						// If we found an item
						if (position != -1)
						{
							mOnItemClickListener.onItemClick(mLinearLayout.getChildAt(position), position, mAdapter.getItemId(position));
							didHandleEvent = true;
						}
						else
						{
							didHandleEvent = false;
						}
					}
					else
					{
						didHandleEvent = super.onSingleTapConfirmed(e);
					}

					return didHandleEvent;
				}
			});
		}
	}

	// Constructors ------------------------------------------------------------

	public HorizontalListView(Context context)
	{
		super(context);
		init();
	}

	public HorizontalListView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		init();
	}

	public HorizontalListView(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
		init();
	}

	// Methods -----------------------------------------------------------------

	@Override
	public boolean onTouchEvent(MotionEvent ev)
	{
		// Taps are only detected while a click listener is set. Scrolling is always passed on to
		// HorizontalScrollView.
		if (mOnItemClickListener != null)
		{
			mGestureDetector.onTouchEvent(ev);
		}

		return super.onTouchEvent(ev);
	}

	public void setOnItemClickListener(OnItemClickListener l)
	{
		mOnItemClickListener = l;
	}

	/**
	 * Only a BaseAdapter gets the observer, so other ListAdapters are shown once and not refreshed
	 * on change. The old adapter is unregistered before mAdapter is replaced, so it stops calling
	 * back.
	 */
	public void setAdapter(ListAdapter adapter)
	{
		// Unregister the observer from the old adapter
		if (mAdapter instanceof BaseAdapter)
		{
			mAdapter.unregisterDataSetObserver(mDataSetObserver);
		}

		// Configure the new adapter
		mAdapter = adapter;
		clearAndAddViews();

		// Register the observer with the new adapter
		if (mAdapter instanceof BaseAdapter)
		{
			mAdapter.registerDataSetObserver(mDataSetObserver);
		}
	}
	
	private void clearAndAddViews()
	{
		// mLinearLayout is created in onFinishInflate, or here when the view was built in code.
		if (mLinearLayout == null)
		{
			mLinearLayout = new LinearLayout(getContext());
			mLinearLayout.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
			addView(mLinearLayout);
		}
		mLinearLayout.removeAllViews();

		// Make sure the new adapter is not null and not empty
		if (mAdapter != null && !mAdapter.isEmpty())
		{
			// Add each item from the adapter to the UI
			int count = mAdapter.getCount();
			for (int i = 0; i < count; i++)
			{
				// Passing null as convertView means every item view is built anew.
				mLinearLayout.addView(mAdapter.getView(i, null, mLinearLayout));
			}
		}
	}

	public ListAdapter getAdapter()
	{
		return mAdapter;
	}

	/**
	 * Returns the index of the child that contains the coordinates given.
	 * 
	 * @param x - the x coordinate of the touch
	 * @param y - the y coordinate of the touch
	 * @return The index of the child that contains the coordinates. If no child is found then it returns -1
	 */
	public int pointToPosition(int x, int y)
	{
		// Account for horizontal scrolling
		x = x + getScrollX();

		// Loop through the children in the linear layout until we find the child that contains the coordinate
		int count = mLinearLayout.getChildCount();
		// Children are placed in content coordinates, so x is shifted by the scroll offset. y is
		// not shifted, since this view only scrolls horizontally. Example: with scrollX 60, a
		// touch at x 40 is tested as x 100.
		int result = -1;
		for (int i = 0; i < count; i++)
		{
			View child = mLinearLayout.getChildAt(i);
			if (limitsContain(x, y, child))
			{
				result = i;
				break;
			}
		}

		return result;
	}

	private boolean limitsContain(int x, int y, View child)
	{
		// Both edges count as inside. A point on a shared border therefore matches the earlier
		// child, because the loop stops at the first hit: with child 0 at 0..100 and child 1 at
		// 100..200, x 100 gives 0.
		boolean xContained = child.getLeft() <= x && child.getRight() >= x;
		boolean yContained = child.getTop() <= y && child.getBottom() >= y;

		return xContained && yContained;
	}

	@Override
	protected void onFinishInflate()
	{
		super.onFinishInflate();
		mLinearLayout = new LinearLayout(getContext());
		mLinearLayout.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
		// This layout is the scroll view's only child, as HorizontalScrollView allows just one.
		addView(mLinearLayout);
	}

	private void init()
	{
		mGestureDetector = new MyGestureDetector();
		// Both a change and an invalidation rebuild the whole row.
		mDataSetObserver = new DataSetObserver()
		{
			@Override
			public void onChanged()
			{
				clearAndAddViews();
			}

			@Override
			public void onInvalidated()
			{
				clearAndAddViews();
			}
		};
	}

	// Fields ------------------------------------------------------------------

	private ListAdapter mAdapter;
	private LinearLayout mLinearLayout;
	private GestureDetector mGestureDetector;
	private DataSetObserver mDataSetObserver;
	private OnItemClickListener mOnItemClickListener;
}
