/*
 * Looks up dictionary definitions through a content provider and tracks which installed dictionary
 * is the default. The default ean comes from shared preferences, or else from the lowest-ean
 * dictionary product in the provider. Each performLookup maps that ean to a database path in
 * mDbName, which getCSS, efigsDictionaryLookup and getRootWord pass as the dbName query parameter,
 * so getCSS only targets a dictionary after a lookup has run. Definitions are stored
 * gzip-compressed and are fetched for the term and for its root word. Database corruption, disk
 * errors or a missing table close the database and delete the default dictionary.
 */
package com.lorvoro.lib.nookcore.adapter;

import android.content.ContentResolver;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabaseCorruptException;
import android.database.sqlite.SQLiteDiskIOException;
import android.database.sqlite.SQLiteException;
import android.net.Uri;
import android.text.TextUtils;

import com.bn.nook.cloud.iface.Log;
import com.bn.nook.model.QueryHelper;
import com.bn.nook.model.product.ParcelableProduct;
import com.bn.nook.model.product.Products;
import com.bn.nook.model.product.SmartProductCursor;
import com.bn.nook.util.CollectionUtils;
import com.bn.nook.util.CrashTracker;
import com.lorvoro.encore.D;
import com.lorvoro.lib.nookcore.util.NookDictionaryHelper;
import com.lorvoro.lib.nookinterfaces.DictionaryLookup;
import com.lorvoro.lib.nookinterfaces.DictionaryLookupProviderAPI;
import com.lorvoro.lib.nookinterfaces.DictionaryLookupStorage;
import com.lorvoro.lib.nookinterfaces.NookCoreContext;
import com.lorvoro.lib.nookinterfaces.ProductInterface;
import com.lorvoro.util.IOUtils;
import com.peldavex.provider.PeldaVexProvider.PeldaVexStore;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.text.Normalizer;
import java.util.Locale;
import java.util.zip.GZIPInputStream;

public class DictionaryLookupStorageImpl implements DictionaryLookupStorage {

    private static final String TAG = "DictionaryLookupStorageImpl";

    private final ContentResolver mContentResolver;
    private final Context mContext;
    private final NookCoreContext mCoreContext;

    /**
     * Loaded by getDefaultEan in the constructor and replaced by setDefaultEan; it may stay null
     * when no dictionary product exists yet.
     */
    private String mDefaultDictionaryEan;
    /**
     * Null until the first performLookup, then recomputed on every lookup from the default ean.
     */
    private String mDbName;

    public DictionaryLookupStorageImpl(Context context, NookCoreContext coreContext) {
        mContext = context;
        mCoreContext = coreContext;
        mContentResolver = mContext.getContentResolver();
        // Runs eagerly so that performLookup can check mDefaultDictionaryEan without querying the
        // provider again.
        getDefaultEan();
    }

    @Override
    public void setDefaultEan(String ean) {
        // Uses the same preference file and key that getDefaultEan reads.
        SharedPreferences sp = mContext.getSharedPreferences("dictionary_preference",
                Context.MODE_MULTI_PROCESS);
        // commit writes synchronously, so the value is persisted before the cached field changes.
        sp.edit().putString("default_dictionary", ean).commit();
        mDefaultDictionaryEan = ean;
    }

    @Override
    public String performLookup(DictionaryLookup lookup) {
        if (lookup == null)
            throw new IllegalArgumentException("Null lookup object");

        String lookupStr = lookup.getTerm();
        if (D.D) Log.d(TAG, "performLookup: " + lookupStr);

        // Without a default ean, returns before mDbName is touched, so getCSS keeps using the
        // previous database path.
        if (TextUtils.isEmpty(mDefaultDictionaryEan)) {
            Log.w(TAG, "Could not find default DB in ROM - " + Locale.getDefault());
            return null;
        }

        // Resolved on every call, so a setDefaultEan takes effect on the next lookup.
        mDbName = NookDictionaryHelper.getDictionaryPath(mDefaultDictionaryEan);
        if (D.D) Log.d(TAG, "performLookup: database: " + mDbName);

        String ret = null;

        if (!TextUtils.isEmpty(mDbName)) {
            if (NookDictionaryHelper.doesDBExist(mDbName)) {
                if (!TextUtils.isEmpty(lookupStr)) {
                    // Corrupt-database and disk I/O errors always delete the dictionary, while
                    // other SQLiteExceptions do so only when the message names a missing table and
                    // are otherwise rethrown. After a deletion the method returns null.
                    try {
                        ret = doEfigsDictionaryLookup(lookup);
                    } catch (SQLiteDatabaseCorruptException e) {
                        deleteDictionaryForSQLiteException();
                    } catch (SQLiteDiskIOException e) {
                        deleteDictionaryForSQLiteException();
                    } catch (SQLiteException e) {
                        if (e.getMessage().contains("no such table")) {
                            deleteDictionaryForSQLiteException();
                        } else {
                            throw e;
                        }
                    }
                }
            }
        }

        return ret;
    }

    @Override
    public boolean dictionaryExists(String ean) {
        File f = NookDictionaryHelper.getDictionaryFile(ean);

        if (D.D) Log.d(TAG, "dictionaryExists: "
                + f.getAbsolutePath() + ", exists " + f.exists());

        // Checks only the file on disk, not the provider's product record.
        return f.exists();
    }

    @Override
    public void deleteDictionary(String ean) {
        Products.deleteLockerItem(mContext, ean);
    }

    @Override
    public String getCSS(String cssId) {
        String ret = null;
        // The cssId is passed as the selection with "term" as its only argument, and the provider
        // decides how to interpret them.
        Uri.Builder builder = DictionaryLookupProviderAPI.NookMetaDataTableMetaData.CONTENT_URI.buildUpon();
        builder.appendQueryParameter("dbName", mDbName);
        Uri uri = builder.build();

        Cursor cursor = mContentResolver.query(uri, null, cssId, new String[] {
            "term"
        }, null);

        if (cursor != null && cursor.moveToFirst()) {
            // Takes the first column of the first row only, then swaps one font name in the CSS
            // text.
            ret = cursor.getString(0);
            // still need to replace ascender sans. should be mundo sans
            ret = ret.replace("Ascender Sans", "Mundo Sans");
        } else {
            Log.w(TAG, "Could not get CSS from DB - returning default");
        }

        if (cursor != null) {
            cursor.close();
        }

        return ret;
    }

    @Override
    public ProductInterface getDefaultDictionary() {
        // Filters on the default ean, so at most the matching dictionary product is built from the
        // first row.
        Cursor c = queryMediaProviderDB(mContentResolver, mDefaultDictionaryEan);
        ParcelableProduct product = null;
        if (c != null && c.getCount() > 0) {
            c.moveToFirst();
            product = Products.newParcelableLockerProductFromCursorAtPosition(c, c
                    .getPosition());
        }
        if (c != null) {
            c.close();
        }

        return product;
    }

    /**
     * get current default dictionary ean. if SharedPreference does not have entry,
     * query PeldaVexProvider for Dictionary and set the first one in the list to be default and
     * save it to SharedPreference. If there is no Dictionary in PeldaVexProvider, return null
     *
     * @return the ean of default dictionary. null if there is no dictionary installed yet
     */
    private String getDefaultEan() {
        SharedPreferences sp = mContext.getSharedPreferences("dictionary_preference",
                Context.MODE_MULTI_PROCESS);
        mDefaultDictionaryEan = sp.getString("default_dictionary", null);

        if (D.D) Log.d(TAG, "getDefaultEan: mDefaultDictionaryEan = " + mDefaultDictionaryEan);

        if (TextUtils.isEmpty(mDefaultDictionaryEan)) {
            if (D.D) Log.d(TAG, "getDefaultEan: "
                    + "Empty default dictionary ean. Query from PeldaVexProvider...");

            Cursor c = queryMediaProviderDB(mContentResolver);
            if (c != null && c.getCount() > 0) {
                c.moveToFirst();
                // The provider sorts by "ean ASC", so the lowest ean becomes the default and is
                // persisted for later instances.
                mDefaultDictionaryEan = c.getString(c.getColumnIndex("ean"));
                sp.edit().putString("default_dictionary", mDefaultDictionaryEan)
                        .commit();
            }
            if (c != null) {
                c.close();
            }
        }

        return mDefaultDictionaryEan;
    }

    /**
     * Decodes the whole blob with ByteArrayOutputStream.toString, which uses the platform default
     * charset. On an IOException it returns whatever was decoded so far, possibly an empty string.
     */
    private String uncompressGZipBlob(byte[] blob) {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        GZIPInputStream gz = null;

        try {

            try {
                ByteArrayInputStream bais = new ByteArrayInputStream(blob);
                gz = new GZIPInputStream(bais);
                IOUtils.copy(gz, baos);
                baos.flush();
            } catch (IOException e) {
                Log.e(TAG, "uncompressGZipBlob", e);
            }
            return baos.toString();
        } finally {
            try {
                if (gz != null) {
                    gz.close();
                }
                baos.close();
            } catch (IOException e) {
                Log.e(TAG, "uncompressGZipBlob", e);
            }
        }
    }

    private String doEfigsDictionaryLookup(DictionaryLookup lookup) {
        String resultStr = null;
        // The first pass uses the lowercased term, and toLowerCase follows the default locale.
        resultStr = doEfigsDictionaryLookupPlain(lookup.getTerm().toLowerCase());

        if (TextUtils.isEmpty(resultStr)) {
            // NFD splits accented letters into a base letter plus combining marks, and removing
            // non-ASCII characters then drops the marks. For example, "Café" becomes "Cafe" and
            // then "cafe". Letters outside ASCII with no base form are removed entirely.
            String TEXT = Normalizer.normalize(lookup.getTerm(), Normalizer.Form.NFD);
            String withoutDiacritic = TEXT.replaceAll("[^\\p{ASCII}]", "");
            resultStr = doEfigsDictionaryLookupPlain(withoutDiacritic.toLowerCase());
            if (TextUtils.isEmpty(resultStr)) {
                // Both passes failed, so the result is forced to empty, and the check below turns
                // it into a null return.
                resultStr = "";
            }
        }

        if (!TextUtils.isEmpty(resultStr)) {
            // History is written only for a found definition of a lookup that carries an ean.
            if (!TextUtils.isEmpty(lookup.getEan())) {
                saveLookupToDB(lookup);
            }
            return resultStr;
        }
        return null;
    }

    private String doEfigsDictionaryLookupPlain(String lookup) {
        String result = null;
        String rootWord = null;

        // Returns the term's own definitions followed by those of its root word when the
        // inflections table names one. It never returns null; a missing part contributes an empty
        // string.
        result = efigsDictionaryLookup(lookup, mContentResolver);
        rootWord = getRootWord(lookup, mContentResolver);

        if (rootWord != null) {
            String rootResult = efigsDictionaryLookup(rootWord, mContentResolver);
            result = (result == null ? "" : result)
                    + (rootResult == null ? "" : rootResult);
        } else {
            result = (result == null ? "" : result);
        }

        return result;
    }

    private String efigsDictionaryLookup(String lookupStr, ContentResolver resolver) {
        if (lookupStr != null) {
            // Trimming is done here, so callers may pass padded terms; a null term is passed on
            // unchanged.
            lookupStr = lookupStr.trim();
        }

        Uri.Builder builder = DictionaryLookupProviderAPI.EFIGSTableMetaData.CONTENT_URI.buildUpon();
        builder.appendQueryParameter("dbName", mDbName);
        Uri uri = builder.build();
        Cursor cursor = mContentResolver.query(uri, null, lookupStr, new String[] {
            "term"
        }, null);

        if (cursor == null) {
            return null;
        }
        String definition = null;
        try {
        if (cursor.moveToFirst()) {
            do {
                // Column 2 holds the compressed definition. Each matching row is decompressed, and
                // rows are joined with "<br><br>", so two entries give "A<br><br>B".
                byte[] blob = cursor.getBlob(2);
                String uncompressStr = null;
                if (definition == null) {
                    uncompressStr = uncompressGZipBlob(blob);
                    definition = uncompressStr;
                } else {
                    uncompressStr = uncompressGZipBlob(blob);
                    definition = definition + "<br><br>" + uncompressStr;
                }
            } while (cursor.moveToNext());
        }
        } finally {
            cursor.close();
        }

        // Returns null both for no rows and for rows that decode to empty text.
        if (definition == null || definition.length() <= 0) {
            return null;
        }

        return definition;
    }

    private String getRootWord(String lookupStr, ContentResolver resolver) {
        String rootWord = null;

        Uri.Builder builder = DictionaryLookupProviderAPI.InflectionsTableMetaData.CONTENT_URI.buildUpon();
        builder.appendQueryParameter("dbName", mDbName);
        Cursor cursor = resolver.query(builder.build(), null, lookupStr, new String[] {
            "inflected"
        }, null);

        try {
            if (cursor != null && cursor.moveToFirst()) {
                // Only the first matching row's column 2 is used as the root, and any later rows
                // are ignored.
                rootWord = cursor.getString(2);
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return rootWord;
    }

    private void saveLookupToDB(DictionaryLookup lookup) {
        if (TextUtils.isEmpty(lookup.getTerm()))
            return;

        if (lookup.getTerm().trim().length() == 0)
            return;
        // getDefaultEan re-reads preferences, so the entry is filed under the persisted default
        // ean rather than the lookup's own ean.
        mCoreContext.getDictionaryHistoryStorage().add(getDefaultEan(), lookup);
    }

    protected static Cursor queryMediaProviderDB(ContentResolver resolver) {
        return queryMediaProviderDB(resolver, null);
    }

    protected static Cursor queryMediaProviderDB(ContentResolver resolver, String ean) {
        String[] selectionArgs;
        // The argument count must match the placeholders: "DICT" alone for the type filter, or
        // "DICT" and the ean when the ean filter is appended below.
        if (TextUtils.isEmpty(ean)) {
            selectionArgs = new String[] {
                "DICT"
            };
        } else {
            selectionArgs = new String[] {
                "DICT", ean
            };
        }

        // Adds content_url to the default projection, and the same array is given to
        // SmartProductCursor so its columns line up.
        final String[] mLibraryItemsProjection = CollectionUtils.arrayConcat(
                QueryHelper.LIBRARYITEMS_PROJECTION_DEFAULT, new String[] {
                    "content_url"
                });

        String selection = "dc_item_type=?";

        if (!TextUtils.isEmpty(ean)) {
            selection += " AND ean=?";
        }

        Cursor cursor = resolver.query(
                PeldaVexStore.Docs.Products.EXTERNAL_CONTENT_URI,
                mLibraryItemsProjection,
                selection,
                selectionArgs,
                "ean ASC");

        if (cursor == null) {
            Log.w(TAG, "queryMediaProviderDB: null cursor");
        }

        // The result is wrapped even when the provider returned null.
        return new SmartProductCursor(cursor, mLibraryItemsProjection);
    }

    private void deleteDictionaryForSQLiteException() {
        String message = "Dictionary DB is corrupted:" + mDbName;
        CrashTracker.leaveBreadcrumb(message);
        Log.e(TAG, message);

        // Closes the open database before its file is removed. Deletion goes through the
        // application's storage instance and uses mDefaultDictionaryEan, but the preference still
        // names that ean afterward.
        NookDictionaryHelper.closeDatabase();
        ((NookCoreContext.Getter) mContext.getApplicationContext()).getNookCoreContext()
                .getDictionaryLookupStorage()
                .deleteDictionary(mDefaultDictionaryEan);
    }
}
