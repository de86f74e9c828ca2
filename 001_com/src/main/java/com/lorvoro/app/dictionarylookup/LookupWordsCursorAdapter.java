/*
 * Binds rows from the dictionary lookup history content provider to list items, and wraps every
 * query and delete on that provider, each scoped to the current profile id. The word list query
 * takes its ORDER BY clause from SystemBarMenuHelper's current sort order. The details query reads
 * all stored columns for one word. The profile id is fetched once and cached in a static field for
 * the whole process.
 */
package com.lorvoro.app.dictionarylookup;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Typeface;
import android.net.Uri;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.TextView;

import com.bn.nook.cloud.iface.Log;
import com.bn.nook.model.profile.Profile;
import com.lorvoro.app.lib.R;
import com.lorvoro.lib.nookinterfaces.DictionaryHistoryProviderAPI;

public class LookupWordsCursorAdapter extends CursorAdapter {

    private static final String TAG = LookupWordsCursorAdapter.class.getSimpleName();
    /**
     * -1 means the id is not loaded yet. getProfileID reloads it while the value is zero or
     * negative.
     */
    private static long mProfileID=-1;

    public LookupWordsCursorAdapter(Context context, Cursor c) {
        // Passing true turns on CursorAdapter's auto-requery, so the cursor is requeried when its
        // content changes.
        super(context, c, true);
    }

    /**
     * Shows the lookup word of the current cursor row in the item's text view.
     *
     * @param view the list item view
     * @param context current context
     * @param cursor The cursor from which to get the data.  The cursor is already
     * moved to the correct position.
     */
    @Override
    public void bindView(View view, Context context, Cursor cursor) {

        final TextView textView = (TextView) view.findViewById(R.id.dl_text);
        // Each word is kept to one line, and a long word is cut at the end with an ellipsis.
        textView.setSingleLine();
        textView.setEllipsize(TextUtils.TruncateAt.END);
        textView.setTypeface(Typeface.create("mundo_sans", Typeface.NORMAL));
        // The "lookupword" column must be in the cursor's projection; queryDictionaryLookupWordsDB
        // includes it.
        final String text = cursor.getString(cursor.getColumnIndex("lookupword"));
        textView.setText(text);
    }

    /**
     * Inflates a new list item view.
     *
     * @param context current context
     * @param cursor the cursor from which to get the data. The cursor is already
     * moved to the correct position.
     * @param parent the parent to which the new view is attached to
     * @return the newly created view.
     */
    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        final LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        final View view = inflater.inflate(R.layout.dl_list_item_layout, parent, false);

        return view;
    }

    public static Cursor queryDictionaryLookupWordsDB(Context context) {

        final ContentResolver cr = context.getContentResolver();

        // The sort clause comes from the shared menu helper, so changing the sort there and
        // requerying reorders the list.
        String sortOrder = SystemBarMenuHelper.getInstance().getSortOrder();

        Log.d(TAG, "queryDictionaryLookupWordsDB: profile ID = " + getProfileID(context));

        // "_id" is selected because CursorAdapter needs that column to identify rows.
        final Cursor c = cr.query(DictionaryHistoryProviderAPI.CONTENT_URI_CLIENT,
                new String[] { "_id",
                        "ean",
                        "lookupword"                },
                "profileId=?",
                new String [] {String.valueOf(getProfileID(context))},
                sortOrder);

        return c;
    }

    /**
     * Returns every stored column for one word in the current profile. The detail fragment reads
     * only the first row.
     */
    public static Cursor queryDictionaryLookupWordDetails(Context context, String lookupWord) {

        final ContentResolver cr = context.getContentResolver();
        final String where = "lookupword=? AND profileId=?";
        final String[] selectionArgs = {lookupWord, String.valueOf(getProfileID(context))};

        final Cursor c = cr.query(DictionaryHistoryProviderAPI.CONTENT_URI_CLIENT,
                new String[] { "_id",
                        "lookupword",
                        "book_title",
                        "ean",
                        "pagenumber",
                        "lastupdated",
                        "bookdna",
                        "lookup_context",
                        "rmsdk_start_loc",
                        "rmsdk_end_loc"},
                where,
                selectionArgs,
                "lookupword COLLATE NOCASE ASC");

        return c;
    }

    /**
     * Deletes every row for the word in the current profile. bookDNA is not part of the where
     * clause; it travels as the "ean" query parameter on the URI, and the provider decides what to
     * do with it. Returns the count of deleted rows.
     */
    public static int deleteDictionaryLookupWord(Context context, String lookupWord, String bookDNA) {
        final ContentResolver cr = context.getContentResolver();
        final String where = "lookupword=? AND profileId=?";
        final String[] selectionArgs = {lookupWord, String.valueOf(getProfileID(context))};

        Uri uri = DictionaryHistoryProviderAPI.CONTENT_URI_CLIENT.buildUpon().appendQueryParameter("ean", bookDNA).build();

        return cr.delete(uri, where, selectionArgs);
    }

    /**
     * Removes the whole lookup history of the current profile and returns the count of deleted
     * rows.
     */
    public static int deleteDictionaryLookupHistory(Context context) {
        final ContentResolver cr = context.getContentResolver();
        final String where = "profileId=?";
        final String[] selectionArgs = {String.valueOf(getProfileID(context))};

        return cr.delete(DictionaryHistoryProviderAPI.CONTENT_URI_CLIENT, where, selectionArgs);
    }

    /**
     * Loads the id from the current profile on first use, and again while the cached value is not
     * positive. After that, every call returns the cached id.
     */
    public static long getProfileID(Context context) {

        if (mProfileID <=0) {
            mProfileID = Profile.getCurrentProfileInfo(context.getContentResolver()).getId();
        }
        return mProfileID;
    }

}
