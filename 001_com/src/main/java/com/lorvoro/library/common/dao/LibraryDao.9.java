package com.lorvoro.library.common.dao;

import android.preference.PreferenceManager;
import com.bn.nook.app.NookApplication;
import com.bn.nook.model.StackCursor;
import com.bn.nook.util.SystemUtils;
import java.util.List;

/*
 * Provides easier access to the library database.
 */

public class LibraryDao {
    private static final String SELECTION_CRITERIA_ARCHIVED;
    private static final String SELECTION_CRITERIA_BOOKS_NO_KIDS;
    private static final String SELECTION_CRITERIA_KIDS_PROFILE_BOOKS;
    private static final String SELECTION_CRITERIA_COMICS;
    private static final String SELECTION_CRITERIA_VIDEOS;
    private static final String SELECTION_CRITERIA_KIDS;
    private static final String SELECTION_CRITERIA_GAMES;
    private static final String SELECTION_CRITERIA_ACTIVE_SHELF_ISSUE_ITEMS;

    /**
     * Each library media type pairs a selection criterion for each profile with the tables it
     * reads, and states how results are grouped into stacks for each sort.
     */
    public enum DaoMediaType {

        /* Books */
        BOOKS(LibraryDao.SELECTION_CRITERIA_BOOKS_NO_KIDS, LibraryDao.SELECTION_CRITERIA_KIDS_PROFILE_BOOKS,
                DaoQueryTable.PRODUCT, DaoQueryTable.SIDELOAD) {
            // The caller receives this array itself, not a copy, so changing its contents changes
            // the selector for every later call.
            private final String[] STACK_SELECTOR = { "seriesId" };

            @Override
            protected String[] getStackSelectors() {
                return (STACK_SELECTOR);
            }

            @Override
            protected int getStackType() {
                return 4;
            }

            @Override
            protected int getStackType(boolean isSideload) {
                return isSideload ? 5 : 4;
            }

            @Override
            protected boolean hasQueryWithStacks(DaoSortType type) {
                return true;
            }
        },
        /**
         * Only the PRODUCT table is read, so sideloaded items never appear as comics.
         */
        COMICS(LibraryDao.SELECTION_CRITERIA_COMICS, LibraryDao.SELECTION_CRITERIA_COMICS, DaoQueryTable.PRODUCT) {
            private final String[] STACK_SELECTOR = { "seriesId" };

            @Override
            protected String[] getStackSelectors() {
                return (STACK_SELECTOR);
            }

            @Override
            protected int getStackType() {
                return 4;
            }

            @Override
            protected int getStackType(boolean isSideload) {
                return isSideload ? 5 : 4;
            }

            @Override
            protected boolean hasQueryWithStacks(DaoSortType type) {
                return true;
            }
        },
    	
        MAGAZINES("(l.product_type=2 OR (l.product_type=4 AND productSubTypeCode='N3'))",
                "(l.product_type=2 OR (l.product_type=4 AND productSubTypeCode='N3'))",
                DaoQueryTable.PRODUCT, DaoQueryTable.SIDELOAD) {
                // Both getters are overridden, so the strings passed to the constructor are never
                // returned for this constant. The result depends on whether feature 2 is present
                // at call time.
                @Override
            public String getAdultMediaCriteria() {            
                if(NookApplication.hasFeature(2)){
                return("(l.product_type=2 OR (l.product_type=4 AND productSubTypeCode='N3'))");
                }else{
                    return("l.product_type=2");
                }
            }
        	
            @Override
            public String getKidsMediaCriteria() {
            if(NookApplication.hasFeature(2)){
            return("(l.product_type=2 OR (l.product_type=4 AND productSubTypeCode='N3'))");
            }else{
                return("l.product_type=2");
            }
            }
        },
        NEWSPAPERS("(l.product_type=3 OR (l.product_type=4 AND productSubTypeCode='N4'))",
                "(l.product_type=3 OR (l.product_type=4 AND productSubTypeCode='N4'))",
                DaoQueryTable.PRODUCT, DaoQueryTable.SIDELOAD) {
            @Override
            public String getAdultMediaCriteria() {
                if(NookApplication.hasFeature(2)){
                return("(l.product_type=3 OR (l.product_type=4 AND productSubTypeCode='N4'))");
                }else{
                    return("l.product_type=3");
                }
            }
        	
            @Override
            public String getKidsMediaCriteria() {
                if(NookApplication.hasFeature(2)){
                return("(l.product_type=3 OR (l.product_type=4 AND productSubTypeCode='N4'))");
                }else{
                    return("l.product_type=3");
                }
            }
        },
        /**
         * Only the SIDELOAD table is read, so documents never come from the product tables.
         */
        DOCS("locker_status = 0", "locker_status = 0", DaoQueryTable.SIDELOAD) {
            /**
             * Switches off showing stacks for any sort type in the DOCS media
             * type
             */
            @Override
            protected boolean hasQueryWithStacks(DaoSortType type) {
                return false;
            }
        },
        /**
         * There is no product_type restriction here. Rows come from SHELF_STACKS and are grouped
         * by shelf_id.
         */
        MY_SHELVES(null, null,
        	DaoQueryTable.SHELF_STACKS) {
        	private final String[] STACK_SELECTOR = { "shelf_id" };
            @Override
            protected String[] getStackSelectors() {
                return STACK_SELECTOR;
            }
            
			@Override
            protected int getStackType() {
				return 3;
            }

			@Override
            protected int getStackType(boolean isSideload) {
                // Shelf stacks use type 3 whether or not the item is sideloaded.
                return getStackType();
            }
        },
        SHELF_ITEM_SET(null, null,
        	DaoQueryTable.SHELF_STACKS)
        {
        	// This builds the same condition as ALL and EVERYTHING, so the three should stay in
        	// step when file types change.
        	@Override
            public String getAdultMediaCriteria() {
                // Without storage permission, sideloaded files are left out
                if (SystemUtils.isMarshmallowAndPermissionDenied(NookApplication.getContext(), "android.permission.READ_EXTERNAL_STORAGE")) {
                    return("l.product_type NOT IN (1500,1501,1800,4096,4097)");
                }
                else
                {
                    boolean showEPubFiles = 
                        PreferenceManager.getDefaultSharedPreferences(NookApplication.getContext()).getBoolean("pref_lib_enable_show_epub_downloads", true);
                    boolean showPdfFiles = 
                        PreferenceManager.getDefaultSharedPreferences(NookApplication.getContext()).getBoolean("pref_lib_enable_show_pdf_downloads", false);
                    
                    // The two preferences are read again on every call, so a change takes effect
                    // on the next query. The defaults are ePub shown and PDF hidden, which gives
                    // "l.product_type IS NOT 4097".
                    if (!showEPubFiles && !showPdfFiles) {
                        // SQLite's IS NOT treats NULL as an ordinary value, so rows whose
                        // product_type is NULL still pass here, where "<>" would drop them.
                        return("(l.product_type IS NOT 4096 AND l.product_type IS NOT 4097)");
                    } else if (showEPubFiles && !showPdfFiles) {
                        return("l.product_type IS NOT 4097");
                    } else if (!showEPubFiles && showPdfFiles) {
                        return("l.product_type IS NOT 4096");
                    } else {
                        // With both file types shown, no product_type condition is returned. Null
                        // is also what the constructor received for this constant, so callers
                        // already have to accept a null criterion.
                        return(null);
                    }
               }
            }
             
        },
        APPS("l.product_type=4", "l.product_type=4", DaoQueryTable.PRODUCT_WITH_APPS) {
            private final String[] STACK_SELECTOR = { "category" };
            // Category stacks are built only for the category and author sorts. Every other sort
            // queries without stacks.
            @Override
            protected boolean hasQueryWithStacks(DaoSortType type) {
                return (type == DaoSortType.CATEGORY || type == DaoSortType.AUTHOR 
                        || type == DaoSortType.AUTHOR_A_Z || type == DaoSortType.AUTHOR_Z_A);
            }

            @Override
            protected String[] getStackSelectors() {
                return (STACK_SELECTOR);
            }

            // This overrides the DISTINCT_AFTER default that every other constant uses.
            @Override
            protected StackCursor.NullHandling getStackNullHandling() {
                return StackCursor.NullHandling.NOT_DISTINCT;
            }
            
            @Override
            protected int getStackType() {
                return 2;
            }
            @Override
            protected int getStackType(boolean isSideload) {
                // Sideloaded apps use type 5, the same as sideloaded books.
                return isSideload ? 5 : 2;
            }

        },
        NOOK_APPS("((l.product_type=4) AND  (productSubTypeCode IS NOT 'N5'))",
                "((l.product_type=4) AND  (productSubTypeCode IS NOT 'N5'))", DaoQueryTable.PRODUCT_WITH_APPS) {
            private final String[] STACK_SELECTOR = { "category" };
            @Override
            protected boolean hasQueryWithStacks(DaoSortType type) {
                // This is narrower than APPS: only the category sort builds stacks.
                return (type == DaoSortType.CATEGORY);
            }

            @Override
            protected String[] getStackSelectors() {
                return (STACK_SELECTOR);
            }
            
            @Override
            protected StackCursor.NullHandling getStackNullHandling() {
                return StackCursor.NullHandling.NOT_DISTINCT;
            }
            
            @Override
            protected int getStackType() {
                return 2;
            }
            // Unlike APPS, which switches to 5 for sideloads, this returns 2 in both cases.
            @Override
            protected int getStackType(boolean isSideload) {
                return getStackType();
            }
        },
        
        /* Videos */
        VIDEOS(LibraryDao.SELECTION_CRITERIA_VIDEOS, LibraryDao.SELECTION_CRITERIA_VIDEOS,
                DaoQueryTable.PRODUCT_WITH_VIDEO, DaoQueryTable.SIDELOAD_WITH_VIDEO) {
            // The three-key selector adds seasonEAN to the default keys, so videos can also stack
            // by season.
            @Override
            protected String[] getStackSelectors() {
                return (DEFAULT_STACK_SELECTOR_WITH_VIDEO);
            }
        },
        MOVIES(
            "l.product_type=5", "l.product_type=5",
            DaoQueryTable.PRODUCT_WITH_VIDEO, DaoQueryTable.SIDELOAD_WITH_VIDEO)
        {
            @Override
            protected String[] getStackSelectors() {
                return (DEFAULT_STACK_SELECTOR_WITH_VIDEO);
            }
        },
        

        /* Other */
        CATALOGS("l.product_type=7", "l.product_type=7", DaoQueryTable.PRODUCT),
        ISSUES("((l.product_type=3 OR (l.product_type=4 AND productSubTypeCode='N4')) OR (l.product_type=2 OR (l.product_type=4 AND productSubTypeCode='N3')) OR l.product_type=7)",
                "((l.product_type=3 OR (l.product_type=4 AND productSubTypeCode='N4')) OR (l.product_type=2 OR (l.product_type=4 AND productSubTypeCode='N3')) OR l.product_type=7)",
	        DaoQueryTable.PRODUCT)
	        {
	            @Override
		    public String getAdultMediaCriteria() {
                if(NookApplication.hasFeature(2)){
                  return("((l.product_type=3 OR (l.product_type=4 AND productSubTypeCode='N4')) OR (l.product_type=2 OR (l.product_type=4 AND productSubTypeCode='N3')) OR l.product_type=7)");
                }else{
                    // Without feature 2 this is a plain list of type codes. It adds 6 and no
                    // longer matches type-4 rows by productSubTypeCode.
                    return("l.product_type IN(3,2,6,7)");
                }
	        }
                @Override
	        public String getKidsMediaCriteria() {
                if(NookApplication.hasFeature(2)){
	          return("((l.product_type=3 OR (l.product_type=4 AND productSubTypeCode='N4')) OR (l.product_type=2 OR (l.product_type=4 AND productSubTypeCode='N3')) OR l.product_type=7)");
                }else{
                    return("l.product_type IN(3,2,6,7)");
                }
            }
		},
		/**
		 * ALL reads the full product and sideload tables. Its only restriction is the file-type
		 * filter from getAdultMediaCriteria.
		 */
		ALL(
			null, null,
			DaoQueryTable.PRODUCT_FULL, DaoQueryTable.SIDELOAD_FULL) {
			@Override
			protected String[] getStackSelectors() {
				return (DEFAULT_STACK_SELECTOR_WITH_VIDEO);
			}

			@Override
            public String getAdultMediaCriteria() {
                // Without storage permission, sideloaded files are left out
                if (SystemUtils.isMarshmallowAndPermissionDenied(NookApplication.getContext(), "android.permission.READ_EXTERNAL_STORAGE")) {
                    return("l.product_type NOT IN (1500,1501,1800,4096,4097)");
                }
                else
                {
                    boolean showEPubFiles = 
                        PreferenceManager.getDefaultSharedPreferences(NookApplication.getContext()).getBoolean("pref_lib_enable_show_epub_downloads", true);
                    boolean showPdfFiles = 
                        PreferenceManager.getDefaultSharedPreferences(NookApplication.getContext()).getBoolean("pref_lib_enable_show_pdf_downloads", false);
                    
                    if (!showEPubFiles && !showPdfFiles) {
                        return("(l.product_type IS NOT 4096 AND l.product_type IS NOT 4097)");
                    } else if (showEPubFiles && !showPdfFiles) {
                        return("l.product_type IS NOT 4097");
                    } else if (!showEPubFiles && showPdfFiles) {
                        return("l.product_type IS NOT 4096");
                    } else {
                        return(null);
                    }
               }
               
            }
            
            // The kids profile gets exactly the adult filter, including the permission and
            // preference checks, so the two profiles cannot differ for this constant.
            @Override
            public String getKidsMediaCriteria() {
                return getAdultMediaCriteria();
            }
        },
        NEWSSTAND("((l.product_type=3 OR (l.product_type=4 AND productSubTypeCode='N4')) OR (l.product_type=2 OR (l.product_type=4 AND productSubTypeCode='N3')))",
                "((l.product_type=3 OR (l.product_type=4 AND productSubTypeCode='N4')) OR (l.product_type=2 OR (l.product_type=4 AND productSubTypeCode='N3')))",
          	DaoQueryTable.PRODUCT)
        {
            @Override
            public String getAdultMediaCriteria() {
                if(NookApplication.hasFeature(2)){
              return("((l.product_type=3 OR (l.product_type=4 AND productSubTypeCode='N4')) OR (l.product_type=2 OR (l.product_type=4 AND productSubTypeCode='N3')))");
                }else{
                    // Without feature 2, type-4 rows with subtype N3 or N4 are no longer included.
                    return("l.product_type IN(3,2)");
                }
            }
            
            @Override
            public String getKidsMediaCriteria() {
                if(NookApplication.hasFeature(2)){
              return("((l.product_type=3 OR (l.product_type=4 AND productSubTypeCode='N4')) OR (l.product_type=2 OR (l.product_type=4 AND productSubTypeCode='N3')))");
                }else{
                    return("l.product_type IN(3,2)");
                }
            }
        },
        KIDS(LibraryDao.SELECTION_CRITERIA_KIDS, LibraryDao.SELECTION_CRITERIA_KIDS, DaoQueryTable.PRODUCT),
        GAMES(LibraryDao.SELECTION_CRITERIA_GAMES, LibraryDao.SELECTION_CRITERIA_GAMES, DaoQueryTable.PRODUCT),
        ARCHIVED(LibraryDao.SELECTION_CRITERIA_ARCHIVED, LibraryDao.SELECTION_CRITERIA_ARCHIVED,
                DaoQueryTable.PRODUCT_FULL),
        /**
         * Items are matched by download restriction rather than by product_type, across the full
         * product table.
         */
        UNSUPPORTED("downloadRestrictionCause=7", "downloadRestrictionCause=7",// selectionCriteria
            DaoQueryTable.PRODUCT_FULL)	// queryTables	
		{
        	@Override
        	protected String[] getStackSelectors() {
        		return (DEFAULT_STACK_SELECTOR_WITH_VIDEO);
        	}
        },
        /**
         * Only SIDELOAD_WITH_VIDEO is read, so only sideloaded rows can match these type codes.
         */
        FILES(
            "l.product_type IN (1500,1501,1800,4096,4097)",
            "l.product_type IN (1500,1501,1800,4096,4097)",
        	DaoQueryTable.SIDELOAD_WITH_VIDEO)
        {
                @Override
            public String getAdultMediaCriteria() {
                // Without storage permission, no files are shown
                if (SystemUtils.isMarshmallowAndPermissionDenied(NookApplication.getContext(), "android.permission.READ_EXTERNAL_STORAGE")) {
                    // This condition is always false, so the query stays valid but returns no
                    // rows.
                    return("1 = 0");
                } else {
                    boolean showEPubFiles = 
                        PreferenceManager.getDefaultSharedPreferences(NookApplication.getContext()).getBoolean("pref_lib_enable_show_epub_downloads", true);
                    boolean showPdfFiles = 
                        PreferenceManager.getDefaultSharedPreferences(NookApplication.getContext()).getBoolean("pref_lib_enable_show_pdf_downloads", false);
                    
                    // 1500 and 1501 are kept in every branch, and 1800 is kept only when ePub
                    // files are shown. With the defaults the result is "l.product_type IN
                    // (1500,1501,1800,4096)".
                    if (!showEPubFiles && !showPdfFiles) {
                        return("l.product_type IN (1500,1501)");
                    } else if (showEPubFiles && !showPdfFiles) {
                        return("l.product_type IN (1500,1501,1800,4096)");
                    } else if (!showEPubFiles && showPdfFiles) {
                        return("l.product_type IN (1500,1501,4097)");
                    } else {
                        return("l.product_type IN (1500,1501,1800,4096,4097)");
                    }
               }
            }
                
            @Override
            public String getKidsMediaCriteria() {
                return getAdultMediaCriteria();
            }
        },
        QUICKREADS(null, null,
            DaoQueryTable.SIDELOAD),
        PRODUCTS(null, null, DaoQueryTable.PRODUCT_FULL) {	// products is a catchall media type for
            // functions who want to query for all
            // products regardless of title type.
            // does not query for files.
            @Override
            protected boolean hasQueryWithStacks(DaoSortType type) {
                return false;
            }
        },
        /**
         * Like PRODUCTS, this never stacks. It differs by also reading the sideload table and
         * filtering file types.
         */
        EVERYTHING(null, null, DaoQueryTable.PRODUCT_FULL, DaoQueryTable.SIDELOAD_FULL) {	// everything is a catchall media type for
                                        // functions who want to query for all
                                        // products and all files regardless of
                                        // title type.
            @Override
            protected boolean hasQueryWithStacks(DaoSortType type) {
                return false;
            }

            @Override
            public String getAdultMediaCriteria() {
                // Without storage permission, sideloaded files are left out
                if (SystemUtils.isMarshmallowAndPermissionDenied(NookApplication.getContext(), "android.permission.READ_EXTERNAL_STORAGE")) {
                    return("l.product_type NOT IN (1500,1501,1800,4096,4097)");
                }
                else
                {
                    boolean showEPubFiles = 
                        PreferenceManager.getDefaultSharedPreferences(NookApplication.getContext()).getBoolean("pref_lib_enable_show_epub_downloads", true);
                    boolean showPdfFiles = 
                        PreferenceManager.getDefaultSharedPreferences(NookApplication.getContext()).getBoolean("pref_lib_enable_show_pdf_downloads", false);
                    
                    if (!showEPubFiles && !showPdfFiles) {
                        return("(l.product_type IS NOT 4096 AND l.product_type IS NOT 4097)");
                    } else if (showEPubFiles && !showPdfFiles) {
                        return("l.product_type IS NOT 4097");
                    } else if (!showEPubFiles && showPdfFiles) {
                        return("l.product_type IS NOT 4096");
                    } else {
                        return(null);
                    }
                }
               
            }
            
            @Override
            public String getKidsMediaCriteria() {
                return getAdultMediaCriteria();
            }
        },
		ACTIVE_SHELF_NOT_ISSUES("l.product_type IN(1, 4, 1500,1501,1800,4096,4097)",
			"l.product_type IN(1, 4, 1500,1501,1800,4096,4097)",
			DaoQueryTable.PRODUCT_FULL, 
			DaoQueryTable.SIDELOAD_FULL) { // Active Shelf items minus Periodicals
            // Unlike ALL, FILES and EVERYTHING, there is no storage-permission check here, so the
            // file types depend only on the two preferences. With the defaults the list is 1, 4,
            // 1500, 1501, 1800, 4096.
            @Override
            public String getAdultMediaCriteria() {
                boolean showEPubFiles = 
                    PreferenceManager.getDefaultSharedPreferences(NookApplication.getContext()).getBoolean("pref_lib_enable_show_epub_downloads", true);
                boolean showPdfFiles = 
                    PreferenceManager.getDefaultSharedPreferences(NookApplication.getContext()).getBoolean("pref_lib_enable_show_pdf_downloads", false);
                
                if (!showEPubFiles && !showPdfFiles) {
                    return("l.product_type IN(1, 4, 1500,1501)");
                } else if (showEPubFiles && !showPdfFiles) {
                    return("l.product_type IN(1, 4, 1500,1501,1800,4096)");
                } else if (!showEPubFiles && showPdfFiles) {
                    return("l.product_type IN(1, 4, 1500,1501,4097)");
                } else {
                    return("l.product_type IN(1, 4, 1500,1501,1800,4096,4097)");
                }
            }
            
            @Override
            public String getKidsMediaCriteria() {
                return getAdultMediaCriteria();
            }            
		},
		/**
		 * Both tables are read, so sideloaded rows are included along with products.
		 */
		ACTIVE_SHELF_ISSUES(
			LibraryDao.SELECTION_CRITERIA_ACTIVE_SHELF_ISSUE_ITEMS,
			LibraryDao.SELECTION_CRITERIA_ACTIVE_SHELF_ISSUE_ITEMS,
			DaoQueryTable.PRODUCT, 
			DaoQueryTable.SIDELOAD)
		{
            @Override
			public String getAdultMediaCriteria() {
				if(NookApplication.hasFeature(2)){
					return(LibraryDao.SELECTION_CRITERIA_ACTIVE_SHELF_ISSUE_ITEMS);
				}else{
					// Without feature 2 this is a plain list of type codes. It adds 6 and 5 to 3,
					// 2 and 7, and no longer matches by productSubTypeCode.
					return("l.product_type IN(3,2,6,7,5)");
				}
       	 }
			
            @Override
             public String getKidsMediaCriteria() {
				if(NookApplication.hasFeature(2)){
					return(LibraryDao.SELECTION_CRITERIA_ACTIVE_SHELF_ISSUE_ITEMS);
				}else{
					return("l.product_type IN(3,2,6,7,5)");
				}
        	 }
		},
		
		DICT("dc_item_type= DICT", "dc_item_type= DICT", 
			DaoQueryTable.DEVICE_CONTENT);

        private List<String> mSelectionCriteriaAdultProfile;
        private List<String> mSelectionCriteriaKidsProfile;
        private List<String> mSelectionCriteriaWithSubscriptionParents;
        protected final String[] DEFAULT_STACK_SELECTOR = { "subStackEan", "seriesId" };
        protected final String[] DEFAULT_STACK_SELECTOR_WITH_VIDEO = { "subStackEan", "seasonEAN", "seriesId" };
        private final DaoQueryTable[] mTables;
        // usually restricted to particular product_type values
        private String mMediaTypeCriterionAdultProfile;
        private String  mMediaTypeCriterionKidsProfile;

        /**
         * The first criterion applies to the adult profile and the second to the kids profile.
         * Either may be null. The tables are kept in the order given, and the varargs array is
         * stored without copying.
         */
        DaoMediaType(String mMediaTypeCriterionAdultProfile,
                String mMediaTypeCriterionKidsProfile,
                DaoQueryTable... mTables) {
            this.mTables = mTables;
            this.mMediaTypeCriterionAdultProfile = mMediaTypeCriterionAdultProfile;
            this.mMediaTypeCriterionKidsProfile = mMediaTypeCriterionKidsProfile;
        }
                
        /**
         * Returns the adult criterion passed to the constructor, which may be null. Constants that
         * build the criterion at call time override this.
         */
        public String getAdultMediaCriteria() {
            return(mMediaTypeCriterionAdultProfile);
        }
        
        public String getKidsMediaCriteria() {
            return(mMediaTypeCriterionKidsProfile);
        }
        /**
         * @return the type of stack for this media type
         */
        protected int getStackType() {
        	return 4;
        }
        /**
         * @param isSideload whether the stack type is for books in the SideLoad table
         * @return the type of stack for this media type
         */
        protected int getStackType(boolean isSideload) {
			return isSideload ? 5 : 4;
        }
        /**
         * @param type sort type.
         * @return true if the sort type can have query with stacks
         */
        protected boolean hasQueryWithStacks(DaoSortType type) {
            return true;
        }

        /**
         * This default applies to every constant except APPS and NOOK_APPS.
         */
        protected StackCursor.NullHandling getStackNullHandling() {
            return StackCursor.NullHandling.DISTINCT_AFTER;
        }
    }

    
}
