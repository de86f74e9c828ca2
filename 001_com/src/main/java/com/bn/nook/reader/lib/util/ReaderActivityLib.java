/*
 * Abstract reader activity that ties the Android lifecycle to a shared Book singleton, a
 * background looper whose book handler receives numbered messages, and an AddOnManager that is
 * notified at each step. onCreate reads the current profile, initializes the native rendering
 * platform and registers broadcast receivers. onResume recomputes viewport and two-page state,
 * starts the looper and calls load, which tags the Book with an id and kind taken from the intent.
 * load then either refreshes the book already open or posts message 27 to open a new one. onPause
 * stops the looper and records the last product id, onStop dismisses dialogs, and onDestroy closes
 * the book and unregisters every receiver and observer. Separate annotation, bookmark and chapter
 * flags combine into one refreshed state, and reaching it starts the thumbnail service for PDFs.
 */
package com.bn.nook.reader.lib.util;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.database.ContentObserver;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ShareActionProvider;
import android.widget.Toast;

import com.bn.nook.app.NookApplication;
import com.bn.nook.platform.PlatformIface;
import com.lorvoro.app.lib.R;
import com.bn.nook.reader.lib.addons.AddOnManager;
import com.bn.nook.reader.lib.controller.LoaderLib;
import com.bn.nook.reader.lib.credchecker.CredChecker;
import com.bn.nook.reader.lib.exceptions.ExceptionCannotOpenBook;
import com.bn.nook.reader.lib.interfaces.ErrorDialogInterface;
import com.bn.nook.reader.interfaces.PageInterface;
import com.bn.nook.reader.lib.model.Book;
import com.bn.nook.reader.lib.model.Dialoger;
import com.bn.nook.reader.lib.model.UserPreferences;
import com.bn.nook.reader.lib.receivers.ReceiverForAccessibilityChangeEvent;
import com.bn.nook.reader.lib.receivers.ReceiverForAnimiationModeChangeEvent;
import com.bn.nook.reader.lib.receivers.ReceiverForBookmarksAndAnnotations;
import com.bn.nook.reader.lib.receivers.ReceiverForHighlightUpdated;
import com.bn.nook.reader.lib.receivers.ReceiverForLRP;
import com.bn.nook.reader.lib.swipe.SwipeManager;
import com.bn.nook.reader.lib.ugc.UGCTasks;
import com.bn.nook.thumbnailservice.ThumbnailService;
import com.bn.nook.util.CommonLaunchUtils;
import com.draverel.util.AdobeNativeInterface;
import com.lorvoro.lib.globalnav.GlobalNavFragment;
import com.lorvoro.lib.hub.HubActivityHelper;
import com.lorvoro.lib.nookinterfaces.DictionaryHistoryProviderAPI;
import com.lorvoro.lib.nookinterfaces.NookCoreContext;
import com.lorvoro.lib.nookinterfaces.ProductInterface;
import com.lorvoro.lib.nookinterfaces.ProfilesStorage;
import com.lorvoro.usage.LocalyticsUtils;
import com.peldavex.provider.PeldaVexProvider.PeldaVexStore;

import instore.InStoreSessionManager;

import java.util.ArrayList;

public abstract class ReaderActivityLib  extends Activity {


	/**
	 * Chosen per reader type in setReaderType. Curl mode turns on curl animation for non-PDF
	 * books, and slide or tap mode sets the navigation delay in setDelays.
	 */
	public static enum NavigationMode { NAVIGATION_CURL_MODE ,NAVIGATION_SLIDE_MODE, NAVIGATION_TAP_MODE };

	/**
	 * Set to true by every error dialog and by each failed open in onBookOpenForFirstTime, and
	 * cleared at the end of each onResume.
	 */
	protected boolean mOpenBookError;
	public static enum ReaderType { READER_TYPE_RMSDK_BOOK ,READER_TYPE_RMSDK_NEWSPAPER};
	/**
	 * Stays null until setReaderType is called, so isNewspaper returns false before that.
	 */
	private ReaderType mReaderType;

	private static final String TAG = ReaderActivityLib.class.getSimpleName();

	private ErrorDialogInterface mDialoger;
	private boolean mHasContent;
	private boolean mIsAccessible;
	private boolean mIsAccessibleContent;
	private boolean mIsBookOpen;
	protected boolean mContextActionBarFlag;
	private boolean mIsCNPRefreshed;
	private boolean mIsCNPRefreshedForAnnotations;
	private boolean mIsCNPRefreshedForBookmarks;
	private boolean mIsCNPRefreshedForChapters;
	private boolean mIsDirty;
	/**
	 * Changed only through onEnable and onDisable (or setEnabled directly), so add-ons are
	 * notified only when the value actually flips.
	 */
	private boolean mIsEnabled = false;
	private boolean mIsFirstTime = true;
	private boolean mIsFitWidth = false;
	/**
	 * True until the first stop or onNewIntent. While it is true, onResume loads from the intent
	 * captured in onCreate rather than from getIntent.
	 */
	private boolean mIsNewReader = true;
	/**
	 * Starts true so the first onResume takes the load path. stop(boolean) and onNewIntent set it
	 * back to true to force a reload on the next resume.
	 */
	private boolean mIsReaderPaused = true;
	/**
	 * Guards kickOffThumbnailService so the service starts at most once per book.
	 * cancelThumbnailService clears it.
	 */
	private boolean mIsThumbnailServiceRunning;
	private Long mProfileID = 0L;
	/**
	 * The value -1000 is a sentinel meaning "not recorded yet". onCreate replaces it with the
	 * profile id only while it still holds the sentinel. load compares it with mProfileID so that
	 * a profile switch forces a new-book open.
	 */
	private Long mLastProfileID = -1000L;
	private int mProfileType;
	private String mProfileName;


	/**
	 * Filled by setViewportInCurlMode. The width is halved in two-up mode and then rounded down to
	 * an even number.
	 */
	private int mWidthInCurlMode;
	private int mHeightInCurlMode;

	/**
	 * Zero means unset. The viewport getters then fall back to the real screen size and cache it.
	 */
	private int mCurrentReadingHeight;
	private int mCurrentReadingWidth;


	private NavigationMode mNavigationMode;

	protected HubActivityHelper hubHelper;
	protected GlobalNavFragment globalNavFragment;
	/**
	 * Created in startLooper during onResume and quit and nulled in stopLooper during onPause.
	 * While it is null, sendMessage, sendMessageDelayed and removeMessage do nothing.
	 */
	private ReaderLooperLib mReaderLooper;
	private BookHandlerLib mBookHandler;
	private Intent mCreationIntent;
	/**
	 * Chosen in each onResume, either the creation intent or the latest intent. load and
	 * loadBookOnOpenForFirstTime read extras from it.
	 */
	private Intent mCurrentIntent;
	/**
	 * Recorded on pause and stop for every book except in-store ones, which set it to null so load
	 * never treats them as the same book.
	 */
	private String mLastProductID;
	private boolean mHighlightTextOnBookOpen;
	private LookupWordsContentObserver mLookupWordsContentObserver;


	private ShareActionProvider mShareActionProvider;

	public ReceiverForAccessibilityChangeEvent mReceiverForAccessibilityChangeEvent = new ReceiverForAccessibilityChangeEvent();
	public ReceiverForAnimiationModeChangeEvent mReceiverForAnimiationModeChangeEvent = new ReceiverForAnimiationModeChangeEvent();
	public ReceiverForHighlightUpdated mReceiverForHLUpdated = new ReceiverForHighlightUpdated();
	public ReceiverForLRP mReceiverForLRP = new ReceiverForLRP();
	/**
	 * Registered in setFilters for the two thumbnail service actions and unregistered in
	 * onDestroy.
	 */
	public BroadcastReceiver mThumbnailDoneReceiver = new BroadcastReceiver() {

		@Override
		public final void onReceive(Context c, Intent i) {
			if (i.getAction().equals("thumbnailservice_done"))
				i.getStringExtra("book_uri");
			else if (i.getAction().equals("thumbnailservice_pct_done"))
				i.getIntExtra("thumbnail_pct_done", 0);
		}
	};
	private NookCoreContext mCoreContext;
	private Uri mUri;

	/**
	 * Marks the open as failed before anything is shown and creates the Dialoger lazily. The
	 * dialog is posted with runOnUiThread so handler threads can call this. The runnable checks
	 * for null again because stop(boolean) may clear mDialoger before the runnable runs.
	 */
	public final void dialogShowForError(final String message, final boolean goBack) {
		mOpenBookError = true;
		if (mDialoger == null)
			mDialoger = new Dialoger();
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (mDialoger != null)
					mDialoger.dialogShowForError(message, goBack);
			}
		});

	}

	/**
	 * Same as the two-argument form with goBack set to true.
	 */
	public final void dialogShowForError(final String message) {
		dialogShowForError(message, true);
	}

	/**
	 * Works like the goBack variant, but passes a dismiss listener to the Dialoger instead.
	 */
	public final void dialogShowForError(final String message, final DialogInterface.OnDismissListener dismissListener) {
		mOpenBookError = true;
		if (mDialoger == null)
			mDialoger = new Dialoger();
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (mDialoger != null)
					mDialoger.dialogShowForError(message, dismissListener);
			}
		});

	}


	public int getHeightInCurlMode()
	{
		return mHeightInCurlMode;
	}

	public final String getLastProductID() {
		return mLastProductID;
	}

	public LoaderLib getLoader() {
		return LoaderLib.getInstance();
	}

	public final int getOrientation() {
		return getResources().getConfiguration().orientation;
	}

	public Intent getCurrentIntent() {
		return mCurrentIntent;
	}

	public Long getProfileID() {
		return mProfileID;
	}

	public NookCoreContext getNookCoreContext() {
		return mCoreContext;
	}

	public final Uri getUri() {
		return mUri;
	}

	/**
	 * If setViewportSize has never stored a height, the first call caches the real screen height.
	 * A later setViewportSize call overwrites that cached value.
	 */
	public int getViewportHeight() {
		if(mCurrentReadingHeight==0)
			mCurrentReadingHeight = ReaderCommonUIConstants.getInstance().getRealScreenHeight();
		return mCurrentReadingHeight;
	}
	public int getViewportWidth() {
		if(mCurrentReadingWidth==0)
			mCurrentReadingWidth = ReaderCommonUIConstants.getInstance().getRealScreenWidth();
		return mCurrentReadingWidth;
	}

	public int getWidthInCurlMode()
	{
		return mWidthInCurlMode;
	}

	/**
	 * Works out the wanted mode from use2Up at the current font size. When a Book exists and the
	 * stored Pdf2PageState differs, the state is marked dirty so onResume can rebuild the swipe
	 * cache. The new state is then stored and returned. For example, stored one-page with use2Up
	 * true sets dirty, stores two-page and returns true.
	 */
	public boolean is2pageModeOn() {
		boolean twoPageMode = use2Up();
		Book book = Book.getInstance();
		if (book != null) {
			if ((Pdf2PageState.is2PagePdf() && !twoPageMode)
					|| (!Pdf2PageState.is2PagePdf() && twoPageMode)) {
				Pdf2PageState.setDirty();
			}
		}
		if (twoPageMode) {
			Pdf2PageState.set2pagePdf();
		} else {
			Pdf2PageState.set1pagePdf();
		}
		return Pdf2PageState.is2PagePdf();
	}

	public boolean isAccessible() {
		return this.mIsAccessible;
	}

	public boolean isAccessibleContent() {
		return this.mIsAccessibleContent;
	}

	public final boolean isBookOpen() {
		return this.mIsBookOpen;
	}

	/**
	 * Curl animation applies only to non-PDF books in curl mode. Book.getInstance() must be
	 * non-null here.
	 */
	public boolean isCurlAnimationEnabled() {
		return (!Book.getInstance().isPDF() && this.mNavigationMode == NavigationMode.NAVIGATION_CURL_MODE);		
	}

	public final boolean isDirty() {
		return this.mIsDirty;
	}

	public final boolean isEnabled() {
		return this.mIsEnabled;
	}

	public final boolean isFirstTime() {
		return this.mIsFirstTime;
	}

	public final boolean isFitWidth() {
		return this.mIsFitWidth;
	}

	/**
	 * User gestures are handled only after the reader is enabled, the book is open, the chapter
	 * list has loaded (set in setBookInfo's UGC task) and highlighting on open has finished.
	 */
	public final boolean isHandleUserGestures() {
		return (mIsEnabled
				&& isBookOpen()
				&& Book.getInstance().isChapterListLoaded() && Book.getInstance().isHighlightingDoneOnBookOpen());
	}

	public final boolean isHasContent() {
		return mHasContent;
	}

	public boolean isHighlightTextOnBookOpen() {
		return mHighlightTextOnBookOpen;
	}

	public final boolean isLandscape() {
		return getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
	}

	public final boolean isPortrait() {
		return getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;
	}	


	/**
	 * Exactly one mode is active. Each setter below also moves the global nav fragment's top
	 * margin to match.
	 */
	private enum ReadingMode { MIN_TOOLS, PURE_READING, SEARCH_BAR };	
	private ReadingMode mReadingMode = ReadingMode.PURE_READING;

	public final boolean isModeMinTools() {
		return mReadingMode == ReadingMode.MIN_TOOLS;
	}

	public final boolean isModePureReading() {
		return mReadingMode == ReadingMode.PURE_READING;
	}

	public final boolean isModeSearch() {
		return mReadingMode == ReadingMode.SEARCH_BAR;
	}

	public boolean isNewspaper()
	{
		return mReaderType == ReaderType.READER_TYPE_RMSDK_NEWSPAPER;
	}

	private boolean isReaderAccessibilityModeOn() {
		return Helper.getInstance().isAccessibilityEnabled(this);
	}

	public final boolean isReaderPaused() {
		return this.mIsReaderPaused;
	}

	/**
	 * Starts only for PDFs and only while the guard flag is false, passing the book file as the
	 * book_uri extra. The flag stays set until cancelThumbnailService clears it for a new book.
	 */
	private final void kickOffThumbnailService() {
		if (!mIsThumbnailServiceRunning) {
			if (Book.getInstance().isPDF()) {
				String uri = Book.getInstance().getFile();
				Intent i = new Intent();
				i.setAction("com.bn.nook.intent.action.launch.thumbnailservice");
				i.setClassName(getApplicationContext(), ThumbnailService.class.getName());
				i.putExtra("book_uri", uri);
				startService(i);
				mIsThumbnailServiceRunning = true;
			}
		}
	}

	/**
	 * The title comes from the first available source: the engine's DC.title metadata, then the
	 * title of the product unmarshalled from the current intent, then a name derived from the
	 * sideloaded file path. The page count is then copied from the engine, and setBookInfo(true)
	 * starts the info and UGC loading chain.
	 */
	public final void loadBookOnOpenForFirstTime() {
		String bookName = ReaderApplication.getReaderEngineInterface().getMetaData("DC.title");
		Bundle bundle = mCurrentIntent.getExtras();
		if (!TextUtils.isEmpty(bookName)) {
			Book.getInstance().setTitle(bookName);
		} else if (bundle != null && bundle.getByteArray("marshalledParcelableProduct") != null) {
			ProductInterface pProduct = getNookCoreContext().getProductFactory().createFromMarshalledBytes(bundle.getByteArray("marshalledParcelableProduct"));
			String productName = pProduct.getTitle();
			Book.getInstance().setTitle(productName);
		} else {
			String path = Helper.getInstance().getSideloadedPath(mUri.toString());
			String title = "Book Title";			
			final int dotPos = path.lastIndexOf(".");
			final int slshPos = path.lastIndexOf("/");
			// Keeps the text between the last slash and the last dot. For example, "/books/My
			// Novel.epub" gives dotPos 14 and slshPos 6, so the title is "My Novel". "/a.dir/file"
			// has its dot before its last slash, so the title stays "Book Title".
			if (dotPos > 0 && slshPos < dotPos) {
				title = path.substring(slshPos+1,dotPos);
				Log.i(TAG, " [READER]    [BOOKTITLE] Generated title: "+title);
			}
			Book.getInstance().setTitle(title);
		}
		// Page count is set for every branch, whichever source supplied the title.
		Book.getInstance().setTotalPageCount(ReaderApplication.getReaderEngineInterface().getNumPages());

		setBookInfo(true);
	}

	@Override
	public final void onAttachedToWindow() {
		super.onAttachedToWindow();
		// Requests a 32-bit RGBA window surface once the window exists.
		getWindow().setFormat(PixelFormat.RGBA_8888);
	}

	/**
	 * getContent may throw ExceptionCannotOpenBook, which is reported through
	 * handleBookOpenException with the spinner hidden. With content, the dictionary observer is
	 * swapped for a new one on this product's lookup-history URI, and message 19 is posted with
	 * the bundle. The bundle also gets goto_location when an article link is known, so b must be
	 * non-null in that case.
	 */
	public void onBookOpenForFirstTime(Bundle b) {
		try {
			getLoader().getContent();

			if (isHasContent()) {
				// Unregisters the previous observer first so only one observer stays registered
				// when a book is reopened.
				if (mLookupWordsContentObserver != null)
					getContentResolver().unregisterContentObserver(mLookupWordsContentObserver);
				mLookupWordsContentObserver = new LookupWordsContentObserver(new Handler(Looper.getMainLooper()));
				Uri.Builder ub = DictionaryHistoryProviderAPI.CONTENT_URI_CLIENT.buildUpon();
				ub.appendEncodedPath(Book.getInstance().getProductID());
				Uri tmp = ub.build();
				getContentResolver().registerContentObserver(tmp, false, mLookupWordsContentObserver);

				if(mCurrentLink!=null){
					b.putString("goto_location", mCurrentLink);
					sendMessage(19, 0, 0,b);
				}else
					sendMessage(19, 0, 0,b);
			} else {
				String builtinPath = PlatformIface.getBuiltinUserStorageDirectory().toString();
				String builtinState  = PlatformIface.getBuiltinUserStorageState();
				// No content is not treated as an error when built-in storage is shared or
				// unmounted and the book lives on that storage, because the file is then
				// temporarily unreachable.
				if (("shared".equals(builtinState) || "unmounted".equals(builtinState)) && Book.getInstance().getPath().trim().startsWith(builtinPath)) {
					// this is actually fine, it's just the user enabled USB mass storage
				} else {
					mOpenBookError = true;
					ReaderApplication.getReaderMainViewIface().showSpinner(false);
					// Any other missing content is reported as ExceptionCannotOpenBook with code
					// 6.
					Helper.getInstance().handleBookOpenException(Book.getInstance(), new ExceptionCannotOpenBook(6));
				}
			}


		} catch (ExceptionCannotOpenBook e) {
			mOpenBookError = true;
			ReaderApplication.getReaderMainViewIface().showSpinner(false);
			Helper.getInstance().handleBookOpenException(Book.getInstance(), e);
		} catch (Exception e) {
		}
	}

	protected void onFinalizeConfigurationChanged() {
		if(Book.getInstance().getOpenStatus() == 0 && TextUtils.isEmpty(Book.getInstance().getTitle())){
		}
	}

	/**
	 * Sends add-on message 3 only when the reader is currently enabled, so repeated calls send
	 * nothing.
	 */
	public final void onDisable(){
		if (isEnabled()) {
			AddOnManager.getInstance().handleMessage(3);
			setEnabled(false);
		}
	}


	/**
	 * Mirrors onDisable and sends add-on message 4 only on a change from disabled to enabled.
	 */
	public final void onEnable() {

		if (!isEnabled()) {
			AddOnManager.getInstance().handleMessage(4);
			setEnabled(true);
		}
	}

	/**
	 * Called per page change. It enables the reader first, then updates Book, add-ons (message 10
	 * with the page), UGC, last-read-position tracking and the main view, in that order, and
	 * finally notes that a page has loaded.
	 */
	public void onPage(int current) {
		onEnable();

		Book.getInstance().onPage(current);

		AddOnManager.getInstance().handleMessage(10, current);

		UGCTasks.getInstance().onPage();
		
		ReaderApplication.getActivity().getUGCLRP().kickOffLrp();
		
		ReaderApplication.getReaderMainViewIface().onPage(current);

		
		mPageLoaded = true;
		
	}

	/**
	 * Only pageReformat is passed on. Each video page wrap reported by the navigation manager is
	 * reset, and nothing happens without a navigation manager.
	 */
	public final void resetVideo(boolean pageReformat, boolean launchFSVideo) {
		if(ReaderApplication.getNavigationManagerIface()!=null){
			ArrayList<PageInterface> pa = ReaderApplication.getNavigationManagerIface().getVideoPageWraps();
			if (pa != null && pa.size() > 0) {
				for (PageInterface p : pa) {
					p.resetVideo(pageReformat);
				}
			}
		}
	}

	/**
	 * Re-reads the handler from the looper on every call because the looper is recreated on each
	 * resume. Pending messages with the same code are removed first, so only the latest one stays
	 * queued. For example, two quick sendMessage(27, ...) calls leave only the second if the first
	 * has not been handled yet.
	 */
	public final void sendMessage(int what, int arg1, int arg2, Object obj) {
		if (mReaderLooper != null) {
			mBookHandler = mReaderLooper.getBookHandlerLib();
			if (mBookHandler != null) {
				mBookHandler.removeMessages(what);
				mBookHandler.sendMessage(mBookHandler.obtainMessage(what, arg1, arg2, obj));
			}
		}
	}

	/**
	 * Unlike sendMessage, this leaves earlier messages with the same code queued. The product id
	 * travels as the message object.
	 */
	public final void sendMessageDelayed(int whata, String productID, long delay){
		if (mReaderLooper != null) {
			mBookHandler = mReaderLooper.getBookHandlerLib();
			if (mBookHandler != null)
				mBookHandler.sendMessageDelayed(mBookHandler.obtainMessage(whata, productID), delay);
		}
	}


	public final void removeMessage(int what) {
		if (mReaderLooper != null) {
			mBookHandler = mReaderLooper.getBookHandlerLib();
			if (mBookHandler != null)
				mBookHandler.removeMessages(what);
		}
	}

	public void setAccessible() {
		this.mIsAccessible = isReaderAccessibilityModeOn();
	}

	/**
	 * A book counts as PDF when the last path segment of the intent data contains ".pdf" or
	 * ".PDF". Accessible content requires accessibility mode on and a non-PDF book.
	 */
	public void setAccessibleContent() {
		boolean isPdf = false;
		String fileExt = Uri.parse(getIntent().getDataString()).getLastPathSegment();
		if(fileExt != null && (fileExt.contains(".PDF") || fileExt.contains(".pdf")))
		{
			isPdf = true;
		}

		this.mIsAccessibleContent = isReaderAccessibilityModeOn() && !isPdf;
	}


	/**
	 * True notifies add-ons with message 11 and argument 1. False clears both the annotation flag
	 * and the combined flag, so checkIfCNPRefreshed can fire again once all three sources refresh.
	 */
	public final void setAnnotationsInMemory(boolean annotationsInMemory) {
		if (annotationsInMemory) {
			AddOnManager.getInstance().handleMessage(11, 1);
		} else {
			setCNPRefreshedForAnnotations(false);
			setCNPRefreshed(false);
		}
	}

	/**
	 * Runs two tasks on the shared executor in sequence. otherInfoTask queries the product
	 * provider by EAN, then notifies add-ons. Only when the book was opened for the first time
	 * does it chain ugcLoadingTask, which shows the spinner, loads chapters and UGC in the
	 * background, and then marks the chapter list as loaded. Until that happens,
	 * isHandleUserGestures stays false.
	 */
	public final void setBookInfo(boolean bookOpenedForFirstTime) {
		final AsyncTask<Void, Void, Void> ugcLoadingTask = new AsyncTask<Void, Void, Void>() {
			@Override
			protected void onPreExecute() {
				ReaderApplication.getReaderMainViewIface().showSpinner(true);
			}

			@Override
			protected Void doInBackground(Void... params) {
				Book.getInstance().loadChapters(ReaderActivityLib.this, ReaderApplication.getReaderEngineInterface());
				UGCTasks.getInstance().loadUGC();
				return null;
			}

			@Override
			protected void onPostExecute(Void result) {
				Book.getInstance().setChapterListLoaded(true);
				setChaptersInMemory(true);
				ReaderApplication.getReaderMainViewIface().showSpinner(false);
			}
		};


		AsyncTask<Void, Void, Void> otherInfoTask = new AsyncTask<Void, Void, Void>() {
			@Override
			protected Void doInBackground(Void... params) {
				final String SHOP_PROVIDER_DETAILS_PROJECTION[] = new String[] { "title", "product_type", "publisher", "date_published", "isSample" };
				final Cursor c = ReaderActivityLib.this.getContentResolver().query(PeldaVexStore.Docs.Products.EXTERNAL_CONTENT_URI_CLIENT,
						SHOP_PROVIDER_DETAILS_PROJECTION, "ean=?", new String[] { Book.getInstance().getProductID() }, null);

				// moveToFirst already fails on an empty cursor, so no row means the Book keeps its
				// current publisher, sample flag and type.
				if (c != null && c.moveToFirst() && c.getCount() > 0) {
					final int productType = c.getInt(c.getColumnIndex("product_type"));

					// Only product types 2 and 3 overwrite the Book's type. Other values keep the
					// type set earlier in load.
					if (productType == 2 || productType == 3) {
						Book.getInstance().setProductType(productType);
					}		
					Book.getInstance().setPublisherName(c.getString(c.getColumnIndex("publisher")));
					Book.getInstance().setIsSample(c.getInt(c.getColumnIndex("isSample")) == 1);
				}
				if (c != null)
					c.close();
				return null;
			}

			@Override
			protected void onPostExecute(Void result) {
				AddOnManager.getInstance().handleMessage(11, 4);
				if (bookOpenedForFirstTime) {
					ugcLoadingTask.executeOnExecutor(ReaderApplication.getExecutor());
				}
			}
		};
		otherInfoTask.executeOnExecutor(ReaderApplication.getExecutor());
	}

	/**
	 * True sends add-on message 11 twice, with arguments 2 and 4. False clears the bookmark flag
	 * and the combined flag.
	 */
	public final void setBookmarksInMemory(boolean bookmarksInMemory) {
		if (bookmarksInMemory) {
			AddOnManager.getInstance().handleMessage(11, 2);
			AddOnManager.getInstance().handleMessage(11, 4);
		} else {
			setCNPRefreshedForBookmarks(false);
			setCNPRefreshed(false);
		}
	}

	public final void setBookOpen(boolean isBookOpen) {
		mIsBookOpen = isBookOpen;
	}

	/**
	 * True notifies add-ons with argument 3. False clears the chapter flag and the combined flag.
	 */
	public final void setChaptersInMemory(boolean chaptersInMemory) {
		if (chaptersInMemory) {
			AddOnManager.getInstance().handleMessage(11, 3);
		} else {
			setCNPRefreshedForChapters(false);
			setCNPRefreshed(false);
		}
	}

	/**
	 * Each of these public setters marks one source as refreshed and then checks whether all three
	 * are done.
	 */
	public final void setCNPRefreshedForAnnotations() {
		setCNPRefreshedForAnnotations(true);
		checkIfCNPRefreshed();
	}

	public final void setCNPRefreshedForBookmarks() {
		setCNPRefreshedForBookmarks(true);
		checkIfCNPRefreshed();
	}

	public final void setCNPRefreshedForChapters() {
		setCNPRefreshedForChapters(true);
		checkIfCNPRefreshed();
	}


	public final void setEnabled(boolean val) {
		mIsEnabled = val;
	}

	/**
	 * Also clears the dirty flag, so a fresh first-time state never triggers a user-data sync in
	 * onPause.
	 */
	public final void setFirstTime(boolean isFirstTime) {
		mIsFirstTime = isFirstTime;
		mIsDirty = false;
	}

	public final void setFitWidth(boolean fitWidth) {
		mIsFitWidth = fitWidth;
	}

	public final void setHasContent(boolean mHasContent) {
		this.mHasContent = mHasContent;
	}

	public final void setIsDirty(boolean dirty) {
		mIsDirty = dirty;
	}

	public final void setLastProductID(String productID_) {
		mLastProductID = productID_;
	}


	/**
	 * Min-tools mode places the nav fragment below both the status bar and the action bar.
	 */
	public final void setModeMinTools() {
		mReadingMode = ReadingMode.MIN_TOOLS;
		if(globalNavFragment!=null)globalNavFragment.setTopMargin(ReaderCommonUIConstants.getInstance().getStatusBarHeight() + ReaderCommonUIConstants.getInstance().getActionBarHeight());
	}

	public final void setModePureReading() {
		mReadingMode = ReadingMode.PURE_READING;
		if(globalNavFragment!=null)globalNavFragment.setTopMargin(0);
	}

	/**
	 * Search mode counts the status bar height only when the status bar is shown, and always adds
	 * the action bar height.
	 */
	public final void setModeSearch() {
		mReadingMode = ReadingMode.SEARCH_BAR;
		LocalyticsUtils.getInstance().tagScreen(LocalyticsUtils.ScreenType.EPUB_READER_SEARCH);
		if(globalNavFragment!=null)
			globalNavFragment.setTopMargin(((Helper.getInstance().isStatusBarShown()) 
					? ReaderCommonUIConstants.getInstance().getStatusBarHeight() : 0) 
					+ ReaderCommonUIConstants.getInstance().getActionBarHeight());
	}

	/**
	 * The navigation mode is read from the preference that matches the reader type, so
	 * setReaderType must be called before setDelays or isCurlAnimationEnabled rely on it.
	 */
	public void setReaderType(ReaderType mReaderType) 
	{
		this.mReaderType = mReaderType;
		
		if(this.mReaderType == ReaderType.READER_TYPE_RMSDK_NEWSPAPER)
		{
			this.mNavigationMode = Helper.getInstance().getNavigationMode(ReaderActivityLib.this, ReaderType.READER_TYPE_RMSDK_NEWSPAPER);
		} 
		else 
		{
			this.mNavigationMode = Helper.getInstance().getNavigationMode(ReaderActivityLib.this, ReaderType.READER_TYPE_RMSDK_BOOK);
		}
	}

	/**
	 * Passes the engine the two-page state (which may also mark Pdf2PageState dirty), the
	 * landscape flag, and the real screen width and content height.
	 */
	public void setupOrientationInAdobe(int orientation) {
		ReaderApplication.getReaderEngineInterface().setIsInLandscape2P(is2pageModeOn(), Configuration.ORIENTATION_LANDSCAPE == orientation,
				ReaderCommonUIConstants.getInstance().getRealScreenWidth(), ReaderCommonUIConstants.getInstance().getReaderContentHeight());
	}

	/**
	 * Fit-width is turned on only for a PDF in landscape that the engine is not showing as two
	 * pages. Every other case turns it off.
	 */
	public void setViewport() {
		setViewportSize(ReaderCommonUIConstants.getInstance().getRealScreenWidth(),ReaderCommonUIConstants.getInstance().getReaderContentHeight());

		if (isLandscape() && Book.getInstance().isPDF() && !ReaderApplication.getReaderEngineInterface().getIsInLandscape2P())
			setFitWidth(true);
		else
			setFitWidth(false);
	}

	/**
	 * The width is halved in two-up mode and then made even. For example, 1201 in two-up becomes
	 * 600 by integer division and stays 600, while 1202 becomes 601 and then 600. The font size
	 * decides one-column enforcement and justification before the size is pushed to the engine.
	 */
	public void setViewportInCurlMode() {

		mWidthInCurlMode = ReaderCommonUIConstants.getInstance().getRealScreenWidth();
		mHeightInCurlMode = ReaderCommonUIConstants.getInstance().getReaderContentHeight();

		if (use2Up())
			mWidthInCurlMode /= 2;

		if (mWidthInCurlMode % 2 != 0)
			mWidthInCurlMode--;

		double fontSize = UserPreferences.getInstance().getFontSize();

		AdobeNativeInterface.setEnforceOneColumn(! use2Up(fontSize));
		Helper.getInstance().setJustified(fontSize);
		ReaderApplication.getReaderEngineInterface().setViewportSize(mWidthInCurlMode, mHeightInCurlMode);
	}

	public boolean use2Up() {
		return use2Up(UserPreferences.getInstance().getFontSize());
	}

	/**
	 * The decision is delegated to Helper and depends on the font size and the current profile id.
	 */
	public boolean use2Up(double fontSize) {

		return Helper.getTwoPageMode(this,fontSize, mProfileID);

	}



	/**
	 * Registered on a main-looper handler in onBookOpenForFirstTime, so lookup-word refreshes run
	 * on the UI thread.
	 */
	private class LookupWordsContentObserver extends ContentObserver {
		public LookupWordsContentObserver(Handler handler) {
			super(handler);
		}

		@Override
		public void onChange(boolean selfChange) {
			UGCTasks.getInstance().refreshLookupWordsFromDB();
		}
	}

	/**
	 * Clears the guard before sending the cancel action, so kickOffThumbnailService can start the
	 * service again for the next book.
	 */
	private void cancelThumbnailService() {
		mIsThumbnailServiceRunning = false;
		Intent i = new Intent();
		i.setAction("com.bn.nook.intent.action.cancel.thumbnailservice");
		i.setClassName(getApplicationContext(), ThumbnailService.class.getName());
		startService(i);
	}

	/**
	 * The combined flag turns true only when annotations, bookmarks and chapters are all
	 * refreshed, and the thumbnail service is started at that moment. Later calls do nothing until
	 * one of the in-memory setters or onNewBookRequest clears the flags.
	 */
	private final void checkIfCNPRefreshed() {
		if (!mIsCNPRefreshed) {
			if (mIsCNPRefreshedForAnnotations && mIsCNPRefreshedForBookmarks && mIsCNPRefreshedForChapters) {
				if (!mIsCNPRefreshed) {
					kickOffThumbnailService();
				}
				mIsCNPRefreshed = true;
			}
		}
	}

	private void initSystemUiVisibilityListener() {		
		getWindow().getDecorView().setOnSystemUiVisibilityChangeListener(new View.OnSystemUiVisibilityChangeListener() {
			@Override
			public void onSystemUiVisibilityChange(int visibility) {
				Helper.getInstance().onSystemUiVisibilityChanged(visibility);
			}
		});
	}

	/**
	 * The goto and highlight extras are removed after reading, so a later resume with the same
	 * intent does not jump there again. The book's id and kind are then set from the marshalled
	 * product: newspaper, in-store (when feature 16384 is present), deferred sample, sideloaded or
	 * locker. Without a product, the sideloaded path is used.
	 */
	private final void load() {
		Uri newUri = Uri.parse(mCurrentIntent.getDataString());
		String gotoLoc = mCurrentIntent.getStringExtra("goto_location");
		String highlightLocStart = mCurrentIntent.getStringExtra("highlight_loc_start");
		String highlightLocEnd = mCurrentIntent.getStringExtra("highlight_loc_end");

		mCurrentIntent.removeExtra("goto_location");
		mCurrentIntent.removeExtra("highlight_loc_start");
		mCurrentIntent.removeExtra("highlight_loc_end");

		if (mCurrentIntent.getExtras() != null && mCurrentIntent.getExtras().getByteArray("marshalledParcelableProduct") != null) {
			if(isNewspaper()){
				Book.getInstance().setProductType(3);
				Book.getInstance().setShowBuyButton(false);
				setID(mCurrentIntent.getExtras().getString("product_details_ean",""), Constants.BookDNA.LOCKER_BOOK);
				
			}
			else{
				ProductInterface pProduct = getNookCoreContext().getProductFactory().createFromMarshalledBytes(mCurrentIntent.getExtras().getByteArray("marshalledParcelableProduct"));
				Book.getInstance().setProductType(pProduct.getProductType());
				Book.getInstance().setShowBuyButton(pProduct.isPurchasable() || pProduct.isDeferredSample()); 
				if (pProduct.isInStore() && !pProduct.isInLocker() && NookApplication.hasFeature(16384)) {
					onRISRequest(pProduct);
				} else {
					if (pProduct.isDeferredSample()) {
						setID(Helper.getInstance().getSideloadedPath(newUri.toString()), Constants.BookDNA.DEFERRED_BOOK);
						Book.getInstance().setDeferredEan(pProduct.getEan());
					} else if (pProduct.isSideloaded()) {
						setID(Helper.getInstance().getSideloadedPath(newUri.toString()), Constants.BookDNA.SIDELOADED_BOOK);
					} else {
						setID(pProduct.getEan(), Constants.BookDNA.LOCKER_BOOK);
					}
				}
			}

		} else {
			setID(Helper.getInstance().getSideloadedPath(newUri.toString()), Constants.BookDNA.SIDELOADED_BOOK);
		}

		// Because && short-circuits, the receiver's dirty flag is read and cleared only after the
		// product id and URI match. On the first load the last product id is null, so mUri is
		// never compared while it is still null and the new-book path runs.
		if (getLastProductID() != null && getLastProductID().equalsIgnoreCase(Book.getInstance().getProductID()) && mUri.equals(newUri) && !ReceiverForBookmarksAndAnnotations.isDirtyAndClear() && mLastProfileID.longValue() == mProfileID.longValue()) {
			onOldBookRequest(gotoLoc, highlightLocStart, highlightLocEnd);
		}
		else {
			if (null != ReaderApplication.getNavigationManagerIface())
				ReaderApplication.getNavigationManagerIface().unInitCachePartially();
			// The URI and profile are recorded only for a new book, so the next load compares
			// against them.
			mUri = newUri;
			mLastProfileID = mProfileID;
			onNewBookRequest(gotoLoc, highlightLocStart, highlightLocEnd);
		}
	}

	/**
	 * Resets all per-book flags, cancels any thumbnail run and recomputes accessible content. It
	 * then resets Book to the new URI and posts message 27 with the target location and highlight
	 * range, any of which may be null.
	 */
	private void onNewBookRequest(String gotoLocation, String highlightLocStart, String highlightLocEnd) {
		UserPreferences.getInstance().onNewBook();
		UGCTasks.getInstance().onNewBook();
		mIsCNPRefreshed = false;
		mIsCNPRefreshedForAnnotations = false;
		mIsCNPRefreshedForBookmarks = false;
		mIsCNPRefreshedForChapters = false;
		mHasContent = false;
		mIsDirty = false;

		mIsFitWidth = false;
		cancelThumbnailService();


		setAccessibleContent();

		Book.getInstance().onNewBook(mUri);

		AddOnManager.getInstance().handleMessage(9, 26);

		Bundle b = new Bundle();
		b.putString("goto_location", gotoLocation);
		b.putString("highlight_loc_start", highlightLocStart);
		b.putString("highlight_loc_end", highlightLocEnd);
		sendMessage(27, 0, 0, b);
	}

	/**
	 * When the book is still open, info is refreshed without the UGC chain, and message 13 is
	 * posted with either the requested location or the engine's current one. The highlight range
	 * and UGC reload apply only when a location was requested. When the book is closed, it is
	 * reopened through message 27, as for a new book.
	 */
	private void onOldBookRequest(String gotoLocation, String highlightLocStart, String highlightLocEnd) {
		if (isBookOpen()) {
			setBookInfo(false);
			refreshVideoPage();
			final String s = (gotoLocation != null) ? gotoLocation : ReaderApplication.getReaderEngineInterface().getCurrentLocation();
			ReaderApplication.getActivity().sendMessage(13, 0, 0, s);
		
			if (gotoLocation != null)
			{
				UGCTasks.getInstance().setHighlightLocationOnBookOpen(highlightLocStart,highlightLocEnd);
				UGCTasks.getInstance().loadUGC();
			}
		}
		else {
			setHasContent(false);

			Bundle b = new Bundle();
			b.putString("goto_location", gotoLocation);
			b.putString("highlight_loc_start", highlightLocStart);
			b.putString("highlight_loc_end", highlightLocEnd);
			sendMessage(27, 0, 0, b);
		}

		ReaderApplication.getActivity().getUGCLRP().kickOffLrp();
	}

	/**
	 * The product's browsable minutes are the in-store session's time.
	 */
	private void onRISRequest(ProductInterface pProduct) {
		// The in-store kind makes stop and onPause skip recording the last product id. The
		// browsable minutes are narrowed to int for the session start.
		setID(pProduct.getEan(), Constants.BookDNA.INSTORE_BOOK);
		final long delay = pProduct.getBrowsableMinutes();
		InStoreSessionManager.getInstance().start(this, (int) delay);
	}


	/**
	 * Posts message 31 with arg2 44 only when the navigation manager reports a video page that
	 * actually has video.
	 */
	private void refreshVideoPage() {
		if(ReaderApplication.getNavigationManagerIface()!=null){
			PageInterface p = ReaderApplication.getNavigationManagerIface().getVideoPage();
			if (p != null && p.hasVideo())
				sendMessage(31, 0, 44,null);
		}
	}

	private final void setCNPRefreshed(boolean mIsCNPRefreshed) {
		this.mIsCNPRefreshed = mIsCNPRefreshed;
	}

	private final void setCNPRefreshedForAnnotations(boolean mIsCNPRefreshedForAnnotations) {
		this.mIsCNPRefreshedForAnnotations = mIsCNPRefreshedForAnnotations;
	}

	private final void setCNPRefreshedForBookmarks(boolean mIsCNPRefreshedForBookmarks) {
		this.mIsCNPRefreshedForBookmarks = mIsCNPRefreshedForBookmarks;
	}

	private final void setCNPRefreshedForChapters(boolean mIsCNPRefreshedForChapters) {
		this.mIsCNPRefreshedForChapters = mIsCNPRefreshedForChapters;
	}

	/**
	 * The order matters. The accessibility check runs last, so it overrides slide mode. For
	 * example, slide mode with accessibility sets the delay to true and then to false. Curl mode
	 * without accessibility leaves the delay as it was.
	 */
	private void setDelays() {
		if (mNavigationMode == NavigationMode.NAVIGATION_SLIDE_MODE) {
			ReaderApplication.getNavigationManagerIface().setDelay(true);
		}
		if (mNavigationMode == NavigationMode.NAVIGATION_TAP_MODE)
			ReaderApplication.getNavigationManagerIface().setDelay(false);

		if (isAccessible())
			ReaderApplication.getNavigationManagerIface().setDelay(false);

	}

	private void setID(String productID, Constants.BookDNA bookDNA) {
		Book.getInstance().setID(productID, bookDNA);
	}

	/**
	 * Uses the same ".pdf"/".PDF" substring test as setAccessibleContent. It runs from onCreate
	 * and again from onNewIntent after the intent is replaced.
	 */
	private void setPdfFlags(){
		Intent i = getIntent();
		Uri fileUri = Uri.parse(i.getDataString());
		String fileName = fileUri.getLastPathSegment();
		if (fileName != null && (fileName.contains(".PDF") || fileName.contains(".pdf"))) {
			Book.getInstance().setPDF(true);
		} else {
			Book.getInstance().setPDF(false);
		}
	}

	/**
	 * Creates the looper only when none exists, so repeated resumes never start a second one.
	 */
	private void startLooper() {
		if (mReaderLooper == null) {
			mReaderLooper = new ReaderLooperLib();
			mReaderLooper.start();
		}
	}

	/**
	 * Clearing mIsNewReader here makes later resumes read getIntent instead of the creation
	 * intent.
	 */
	private final void stop() {
		if (Book.getInstance().getBookDNA() != Constants.BookDNA.INSTORE_BOOK)
		{
			setLastProductID(Book.getInstance().getProductID());
			mIsNewReader = false;
		}
		else
		{
			setLastProductID(null);
		}
	}

	/**
	 * Marks the reader as paused so the next onResume reloads through load. Open video pages are
	 * reset, with pageReformat false when sync is true, as it is from onStop.
	 */
	private final void stop(boolean sync) {
		if (mDialoger != null) {
			mDialoger.dialogDismissAlerts();
			mDialoger = null;
		}

		mIsReaderPaused = true;
		stop();
		if (isBookOpen())
			resetVideo(sync ? false : true, false);

		AddOnManager.getInstance().handleMessage(19);
		ReaderApplication.getReaderMainViewIface().onStop();
		Helper.getInstance().killProcessing();
	}

	/**
	 * Queued messages are dropped before quitting so none are handled after pause. Both references
	 * are nulled, so sends are ignored until startLooper runs again.
	 */
	private void stopLooper() {
		if (mReaderLooper != null) {
			if (mReaderLooper.getBookHandlerLib() != null) {
				// First, get rid of all queued messages.
				// They should not be processed.
				mReaderLooper.getBookHandlerLib().removeCallbacksAndMessages(null);
				mBookHandler = null;
			}

			// Ask the looper to quit.
			mReaderLooper.quit();
			mReaderLooper = null;
		}
	}



	protected boolean getContextActionBarFlag()
	{
		return this.mContextActionBarFlag;
	}

	/**
	 * Only search and min-tools modes get their margin recomputed for the new configuration.
	 * Pure-reading mode keeps the zero margin set in setModePureReading.
	 */
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		//Set toolbar margin

		if(globalNavFragment!=null){
			if(isModeSearch())	globalNavFragment.setTopMargin(((Helper.getInstance().isStatusBarShown()) 
					? ReaderCommonUIConstants.getInstance().getStatusBarHeight() : 0) 
					+ ReaderCommonUIConstants.getInstance().getActionBarHeight());
			else if(isModeMinTools()) globalNavFragment.setTopMargin(ReaderCommonUIConstants.getInstance().getStatusBarHeight() + ReaderCommonUIConstants.getInstance().getActionBarHeight());

		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

		switch (requestCode) {
		// Credential result. On OK, a PDF stores CredChecker's password with no user name, while
		// other books store the returned user name and credit card extras. Message 27 is then
		// posted with no bundle to retry the open. Cancel returns to the library.
		case 1001:
			if (resultCode == Activity.RESULT_OK) {
				String userName = data.getStringExtra("user_name");
				String creditCard = data.getStringExtra("credit_card");

				if (Book.getInstance().isPDF()) {
					CredChecker.getInstance().onInit();
					UserPreferences.getInstance().setUserCredentials(null, CredChecker.getInstance().getPasswordText());
				} else
					UserPreferences.getInstance().setUserCredentials(userName, creditCard);

				sendMessage(27,0,0,null);

			}else if(resultCode == Activity.RESULT_CANCELED){
				Helper.getInstance().goBackToLibrary();
			}
			break;

		// Video result. The playback position is restored only when the swipe manager has a video
		// page, and it defaults to -1 when the extra is absent.
		case 1002:
			if (resultCode == Activity.RESULT_OK) {
				try {
					com.bn.nook.reader.lib.interfaces.PageInterface page = SwipeManager.getInstance().getVideoPage();
					if (page != null && page.hasVideo()) {
						SwipeManager.getInstance().setCurrentVideoPosition(data.getIntExtra("current_video_position", -1));
					}
				} catch (Exception t) {
				}
			}
			break;
		}
	}

	@Override
	protected void onCreate(Bundle bundle) {
		super.onCreate(bundle);
		// Check that the Application implements our interface type	        
		if (!(getApplication() instanceof NookCoreContext.Getter)) {
			// The application must implement NookCoreContext.Getter, because every profile, policy
			// and product lookup goes through that context.
			throw new IllegalArgumentException("Application should implement NookCoreContext.Getter");
		}

		mCoreContext = ((NookCoreContext.Getter)getApplication()).getNookCoreContext();
		final String deviceSerial = getNookCoreContext().getDevicePolicy().getDeviceSerial();
		final ProfilesStorage.Profile p = getNookCoreContext().getProfilesStorage().getCurrentProfile();
		if (p != null) {
			mProfileID = p.getId();
			mProfileType = p.getType();
			mProfileName = p.getFirstName();
			// Replaces the -1000 sentinel only on first use, so a value kept from earlier is not
			// overwritten.
			if(mLastProfileID==-1000){
				mLastProfileID = mProfileID;
			}			
		}

        // The native platform is given the device serial and data directory before it is
        // initialized, and the maximum chapter depth is then fixed at 3.
        AdobeNativeInterface.setRawFingerprint(deviceSerial);
		AdobeNativeInterface.setDataDirectory(NookApplication.getAdobeDigitalPath());
		AdobeNativeInterface.doInitRmsdkPlatform();

		AdobeNativeInterface.setMaxChapterLevel(3);
		mCreationIntent = getIntent();


		mPageLoaded = false;

		if(bundle!=null){
			mCurrentLink = bundle.getString("ArticleLink");
		}else mCurrentLink = null;

		// With no saved article link, newspaper mode and the newspaper stylesheet are enabled, and
		// the link is read from the intent instead. The section number is read but not stored.
		if(mCurrentLink==null){ // first time
			/* newspaper view */
			AdobeNativeInterface.setIsNewspaper(true);
			
			String css = getResources().getString(R.string.newspaper_css);
			AdobeNativeInterface.setCustomStyleSheet(css);
			
			
			mCurrentLink = getIntent().getStringExtra("ArticleLink");
			getIntent().getIntExtra("SectionNumber",-1);
		}

		// Receivers are registered once here and unregistered in onDestroy.
		setFilters();

		setPdfFlags();

		initSystemUiVisibilityListener();

		PlatformIface.disableMultiWindow(this);
	}

	@Override
	protected void onDestroy() {
		// The shared executor is shut down first, then the reader is disabled, the navigation
		// cache is cleared and an open book is closed before the native platform is cleaned up.
		super.onDestroy();
		ReaderApplication.shutdownExecutor();
		onDisable();
		if (ReaderApplication.getNavigationManagerIface() != null)
			ReaderApplication.getNavigationManagerIface().unInitCache();

		if (isBookOpen())
			getLoader().closeBook();

		ReaderApplication.getReaderEngineInterface().cleanupRmsdkPlatform();
		ReaderApplication.getReaderMainViewIface().onDestroy();


		// Unregisters the same receivers that setFilters registered, plus the dictionary observer.
		if (mThumbnailDoneReceiver != null) {
			unregisterReceiver(mThumbnailDoneReceiver);
		}

		if (mReceiverForAccessibilityChangeEvent != null) {
			unregisterReceiver(mReceiverForAccessibilityChangeEvent);
		}

		if (mReceiverForAnimiationModeChangeEvent != null) {
			unregisterReceiver(mReceiverForAnimiationModeChangeEvent);
		}
		if (mReceiverForLRP != null) {
			unregisterReceiver(mReceiverForLRP);
		}
		if (mLookupWordsContentObserver != null) {
			getContentResolver().unregisterContentObserver(mLookupWordsContentObserver);
			mLookupWordsContentObserver = null;
		}

		if(mReceiverForHLUpdated!=null)
			unregisterReceiver(mReceiverForHLUpdated);
		
		AddOnManager.getInstance().handleMessage(24);
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// Marking the reader as paused and not new makes the next onResume run load with this
		// replacement intent.
		mIsReaderPaused = true;
		mIsNewReader = false;
		setIntent(intent);
		setPdfFlags();
	}



	@Override
	protected void onPause() {
		super.onPause();
		AddOnManager.getInstance().handleMessage(7);
		CredChecker.getInstance().hideSoftkeyboard();
		// The location is saved and user data synced (when dirty) before the looper stops, because
		// stopLooper discards any queued messages.
		ReaderApplication.getActivity().saveCurrentLocation();
		if(ReaderApplication.getNavigationManagerIface()!=null)
			ReaderApplication.getNavigationManagerIface().onPause();
		mIsReaderPaused = true;

		if (isDirty())
			Helper.getInstance().sendIntentToSyncUserData(Book.getInstance().getBookDNA());


		if( Book.getInstance().getBookDNA() != Constants.BookDNA.INSTORE_BOOK)
			setLastProductID( Book.getInstance().getProductID());


		stopLooper();

		resetToolbar();
		mResumed = false;
	}

	protected void resetToolbar() {
		// Clears any color filter left on the home icon that setupToolbar captured.
		if(mHomeIndicator!=null)mHomeIndicator.setColorFilter(null);
	}
	
	public boolean isActivityResumed() {
		return mResumed;
	}

	private boolean mResumed = false;
	/**
	 * Set true in onPage and reset in onCreate.
	 */
	private boolean mPageLoaded = false;
	/**
	 * Article link restored from the saved state bundle or the launch intent.
	 * onBookOpenForFirstTime passes it on as goto_location.
	 */
	private String mCurrentLink = null;
	@Override
	protected void onResume() {
		super.onResume();
		
		// The profile id is refreshed on every resume, so a profile change seen here makes load
		// treat the book as new.
		ProfilesStorage.Profile p = getNookCoreContext().getProfilesStorage().getCurrentProfile();
		if (p != null)
			mProfileID = p.getId();
		
		if(!isNewspaper()){
			Helper.getInstance().hideActionBar();
		}
		setDelays();
		ReaderApplication.getActivity().getUGCLRP().setLRPChecked(false);
		// UI constants are re-initialized before setViewport, because the viewport reads its
		// screen and content sizes from them.
		ReaderCommonUIConstants.getInstance().initReaderCommonUIConstants();
		setViewport();		
		is2pageModeOn();
		ReaderApplication.getReaderEngineInterface().resetLandscape2P();
		if (Book.getInstance().isPDF())
			setupOrientationInAdobe(getResources().getConfiguration().orientation);

		
		// A two-page change flagged by is2pageModeOn rebuilds the swipe cache at the new viewport
		// size, but only when the book is open and more than two views are ready. The flag is
		// cleared in every case.
		if (Pdf2PageState.isDirty()) {
			if (SwipeManager.getInstance().getNumberOfReadyViews() > 2 &&  mIsBookOpen) {
				setViewport();
				SwipeManager.getInstance().resetCache(false, false, getViewportWidth(), getViewportHeight(),
						Book.getInstance().isPDF(), false);
			}
			Pdf2PageState.clearDirty();
		}


		if(mIsNewReader){
			mCurrentIntent = mCreationIntent;
		}else
			mCurrentIntent = getIntent();

		if (isReaderPaused()) {
			mIsReaderPaused = false;


			//Raise the priority of the main thread
			android.os.Process.setThreadPriority(android.os.Process.myPid(),-1);
			// The looper must exist before load, because load posts its open messages through
			// sendMessage, which drops them when there is no looper.
			startLooper();
			load();


			Book book = Book.getInstance();
			if (book != null) {
				// The two-page state is recomputed after load, since load may have reset Book for
				// a new book.
				book.set2Page(is2pageModeOn());
			}
		}
		// we want to reset every time onResume is called
		Helper.getInstance().resetDateFormatter();
		ReaderApplication.getReaderMainViewIface().onResume();	
		AddOnManager.getInstance().handleMessage(13);
		mResumed = true;
		// Cleared on every resume, so an error from a previous open does not carry over.
		mOpenBookError = false;  //Reset open book error status
	}



	@Override
	protected void onStart() {
		super.onStart();
		AddOnManager.getInstance().handleMessage(23);
	}

	@Override
	protected void onStop() {
		super.onStop();
		AddOnManager.getInstance().handleMessage(19, 0);
		
		stop(true);
	}

	/**
	 * Registers five receivers: thumbnail progress, accessibility mode, animation mode,
	 * read-position results and highlight updates.
	 */
	protected final void setFilters() {

		//Create Filter for accessibility intent
		IntentFilter AccessibilityFilter = new IntentFilter("com.bn.intent.action.ACCESSIBILITY_MODE_CHANGE");
		IntentFilter AnimationFilter = new IntentFilter("com.bn.intent.action.ANIMATION_MODE_CHANGE");
		IntentFilter mevent = new IntentFilter();
		IntentFilter LRPFilter = new IntentFilter("com.bn.nook.intent.action.do.get.readposition.done");

		mevent.addAction("thumbnailservice_done");
		mevent.addAction("thumbnailservice_pct_done");

		registerReceiver(mThumbnailDoneReceiver, mevent); 		
		registerReceiver(mReceiverForAccessibilityChangeEvent,
				AccessibilityFilter);
		registerReceiver(mReceiverForAnimiationModeChangeEvent,
				AnimationFilter);
		registerReceiver(mReceiverForLRP,
				LRPFilter);
		registerReceiver(mReceiverForHLUpdated,
				new IntentFilter("com.bn.nook.highlightnotes.action.HIGHLIGHT_UPDATED"));

	}


	private Drawable mHomeIndicator = null;
	
	
	/**
	 * Builds a transparent square logo the height of the action bar and sets a blank title. The
	 * first home icon drawable is kept so resetToolbar can clear its filter later. This expects
	 * android.R.id.home to exist, with an ImageView as its parent's first child.
	 */
	protected void setupToolbar(){
		int height = ReaderCommonUIConstants.getInstance().getActionBarHeight();
		
		getResources().getIdentifier("action_bar_container","id","android");

		final Bitmap logo = Bitmap.createBitmap(height, height, Bitmap.Config.ARGB_8888);
		final Canvas canvas = new Canvas(logo);

		final ViewGroup parentView = (ViewGroup)findViewById(android.R.id.home).getParent();
		Drawable icon = ((ImageView)parentView.getChildAt(0)).getDrawable();

		getActionBar().setDisplayHomeAsUpEnabled(true);
		getActionBar().setDisplayShowHomeEnabled(true);
		getActionBar().setDisplayUseLogoEnabled(true);
		getActionBar().setDisplayShowTitleEnabled(true);


		if(mHomeIndicator==null) 
			mHomeIndicator = icon;

		canvas.drawColor(Color.TRANSPARENT);

		getActionBar().setLogo(new BitmapDrawable(getResources(),logo));
		getActionBar().setTitle("     ");

	}
	
	/**
	 * The size is always stored, but it reaches the engine only while a book is open. Otherwise
	 * the viewport getters return it later.
	 */
	protected void setViewportSize(int width, int height) {
		mCurrentReadingHeight = height;
		mCurrentReadingWidth = width;
		if (isBookOpen() ) {
			double fontSize = UserPreferences.getInstance().getFontSize();

			AdobeNativeInterface.setEnforceOneColumn(! use2Up(fontSize));
			Helper.getInstance().setJustified(fontSize);
			ReaderApplication.getReaderEngineInterface().setViewportSize(width, height);
		}
	}

	public View getClickedActionView() {
		return mClickedActionView;
	}
	
	protected View mClickedActionView;
	protected UserPreferences mPrefs = null;
	
	/**
	 * Created lazily with an empty string argument, so all callers share one instance.
	 */
	public UserPreferences getUserPreferences() {
		if (mPrefs == null) {
			mPrefs = new UserPreferences("");
		}
		return mPrefs;
	}

	
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// The toolbar is rebuilt each time the menu is prepared, including after setShareString
		// invalidates it.
		setupToolbar();

		MenuItem item = menu.findItem(R.id.action_share);
		if (item != null) {
			// Sharing is shown only for shareable products when social features are not restricted
			// and the book is neither sideloaded nor a deferred sample.
			if (Helper.getInstance().isShareable(Book.getInstance().getProductID())
					&& ! CommonLaunchUtils.isSocialRestrictedBasic(ReaderActivityLib.this)
					&& Book.getInstance().getBookDNA() != Constants.BookDNA.SIDELOADED_BOOK
					&& Book.getInstance().getBookDNA() != Constants.BookDNA.DEFERRED_BOOK) {
				item.setVisible(true);
			} else {
				item.setVisible(false);
			}
			mShareActionProvider = (ShareActionProvider)item.getActionProvider();

			// When feature 524288 is present, the share provider is detached and a click shows a
			// "coming soon" toast instead.
			if (NookApplication.hasFeature(524288)) {
				try {
					item.setActionProvider(null);
				} catch (final NullPointerException npe) {
				}
				item.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener(){
					@Override
					public boolean onMenuItemClick(MenuItem item) {
						Toast.makeText(ReaderActivityLib.this, R.string.coming_soon, Toast.LENGTH_LONG).show();
						return true;
					}
				});
			}
		}

		// Call the superclass so menu initialization continues
		return super.onPrepareOptionsMenu(menu);
	}

	public String getCurrentLink() {
		return mCurrentLink;
	}

	public void setShareString(String shareText)
	{
		// Works only after onPrepareOptionsMenu has captured the provider. The menu is then
		// invalidated, so visibility is re-evaluated.
		if (mShareActionProvider != null)
		{
			Intent shareIntent = new Intent();
			shareIntent.setAction(Intent.ACTION_SEND);
			shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
			shareIntent.setType("text/plain");
			mShareActionProvider.setShareIntent(shareIntent);

			invalidateOptionsMenu();
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		return super.onOptionsItemSelected(item);	
	}
}
