package com.lorvoro.lib.library.widget;

import android.app.Activity;
import android.database.CursorJoiner;
import android.os.AsyncTask;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;

import com.lorvoro.lib.library.LibraryApplication;
import com.lorvoro.lib.library.LibraryConstants;
import com.lorvoro.app.lib.R;
import com.lorvoro.lib.library.model.ShelfKey;
import com.lorvoro.library.common.dao.LibraryDao;
import com.lorvoro.library.common.dao.LibraryItemCursor;

import java.util.ArrayList;

/**
 * Provides an implementation for short lived listviews containing shelf names while adding items.
 */
public class ShelfNamesAdapter extends BaseAdapter {
  /**
   * Shared by every instance; all queries below go through this one DAO.
   */
  private static final LibraryDao dao = LibraryApplication.getDao();

  private LayoutInflater mLayoutInflater;
  private ArrayList<ShelfKey> mShelfKeys = new ArrayList<ShelfKey>();
  private AdapterView.OnItemClickListener mItemClickListener;

  public ShelfNamesAdapter() {
    super();
  }

  public void setOnItemClickListener(AdapterView.OnItemClickListener itemClickListener) {
    mItemClickListener = itemClickListener;
  }

  /**
   * Resets any data within this adapter and requeries the shelf titles. If excludeShelvesWithItem
   * is set, all shelves except those that the specified itemId belongs to are loaded; otherwise
   * only the shelves that contain the itemId are loaded.
   * @param context An Activity.
   * @param itemId The item whose shelves are included or excluded.
   */
  public void refreshAndCallbackOnUiThread(final Activity context, final String itemId, final boolean excludeShelvesWithItem, final Runnable runOnUiTask) {
    // The inflater is created once from the first Activity passed in and kept for later calls.
    if (mLayoutInflater == null)
      mLayoutInflater = LayoutInflater.from(context);

    // The list is emptied at once and the change is announced, so the list view stays in step
    // until onPostExecute swaps in the loaded shelves.
    mShelfKeys.clear();
    notifyDataSetChanged();

    AsyncTask<Void, Void, Void> task = new AsyncTask<Void, Void, Void>() {
      private final ArrayList<ShelfKey> loadedKeys = new ArrayList<ShelfKey>();

      @Override
      protected Void doInBackground(Void... none) {

        LibraryItemCursor cursor = null;
        LibraryItemCursor allShelvesCursor = null;
        try {
          // cursor returns shelves that contain the itemId provided
          cursor = dao.queryShelfHeaders(LibraryConstants.SortType.SHELF_NAME.getDaoSortType(), itemId);
 
          if (excludeShelvesWithItem) {
            // allShelvesCursor returns all shelf titles
            allShelvesCursor = dao.queryShelfHeaders(LibraryConstants.SortType.SHELF_NAME.getDaoSortType());

            // Indexes on the shelf name
            final String[] columnNames1 = {
                dao.getShelfNameColumnName()
            };
            final String[] columnNames2 = {
                dao.getShelfNameColumnName(),
            };

            // Get the shelf that the item doesn't already exist in.
            CursorJoiner joiner = new CursorJoiner(cursor, columnNames1, allShelvesCursor, columnNames2);
            for (CursorJoiner.Result joinerResult : joiner) {
              switch (joinerResult) {
              // RIGHT means the name appears only in allShelvesCursor, the list of all shelves, so the item
              // is not on that shelf. BOTH and LEFT results are ignored.
              case RIGHT:
                // These are the shelves the item doesn't already exist in. 
                loadedKeys.add(new ShelfKey(dao.getShelfId(allShelvesCursor), dao.getShelfName(allShelvesCursor), dao.getShelfItemCount(allShelvesCursor)));
                break;
              }
            }
          } else {
            // Populate with the shelves that contain the item
            if (cursor.moveToFirst()) {
              do {
                loadedKeys.add(new ShelfKey(dao.getShelfId(cursor), dao.getShelfName(cursor), dao.getShelfItemCount(cursor)));
              } while (cursor.moveToNext());
            }
          }
        } finally {
          if (cursor != null) {
            cursor.close();
          }

          if (allShelvesCursor != null) {
            allShelvesCursor.close();
          }
        }
        
        return null;
      }

      @Override
      protected void onPostExecute(Void result) {
        // Runs on the UI thread after the query, so the list redraws before the caller's task
        // runs.
        mShelfKeys.clear();
        mShelfKeys.addAll(loadedKeys);
        ShelfNamesAdapter.this.notifyDataSetChanged();

        runOnUiTask.run();
      }
    };
    task.execute();
  }

  @Override
  public int getCount() {
    return mShelfKeys.size();
  }

  @Override
  public Object getItem(int position) {
    return mShelfKeys.get(position);
  }

  @Override
  public long getItemId(int position) {
    // Ids are positions, so they change whenever the list is reloaded.
    return position;
  }

  @Override
  public View getView(final int position, View convertView, final ViewGroup parent) {
    View v;
    if (convertView != null) {
      v = convertView;
    } else {
      v = mLayoutInflater.inflate(R.layout.shelf_name_select, parent, false);
    }

    Button button = (Button) v.findViewById(R.id.button);
    button.setText(getShelfName(position));
    if (mItemClickListener != null) {
      // The row Button takes the click itself, so it forwards the click to the item listener. The
      // listener is bound again on every call because a recycled row may now show a different
      // position.
      button.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          mItemClickListener.onItemClick((AdapterView) parent, v, position, getItemId(position));
        }
      });
    }

    return v;
  }

  public String getShelfId(int position) {
    ShelfKey key = mShelfKeys.get(position);
    return key.getId();
  }

  public String getShelfName(int position) {
    ShelfKey key = mShelfKeys.get(position);
    return key.getTitle();
  }
}
