/*
 * Lists the books that have highlights or notes for the current profile. A loader queries the
 * annotations provider for each annotation's EAN and note flag; when it finishes, the distinct
 * EANs are collected, invalid ones are swapped for file paths, and a library-items cursor for
 * those EANs feeds the summary adapter. The same annotations cursor is turned into per-book
 * highlight info and handed to the host through Callbacks. refresh re-runs the library query with
 * the activity's current sort order and the last EAN set, and does nothing until the first load
 * has created the adapter.
 */
package com.lorvoro.lib.highlightsnotes;

import android.app.Activity;
import android.database.Cursor;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.ListFragment;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;

import com.bn.nook.cloud.iface.Log;
import com.bn.nook.model.product.Products;
import com.lorvoro.app.lib.R;
import com.lorvoro.lib.nookinterfaces.AnnotationsProviderAPI;

import java.util.ArrayList;
import java.util.HashSet;

public class HighlightsSummaryFragment extends ListFragment implements
        LoaderManager.LoaderCallbacks<Cursor> {

    private ListView mHighlightsummaryList;
    private HighlightsAndNotesActivity mHighlightsAndNotesActivity;
    private HighlightSummaryCursorAdapter mHighlightSummaryCursorAdapter;
    private TextView mEmptyTextView = null;
    private Callbacks mCallback;
    /**
     * Distinct EANs from the last load, after file-path substitution; null until onLoadFinished
     * runs with data.
     */
    String[] mEanArray = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The host is cast here, so this fragment only works inside HighlightsAndNotesActivity.
        mHighlightsAndNotesActivity = (HighlightsAndNotesActivity) getActivity();
        // Loader id 1 is the only id onCreateLoader answers.
        getLoaderManager().initLoader(1, null, this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        View viewRoot = inflater.inflate(R.layout.hl_fragment_highlights_summary_list, container,
                false);
        mHighlightsummaryList = (ListView) viewRoot.findViewById(android.R.id.list);
        // Shown or hidden by onLoadFinished depending on whether the library query found items.
        mEmptyTextView = (TextView) (viewRoot.findViewById(android.R.id.empty));
        
        return viewRoot;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // The host must implement Callbacks; onAttach runs before onCreate, so mCallback is
            // set before any load finishes.
            mCallback = (Callbacks) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement OnHeadlineSelectedListener");
        }
    }

    public void refresh() {
        Activity a = getActivity();
        if (a == null) {
            Log.v("HighlightsNotes", "refresh: Activity is null!?");
        } else {
            if (mHighlightSummaryCursorAdapter != null) {
                Cursor c = DBUtils.getLibraryItemsCursorForHighlights(mHighlightsAndNotesActivity,
                        mHighlightsAndNotesActivity.mSortOrder, mEanArray);
                // changeCursor lets CursorAdapter close the previous cursor.
                mHighlightSummaryCursorAdapter.changeCursor(c);
            }
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // Selects the EAN and note flag of every annotation whose profileId equals the current
        // profile, sorted by EAN; any other id gets null.
        if (id == 1) {
            Activity a = mHighlightsAndNotesActivity;
            long profileId = DBUtils.getProfileID(a);

            return new CursorLoader(
                    mHighlightsAndNotesActivity,
                    AnnotationsProviderAPI.CONTENT_URI_CLIENT,
                    new String[] {"ean",
                            "hasNote" },
                    "profileId=?",
                    new String[] {
                        Long.toString(profileId)},
                    "ean");
        }
        return null;
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        // Null or empty results return early, leaving the list, adapter and empty view as they
        // were.
        if (data == null || data.getCount() <= 0) {
            return;
        }
        // The set drops duplicates, since a book with several annotations appears once per
        // annotation; the array's order is the set's, not the query's.
        HashSet<String> eanHSet = new HashSet<String>(data.getCount());
        if (data.moveToFirst()) {
            do {
                String ean = data
                        .getString(data
                                .getColumnIndex("ean"));
                eanHSet.add(ean);
            } while (data.moveToNext());
        }
        mEanArray = eanHSet.toArray(new String[eanHSet.size()]);
        // replace invalid EANs with their file paths
        for(int i = 0 ; i < mEanArray.length; i++){
            //validate using Products.isValidEan
            if(!Products.isValidEan(mEanArray[i])){
                String fixedEan = DBUtils.getFilePathFromFileUri(mEanArray[i]);
                if(fixedEan!=null){
                    mEanArray[i]=fixedEan;
                }
            }
        }
        
        // load the library items for the collected EANs
        Cursor c = DBUtils.getLibraryItemsCursorForHighlights(mHighlightsAndNotesActivity,
                mHighlightsAndNotesActivity.mSortOrder, mEanArray);
        // A null cursor, or an open one with no rows, counts as empty.
        if (c == null || (!c.isClosed() && c.getCount() == 0)) {
            Log.v("HighlightsNotes", "onCreateView: No items in db for this profile: "
                    + DBUtils.getProfileID(getActivity()));
            mEmptyTextView.setVisibility(View.VISIBLE);
        }
        else{
            mEmptyTextView.setVisibility(View.GONE);
        }
        // The first load creates the adapter; later loads swap its cursor.
        if (mHighlightSummaryCursorAdapter != null) {
            mHighlightSummaryCursorAdapter.changeCursor(c);
        } else {
            mHighlightSummaryCursorAdapter = new HighlightSummaryCursorAdapter(
                    mHighlightsAndNotesActivity, c);
        }
        // Per-book info comes from the annotations cursor, not the library cursor, and is passed
        // to the host activity.
        ArrayList<BookHighlightInfo> bookHlInfoList = DBUtils.getBookHighlightInfo(
                mHighlightsAndNotesActivity, data);

        mCallback.setBookHighlightInfo(bookHlInfoList);
        // The adapter is set on the list after every load, even when only its cursor changed.
        mHighlightsummaryList.setAdapter(mHighlightSummaryCursorAdapter);
    }

    @Override
    public void onDestroy() {
        // The list is detached before the adapter is released, and the activity reference is
        // dropped afterwards.
        if (null != mHighlightsummaryList) {
            mHighlightsummaryList.setAdapter(null);
        }
        if (null != mHighlightSummaryCursorAdapter) {
            mHighlightSummaryCursorAdapter.release();
            mHighlightSummaryCursorAdapter = null;
        }
        mHighlightsAndNotesActivity = null;
        super.onDestroy();
    }

    /**
     * Implemented by the host activity to receive the per-book highlight info after each load.
     */
    public interface Callbacks {
        public void setBookHighlightInfo(ArrayList<BookHighlightInfo> bookHlInfo);
    }
}
