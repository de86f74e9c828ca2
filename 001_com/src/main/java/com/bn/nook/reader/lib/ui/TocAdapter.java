/*
 * Supplies page thumbnails for the table of contents. Position 0 is the cover, and each later
 * position is the page at that same index in the given list. getItemViewType picks one of five
 * layout kinds from three things: the position's parity, whether it is the last position, and
 * whether a two-page PDF is shown in landscape. getView inflates the matching layout once and
 * reuses it for that type. Each row's image is a TocDrawable that returns an ImgFetcher only when
 * its path changes, and those fetchers are queued on a TaskManager started in the constructor.
 * Page labels come from the reader engine for PDFs and from the position otherwise.
 */
package com.bn.nook.reader.lib.ui;

import android.content.Context;
import android.content.res.Configuration;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.lorvoro.app.lib.R;
import com.bn.nook.reader.lib.model.Book;
import com.bn.nook.reader.lib.model.IThumbPage;
import com.bn.nook.reader.lib.util.ReaderApplication;
import com.bn.nook.reader.lib.util.TaskManager;

import java.util.ArrayList;

public class TocAdapter extends BaseAdapter {
    
    protected Context mContext;
    protected ArrayList<IThumbPage> mThumbPages;
    
    protected StringBuilder mStringBuilder = new StringBuilder();
    
    protected TaskManager mTaskManager;
    
    public TocAdapter(Context context, ArrayList<IThumbPage> currentPages) {
        mContext = context;
        mThumbPages = currentPages;
        
        // ReaderApplication.getActivity() must return an activity when the adapter is built. The
        // manager runs from here on, and every fetcher queued in getView goes to it.
        mTaskManager = new TaskManager(ReaderApplication.getActivity().getApplication());
        mTaskManager.start();
    }

    @Override
    public int getCount() {
        return (mThumbPages == null) ? 0 : mThumbPages.size();
    }

    @Override
    public Object getItem(int position) {
        // The cover gives null here, but createPath still reads list index 0, so the list's first
        // entry holds the cover's image.
        return (position == 0) ? null : mThumbPages.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }
    
    @Override
    public int getItemViewType(int position) {
        // The types are 3 for the cover, 2 for the left-page layout, 1 for the right-page layout,
        // and 4 or 5 for the last page, chosen by parity. For example, outside two-page mode with
        // 6 entries, position 3 is odd and gives 2, and position 5, the last, is odd and gives 4.
        // In two-page PDF landscape the cover shifts the parity: position 3 gives (3-1)%2 = 0 and
        // stays 1, and the last position 5 gives 5.
        int type = 1;
        
        if (position == 0) {
            type = 3;
        } else {
            Book book = Book.getInstance();
            boolean is2pagePDF =  book.is2Page() && book.isPDF() 
                    && ReaderApplication.getActivity().isLandscape();
            
            if (position == mThumbPages.size() - 1) {
                if (is2pagePDF) {
                    type = (((position - 1) % 2) == 0) ? 5 : 4; // NOTE: the cover page occupies one position.
                } else {
                    type = ((position % 2) != 0) ? 4 : 5;
                }
            } else {
                if (is2pagePDF) {
                    if (((position - 1) % 2) != 0) {  // the -1 to count for the cover page at position 0
                        type = 2;
                    }
                } else {
                    if (((position % 2) != 0)) {
                        type = 2;
                    }
                }
            }
        }
        return type;
    }
    
    @Override
    public int getViewTypeCount() {
        // The types run from 1 to 5, and BaseAdapter needs every returned type to be below this
        // count, so 6 covers type 5.
        return 6;
    }
    
    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        View view = convertView;
        
        int type = getItemViewType(position);
        ViewHolder holder;
        
        // A view is built only when none is recycled. Recycling is keyed by getItemViewType, so a
        // reused view already has the right layout, holder and drawable.
        if (view == null) {
            
            Book book = Book.getInstance();
            // Here landscape comes from the resource configuration, while getItemViewType asks the
            // activity. The layouts whose names end in 2 are the ones used for the two-page PDF
            // spread.
            boolean is2pagePDF =  book.is2Page() && book.isPDF() 
                    && (mContext.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE);
            
            if (is2pagePDF) {
                switch (type) {
                case 2:
                    view = View.inflate(mContext, R.layout.toc_page_left2, null);
                    break;
                case 1:
                    view = View.inflate(mContext, R.layout.toc_page_right2, null);
                    break;
                case 3:
                    view = View.inflate(mContext, R.layout.toc_page_first, null);
                    break;
                case 4:
                    view = View.inflate(mContext, R.layout.toc_page_last2, null);
                    break;
                case 5:
                    view = View.inflate(mContext, R.layout.toc_page_last_even2, null);
                    break;
                default:
                    // unsupported view type
                    break;
                }
            } else {
                switch (type) {
                case 2:
                    view = View.inflate(mContext, R.layout.toc_page_left, null);
                    break;
                case 1:
                    view = View.inflate(mContext, R.layout.toc_page_right, null);
                    break;
                case 3:
                    view = View.inflate(mContext, R.layout.toc_page_first, null);
                    break;
                case 4:
                    view = View.inflate(mContext, R.layout.toc_page_last, null);
                    break;
                case 5:
                    view = View.inflate(mContext, R.layout.toc_page_last_even, null);
                    break;
                default:
                    // unsupported view type
                    break;
                }
            }
            
            holder = new ViewHolder();
            holder.mImageView = (ImageView) view.findViewById(R.id.spread_page_1);
            holder.mTextView = (TextView) view.findViewById(R.id.spread_page1_txt);
            
            // Each view gets one drawable for its whole life; later bindings only change its path.
            holder.mImageView.setImageDrawable(new TocDrawable());
            
            view.setTag(holder);
        } else {
            
            holder = (ViewHolder) view.getTag();
        }
        
        String path = createPath(position);
        if (path == null) {
            // don't handle
            view = null;
        } else {
            // A fetcher comes back only when the path differs from the drawable's last one, so
            // rebinding a recycled view to the same page starts no new fetch.
            ImgFetcher fetcher = ((TocDrawable)holder.mImageView.getDrawable()).setPath(path, position);
            if (fetcher != null) {
                mTaskManager.addTask(fetcher);
            }
            String name = mContext.getResources().getString(R.string.cover);
            String contentDescription = mContext.getResources().getString(R.string.page_num_prefix);
            // The cover is labeled with the cover string alone. Other pages add their name after
            // the page prefix in the content description; for example, position 4 of a non-PDF
            // book is labeled 5.
            if (position > 0) {
                name = Book.getInstance().isPDF() 
                        ? ReaderApplication.getReaderEngineInterface().getPageName(position)
                        : String.valueOf(position+1);   // NOTE: the +1 to count for the cover page at position 0
                contentDescription += name;
            } else {
                contentDescription = name;
            }
            holder.mTextView.setText(name);
            holder.mTextView.setContentDescription(contentDescription);
            holder.mImageView.setContentDescription(contentDescription);
        }
        
        return view;
    }

    private static class ViewHolder {
        
        ImageView mImageView;
        TextView mTextView;
    }
    
    /**
     * Prefers the page's thumbnail and falls back to its full image. Returns null for a null list
     * or a position outside 0..size-1. The shared builder is cleared on each call, so calls must
     * not overlap across threads.
     */
    protected String createPath(int position) {
        
        String path = null;
        
        if (mThumbPages != null && (position >= 0) && (position < mThumbPages.size())) {
            mStringBuilder.setLength(0);
            
            if (mThumbPages.get(position).getThumbnail() == null) {
                mStringBuilder.append(mThumbPages.get(position).getImage());
            } else {
                mStringBuilder.append(mThumbPages.get(position).getThumbnail());
            }
            path = mStringBuilder.toString();
        }
        
        return path;
    }

    public interface BookInformationInterface {
      public String getPageNumber(int position);

      public boolean isRightToLeft();
    }
}
