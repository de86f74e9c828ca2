/*
 * A tab screen that lists a book's stored annotations and lets the user jump to one. onCreate and
 * onNewIntent both feed an intent to loadFromIntent. That method reads the Book, queries
 * AnnotationDao and installs an AnnotationsAdapter only when there is at least one annotation. A
 * row click opens BookPageActivity at that annotation's start position, and the options menu
 * offers read, details, shop and library.
 */
package bn.ereader.reading.ui;

import android.app.ListActivity;
import android.app.TabActivity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;

import com.lorvoro.app.lib.R;
import bn.ereader.myLibrary.model.Book;
import bn.ereader.myLibrary.ui.MyLibraryListActivity;
import bn.ereader.reading.data.AnnotationDao;
import bn.ereader.reading.model.Annotation;
import bn.ereader.shop.navigation.ShopNavigator;
import bn.ereader.shop.ui.MainShoppingListActivity;
import bn.ereader.util.BookActions;
import bn.ereader.util.DebugLog;

import java.util.List;

public class AnnotationsActivity extends ListActivity {
    
    /**
     * Tag for this activity's debug log lines.
     */
    private static String logTag = "AnnotationsActivity";
    
    /**
     * Set by loadFromIntent and read later by the click and menu handlers, so it stays null until
     * an intent with extras has been loaded.
     */
    Book book;
    
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if(DebugLog.enabled) {
            DebugLog.log(logTag, "******************  onCreate ");
        }
        
        setContentView(R.layout.annotations_activity);

        // On first creation the data comes from the hosting tab container's intent, so this
        // activity must run inside a TabActivity, or the cast throws ClassCastException.
        loadFromIntent(((TabActivity) getParent()).getIntent());
    }
    

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        loadFromIntent(intent);
    }


    /**
     * With no extras the activity finishes. Otherwise the extras must carry a Book under
     * "eReaderItem", because its title, file and id are used right away. Repeated calls replace
     * the book and the adapter.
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
        
            List <Annotation> annotations = AnnotationDao.getAnnotations(book.getId(), getContentResolver());
            // A null or empty list becomes null, so an annotations adapter is set only when there is
            // at least one annotation. Otherwise the list's adapter is cleared.
            Annotation annos[] = (annotations !=null && annotations.size() > 0) ?
                    annotations.toArray(new Annotation [ annotations.size() ]) : null;
                        
            // Two row background drawables handed to the adapter along with the rows.
            int icons[] = { R.drawable.listview_alternating_color1, 
                               R.drawable.listview_alternating_color2 };

            LayoutInflater inflater = getLayoutInflater();
        
            if(annos != null && annos.length > 0)
                setListAdapter(new AnnotationsAdapter(this, this, annos, inflater, icons));
            else
                setListAdapter(null);
        }
    }
    

    /**
     * Rows exist only while an AnnotationsAdapter is installed, so the item at position is always
     * an Annotation. With a null adapter there are no rows to click.
     */
    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
        Intent intent = new Intent();
        intent.setClass(getBaseContext(), BookPageActivity.class);
        intent.putExtra("eReaderItem", book);
        // The reader opens at the annotation's start position, not at a page number.
        intent.putExtra("jumpto", ((Annotation)(getListAdapter().getItem(position))).getStartPos());

        startActivity(intent);
    }
    
    
    /**
     * Each of the four known items returns true. Any other item is passed to the superclass, and
     * its answer is returned.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        
        switch (item.getItemId()) {
            case R.id.contents_readnow_menuitem:
                BookActions.readNow(book, this);
                handled = true;
                break;
            case R.id.contents_details_menuitem:
                BookActions.showDetails(book, this, "AnnotationsActivity");
                handled = true;
                break;
            case R.id.contents_shop_menuitem:
                ShopNavigator.navigateTo(this, MainShoppingListActivity.class);
                handled = true;
                break;
            case R.id.contents_library_menuitem:
                // The library screen gets a plain intent with no book attached.
                Intent intent = new Intent (this, MyLibraryListActivity.class);
                startActivity(intent);
                handled = true;
                break;
            default:
                handled = super.onOptionsItemSelected(item);
        }
    
        return handled;
    }
}
