package com.bn.nook.drpcommon.adapters;

import android.content.res.Configuration;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bn.nook.cloud.iface.Log;
import com.bn.nook.drpcommon.DRPCommonActivity;
import com.bn.nook.drpcommon.model.Page;
import com.bn.nook.drpcommon.views.TocDrawable;
import com.lorvoro.app.lib.R;
import com.bn.nook.epub.Meta;
import com.bn.nook.reader.lib.util.ReaderCommonUIUtils;

import java.util.ArrayList;

/**
 * Lists page thumbnails for the grid. In spread mode each position holds two consecutive pages; in
 * single-page mode each position holds one page.
 */
public class SpreadAdapter extends BaseAdapter {

    private DRPCommonActivity mContext;
    private ArrayList<Page> mPages;
    private Drawable mSpreadLeftDrawable, mSpreadRightDrawable;
    private boolean mIsSinglePage;
    private static final String TAG = SpreadAdapter.class.getSimpleName();
    private float mFixedAspect = 0.8f;
    private int mSelectedPosition = -1;
    private View mSelectedSpread;
    private int mScaleWidth, mScaleHeight, mScreenWidth=0;

    public SpreadAdapter(DRPCommonActivity context, ArrayList<Page> pages, Meta.ReadingDirection readingdirection, boolean isTwoPageSpread) {

        // store a reference to the context the adapter is created in
        this.mContext = context;

        // store a reference to the pages
        this.mPages = pages;

        // storing a reference to adapter mode
        this.mIsSinglePage = !isTwoPageSpread;

        // An odd page count is only logged, and construction goes on.
        if (mPages.size()%2!=0) {
            Log.e(TAG, " [DRP]        [ODD number of pages to spread adapter] ");
        }

        mScaleWidth = (int) mContext.getResources().getDimension(R.dimen.spread_2c_pane_width);
        // The pane's width-to-height ratio is kept as a fallback aspect for when the first page's
        // own aspect can't be read.
        mFixedAspect = mScaleWidth/ mContext.getResources().getDimension(R.dimen.spread_2c_pane_height);

        mScreenWidth = ReaderCommonUIUtils.getRealScreenWidth();

        int numOfColumns;
        if(mContext.getOrientation()==Configuration.ORIENTATION_PORTRAIT)
            numOfColumns = 4;
        else
            numOfColumns = 6; //(LANDSCAPE mode.)
        // Each column gets an equal share of the screen width minus 80 px. For example, 1280 px in
        // portrait gives (1280 - 80) / 4 = 300.
        mScaleWidth = (mScreenWidth-80)/numOfColumns;

        // In case Spread Adapter has one-column...
        if(mIsSinglePage){
            // A single page takes the width of a whole two-page spread.
            mScaleWidth = mScaleWidth * 2;
        }

        // store a reference to the drawable for the left decoration of spreads
        mSpreadLeftDrawable = context.getResources().getDrawable(R.drawable.spread_left);

        // store a reference to the drawable for the right decoration of spreads
        mSpreadRightDrawable = context.getResources().getDrawable(R.drawable.spread_right);

    }

    @Override
    public int getCount() {
        // A null page list counts as empty. In spread mode the count rounds up, so 7 pages give 4
        // spreads.
        if (mPages == null) {
            return 0;
        }

        // the number of spreads is half the number of pages
        return mIsSinglePage ? mPages.size() : (int) Math.ceil(mPages.size()/2f);
    }

    @Override
    public Object getItem(int position) {
        // Returns the first (left) page of the spread at this position.
        return mPages.get(positionToPage(position));
    }

    @Override
    public long getItemId(int position) {
        // The id is the index of the position's first page, so it is unique per position.
        return positionToPage(position);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View v;
        ViewHolder holder;

        // Inflate the appropriate spread views here
        if (convertView == null) {
            // The ViewHolder stored as the tag is what findViewAtPosition reads back.
            v = View.inflate(mContext, R.layout.spread_view, null);

            holder = new ViewHolder();

            holder.leftImage = (ImageView) v.findViewById(R.id.leftimage);
            holder.rightImage = (ImageView) v.findViewById(R.id.rightimage);

            holder.leftNumber = (TextView) v.findViewById(R.id.lefttext);
            holder.rightNumber = (TextView) v.findViewById(R.id.righttext);

            holder.view = v.findViewById(R.id.spread);

            // Each ImageView gets its own TocDrawable once. Later bindings cast getDrawable() to
            // TocDrawable, so this drawable must not be replaced.
            holder.leftImage.setImageDrawable(new TocDrawable());
            holder.rightImage.setImageDrawable(new TocDrawable());

            v.setTag(holder);
        } else {

            v = convertView;

            // grab the existing ViewHolder object
            holder = (ViewHolder) v.getTag();
        }

        // Page numbers shown below the thumbnails depend on the reading direction.
        Meta.ReadingDirection readingDirection = mContext.getReadingDirection();
        boolean rightToLeft = (readingDirection == Meta.ReadingDirection.rightToLeft);

        // fetch the Pages at the appropriate positions (remember 1 spread = two pages)
        int leftPageNumber = positionToPage(position);
        int rightPageNumber = leftPageNumber + 1;

        Page leftPage = mPages.get(leftPageNumber);
        int leftNumber = leftPage.getPageNumber();
        String leftPageThumbnail = leftPage.getThumbnail();

        // In single-page mode, or for a last spread holding one page, there is no right page. Its
        // number is -1, so the right image is hidden below.
        Page rightPage = (mIsSinglePage || rightPageNumber >= mPages.size()) ? null : mPages.get(rightPageNumber);
        String rightPageThumbnail = rightPage == null ? null : rightPage.getThumbnail();
        int rightNumber = rightPage == null ? -1 : rightPage.getPageNumber();

        String leftThumbnail = leftPageThumbnail;
        String rightThumbnail = rightPageThumbnail;
        int leftPageNo = leftNumber;
        int rightPageNo = rightNumber;

        // Width is recomputed from the current screen width and orientation on every bind.
        mScreenWidth = ReaderCommonUIUtils.getRealScreenWidth();
        int numOfColumns;
        if(mContext.getOrientation()==Configuration.ORIENTATION_PORTRAIT)
            numOfColumns = 4;
        else
            numOfColumns = 6; //(LANDSCAPE mode.)
        mScaleWidth = (mScreenWidth-80)/numOfColumns;
        // As in the constructor, a single page takes the width of a whole two-page spread.
        if(mIsSinglePage){
            mScaleWidth = mScaleWidth * 2;
        }
        // Any failure, such as an empty page list, falls back to the fixed aspect. For example,
        // width 300 with aspect 0.75 gives height 400.
        try{
            // use the aspect of the first page as the aspect of all the thumbnails.
            mScaleHeight = (int) (mScaleWidth/mContext.getPages().get(0).getAspect());
        }catch(Exception ex){
            mScaleHeight = (int) (mScaleWidth/mFixedAspect);
        }

        // Initializing the leftImage.
        if(leftPageNo == -1){
            holder.leftImage.setVisibility(View.INVISIBLE);
            holder.leftNumber.setText("");
        }else{
            // Right-to-left books mirror the label: with 20 pages, index 0 is labelled 19 and
            // index 19 is labelled as the cover.
            if(rightToLeft)
                leftPageNo = mContext.getPages().size() - leftPageNo - 1;

            if (leftPageNo == 0) {
                holder.leftNumber.setText(mContext.getString(R.string.cover));
            } else {
                holder.leftNumber.setText(Integer.toString(leftPageNo));
            }

            ((TocDrawable) holder.leftImage.getDrawable()).setPath(leftThumbnail, leftPageNumber, mContext, mScaleWidth, mScaleHeight, mIsSinglePage?null:mSpreadLeftDrawable);
            holder.leftImage.setVisibility(View.VISIBLE);
        }

        // Initializing the rightImage.
        if(rightPageNo == -1){
            holder.rightImage.setVisibility(View.INVISIBLE);
            holder.rightNumber.setText("");
        }else {

            if(rightToLeft)
                rightPageNo = mContext.getPages().size() - rightPageNo - 1;
            if (rightPageNo == 0) {
                holder.rightNumber.setText(mContext.getString(R.string.cover));
            } else {
                holder.rightNumber.setText(Integer.toString(rightPageNo));
            }

            ((TocDrawable) holder.rightImage.getDrawable()).setPath(rightThumbnail, leftPageNumber, mContext, mScaleWidth, mScaleHeight, mSpreadRightDrawable);
            holder.rightImage.setVisibility(View.VISIBLE);
        }

        // Set the page numbers for this position
        holder.page = leftPage.getPageNumber();
        // Records which position this recycled view now shows, so findViewAtPosition can map
        // children back.
        holder.position = position;

        // set layout params for thumbnail Pane
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) holder.leftImage.getLayoutParams();
        params.height = mScaleHeight;
        params.width = mScaleWidth;
        holder.leftImage.setLayoutParams(params);

        // set layout params for thumbnail page number Pane
        RelativeLayout.LayoutParams params1 = (RelativeLayout.LayoutParams) holder.leftNumber.getLayoutParams();
        params1.width = mScaleWidth;
        holder.leftNumber.setLayoutParams(params1);

        if(!mIsSinglePage) {
            // set layout params for thumbnail Pane
            RelativeLayout.LayoutParams params2 = (RelativeLayout.LayoutParams) holder.rightImage.getLayoutParams();
            params2.height = mScaleHeight;
            params2.width = mScaleWidth;
            holder.rightImage.setLayoutParams(params2);

            // set layout params for thumbnail page number Pane
            RelativeLayout.LayoutParams params3 = (RelativeLayout.LayoutParams) holder.rightNumber.getLayoutParams();
            params3.width = mScaleWidth;
            holder.rightNumber.setLayoutParams(params3);
        }

        // The highlight is reapplied on every bind because a recycled view may still carry another
        // position's highlight.
        holder.view.setBackgroundColor(holder.position == mSelectedPosition ? 0xff0AB5F2 : 0);

        return v;
    }

    /**
     * Return the "page number" for a given index. Works in all modes.
     */
    public int positionToPage(int position) {
        // In spread mode, position 3 maps to page index 6.
        if(mIsSinglePage)
            return position;
        else
            return position * 2;
    }

    public boolean showsSpread()
    {
        return !mIsSinglePage;
    }

    public final class ViewHolder {

        public ImageView leftImage, rightImage;
        public TextView leftNumber, rightNumber;
        public int page;
        public int position;
        public View view;

    }

    /**
     * Scans only the children currently laid out and returns null for a position scrolled out of
     * view. Every child must carry a ViewHolder tag.
     */
    public static View findViewAtPosition(AdapterView adapterView, int position) {
        final int visibleChildCount = adapterView.getChildCount();
        for (int i = 0; i < visibleChildCount; i++) {
            View v = adapterView.getChildAt(i);
            ViewHolder holder = (ViewHolder) v.getTag();
            if (holder.position == position) {
                return v;
            }
        }
        return null;
    }

    /**
     * Clears the previous highlight before marking the new view. Passing null only clears it.
     * mSelectedPosition lets getView repaint the highlight after views are recycled.
     */
    public void setSelection(int position, View currentSelection)
    {
        mSelectedPosition = position;

        if (mSelectedSpread != null)
        {
            mSelectedSpread.setBackgroundColor(0);
            mSelectedSpread.setSelected(false);
        }

        mSelectedSpread = currentSelection;

        if (mSelectedSpread != null)
        {
            mSelectedSpread.setBackgroundColor(0xff0AB5F2);
            mSelectedSpread.setSelected(true);
        }
    }
}
