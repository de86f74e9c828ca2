/*
 * A tab screen that lists a book's bookmarks in sorted order, each with a 1-based page number.
 * loadFromIntent reads the Book and calls buildBookmarks. That method reads the bookmarks from
 * BookmarkDao and keeps the book open through EReaderApp while it converts each position to a
 * page. It then sorts the rows and closes the book again. Clicking a row opens BookPageActivity at
 * that bookmark's stored position.
 */
package bn.ereader.reading.ui;

import android.app.ListActivity;
import android.app.TabActivity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ListView;

import com.lorvoro.app.lib.R;
import bn.ereader.app.EReaderApp;
import bn.ereader.bookAccess.BookAccess;
import bn.ereader.myLibrary.model.Book;
import bn.ereader.reading.data.BookmarkDao;
import bn.ereader.reading.model.Bookmark;
import bn.ereader.util.DebugLog;

import java.util.Arrays;
import java.util.List;

public class BookmarksActivity extends ListActivity {
    
    /**
     * Shares the "BookTOC" log tag with the contents screen, so their debug lines appear under one
     * tag.
     */
    private static String logTag = "BookTOC";
    
    Book book;
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if(DebugLog.enabled) {
            DebugLog.log(logTag, "******************  onCreate ");
        }
        
        setContentView(R.layout.bookmark_activity);

        // Reads the hosting tab container's intent, so this activity must be hosted by a
        // TabActivity.
        loadFromIntent(((TabActivity) getParent()).getIntent());
    }
    

    @Override
    public void onStop() {
        super.onStop();
        if(DebugLog.enabled) {
            DebugLog.log(logTag, "******************  onStop ");
        }
    }
    
    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        if(DebugLog.enabled) {
            DebugLog.log(logTag, "******************  onRestoreInstanceState ");
        }
        

    }
    
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if(DebugLog.enabled) {
            DebugLog.log(logTag, "******************  onSaveInstanceState ");
        }
    }
    
    
    /**
     * Needs the book field set, because it opens the book by title and file path. The returned
     * array has one row per stored bookmark, so no bookmarks gives a zero-length array. The book
     * is open only for the length of this call.
     */
    private BookmarkRow [] buildBookmarks(String uuid) {
        List <Bookmark> bookmarks = BookmarkDao.getBookmarks(uuid, getContentResolver()); 
        
        BookAccess bookAccess;
        
        synchronized( EReaderApp.getInstance()) {
            bookAccess = EReaderApp.getInstance().openBook( book.getTitle(), book.getFile().getAbsolutePath());
        }

        BookmarkRow[] rows = new BookmarkRow[bookmarks.size()];
        int i = 0;
        for( Bookmark bookmark : bookmarks) {
            // getPageNumber works on the book opened above, so each lookup holds the app lock. The
            // +1 turns the engine's page index into the number shown: index 0 is listed as page 1,
            // and index 41 as page 42.
            synchronized( EReaderApp.getInstance()) {
                rows[i++] = new BookmarkRow(this, bookmark, 
                            ((int)EReaderApp.getInstance().getPageNumber(bookmark.getPosition())) + 1);
            }
        }
        
        // Arrays.sort will work if the class implements Comparable, then
        //   simply provides implementation of compareTo().
        Arrays.sort(rows);
        
        // The book is closed only after all positions have been converted. Closing it earlier
        // would leave the page lookups with no open book.
        synchronized( EReaderApp.getInstance()) {
            EReaderApp.getInstance();
            bookAccess.close();
        }
        
        return rows;
    }
    
  @Override
  protected void onNewIntent(Intent intent) {
      super.onNewIntent(intent);

      loadFromIntent(intent);
  }


    /**
     * With no extras the activity finishes. Otherwise a Book must be present under "eReaderItem".
     */
    private void loadFromIntent(Intent intent) {
        
        Bundle extras = intent.getExtras();
        if (extras == null) {
            finish();
        } else {
            book = (Book)extras.getSerializable("eReaderItem");
            
            setTitle( book.getTitle());
            getListView().setTextFilterEnabled(true);
            getListView().setClickable(true);
        
            String filePath = book.getFile().getAbsolutePath();
        
            // Building bookmarks requires the render engine (for position
            //   to page conversion), which must have the book opened.
            BookmarkRow[] bookmarks = buildBookmarks(book.getId());
            
            int icons[] = { R.drawable.listview_alternating_color1, 
                               R.drawable.listview_alternating_color2 };

            LayoutInflater inflater = getLayoutInflater();
        
            // A zero-length result clears the adapter, so the list shows no rows.
            if(bookmarks != null && bookmarks.length > 0)
                setListAdapter(new BookmarksAdapter(this, this, bookmarks, inflater, icons));
            else
                setListAdapter(null);
        }
    }


    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {

        Intent intent = new Intent();
        intent.setClass(getBaseContext(), BookPageActivity.class);
        intent.putExtra("eReaderItem", book);
        // Jumps by the bookmark's raw position, not by the page number displayed in the row.
        intent.putExtra("jumpto", ((BookmarkRow)(getListAdapter().getItem(position))).bookmark.getPosition());

        startActivity(intent);
    }


}
