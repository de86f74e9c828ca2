/*
 * Binds page thumbnails for a scrubber list, loading each image through Glide from a file path and
 * resolving each page label on a background handler. The first image to finish loading sets the
 * thumbnail width, which is passed to the BookInformationInterface. After that, every bound view
 * gets that width and the dimension height before its image loads. The interface also chooses
 * between left, right and centered page layouts and receives item clicks.
 */
package com.bn.nook.reader.lib.ui.scrubber;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.bn.nook.app.NookApplication;
import com.lorvoro.app.lib.R;
import com.bn.nook.reader.lib.model.IThumbPage;
import com.bn.nook.reader.lib.util.BackgroundHandler;
import com.bumptech.glide.BitmapRequestBuilder;
import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;

import java.util.List;

public class TocRecyclerAdapter extends RecyclerView.Adapter<TocRecyclerAdapter.ViewHolder> {

    public static class ViewHolder extends RecyclerView.ViewHolder {
        public ImageView mImageView;
        public TextView mTextView;
        public View mRootView;

        public ViewHolder(View view) {
            super(view);
            mRootView = view;
            mImageView = view.findViewById(R.id.spread_page_1);
            mTextView = view.findViewById(R.id.spread_page1_txt);
        }

        public void cleanup() {
            Glide.get(NookApplication.getContext());
            Glide.clear(mImageView);
            mImageView.setImageDrawable(null);
        }
    }

    public interface BookInformationInterface {
        String getPageNumber(int pageNumber);

        boolean isRightToLeft();

        boolean useCover();

        /**
         * @param position is from 0 and includes the cover
         */
        void onItemClick(int position);

        void setThumbWidth(int thumbWidth);
    }

    private BackgroundHandler mHandler;
    private BookInformationInterface mBookInfoInterface;
    private Context mContext;
    private List<IThumbPage> mDataSet;
    private int mHeight = 0;
    /**
     * Reused by each createPath call instead of allocating a new builder.
     */
    private StringBuilder mStringBuilder = new StringBuilder();
    private int mWidth = 0;

    public TocRecyclerAdapter(Context context, List<IThumbPage> dataSet, BookInformationInterface bip) {
        mContext = context;
        mDataSet = dataSet;
        mBookInfoInterface = bip;
        mHandler = new BackgroundHandler(TocRecyclerAdapter.class.getSimpleName());
    }

    /**
     * Returns null for a null list or an out-of-range position. Otherwise it builds a file URI
     * from the page's thumbnail path, falling back to the full image path when the thumbnail is
     * null.
     */
    private String createPath(int position) {
        if (mDataSet == null || position < 0 || position >= mDataSet.size()) {
            return null;
        }

        mStringBuilder.setLength(0);
        mStringBuilder.append("file://");
        if (mDataSet.get(position).getThumbnail() == null) {
            mStringBuilder.append(mDataSet.get(position).getImage());
        } else {
            mStringBuilder.append(mDataSet.get(position).getThumbnail());
        }

        return mStringBuilder.toString();
    }

    public int getItemCount() {
        return mDataSet == null ? 0 : mDataSet.size();
    }

    @Override
    public long getItemId(int position) {
        // Ids are just positions, so an item's id changes if the list is reordered.
        return (long)position;
    }

    // View types: 1 = right page, 2 = left page, 3 = centered page
    public int getItemViewType(int position) {
        if (mBookInfoInterface.useCover()) {
            // The == binds tighter than ^, so this is (even position) XOR right-to-left. For
            // example, position 0 left to right gives true ^ false = true, so 1 (right page), and
            // position 1 gives 2 (left page); right to left swaps the two.
            return position % 2 == 0 ^ mBookInfoInterface.isRightToLeft() ? 1 : 2;
        }
        return 3;
    }

    public void onBindViewHolder(final ViewHolder holder, final int position) {
        // Resolve the page label off the UI thread; it is shown on the TextView
        // and used as content description on both views.
        Message message = mHandler.obtainMessage();
        // The request keeps the holder's views, and they get their text later on the UI thread.
        message.obj = new PageNumberRequest(position, holder.mTextView, holder.mImageView);
        mHandler.sendMessage(message);
        holder.mImageView.setTag(null);
        Glide.get(NookApplication.getContext());
        // Cancels any Glide load still pending on this reused view so an earlier position's image
        // does not land on it.
        Glide.clear(holder.mImageView);
        // Until a thumbnail width is known, a listener records the width of the first bitmap that
        // loads.
        if (mWidth == 0) {
            BitmapRequestBuilder load = NookApplication.getGlideRequestManager().load(createPath(position)).asBitmap();
            load.placeholder(R.drawable.loading_icon);
            load.listener(new RequestListener<String, Bitmap>() {
                // Returning false lets Glide handle the failure in its usual way.
                public boolean onException(Exception e, String str, Target<Bitmap> target, boolean z) {
                    return false;
                }

                public boolean onResourceReady(Bitmap bitmap, String str, Target<Bitmap> target, boolean z, boolean z2) {
                    // Returning true below tells Glide the listener handled the result, so the
                    // bitmap has to be set on the view here.
                    holder.mImageView.setImageBitmap(bitmap);
                    // Only the first loaded bitmap sets the width and notifies the interface;
                    // later ones just show their image.
                    if (TocRecyclerAdapter.this.mWidth != 0) {
                        return true;
                    }
                    TocRecyclerAdapter.this.mWidth = bitmap.getWidth();
                    if (TocRecyclerAdapter.this.mWidth != 0) {
                        TocRecyclerAdapter.this.mBookInfoInterface.setThumbWidth(TocRecyclerAdapter.this.mWidth);
                    }
                    return true;
                }
            });
            load.into(holder.mImageView);
        } else {
            // With the width known, the view is sized up front so the placeholder takes the same
            // space as the thumbnail.
            LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) holder.mImageView.getLayoutParams();
            layoutParams.width = mWidth;
            layoutParams.height = mHeight;
            holder.mImageView.setLayoutParams(layoutParams);
            BitmapRequestBuilder load = NookApplication.getGlideRequestManager().load(createPath(position)).asBitmap();
            load.placeholder(R.drawable.loading_icon);
            load.into(holder.mImageView);
        }
        holder.mRootView.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                // The position is the one captured at bind time and counts from 0 including the
                // cover.
                TocRecyclerAdapter.this.mBookInfoInterface.onItemClick(position);
            }
        });
    }

    public TocRecyclerAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Type 3, or any value other than 1 or 2, uses the centered layout.
        int layoutId = R.layout.toc_page_center;
        if (viewType == 2) {
            layoutId = R.layout.toc_page_left;
        } else if (viewType == 1) {
            layoutId = R.layout.toc_page_right;
        }
        View v = LayoutInflater.from(mContext).inflate(layoutId, parent, false);
        // The height is read again on each view creation, and bind calls use it once a width has
        // been recorded.
        mHeight = mContext.getResources().getDimensionPixelSize(R.dimen.thumbnail_height);
        TocRecyclerAdapter.ViewHolder vh = new TocRecyclerAdapter.ViewHolder(v);
        return vh;
    }

    public void onViewRecycled(TocRecyclerAdapter.ViewHolder holder) {
        // Clears the Glide load and the drawable so a recycled view shows no stale image.
        holder.cleanup();
        super.onViewRecycled(holder);
    }

    public void reload() {
        notifyDataSetChanged();
    }

    private class PageNumberRequest implements BackgroundHandler.Request {
        int position;
        TextView textView;
        ImageView imageView;

        PageNumberRequest(int position, TextView textView, ImageView imageView) {
            this.position = position;
            this.textView = textView;
            this.imageView = imageView;
        }

        @Override
        public void run() {
            // Position 0 is labelled with the cover string; other positions ask the interface for
            // their page number.
            String pageNumberNoPrefixLabel = position > 0
                    ? mBookInfoInterface.getPageNumber(position)
                    : mContext.getResources().getString(R.string.cover);

            // The prefixed label is only used for content descriptions; the TextView shows the
            // label without the prefix.
            String pageNumberLabel = position > 0
                    ? mContext.getResources().getString(R.string.page_num_prefix) + pageNumberNoPrefixLabel
                    : pageNumberNoPrefixLabel;
            ((Activity) mContext).runOnUiThread(() -> {
                textView.setText(pageNumberNoPrefixLabel);
                textView.setContentDescription(pageNumberLabel);
                imageView.setContentDescription(pageNumberLabel);
            });
        }
    }
}
