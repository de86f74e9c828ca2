/*
 * Feeds a list or grid of page thumbnails, where each row shows either a two-page spread
 * (thumbnail mode) or a single page. positionToPage maps a row to its first page index (row * 2 in
 * spread mode), and getCount rounds up so a trailing odd page still gets its own row. getView
 * inflates or reuses a row view and caches its widgets in a ViewHolder stored as the view tag. It
 * then recomputes the pane size from screen width and orientation, and gives each page's thumbnail
 * path to the row's DrpTocDrawable. Page labels are mirrored for right-to-left reading. The
 * selected row is tracked by position, so getView can highlight it on rebind, and by view, so
 * setSelection can highlight it at once.
 */
package com.bn.nook.reader.adapters;

import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bn.nook.cloud.iface.Log;
import com.bn.nook.epub.Meta;
import com.lorvoro.app.lib.R;
import com.bn.nook.reader.activities.ReaderActivity;
import com.bn.nook.reader.lib.util.ReaderCommonUIUtils;
import com.bn.nook.reader.model.DrpPage;
import com.bn.nook.reader.ui.DrpTocDrawable;
import com.bn.nook.reader.util.DrpReaderEngine;

import java.util.List;

/**
 * SpreadAdapter provides a spread view for ImageViews. It displays two bitmaps side by side
 * per row, or a single bitmap per row in single page mode.
 */ 
public class SpreadAdapter extends BaseAdapter {
    
    private static final String TAG = SpreadAdapter.class.getSimpleName();
    private List<DrpPage>   mPages; 
    
    /**
     * Held so that setSelection can clear the old highlight before setting a new one.
     */
    private View mSelectedSpread;
    private Drawable mSpreadLeftDrawable;
    private Drawable mSpreadRightDrawable;
    /**
     * Width/height ratio used when the first page's aspect cannot be read; the constructor
     * replaces it with a value from dimension resources.
     */
    private float mFixedAspect = 0.8f;
    /**
     * -1 matches no row, so no row is highlighted until setSelection is called.
     */
    private int mSelectedPosition = -1;
    private int mScaleWidth, mScaleHeight;
    private int mScreenWidth = 0;
    private boolean mIsSinglePage;
    private DrpReaderEngine mEngine;
    private ReaderActivity mContext;
    
    /**
     * Caches the row's widgets on the view tag; position is the row index that findViewAtPosition
     * matches, and page is the left page's number.
     */
    public final class ViewHolder{
        public int page;
        public int position;
        public View view;
        public ImageView leftImage;
        public ImageView rightImage;
        public TextView leftNumber;
        public TextView rightNumber;
    }

    /**
     * Scans only the children currently attached to the view, so it returns null for a row that is
     * scrolled off or not yet laid out. Every child's tag is cast to ViewHolder, so all children
     * must come from this adapter.
     */
    public static View findViewAtPosition(AdapterView inGrid, int pos) {
        for (int i = 0, n = inGrid.getChildCount(); i < n; i++) {
            View v = inGrid.getChildAt(i);
            final ViewHolder item = (ViewHolder) v.getTag();
            if (item.position == pos) {
                return v;
            }
        }
        return null;
    }

    public SpreadAdapter(ReaderActivity context, List<DrpPage> pages, Meta.ReadingDirection direction,
            boolean isThumbnailView) {
        mContext = context;
        mEngine = ReaderActivity.getDrpReaderEngine();
        mPages = pages;
        // Thumbnail mode shows spreads; any other mode shows one page per row.
        mIsSinglePage = !isThumbnailView;
        // Spread rows read page + 1 when there is one; the last row of an odd count shows its
        // right pane empty. An odd count is only logged here.
        if(mPages.size() % 2 != 0) {
            Log.e(TAG, " [DRP]        [ODD number of pages to spread adapter] ");
        }
        // This width is used only to derive mFixedAspect; the line after next replaces it with a
        // screen-based width.
        mScaleWidth = (int)mContext.getResources().getDimension(R.dimen.spread_2c_pane_width);
        mFixedAspect = (float)mScaleWidth/mContext.getResources().getDimension(R.dimen.spread_2c_pane_height);
        mScreenWidth = ReaderCommonUIUtils.getRealScreenWidth();
        // Pane width is the screen width minus 80 px, split into 4 columns in portrait or 6 in
        // landscape. For example, a 1200 px portrait screen gives (1200 - 80) / 4 = 280 px,
        // doubled to 560 px in single-page mode.
        int columnWidth = mContext.isPortrait() ? 4 : 6;
        mScaleWidth = (mScreenWidth - 80) / columnWidth;
        mScaleWidth = mIsSinglePage ? mScaleWidth*2 : mScaleWidth;
        mSpreadLeftDrawable = mContext.getResources().getDrawable(R.drawable.spread_left);
        mSpreadRightDrawable = mContext.getResources().getDrawable(R.drawable.spread_right);
    }

    @Override
    public int getCount() {
        if(mPages == null) {
            return 0;
        }
        // In spread mode, 7 pages give ceil(3.5) = 4 rows, the last row holding only page 6.
        return mIsSinglePage ? mPages.size() : (int)Math.ceil(mPages.size()/2.0f);
    }

    @Override
    public Object getItem(int i) {
        // Returns the left page of the row.
        return mPages.get(positionToPage(i));
    }

    @Override
    public long getItemId(int i) {
        return positionToPage(i);
    }

    @Override
    public View getView(final int position, View view, ViewGroup viewGroup) {
        ViewHolder holder = null;
        if (view == null) {
            view = View.inflate(mContext, R.layout.spread_view, null);

            holder = new ViewHolder();
            holder.leftImage = (ImageView)view.findViewById(R.id.leftimage);
            holder.rightImage = (ImageView)view.findViewById(R.id.rightimage);
            holder.leftNumber = (TextView)view.findViewById(R.id.lefttext);
            holder.rightNumber = (TextView)view.findViewById(R.id.righttext);
            holder.view = view.findViewById(R.id.spread);
            holder.leftImage.setImageDrawable(new DrpTocDrawable());
            holder.rightImage.setImageDrawable(new DrpTocDrawable());
            view.setTag(holder);
        } else {
            holder = (ViewHolder) view.getTag();
        }
        Meta.ReadingDirection readingDirection = ReaderActivity.getDrpReaderEngine().getReadingDirection();
        int page = positionToPage(position);
        DrpPage leftPage = mPages.get(page);
        int leftPageNum = leftPage.getPageNumber();
        String leftPagePath = leftPage.getThumbnail();
        // There is no right page in single-page mode or on the last row of an odd count; its
        // number becomes -1, which hides the right pane below.
        DrpPage rightPage = (mIsSinglePage || page + 1 >= mPages.size()) ? null : mPages.get(page + 1);
        String rightPagePath = rightPage == null ? null : rightPage.getThumbnail();
        int rightPageNum = rightPage == null ? -1 : rightPage.getPageNumber();
        mScreenWidth = ReaderCommonUIUtils.getRealScreenWidth();
        int columnWidth = mContext.isPortrait() ? 4 : 6;
        // Recomputed on every bind so that orientation changes take effect; doubled for
        // single-page mode as in the constructor.
        mScaleWidth = (mScreenWidth - 80) / columnWidth;
        mScaleWidth = mIsSinglePage ? mScaleWidth*2 : mScaleWidth;
        
        try {
            // Height follows the first page's width/height aspect; for example, width 280 with
            // aspect 0.75 gives 373. Any exception, such as an empty page list, falls back to
            // mFixedAspect.
            mScaleHeight = (int) (mScaleWidth / mEngine.getPages().get(0).getAspect());
        } catch(Exception e) {
            mScaleHeight = (int) (mScaleWidth/mFixedAspect);
        }
        
        // A page number of -1 hides the pane and clears its label, so a recycled view shows
        // nothing stale.
        if (leftPageNum == -1) {
            holder.leftImage.setVisibility(View.INVISIBLE);
            holder.leftNumber.setText("");
        } else {
            // Right-to-left books mirror the label: with 10 pages, page number 9 becomes 10 - 1 -
            // 9 = 0 and is labelled as the cover.
            leftPageNum = (readingDirection == Meta.ReadingDirection.rightToLeft) ? mEngine.getPages().size() - 1 - leftPageNum : leftPageNum;
            if (leftPageNum == 0) {
                holder.leftNumber.setText(mContext.getString(R.string.cover));
            } else {
                holder.leftNumber.setText(Integer.toString(leftPageNum));
            }
            DrpTocDrawable cachedDrawable = (DrpTocDrawable)holder.leftImage.getDrawable();
            // The drawable installed at inflate time is reused and pointed at the new path; the
            // spread frame drawable is passed only in spread mode.
            cachedDrawable.setPath(leftPagePath, page, mContext, mScaleWidth, mScaleHeight,
                    mIsSinglePage ? null : mSpreadLeftDrawable);
            holder.leftImage.setVisibility(View.VISIBLE);
        }
        
        if (rightPageNum == -1) {
            holder.rightImage.setVisibility(View.INVISIBLE);
            holder.rightNumber.setText("");
        } else {
            rightPageNum = (readingDirection == Meta.ReadingDirection.rightToLeft) ? mEngine.getNumPages() - 1 - rightPageNum : rightPageNum;
            if (rightPageNum == 0) {
                holder.rightNumber.setText(mContext.getString(R.string.cover));
            } else {
                holder.rightNumber.setText(Integer.toString(rightPageNum));
            }
            DrpTocDrawable cachedDrawable = (DrpTocDrawable)holder.rightImage.getDrawable();
            cachedDrawable.setPath(rightPagePath, page, mContext, mScaleWidth, mScaleHeight, mSpreadRightDrawable);
            holder.rightImage.setVisibility(View.VISIBLE);
        }
        // Stores the left page's number as the engine reports it, before the right-to-left
        // mirroring applied to the label.
        holder.page = leftPage.getPageNumber();
        holder.position = position;
        
        // Sizes are set on every bind because a recycled view may carry sizes from an earlier
        // orientation. The right pane is sized only in spread mode.
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams)holder.leftImage.getLayoutParams();
        params.height = mScaleHeight;
        params.width = mScaleWidth;
        holder.leftImage.setLayoutParams(params);
        params = (RelativeLayout.LayoutParams)holder.leftNumber.getLayoutParams();
        params.width = mScaleWidth;
        holder.leftNumber.setLayoutParams(params);
        if(!mIsSinglePage) {
            params = (RelativeLayout.LayoutParams)holder.rightImage.getLayoutParams();
            params.height = mScaleHeight;
            params.width = mScaleWidth;
            holder.rightImage.setLayoutParams(params);
            params = (RelativeLayout.LayoutParams)holder.rightNumber.getLayoutParams();
            params.width = mScaleWidth;
            holder.rightNumber.setLayoutParams(params);
        } 
        // The highlight is decided by position, so a recycled view never keeps a highlight that
        // belongs to another row.
        holder.view.setBackgroundColor(holder.position == mSelectedPosition ? 0xFF0AB5F2 : 0x00000000);
        
        return view;
    }
    
    /**
     * Convert position to page number.  We need to show two pictures for
     * each row.  positionToPage() returns the first page displayed for that
     * row.
     * 
     * @param position row number in listview
     * @return page number for left most page in spread.
     */
    public int positionToPage(int position) {
        // In spread mode, row 3 starts at page 6.
        return mIsSinglePage ? position : position * 2;
    }
    
    public boolean showsSpread() {
        return !mIsSinglePage;
    }

    /**
     * Pass the selected row so we can highlight it.
     * 
     * @param position row number of the selected spread
     * @param spread view of the selected spread, may be null
     */
    public void setSelection(int position, View spread) {
        // The position is stored first so that later binds highlight the right row. The old view
        // is then cleared and the new one highlighted immediately, since it may already be on
        // screen.
        mSelectedPosition = position;
        
        if (mSelectedSpread != null) {
            mSelectedSpread.setBackgroundColor(0x00000000);
            mSelectedSpread.setSelected(false);
        }
        
        mSelectedSpread = spread;
        if (mSelectedSpread != null) {
            mSelectedSpread.setBackgroundColor(0xFF0AB5F2);
            mSelectedSpread.setSelected(true);
        }
    }
}
