/*
 * Turns a promotion JSON payload into PromoDescription entries sorted by display order, and
 * handles clicks according to each entry's content type. parseJsonObject walks the payload's
 * top-level "data" array. It classifies each element by trying the ContentProperty constants in
 * declaration order, and the matching constant fills the entry's display fields. Each entry keeps
 * both its own element and the whole payload, because LIST and EAN look up cover paths and product
 * details by EAN in the payload's top-level "eans" map. handleClick reads an element back from the
 * intent's "extra_json" string extra and opens a deep link or a product-details screen. The index
 * helpers read entries by position and cycle through the sorted list.
 */
package com.lorvoro.home.widget.discovery;

import android.content.Context;
import android.content.Intent;

import com.bn.nook.cloud.iface.Log;
import com.bn.nook.util.CommonLaunchUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ShopPromotionModel {

    private static final String TAG = ShopPromotionModel.class.getSimpleName();

    /**
     * Cleared at the start of each parse and sorted by display_order at the end. Entries whose
     * type was not recognized stay in the list with a null cpType.
     */
    private ArrayList<PromoDescription> mContentLists = new ArrayList<PromoDescription>();

    /**
     * Fields are package-private and filled in by ContentProperty.parseJsonData. If parsing fails
     * partway, fields set before the failing key keep their values and the rest stay at their
     * defaults.
     */
    public class PromoDescription {
        /**
         * One element of the payload's "data" array. rawJSON holds the whole payload, so lookups
         * in the "eans" map can be made from it.
         */
        JSONObject dataJSON;
        JSONObject rawJSON;
        public ContentProperty cpType;
        String htmlTemplateName;
        String title;
        String description;
        String actionLabel;
        String productTitle;
        String author;
        double rating;
        String backgroundImage;
        /**
         * LIST stores one cover path per EAN, in list order. EAN stores exactly one path. ASSEMBLE
         * leaves this null.
         */
        String[] urls;
        int displayOrder;
        int listCount;
        /**
         * Defaults to true; only a LIST with the "widget_1_item" template clears it.
         */
        boolean cropCover = true;
        /**
         * Boxed, and unboxed by getHasApp. It is set only by setType and stays false when setType
         * fails.
         */
        Boolean hasApp = false;

        public JSONObject getDataJson() {
            return dataJSON;
        }

        public String getTitle() {
            return title;
        }

        public String getDescription() {
            return description;
        }

        public String getActionLabel() {
            return actionLabel;
        }

        public String[] getCoverUrls() {
            return urls;
        }

        public String getProductTitle() {
            return productTitle;
        }

        public String getAuthor() {
            return author;
        }

        public double getRating() {
            return rating;
        }

        public String getBackgroundImage() {
            return backgroundImage;
        }

        public boolean getHasApp() {
            return hasApp;
        }

        public boolean getCropCover() {
            return cropCover;
        }
    }

    class PromotionDescriptionComparator implements Comparator<PromoDescription> {

        @Override
        public int compare(PromoDescription lhs, PromoDescription rhs) {
            // Sorts ascending by displayOrder. An explicit comparison avoids the overflow that
            // subtracting large ints could cause. Collections.sort is stable, so equal orders keep
            // their array order.
            int l = lhs.displayOrder;
            int r = rhs.displayOrder;
            return l < r ? -1 : l == r ? 0 : 1;
        }
    }

   @SuppressWarnings("unused")
    public void parseJsonObject(JSONObject data) throws JSONException {
        try {
            // The list is cleared before reading, so a missing "data" array leaves it empty and
            // the JSONException reaches the caller. A missing "display_order" also propagates; in
            // that case the entries already added stay in the list unsorted.
            mContentLists.clear();
            JSONArray dataJSONArray = data.getJSONArray("data");
            for (int i = 0; i < dataJSONArray.length(); i++) {
                PromoDescription pd = new PromoDescription();
                pd.rawJSON = data;
                pd.dataJSON = dataJSONArray.getJSONObject(i);
                pd.displayOrder = dataJSONArray.getJSONObject(i).getInt("display_order");
                // The first constant whose recognize returns true wins. Each one matches different
                // content_property values, so at most one can match.
                for (ContentProperty cp : ContentProperty.values()) {
                    if (cp.recognize(dataJSONArray.getJSONObject(i))) {
                        pd.cpType = cp;
                        break;
                    }
                }
                if (pd.cpType == null) {
                    Log.i(TAG, "Unrecognized content_property: " + pd.dataJSON);
                } else {
                    // The boolean result is ignored, so an entry that was only partly parsed is
                    // still added.
                    pd.cpType.parseJsonData(pd);
                }
                mContentLists.add(pd);
            }
            Collections.sort(mContentLists, new PromotionDescriptionComparator());
        } catch (JSONException e) {
            throw e;
        }
    }

    public enum ContentProperty {
        LIST {
            @Override
            public boolean recognize(JSONObject dataJSON) {
                try {
                    // Reads "content_property" from the element's nested "data" object. If the key
                    // is missing, a warning is logged and false is returned, so the next constant
                    // is tried.
                    if ("list".equals(dataJSON.getJSONObject("data").getString("content_property"))) {
                        return true;
                    }
                } catch (JSONException e) {
                    Log.w(TAG, "cannot parse: " + e);
                }
                return false;
            }

            @Override
            public void handleClick(Context context, Intent intent, int index) {
                try {
                    // Expects the extra to hold a serialized element of the same shape as
                    // dataJSON. The link comes from data.list.action_url and the title from
                    // data.list.title. A parse failure is logged and nothing is launched.
                    JSONObject dataJSON = new JSONObject(intent.getStringExtra("extra_json"));
                    CommonLaunchUtils.handleDeepLinkFull(
                            context,
                            dataJSON.getJSONObject("data").getJSONObject("list").getString("action_url"),
                            dataJSON.getJSONObject("data").getJSONObject("list").getString("title"),
                            null);
                } catch (JSONException e) {
                    Log.e(TAG, "handleClick failed: " + e);
                    e.printStackTrace();
                }
            }

            @Override
            public boolean parseJsonData(PromoDescription pd) {
                try {
                    pd.htmlTemplateName = pd.dataJSON.getString("html_template_name");

                    // With the single-item template, covers are marked to be shown uncropped.
                    if (pd.htmlTemplateName.equals("widget_1_item")) {
                        pd.cropCover = false;
                    }

                    JSONObject list = pd.dataJSON.getJSONObject("data");
                    pd.title = list.getString("title");
                    pd.description = list.getString("description");
                    pd.actionLabel = list.getString("action_label");
                    // The count is the length of data.list.eans. For example, three EANs give
                    // three slots, each filled from
                    // rawJSON.eans[ean].images.ProductPageBookCover.path.
                    pd.listCount = list.getJSONObject("list").getJSONArray("eans").length();
                    pd.urls = new String[pd.listCount];
                    for (int i = 0; i < pd.listCount; i++) {
                        String ean = list.getJSONObject("list").getJSONArray("eans").getString(i);
                        pd.urls[i] = pd.rawJSON.getJSONObject("eans").getJSONObject(ean).getJSONObject("images")
                                .getJSONObject("ProductPageBookCover").getString("path");

                        // Called once per EAN, each call overwriting hasApp, so the final value
                        // comes from the last EAN that resolves.
                        setType(pd, ean);
                    }
                } catch (JSONException e) {
                    Log.e(TAG, "Parse LIST json object failed: " + e);
                    e.printStackTrace();
                    // After a failure, urls may be partly filled and later slots stay null.
                    return false;
                }
                return true;
            }
        },
        EAN {
            @Override
            public boolean recognize(JSONObject dataJSON) {
                try {
                    if ("ean".equals(dataJSON.getJSONObject("data").getString("content_property"))) {
                        return true;
                    }
                } catch (JSONException e) {
                    Log.w(TAG, "cannot parse: " + e);
                }
                return false;
            }

            @Override
            public void handleClick(Context context, Intent intent, int index) {
                try {
                    String ean = new JSONObject(intent.getStringExtra("extra_json")).getJSONObject("data")
                            .getJSONObject("ean").getString("ean");

                    Intent pdIntent = new Intent();
                    // Opens the product-details action with the EAN as an extra.
                    // FLAG_ACTIVITY_NEW_TASK lets the activity start from a context that is not an
                    // activity.
                    pdIntent.setAction("com.lorvoro.lib.shop.action.show.details");
                    pdIntent.putExtra("product_details_ean", ean);
                    pdIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    context.startActivity(pdIntent);
                } catch (JSONException e) {
                    Log.e(TAG, "handleClick failed: " + e);
                    e.printStackTrace();
                }
            }

            @Override
            public boolean parseJsonData(PromoDescription pd) {
                try {
                    pd.title = pd.dataJSON.getJSONObject("data").getString("title");
                    pd.actionLabel = pd.dataJSON.getJSONObject("data").getString("action_label");
                    pd.urls = new String[1];
                    // A single EAN sits at data.ean.ean. Its cover, title, author and rating all
                    // come from the payload's "eans" map. If rating is missing, the parse fails
                    // before setType runs.
                    String ean = pd.dataJSON.getJSONObject("data").getJSONObject("ean").getString("ean");
                    pd.urls[0] = pd.rawJSON.getJSONObject("eans").getJSONObject(ean).getJSONObject("images")
                            .getJSONObject("ProductPageBookCover").getString("path");
                    pd.productTitle = pd.rawJSON.getJSONObject("eans").getJSONObject(ean).getString("title");
                    pd.author = pd.rawJSON.getJSONObject("eans").getJSONObject(ean).getString("author");
                    pd.rating = pd.rawJSON.getJSONObject("eans").getJSONObject(ean).getDouble("rating");

                    setType(pd, ean);
                } catch (JSONException e) {
                    Log.e(TAG, "Parse EAN json object failed: " + e);
                    return false;
                }
                return true;
            }
        },
        ASSEMBLE {
            @Override
            public boolean recognize(JSONObject dataJSON) {
                try {
                    String value = dataJSON.getJSONObject("data").getString("content_property");
                    // One constant covers five content_property values, since all of them are
                    // handled the same way.
                    return "assemble".equals(value) || "shop".equals(value) || "category".equals(value)
                            || "channels".equals(value) || "search".equals(value);
                } catch (JSONException e) {
                    Log.w(TAG, "cannot parse: " + e);
                }
                return false;
            }

            @Override
            public void handleClick(Context context, Intent intent, int index) {
                try {
                    JSONObject dataJSON = new JSONObject(intent.getStringExtra("extra_json"));
                    // The content_property value is used as the key of the nested object that
                    // holds action_url. For example, "search" reads data.search.action_url. The
                    // title comes from data.title, not from the nested object as in LIST.
                    String cp = dataJSON.getJSONObject("data").getString("content_property");
                    CommonLaunchUtils.handleDeepLinkFull(
                            context,
                            dataJSON.getJSONObject("data").getJSONObject(cp).getString("action_url"),
                            dataJSON.getJSONObject("data").getString("title"),
                            null);
                } catch (JSONException e) {
                    Log.e(TAG, "handleClick failed: " + e);
                    e.printStackTrace();
                }
            }

            @Override
            public boolean parseJsonData(PromoDescription pd) {
                try {
                    pd.title = pd.dataJSON.getJSONObject("data").getString("title");
                    pd.actionLabel = pd.dataJSON.getJSONObject("data").getString("action_label");
                    pd.description = pd.dataJSON.getJSONObject("data").getString("description");
                    // Passing null makes setType read the product type from the element's own data
                    // object. Because this runs before background_image is read, hasApp is set
                    // even when the image key is missing.
                    setType(pd, null);
                    pd.backgroundImage = pd.dataJSON.getJSONObject("data").getString("background_image");
                } catch (JSONException e) {
                    Log.e(TAG, "ASSEMBLE setupWidget failed: " + e);
                    return false;
                }
                return true;
            }
        };

        public abstract boolean recognize(JSONObject dataJSON);

        public abstract boolean parseJsonData(PromoDescription pd);

        public abstract void handleClick(Context context, Intent intent, int index);

        /**
         * With an EAN, reads productType and productSubType from that EAN's entry in the payload's
         * "eans" map; otherwise from the element's "data" object. hasApp becomes true only for
         * "NE" with "N1". If either key is missing, hasApp keeps its previous value.
         */
        protected void setType(PromoDescription pd, String ean) {
            try {
                String overAllProductType = ean == null ?
                        pd.dataJSON.getJSONObject("data").getString("productType") :
                        pd.rawJSON.getJSONObject("eans").getJSONObject(ean).getString("productType");
                String overAllProductSubType = ean == null ?
                        pd.dataJSON.getJSONObject("data").getString("productSubType") :
                        pd.rawJSON.getJSONObject("eans").getJSONObject(ean).getString("productSubType");
                pd.hasApp = overAllProductType.equals("NE")
                        && overAllProductSubType.equals("N1");
            } catch (JSONException e) {
                e.printStackTrace();
                Log.d(TAG, "set Type fail");
            }
        }
    }

    public int getPromotionCount() {
        return mContentLists.size();
    }

    public PromoDescription getPromotionDescription(int i) {
        // Returns null at or past the end of the list. A returned entry may still have a null
        // cpType.
        if (i >= mContentLists.size()) {
            return null;
        }

        return mContentLists.get(i);
    }

    public int getNextPDIndex(int currentIndex) {
        if (mContentLists.isEmpty()) {
            return -1;
        }
        // Wraps around: with three entries, index 2 gives 0. Returns -1 when the list is empty.
        return (currentIndex + 1) % mContentLists.size();
    }
}
