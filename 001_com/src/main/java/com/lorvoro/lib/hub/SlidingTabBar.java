/*
 * A horizontally scrolling row of centred text tabs. setTabs builds one TextView per title inside
 * an inner TabBar. TabBar's onMeasure picks a spacing and makes the bar wider than the view, and
 * its onLayout places the tabs so that scrollToFractionalTab can bring any tab, or a point between
 * two tabs, to the centre. Tab width, spacing and the first-tab offset are shared by the outer
 * view and TabBar, so scroll positions only make sense after TabBar has been measured and laid
 * out. Clicks are reported by tab index through OnTabClickListener.
 */
package com.lorvoro.lib.hub;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.lorvoro.app.lib.R;

public class SlidingTabBar extends FrameLayout {
    /**
     * Gap in pixels between neighbouring tabs; written by TabBar.onMeasure and read when
     * scrolling.
     */
    private int mInterTabSpacing;
    private ViewGroup mTabBar = null;
    /**
     * Pixel width of each tab; it is -1 until the first setTabs loads it from a dimension
     * resource, and it is never reloaded after that.
     */
    private int mTabWidth = -1;

    private OnTabClickListener mOnTabClickListener = null;
    /**
     * Number of tab-sized slots left empty before the first tab; set in TabBar.onLayout so that
     * the first tab can still be scrolled to the centre.
     */
    private int mFirstTabOffset = 0;

    /**
     * Shared by every tab view: the index that setTabs stored under the tab tag is passed to the
     * listener; a view without the tag, or no listener, makes the click a no-op.
     */
    private View.OnClickListener mNavBarTitleOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Object tagObj = v.getTag(R.id.nook_hub_sliding_tab_bar_tag);
            if (tagObj != null) {
                int index = ((Integer) tagObj).intValue();
                if (mOnTabClickListener != null) {
                    mOnTabClickListener.onClick(index);
                }
            }
        }
    };

    public SlidingTabBar(Context context) {
        super(context);
    }

    public SlidingTabBar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SlidingTabBar(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public interface OnTabClickListener {
        public void onClick(int index);
    }

    public void setOnTabClickListener( OnTabClickListener l ) {
        mOnTabClickListener = l;
    }

    /**
     * Selects only the child at index and clears the rest, so an out-of-range index leaves no tab
     * selected; setTabs must run first, since mTabBar is created there.
     */
    public void setSelectedTab(int index) {
        int n = mTabBar.getChildCount();
        for (int i = 0 ; i < n ; ++i) {
            mTabBar.getChildAt(i).setSelected(i == index);
        }
    }

    /**
     * Tab i is laid out at mLeftmostTabX plus (mFirstTabOffset + i) slots, so scrolling by that
     * many slots centres it; e.g. width 150, spacing 50, offset 1, tab 2 and offset 0.5 give 200 *
     * 3.5 = 700 pixels, halfway between tabs 2 and 3.
     */
    public void scrollToFractionalTab(int tab, float offset) {
        float spacing = mTabWidth + mInterTabSpacing;
        float scrollPos = spacing * (mFirstTabOffset + tab + offset);
        scrollTo((int)scrollPos, 0);
    }

    /**
     * Later calls reuse the TabBar and only replace its children, so the index in each tag matches
     * the position in the latest tabs array; tab 0 ends up selected.
     */
    public void setTabs(String[] tabs) {
        final ViewGroup.LayoutParams lp = new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT);

        final int paddingTop = getResources().getDimensionPixelSize(
                R.dimen.nook_ux_hub_sliding_tab_bar_padding_top);

        if (mTabBar == null) {
            mTabBar = new TabBar(getContext());
            addView(mTabBar, lp);
        } else {
            mTabBar.removeAllViews();
        }

        if( mTabWidth < 0 ) {
            mTabWidth =
                getContext().getResources().
                    getDimensionPixelSize(R.dimen.nook_ux_hub_sliding_tab_bar_tab_width);
        }

        for (int i = 0; i < tabs.length; ++i) {
            TextView tabView = new TextView(getContext());
            tabView.setTextAppearance(getContext(), R.style.NookHub_NavBarTextAppearance);
            tabView.setPadding(0, paddingTop, 0, 0);
            tabView.setGravity(Gravity.CENTER);
            tabView.setSelected(false);
            tabView.setText(tabs[i]);
            tabView.setTag(R.id.nook_hub_sliding_tab_bar_tag, new Integer(i));
            tabView.setOnClickListener(mNavBarTitleOnClickListener);
            mTabBar.addView(tabView, lp);
        }

        setSelectedTab(0);
    }


    public class TabBar extends ViewGroup {
        private int mLeftmostTabX = 0;
        private int mNumTabs = 0;

        public TabBar(Context context) {
            super(context);
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            int w = MeasureSpec.getSize(widthMeasureSpec);
            int h = MeasureSpec.getSize(heightMeasureSpec);

            // Example: w 800 and tab width 150 give 5 spots, rounded down to 4 and kept within
            // 2..6; the spacing is then (800 - 600) / 4 = 50.
            int spots = w/mTabWidth; // number of tabs that can fit
            spots = 2*(spots/2); // round down to nearest even integer
            if (spots < 2) {
                spots = 2;
            } else if (spots > 6) {
                spots = 6;
            }

            // This is the number of pixels from the right edge of one tab to the left edge
            // of the one to its right;
            mInterTabSpacing = (w - spots * mTabWidth) / spots;

            int childMeasureSpecWidth =
                MeasureSpec.makeMeasureSpec(mTabWidth, MeasureSpec.EXACTLY);
            int childMeasureSpecHeight =
                MeasureSpec.makeMeasureSpec(h, MeasureSpec.EXACTLY);
            int n = getChildCount();
            for (int i = 0 ; i < n ; ++i) {
                View child = getChildAt(i);
                child.measure(childMeasureSpecWidth, childMeasureSpecHeight);
            }

            // The slot count is at least spots + 1; with 3 tabs and 4 spots it is 5. The bar is
            // made wider than w by mNumTabs - 1 slots, here 800 + 4 * 200 = 1600, so the outermost
            // tabs can also reach the centre. mLeftmostTabX, (800 - 150) / 2 = 325, is the x that
            // centres a tab when nothing is scrolled.
            mNumTabs = Math.max(n - 1, spots) + 1;
            mLeftmostTabX = (w - mTabWidth) / 2;
            setMeasuredDimension(w + (mNumTabs - 1) * (mTabWidth + mInterTabSpacing), h);
        }

        @Override
        protected void onLayout(boolean changed, int l, int t, int r, int b) {
            int w = r - l;
            int h = b - t;

            // Centres the real tabs among the slots: 5 slots and 3 tabs give an offset of 2 - 1 =
            // 1, so tabs start at 325 + 200 = 525, and scrolling 200 pixels puts tab 0 back at
            // 325.
            int nn = mNumTabs / 2;
            int n = getChildCount();
            int nh = n/2;
            mFirstTabOffset = nn - nh;

            int cl = mLeftmostTabX + mFirstTabOffset * (mTabWidth + mInterTabSpacing);
            int ct = 0;
            int cb = h;

            for (int i = 0 ; i < n ; ++i) {
                View child = getChildAt(i);
                int cr = cl + mTabWidth;
                child.layout(cl, ct, cr, cb);
                cl = cr + mInterTabSpacing;
            }
        }
    } // inner class TabBar
}
