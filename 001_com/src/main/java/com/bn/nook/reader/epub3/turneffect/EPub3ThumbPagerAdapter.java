/*
 * Supplies ViewPager items that each show a page thumbnail. instantiateItem wraps a new ImageView
 * in a FrameLayout sized to the screen width and reader content height, then loads the thumbnail
 * through EPub3PagerInterface. Items are mirrored for right-to-left books. A nonzero count gets
 * one extra trailing item for the end of the book, which stays blank. Changing the count rebuilds
 * every item.
 */
package com.bn.nook.reader.epub3.turneffect;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.viewpager.widget.PagerAdapter;

import com.bn.nook.reader.epub3.interfaces.EPub3PagerInterface;
import com.bn.nook.reader.lib.ui.scrubber.BitmapUtils;
import com.bn.nook.reader.lib.util.ReaderCommonUIUtils;

public class EPub3ThumbPagerAdapter extends PagerAdapter {

    private Context mContext;
    private int mTotalCount = 0;
    private EPub3PagerInterface mPagerInterface;
    /**
     * Read only when an item is created, so a change affects later items, not ones already shown.
     */
    private boolean mIsRecordMode;

    public EPub3ThumbPagerAdapter(Context context, EPub3PagerInterface pagerInterface) {
        mContext = context;
        mPagerInterface = pagerInterface;
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        // The key that instantiateItem returns is the root view itself.
        return object == view;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        FrameLayout rootView = new FrameLayout(mContext);
        
        ImageView thumbnailImage = new ImageView(mContext);
        rootView.addView(thumbnailImage);

        setupViewsLayoutParams(rootView, thumbnailImage);
        container.addView(rootView);

        // The end-of-book position gets no thumbnail, leaving an empty image view.
        if (!mPagerInterface.isEndOfBook(position)) {
            setThumbImage(thumbnailImage, position);
        }

        if (mPagerInterface.isRightToLeftBook()) {
            // Rotating 180 degrees about the Y axis mirrors the whole item horizontally.
            rootView.setRotationY(180);
        }

        return rootView;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        if (object instanceof View) {
            container.removeView((View) object);
        }
    }

    // every item is recreated when the data set changes
    @Override
    public int getItemPosition(Object object) {
        // -2 equals PagerAdapter.POSITION_NONE.
        return -2;
    }

    @Override
    public int getCount() {
        // Zero stays zero; otherwise one item is added. So 10 pages give 11 items, and position 10
        // is the end of the book.
        return mTotalCount == 0 ? mTotalCount : (mTotalCount + 1);
    }

    public void updateCount(int count) {
        // Notifying only on a real change avoids a full rebuild, because getItemPosition makes
        // every notify recreate all items.
        if (mTotalCount != count) {
            mTotalCount = count;            
            notifyDataSetChanged();
        }
    }

    public int getRealContentCount() {
        return mTotalCount;
    }

    private void setThumbImage(ImageView thumbImage, int index) {
        // An image view that already has a drawable is left as it is, and a null bitmap leaves the
        // view empty.
        if (thumbImage == null || thumbImage.getDrawable() != null) {
            return;
        }
        Bitmap bitmap = null;
        if (mPagerInterface.needShowTwoPage()) {
            int pageIndex = mPagerInterface.getItemIndexToPageIndex(index);
            String next = null;
            if (pageIndex != 0) {
                next = mPagerInterface.getThumbnailPath(pageIndex+1);
            }
            bitmap = BitmapUtils.loadMultiBitmap(
                    mPagerInterface.getThumbnailPath(pageIndex), next, mPagerInterface.isRightToLeftBook(), index == 0);
        } else {
            bitmap = BitmapUtils.loadBitmap(mPagerInterface.getThumbnailPath(index));
        }

        if (bitmap != null) {
            thumbImage.setImageBitmap(bitmap);
        }
    }

    /**
     * Follows the same loading rule as setThumbImage, including the two-page pairing, but returns
     * the bitmap instead of placing it.
     */
    public Bitmap getThumbnail(int index) {
        Bitmap bitmap = null;
        if (mPagerInterface.needShowTwoPage()) {
            int pageIndex = mPagerInterface.getItemIndexToPageIndex(index);
            String next = null;
            if (pageIndex != 0) {
                next = mPagerInterface.getThumbnailPath(pageIndex+1);
            }
            bitmap = BitmapUtils.loadMultiBitmap(
                    mPagerInterface.getThumbnailPath(pageIndex), next, mPagerInterface.isRightToLeftBook(), index == 0);
        } else {
            bitmap = BitmapUtils.loadBitmap(mPagerInterface.getThumbnailPath(index));
        }
        return bitmap;
    }

    private void setupViewsLayoutParams(ViewGroup rootView, ImageView thumbnail) {
        // In record mode neither view gets explicit params.
        if (mIsRecordMode) {
            return;
        }

        FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) thumbnail.getLayoutParams();
        if (layoutParams == null) {
            layoutParams = new FrameLayout.LayoutParams(ReaderCommonUIUtils.getRealScreenWidth(),
                    ReaderCommonUIUtils.getReaderContentHeight());
        } else {
            layoutParams.width = ReaderCommonUIUtils.getRealScreenWidth();
            layoutParams.height = ReaderCommonUIUtils.getReaderContentHeight();
        }

        thumbnail.setLayoutParams(layoutParams);

        // Called from instantiateItem before the root is added to the container, so it has no
        // params yet and new FrameLayout params are created.
        layoutParams = (FrameLayout.LayoutParams) rootView.getLayoutParams();
        if (layoutParams == null) {
            layoutParams = new FrameLayout.LayoutParams(ReaderCommonUIUtils.getRealScreenWidth(),
                    ReaderCommonUIUtils.getReaderContentHeight());
        } else {
            layoutParams.width = ReaderCommonUIUtils.getRealScreenWidth();
            layoutParams.height = ReaderCommonUIUtils.getReaderContentHeight();
        }

        rootView.setLayoutParams(layoutParams);
    }

    public void setIsRecordMode(boolean isRecordMode) {
        mIsRecordMode = isRecordMode;
    }
    
}
