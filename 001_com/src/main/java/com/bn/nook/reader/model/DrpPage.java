package com.bn.nook.reader.model;

import android.annotation.SuppressLint;
import android.graphics.BitmapFactory;

import com.bn.nook.reader.lib.model.IThumbPage;
import com.bn.nook.reader.ui.ImageUtils;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

/**
 * Page model holding image and thumbnail paths, hotspots, article links and GV threads. The page
 * number stays -1 until it is set.
 */
@SuppressLint("UseValueOf")
public class DrpPage implements IThumbPage {

  /**
   * Inner class to define article links
   */
  public class ArticleLink {
    private int mIndex;
    private String mLink;

    public ArticleLink(String link) {
      super();
      try {
        if (!link.startsWith("http")) {
          Integer.parseInt(link);
        }
      } catch (NumberFormatException e) {
      }
      // The link is stored unchanged, whether or not it is numeric or starts with http.
      mLink = link;
    }

    /**
     * Get the article index.
     * @return the article index
     */
    public int getIndex() {
      return mIndex;
    }

    /**
     * Get the link id.
     * @return the link id.
     */
    public String getLink() {
      return mLink;
    }

    /**
     * Set the article index.
     * @param index the article index
     */
    public void setIndex(int index) {
      mIndex = index;
    }

    /**
     * Set the link id.
     * @param link the link id.
     */
    public void setLink(String link) {
      mLink = link;
    }
  }
  
  /**
   * Article links section.
   */
  private List<ArticleLink> mArticleLinks = new ArrayList<ArticleLink>(10);
  /**
   * Page GV threads
   */
  private List<List<GVView>> mGVThreads = new ArrayList<List<GVView>>(10);
  /**
   * Page hotspots.
   */
  private List<Hotspot> mHotspots = new ArrayList<Hotspot>(15);
  /**
   * Page ID (source id).
   */
  private String mID;
  /**
   * Page image
   */
  private String mImage;
  /**
   * The page number.
   */
  private int mPageNumber;
  /**
   * Page thumbnail
   */
  private String mThumbnail;

  // ***************************************************************
  // ****************** CONSTRUCTOR SECTION ************************
  // ***************************************************************

  public DrpPage() {
    new Long(System.currentTimeMillis());
    // -1 marks a page whose number has not been set.
    mPageNumber = -1;
  }

  // ***************************************************************
  // ****************** PUBLIC SECTION *****************************
  // ***************************************************************

  /**
   * Add the hot spots for the page.
   * @param hotspot add a page hotspot
   */
  public void addHotspots(Hotspot hotspot) {
    if (mHotspots == null) {
      mHotspots = new LinkedList<Hotspot>();
    }
    mHotspots.add(hotspot);
  }

  /**
   * Get the article links.
   * @return the article links.
   */
  public List<ArticleLink> getArticles() {
    // Returns the stored list itself, which setArticles may have replaced with a caller-owned list
    // or null.
    return mArticleLinks;
  }

  /**
   * Get the page aspect ratio.
   * @return the page aspect ratio (this can be
   *         used to determine if a page is a landscape
   *         page)
   */
  public float getAspect() {
    final BitmapFactory.Options bitmapOptions = ImageUtils.getBitmapOptions(getThumbnail());
    // Float division: a thumbnail 1200 wide and 800 high gives 1.5, so values above 1 mean
    // landscape. A height of 0 gives Infinity or NaN rather than an exception.
    final float aspect = ((float)bitmapOptions.outWidth / (float)bitmapOptions.outHeight);
    return aspect;
  }

  /**
   * Get the page GV list.
   * @return the list containing the page GV
   *         objects.
   */
  public List<List<GVView>> getGVThreads() {
    // Created on demand, so callers always get a non-null list they can add to.
    if (mGVThreads == null) {
      mGVThreads = new LinkedList<List<GVView>>();
    }
    return mGVThreads;
  }

  /**
   * Get the page hotspots (links).
   * @return the list containing the page
   *         hotspots.
   */
  public List<Hotspot> getHotspots() {
    // Same on-demand rule as getGVThreads. Hotspots keep insertion order.
    if (mHotspots == null) {
      mHotspots = new LinkedList<Hotspot>();
    }
    return mHotspots;
  }

  /**
   * Get the page ID (source id).
   * @return the page source id
   */
  public String getID() {
    return mID;
  }

  /**
   * Get the page image file path.
   * @return the page image file path
   */
  @Override
  public String getImage() {
    return mImage;
  }

  /**
   * Get the page number.
   * @return get page number
   */
  public int getPageNumber() {
    return mPageNumber;
  }

  /**
   * Get the page thumbnail file
   * path.
   * @return the page thumbnail path.
   */
  @Override
  public String getThumbnail() {
    return mThumbnail;
  }

  /**
   * Set the article links on this page.
   * @param articles the article links on this page
   */
  public void setArticles(List<ArticleLink> articles) {
    // Keeps the caller's list without copying, so later changes to it show through getArticles.
    mArticleLinks = articles;
  }

  /**
   * Set the page id. (source id)
   * @param id the page id (source id)
   */
  public void setID(String id) {
    this.mID = id;
  }

  /**
   * Set the file path for the page image.
   * @param image the page image file path.
   */
  public void setImage(String image) {
    mImage = image;
  }

  /**
   * Set the page number.
   * @param pageNumber the page number.
   */
  public void setPageNumber(int pageNumber) {
    mPageNumber = pageNumber;
  }

  /**
   * Page note text is not stored; this does nothing.
   * @param text the page note text.
   */
  public void setNote(String text) {
  }

  /**
   * Page note time stamps are not stored; this does nothing.
   * @param ts the time stamp.
   */
  public void setNoteTimeStamp(Long ts) {
  }

  /**
   * Set the thumbnail file path.
   * @param thumbnail set the page thumbnail file path
   */
  public void setThumbnail(String thumbnail) {
    mThumbnail = thumbnail;
  }

  /**
   * Override the to string method.
   * @return return the string
   */
  @Override
  public String toString() {
    // Prints only the page number and file paths. Hotspots, links and the id are not included.
    StringBuilder sb = new StringBuilder();
    sb.append(" [PAGE] ");
    sb.append(mPageNumber);
    sb.append(" image " + mImage);
    sb.append(" thumb " + mThumbnail);
    return sb.toString();
  }
}
