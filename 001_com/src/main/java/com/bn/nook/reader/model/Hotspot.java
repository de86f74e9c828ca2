package com.bn.nook.reader.model;

import android.graphics.PointF;
import android.graphics.RectF;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Hotspots are ordered by horizontal centre only, so sorting gives left-to-right order, and two
 * hotspots with equal x compare as 0 even at different y.
 */
public class Hotspot implements Comparable<Hotspot> {

  /**
   * Define CFI link type pattern matcher.
   */
  private static final Pattern CFI_TYPE_PATTERN =
      Pattern.compile("^epubcfi\\(/\\d+/\\d+\\[([^;]*;)?(href=)?(.*)\\]\\)$");
  /**
   * Define the product details page link pattern.
   */
  private static final Pattern PRODUCT_DETAILS_LINK_PATTERN =
      Pattern.compile("(.*)(productdetail_[\\d_]+\\.html)");
  /**
   * Shop link pattern.
   */
  private static final Pattern SHOP_LINK_PATTERN =
      Pattern.compile("^http://shop.reader.example/us/detail\\?EAN=([^&]+)(&.+|$)");

  /**
   * Hotspot link types.
   */
  private static final int TYPE_PAGE = 0;
  /**
   * The codes are not contiguous: 1, 5 and 6 are not used in this class.
   */
  private static final int TYPE_WEB_LINK = 2;
  private static final int TYPE_CFI = 3;
  private static final int TYPE_UNKNOWN = 4;
  private static final int TYPE_PRODUCT_DETAILS = 7;
  private static final int TYPE_SHOP_DETAILS = 8;
  private static final int TYPE_SHOP_VIDEO = 9;

  /**
   * Link that was parsed.
   */
  private String mLink;
  /**
   * The page number.
   */
  private int mPageNum;
  /**
   * Raw link from parsing process.
   */
  private String mRawLink;
  /**
   * Type of the raw link.
   */
  private int mRawType;
  /**
   * The rect frame for the hotspot.
   */
  private RectF mRect;
  /**
   * The hotspot SourceId
   */
  private String mSourceID;
  /**
   * Type of hotspot.
   */
  private int mType;

  public Hotspot() {
    mPageNum = -1;
    mRawType = TYPE_UNKNOWN;
    mType = TYPE_UNKNOWN;
  }

  /**
   * Compare this view to another for order
   * positioning.
   * @param other compare to item
   * @return the left to right value to order items.
   */
  @Override
  public int compareTo(Hotspot other) {
    // Both rects must be set, because getCenter throws NullPointerException on a null rect.
    if (getCenter().x < other.getCenter().x) {
      return -1;
    } else if (getCenter().x > other.getCenter().x) {
      return 1;
    }
    return 0;
  }

  /**
   * Get the hotspot center point.
   * @return the hotspot center point.
   */
  public PointF getCenter() {
    return new PointF(mRect.centerX(), mRect.centerY());
  }

  /**
   * Get the link associated with the hotspot.
   * @return the hotspot link
   */
  public String getLink() {
    // The link is derived from the raw link on the first call and then cached.
    makeLinkAndType();
    return mLink;
  }

  /**
   * Get the hotspot page number.
   * @return the hotspot page number.
   */
  public int getPageNum() {
    return mPageNum;
  }

  /**
   * Get the frame rect for the hotspot.
   * @return the hotspot frame rect
   */
  public RectF getRect() {
    return mRect;
  }

  /**
   * Get the hotspot source id (persistent id).
   * @return the persistent hotspot id
   */
  public String getSourceID() {
    return mSourceID;
  }

  /**
   * Get the hotspot link type.
   * @return the hotspot type.
   */
  public int getType() {
    makeLinkAndType();
    return mType;
  }

  /**
   * Set the hotspot CFI link.
   * @param link the hotspot link
   */
  public void setCfiLink(String link) {
    mRawLink = link;
    mRawType = TYPE_CFI;
  }

  /**
   * Set the hotspot page number.
   * @param pageNum the hotspot page number.
   */
  public void setPageNum(int pageNum) {
    // This marks a page link, but makeLinkAndType overrides the type whenever a raw link has been
    // set.
    mPageNum = pageNum;
    mType = TYPE_PAGE;
  }

  /**
   * Set the frame rect for the hotspot.
   * @param rect the hotspot rect
   */
  public void setRect(RectF rect) {
    mRect = rect;
  }

  /**
   * Set the hotspot source id (persistent id).
   * @param SourceID the hotspot source id.
   */
  public void setSourceID(String SourceID) {
    mSourceID = SourceID;
  }

  /**
   * Set the hotspot web link.
   * @param link the hotspot link.
   */
  public void setWebLink(String link) {
    mRawLink = link;
    mRawType = TYPE_WEB_LINK;
  }

  /**
   * Override the default to string method.
   * @return the hotspot string information.
   */
  @Override
  public String toString() {
    StringBuilder hotSpotSb = new StringBuilder();
    hotSpotSb.append(" [HotSpot] ");
    hotSpotSb.append(" page ");
    hotSpotSb.append(mPageNum);
    hotSpotSb.append(" link ");
    hotSpotSb.append(mLink);
    hotSpotSb.append(" raw ");
    hotSpotSb.append(mRawLink);
    return hotSpotSb.toString();
  }

  /**
   * Make the link and type for the hotspot.
   */
  private void makeLinkAndType() {
    // Once mLink is set, later calls to setCfiLink or setWebLink no longer change getLink or
    // getType.
    if (mLink != null) {
      return;
    }
    // With no raw link, the type stays whatever the constructor or setPageNum left.
    if (mRawLink == null) {
      return;
    }

    if (mRawType == TYPE_CFI) {
      mType = TYPE_CFI;
      // For example, epubcfi(/6/4[id;href=page.html]) yields page.html in group 3. The optional
      // prefix up to ';' and the "href=" are dropped.
      Matcher m = CFI_TYPE_PATTERN.matcher(mRawLink);
      if (m.find()) {
        mLink = m.group(3);
        // A target containing a name such as productdetail_12_3.html upgrades the type to product
        // details.
        m = PRODUCT_DETAILS_LINK_PATTERN.matcher(mLink);
        if (m.find()) {
          mType = TYPE_PRODUCT_DETAILS;
        }
      } else {
        // A CFI that does not match leaves mLink null, so getLink returns null. Later calls return
        // early because the raw type is no longer CFI.
        mType = TYPE_UNKNOWN;
        mRawType = TYPE_UNKNOWN;
        return;
      }
    }

    if (mRawType == TYPE_WEB_LINK) {
      mType = TYPE_WEB_LINK;
      mLink = mRawLink;
      Matcher m = SHOP_LINK_PATTERN.matcher(mLink);

      // Shop detail links keep only the EAN value: a query of EAN=123&x=1 gives 123.
      if (m.find()) {
        mLink = m.group(1);
        mType = TYPE_SHOP_DETAILS;
      }
      // This runs after the shop-detail match. The link is cut after its first '=', so the
      // embedded URL is kept whole, including any further '=' it contains.
      if (mLink.toLowerCase().contains("http://shop.reader.example/us/video?url=")) {
        int endLink = mLink.indexOf("=");
        mLink = mLink.substring(endLink + 1);
        mType = TYPE_SHOP_VIDEO;
      }
    }
  }
}
