/*
 * Models a tappable region on a page: a rectangle, a source id, and either a target page number or
 * a raw link. The public type and link are resolved lazily. setCfiLink or setWebLink stores the
 * raw link and its kind, and the first getLink or getType call parses it into a final link and
 * type code, which are then kept. Hotspots sort left to right by the x of their rectangle's
 * center.
 */
package com.bn.nook.drpcommon.model;

import android.graphics.PointF;
import android.graphics.RectF;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Hotspot implements Comparable<Hotspot>
{
    private int mIndex;
    private int mPageNum = -1;
    
    private String mLink;
    private String mRawLink;
    private int mType = 4;
    private int mRawType = 4;
    
    private RectF mRect;
    private String mSourceID;
    
    private static final Pattern CFI_TYPE_PATTERN = 
            Pattern.compile("^epubcfi\\(/\\d+/\\d+\\[([^;]*;)?(href=)?(.*)\\]\\)$");
    private static final Pattern PRODUCT_DETAILS_LINK_PATTERN =
            Pattern.compile("(.*)(productdetail_[\\d_]+\\.html)");
    private static final Pattern SHOP_LINK_PATTERN = 
            Pattern.compile("^http://dshop.nook.com/us/detail\\?EAN=([^&]+)(&.+|$)");

    /**
     * Compares center x only, so two hotspots in the same column compare as 0 whatever their y;
     * both must have a rectangle set.
     */
    @Override
    public int compareTo(Hotspot another)
    {
        int ret = 0;
        
        if (this.getCenter().x < another.getCenter().x)
            ret = -1;
        else if (this.getCenter().x > another.getCenter().x)
            ret = 1;
        else
            ret = 0;
        
        return ret;
    }
    
    public int getArticleIndex()  { return mIndex; }
    
    public PointF getCenter() { return new PointF(mRect.centerX(), mRect.centerY()); }
    
    public String getLink()
    {
        makeLinkAndType();
        return mLink;
    }
    
    public int getPageNum() { return mPageNum;}
    
    /**
     * Unlike GVView, this returns the stored rectangle itself, so callers can change it.
     */
    public RectF getRect() { return mRect;}
    
    public String getSourceID() { return mSourceID;}
    
    public int getType()
    {
        makeLinkAndType();
        return mType;
    }
    
    public void setCfiLink(final String link)
    {
        mRawLink = link;
        mRawType = 3;
    }
    
    public void setPageNum(final int page)
    {
        mPageNum = page;
        // Type 0 holds only while no raw link is set; once a link is set, the first getType or
        // getLink call replaces it with a link type.
        mType = 0;
    }
    
    public void setRect(final RectF rect) { mRect = rect;}
    
    public void setSourceID(String sourceID) { mSourceID = sourceID;}
    
    public void setWebLink(final String link)
    {
        mRawLink = link;
        mRawType = 2;
    }
    
    @Override
    public String toString()
    {
        // mLink stays null here until getLink or getType has run makeLinkAndType.
        return " [HotSpot] " + " page " + mPageNum + " link " + mLink + " raw " + mRawLink;
    }
    
    /**
     * Runs only while mLink is null, so a parsed link is worked out once. For example,
     * "epubcfi(/6/4[chap;href=productdetail_12_3.html])" matches the CFI pattern; group 3 is
     * "productdetail_12_3.html", which also matches the product pattern, giving type 7.
     */
    private void makeLinkAndType()
    {
        if (mLink == null && mRawLink != null)
        {
            if (mRawType == 3)
            {
                mType = 3;
                
                Matcher m = CFI_TYPE_PATTERN.matcher(mRawLink);
                
                if (m.find())
                {
                    // link is the third group
                    mLink = m.group(3);
                    
                    // product detail links get their own type
                    Matcher linkMatch = PRODUCT_DETAILS_LINK_PATTERN.matcher(mLink);
                    
                    if (linkMatch.find())
                        mType = 7;
                }
                else
                {
                    // A CFI link that does not parse falls back to type 4 and leaves mLink null.
                    // Resetting mRawType keeps later calls from parsing it again, so getLink
                    // returns null.
                    mType = 4;
                    mRawType = 4;
                }
            }
            
            if (mRawType == 2)
            {
                mType = 2;
                mLink = mRawLink;
                
                Matcher m = SHOP_LINK_PATTERN.matcher(mLink);
                if (m.find()) {
                    mLink = m.group(1);
                    mType = 8;
                }
                // The test is not case sensitive and runs on the current mLink. The cut falls at
                // the first '=', so any '=' inside the embedded url is kept.
                if (mLink.toLowerCase().contains("http://dshop.lorvoro.com/us/video?url=")) {
                    final int lastEqualIndex = mLink.indexOf("=");
                    mLink = mLink.substring(lastEqualIndex+1);
                    mType = 9;
                }
            }
        }
    }
}
