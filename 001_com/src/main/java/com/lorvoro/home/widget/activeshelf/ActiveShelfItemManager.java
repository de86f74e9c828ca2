/*
 * Keeps one shared list of products for the active-shelf home widget and decides when to reload it
 * from the library database. Each query first runs initIfNeed, which reads the current profile's
 * display settings straight from that profile's HomeSettings preferences XML. Those settings cover
 * which media types to show and how many issues per periodical, and the HomeSettings getters
 * supply them when parsing fails. reQuery then compares the library provider's change count with
 * the count stored at the last load. It reloads through NewAndRecentLoader only when that count
 * moved or a refresh is forced. The cached list and counters are instance state shared by every
 * caller of the singleton.
 */
package com.lorvoro.home.widget.activeshelf;

import android.content.ContentResolver;
import android.content.Context;
import android.os.Binder;

import com.bn.nook.app.NookApplication;
import com.bn.nook.cloud.iface.Log;
import com.bn.nook.model.product.Product;
import com.bn.nook.model.profile.Profile;
import com.bn.nook.util.SystemUtils;
import com.lorvoro.home.widget.NewAndRecentLoader;
import com.lorvoro.home.widget.NookHomeWidgetConverter;
import com.lorvoro.home.widget.ProductViewBitmapUtil;
import com.lorvoro.home.widget.RecentLoader;
import com.lorvoro.home.widget.settings.HomeSettings;
import com.lorvoro.library.common.dao.LibraryDao;
import com.lorvoro.library.common.dao.LibraryItemCursor;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public class ActiveShelfItemManager {

    public static final String TAG = ActiveShelfItemManager.class.getSimpleName();
    /**
     * Replaced by any non-null context passed to getInstance, so later loads use the most recent
     * one.
     */
    private static Context mContext;
    private static ActiveShelfItemManager mManager;
    private HomeSettings mSettings;
    private NookHomeWidgetConverter mConverter;
    private LibraryDao mLibraryDao;
    private ContentResolver mResolver;
    private NewAndRecentLoader mLoader;
    /**
     * List handed back to callers by reQuery; this class only reassigns it, when a reload yields a
     * different sequence of EANs or a refresh is forced.
     */
    private ArrayList<Product> mItems;
    /**
     * These defaults apply until initIfNeed reads the preferences file or HomeSettings, and a key
     * missing from the file leaves its field unchanged.
     */
    private boolean mShowBooks = true;
    private boolean mShowComics = true;
    private boolean mShowKids = true;
    private boolean mShowDocuments = true;
    private boolean mShowRecommend = false;
    private boolean mShowApps = true;
    private boolean mIsLibrarySync = true;
    private int mNewspaperIssues = 1;
    private int mMagazineIssues = 1;
    private int mDownloadsIssues = 1;
    private int mCatalogIssues = 1;
    private long mCurrentProfileId;
    /**
     * Provider change count seen at the last load; reQuery reloads only when the current count
     * differs from it or a refresh is forced.
     */
    private int mDatabaseChangeCount;

    /**
     * Lazily creates the single instance, so the context given to the first call is the one the
     * constructor uses, while later non-null contexts only replace mContext.
     */
    public static ActiveShelfItemManager getInstance(Context context) {
        if (context != null)
            mContext = context;
        if (mManager == null)
            mManager = new ActiveShelfItemManager(context);

        return mManager;
    }

    protected ActiveShelfItemManager(Context context) {
        mItems = new ArrayList<Product>();
        mContext = context;
        initIfNeed();
    }

    /**
     * Passes -1 as the widget id, which the reload itself does not use.
     */
    public ArrayList<Product> reQuery(boolean isForceRefresh) {
        return reQuery(isForceRefresh, -1);
    }

    public ArrayList<Product> reQuery(boolean isForceRefresh, int appWidgetId) {
        ArrayList<Product> newItems = null;
        // The calling identity is cleared so provider queries run as this process rather than as
        // the binder caller, and it is restored before returning.
        final long ident = Binder.clearCallingIdentity();
        // Settings are re-read on every call, so a changed preference takes effect at the next
        // query.
        initIfNeed();
        if (isForceRefresh) {
            ProductViewBitmapUtil.clearCache();
        }
        if (mIsLibrarySync) {
            try {
                // Points the DAO at the current profile before counting changes and loading, so
                // the load is done for that profile.
                if (SystemUtils.isProvisionedDueToSignIn(mContext)) {
                    final Profile.ProfileInfo currentProfileInfo = Profile.getCurrentProfileInfo(mContext.getContentResolver());
                    long newProfileId = currentProfileInfo.id;
                    if (mCurrentProfileId != newProfileId) {
                        mCurrentProfileId = newProfileId;
                    }
                    mLibraryDao.setCurrentProfile(currentProfileInfo.id, currentProfileInfo.getType());
                }
                int changeCount = mLibraryDao.queryProviderChangeCount();
                // Example: stored count 7 and provider now 9 gives a reload and stores 9; provider
                // still at 7 with no force returns the cached list as is.
                if (changeCount != mDatabaseChangeCount || isForceRefresh) {
                    Log.d(TAG, "Database changed, reload, changeCount:" + changeCount);
                    newItems = mLoader.loadRecentOrNewItems(mContext, null,
                                    mShowBooks,
                                    mShowApps,
                                    mShowComics,
                                    mShowKids,
                                    mShowDocuments,
                                    mNewspaperIssues,
                                    mMagazineIssues,
                                    mDownloadsIssues,
                                    mCatalogIssues,
                                    mShowRecommend,
                                    false);
                    mDatabaseChangeCount = changeCount;
                } else {
                    Log.d(TAG, "Database no change, skip load DB.");
                }
            } catch (Exception e) {
                // Any failure, including a database that does not exist yet, leaves newItems null
                // so the current list is kept.
                e.printStackTrace();
                Log.e(TAG, "load recent fail. Db may not be created");
            }
        }

        // If recommend is empty, recommend not be changed
        if (newItems != null && (compareWithCurrentRecommends(newItems) == false || isForceRefresh)) {
            // Adopted only when the loaded list differs in length or in the EAN at some position,
            // or on a forced refresh; an identical reload keeps the old list object.
            mItems = newItems;
        }

        Binder.restoreCallingIdentity(ident);
        // Callers receive the manager's own list object, not a copy.
        return mItems;
    }

    /**
     * Any failure while comparing sizes, such as a null current list, counts as a change.
     */
    private boolean isRecommendSizeChange(ArrayList<Product> newItems) {
        try {
            return newItems.size() != mItems.size();
        } catch (Exception e) {
        }
        return true;
    }

    /**
     * Returns true when items matches mItems position by position on EAN, and false on a length
     * difference, a null product or a null EAN; a null argument counts as unchanged. Example:
     * current [A, B] and new [A, C] returns false at index 1, so reQuery adopts the new list.
     */
    private boolean compareWithCurrentRecommends(ArrayList<Product> items) {
        if (items != null) {
            if (isRecommendSizeChange(items)) {
                Log.d(TAG, "recommends changed");
                return false;
            }
            // Looping to mItems.size() also covers items, because the size check above made both
            // lengths equal.
            for (int i = 0; i < mItems.size(); i++) {
                if (mItems.get(i) == null || mItems.get(i).getEan() == null
                        || items.get(i) == null || items.get(i).getEan() == null) {
                    return false;
                }
                if (items.get(i).getEan().equals(mItems.get(i).getEan()) == false) {
                    Log.d(TAG, "recommends changed");
                    return false;
                }
            }
        }
        Log.d(TAG, "recommends not change");
        return true;
    }

    /**
     * Fallback when the preferences file can't be read or parsed: copies every display setting
     * from the HomeSettings getters, overwriting anything parsed before the failure, and does
     * nothing without settings.
     */
    private void updateValuesByHomeSettings() {
        if (mSettings == null) {
            return;
        }

        mShowBooks = mSettings.shouldShowBooks();
        mShowApps = mSettings.shouldShowApps();
        mShowComics = mSettings.shouldShowComics();
        mShowKids = mSettings.shouldShowKids();
        mShowDocuments = mSettings.shouldShowDocuments();
        mShowRecommend = mSettings.shouldShowRecommendations();
        mNewspaperIssues = mSettings.newspaperIssuesToDisplay();
        mMagazineIssues = mSettings.magazineIssuesToDisplay();
        mCatalogIssues = mSettings.catalogIssuesToDisplay();
        mDownloadsIssues = mSettings.downloadsIssuesToDisplay();
    }

    /**
     * Lazily builds the DAO and resolver from the application context, then rebuilds HomeSettings
     * for the current profile on every call.
     */
    private void initIfNeed() {
        if (mLibraryDao == null) {
            mLibraryDao = new LibraryDao(NookApplication.getContext(), true);
        }
        if (mResolver == null) {
            mResolver = NookApplication.getContext().getContentResolver();
        }

        final Profile.ProfileInfo profileInfo = Profile.getCurrentProfileInfo(mContext.getContentResolver());
        long profileId = profileInfo.getId();
        // When NookApplication.hasFeature(20) is false and the profile id is 0, the method returns
        // before settings are read, the loader is created or items are loaded.
        if (NookApplication.hasFeature(20)
                || profileId != 0) {
            mSettings = new HomeSettings(NookApplication.getContext(), profileId);

            String currentTag = null;
            // Reads this profile's HomeSettings SharedPreferences XML file directly instead of
            // through the settings getters.
            String xmlPluXML = "/data/data/" + NookApplication.getContext().getPackageName()
                    + "/shared_prefs/" + mSettings.getPreferencesFileName() + ".xml";
            FileReader fr = null;

            try {
                File xmlFile = new File(xmlPluXML);
                fr = new FileReader(xmlFile);

                XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
                factory.setNamespaceAware(true);
                XmlPullParser xpp = factory.newPullParser();

                xpp.setInput(fr);
                int eventType = xpp.getEventType();

                while (eventType != XmlPullParser.END_DOCUMENT) {

                    // In the SharedPreferences format the first attribute is the entry's name;
                    // boolean entries carry their value as a second attribute, while string
                    // entries hold it as element text, handled in the TEXT branch below.
                    if (eventType == XmlPullParser.START_TAG &&
                            xpp.getAttributeCount() >= 1) {
                        // currentTag keeps this name until the next start tag with attributes, so
                        // the text events that follow are matched against the same key.
                        currentTag = xpp.getAttributeValue(0);

                        if (xpp.getAttributeCount() >= 2) {
                            if (currentTag.equals("custom_type_books")) {
                                mShowBooks = Boolean.parseBoolean(xpp.getAttributeValue(1));
                            } else if (currentTag.equals("custom_type_apps")) {
                                // The apps flag is forced to false when feature 2 is absent,
                                // whatever the file says.
                                mShowApps = NookApplication.hasFeature(2) ?
                                        Boolean.parseBoolean(xpp.getAttributeValue(1)) : false;
                            } else if (currentTag.equals("show_comics")) {
                                mShowComics = Boolean.parseBoolean(xpp.getAttributeValue(1));
                            } else if (currentTag.equals("show_kids")) {
                                mShowKids = Boolean.parseBoolean(xpp.getAttributeValue(1));
                            } else if (currentTag.equals("custom_type_myfiles")) {
                                mShowDocuments = Boolean.parseBoolean(xpp.getAttributeValue(1));
                            } else if (currentTag.equals("show_recommendations")) {
                                mShowRecommend = Boolean.parseBoolean(xpp.getAttributeValue(1));
                            }
                        }
                    } else if (eventType == XmlPullParser.TEXT && currentTag != null) {
                        // A NumberFormatException from converting the text is ignored, so the
                        // previous issue count is kept.
                        try {
                            if (currentTag.equals("issues_news")) {
                                mNewspaperIssues = mSettings.getIssuesToDisplayValue(xpp.getText());
                            } else if (currentTag.equals("issues_mags")) {
                                mMagazineIssues = mSettings.getIssuesToDisplayValue(xpp.getText());
                            } else if (currentTag.equals("issues_cats")) {
                                mCatalogIssues = mSettings.getIssuesToDisplayValue(xpp.getText());
                            } else if (currentTag.equals("downloads")) {
                                mDownloadsIssues = mSettings.getIssuesToDisplayValue(xpp.getText());
                            }
                        } catch (NumberFormatException ex) {
                        }
                    }

                    // Next event per loop
                    eventType = xpp.next();
                }
            } catch (FileNotFoundException e) {
                // A missing file or any parse or read error falls back to the HomeSettings
                // getters.
                updateValuesByHomeSettings();
            } catch (XmlPullParserException e) {
                updateValuesByHomeSettings();
            } catch (IOException e) {
                updateValuesByHomeSettings();
            } catch (Exception e) {
                updateValuesByHomeSettings();
            } finally {
                try {
                    // fr is null when the file could not be opened, and the resulting exception is
                    // swallowed like any close failure.
                    fr.close();
                } catch (Exception e) {
                }
            }
        } else {
            return;
        }

        // Created once and reused by reQuery and loadItems.
        if (mLoader == null) {
            mLoader = new NewAndRecentLoader(mContext, mLibraryDao, mResolver);
        }

        // The initial load happens only while the list is empty, so repeated calls don't reload
        // here.
        if (mItems == null || mItems.size() == 0) {
            loadItems();
        }
        if (mItems != null && mItems.size() > 0) {
            mIsLibrarySync = true;
        }
    }

    /**
     * Loads the list and then records the provider change count, so the next reQuery skips the
     * reload unless the database changes; a failure in the load leaves both unchanged.
     */
    private void loadItems() {
        try {
            mItems = mLoader.loadRecentOrNewItems(mContext, null,
                            mShowBooks,
                            mShowApps,
                            mShowComics,
                            mShowKids,
                            mShowDocuments,
                            mNewspaperIssues,
                            mMagazineIssues,
                            mDownloadsIssues,
                            mCatalogIssues,
                            mShowRecommend,
                            false);
            mDatabaseChangeCount = mLibraryDao.queryProviderChangeCount();
            Log.d(TAG, "First time load db, DB change count:" + mDatabaseChangeCount);
        } catch(Exception e) {
            e.printStackTrace();
            Log.e(TAG, "load recent fail. Db may not be created");
        }
    }

    public LibraryDao getLibraryDao() {
        return mLibraryDao;
    }

    /**
     * Returns recently purchased products marked to show on home, without stacks, from at most 500
     * DAO rows, trimmed to 15. It uses the DAO built by the constructor and neither re-reads
     * settings nor touches the cached list.
     */
    public List<Product> queryRecentPurchase() {
        Binder.clearCallingIdentity();
        LibraryItemCursor items = mLibraryDao.query(
                LibraryDao.DaoMediaType.PRODUCTS, LibraryDao.DaoSortType.RECENT_PURCHASED,
                LibraryDao.DaoQueryType.WITHOUT_STACKS, 500,
                new LibraryDao.ExtraFilter[]{LibraryDao.HomeItemsExtraFilter.IS_SHOW_ON_HOME});
        if (mConverter == null) {
            mConverter = new NookHomeWidgetConverter(mContext);
        }
        List<Product> products = mConverter.convert(items);
        // Drops products from the end until fewer than 16 remain; example: 20 converted products
        // return 15, while 10 return all 10.
        while (products.size() >= 16) {
            products.remove(products.size() - 1);
        }
        return products;
    }

    /**
     * Builds a fresh RecentLoader capped at maxItemCount on each call, using the settings just
     * re-read by initIfNeed; the result goes straight to the caller and is neither stored in
     * mItems nor checked against the change count.
     */
    public ArrayList<Product> queryRecentRead(int maxItemCount) {
        final long ident = Binder.clearCallingIdentity();
        initIfNeed();
        RecentLoader loader = new RecentLoader(mContext, mLibraryDao, mResolver);
        loader.setMaxItemCount(maxItemCount);

        ArrayList<Product> items = loader.loadRecentOrNewItems(mContext, null,
                        mShowBooks,
                        mShowApps,
                        mShowComics,
                        mShowKids,
                        mShowDocuments,
                        mNewspaperIssues,
                        mMagazineIssues,
                        mDownloadsIssues,
                        mCatalogIssues,
                        mShowRecommend,
                        false);
        Binder.restoreCallingIdentity(ident);
        return items;
    }

}
