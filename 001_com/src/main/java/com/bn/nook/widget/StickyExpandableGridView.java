/*
 * Overlays a copy of the current group's header on an ExpandableGridView so the header stays
 * pinned while that group's children scroll under it. All the work happens in the scroll listener
 * installed by setExpandableGridView. It finds the group of the first visible row, builds a new
 * pinned header when that group changes, and removes the header when no group is in progress. Near
 * group boundaries it shifts the header up as the next group row arrives and fades its background
 * using the color and alpha given to setBackgroundColor. setSideMargin and setShadow only store
 * settings for headers built later.
 */
package com.bn.nook.widget;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

public class StickyExpandableGridView extends FrameLayout{

    private ExpandableGridView mExpandableGridView;
    private LinearLayout mHeader;
    /**
     * Group the pinned header belongs to, or -1 when none is shown; a mismatch with the current
     * group forces a rebuild.
     */
    private int mHeaderId = -1;
    private int mHeaderTopMargin = 0;
    private int mHeaderSideMargin = 0;

    /**
     * Last color applied to mHeader, kept so repeated setBackgroundColor calls can be skipped on
     * each scroll.
     */
    private int mHeaderBackgroundColor = 0;
    private int mBackgroundAlphaColor = 0;
    private int mBackgroundColor = 0;
    private float mBackgroundAlpha = 0;

    private View mShadow;

    private Context mContext;

    public StickyExpandableGridView(final Context context) {
        this(context, null);
    }

    public StickyExpandableGridView(final Context context, final AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public StickyExpandableGridView(final Context context, final AttributeSet attrs, final int defStyle) {
        super(context, attrs, defStyle);
        mContext = context;
    }

    public void setExpandableGridView(final ExpandableGridView expandableGridView) {
        mExpandableGridView = expandableGridView;
        // Replaces any scroll listener already set on the grid, since AbsListView keeps only one.
        mExpandableGridView.setOnScrollListener(new AbsListView.OnScrollListener() {

            @Override
            public void onScrollStateChanged(final AbsListView view, final int scrollState) {
            }

            @Override
            public void onScroll(final AbsListView view, final int firstVisibleItem, final int visibleItemCount,
                    final int totalItemCount) {

                long pos = mExpandableGridView.getExpandableListPosition(firstVisibleItem);
				int currentPackType = ExpandableGridView.getPackedPositionType(pos);
				final int currentGroup = ExpandableGridView.getPackedPositionGroup(pos);

                // in case list is completely empty or only has headers and no children
                if (currentGroup == AdapterView.INVALID_POSITION) {
                    return;
                }

                // no item follows the first visible one
                if (firstVisibleItem + 1 >= totalItemCount) {
                    cleanHeader();
                        return;
                }

                int nextTypePackType = ExpandableGridView.getPackedPositionType(mExpandableGridView
                        .getExpandableListPosition(firstVisibleItem + 1));

                // check the group of the next item to see if we are at the end of the current group
                if (currentPackType == nextTypePackType && nextTypePackType == ExpandableGridView.PACKED_POSITION_TYPE_GROUP) {
                    // When both rows are groups, the current group shows no children (for example,
                    // it is collapsed), so nothing is pinned.
                    cleanHeader();
                    return;
                }

                // Past this block, mHeader holds the header for currentGroup, which the code below
                // relies on.
                if (mHeaderId != currentGroup) {
                    cleanHeader();
                    final boolean isExpanded = mExpandableGridView.isGroupExpanded(currentGroup);

                    mHeaderId = currentGroup;
                    ViewGroup.LayoutParams layParam = new ViewGroup.LayoutParams(LayoutParams.MATCH_PARENT,
                            LayoutParams.WRAP_CONTENT);
                    // The pinned copy is built through the adapter with null convertView and
                    // parent; side padding comes from setSideMargin at build time.
                    View groupView = mExpandableGridView.getInnerAdapter().getGroupView(currentGroup, isExpanded, null, null);
                    groupView.setLayoutParams(layParam);
                    groupView.setPadding(mHeaderSideMargin, groupView.getPaddingTop(), mHeaderSideMargin,
                            groupView.getPaddingBottom());

                    mHeader = new LinearLayout(mContext);
                    mHeader.setOrientation(LinearLayout.VERTICAL);
                    mHeader.setOnClickListener(new OnClickListener() {

                        @Override
                        public void onClick(View v) {

                            // Collapses the pinned group and selects its group row so the list
                            // jumps back to that group's heading.
                            long pos = mExpandableGridView.getPackedPositionForGroup(mHeaderId);
                            int index = mExpandableGridView.getFlatListPosition(pos);
                            mExpandableGridView.collapseGroup(mHeaderId);
                            mExpandableGridView.setSelection(index);

                            cleanHeader();
                        }
                    });
                    mHeader.setLayoutParams(layParam);

                    mHeader.addView(groupView);

                    //Add shadow
                    if (mShadow != null) {
                        // The single shadow view moves between headers. cleanHeader's
                        // removeAllViews detaches it first; otherwise addView would throw because
                        // it still has a parent.
                        mHeader.addView(mShadow);
                    }

                    // addView converts layParam to FrameLayout.LayoutParams, which is what lets
                    // setHeaderTopMargin cast to MarginLayoutParams.
                    addView(mHeader);
                }

                // This is the last child of a group with a group row next, so the incoming row
                // pushes the header up.
                if (currentPackType != nextTypePackType && currentPackType != ExpandableGridView.PACKED_POSITION_TYPE_GROUP) {

                    // manage the pushed view. It should also show up at the same y coordinate
                    int offsetTop = 0;
                    View offsetChild = mExpandableGridView.getChildAt(1);
                    if (offsetChild != null) {
                        offsetTop = offsetChild.getTop();
                    }

                    // Child 1 is the second visible row, the next group's row. With a 60 px header
                    // and that row at top 20, the margin is 20 - 60 = -40, sliding the header 40
                    // px up; once the row is 60 px or lower, the margin is 0.
                    mHeaderTopMargin = offsetTop < mHeader.getMeasuredHeight() ? offsetTop - mHeader.getMeasuredHeight() : 0;
                    setHeaderTopMargin(mHeaderTopMargin);

                    if (mHeaderBackgroundColor != mBackgroundAlphaColor) {
                        mHeaderBackgroundColor = mBackgroundAlphaColor;
                        mHeader.setBackgroundColor(mBackgroundAlphaColor);
                    }

                    //Show shadow
                    if (mShadow != null) {
                        mShadow.setVisibility(View.VISIBLE);
                    }
                } else {
                    // no need to push it up
                    if (mHeaderTopMargin != 0) {
                        setHeaderTopMargin(0);
                        mHeaderTopMargin = 0;
                    }

                    // The group row itself is at the top, so the header is fully opaque, and the
                    // shadow hides only while that row sits exactly at top 0.
                    if(currentPackType == ExpandableGridView.PACKED_POSITION_TYPE_GROUP){
                        mHeaderBackgroundColor = calBackgroundColor(1);
                        mHeader.setBackgroundColor(mHeaderBackgroundColor);

                        //Show shadow according to top
                        if (mShadow != null) {
                            View offsetChild = mExpandableGridView.getChildAt(0);

                            int offsetTop = 0;
                            if (offsetChild != null) {
                                offsetTop = offsetChild.getTop();
                            }

                            mShadow.setVisibility(offsetTop==0?View.GONE:View.VISIBLE);
                        }
                    }else{
                        long prepos = mExpandableGridView.getExpandableListPosition(firstVisibleItem - 1);
                        int prePackType = ExpandableGridView.getPackedPositionType(prepos);
                        // This is the first child row directly under the group row, so the
                        // background fades as it scrolls.
                        if (prePackType == ExpandableGridView.PACKED_POSITION_TYPE_GROUP) {

                            //Fade header background according to top
                            int offsetTop = 0;
                            View offsetChild = mExpandableGridView.getChildAt(0);

                            if (offsetChild != null) {
                                offsetTop = offsetChild.getTop();
                            }

                            mHeaderBackgroundColor = calBackgroundColor(calculateAlpha(mBackgroundAlpha, offsetTop, mHeader.getMeasuredHeight()));
                            mHeader.setBackgroundColor(mHeaderBackgroundColor);
                        } else {
                            if (mHeaderBackgroundColor != mBackgroundAlphaColor) {
                                mHeaderBackgroundColor = mBackgroundAlphaColor;
                                mHeader.setBackgroundColor(mBackgroundAlphaColor);
                            }
                        }

                        //Show shadow
                        if (mShadow != null) {
                            mShadow.setVisibility(View.VISIBLE);
                        }
                    }
                }

            }
        });
    }

    /**
     * Set the left and right padding of the header to parameter sideMargin
     */
    public void setSideMargin(final int sideMargin) {
        mHeaderSideMargin = sideMargin;
    }

    /**
     * Not an override of View.setBackgroundColor(int): it leaves this layout's own background
     * alone and only sets header colors. Call it before scrolling, since mBackgroundAlphaColor is
     * computed here.
     */
    public void setBackgroundColor(final int backgroundColor, final float alpha) {
        mBackgroundColor = backgroundColor;
        mBackgroundAlpha = alpha;
        mBackgroundAlphaColor = calBackgroundColor(alpha);
    }

    /**
     * Creates one shadow view reused by every header; calling it again replaces the view only for
     * headers built afterwards.
     */
    public void setShadow(final int height, final int color, final float alpha) {
        mShadow = new View(mContext);
        ViewGroup.LayoutParams lay = new ViewGroup.LayoutParams(LayoutParams.MATCH_PARENT, height);
        mShadow.setLayoutParams(lay);
        mShadow.setBackgroundColor(color);
        mShadow.setAlpha(alpha);
    }

    /**
     * Also runs when no header is shown, in which case it only resets the cached color and margin.
     */
    private void cleanHeader() {
        if (mHeader != null) {
            mHeader.removeAllViews();
            removeView(mHeader);
            mHeaderId = -1;
        }

        mHeaderBackgroundColor = 0;
        mHeaderTopMargin = -1;
    }

    private void setHeaderTopMargin(final int topMargin) {
        MarginLayoutParams mlp = (MarginLayoutParams)mHeader.getLayoutParams();
        mlp.setMargins(0, topMargin, 0, 0);
        mHeader.setLayoutParams(mlp);
    }

    /**
     * A zero background color yields 0 for any alpha. Otherwise the RGB of mBackgroundColor is
     * kept and its alpha replaced; for example, alpha 0.5 gives (int) 127.5 = 127.
     */
    private int calBackgroundColor(final float alpha){
        return mBackgroundColor == 0 ? 0 : Color.argb((int)(255 * alpha), Color.red(mBackgroundColor), Color
                .green(mBackgroundColor), Color.blue(mBackgroundColor));
    }

    /**
     * offsetTop is the first row's top, 0 or negative. Alpha runs linearly from 1 at offsetTop 0
     * to alpha at -headerHeight and stays there beyond; for example, alpha 0.6, height 50 and
     * offsetTop -25 give 1 + 0.4 * -25 / 50 = 0.8.
     */
    private float calculateAlpha(final float alpha, final int offsetTop, final int headerHeight){
        float currentAlpha = 1;
        if (offsetTop + headerHeight >= 0) {
            currentAlpha = 1 + (1 - alpha) * offsetTop / headerHeight;
        }else{
            currentAlpha = alpha;
        }

        return currentAlpha;
    }

}
