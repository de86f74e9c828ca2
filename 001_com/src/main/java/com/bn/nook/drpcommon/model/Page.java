/*
 * Describes one page: its number, id, image and thumbnail paths, a note, its hotspots, its groups
 * of GVView entries and its article links. The lists start empty (article links, GVView groups,
 * hotspots) and are handed out as the live lists, so callers add entries in place. getAspect reads
 * the thumbnail's dimensions through ImageUtils. ArticleLink is an inner class, so each one needs
 * an enclosing Page to be created.
 */
package com.bn.nook.drpcommon.model;

import android.annotation.SuppressLint;
import android.graphics.BitmapFactory;

import com.bn.nook.drpcommon.utils.ImageUtils;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

@SuppressLint("UseValueOf")
public class Page {
    private int mPageNumber;    
    private String mID;         
    
    private String mImage;      
    private String mThumbnail;
    
    private String mNote;
    
    private List<List<GVView>> mGVThreads;    
    private List<Hotspot> mHotspots;
    
    private List<ArticleLink> mArticleLinks;
    
    public Page() {
        mArticleLinks = new ArrayList<ArticleLink>(10);
        mGVThreads = new ArrayList<List<GVView>>(10);
        mHotspots = new ArrayList<Hotspot>(15);
        Long now = new Long(System.currentTimeMillis());//get  current timestamp
        // -1 marks a page whose number has not been set.
        mPageNumber = -1;
    }

    // Add any kind of hotspot to this page
    public void addHotspots(final Hotspot hotspot) {
        if (mHotspots == null) {
            mHotspots = new LinkedList<Hotspot>();
        }
        
        mHotspots.add(hotspot);
    }
    public List<ArticleLink> getArticles() {
        return mArticleLinks;
    }
    
    /**
     * Width over height of the thumbnail as ImageUtils reports it. For example, 600 by 800 gives
     * 0.75. This is float division, so a height of 0 gives Infinity or NaN instead of throwing.
     */
    public float getAspect() {
        BitmapFactory.Options options = ImageUtils.getBitmapOptions(getThumbnail());
        float aspect = (float) options.outWidth / (float) options.outHeight;
        return aspect;
    }
    
    public List<List<GVView>> getGVThreads() {
        if (mGVThreads == null) {
            mGVThreads = new LinkedList<List<GVView>>();
        }
        
        return mGVThreads;
    }
    
    public List<Hotspot> getHotspots() {
        if (mHotspots == null) {
            mHotspots = new LinkedList<Hotspot>();
        }
        
        return mHotspots;
    }
    
    public String getID() { return mID; }
    
    public String getImage() { return mImage; }
    
    public String getNote() { return mNote; }
    
    public int getPageNumber() { return mPageNumber; }
    
    public String getThumbnail() { return mThumbnail; }
    
    /**
     * Replaces the list reference, so a list obtained earlier from getArticles no longer belongs
     * to this page.
     */
    public void setArticles(final List<ArticleLink> articleList) {
        mArticleLinks = articleList;
    }
    
    public void setID(final String ID) { mID = ID; }

    public void setImage(final String image) { mImage = image;}

    public void setNote(final String note) { mNote = note; }
    
    public void setNoteTimeStamp(Long timeStamp) { 
        
    }
    
    public void setPageNumber(final int pageNumber) { mPageNumber = pageNumber; }
    
    public void setThumbnail(final String thumbnail) { mThumbnail = thumbnail; }
    
    @Override
    public String toString() {
        return " [PAGE] " + mPageNumber + " image " + mImage + " thumb " + mThumbnail;
    }
    
    /**
     * Keeps a link string and an index that starts at 0 until setIndex is called.
     */
    public class ArticleLink {
        private String  mLink;
        private int     mIndex;
        
        /**
         * link must be non-null, because startsWith is called on it.
         */
        public ArticleLink(final String link) {
            if (!link.startsWith("http")) {
                try {
                    Integer.parseInt(link);
                } catch (NumberFormatException nfe) {
                }
            }
            
            mLink = link;
        }
        
        public int getIndex() { return mIndex; }
        
        public String getLink() { return mLink; }
        
        public void setIndex(final int index) { mIndex = index; }
        
        public void setLink(final String link) { mLink = link; }
    }
}
