package com.lorvoro.lib.nookcore.provider;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import com.lorvoro.lib.nookcore.util.NookDictionaryHelper;

/**
 * The installed dictionaries' words, inflections and styles (DictionaryLookupProviderAPI), read
 * from the dictionary database that a query's "dbName" names; the selection is the term looked up.
 * Read only.
 */
public class DictionaryLookupProvider extends ContentProvider {

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        return NookDictionaryHelper.queryDatabase(uri, selection);
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        throw new UnsupportedOperationException("The dictionaries are read only");
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("The dictionaries are read only");
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("The dictionaries are read only");
    }
}
