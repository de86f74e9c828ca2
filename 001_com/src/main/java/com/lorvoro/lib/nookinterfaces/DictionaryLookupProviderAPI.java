package com.lorvoro.lib.nookinterfaces;

import android.net.Uri;
import android.provider.BaseColumns;

/**
 * Content URIs for the dictionary lookup provider; all three tables share one provider authority.
 */
public final class DictionaryLookupProviderAPI {

    /**
     * BaseColumns gives each table the standard _ID and _COUNT column names.
     */
    public static final class EFIGSTableMetaData implements BaseColumns {

        /**
         * The content:// style URL for this table
         */
        public static final Uri CONTENT_URI = Uri
                .parse("content://com.lorvoro.app.lib.providers.dictionary.lookup/efigs_words");

    }

    public static final class InflectionsTableMetaData implements BaseColumns {

        /**
         * The content:// style URL for this table
         */
        public static final Uri CONTENT_URI = Uri
                .parse("content://com.lorvoro.app.lib.providers.dictionary.lookup/efigs_inflections");

    }

    public static final class NookMetaDataTableMetaData implements BaseColumns {

        /**
         * The content:// style URL for this table
         */
        public static final Uri CONTENT_URI = Uri
                .parse("content://com.lorvoro.app.lib.providers.dictionary.lookup/nook_metadata");
    }
}
