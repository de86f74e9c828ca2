/*
 * Builds a cursor with one row per library category, alongside a parallel list of Category objects
 * in the same order. Each row holds the title's resource id as _id, the localized title and the
 * media type name. The full constructor filters the requested or default media types by region,
 * appliance mode, feature flags and the include flags, sorts them by stored position, then adds
 * the rows. addCategory later appends one more category and row at the end, so list index and row
 * index stay in step. Each Category carries an expand/collapse state that setState writes through
 * to the shared preferences.
 */
package com.lorvoro.lib.library.view;

import android.content.Context;
import android.content.res.Resources;
import android.database.MatrixCursor;

import com.bn.nook.app.NookApplication;
import com.bn.nook.util.SystemUtils;
import com.lorvoro.lib.epdcommon.EpdUtils;
import com.lorvoro.lib.library.LibraryApplication;
import com.lorvoro.lib.library.LibraryConstants.CategoryState;
import com.lorvoro.lib.library.LibraryConstants.MediaType;
import com.lorvoro.lib.library.LibraryPreferences;
import com.lorvoro.util.LocalizationUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class CategoriesCursor extends MatrixCursor {

    private static final String[] COLUMN_NAMES = {
        "_id", "CATEGORY_NAME", "MEDIA_TYPE"
    };

    Context context = null;
    List<Category> categories = null;
    /**
     * Read once per cursor; when false, only media types marked available outside the US are
     * added.
     */
    final boolean isCorUS = LocalizationUtils.isCorUS();
    /**
     * Shared by all instances and by Category, which reads its position and state from it and
     * writes state back.
     */
    static LibraryPreferences prefs = LibraryApplication.getPreferences();
    boolean isLibraryMultiCategoryMode = false;
    boolean includeLocalCategories = false;
    boolean includeKidsCategory = false;
    boolean includeDocsCategory = false;

    /**
     * Starts with no categories; rows come only through addCategory.
     */
    public CategoriesCursor(Context context) {
        super(COLUMN_NAMES);

        this.context = context;
        this.categories = new ArrayList<Category>(1);
    }

    public CategoriesCursor(Context context,
                            boolean includeLocalCategories,
                            boolean includeKidsCategory,
                            boolean includeDocsCategory,
                            MediaType[] desiredMediaTypes) {
        super(COLUMN_NAMES);

        this.context = context;
        this.includeLocalCategories = includeLocalCategories;
        this.includeKidsCategory = includeKidsCategory;
        this.includeDocsCategory = includeDocsCategory;
        this.categories = new ArrayList<Category>(10);
        // Handed to each Category to pick which stored position it uses.
        this.isLibraryMultiCategoryMode = SystemUtils.isLibraryMultiCategoriesMode(context);

        addCategories(desiredMediaTypes);
    }

    public CategoriesCursor(Context context,
                            boolean includeLocalCategories,
                            boolean includeKidsCategory,
                            boolean includeDocsCategory) {
        // A null type list makes addCategories use its default set.
        this(context, includeLocalCategories, includeKidsCategory, includeDocsCategory, null);
    }

    /**
     * Appends one category to both the list and the rows, without sorting and with only the region
     * check, not the feature or include filters. Returns false when the region rule excludes the
     * type. QUICKREADS is forced to USER_COLLAPSED, which is also saved to preferences.
     */
    public boolean addCategory(MediaType mediaType) {
        Category c = addCategory(context.getResources(), mediaType);
        boolean added = c != null;
        if (added) {
            if (mediaType == MediaType.QUICKREADS) {
                c.setState(CategoryState.USER_COLLAPSED);
            }
            addCategoryRow(c.title, c.mediaType);
        }

        return added;
    }

    /**
     * Add the categories for this library.
     */
    private void addCategories(MediaType...desiredMediaTypes) {
        // With a null context nothing is added and the cursor stays empty.
        if (this.context != null) {
            Resources res = this.context.getResources();

            if (desiredMediaTypes != null) {
                for (MediaType t : desiredMediaTypes) {
                    addCategoryWithCheck(res, t);
                }
            } else {
                addCategoryWithCheck(res, MediaType.ALL);
                addCategoryWithCheck(res, MediaType.COMICS);
                addCategoryWithCheck(res, MediaType.BOOKS);
                addCategoryWithCheck(res, MediaType.MAGAZINES);
                addCategoryWithCheck(res, MediaType.NEWSPAPERS);
                addCategoryWithCheck(res, MediaType.APPS);
                addCategoryWithCheck(res, MediaType.VIDEOS);
                addCategoryWithCheck(res, MediaType.CATALOGS);
                addCategoryWithCheck(res, MediaType.KIDS);
                addCategoryWithCheck(res, MediaType.MY_SHELVES);
                addCategoryWithCheck(res, MediaType.DOCS);
                addCategoryWithCheck(res, MediaType.UNSUPPORTED);
                addCategoryWithCheck(res, MediaType.ARCHIVED);
            }


            // Collections.sort is stable, so categories with equal stored positions keep the order
            // they were added above. Rows are added only after sorting so that row order matches
            // list order.
            Collections.sort(this.categories);
            for (Category category : this.categories) {
                addCategoryRow(category.title, category.mediaType);
                // UNSUPPORTED is reset to USER_COLLAPSED on every build, overwriting its saved
                // state.
                if (category.mediaType == MediaType.UNSUPPORTED) {
                    category.setState(CategoryState.USER_COLLAPSED);
                }
            }
        }
    }

    /**
     * Unlike addCategoryWithCheck, applies only the region rule.
     */
    private Category addCategory(Resources res, MediaType mediaType) {
        Category category = null;

        // Exclude US-specific features, unless you are US.
        if (isCorUS || mediaType.isAvailableOutsideUS()) {
            category = new Category(res.getString(mediaType.getTitleId()), mediaType, prefs.getCategoryState(mediaType), isLibraryMultiCategoryMode);
            this.categories.add(category);
        }

        return category;
    }

    private Category addCategoryWithCheck(Resources res, MediaType mediaType) {
        Category category = null;
        // Exclude US-specific features, unless you are US.
        if (isCorUS || mediaType.isAvailableOutsideUS()) {

            // In appliance mode these media types are dropped before any other check; null is
            // returned, as for any excluded type.
            if (EpdUtils.isApplianceMode()) {
                switch (mediaType) {
                    case VIDEOS:
                    case APPS:
                    case COMICS:
                    case KIDS:
                    case CATALOGS:
                    case QUICKREADS:
                        return category;
                    default:
                        break;
                }
            }

            // Each clause restricts only its own media type: VIDEOS and APPS need their feature
            // flags, KIDS, MY_SHELVES and DOCS need the matching include flag, and ARCHIVED is
            // left out in multi-category mode, read again from SystemUtils here. Any other type
            // passes.
            if (((mediaType != MediaType.VIDEOS) || NookApplication.hasFeature(3))
                    && ((mediaType != MediaType.APPS) || NookApplication.hasFeature(2))
                    && ((mediaType != MediaType.KIDS) || includeKidsCategory)
                    && ((mediaType != MediaType.MY_SHELVES) || includeLocalCategories)
                    && ((mediaType != MediaType.DOCS) || includeDocsCategory)
                        && !((mediaType == MediaType.ARCHIVED) && SystemUtils.isLibraryMultiCategoriesMode(context))
                    ) {
                category = new Category(res.getString(mediaType.getTitleId()), mediaType, prefs.getCategoryState(mediaType), isLibraryMultiCategoryMode);
                this.categories.add(category);
            }
        }

        return category;
    }

    private void addCategoryRow(String categoryTitle, MediaType mediaType) {
        // _id is the title string resource id, not a row index.
        Object[] categoryRow = new Object[] {
                mediaType.getTitleId(), categoryTitle,
                mediaType.name()
            };

        this.addRow(categoryRow);
    }

    List<Category> getCategories() {
        return this.categories;
    }

    Category getCategory(int position) {
        return this.categories.get(position);
    }

    /**
     * Returns the list index, which equals the cursor row position, or -1 when the type is absent.
     */
    int getCategoryPositionByMediaType(MediaType targetMediaType) {
        for (int i = 0; i < categories.size(); ++i) {
            Category c = categories.get(i);
            if (c.mediaType == targetMediaType) {
                return i;
            }
        }
        return -1;
    }

    /**
     * One category with its media type, title, stored sort position and expand/collapse state;
     * equality and hash use only the media type.
     */
    static class Category implements Comparable<Category> {
        final MediaType mediaType;
        final String title;
        final int position;

        private CategoryState state;

        Category(String title, MediaType mediaType, CategoryState state, boolean isLibraryMultiCategoryMode) {
            this.mediaType = mediaType;
            this.title = title;
            // Position is read from preferences once, at construction.
            this.position = prefs.getCategoryPosition(mediaType, isLibraryMultiCategoryMode);
            this.state = state;
        }

        public CategoryState getState() {
            return state;
        }

        /**
         * Every state change is persisted immediately, so state changes made from the adapter also
         * update preferences.
         */
        public void setState(CategoryState newState) {
            this.state = newState;
            prefs.setCategoryState(mediaType, newState);
        }

        @Override
        public int compareTo(Category another) {
            // Ascending by stored position; e.g. positions 2 and 5 give -3, so the first sorts
            // earlier.
            return this.position - another.position;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) {
                return true;
            }
            if (o == null || getClass() != o.getClass()) {
                return false;
            }

            Category category = (Category) o;

            return mediaType == category.mediaType;
        }

        @Override
        public int hashCode() {
            return mediaType != null ? mediaType.hashCode() : 0;
        }

        @Override
        public String toString() {
            return "Category[" + mediaType.name() + "," + state.name() + "]";
        }
    }

}
