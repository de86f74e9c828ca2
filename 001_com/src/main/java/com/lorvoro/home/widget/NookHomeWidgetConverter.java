/*
 * Builds the home widget's product list from a locker cursor, using display settings read for the
 * current profile. initIfNeed parses that profile's shared-preferences XML into the mShow* flags
 * and the issue counts, and falls back to HomeSettings getters when reading or parsing fails.
 * convert(Cursor) passes those values to a fresh ParcelableProductFilter, and the three-argument
 * convert drives any Converter: prepare once, then convert per row while canContinue holds.
 * Accepted products are collected by EAN in a LinkedHashMap, so the result follows cursor order.
 * RecommendedItemConverter maps a recommendation cursor with its own column set, and
 * RecentItemsComparator orders products newest first.
 */
package com.lorvoro.home.widget;

import android.content.Context;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.text.TextUtils;

import com.bn.nook.app.NookApplication;
import com.bn.nook.cloud.iface.Log;
import com.bn.nook.model.product.ParcelableProduct;
import com.bn.nook.model.product.Product;
import com.bn.nook.model.product.Products;
import com.bn.nook.model.profile.Profile;
import com.lorvoro.home.widget.settings.HomeSettings;
import com.lorvoro.util.IOUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.TreeSet;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * The default implementation of the product cursor converter.
 */
public class NookHomeWidgetConverter {
    /**
     * Log tag shared by every log call in this class and its nested converters.
     */
    public static final String TAG = NookHomeWidgetConverter.class.getSimpleName();

    /**
     * The cursor converter interface. It is used to filter out non-valid products while
     * converting the cursor. #prepare is called once before the conversion, #convert for each
     * row as long as #canContinue returns true.
     */
    public interface Converter {
        /**
         * Called once before the first row, so stateful converters can reset their counters there.
         */
        void prepare();
        /**
         * Returns null for a row that must be dropped; the driver then stores nothing for that
         * row.
         */
        Product convert(Cursor cursor);
        /**
         * Checked before each row, so returning false stops the loop without reading further rows.
         */
        boolean canContinue();
    }


    public NookHomeWidgetConverter(Context context) {
        // Settings are loaded before mContext is assigned, so initIfNeed must use its argument
        // rather than the field.
        initIfNeed(context);
        mContext = context;
    }

    /**
     * The main convert function.
     *
     * @param cursor the locker cursor; it is closed when done
     * @return the filtered products, in cursor order
     */
    public List<Product> convert(Cursor cursor) {
        // Settings are re-read on every call, so changes the user made since construction take
        // effect on the next conversion.
        initIfNeed(mContext);
        // A new filter is built per call because its counters and per-subscription map only ever
        // grow during one pass; reusing one would carry limits over between calls.
        Converter cursorConverter = new ParcelableProductFilter(mContext, //current context
                null, //all subscriptions
                mShowBooks,
                mShowApps,
                mShowComics,
                mShowKids,
                mShowDocuments,
                true,//exclude downloaded items
                true,//exclude carousel items
                mNewspaperIssues, //recent newspaper
                mMagazineIssues, //recent magazine
                mDownloadsIssues, //recent downloads
                mCatalogIssues, //recent catalog
                Constant.PER_TYPE_ITEMS_LIMIT);//max number

        // LinkedHashMap keeps the first-insertion order of each EAN, and a repeated EAN keeps its
        // original slot. For rows A(ean1), B(ean2), C(ean1), the result is [C, B], with C in A's
        // place.
        LinkedHashMap<String, Product> products = new LinkedHashMap();

        List<Product> resultProducts = new ArrayList<>();
        convert(cursor,cursorConverter, products);

        for (String ean : products.keySet()) {
            resultProducts.add(products.get(ean));
        }

        // The cursor is closed only after the map has been filled; the three-argument convert
        // never closes it itself.
        if (cursor != null) cursor.close();
        return resultProducts;
    }


    /**
     * Convert the cursor and filter the Products
     * @param cursor incoming cursor with locker/recommendation items
     * @param converter the converter to be used.
     * @param output the serves as the result set.
     */
    public void convert(Cursor cursor, Converter converter, LinkedHashMap<String,Product> output) {
        long t = System.currentTimeMillis();

        // On a null cursor the output map is left untouched, so convert(Cursor) returns an empty
        // list.
        if (cursor == null) {
            Log.d(TAG, "null cursor obtained");
            return;
        }
        Log.d(TAG, "found " + cursor.getCount() + " items");

        try {
            // The converter is reset before any row is read, so counters from an earlier pass on
            // the same converter do not count against this one.
            converter.prepare();
            // On an empty cursor moveToFirst leaves the cursor after the last row, so the loop
            // body never runs.
            cursor.moveToFirst();
            // canContinue is asked before each row. Rows after the converter's limit are never
            // converted, so they cannot change its counters.
            while (!cursor.isAfterLast() && converter.canContinue()) {
                Product product = converter.convert(cursor);
                if (product != null) {
                    // Keyed by EAN, so a later row with the same EAN replaces the earlier one.
                    synchronized (output) {
                        // Locking on the map lets several conversions fill one shared output map
                        // at the same time.
                        output.put(product.getEan(), product);
                    }
                }
                cursor.moveToNext();
            }
        }
        catch(Exception e)
        {
            // Any failure ends the pass early, including a missing column reported by
            // getColumnIndexOrThrow. Products already put into output stay there.
            Log.d(TAG, "convert error!");
            e.printStackTrace();
        }
        long t2 = System.currentTimeMillis();
        Log.d(TAG, "convert time: " + (t2 - t) + " size: " + output.size());
    }

    /**
     * Created by initIfNeed for the current profile and read by updateValuesByHomeSettings when
     * the XML cannot be used.
     */
    private HomeSettings mSettings;

    private Context mContext;

    /**
     * The flags start true and the issue counts start at 1; these values remain when initIfNeed
     * returns early or finds no matching entries.
     */
    private boolean mShowBooks = true;
    private boolean mShowComics = true;
    private boolean mShowKids = true;
    private boolean mShowDocuments = true;
    private boolean mShowApps = true;

    private int mNewspaperIssues = 1;
    private int mMagazineIssues = 1;
    private int mDownloadsIssues = 1;
    private int mCatalogIssues = 1;

    private void initIfNeed(Context context) {
        Profile.ProfileInfo currentProfileInfo = Profile
                .getCurrentProfileInfo(context.getContentResolver());
        long profileId = currentProfileInfo.getId();
        // When feature 20 is absent and the profile id is 0, the method returns here and keeps the
        // current field values.
        if (!NookApplication.hasFeature(20)
                && profileId == 0) {
            return;
        }

        mSettings = new HomeSettings(NookApplication.getContext(), profileId);

        FileReader prefsStream = null;
        try {
            // The path is built from the app's data directory and the preferences file name that
            // HomeSettings reports for this profile.
            File data_file= new File("/data/data/"+NookApplication.getContext().getPackageName()+"/shared_prefs/"
                    +mSettings.getPreferencesFileName()+".xml");
           prefsStream = new FileReader(data_file);

            XmlPullParser xmlPullParser;
            XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
            factory.setNamespaceAware(true);
            xmlPullParser = factory.newPullParser();
            xmlPullParser.setInput(prefsStream);

            int eventType;
            eventType = xmlPullParser.getEventType();
            boolean endOfDocument = false;

            String elementType = null;

            // Both the END_DOCUMENT loop test and the flag end the loop; the END_DOCUMENT case can
            // only be reached through the flag path.
            while (!endOfDocument && (eventType != XmlPullParser.END_DOCUMENT)) {
                switch (eventType) {
                    case (XmlPullParser.END_DOCUMENT):
                        endOfDocument = true;
                        break;

                    case XmlPullParser.START_DOCUMENT:
                        break;

                    case (XmlPullParser.START_TAG):
                        if (xmlPullParser.getAttributeCount() >= 1) {
                            // The first attribute is taken as the entry's key, and the second as
                            // its value when present. elementType keeps this key until the next
                            // start tag that has attributes.
                            elementType = xmlPullParser.getAttributeValue(0); // the
                            // attribute
                            // name

                            if (xmlPullParser.getAttributeCount() >= 2) {

                                //mShow Books in Home page
                                if (elementType.equals("custom_type_books")) {
                                    mShowBooks = Boolean.parseBoolean(xmlPullParser.getAttributeValue(1));
                                }

                                // Show Apps in home page
                                else if (elementType.equals("custom_type_apps")) {
                                    // Apps stay hidden when feature 2 is absent, whatever the
                                    // stored value is.
                                    mShowApps = NookApplication.hasFeature(2) &&
                                            Boolean.parseBoolean(xmlPullParser.getAttributeValue(1));
                                }
                                //Show Comics in home page
                                else if (elementType.equals("show_comics")) {
                                    mShowComics = Boolean.parseBoolean(xmlPullParser.getAttributeValue(1));
                                }
                                //Show Kids in home page
                                else if (elementType.equals("show_kids")) {
                                    mShowKids = Boolean.parseBoolean(xmlPullParser.getAttributeValue(1));
                                }
                                //Show mydocument (sideload section) in home page
                                else if (elementType.equals("custom_type_myfiles")) {
                                    mShowDocuments = Boolean.parseBoolean(xmlPullParser.getAttributeValue(1));
                                }

                                // the value is read but not used
                                else if (elementType.equals("show_recommendations")) {
                                    Boolean.parseBoolean(xmlPullParser.getAttributeValue(1));
                                }
                            }
                        }
                        break;

                    // Integer counts are taken from element text under the last key seen.
                    // Whitespace between tags also arrives as TEXT under that key.
                    case (XmlPullParser.TEXT):
                        if (elementType != null) {
                            try {
                                if (elementType.equals("issues_news")) {
                                    mNewspaperIssues = Integer.parseInt(xmlPullParser.getText());
                                } else if (elementType.equals("issues_mags")) {
                                    mMagazineIssues = Integer.parseInt(xmlPullParser.getText());
                                } else if (elementType.equals("issues_cats")) {
                                    mCatalogIssues = Integer.parseInt(xmlPullParser.getText());
                                } else if (elementType.equals("downloads")) {
                                    mDownloadsIssues = Integer.parseInt(xmlPullParser.getText());
                                }
                            } catch (NumberFormatException e) {
                                // keep the previous value
                            }
                        }
                        break;
                }
                eventType = xmlPullParser.next();
            }
        } catch (FileNotFoundException e) {
            // need to seed default values when unable to find certain shared preferences xml file.
            updateValuesByHomeSettings();
        } catch (XmlPullParserException e) {
            // need to seed default values when unable to parse xml file correctly
            updateValuesByHomeSettings();
        } catch (IOException e) {
            // need to seed default values when IOException on xml file
            updateValuesByHomeSettings();
        }
        catch (Exception e) {

            updateValuesByHomeSettings();
        } finally {
            try {
                // Errors while closing are ignored; the settings already applied remain.
                prefsStream.close();
            }catch (Exception e){

            }
        }
    }

    private void updateValuesByHomeSettings() {
        // In this class mSettings is assigned before the XML is opened, so this guard only returns
        // when no HomeSettings was created.
        if (mSettings == null)
            return; // nothing to read the values from

        mShowBooks = mSettings.shouldShowBooks();
        mShowApps = mSettings.shouldShowApps();
        mShowComics = mSettings.shouldShowComics();
        mShowKids = mSettings.shouldShowKids();
        mShowDocuments = mSettings.shouldShowDocuments();
        // The result is discarded; only the other nine values are stored.
        mSettings.shouldShowRecommendations();

        mNewspaperIssues = mSettings.newspaperIssuesToDisplay();
        mMagazineIssues = mSettings.magazineIssuesToDisplay();
        mCatalogIssues =  mSettings.catalogIssuesToDisplay();
        mDownloadsIssues = mSettings.downloadsIssuesToDisplay();
    }

    /**
     * This comparator orders products newest first, by the later of their last access date
     * and their date added.
     */
    public static final class RecentItemsComparator implements Comparator<Product> {
        @Override
        public int compare(Product product1, Product product2) {
            // A product whose date getters throw UnsupportedOperationException keeps time 0 and
            // sorts after every product with a positive time.
            long thisTime = 0;
            long anotherTime = 0;
            try{
                // The outer max with 0 clamps negative dates. For last access 100 and added 50 the
                // time is 100; for -1 and -5 it is 0.
                thisTime = Math.max(Math.max(product1.getLastAccessedDate(), product1.getDateAdded()), 0);
            }catch (UnsupportedOperationException e) {}
            try{
                anotherTime = Math.max(Math.max(product2.getLastAccessedDate(), product2.getDateAdded()), 0);
            }catch (UnsupportedOperationException e) {}

            // A larger time sorts first. For times 100 and 80 this returns -1, so the product with
            // time 100 comes first; equal times return 0.
            if (thisTime < anotherTime) {
                return 1;
            } else {
                return thisTime > anotherTime ? -1 : 0;
            }
        }
    }

    /**
     * This converter handles only certain columns in the cursor:
     * 1.mappings._id
     * 2.child_id / issueean
     * 3.title
     * 4.author
     * 5.producttype
     * 6.time_updated
     * 7.publishdate
     * 8.img urls
     */
    public static final class RecommendedItemConverter implements Converter {

        private int mProductTypeColumnIndex;
        private int mEanColumnIndex;
        private int mTitleColumnIndex;
        private int mAuthorColumnIndex;
        private int mCoverImageUrlColumnIndex;
        private int mThumbImageUriColumnIndex;
        private int mDateLastAccessedColumnIndex;
        /**
         * -1 marks the column indexes as not yet looked up. They are resolved from the first row
         * and reused for every later row, so one instance must only be used with cursors of the
         * same column layout.
         */
        private int mIdColumnIndex = -1;
        private int mIssueEanColumnIndex;
        private int mPublicationDateColumnIndex;

        @Override
        public Product convert(Cursor cursor) {
            if (mIdColumnIndex == -1) {
                // getColumnIndexOrThrow throws if a column is absent, which the convert driver
                // catches and turns into an early end of the pass.
                mIdColumnIndex = cursor.getColumnIndexOrThrow("mappings._id");
                mThumbImageUriColumnIndex = cursor.getColumnIndexOrThrow("imgthumburl");
                mCoverImageUrlColumnIndex = cursor.getColumnIndexOrThrow("imgcoverurl");
                mEanColumnIndex = cursor.getColumnIndexOrThrow("child_id");
                mIssueEanColumnIndex = cursor.getColumnIndexOrThrow("issueean");
                mTitleColumnIndex = cursor.getColumnIndexOrThrow("title");
                mAuthorColumnIndex = cursor.getColumnIndexOrThrow("author");
                mDateLastAccessedColumnIndex = cursor.getColumnIndexOrThrow("time_updated");
                mProductTypeColumnIndex = cursor.getColumnIndexOrThrow("producttype");
                mPublicationDateColumnIndex = cursor.getColumnIndexOrThrow("publishdate");
            }

            long id = cursor.getLong(mIdColumnIndex);
            String thumbImageUri = cursor.getString(mThumbImageUriColumnIndex);
            String coverImageUrl = cursor.getString(mCoverImageUrlColumnIndex);

            String title = cursor.getString(mTitleColumnIndex);
            String author = cursor.getString(mAuthorColumnIndex);
            long dateLastAccessed = cursor.getLong(mDateLastAccessedColumnIndex);
            int productType = cursor.getInt(mProductTypeColumnIndex);
            long publicationDate = cursor.getLong(mPublicationDateColumnIndex);

            String issueEan = cursor.getString(mIssueEanColumnIndex);
            // A non-empty issue EAN takes priority. For issueean "" and child_id "X", the EAN is
            // "X"; a null issueean falls back the same way.
            String ean = TextUtils.isEmpty(issueEan) ? cursor.getString(mEanColumnIndex) : issueEan;

            Product p = ProductUtils.buildRecommendation(id, thumbImageUri, coverImageUrl, ean, title, author, dateLastAccessed, productType, publicationDate);

            // Flag the product as a recommendation
            p.setIsRecommendProduct(true);
            // Apps are dropped unless feature 2 is present; every other product is returned.
            return (NookApplication.hasFeature(2) || !p.isApp()) ? p : null;

        }

        @Override
        public boolean canContinue() {
            // There is no row limit, so every row of the cursor is converted.
            return true;
        }

        @Override
        public void prepare() {
        }
    }

    /**
     * The LockerItemsConverter converts the locker cursor rows into products, skipping items
     * by type, display settings and per-category and per-subscription limits.
     */
    private static class LockerItemsConverter implements Converter {
        /**
         * Replaced in setupInitialValue by the per-type maximum the caller passes in; it is then
         * copied into every mTotal*Count cap.
         */
        private int PER_CATEGORY_ITME_LIMIT = 15;


        /**
         * This map keeps the currently stored subscriptions with their issues count. It is the issues counter.
         * The <name, issues> pair.
         */
        private HashMap<String, Integer> mSubscriptions = new HashMap();


        private boolean mShowBooks = false;
        private boolean mShowApps = false;
        private boolean mShowComics = false;
        private boolean mShowKids = false;
        private boolean mShowDocuments = false;

        /**
         * Counts accepted products only and is compared with mTotalLimit by canContinue.
         */
        private int mCurrentLockerItemsCount = 0;

        /**
         * The constructor passes Integer.MAX_VALUE, so canContinue stays true until that many
         * products have been accepted.
         */
        private int mTotalLimit = 0;

        private int mCurrentBooksCount = 0;
        private int mCurrentAppCount = 0;
        private int mCurrentComicsCount = 0;
        private int mCurrentKidsCount = 0;
        /**
         * One counter is shared by every issue-like branch, including downloads, and is capped by
         * mTotalIssuesCount.
         */
        private int mCurrentIssuesCount = 0;
        private int mCurrentDownloadssCount = 0;
        private int mCurrentDocCount = 0;

        private int mNewspaperIssuesLimit = 0;
        private int mMagazineIssuesLimit = 0;
        private int mDownloadsIssuesLimit = 0;
        private int mCatalogIssuesLimit = 0;
        /**
         * The mTotal*Count fields are caps, not running totals; each holds the same per-type
         * maximum.
         */
        private int mTotalIssuesCount = 0;
        private int mTotalBooksCount = 0;
        private int mTotalAppsCount = 0;
        private int mTotalComicsCount = 0;
        private int mTotalKidsCount = 0;
        private int mTotalDocCount = 0;

        private Context mContext;

        public LockerItemsConverter(Context pCurrentContext,
                                    TreeSet<String> pRequestedSubscription,
                                    boolean showBooks,
                                    boolean showApps,
                                    boolean showComics,
                                    boolean showKids,
                                    boolean showDocuments,
                                    boolean excludeDownloadedItems,
                                    boolean excludeCarouselItems,
                                    int newspaperIssues,
                                    int magazineIssues,
                                    int downloadIssues,
                                    int catalogIssues,
                                    int perTypeMaxNum)
        {
            // The total limit is fixed at Integer.MAX_VALUE here, so only the per-type and
            // per-subscription limits drop products.
            setupInitialValue(pCurrentContext,
                    pRequestedSubscription,
                    showBooks,
                    showApps,
                    showComics,
                    showKids,
                    showDocuments,
                    newspaperIssues,
                    magazineIssues,
                    downloadIssues,
                    catalogIssues,
                    Integer.MAX_VALUE,
                    perTypeMaxNum);
        }

        private void setupInitialValue(Context pCurrentContext,
                                       TreeSet<String> pRequestedSubscription,
                                       boolean showBooks,
                                       boolean showApps,
                                       boolean showComics,
                                       boolean showKids,
                                       boolean showDocuments,
                                       int newspaperIssues,
                                       int magazineIssues,
                                       int downloadIssues,
                                       int catalogIssues,
                                       int totalLimit,
                                       int perTypeMaxNum)
        {
            PER_CATEGORY_ITME_LIMIT = perTypeMaxNum;
            mContext = pCurrentContext;
            mShowBooks = showBooks;
            mShowApps = showApps;
            mShowComics = showComics;
            mShowKids = showKids;
            mShowDocuments = showDocuments;
            mNewspaperIssuesLimit = newspaperIssues;
            mMagazineIssuesLimit = magazineIssues;
            mDownloadsIssuesLimit = downloadIssues;
            mCatalogIssuesLimit = catalogIssues;
            mTotalLimit = totalLimit;
            // Clearing the map restarts every subscription's issue count.
            mSubscriptions.clear();
            mTotalDocCount = mTotalIssuesCount = mTotalKidsCount =
            mTotalComicsCount = mTotalAppsCount = mTotalBooksCount = PER_CATEGORY_ITME_LIMIT;
        }

        private void clearCounter()
        {
            // The comics and kids counters are not reset here; they start at 0 when the object is
            // created.
            mCurrentBooksCount = mCurrentAppCount = 0;
            mCurrentIssuesCount = mCurrentDownloadssCount = mCurrentDocCount = 0;
        }

        @Override
        public void prepare() {
            clearCounter();
        }

        @Override
        public Product convert(Cursor cursor) {
            // Builds the product from the row at the cursor's current position; the driver moves
            // the cursor.
            Product p = Products.newLockerProductFromCursorAtPosition(cursor, cursor.getPosition());
            // shouldBeSkipped changes counters as it runs, so it must be called exactly once per
            // row.
            if (!shouldBeSkipped(p)) {
                mCurrentLockerItemsCount++;
            } else {
                p = null;
            }
            return p;
        }

        @Override
        public boolean canContinue() {
            return mCurrentLockerItemsCount < mTotalLimit;
        }

        /**
         * Determine if the given product has to be skipped.
         * @param pProduct the product to be evaluated.
         * @return true if the products has to be skipped, otherwise false.
         */
        protected boolean shouldBeSkipped(Product pProduct)
        {
            // Validity is checked before any counter is touched, so invalid products never use up
            // a category slot.
            if(!pProduct.isValid()) return true; //remove items which do not have any content.
            if(!pProduct.isLendingOffer()) {
                // remove items which do not have any content.
                if(!IOUtils.doesFileExist(pProduct.getLocalFilePath()) && !pProduct.isDownloadable()) return true;
            }


            boolean skip = false; //include by default

            switch (pProduct.getProductType())
            {
                case 0:
                    // The counter is raised before the check, so with a cap of 15 the 16th
                    // document reaches 16 > 15 and is skipped. Documents are still counted while
                    // hidden.
                    mCurrentDocCount++;
                    skip = mShowDocuments ? (mCurrentDocCount > mTotalDocCount) : true;
                    break;
                case 4:
                    // When apps are hidden, the product is skipped before the app counter moves.
                    if (!mShowApps) {
                        return true;
                    }
                    boolean isApplicationSuppresed = false;
                    PackageManager packageManager = mContext.getPackageManager();
                    String appPackageName = pProduct.getAppPackageName();

                    // Disabled apps are counted too, so they use up app slots even though they are
                    // skipped.
                    mCurrentAppCount++;
                    // getApplicationEnabledSetting throws IllegalArgumentException for a package
                    // that is not installed; that is caught, and the product is then treated as
                    // enabled.
                    try {
                        isApplicationSuppresed = (packageManager
                                                          .getApplicationEnabledSetting(appPackageName) == PackageManager.COMPONENT_ENABLED_STATE_DISABLED);
                    } catch (final Exception e) {
                    }

                    skip = isApplicationSuppresed ? true
                            : (mShowApps ? (mCurrentAppCount > mTotalAppsCount) : true);
                    break;
                case 1:
                    // Type 1 products are counted in one of three groups: comics first, then kids
                    // content by format code, and books for the rest.
                    if(pProduct.isComic())
                    {
                        mCurrentComicsCount++;
                        skip = mShowComics ? (mCurrentComicsCount > mTotalComicsCount) : true;
                    }else{
                        if(Product.isKidsContent(pProduct.getFormatCode())) {
                            mCurrentKidsCount++;
                            skip = mShowKids ? (mCurrentKidsCount > mTotalKidsCount) : true;
                        } else {
                            mCurrentBooksCount++;
                            skip = mShowBooks ? (mCurrentBooksCount > mTotalBooksCount) : true;
                        }

                    }
                    break;
                case 2:
                    // The subscription check runs first and raises that subscription's count. An
                    // issue that passes it can still be dropped by the shared issue cap.
                    skip = shouldSubscriptionBeSkipped(mMagazineIssuesLimit, pProduct.getSubscriptionEan());
                    if (!skip) {
                        mCurrentIssuesCount++;
                        skip = mCurrentIssuesCount > mTotalIssuesCount;
                    }

                    break;
                case 3:
                    skip = shouldSubscriptionBeSkipped(mNewspaperIssuesLimit, pProduct.getSubscriptionEan());
                    if (!skip) {
                        mCurrentIssuesCount++;
                        skip = mCurrentIssuesCount > mTotalIssuesCount;
                    }
                    break;
                case 5:
                case 6:
                    // Types 5 and 6 are always skipped.
                    skip = true;
                    break;
                case 7:
                case 1000:
                    skip = shouldSubscriptionBeSkipped(mCatalogIssuesLimit, pProduct.getSubscriptionEan());
                    if (!skip) {
                        mCurrentIssuesCount++;
                        skip = mCurrentIssuesCount > mTotalIssuesCount;
                    }
                    break;

                case 4096:
                case 4097:
                    // The download counter is checked before it is raised. With a limit of 1, the
                    // first download sees 0 and is kept; the second sees 1 >= 1 and is skipped.
                    skip = (mCurrentDownloadssCount >= mDownloadsIssuesLimit);
                    if (!skip) {
                        mCurrentDownloadssCount++;
                        mCurrentIssuesCount++;
                        skip = mCurrentIssuesCount > mTotalIssuesCount;
                    }

                // The download branch runs on into this empty default, which changes nothing.
                default:
            }

            // Skip sideloaded items when the user hides the documents section
            if (!skip && !mShowDocuments)
                    skip = pProduct.isSideloaded();
            return skip;
        }

        /**
         * Count an issue of the given subscription and check whether the issues limit of that
         * subscription has been reached. A limit of -1 means unlimited, 0 means none.
         * @param maxNumberOfIssuesPerSubscription max number of issues per subscription
         * @param subscriptionName the subscription name.
         * @return true if the limit has been reached, false otherwise.
         */
        private boolean shouldSubscriptionBeSkipped(int maxNumberOfIssuesPerSubscription, String subscriptionName) {
            if (maxNumberOfIssuesPerSubscription == -1) {
                return false;
            }
            if (maxNumberOfIssuesPerSubscription == 0) {
                return true;
            }
            boolean skip = false;
            // An empty or null subscription name is never counted and never skipped by this check.
            if (!TextUtils.isEmpty(subscriptionName)) {
                Integer count = mSubscriptions.get(subscriptionName);
                if (count == null) {
                    mSubscriptions.put(subscriptionName, 1);
                }else {
                    // With a limit of 2, the first issue stores 1, the second raises it to 2, and
                    // the third finds 2 < 2 false and is skipped.
                    if (count < maxNumberOfIssuesPerSubscription) {
                        mSubscriptions.put(subscriptionName, count + 1);
                    } else {
                        skip = true;
                    }
                }
            }
            return skip;
        }
    }

    /**
     * The ParcelableProductFilter filters the results according to the filtering criteria and returns
     * each accepted product as a <code>ParcelableProduct</code>.
     */
    public static class ParcelableProductFilter extends LockerItemsConverter
    {
        public ParcelableProductFilter(Context pCurrentContext,
                                       TreeSet<String> pRequestedSubscription,
                                       boolean showBooks,
                                       boolean showApps,
                                       boolean showComics,
                                       boolean showKids,
                                       boolean showDocuments,
                                       boolean excludeDownloadedItems,
                                       boolean excludeCarouselItems,
                                       int newspaperIssues,
                                       int magazineIssues,
                                       int downloadIssues,
                                       int catalogIssues,
                                       int perTypeMaxNum)
        {
            super(pCurrentContext,
                    pRequestedSubscription,
                    showBooks,
                    showApps,
                    showComics,
                    showKids,
                    showDocuments,
                    excludeDownloadedItems,
                    excludeCarouselItems,
                    newspaperIssues,
                    magazineIssues,
                    downloadIssues,
                    catalogIssues,
                    perTypeMaxNum);
        }

        @Override
        public Product convert(Cursor cursor) {
            Product product = super.convert(cursor);
            // Only accepted products are copied; skipped rows stay null, so the driver drops them.
            return product != null ? ParcelableProduct.copyOf(product) : null;
        }
    }
}
