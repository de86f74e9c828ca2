/*
 * Shows the table of contents of the book passed in the intent's "eReaderItem" extra, in a white
 * BookContentsView; a later intent arriving through onNewIntent swaps the book in the existing
 * view.
 */
package bn.ereader.reading.ui;

import android.content.Intent;
import android.os.Bundle;

import bn.ereader.app.ui.BnBaseActivity;
import bn.ereader.myLibrary.items.Book;
import bn.ereader.views.BookContentsView;

public class BookContentsActivity extends BnBaseActivity {

	private Book item;
	private BookContentsView contentsView;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		handleIntent(getIntent());
		contentsView = new BookContentsView(this, item, true, null); 
		contentsView.setBackgroundColor( getResources().getColor(android.R.color.white) ); 
		setContentView(contentsView);
	}

	private void handleIntent(final Intent intent) {
		final Bundle extras = intent.getExtras();
		if (extras.getSerializable("eReaderItem") instanceof Book) {
			item = (Book) extras.getSerializable("eReaderItem");
			// On the first call, from onCreate, the view does not exist yet, so only the field is
			// set and the constructor receives it; later calls push the new book into the view.
			if (contentsView != null) {
				contentsView.setBookItem(item);
			}
		}
	}

	@Override
	protected void onNewIntent(final Intent intent) {
		super.onNewIntent(intent);
		handleIntent(intent);
	}

}
