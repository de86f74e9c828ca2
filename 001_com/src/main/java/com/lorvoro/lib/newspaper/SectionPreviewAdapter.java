/*
 * Feeds a grid with article cells, where the first article fills a full-width large cell.
 * Positions 1 to numColumns-1 are hidden filler views that complete the first row, so each later
 * position p shows article p - numColumns + 1. Thumbnails are loaded through ImageHelper from the
 * archive path and cleared when views are recycled. setData swaps in new articles and sets the
 * large cell's height by whether the first article has a thumbnail; getView then applies that
 * height and the grid's width through layout params shared with the large cell view.
 */
package com.lorvoro.lib.newspaper;

import android.app.Activity;
import android.content.res.Resources;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.lorvoro.app.lib.R;
import com.lorvoro.lib.newspaper.PublicationData.Article;

import java.util.ArrayList;
import java.util.List;

public class SectionPreviewAdapter extends BaseAdapter implements AbsListView.RecyclerListener {
    private List<Article> mList;
    private LayoutInflater mInflater;
    private ImageHelper mImageHelper;
    private String mEpubPath;
    private int mNumColumns;
    private int mStandardCellHeight;
    private int mStandardCellImageHeight;
    private int mStandardCellImageWidth;
    private int mSingleCellHeight;
    private int mSingleCellImageHeight;
    private int mSingleCellImageWidth;
    private int mSingleCellWithThumbnailHeight;
    private int mSingleCellNoThumbnailHeight;
    private AbsListView.LayoutParams mSingleCellParams;
    private View mSingleCellView;

    /**
     * Dimensions are read from resources in pixels and truncated to int; the large cell starts at
     * its with-thumbnail height until setData decides otherwise.
     */
    public SectionPreviewAdapter(Activity activity, int numColumns, String epubPath){
        mInflater = LayoutInflater.from(activity);
        mList = new ArrayList<Article>();
        ImageCache imageCache = ImageCache.findOrCreateImageCache(activity);
        mImageHelper = new ImageHelper(activity, imageCache);
        mNumColumns = numColumns;
        setEpubPath(epubPath);
        Resources res = activity.getResources();
        mStandardCellHeight = (int) res.getDimension(R.dimen.section_standard_gridcell_height);
        mSingleCellWithThumbnailHeight = (int) res.getDimension(R.dimen.section_large_gridcell_height);
        mSingleCellNoThumbnailHeight = (int) res.getDimension(R.dimen.section_large_gridcell_no_image_height);
        mStandardCellImageHeight = (int) res.getDimension(R.dimen.section_standard_gridcell_image_height);
        mStandardCellImageWidth = (int) res.getDimension(R.dimen.section_standard_gridcell_image_width);
        mSingleCellImageHeight = (int) res.getDimension(R.dimen.section_large_gridcell_image_height);
        mSingleCellImageWidth = (int) res.getDimension(R.dimen.section_large_gridcell_image_width);
        mSingleCellHeight = mSingleCellWithThumbnailHeight;
        mSingleCellParams = new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, mSingleCellHeight);
    }

    /**
     * Adds numColumns - 1 filler positions after the first article. For 5 articles and 3 columns
     * that gives 7 positions: 0 is the large cell, 1 and 2 are fillers, and 3 to 6 show articles 1
     * to 4. An empty list gives no positions at all, not even fillers.
     */
    @Override
    public int getCount() {
        int size = mList.size();
        if (size == 0)
            return 0;
        else
            return size + mNumColumns - 1;
    }    

    public ImageHelper getImageHelper() {
        return mImageHelper;
    }

    @Override
    public Object getItem(int position) {
        // Filler positions have no article and return null; with 3 columns, position 3 maps to 3 -
        // 3 + 1, which is article 1.
        if (position == 0) {
            return mList.get(0);
        } else if (position < mNumColumns) {
            return null;
        } else {
            return mList.get(position - mNumColumns + 1);
        }
    }

    /*
     * return 0 for normal article
     *        1 for 1st article
     *        2 for the blank fill article
     * 
     * @see android.widget.BaseAdapter#getItemViewType(int)
     */
    @Override
    public int getItemViewType(int position) {
        if (position == 0) {
            return 1;
        } else if (position < mNumColumns) {
            return 2;
        } else {
            return 0;
        }
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    /**
     * Must cover all three type values that getItemViewType returns.
     */
    @Override
    public int getViewTypeCount() {
        return 3;
    }

    /**
     * Caches a cell's child views in its tag. landscape is true when the layout contains a view
     * with the landscape id, which keeps the summary visible beside the image.
     */
    private class ViewHolder {
        TextView headline;
        TextView byline;
        TextView summary;
        TextView imageCredit;
        boolean landscape;
        ImageView image;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View v = convertView;
         ViewHolder holder;
         int viewType = getItemViewType(position);
         
        // The shared large-cell params take the parent's current pixel width on every call, so the
        // first cell spans the whole grid rather than a single column.
        mSingleCellParams.width = parent.getWidth();
        
        if (convertView == null) {

            // A filler is a new zero-width view, set to GONE, with the large cell's height.
            // Building one also reapplies the shared params to the large cell so the width just
            // set reaches it.
            if (viewType == 2) {
                View fillerView = new View(mInflater.getContext());
                fillerView.setLayoutParams(new AbsListView.LayoutParams(0, mSingleCellHeight));
                fillerView.setVisibility(View.GONE);
                if (mSingleCellView != null)
                    mSingleCellView.setLayoutParams(mSingleCellParams);
                
                return fillerView;
            } else if (viewType == 0) {
                v = mInflater.inflate(R.layout.section_gridcell_standard, null);
                v.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, mStandardCellHeight));
            } else if (viewType == 1) {
                // The large cell uses the shared params object and is kept in mSingleCellView so
                // that fillers can reapply those params.
                v = mInflater.inflate(R.layout.section_gridcell_large, null);
                v.setLayoutParams(mSingleCellParams);
                mSingleCellView = v;
            }

            holder = new ViewHolder();
            holder.headline = (TextView) v.findViewById(R.id.title);
            holder.byline = (TextView) v.findViewById(R.id.author);
            holder.image = (ImageView) v.findViewById(R.id.image);
            holder.summary = (TextView) v.findViewById(R.id.summary);
            holder.imageCredit = (TextView) v.findViewById(R.id.image_credit);
            if (v.findViewById(R.id.landscape) != null) {
                holder.landscape = true;
            }
            v.setTag(holder);
        } else {
            // A recycled filler only refreshes its height, because setData may have changed the
            // large cell height.
            if (viewType == 2) {
                ViewGroup.LayoutParams param = convertView.getLayoutParams();
                param.height = mSingleCellHeight;
                convertView.setLayoutParams(param);            
                return convertView;
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
        }
        
        // Reapplied on each bind because setData can replace the shared params object.
        if(viewType == 1)
            v.setLayoutParams(mSingleCellParams);

        // Types 0 and 1 always map to an article here, because fillers returned earlier.
        Article article = (Article) getItem(position);
        holder.headline.setText(article.headline);
        holder.byline.setText(article.byline);
        holder.summary.setText(article.summary);
       
        
        // INVISIBLE rather than GONE keeps the byline's space in the layout.
        if (TextUtils.isEmpty(article.byline)) {
            holder.byline.setVisibility(View.INVISIBLE);
        } else {
            holder.byline.setVisibility(View.VISIBLE);
        }        
        
        // Without a thumbnail, the image and credit are hidden and the summary is shown; with one,
        // the summary is hidden unless the layout is landscape.
        if (TextUtils.isEmpty(article.thumbnail)) {
            holder.image.setVisibility(View.GONE);
            if (holder.imageCredit != null) {
            	holder.imageCredit.setVisibility(View.GONE);
            }
            holder.summary.setVisibility(View.VISIBLE);
        } else {
            holder.image.setVisibility(View.VISIBLE);
            if (!holder.landscape){
                holder.summary.setVisibility(View.GONE);
            }
            
            if (viewType == 1) //large cell 1st article with possible summary view
                mImageHelper.loadBitmap(mEpubPath, article.thumbnail, holder.image, false, mSingleCellImageWidth, mSingleCellImageHeight);
            else
                mImageHelper.loadBitmap(mEpubPath, article.thumbnail, holder.image, false, mStandardCellImageWidth, mStandardCellImageHeight);
            
            
            // Layouts without a credit view skip this step, and an empty credit hides the view.
            if (holder.imageCredit != null){
                if (TextUtils.isEmpty(article.image_credit)){
                    holder.imageCredit.setVisibility(View.GONE);
                } else{
                    holder.imageCredit.setVisibility(View.VISIBLE);
                    holder.imageCredit.setText(article.image_credit);
                }
            }            
        }
        return v;
    }

    /**
     * Clears the image when a cell moves to the scrap heap, so recycled cells drop their bitmap;
     * filler views carry no holder and are skipped.
     */
    @Override
    public void onMovedToScrapHeap(View view) {
        ViewHolder holder = (ViewHolder)view.getTag();
        if(holder != null)
            holder.image.setImageDrawable(null);
    }

    /**
     * Copies the given articles into the adapter's own list, and a null list just clears it. When
     * the first article has a thumbnail, a new params object is made at the with-thumbnail height;
     * otherwise the no-thumbnail height is written into the current params object. An empty list
     * leaves the height unchanged.
     */
    public void setData(List<Article> art){
        mList.clear();
        if(art != null)
            mList.addAll(art);
        notifyDataSetChanged();
        if(mList.size() > 0){
            if (TextUtils.isEmpty(mList.get(0).thumbnail)) {
                mSingleCellHeight = mSingleCellNoThumbnailHeight;
            } else {
                mSingleCellHeight = mSingleCellWithThumbnailHeight;
                mSingleCellParams = new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, mSingleCellHeight);
            }
            mSingleCellParams.height = mSingleCellHeight;   
        }        
    }

    /**
     * Sets the archive path that every thumbnail load reads from.
     */
    public void setEpubPath(String path) {
        mEpubPath = path;
    }
}
