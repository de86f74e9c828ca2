/*
 * Collects the content URIs and column marker interfaces that callers use to address the tables
 * and views of one content provider; nothing here runs a query. Most nested classes pair an
 * EXTERNAL_CONTENT_URI directly under the authority with an INTERNAL_CONTENT_URI produced by their
 * own getContentUri("internal"), which inserts the volume name as the first path segment. Several
 * classes add client, syncin, syncack and syncout adds/updates/deletes variants of the same table
 * path, so a caller picks the operation through the URI it passes. Static URI fields are parsed
 * once when their class initializes, while each getContentUri call parses a new Uri.
 */
package com.peldavex.provider.PeldaVexProvider;

import android.net.Uri;
import android.provider.BaseColumns;
import android.provider.MediaStore;

/**
 * Content URIs of the Nook data provider.
 */
public final class PeldaVexStore {

    /**
     * Not declared final, so it is not a compile-time constant: it cannot be used as a switch case
     * label, and code that reads it gets its current value at run time.
     */
    public static int MEDIA_TYPE_DOCS = 101;

    /**
     * Groups every table and view URI holder as nested types; it declares no fields or methods of
     * its own.
     */
    public final static class Docs {
    	
    	/**
    	 * Declares no columns of its own, so implementing it gives a class exactly the
    	 * MediaStore.MediaColumns constant names, which include the BaseColumns ones.
    	 */
    	public interface DocsColumns extends MediaStore.MediaColumns {
    	}

    	/**
    	 * Adds nothing to DocsColumns, so Products and LibraryItems expose the same column
    	 * constant names as Media.
    	 */
    	public interface ProductColumns extends DocsColumns {
    	}
    	
    	// ***************************************************************************  	
    	// Media content uri
    	// ***************************************************************************
    	
    	public static final class Media implements DocsColumns {
    		/**
             * The content:// style URL for the internal storage.
             */
            public static final Uri INTERNAL_CONTENT_URI =
                    getContentUri("internal");
            
            /**
             * Has no volume segment, unlike INTERNAL_CONTENT_URI, which getContentUri builds with
             * "internal" placed before docs.
             */
            public static final Uri EXTERNAL_CONTENT_URI =
                    Uri.parse("content://com.lorvoro.app.lib.providers.nookdata/docs");

            /**
             * Plain string concatenation: getContentUri("internal") gives the authority followed
             * by /internal/docs. A null volume name produces the literal segment "null" rather
             * than an exception, and a name containing a slash adds extra path segments.
             */
            public static Uri getContentUri(String volumeName) {
                return Uri.parse("content://com.lorvoro.app.lib.providers.nookdata/"
                        + volumeName + "/docs");
            }
    	}
    
    	/**
    	 * Follows the same external/internal pattern as Media, with library_items as the table
    	 * segment, and adds separate raw query URIs.
    	 */
    	public static final class LibraryItems implements ProductColumns {
    		/**
             * The content:// style URL for the internal storage.
             */
            public static final Uri INTERNAL_CONTENT_URI =
                    getContentUri("internal");
            
            public static final Uri EXTERNAL_CONTENT_URI =
                    Uri.parse("content://com.lorvoro.app.lib.providers.nookdata/library_items");

            /**
             * For "internal" this returns the authority followed by /internal/library_items, which
             * equals INTERNAL_CONTENT_URI.
             */
            public static Uri getContentUri(String volumeName) {
                return Uri.parse("content://com.lorvoro.app.lib.providers.nookdata/"
                        + volumeName + "/library_items");
            }
            
            // For raw_query retrieval of library_items
            public static final Uri INTERNAL_RAW_QUERY_URI =
                    Uri.parse("content://com.lorvoro.app.lib.providers.nookdata/internal/raw_query");
            
            /**
             * The raw query URIs do not contain the library_items segment. The internal variant
             * puts "internal" before raw_query, mirroring the volume placement that getContentUri
             * uses, and the nocache form differs only in its last segment.
             */
            public static final Uri EXTERNAL_RAW_QUERY_URI =
                    Uri.parse("content://com.lorvoro.app.lib.providers.nookdata/raw_query");

            // For raw_query retrieval of library_items without caching
            public static final Uri EXTERNAL_RAW_QUERY_NOCACHE_URI =
                    Uri.parse("content://com.lorvoro.app.lib.providers.nookdata/raw_query_nocache");
        }
    	
    	// ***************************************************************************
    	// Product instance uri
    	// ***************************************************************************
    	
    	public static final class Products implements ProductColumns {
    		/**
             * The content:// style URL for the internal storage.
             */
            public static final Uri INTERNAL_CONTENT_URI =
                    getContentUri("internal");
            
            /**
             * The suffixed URIs below reuse the products path and add one more segment for each
             * operation, for example /products/syncin.
             */
            public static final Uri EXTERNAL_CONTENT_URI =
            	Uri.parse("content://com.lorvoro.app.lib.providers.nookdata/products");
            
            /**
             * The internal variants are written out as literals rather than derived from
             * INTERNAL_CONTENT_URI, so changing getContentUri does not change them.
             */
            public static final Uri INTERNAL_CONTENT_URI_CLIENT =
                Uri.parse("content://com.lorvoro.app.lib.providers.nookdata/internal/products/client");

            public static final Uri INTERNAL_CONTENT_URI_SYNC_IN =
                Uri.parse("content://com.lorvoro.app.lib.providers.nookdata/internal/products/syncin");

            public static final Uri INTERNAL_CONTENT_URI_SYNC_ACK =
                Uri.parse("content://com.lorvoro.app.lib.providers.nookdata/internal/products/syncack");

            public static final Uri INTERNAL_CONTENT_URI_SYNC_OUT_ADDS =
                Uri.parse("content://com.lorvoro.app.lib.providers.nookdata/internal/products/syncoutadds");

            public static final Uri INTERNAL_CONTENT_URI_SYNC_OUT_UPDATES =
                Uri.parse("content://com.lorvoro.app.lib.providers.nookdata/internal/products/syncoutupdates");

            public static final Uri INTERNAL_CONTENT_URI_SYNC_OUT_DELETES =
                Uri.parse("content://com.lorvoro.app.lib.providers.nookdata/internal/products/syncoutdeletes");

            /**
             * The external variants have the same suffixes as the internal ones, without the
             * /internal segment.
             */
            public static final Uri EXTERNAL_CONTENT_URI_CLIENT =
                Uri.parse("content://com.lorvoro.app.lib.providers.nookdata/products/client");

            public static final Uri EXTERNAL_CONTENT_URI_SYNC_IN =
                Uri.parse("content://com.lorvoro.app.lib.providers.nookdata/products/syncin");

            public static final Uri EXTERNAL_CONTENT_URI_SYNC_ACK =
                Uri.parse("content://com.lorvoro.app.lib.providers.nookdata/products/syncack");

            public static final Uri EXTERNAL_CONTENT_URI_SYNC_OUT_ADDS =
                Uri.parse("content://com.lorvoro.app.lib.providers.nookdata/products/syncoutadds");

            public static final Uri EXTERNAL_CONTENT_URI_SYNC_OUT_UPDATES =
                Uri.parse("content://com.lorvoro.app.lib.providers.nookdata/products/syncoutupdates");

            public static final Uri EXTERNAL_CONTENT_URI_SYNC_OUT_DELETES =
                Uri.parse("content://com.lorvoro.app.lib.providers.nookdata/products/syncoutdeletes");
            
            /**
             * INTERNAL_CONTENT_URI is built here with "internal", giving the authority followed by
             * /internal/products.
             */
            public static Uri getContentUri(String volumeName) {
                return Uri.parse("content://com.lorvoro.app.lib.providers.nookdata/" 
                        + volumeName + "/products");
            }
        }
    	
    	// ***************************************************************************
    	// Entitlemets instance uri
    	// ***************************************************************************
    	
    	public static final class Entitlements {
            /**
             * The content:// style URL for the internal storage.
             */
            public static final Uri INTERNAL_CONTENT_URI =
                    getContentUri("internal");
            
            /**
             * Entitlements implements no column interface, and it defines client and sync variants
             * only in the external form, with no literal internal counterparts.
             */
            public static final Uri EXTERNAL_CONTENT_URI =
        		Uri.parse("content://com.lorvoro.app.lib.providers.nookdata/entitlements");
            
            public static final Uri EXTERNAL_CONTENT_URI_CLIENT =
                    Uri.parse("content://com.lorvoro.app.lib.providers.nookdata/entitlements/client");

                public static final Uri EXTERNAL_CONTENT_URI_SYNC_IN =
                    Uri.parse("content://com.lorvoro.app.lib.providers.nookdata/entitlements/syncin");

                public static final Uri EXTERNAL_CONTENT_URI_SYNC_ACK =
                    Uri.parse("content://com.lorvoro.app.lib.providers.nookdata/entitlements/syncack");

                public static final Uri EXTERNAL_CONTENT_URI_SYNC_OUT_ADDS =
                    Uri.parse("content://com.lorvoro.app.lib.providers.nookdata/entitlements/syncoutadds");

                public static final Uri EXTERNAL_CONTENT_URI_SYNC_OUT_UPDATES =
                    Uri.parse("content://com.lorvoro.app.lib.providers.nookdata/entitlements/syncoutupdates");

                public static final Uri EXTERNAL_CONTENT_URI_SYNC_OUT_DELETES =
                    Uri.parse("content://com.lorvoro.app.lib.providers.nookdata/entitlements/syncoutdeletes");
            

            /**
             * Ends with a trailing slash; Uri equality compares the full string, so this value
             * does not equal a URI written without the slash.
             */
            public static final Uri EXTERNAL_EXEC_SQL_URI =
                    Uri.parse("content://com.lorvoro.app.lib.providers.nookdata/exec_sql/");

            /**
             * The volume name is the first path segment, so "internal" gives the authority
             * followed by /internal/entitlements.
             */
            public static Uri getContentUri(String volumeName) {
                return Uri.parse("content://com.lorvoro.app.lib.providers.nookdata/" 
                        + volumeName + "/entitlements");
            }
    	}
    	
    	public static final class EntitlementsProducts {

    		/**
    		 * An explicit public constructor means this holder of static fields can be
    		 * instantiated, although instances carry no state.
    		 */
    		public EntitlementsProducts() {
    		}

            /**
             * The content:// style URL for the internal storage.
             */
            public static final Uri INTERNAL_CONTENT_URI =
                    getContentUri("internal");
            
            /**
             * The external form ends with a slash, but getContentUri does not add one, so the two
             * forms differ in more than the volume segment.
             */
            public static final Uri EXTERNAL_CONTENT_URI =
        		Uri.parse("content://com.lorvoro.app.lib.providers.nookdata/entitlements_products_view/");

            public static Uri getContentUri(String volumeName) {
                return Uri.parse("content://com.lorvoro.app.lib.providers.nookdata/"
                        + volumeName + "/entitlements_products_view");
            }
    	}

    	/**
     	 * Shelfs
     	 */
    	
        public interface ShelfColumns extends BaseColumns{
        }

    	/**
    	 * Implements ShelfColumns, which only extends BaseColumns, so the column names available
    	 * through Shelf are _ID and _COUNT.
    	 */
    	public static final class Shelf implements ShelfColumns {
            /**
             * The content:// style URL for the internal storage.
             */
            public static final Uri INTERNAL_CONTENT_URI =
                    getContentUri("internal");
            
            /**
             * The client and sync variants below add their suffix after /shelf in the same way as
             * the Products and Entitlements variants.
             */
            public static final Uri EXTERNAL_CONTENT_URI =
        		Uri.parse("content://com.lorvoro.app.lib.providers.nookdata/shelf");

            public static final Uri EXTERNAL_CONTENT_URI_CLIENT =
            Uri.parse("content://com.lorvoro.app.lib.providers.nookdata/shelf/client");

            public static final Uri EXTERNAL_CONTENT_URI_SYNC_IN =
                Uri.parse("content://com.lorvoro.app.lib.providers.nookdata/shelf/syncin");

            public static final Uri EXTERNAL_CONTENT_URI_SYNC_ACK =
                Uri.parse("content://com.lorvoro.app.lib.providers.nookdata/shelf/syncack");

            public static final Uri EXTERNAL_CONTENT_URI_SYNC_OUT_ADDS =
                Uri.parse("content://com.lorvoro.app.lib.providers.nookdata/shelf/syncoutadds");

            public static final Uri EXTERNAL_CONTENT_URI_SYNC_OUT_UPDATES =
                Uri.parse("content://com.lorvoro.app.lib.providers.nookdata/shelf/syncoutupdates");

            public static final Uri EXTERNAL_CONTENT_URI_SYNC_OUT_DELETES =
                Uri.parse("content://com.lorvoro.app.lib.providers.nookdata/shelf/syncoutdeletes");
            
            public static Uri getContentUri(String volumeName) {
                return Uri.parse("content://com.lorvoro.app.lib.providers.nookdata/" 
                        + volumeName + "/shelf");
            }
        }

        /**
         * Refers to ShelfItemColumns, which is declared further down; Java resolves member types
         * by name regardless of their order in the file.
         */
        public static final class ShelfItem implements ShelfItemColumns {
            /**
             * The content:// style URL for the internal storage.
             */
            public static final Uri INTERNAL_CONTENT_URI =
                    getContentUri("internal");
            
            /**
             * The external sync and client variants below apply the shelf_item table segment,
             * using the same suffixes as Shelf.
             */
            public static final Uri EXTERNAL_CONTENT_URI =
        		Uri.parse("content://com.lorvoro.app.lib.providers.nookdata/shelf_item");

            public static final Uri EXTERNAL_CONTENT_URI_CLIENT =
            Uri.parse("content://com.lorvoro.app.lib.providers.nookdata/shelf_item/client");

            public static final Uri EXTERNAL_CONTENT_URI_SYNC_IN =
                Uri.parse("content://com.lorvoro.app.lib.providers.nookdata/shelf_item/syncin");

            public static final Uri EXTERNAL_CONTENT_URI_SYNC_ACK =
                Uri.parse("content://com.lorvoro.app.lib.providers.nookdata/shelf_item/syncack");

            public static final Uri EXTERNAL_CONTENT_URI_SYNC_OUT_ADDS =
                Uri.parse("content://com.lorvoro.app.lib.providers.nookdata/shelf_item/syncoutadds");

            public static final Uri EXTERNAL_CONTENT_URI_SYNC_OUT_UPDATES =
                Uri.parse("content://com.lorvoro.app.lib.providers.nookdata/shelf_item/syncoutupdates");

            public static final Uri EXTERNAL_CONTENT_URI_SYNC_OUT_DELETES =
                Uri.parse("content://com.lorvoro.app.lib.providers.nookdata/shelf_item/syncoutdeletes");
            
            public static Uri getContentUri(String volumeName) {
                return Uri.parse("content://com.lorvoro.app.lib.providers.nookdata/" 
                        + volumeName + "/shelf_item");
            }
        }

        /**
         * Like ShelfColumns, it adds nothing to BaseColumns; ShelfItem and ShelfDisplay implement
         * it.
         */
        public interface ShelfItemColumns extends BaseColumns {
        }

        /**
         * Shelf Display View - Shelf item
         */
        public static final class ShelfDisplay 
        implements ProductColumns, ShelfColumns, ShelfItemColumns {
            /**
             * The content:// style URL for the internal storage.
             */
            public static final Uri INTERNAL_CONTENT_URI =
                    getContentUri("internal");
            
            /**
             * The external path uses the shelf_display segment, but getContentUri builds the
             * internal form with a different path, so the two URIs do not share a table segment.
             */
            public static final Uri EXTERNAL_CONTENT_URI =
        		Uri.parse("content://com.lorvoro.app.lib.providers.nookdata/shelf_display");

            /**
             * For "internal" this gives the authority followed by
             * /internal/shelf_content/library_items/ with a trailing slash, which is the value
             * INTERNAL_CONTENT_URI holds.
             */
            public static Uri getContentUri(String volumeName) {
                return Uri.parse("content://com.lorvoro.app.lib.providers.nookdata/" 
                        + volumeName + "/shelf_content/library_items/");
            }
        }
        
        /**
         * Takes no volume argument and has no internal form; each call parses a new Uri for the
         * change_count path.
         */
        public static final class DatabaseChangeCount
        {
        	public static Uri getContentUri() {
                return Uri.parse("content://com.lorvoro.app.lib.providers.nookdata/change_count");
            }
        }
        
        /**
         * The checksums of a product's files (fileMd5, licenseMD5, keyMD5, serverContentMD5,
         * injectionFileMD5), one row per ean.
         */
        public static final class ProductsExtraInfo {
            /**
             * Also volume-free: each call returns a newly parsed Uri for products_extra_info, and
             * no static field caches it.
             */
            public static Uri getContentUri() {
                return Uri.parse("content://com.lorvoro.app.lib.providers.nookdata/products_extra_info");
            }
        }

        /**
         * Like Products, this class spells out both internal and external client and sync
         * variants, with the internal ones placing /internal before the table segment.
         */
        public static final class VideoPlayback {
            /**
             * The content:// style URL for the internal storage.
             */
            public static final Uri INTERNAL_CONTENT_URI =
                    getContentUri("internal");
            
        	/**
        	 * The external table URI; every variant below extends the same video_playback_position
        	 * segment with one more segment.
        	 */
        	public static final Uri EXTERNAL_CONTENT_URI =
            Uri.parse("content://com.lorvoro.app.lib.providers.nookdata/video_playback_position");


            public static final Uri INTERNAL_CONTENT_URI_CLIENT =
            	Uri.parse("content://com.lorvoro.app.lib.providers.nookdata/internal/video_playback_position/client");

            public static final Uri INTERNAL_CONTENT_URI_SYNC_IN =
                Uri.parse("content://com.lorvoro.app.lib.providers.nookdata/internal/video_playback_position/syncin");

            public static final Uri INTERNAL_CONTENT_URI_SYNC_ACK =
                Uri.parse("content://com.lorvoro.app.lib.providers.nookdata/internal/video_playback_position/syncack");

            public static final Uri INTERNAL_CONTENT_URI_SYNC_OUT_ADDS =
                Uri.parse("content://com.lorvoro.app.lib.providers.nookdata/internal/video_playback_position/syncoutadds");

            public static final Uri INTERNAL_CONTENT_URI_SYNC_OUT_UPDATES =
                Uri.parse("content://com.lorvoro.app.lib.providers.nookdata/internal/video_playback_position/syncoutupdates");

            public static final Uri INTERNAL_CONTENT_URI_SYNC_OUT_DELETES =
                Uri.parse("content://com.lorvoro.app.lib.providers.nookdata/internal/video_playback_position/syncoutdeletes");

            public static final Uri EXTERNAL_CONTENT_URI_CLIENT =
                Uri.parse("content://com.lorvoro.app.lib.providers.nookdata/video_playback_position/client");

            public static final Uri EXTERNAL_CONTENT_URI_SYNC_IN =
                Uri.parse("content://com.lorvoro.app.lib.providers.nookdata/video_playback_position/syncin");

            public static final Uri EXTERNAL_CONTENT_URI_SYNC_ACK =
                Uri.parse("content://com.lorvoro.app.lib.providers.nookdata/video_playback_position/syncack");

            public static final Uri EXTERNAL_CONTENT_URI_SYNC_OUT_ADDS =
                Uri.parse("content://com.lorvoro.app.lib.providers.nookdata/video_playback_position/syncoutadds");

            public static final Uri EXTERNAL_CONTENT_URI_SYNC_OUT_UPDATES =
                Uri.parse("content://com.lorvoro.app.lib.providers.nookdata/video_playback_position/syncoutupdates");

            public static final Uri EXTERNAL_CONTENT_URI_SYNC_OUT_DELETES =
                Uri.parse("content://com.lorvoro.app.lib.providers.nookdata/video_playback_position/syncoutdeletes");
            
            /**
             * "internal" gives the authority followed by /internal/video_playback_position, which
             * matches the prefix of the literal internal variants above.
             */
            public static Uri getContentUri(String volumeName) {
                return Uri.parse("content://com.lorvoro.app.lib.providers.nookdata/" 
                        + volumeName + "/video_playback_position");
            }
        }
        
        /**
         * Only the basic external/internal pair exists here, with no client or sync variants.
         */
        public static final class NookVideos {
        	/**
             * The content:// style URL for the internal storage.
             */
            public static final Uri INTERNAL_CONTENT_URI =
                    getContentUri("internal");
            
            public static final Uri EXTERNAL_CONTENT_URI =
    		Uri.parse("content://com.lorvoro.app.lib.providers.nookdata/nookvideos");

            public static Uri getContentUri(String volumeName) {
                return Uri.parse("content://com.lorvoro.app.lib.providers.nookdata/" 
                        + volumeName + "/nookvideos");
            }
        }


        /**
         * Another plain external/internal pair, whose path segment is a view name; getContentUri
         * places the volume before it in the same way as the other holders.
         */
        public static final class ProductVideo {
        	/**
             * The content:// style URL for the internal storage.
             */
            public static final Uri INTERNAL_CONTENT_URI =
                    getContentUri("internal");
            
            public static final Uri EXTERNAL_CONTENT_URI =
         	Uri.parse("content://com.lorvoro.app.lib.providers.nookdata/product_nookvideos_view");						

            public static Uri getContentUri(String volumeName) {
                return Uri.parse("content://com.lorvoro.app.lib.providers.nookdata/" 
                        + volumeName + "/product_nookvideos_view");
            }
        }
    }
}
