package com.lorvoro.library.common.dao;
import android.database.DatabaseUtils;
import com.bn.nook.app.NookApplication;
import com.bn.nook.model.StackCursor;
import com.bn.nook.model.profile.ProfileUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class LibraryDao {

    /**
     * Used for UNSUPPORTED, where only active locker items qualify.
     */
    private static final String SELECTION_CRITERIA_LOCKER_ACTIVE;

    /**
     * Used for every type not handled in its own branch of buildSelectionCriteria.
     */
    private static final String SELECTION_CRITERIA_LOCKER_ACTIVE_OR_SIDELOADED;

    private static class ProfileInfo {
        final long id;
        final int type;

        public ProfileInfo(final long id, final int type) {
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

    public enum DaoMediaType {
        ;

        private final DaoQueryTable[] mTables;
        private List<String> mSelectionCriteriaAdultProfile;
        private List<String> mSelectionCriteriaKidsProfile;
        private List<String> mSelectionCriteriaWithSubscriptionParents;
        protected final String[] DEFAULT_STACK_SELECTOR = new String[]{"subStackEan", "seriesId"};

        /**
         * Drops every cached criteria list, so the next call rebuilds it with the current feature
         * state and media criteria. Call this whenever either of those changes.
         */
        public static void cleanCriteriaLists(){
            for(DaoMediaType mediaType: DaoMediaType.values()) {
                mediaType.mSelectionCriteriaAdultProfile = null;
                mediaType.mSelectionCriteriaKidsProfile = null;
                mediaType.mSelectionCriteriaWithSubscriptionParents = null;
            }
        }

        /**
         * Returns the SQL WHERE fragments for a media type. When the criterion is null and the
         * type is neither ALL nor MY_SHELVES, the list is empty. When the criterion is null,
         * MY_SHELVES gets only the hidden filter.
         */
        public static List<String> buildSelectionCriteria(final DaoMediaType daoMediaType, String mediaTypeCriterion, boolean isSubscriptionParentsShelfEnabled) {
            ArrayList<String> selectionCriteriaList = new ArrayList<String>();
            // build the media type criterion if we've got it (null  for ALL type)
            if (daoMediaType == ALL || mediaTypeCriterion != null) {
                if (daoMediaType == UNSUPPORTED) {
                    selectionCriteriaList.add(mediaTypeCriterion);
                    selectionCriteriaList.add(LibraryDao.SELECTION_CRITERIA_LOCKER_ACTIVE);
                } else if (daoMediaType == MY_SHELVES || daoMediaType == ARCHIVED || daoMediaType == SHELF_ITEM_SET) {
                    selectionCriteriaList.add(mediaTypeCriterion);
                } else if(daoMediaType == EVERYTHING) {
                    selectionCriteriaList.add(mediaTypeCriterion);
                } else {
                    selectionCriteriaList.add(mediaTypeCriterion);
                    selectionCriteriaList.add(LibraryDao.SELECTION_CRITERIA_LOCKER_ACTIVE_OR_SIDELOADED);
                }
                // must not be hidden
                selectionCriteriaList.add("isHidden = 0 ");

                // if not shelf subscription enabled
                if(!isSubscriptionParentsShelfEnabled){
                    // do not show the entries for the parents of subscriptions
                    selectionCriteriaList.add("isSubscription IS NOT 1 ");
                }

                // Check for download restriction
                if(NookApplication.hasFeature(73) && daoMediaType!=ARCHIVED
                    && daoMediaType != UNSUPPORTED && daoMediaType != EVERYTHING && daoMediaType != SHELF_ITEM_SET)
                {
                     // Added only when feature 73 is on and the type is not ARCHIVED, UNSUPPORTED,
                     // EVERYTHING or SHELF_ITEM_SET. The feature is read when the list is built,
                     // so a cached list keeps the value it had at that time.
                     selectionCriteriaList.add("downloadRestrictionCause IS NOT 7");

                }
            } else if (daoMediaType == MY_SHELVES) {
                // shelves without a media type criterion must still not be hidden
                selectionCriteriaList.add("isHidden = 0 ");
            }
            return selectionCriteriaList;
        }


        /**
         * A null profile is treated as an adult profile. Both cached lists exclude subscription
         * parents. The cached list itself is returned, so a caller that changes it changes the
         * result for every later caller.
         */
        public List<String> getSelectionCriteriaList(final ProfileInfo profileInfo) {
            List<String> selectionCriteria = null;

            final boolean isChild = profileInfo != null && ProfileUtils.isChild(profileInfo.type);
            if (isChild) {
                if (mSelectionCriteriaKidsProfile == null) {
                    mSelectionCriteriaKidsProfile = buildSelectionCriteria(this, getKidsMediaCriteria(), false);
                }
                selectionCriteria = mSelectionCriteriaKidsProfile;
            } else {
                if (mSelectionCriteriaAdultProfile == null) {
                    mSelectionCriteriaAdultProfile = buildSelectionCriteria(this, getAdultMediaCriteria(), false);
                }
                selectionCriteria = mSelectionCriteriaAdultProfile;
            }
            return selectionCriteria;
        }

        /**
         * @return A list of database selection criterion that also includes the parents of subscriptions.
         */
        public List<String> getSelectionCriteriaListWithSubscriptionParents() {
            if (mSelectionCriteriaWithSubscriptionParents == null) {
                // This uses the adult media criteria whatever the current profile is, and it keeps
                // subscription parents.
                mSelectionCriteriaWithSubscriptionParents = buildSelectionCriteria(this, getAdultMediaCriteria(), true);
            }
            return mSelectionCriteriaWithSubscriptionParents;
        }

        /**
         * Maps each configured table to the variant allowed by features 2 and 3, keeping the order
         * of mTables. Sideload tables are skipped when sideloadExcluded is true. Two source tables
         * can map to the same variant, so the result may hold duplicates, for example PRODUCT and
         * PRODUCT_WITH_APPS.
         */
        public DaoQueryTable[] getTables(boolean sideloadExcluded) {

            final ArrayList<DaoQueryTable> list = new ArrayList<DaoQueryTable>();

            for (DaoQueryTable table : mTables) {

                if (!table.isSideload() || !sideloadExcluded) {

                    if (NookApplication.hasFeature(2) && NookApplication.hasFeature(3)) {
                        switch (table) {
                            case PRODUCT:
                            case PRODUCT_WITH_APPS:
                                list.add(DaoQueryTable.PRODUCT_WITH_APPS);
                                break;

                            case PRODUCT_WITH_VIDEO:
                                list.add(DaoQueryTable.PRODUCT_FULL);
                                break;

                            case SIDELOAD:
                            case SIDELOAD_WITH_APPS:
                                list.add(DaoQueryTable.SIDELOAD_WITH_APPS);
                                break;

                            case SIDELOAD_WITH_VIDEO:
                                list.add(DaoQueryTable.SIDELOAD_FULL);
                                break;

                            default:
                                list.add(table);
                                break;
                        }
                    }
                    else if (NookApplication.hasFeature(2)) {
                        switch (table) {
                            case PRODUCT:
                            case PRODUCT_WITH_APPS:
                                list.add(DaoQueryTable.PRODUCT_WITH_APPS);
                                break;

                            case PRODUCT_WITH_VIDEO:
                                list.add(DaoQueryTable.PRODUCT_FULL);
                                break;

                            case SIDELOAD:
                            case SIDELOAD_WITH_APPS:
                                list.add(DaoQueryTable.SIDELOAD_WITH_APPS);
                                break;

                            case SIDELOAD_WITH_VIDEO:
                                list.add(DaoQueryTable.SIDELOAD_FULL);
                                break;

                            default:
                                list.add(table);
                                break;
                        }
                    }
                    else if (NookApplication.hasFeature(3)) {
                        list.add(table);
                    }
                    else {
                        // With neither feature on, the apps and video variants fall back to the
                        // plain PRODUCT or SIDELOAD table. FULL, DEVICE_CONTENT and shelf tables
                        // are kept as they are.
                        switch (table) {
                            case PRODUCT_WITH_APPS:
                            case PRODUCT_WITH_VIDEO:
                                list.add(DaoQueryTable.PRODUCT);
                                break;

                            case SIDELOAD_WITH_APPS:
                            case SIDELOAD_WITH_VIDEO:
                                list.add(DaoQueryTable.SIDELOAD);
                                break;

                            default:
                                list.add(table);
                                break;
                        }
                    }
                }
            }

            return list.toArray(new DaoQueryTable[list.size()]);
        }


        /**
         * Only the first configured table decides the projection, using the same feature mapping
         * as getTables. The result is null when no tables are configured. Sideload entries map to
         * PRODUCT projections, which share the same column arrays.
         */
        public String[] getDefaultProjections() {
            if ( mTables.length > 0 ) {
                DaoQueryTable table = mTables[0];
                if (NookApplication.hasFeature(2) && NookApplication.hasFeature(3)) {

                    switch (table) {
                        case PRODUCT:
                        case PRODUCT_WITH_APPS:
                        case SIDELOAD:
                        case SIDELOAD_WITH_APPS:
                            return DaoQueryTable.PRODUCT_WITH_APPS.getProjections();
                        case PRODUCT_WITH_VIDEO: case SIDELOAD_WITH_VIDEO: case SIDELOAD_FULL:
                            return DaoQueryTable.PRODUCT_FULL.getProjections();
                        default: return table.getProjections();
                    }
                }
                else if (NookApplication.hasFeature(2)) {
                    switch (table) {
                        case PRODUCT: case SIDELOAD:
                            return DaoQueryTable.PRODUCT_WITH_APPS.getProjections();
                        case PRODUCT_WITH_APPS: case SIDELOAD_WITH_APPS:
                            return DaoQueryTable.PRODUCT_WITH_APPS.getProjections();
                        case PRODUCT_WITH_VIDEO: case SIDELOAD_WITH_VIDEO: case SIDELOAD_FULL:
                            return DaoQueryTable.PRODUCT_FULL.getProjections();
                        default: return table.getProjections();
                    }
                }
                else if (NookApplication.hasFeature(3)) {
                    return table.getProjections();
                }
                else {
                    switch (table) {
                        case PRODUCT_WITH_APPS: case PRODUCT_WITH_VIDEO:
                        case SIDELOAD_WITH_APPS: case SIDELOAD_WITH_VIDEO:
                            return DaoQueryTable.PRODUCT.getProjections();
                        default: return table.getProjections();
                    }
                }
            }
            return null;
        }

        public boolean canQueryWithOtherTypes() {
            return this != ARCHIVED && this != UNSUPPORTED && this != MY_SHELVES && this != DOCS;
        }

        /**
         * Always the adult criteria, whatever the active profile is.
         */
        public final String getMediaTypeCriterion() {
            return getAdultMediaCriteria();
        }

        /**
         * The label comes from the ordinal, so the first constant is 'a' and the second is 'b'.
         * Reordering or inserting constants changes existing labels, and a constant past the 26th
         * would go beyond 'z'.
         */
        public final char getTypeLabel() {
            return (char) ('a' + ordinal());
        }

        protected String[] getStackSelectors() {
            return DEFAULT_STACK_SELECTOR;
        }

        /**
         * @return ContentCard stack type.
         */
        protected int getStackType() {
            return 1;
        }

        /**
         * @param isShelfSharingEnabled true if shelf sharing feature is enabled, <code>false</code> otherwise.
         * @return ContentCard stack type.
         */
        protected int getStackType(final boolean isShelfSharingEnabled) {
            // Gives 5 only when shelf sharing is enabled. Otherwise it gives the same value as
            // getStackType().
            return isShelfSharingEnabled ? 5 : 1;
        }

        /**
         * @return {@link com.bn.nook.model.StackCursor.NullHandling} for handling null.
         */
        protected StackCursor.NullHandling getStackNullHandling() {
            return StackCursor.NullHandling.DISTINCT;
        }

        protected boolean hasQueryWithStacks(DaoSortType sorting) {
            return true;
        }
    }

    /**
     * Several constants share a table or view name and differ only in projection, for example
     * PRODUCT and PRODUCT_WITH_APPS. The isSideload flag is what getTables uses to drop entries.
     */
    private enum DaoQueryTable {
        PRODUCT("library_items_products", PROJECTION_DEFAULT, false),
        PRODUCT_WITH_VIDEO("library_items_products_with_videos", PROJECTION_DEFAULT_WITH_VIDEO,false),
        PRODUCT_WITH_APPS("library_items_products", PROJECTION_DEFAULT_WITH_APPS, false),
        PRODUCT_FULL("library_items_products_with_videos", PROJECTION_DEFAULT_FULL, false),
        DEVICE_CONTENT("library_items_products", PROJECTION_DEFAULT_WITH_DEVICE_CONTENT, false),

        SIDELOAD("library_items_docs", PROJECTION_DEFAULT, true),
        SIDELOAD_WITH_VIDEO("library_items_docs_with_videos", PROJECTION_DEFAULT_WITH_VIDEO, true),
        SIDELOAD_WITH_APPS("library_items_docs", PROJECTION_DEFAULT_WITH_APPS, true),
        SIDELOAD_FULL("library_items_docs_with_videos", PROJECTION_DEFAULT_FULL, true),

        SHELF_STACKS("shelf_stacks", PROJECTION_DEFAULT_FULL_WITH_SHELF, false),
        SHELF_DISPLAY("shelf_display", PROJECTION_DEFAULT_FULL_WITH_SHELF, false),
        ;

        private String mTable;
        private String[] mProjections;
        private boolean mIsSideload = false;


        DaoQueryTable(final String table, final String[] projections, final boolean isSideload) {
            mTable = table;
            mProjections = projections;
            mIsSideload = isSideload;
        }

        public String getTable() {
            return mTable;
        }

        public String[] getProjections() {
            return mProjections;
        }

        public boolean isSideload() {
            return mIsSideload;
        }
    }

    private static final String[] PROJECTION_DEFAULT;

    private static final String[] PROJECTION_DEFAULT_WITH_VIDEO;

    private static final String[] PROJECTION_DEFAULT_WITH_APPS;

    private static final String[] PROJECTION_DEFAULT_WITH_DEVICE_CONTENT;

    private static final String[] PROJECTION_DEFAULT_FULL;

    private static final String[] PROJECTION_DEFAULT_FULL_WITH_SHELF;

    private enum Language {
        EN,

        GB,

        FR {
            private final String[] ARTICLES =
                    { "le", "la", "l'", "les", "un", "une", "des", "du", "de la", "de l'" };

            @Override
            String[] getArticles() {
                return ARTICLES;
            }
        },

        IT {

            private final String[] ARTICLES =
                    { "il", "lo", "la", "l'", "i", "gli", "le", "un'", "uno", "una", "un",
                            "del", "dello", "della", "dell'", "dei", "degli", "degl'", "delle" };

            @Override
            String[] getArticles() {
                return ARTICLES;
            }
        },
        DE {

            private final String[] ARTICLES =
                    { "der", "die", "das", "des", "dem", "den", "ein", "eine", "einer", "eines", "einem", "einen" };

            @Override
            String[] getArticles() {
                return ARTICLES;
            }
        },

        ES {

            private final String[] ARTICLES =
                    { "el", "la", "lo", "los", "las", "un", "una", "unos", "unas" };

            @Override
            String[] getArticles() {
                return ARTICLES;
            }
        },

        PT {

            private final String[] ARTICLES =
                    { "o", "a", "os", "as", "um", "uma", "uns", "umas" };

            @Override
            String[] getArticles() {
                return ARTICLES;
            }
        };

        private static final String[] ARTICLES_EN = { "the", "a", "an" };

        private final HashMap< String, String > mExpressionCullingArticlesMap =
                new HashMap<String, String>();

        /**
         * EN and GB do not override this, so both use the English articles. Every other constant
         * supplies its own list.
         */
        String[] getArticles() {
            return ARTICLES_EN;
        }

        /**
         * Looks up an expression already held in the map for this column name. If there is none,
         * it builds a fresh one from this constant's article list.
         */
        String getExpressionCullingArticles(String columnName) {
            String key = columnName;
            String map = mExpressionCullingArticlesMap.get(key);
            if (map == null) {
                map = buildExpressionCullingArticles(columnName);
                return map;
            }
            return map;
        }

        /**
         * Builds a SQL CASE expression that strips one leading article and the following space
         * from the column value, for example for title sorting. Titles with no listed article pass
         * through unchanged.
         */
        private String buildExpressionCullingArticles(String columnName) {
            StringBuilder expression = new StringBuilder();

            expression.append("(CASE ");
            // The WHEN branches are tried in array order and the first match wins. Each pattern
            // needs a space after the article, so "un %" does not match "uno x". sqlEscapeString
            // quotes the pattern and doubles any quote, so "l'" becomes 'l'' %'.
            for (String article : getArticles()) {
                expression
                        .append("WHEN ")
                        .append(columnName)
                        .append(" LIKE ")
                        .append(DatabaseUtils.sqlEscapeString(article + " %"))
                        .append(" THEN substr(")
                        .append(columnName)
                                // Add one more character to trim the space between the article and the
                                // remaining column value.
                        .append(",").append(article.length() + 2).append(") ");
            }
            // Values that do not start with any listed article keep their whole column value.
            expression
                    .append("ELSE ")
                    .append(columnName)
                    .append(" END)");
            return expression.toString();
        }
    }
}
