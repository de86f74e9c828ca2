package com.lorvoro.library.common.dao;

import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.MergeCursor;
import android.net.Uri;
import android.os.SystemClock;
import com.bn.nook.cloud.iface.Log;
import com.bn.nook.model.StackCursor;
import com.bn.nook.model.product.SmartProductCursor;
import com.bn.nook.model.profile.Profile;
import com.bn.nook.util.CrashTracker;
import com.bn.nook.util.FormatUtils;
import com.bn.nook.util.SystemUtils;
import com.lorvoro.lib.epdcommon.EpdUtils;
import com.peldavex.provider.PeldaVexProvider.PeldaVexStore$Docs$LibraryItems;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

public class LibraryDao {
    private static final String TAG;
    private static final boolean TRACE;

    private static final HashMap<Uri, String> sContentUriToTableNameMap;
    private static final String[] ENTITLEMENTS_COLUMNS;

    /**
     * Columns selected in the entitlements subquery that is grouped by sideload path or EAN.
     */
    private static final String[] ENTITLEMENTS_MAX_LAST_ACCESSED_DATE_SUBQUERY_COLUMNS;
    private static final String SELECTION_CRITERIA_BOOKS;

    private BroadcastReceiver mProvisionedReceiver;
    /**
     * Listener and receiver callbacks write this as well as the query methods do; volatile makes
     * each write visible to other threads.
     */
    private volatile ProfileInfo mCurrentProfile = null;
    private Profile.ProfileSwitchedListener mProfileListener;
    private boolean mRegisterListener = false;

    private final Context mAppContext;

    private static class ProfileInfo {
        final long id;
        final int type;

        public ProfileInfo(long id, int type) {
            this.id = id;
            this.type = type;
        }

        @Override
        public String toString() {
            return "ProfileInfo{" +
                    "id=" + id +
                    ", type=" + type +
                    '}';
        }
    }

    public interface ExtraFilter {
        String getSelectionCriteria();

        String[] getExtraColumns();

        boolean filtersOnEntitlements();

        boolean excludesSideloadedItems();
    }

    /**
     * @param context              (Using Application context)
     * @param registerProfileChanges If true, listeners are registered that keep the current profile up to date
     */
    public LibraryDao(final Context context, final boolean registerProfileChanges) {
        mAppContext = context.getApplicationContext();
        mRegisterListener = registerProfileChanges;

        if (registerProfileChanges) {
            mProfileListener = new Profile.ProfileSwitchedListener() {
                @Override
                public void profileChanged(long id, int profileType, String uuid) {
                    // A notification for the profile already held is ignored, so the stored type
                    // is kept.
                    if (mCurrentProfile != null && mCurrentProfile.id == id) {
                        return;
                    }
                    Log.d(TAG, "profileChanged : profile id = " + id);
                    mCurrentProfile = new ProfileInfo(id, profileType);
                    Log.d(TAG, "Listener changed profile to: " + mCurrentProfile);
                }
            };
            Profile.registerProfileSwitchedListener(mAppContext, mProfileListener);

            // Register ProvisionedListener after registering ProfileSwtichedListener
            registerProvisionedListener();
            // The profile is read only after both listeners are registered, so a switch arriving
            // during setup is not lost.
            mCurrentProfile = createProfileInfo();
        } else {
            mProfileListener = null;
            mCurrentProfile = null;
        }

        // This writes a field of a shared enum constant, so it changes the books criterion for
        // every instance in the process.
        if (EpdUtils.isApplianceMode()) {
            adjustEpdQueryString();
        }
    }

    /**
     * Both listeners are unregistered here. Calling this twice does nothing more, because the
     * fields are nulled.
     */
    public void release() {
        unregisterProfileListener();
        unregisterProvisionedListener();
    }

    private void adjustEpdQueryString() {
        DaoMediaType.BOOKS.mMediaTypeCriterionAdultProfile = SELECTION_CRITERIA_BOOKS;
    }

    private ProfileInfo createProfileInfo() {
        long id = 0;
        int type = 0;
        // With no context there is nothing to ask, and the caller receives null.
        if (mAppContext != null) {
            com.bn.nook.model.profile.Profile.ProfileInfo pInfo = com.bn.nook.model.profile.Profile
                    .getCurrentProfileInfo(mAppContext.getContentResolver());
            id = pInfo.getId();
            type = pInfo.getType();
            Log.d(TAG, "Create ProfileInfo: id = " + id + ", type = " + type);
        } else {
            return null;
        }

        return new ProfileInfo(id, type);
    }

    /**
     * Recreates the current profile info whenever the device reports that it has been provisioned.
     */
    public void registerProvisionedListener() {
        IntentFilter intentFilter = new IntentFilter("com.lorvoro.action.PROVISIONED");

        if (mProvisionedReceiver == null) {
            mProvisionedReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    Log.d(TAG, "Provisioned, recreate profile info");
                    mCurrentProfile = createProfileInfo();
                }
            };
        }

        // The receiver is created once and reused. It is registered on the application context, so
        // it lives until it is unregistered.
        mAppContext.registerReceiver(mProvisionedReceiver, intentFilter);

    }

    public void unregisterProfileListener() {
        if (mProfileListener != null) {
            Profile.unregisterProfileSwitchedListener(mAppContext, mProfileListener);
            mProfileListener = null;
        }
    }

    public void unregisterProvisionedListener() {
        if (mProvisionedReceiver != null) {
            // Nulling the field makes repeated unregistering a no-op and lets the receiver be
            // registered again later.
            mAppContext.unregisterReceiver(mProvisionedReceiver);
            mProvisionedReceiver = null;
        }
    }

    @Override
    protected void finalize() throws Throwable {
        unregisterProfileListener();
        unregisterProvisionedListener();
        super.finalize();
    }

    public void setCurrentProfile(long id, int type) {
        // Manual profiles are allowed only when listening is off, and the id must be positive; 0
        // or a negative id throws.
        throwIfProfileListening();
        if (id > 0) {
            mCurrentProfile = new ProfileInfo(id, type);
            Log.d(TAG, "Manually changed profile to: " + mCurrentProfile);
        } else {
            throw new RuntimeException("Invalid profile ID: " + id);
        }
    }

    /**
     * Only valid if profile listening is disabled!
     */
    public void clearCurrentProfile() {
        throwIfProfileListening();
        mCurrentProfile = null;
        Log.d(TAG, "Manually cleared profile");
    }

    /**
     * The profile is loaded lazily; 0 is returned when none can be obtained.
     */
    public long getCurrentProfileId() {
        if (mCurrentProfile == null) {
            mCurrentProfile = createProfileInfo();
        }
        if (mCurrentProfile == null) {
            return 0;
        }
        return mCurrentProfile.id;
    }

    private static String contentUriToTableName(Uri contentUri) {
        return sContentUriToTableNameMap.get(contentUri);
    }

    private static List<String> buildRawQueryColumns(final String[] columns,
            final boolean includeEntitlementColumns) {
        final List<String> columnList = new ArrayList<>(columns.length);
        Collections.addAll(columnList, columns);
        if (includeEntitlementColumns) {
            Collections.addAll(columnList, ENTITLEMENTS_COLUMNS);
        }
        return columnList;
    }

    private static String buildEntitlementsTableReference(boolean isFilteredByEntitlements, final boolean isSideloadedPresent) {
        final String topLevelTableReference;
        if (isFilteredByEntitlements) {
            final String columns = FormatUtils.toCommaSeparatedString(ENTITLEMENTS_MAX_LAST_ACCESSED_DATE_SUBQUERY_COLUMNS);
            // With the entitlements filter, the derived table has one row per sideload path when
            // sideloaded items are present, and one row per EAN otherwise.
            topLevelTableReference = "(SELECT " + columns + " FROM "
                    + "entitlements"
                    + " GROUP BY " + (isSideloadedPresent ? "sideload_path" : "ean") + ")";
        } else {
            topLevelTableReference = "entitlements";
        }
        return topLevelTableReference;
    }

    /**
     * Builds an SQL selection criteria of the form "&lt;table name&gt;.profileId=&lt;profile id&gt;".
     *
     * @param tableName table whose profileId column is matched
     * @param profileId
     * @return the SQL criteria
     */
    private static String buildProfileSelectionCriteria(final String tableName, final long profileId) {
        // The numeric id is inlined, e.g. table "t" with id 7 gives "t.profileId=7".
        return tableName + ".profileId=" + profileId;
    }

    private static String buildStackOnlySelectionCriteria(final String tableName) {
        // Only series ids that occur more than once in the table count as stacks; NULL and 0 are
        // excluded.
        final String seriesIdQuery = "(SELECT seriesId FROM "
                + tableName.toString() + " GROUP BY seriesId HAVING COUNT(*) > 1)";
        final String seriesIdCriterion = "seriesId IN " + seriesIdQuery;

        return " seriesId NOT NULL AND seriesId !=0 AND "
                + seriesIdCriterion;
    }

    private LibraryItemCursor queryRaw(final DaoMediaType mediaType,
                                       final DaoSortType sortType,
                                       final DaoQueryType queryType,
                                       final int limit,
                                       final ProfileInfo profile,
                                       final ExtraFilter... extraFilters) {
        return queryRaw(mediaType, sortType, queryType, limit, profile, null, extraFilters);
    }

    private LibraryItemCursor queryRaw(final DaoMediaType mediaType,
            final DaoSortType sortType,
            final DaoQueryType queryType,
            final int limit,
            final ProfileInfo profile,
            final ArrayList<String> otherOR,
            final ExtraFilter... extraFilters) {
        final LibraryItemCursor libCursor;
        // Shelf lists take neither the chunked path nor the limited path, so the limit is ignored
        // for them.
        if (mediaType == DaoMediaType.MY_SHELVES) {
            libCursor = queryShelfStackItems(mediaType, sortType, profile, extraFilters);
        } else if (limit <= 0) {
            final ContentResolver contentResolver = mAppContext.getContentResolver();
            final Uri baseUri = PeldaVexStore$Docs$LibraryItems.EXTERNAL_RAW_QUERY_URI;
            final ArrayList<Cursor> cursors = new ArrayList<>();

            final long startTimeMillis = SystemClock.uptimeMillis();

            final int chunkSize = SystemUtils.getCursorWindowLimit(mAppContext);
            // The query is built once with limit 0, and each pass appends its own LIMIT and OFFSET
            // to it.
            final String query = getRawQueryString(mediaType, sortType, queryType, 0, profile,
                    otherOR, extraFilters);

            // Each pass asks for at most chunkSize rows, and offset counts chunks rather than
            // rows. With a chunk size of 500, the third pass appends " LIMIT 500 OFFSET 1000". The
            // loop ends on a null cursor or on a chunk shorter than chunkSize. A result that is an
            // exact multiple of chunkSize therefore costs one more query, which returns zero rows.
            for (int offset = 0; true; offset++) {
                final String offsetClause;
                if (offset == 0) {
                    offsetClause = " LIMIT " + chunkSize;
                } else {
                    offsetClause =  " LIMIT " + chunkSize + " OFFSET " + chunkSize * offset;
                }
                final String chunkedQuery = query + offsetClause;

                Log.d(TAG, "Raw query-multi: " + query);
                // The whole SQL statement travels as one path segment of the raw-query URI, and
                // appendPath encodes it.
                final Uri uri = baseUri.buildUpon().appendPath(chunkedQuery).build();
                final Cursor cursor = contentResolver.query(uri, null, null, null, null);

                if (cursor != null) {
                    cursors.add(cursor);
                }

                // Did we fetch less than requested, implying that we have fetched everything?
                if (cursor == null || cursor.getCount() < chunkSize) {
                    break;
                }
            }

            final long duration = SystemClock.uptimeMillis() - startTimeMillis;
            Log.d(TAG, "Query took " + duration + " millis.");
            final int cursorCount = cursors.size();
            // This is null only when the first chunk's query returned no cursor.
            if (cursorCount == 0) {
                return null;
            }
            // Chunks are merged in the order they were fetched, so callers see one continuous row
            // sequence.
            if (cursorCount != 1) {
                final MergeCursor stagingMergeCursor = new MergeCursor(cursors.toArray(new Cursor[cursors.size()]));
                // Clearing the list drops only the references; the cursors stay open and now
                // belong to the merge cursor, which closes them with itself.
                cursors.clear(); // Since we don't need it now.
                libCursor = new LibraryItemCursor(stagingMergeCursor, stagingMergeCursor.getColumnNames());
            } else {
                final Cursor cursor = cursors.get(0);
                libCursor = new LibraryItemCursor(cursor, cursor.getColumnNames());
            }
        } else {
            libCursor = queryRaw(getRawQueryString(mediaType, sortType, queryType, limit, profile,
                    otherOR, extraFilters));
        }

        if (libCursor == null) {
            return null;
        } else if (queryType == DaoQueryType.WITH_STACKS) {
            // Shelves and shelf item sets are always stacked, whatever the stack settings say, and
            // they get no total count.
            final boolean showCurrentOnly = mediaType == DaoMediaType.MY_SHELVES ||
                    mediaType == DaoMediaType.SHELF_ITEM_SET;
            final boolean isArchivedStack = Arrays.asList(extraFilters).contains(DaoExtraFilter.ARCHIVED_ONLY);
            // Author stacks require author sorting outside shelves, plus the archive or library
            // author setting, depending on the archived filter.
            final boolean isAuthorStack = !showCurrentOnly
                    && sortType == DaoSortType.AUTHOR
                    && (isArchivedStack ?
                    SystemUtils.isArchiveAuthorStackEnabled(mAppContext) :
                    SystemUtils.isAuthorStackEnabled(mAppContext));

            final boolean useStacks;
            // The archived filter decides which setting applies first; only without it does shelf
            // versus library matter.
            if (isArchivedStack) {
                final boolean isArchivedStackEnabled =
                        SystemUtils.isArchiveStackEnabled(mAppContext);
                useStacks = isArchivedStackEnabled;
            } else {
                if (showCurrentOnly) {
                    final boolean isShelfStackEnabled =
                            SystemUtils.isShelfStackEnabled(mAppContext);
                    useStacks = isShelfStackEnabled;
                } else {
                    final boolean isLibraryStackEnabled =
                            SystemUtils.isLibraryStackEnabled(mAppContext);
                    useStacks = isLibraryStackEnabled;
                }
            }

            if (showCurrentOnly || useStacks || isAuthorStack) {
                // This count is read before stacking, so it holds the number of unstacked items,
                // not the number of stacks.
                final int totalCount = libCursor.getCount();

                final Cursor stackCursor = StackCursor.create(libCursor, mediaType.getStackType(isAuthorStack),
                        mediaType.getStackNullHandling(), sortType, isAuthorStack,
                        mediaType.getStackSelectors());
                final LibraryItemCursor stackLibCursor = new LibraryItemCursor(stackCursor,
                        stackCursor.getColumnNames());
                if (!showCurrentOnly) {
                    stackLibCursor.setTotalCount(totalCount);
                }
                return stackLibCursor;
            } else {
                return libCursor;
            }
        } else {
            return libCursor;
        }
    }

    private String getModifiedSortOrder(final String defaultSortOrder,
                                        final String profileTableName,
                                        final DaoSortType sortType) {
        final String sortOrder;

        // Series that hold more than one titled item in the given table
        final String seriesIdQuery = "(SELECT seriesId FROM "
                + profileTableName.toString() + " WHERE seriesId IS NOT NULL"
                + " AND seriesId !=0"
                + " AND "
                + "seriesTitle IS NOT NULL"
                + " GROUP BY seriesId HAVING COUNT(*) > 1)";

        final String seriesIdCriterion = "seriesId IN "
                + seriesIdQuery;

        // Items of such a series sort by the series title, all others by their stack title
        final String seriesOrStackTitle = "(CASE WHEN " + seriesIdCriterion + " THEN "
                + "seriesTitle" + " ELSE "
                + Language.EN.getExpressionCullingArticles("stackTitle") + " END)"
                + " COLLATE LOCALIZED";

        switch (sortType) {
            case TITLE:
                // The default order only breaks ties within the same series or stack title.
                sortOrder = seriesOrStackTitle + " ASC," + defaultSortOrder;
                break;
            case AUTHOR:
                sortOrder = getModifiedAuthorString(seriesOrStackTitle);
                break;
            default:
                sortOrder = defaultSortOrder;
                break;
        }
        return sortOrder;
    }

    private String getModifiedAuthorString(final String titleExpression) {
        // The first key is false (0) for rows with a real last name, so under ASC rows whose last
        // name is NULL or a single space sort last. Product types 5 and 6 sort by publisher
        // instead of author. Types 3 and 2 put the newest date_published first, while all other
        // types share the constant 1.
        return getSortOrderString(new String[] { "(mainAuthorLastName IS NULL OR mainAuthorLastName=' ')", "ASC",
                "(CASE WHEN (l.product_type=5 OR l.product_type=6) THEN "
                        + "publisher ELSE "
                        + "mainAuthorLastName END)"
                        + " COLLATE LOCALIZED ", "ASC",
                "mainAuthorLastName COLLATE LOCALIZED", "ASC",
                "mainAuthorFirstName COLLATE LOCALIZED", "ASC",
                "mainAuthorMiddleName COLLATE LOCALIZED", "ASC",
                titleExpression, "ASC",
                Language.EN.getExpressionCullingArticles("stackTitle") + " COLLATE LOCALIZED", "ASC",
                "isSubscription", "DESC",
                "(CASE WHEN (l.product_type=3 OR l.product_type=2) THEN "
                        + "date_published ELSE 1 END)", "DESC",
                Language.EN.getExpressionCullingArticles("title") + " COLLATE LOCALIZED", "ASC",
                "date_published", "DESC"
        });
    }

    /**
     *
     * @param searchString
     * @param searchColumn - column the search terms are matched against
     * @return A string without the " WHERE " clause prefixed.
     */
    private static String buildSearchCriteria(final String searchString, final String searchColumn) {
        final String[] searchTerms;

        final int searchStringLength = searchString.length();
        if (searchStringLength > 0) {
            // Every whitespace-separated term must appear in the column. "war peace" gives col
            // LIKE '%war%' AND col LIKE '%peace%'.
            searchTerms = searchString.split("\\s+");
        } else {
            searchTerms = new String[] {};
        }

        List<String> searchCriteria = new ArrayList<>(searchTerms.length);
        for (String term : searchTerms) {
            searchCriteria.add(searchColumn + " LIKE "
                    + DatabaseUtils.sqlEscapeString("%" + term + "%"));
        }

        // An exact EAN match on the whole string is accepted as an alternative. sqlEscapeString
        // quotes each value and doubles any single quotes in it.
        return Clause.AND.build(searchCriteria) + " OR productEAN = "
                + DatabaseUtils.sqlEscapeString(searchString);
    }

    /**
     * Tells whether the library holds at least one item of the given media type.
     */
    public boolean hasLibraryItem(final DaoMediaType mediaType, boolean isKidsProfile, final boolean isArchivedOnly) {
        final boolean hasItems;

        switch (mediaType) {
            case BOOKS:
                hasItems = queryCount(DaoMediaType.BOOKS, isKidsProfile, isArchivedOnly) > 0;
                break;
            case COMICS:
                hasItems = queryCount(DaoMediaType.COMICS, isKidsProfile, isArchivedOnly) > 0;
                break;
            case MAGAZINES:
                hasItems = queryCount(DaoMediaType.MAGAZINES, isKidsProfile, isArchivedOnly) > 0;
                break;
            case KIDS:
                hasItems = queryCount(DaoMediaType.KIDS, isKidsProfile, isArchivedOnly) > 0;
                break;
            case CATALOGS:
                hasItems = queryCount(DaoMediaType.CATALOGS, isKidsProfile, isArchivedOnly) > 0;
                break;
            case NEWSPAPERS:
                hasItems = queryCount(DaoMediaType.NEWSPAPERS, isKidsProfile, isArchivedOnly) > 0;
                break;
            case VIDEOS:
                hasItems = queryCount(DaoMediaType.VIDEOS, isKidsProfile, isArchivedOnly) > 0;
                break;
            case NOOK_APPS:
                hasItems = queryCount(DaoMediaType.NOOK_APPS, isKidsProfile, isArchivedOnly) > 0;
                break;
            case APPS:
                hasItems = queryCount(DaoMediaType.APPS, isKidsProfile, isArchivedOnly) > 0;
                break;
            case FILES:
                // Files are reported as present without a query, unless only archived items are
                // wanted.
                hasItems = !isArchivedOnly;
                break;
            default:
                // Media types without a query of their own are always treated as present.
                hasItems = true;
        }
        return hasItems;
    }

    private int queryCount(DaoMediaType daoMediaType, boolean isKidsProfile, boolean isArchivedOnly) {
        int qCount = -1;
        Cursor cursor = null;
        try {
            // A missing profile is reloaded only for non-kids counts when listening is on.
            if (!isKidsProfile && mRegisterListener && mCurrentProfile == null) {
                mCurrentProfile = createProfileInfo();
            }
            ProfileInfo profileInfo = mCurrentProfile;
            // Kids counts pass no profile and rely on the OUTER_PROFILE filter instead.
            if (isKidsProfile)
            {
                // With limit 1 the count is 0 or 1, which is enough for the "> 0" test in
                // hasLibraryItem.
                if (isArchivedOnly)
                    cursor = queryRaw(daoMediaType, null, DaoQueryType.WITHOUT_STACKS, 1,
                            null, DaoExtraFilter.OUTER_PROFILE, DaoExtraFilter.ARCHIVED_ONLY);
                else
                    cursor = queryRaw(daoMediaType, null, DaoQueryType.WITHOUT_STACKS, 1,
                        null, DaoExtraFilter.OUTER_PROFILE);
            } else {
                if (isArchivedOnly)
                    cursor = queryRaw(daoMediaType, null, DaoQueryType.WITHOUT_STACKS, 1,
                            profileInfo, DaoExtraFilter.ARCHIVED_ONLY);
                else
                    cursor = queryRaw(daoMediaType, null, DaoQueryType.WITHOUT_STACKS, 1, profileInfo);
            }
            if (cursor == null) {
                CrashTracker.leaveBreadcrumb("LibraryDao.queryCount Failed. mediaType: " + daoMediaType.name()
                        + ", outerProfile: " + isKidsProfile  + ", archiveOnly: " + isArchivedOnly);
            }
            qCount =  cursor.getCount();
        } finally {
            if (null != cursor) {
                cursor.close();
            }
        }
        return qCount;
    }

    public static String getShelfId(final LibraryItemCursor cursor) {
        // A shelf_name column marks a shelf projection. The id comes from shelf_id, or from _id
        // when that column is absent.
        if (cursor.getColumnIndex(SmartProductCursor.Column.shelf_name) == -1) {
            throw new IllegalStateException("This query's projection doesn't have a shelf id (shelf_name missing).");
        } else {
            int idIndex = cursor.getColumnIndex(SmartProductCursor.Column.shelf_id);
            if (idIndex == -1) {
                idIndex = cursor.getColumnIndex(SmartProductCursor.Column._id);
            }
            return cursor.getString(idIndex);
        }
    }

    public static String getShelfName(final LibraryItemCursor cursor) {
        return cursor.getString(cursor.getColumnIndex(SmartProductCursor.Column.shelf_name));
    }

    public static int getShelfItemCount(LibraryItemCursor cursor) {
       return cursor.getInt(cursor.getColumnIndex(SmartProductCursor.Column.total_library_items));
    }

    private static String getSortOrderString(final String[] sortOrder) {
        if (sortOrder == null) {
            return null;
        }

        // This is only a capacity hint; the builder grows as needed.
        final StringBuilder order = new StringBuilder(sortOrder.length * 8);
        // Entries come in pairs of expression and direction, so the array length must be even. A
        // null direction omits the keyword: {"a","ASC","b",null} gives "a ASC,b".
        for (int i = 0; i < sortOrder.length; i += 2) {
            if (i >= 2) {
                order.append(",");
            }

            order.append(sortOrder[i]);
            if (sortOrder[i + 1] != null) {
                order.append(' ');
                order.append(sortOrder[i + 1]);
            }
        }

        return order.toString();
    }

    private LibraryItemCursor queryRaw(Uri contentUri, String[] userProjectionColumns,
            String userSelectionClause, String sortOrder, ProfileInfo profile) {
        return queryRaw(contentUri, userProjectionColumns, userSelectionClause, sortOrder, profile, 0);
    }

    private LibraryItemCursor queryRaw(Uri contentUri, String[] userProjectionColumns, String userSelectionClause,
            String sortOrder, ProfileInfo profile, int limit) {
        final List<String> selectionCriteria = new ArrayList<>();
        // Profile and entitlement criteria are added only when a profile is given. Without one,
        // the caller's clause is passed on unchanged.
        if (profile != null) {
            selectionCriteria.add("profileId=" + profile.id);
            // isEntitled=1 is added only for tables that have that column.
            if (hasIsEntitledColumn(contentUri)) {
                selectionCriteria.add("isEntitled=1");
            }
            selectionCriteria.add(userSelectionClause);
            userSelectionClause = Clause.AND.build(selectionCriteria);
        }
        return queryRaw(contentUriToTableName(contentUri), FormatUtils.toCommaSeparatedString(userProjectionColumns),
                userSelectionClause, sortOrder, limit);
    }

    private LibraryItemCursor queryRaw(final String profileTableName,
            final String finalColumnsProjectionString,
            final String finalSelectionClause,
            final String sortOrder,
            final int limit) {
        final Uri contentUri = PeldaVexStore$Docs$LibraryItems.EXTERNAL_RAW_QUERY_URI;

        final String queryString = getRawQueryString(profileTableName, finalColumnsProjectionString,
                finalSelectionClause, sortOrder, limit);

        if (TRACE) {
            Log.d(TAG, "Raw query: " + queryString);
        }

        Uri uri = contentUri.buildUpon().appendPath(queryString).build();
        
        return queryContentProvider(uri, null, null, null, null);
    }

    /**
     * The entire statement is sent as one URI path segment, with no extra profile or entitlement
     * criteria added.
     */
    public LibraryItemCursor queryRaw(String compositeQueryString) {
        final Uri contentUri = PeldaVexStore$Docs$LibraryItems.EXTERNAL_RAW_QUERY_URI;
        if (TRACE) {
            Log.d(TAG, "Raw query: " + compositeQueryString);
        }
        Uri uri = contentUri.buildUpon().appendPath(compositeQueryString).build();
        return queryContentProvider(uri, null, null, null, null);
    }

    public enum DaoQueryType {
        WITH_STACKS,
        WITHOUT_STACKS,
    }

    private enum Clause {
        AND,
        OR;

        public String build(String... criteria) {
            if (criteria == null) {
                return null;
            }

            // The list form removes entries from the list it is given, so the varargs are copied
            // into a modifiable list first.
            final List<String> copyList = new ArrayList<>(criteria.length);
            Collections.addAll(copyList, criteria);
            return build(copyList);
        }

        public String build(List<String> criteria) {
            // Remove all empty components
            criteria.removeAll(EMPTY_CRITERIA);
            
            final int clauseCount = criteria.size();

            // Return null for zero components and the single component for 1
            if (clauseCount == 0) {
                return null;
            }
            if (clauseCount == 1) {
                return criteria.get(0);
            }

            // Two or more criteria are joined and wrapped in parentheses, so the result nests
            // safely in a larger clause. For example, "a", "b" with OR give "(a OR b)".
            final String delim =  " " + name() + " ";
            final StringBuilder sb = new StringBuilder("(");
            for (int i = 0; i < clauseCount; i++) {
                sb.append(criteria.get(i));

                if (i < clauseCount - 1) {
                    sb.append(delim);
                }
            }

            sb.append(")");

            return sb.toString();
        }
    }
}
