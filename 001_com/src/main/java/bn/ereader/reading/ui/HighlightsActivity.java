/*
 * Shows a book's chapter list in a tab of its parent TabActivity. On creation and on each new
 * intent, loadBook reads the serialized Book from the extras and records an analytics page view.
 * It then opens the book's file through the native interface only long enough to set the viewport
 * and read the chapter list, and closes it again. Entries have their hyphens turned into tabs and
 * are bound to a ChapterAdapter with two alternating row colors. A missing or empty list shows a
 * message and finishes the activity.
 */
package bn.ereader.reading.ui;

import android.app.ListActivity;
import android.app.TabActivity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Display;
import android.widget.ListView;
import android.widget.Toast;

import com.lorvoro.app.lib.R;
import bn.ereader.analytics.tracking.AnalyticsTracker;
import bn.ereader.myLibrary.model.Book;
import bn.ereader.util.DebugLog;

import com.draverel.util.AdobeNativeInterface;

public class HighlightsActivity extends ListActivity {
	
	Book book;
	AnalyticsTracker analyticsTracker;

	static String TAG = "BookTOC";

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		DebugLog.log(TAG, "******************  onCreate ");
		setContentView(R.layout.highlight_activity);
		// The book comes from the enclosing TabActivity's intent rather than this activity's own.
		loadBook(((TabActivity) getParent()).getIntent());

	}

	@Override
	public void onStop() {
		super.onStop();
		DebugLog.log(TAG, "******************  onStop ");
		// Stops the shared tracker that loadBook started; a new intent starts it again.
		AnalyticsTracker.stop();

	}

	@Override
	public void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		DebugLog.log(TAG, "******************  onRestoreInstanceState ");
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		DebugLog.log(TAG, "******************  onSaveInstanceState ");
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		loadBook(intent);
	}

	private void loadBook(Intent i) {

		Bundle bundle = i.getExtras();
		// Without extras nothing is loaded, and the list keeps whatever adapter it already had.
		if (bundle == null) {
			return;
		}
		int error;
		book = (Book) bundle.getSerializable("eReaderItem");
		setTitle(book.getTitle());

		analyticsTracker = AnalyticsTracker.getInstance();
		analyticsTracker.start("UA-XXXXXXXX-X", this);
		analyticsTracker.trackPageView("/BookTOC/" + book.getBookId());
		AnalyticsTracker.dispatch();
		ListView listView = getListView();
		listView.setOnItemClickListener(new ChapterClickListener(this));
		listView.setTextFilterEnabled(true);
		listView.setClickable(true);

		String bkmrkPath = book.getFile().getAbsolutePath();
		DebugLog.log(TAG, "******************  getChapterList ");
		// A nonzero result is reported with a toast, but the chapter list is still requested
		// below.
		error = AdobeNativeInterface.openPDF(bkmrkPath);
		if (0 != error) {
			DebugLog.log(TAG, "******************  Error Opeing File" + error);
			Toast.makeText(this, "Error Opening File. ", 1).show();
		}
		// Viewport, chapter count and chapter list are all taken between openPDF and closePDF.
		Display display = getWindowManager().getDefaultDisplay();
		AdobeNativeInterface.setViewportSize(display.getWidth(),
				display.getHeight());
		DebugLog.log("PDFReader",
				" ******************* Total number of chapters = "
						+ AdobeNativeInterface.getNumChapters());
		String pageList[] = AdobeNativeInterface.getChapterList();
		AdobeNativeInterface.closePDF();
		// Both colors use alpha 0xcc, one over white and one over light grey, and the adapter
		// receives both for its rows.
		int[] colors = new int[] {0xccFFFFFF, 0xccE6E6E6 };
		if (pageList == null || pageList.length <= 0) {
			Toast.makeText(this, R.string.error_51_no_toc_message, 7500).show();			
			this.finish();
		} else {

			int length = pageList.length;
			for(int i2=0; i2<length; i2++) {
				// The pattern is a plain hyphen, so "Chapter 1-5" becomes "Chapter 1\t5".
				pageList[i2] = pageList[i2].replaceAll("-", "\t");
			}
			ChapterAdapter adapter = new ChapterAdapter(this, this, pageList,
					colors);
			setListAdapter(adapter);
		}
	}

}
