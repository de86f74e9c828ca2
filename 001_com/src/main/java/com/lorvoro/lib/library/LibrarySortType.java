/*
 * This enum maps each sort choice in the library to the DAO sort order used in queries and to the
 * string resource for its label. Each constant holds the two values fixed by the constructor. A
 * null DAO sort type means the choice has no DAO order, so callers that read getDaoSortType must
 * allow for null. Labels are looked up through the application context each time toString is
 * called.
 */
package com.lorvoro.lib.library;

import com.bn.nook.app.NookApplication;
import com.lorvoro.library.common.dao.LibraryDao.DaoSortType;

import com.lorvoro.app.lib.R;

public enum LibrarySortType {
    MOST_RECENT(DaoSortType.MOST_RECENT, R.string.sort_by_most_recent),
    TITLE(DaoSortType.TITLE, R.string.sort_by_title),
    SHELF_NAME(DaoSortType.SHELF_NAME, R.string.sort_by_shelf_name),
    SHELF_NAME_Z_A(DaoSortType.SHELF_NAME_Z_A, R.string.sort_by_shelf_name_z_a),
    AUTHOR(DaoSortType.AUTHOR, R.string.sort_by_author),
    CATEGORY(DaoSortType.CATEGORY, R.string.sort_by_category),
    /**
     * FILE_NAME and FILE_TYPE are the only choices with no DAO sort type, so getDaoSortType
     * returns null for both.
     */
    FILE_NAME(null, R.string.sort_by_name),
    FILE_TYPE(null, R.string.sort_by_type),
    FILE_SIZE(DaoSortType.FILE_SIZE, R.string.sort_by_size),
    TITLE_A_Z(DaoSortType.TITLE_A_Z, R.string.sort_by_title_a_z),
    TITLE_Z_A(DaoSortType.TITLE_Z_A, R.string.sort_by_title_z_a),
    AUTHOR_A_Z(DaoSortType.AUTHOR_A_Z, R.string.sort_by_author_a_z),
    AUTHOR_Z_A(DaoSortType.AUTHOR_Z_A, R.string.sort_by_author_z_a),
    SERIES_FIRST_LAST(DaoSortType.SERIES_FIRST_LAST, R.string.sort_by_series_first_last),
    SERIES_LAST_FIRST(DaoSortType.SERIES_LAST_FIRST, R.string.sort_by_series_last_first),
    /**
     * The two publication-date choices map to DATE_PUBLISHED for newest first and to
     * DATE_PUBLISHED_OLDEST_NEWEST for oldest first.
     */
    NEWEST_OLDEST(DaoSortType.DATE_PUBLISHED, R.string.sort_by_publication_date_newest_oldest),
    OLDEST_NEWEST(DaoSortType.DATE_PUBLISHED_OLDEST_NEWEST, R.string.sort_by_publication_date_oldest_newest),
    CUSTOM(DaoSortType.CUSTOM, R.string.sort_by_custom);

    DaoSortType mDaoSortType;
    int mStringId;

    LibrarySortType(DaoSortType daoSortType, int stringId) {
        mDaoSortType = daoSortType;
        mStringId = stringId;
    }

    /**
     * May return null; see FILE_NAME and FILE_TYPE.
     */
    public DaoSortType getDaoSortType() {
        return mDaoSortType;
    }

    /**
     * Label text resolved from its resource on each call; use name() when a value that stays the
     * same across locales is needed.
     */
    @Override
    public String toString() {
        return NookApplication.getContext().getString(mStringId);
    }

}
