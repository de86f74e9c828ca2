/*
 * Builds a list of two-page rows from thumbnail pages. Row 0 shows only index 1, labelled as the
 * cover, on its right half, and row n shows indices 2n and 2n+1. getView binds a recycled row
 * through a ViewHolder and loads each half's bitmap off the UI thread with runLoadImageTask. It
 * marks each half by whether the recording entry has audio for that page, and setBackground picks
 * the row's frame style. A tap on a half asks the reader interface to open that page and hides
 * mParent, while createPath turns an index into an image path, or null when out of range, which
 * blanks that half.
 */
package com.bn.nook.reader.epub3;

import com.lorvoro.app.lib.R;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.audio.records.AudioRecords;
import com.bn.nook.reader.lib.interfaces.CommonReaderInterface;
import com.bn.nook.reader.lib.model.IThumbPage;
import com.bn.nook.reader.lib.ui.TocAdapter;

import java.util.List;

public class RecordProgressAdapter extends BaseAdapter {

    /**
     * Reused by every createPath call, so a returned path is built fresh each time from the
     * cleared buffer.
     */
    protected StringBuilder mStringBuilder = new StringBuilder();
    protected Context mContext;
    protected List<IThumbPage> mThumbPages;
    /**
     * Queried with containsAudioFile per page index to choose between the checkmark and the
     * empty-circle marker.
     */
    protected AudioRecords.RecordingEntry mProfileRecords;
    protected TocAdapter.BookInformationInterface mBookInfoInterface;
    /**
     * Hidden after a tap has sent the reader to a page.
     */
    protected ViewGroup mParent;

    protected CommonReaderInterface mReaderInterface;

    public RecordProgressAdapter(Context context, List<IThumbPage> thumbPages, AudioRecords.RecordingEntry profileRecords, CommonReaderInterface readerInterface, ViewGroup parent, TocAdapter.BookInformationInterface bookInfoInterface) {
        this.mContext = context;
        this.mThumbPages = thumbPages;
        this.mProfileRecords = profileRecords;
        this.mBookInfoInterface = bookInfoInterface;
        this.mReaderInterface = readerInterface;
        this.mParent = parent;
    }

    @Override
    public Object getItem(int position) {
        // Rows have no backing item objects; getView reads mThumbPages directly by computed index.
        return null;
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public int getCount() {
        if (mThumbPages == null)
            return 0;
        // Ceiling of half the page count: 5 pages give 3 rows, (none,1), (2,3), (4,none); 4 pages
        // give 2 rows; an empty list gives 0 rows.
        return mThumbPages.size() % 2 == 0 ? mThumbPages.size() / 2 : mThumbPages.size() / 2 + 1;
    }

    class ViewHolder {
        LinearLayout mMainParent;
        ImageView mLeftImage;
        TextView mLeftNumber;
        FrameLayout mLeftParent;
        ImageView mLeftChecked;
        ImageView mRightImage;
        TextView mRightNumber;
        FrameLayout mRightParent;
        ImageView mRightChecked;
        /**
         * Row this holder was last bound to; pending image loads compare against it before setting
         * their bitmap.
         */
        int position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder viewHolder;
        boolean hasRecord;
        // Child views are looked up only when a row is inflated and are cached as the tag; a
        // reused view keeps its old content, so every half is reset or overwritten below.
        if (convertView == null) {
            convertView = View.inflate(mContext, R.layout.vtoc_item, null);
            viewHolder = new ViewHolder();
            viewHolder.mMainParent = (LinearLayout) convertView.findViewById(R.id.main_parent);
            viewHolder.mLeftImage = (ImageView) convertView.findViewById(R.id.spread_page_1);
            viewHolder.mLeftNumber = (TextView) convertView.findViewById(R.id.spread_page1_txt);
            viewHolder.mLeftChecked = (ImageView) convertView.findViewById(R.id.has_record);
            viewHolder.mLeftParent = (FrameLayout) convertView.findViewById(R.id.left_parent);

            viewHolder.mRightImage = (ImageView) convertView.findViewById(R.id.spread_page_2);
            viewHolder.mRightNumber = (TextView) convertView.findViewById(R.id.spread_page2_txt);
            viewHolder.mRightChecked = (ImageView) convertView.findViewById(R.id.has_record2);
            viewHolder.mRightParent = (FrameLayout) convertView.findViewById(R.id.right_parent);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }
        viewHolder.position = position;
        // The left half is cleared explicitly because a recycled view may still hold another row's
        // image, number and marker.
        if (position == 0) {
            viewHolder.mLeftImage.setImageDrawable(null);
            viewHolder.mLeftNumber.setText("");
            viewHolder.mLeftChecked.setImageDrawable(null);
            String path = createPath(1);// the first row shows the cover alone on the right side
            runLoadImageTask(viewHolder, viewHolder.mRightImage, path, position);
            String pageNumber = mContext.getResources().getString(R.string.cover);
            viewHolder.mRightNumber.setText(pageNumber);
            hasRecord = mProfileRecords.containsAudioFile(1);
            viewHolder.mRightChecked.setImageResource(hasRecord ? R.drawable.checkmark_avatar : R.drawable.empty_circle_blue);
            setBackground(viewHolder, 0);
        } else {
            // Row n maps to indices 2n and 2n+1, so row 3 shows indices 6 and 7.
            int start = position * 2;
            String path = createPath(start);
            // createPath returns null past the end of the list, and that half is then blanked
            // instead of loaded.
            if (path == null) {
                viewHolder.mLeftImage.setImageDrawable(null);
                viewHolder.mLeftNumber.setText("");
                viewHolder.mLeftChecked.setImageDrawable(null);
            } else {
                runLoadImageTask(viewHolder, viewHolder.mLeftImage, path, position);
                String pageNumber = mBookInfoInterface.getPageNumber(start);
                viewHolder.mLeftNumber.setText(pageNumber);
                hasRecord = mProfileRecords.containsAudioFile(start);
                viewHolder.mLeftChecked.setImageResource(hasRecord ? R.drawable.checkmark_avatar : R.drawable.empty_circle_blue);
            }
            start += 1;
            path = createPath(start);
            if (path == null) {
                viewHolder.mRightImage.setImageDrawable(null);
                viewHolder.mRightNumber.setText("");
                viewHolder.mRightChecked.setImageDrawable(null);
                // Only the left half has content here, so the frame goes around the left parent
                // alone.
                setBackground(viewHolder, 2);
            } else {
                runLoadImageTask(viewHolder, viewHolder.mRightImage, path, position);
                String pageNumber = mBookInfoInterface.getPageNumber(start);
                viewHolder.mRightNumber.setText(pageNumber);
                hasRecord = mProfileRecords.containsAudioFile(start);
                viewHolder.mRightChecked.setImageResource(hasRecord ? R.drawable.checkmark_avatar : R.drawable.empty_circle_blue);
                setBackground(viewHolder, 1);
            }
        }
        convertView.setTag(viewHolder);
        // Captured so the listener, which outlives this call, navigates for the row bound now.
        final int page = position;
        convertView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    // Consuming ACTION_DOWN is what lets this view receive the matching ACTION_UP.
                    case MotionEvent.ACTION_DOWN: {
                        return true;
                    }
                    case MotionEvent.ACTION_UP: {
                        // The tap side picks the half: left goes to index 2n and right to 2n+1.
                        // Row 0's empty left half and a right index past the list end return false
                        // without navigating.
                        if (event.getX() < v.getWidth() / 2) {
                            if (position == 0)
                                return false;
                            mReaderInterface.gotoPage(page * 2, v);
                        } else {
                            if (page * 2 + 1 >= mThumbPages.size())
                                return false;
                            mReaderInterface.gotoPage(page * 2 + 1, v);
                        }
                        // After navigating, control falls through to default and the method
                        // returns false.
                        mParent.setVisibility(View.GONE);
                    }
                    default: {
                    }
                }
                return false;
            }
        });
        // Right-to-left books mirror the row around its vertical axis so the page order reads
        // right to left.
        if (mBookInfoInterface.isRightToLeft())
            convertView.setRotationY(180);
        return convertView;
    }

    /**
     * @param viewHolder
     * @param tag        0:single first 1:mid 2:single last
     */
    @SuppressWarnings("deprecation")
    private void setBackground(ViewHolder viewHolder, int tag) {
        // Style 1 frames the whole row; styles 0 and 2 clear the row background and frame only the
        // half that has content.
        if (tag == 1) {
            viewHolder.mMainParent.setBackgroundResource(R.drawable.bbv_bg);
            viewHolder.mLeftParent.setBackgroundResource(0);
            viewHolder.mLeftParent.setPadding(0, 0, 0, 0);
            viewHolder.mRightParent.setBackgroundResource(0);
            viewHolder.mRightParent.setPadding(0, 0, 0, 0);
        } else if (tag == 0) {
            viewHolder.mMainParent.setBackgroundResource(0);
            viewHolder.mMainParent.setPadding(0, 0, 0, 0);
            viewHolder.mLeftParent.setBackgroundResource(0);
            viewHolder.mLeftParent.setPadding(0, 0, 0, 0);
            viewHolder.mRightParent.setBackgroundResource(R.drawable.bbv_bg);
        } else {
            viewHolder.mMainParent.setBackgroundResource(0);
            viewHolder.mMainParent.setPadding(0, 0, 0, 0);
            viewHolder.mLeftParent.setBackgroundResource(R.drawable.bbv_bg);
            viewHolder.mRightParent.setBackgroundResource(0);
            viewHolder.mRightParent.setPadding(0, 0, 0, 0);
        }
    }

    private void runLoadImageTask(final ViewHolder viewHolder, final ImageView imageView, final String path, final int position) {
        // Cleared first so a recycled view does not keep showing the previous row's bitmap while
        // decoding runs.
        imageView.setImageBitmap(null);
        Void[] noParams = new Void[0];
        new AsyncTask<Void, Void, Bitmap>() {
            @Override
            protected Bitmap doInBackground(Void[] noParams) {
                // Decoding runs on a background thread; decodeFile yields null for an unreadable
                // file, which then leaves the image empty.
                return BitmapFactory.decodeFile(path);
            }

            @Override
            protected void onPostExecute(Bitmap bitmap) {
                super.onPostExecute(bitmap);
                // The holder may have been rebound to another row during decoding, so the bitmap
                // is applied only if it still shows the row that started the task.
                if (viewHolder.position == position)
                    imageView.setImageBitmap(bitmap);
            }
        }.execute(noParams);
    }

    protected String createPath(int page) {
        if (mThumbPages != null && page >= 0 && page < mThumbPages.size()) {
            mStringBuilder.setLength(0);
            // The thumbnail path is used when set; otherwise the full page image path is used.
            if (mThumbPages.get(page).getThumbnail() == null)
                mStringBuilder.append(mThumbPages.get(page).getImage());
            else
                mStringBuilder.append(mThumbPages.get(page).getThumbnail());
            return mStringBuilder.toString();
        }
        return null;
    }

    public void reload() {
        // Makes the list rebind its visible rows so images and record markers reflect the current
        // data.
        notifyDataSetChanged();
    }
}
