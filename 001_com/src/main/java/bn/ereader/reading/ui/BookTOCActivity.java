/*
 * A tab screen that shows a book's table of contents. loadFromIntent reads the Book, starts an
 * analytics session and tracks "/BookTOC/" plus the book id. It then opens the book through
 * EReaderApp while holding the app instance's lock and fills a TocAdapter with the book's TOC
 * entries. The opened book is held in bookAccess until onDestroy closes it, and onStop ends the
 * analytics session. Row clicks go to a TocItemClickListener built with this activity.
 */
package bn.ereader.reading.ui;

import android.app.ListActivity;
import android.app.TabActivity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.widget.ArrayAdapter;

import com.lorvoro.app.lib.R;
import bn.ereader.analytics.tracking.AnalyticsTracker;
import bn.ereader.app.EReaderApp;
import bn.ereader.bookAccess.BookAccess;
import bn.ereader.bookAccess.TocEntry;
import bn.ereader.myLibrary.model.Book;
import bn.ereader.util.DebugLog;

public class BookTOCActivity extends ListActivity {
    
    /**
     * Tag for this activity's debug log lines.
     */
    static String logTag = "BookTOC";
    
    Book book;
    

    /**
     * Book handle opened in loadFromIntent, and the source of the TOC entries. It stays null if no
     * intent with extras was loaded, which is why onDestroy checks it.
     */
    BookAccess bookAccess;
    /**
     * Analytics singleton, stored so onStop can end the session.
     */
    AnalyticsTracker tracker;
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if(DebugLog.enabled) {
            DebugLog.log(logTag, "******************  onCreate ");
        }
        
        setContentView(R.layout.booktoc_activity);
        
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
        
        // Ends the analytics session that loadFromIntent started, if it started one.
        if (tracker != null) tracker.stopSession();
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
    
    
  @Override
  protected void onNewIntent(Intent intent) {
      super.onNewIntent(intent);

      loadFromIntent(intent);
  }


    /**
     * Unlike the other tab screens, a missing extras bundle just returns. The activity stays open
     * with the layout as inflated and no list data.
     */
    private void loadFromIntent(Intent intent) {
        
        Bundle extras = intent.getExtras();
        if (extras == null)
            return;
        
            book = (Book)extras.getSerializable("eReaderItem");
            
            setTitle( book.getTitle());
            
            tracker = AnalyticsTracker.getInstance();
            
            // A session is started on every load, including loads from onNewIntent.
            tracker.startSession("UA-XXXXXXXX-X", this);
            tracker.trackPage("/BookTOC/" + book.getId());
            tracker.dispatch();
            

            // The listener is set before the adapter, so it is in place once rows appear.
            getListView().setOnItemClickListener(new TocItemClickListener(this));
            getListView().setTextFilterEnabled(true);
            getListView().setClickable(true);
        
            String filePath = book.getFile().getAbsolutePath();
        
            TocEntry[] entries;
            // Opening is done while holding the EReaderApp instance's lock. The bookmark and go-to
            // screens take the same lock around their book access, so these operations do not
            // overlap.
            synchronized( EReaderApp.getInstance()) {
                bookAccess = EReaderApp.getInstance().openBook( book.getTitle(), filePath);
            }
            
            int icons[] = { R.drawable.listview_alternating_color1, 
                               R.drawable.listview_alternating_color2 };

            // Now fill the list.
            entries = bookAccess.getTocEntries( );
            // A null or empty TOC clears the list's adapter.
            if(entries != null && entries.length > 0) {
                // A missing or empty TOC leaves the list with no adapter, so it shows no rows.
                LayoutInflater inflater = getLayoutInflater();
                    
                    ArrayAdapter adapter = new TocAdapter(this, this, entries, inflater, icons);
                    setListAdapter(adapter);
                
                    // Tells the newly set list to redraw from the full entries array.
                    adapter.notifyDataSetChanged();
              } else {
                  setListAdapter(null);
              }
            }
        
    @Override
    protected void onPause() {
        super.onPause();
        if(DebugLog.enabled) {
            DebugLog.log(logTag, "onPause");
        }
        
    }
    
    @Override
    protected void onResume() {
        super.onResume();
        if(DebugLog.enabled) {
            DebugLog.log(logTag, "onResume");
        }
    }
    
    @Override
    protected void onDestroy() {
        
        EReaderApp.getInstance();  
        // Closes the book opened in loadFromIntent, if one was opened. It stays open for the whole
        // life of the activity.
        if (bookAccess != null) bookAccess.close();
        
        // The book is closed before the superclass tears down the activity.
        super.onDestroy();
    }
}
