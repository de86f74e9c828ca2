/*
 * Shows the details screen for one library item, such as a book, a magazine issue or a magazine
 * subscription, with its cover, title, status ribbon, action buttons and tabbed content. onCreate
 * reads the EAN and optional item from the intent extras, may start a ProductListRequest for
 * missing issue or subscription product data, and builds the views. onResume re-reads the item
 * from LibraryManager, refreshes labels, buttons and cover, and registers the broadcast receivers
 * that onPause unregisters. Asynchronous results come back through update() for product and
 * synopsis requests, and through the listener callbacks for downloads, thumbnails, errors and lend
 * offers. The synopsis and both product protos are kept across recreation by onSaveInstanceState
 * and read back in onCreate.
 */
package bn.ereader.myLibrary.ui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.app.TabActivity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.text.Spanned;
import android.text.method.ScrollingMovementMethod;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.TabHost;
import android.widget.TextView;
import android.widget.Toast;

import a.a.a.b.d;
import com.lorvoro.app.lib.R;
import bn.ereader.analytics.tracking.AnalyticsTracker;
import bn.ereader.app.BusyStateListener;
import bn.ereader.app.EReaderApp;
import bn.ereader.bookAccess.BookAccess;
import bn.ereader.bookAccess.FindResult;
import bn.ereader.bookAccess.TextRetrievalType;
import bn.ereader.bookAccess.TocEntry;
import bn.ereader.customcontrols.TextViewShrinkToFit;
import bn.ereader.dialogs.ArchiveDialog;
import bn.ereader.dialogs.DeleteDialog;
import bn.ereader.myLibrary.data.LibraryManager;
import bn.ereader.myLibrary.model.Book;
import bn.ereader.myLibrary.model.BookmarkItem;
import bn.ereader.myLibrary.model.BookmarkType;
import bn.ereader.myLibrary.model.LibraryItem;
import bn.ereader.myLibrary.model.MagazineIssue;
import bn.ereader.myLibrary.model.MagazineSubscription;
import bn.ereader.reading.dao.AnnotationDao;
import bn.ereader.reading.dao.BookmarkDao;
import bn.ereader.reading.model.Annotation;
import bn.ereader.reading.model.Bookmark;
import bn.ereader.receivers.DownloadProgressListener;
import bn.ereader.receivers.DownloadProgressUpdatedReceiver;
import bn.ereader.receivers.EpubDownloadedListener;
import bn.ereader.receivers.EpubDownloadedReceiver;
import bn.ereader.receivers.GeneralExceptionListener;
import bn.ereader.receivers.GeneralExceptionReceiver;
import bn.ereader.receivers.LendMeOfferSentReceiver;
import bn.ereader.receivers.OfferSentListener;
import bn.ereader.receivers.ThumbImageListener;
import bn.ereader.receivers.ThumbImageUpdatedReceiver;
import bn.ereader.shop.pricing.PriceFormatter;
import bn.ereader.shop.request.ProductListRequest;
import bn.ereader.shop.request.SynopsisRequest;
import bn.ereader.shop.ui.MainShoppingListActivity;
import bn.ereader.shop.ui.ShopDetailsActivity;
import bn.ereader.util.AppUtils;
import bn.ereader.util.BookActions;
import bn.ereader.util.CoverImages;
import bn.ereader.util.CoverPlaceholder;
import bn.ereader.util.DebugLog;
import bn.ereader.util.Preferences;

import com.bn.gpb.sync.SyncGPB.DisplaytStatus;
import com.bn.proto.shop.products.ProductInfo;
import com.google.protobuf.InvalidProtocolBufferException;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Observable;
import java.util.Observer;
import java.util.StringTokenizer;

/**
 * The activity implements every listener interface itself, so the dialogs, tab host, receivers and
 * requests created below all call back into this one instance and share its fields.
 */
public class ProductDetailsActivity extends TabActivity implements
		DialogInterface.OnDismissListener, View.OnClickListener,
		TabHost.TabContentFactory, BusyStateListener, ThumbImageListener,
		EpubDownloadedListener, GeneralExceptionListener,
		OfferSentListener, DownloadProgressListener, Observer {

	/**
	 * Tab tags are compared in createTabContent to decide which content view to build, and
	 * onResume selects a tab by tag.
	 */
	private static final String TAB_OVERVIEW = "TAB_OVERVIEW";
	private static final String TAB_TABLE_OF_CONTENTS = "TAB_TABLE_OF_CONTENTS";
	private static final String TAB_NOTES_HIGHLIGHTS_BOOKMARKS = "TAB_NOTES_HIGHLIGHTS_BOOKMARKS";
	/**
	 * Selected in onResume instead of the overview tab when openLendMeTab was set from the intent
	 * extras.
	 */
	private static final String TAB_LEND_ME = "TAB_LEND_ME";

	// TAB Related control variables
	private TabHost tabHost;
	/**
	 * Table of contents view, inflated lazily by createTabContent; it stays null until that tab's
	 * content is built, which onEpubDownloaded checks before touching it.
	 */
	private View tocView;
	private ListView tocList;
	private View notesView;
	// Variables use to switch from All to Notes to Hightlights to Bookmarks SubView
	private FrameLayout subContentLayout;
	/**
	 * These four lists are created only when the notes tab is built for a Book, so they may be
	 * null when onEpubDownloaded runs.
	 */
	private ListView allContentList;
	private ListView notesList;
	private ListView highlightsList;
	private ListView bookmarksList;

	// Receiver Holding Variables
	private ThumbImageUpdatedReceiver thumbImageReceiver;
	/**
	 * Each receiver is paired with its filter here; onResume registers the pairs and onPause
	 * unregisters the receivers, so the two methods must stay in step.
	 */
	private IntentFilter thumbImageFilter;
	private IntentFilter epubDownloadedFilter;
	private EpubDownloadedReceiver epubDownloadedReceiver;
	private DownloadProgressUpdatedReceiver downloadProgressReceiver;
	/**
	 * Filter for the locker sync action; onResume registers downloadProgressReceiver with it.
	 */
	private IntentFilter lockerSyncFilter;

	TextView titleView;
	TextView authorView;
	ImageView coverView;
	TextView downloadRestrictionView;
	Button downloadButton;
	Button shopButton;
	Button archiveButton, deleteButton;
	ImageButton closeButton;
	
	GeneralExceptionReceiver generalExceptionReceiver;
	IntentFilter connectionExceptionFilter;
	LendMeOfferSentReceiver lendMeOfferReceiver;
	IntentFilter lendMeOfferFilter;

	private AnalyticsTracker tracker = null;

	/**
	 * The item shown; onResume, updateDownloadButton and the download click re-read it from
	 * LibraryManager by ean, so it reflects the latest stored state rather than the intent extra.
	 */
	LibraryItem item = null;
	/**
	 * Set only when the item is a MagazineIssue with a subscription EAN that LibraryManager can
	 * find; a null value makes onResume show the shop button for the issue.
	 */
	private MagazineSubscription subscription = null;
	/**
	 * Current issue of a subscription item; archive and delete act on it instead of the
	 * subscription when it is present.
	 */
	MagazineIssue currentIssue = null;
	/**
	 * Product data for the issue and its subscription, filled by update() from ProductListRequest
	 * results or restored from saved state, and read by buildDetailsText and updateDownloadButton.
	 */
	private ProductInfo issueProto = null;
	private ProductInfo subscriptionProto = null;

	ImageView snipeView = null;
	TextView productTypeView = null;
	View overviewView = null;
	TextView synopsisView = null;
	/**
	 * Raw lists of BookmarkItem objects filled by fillTocItems and the fill methods below.
	 */
	private ArrayList tocItems = new ArrayList();

	ArrayList bookmarkItems = new ArrayList();
	ArrayList noteItems = new ArrayList();
	ArrayList highlightItems = new ArrayList();
	/**
	 * Concatenation of the three lists above, re-sorted by mergeSortedLists for the "all" sub tab.
	 */
	ArrayList allItems = new ArrayList();
	
	/**
	 * Read from the intent extras once in onCreate; onNewIntent does not change it.
	 */
	boolean openLendMeTab = false;
	

	/**
	 * True on tablets; then the EReaderApp fonts are applied and some labels are passed through
	 * d.d.
	 */
	private boolean useCustomFont = false;

	/**
	 * EAN from the intent extras, used as the key every time item is re-read.
	 */
	String ean = null;
	/**
	 * Labels chosen once in onCreate; updateDownloadButton compares the button text to
	 * downloadLabel to decide whether download restrictions apply.
	 */
	private String downloadLabel = null;
	private String downloadingLabel = null;
	/**
	 * Synopsis text from SynopsisRequest; while it is null, showSynopsis starts a new request.
	 */
	private String synopsis = null;
	/**
	 * Name of the launching screen; when it equals "BookPageActivity" or "AnnotationsActivity"
	 * ignoring case, download, shop, archive and delete buttons are hidden.
	 */
	private String launcher = null;

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.app.Activity#onCreate(android.os.Bundle)
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		if (DebugLog.enabled) {
			DebugLog.log("ProductDetailsActivity", "onCreate()");
		}
		setContentView(R.layout.book_details);

		// Tablet detection drives every font and label choice below, so it must run before the
		// labels and views are set up.
		useCustomFont = AppUtils.isTablet(getApplicationContext());

		downloadLabel = (useCustomFont ? d.d(ButtonLabel.DOWNLOAD.toString()) : ButtonLabel.DOWNLOAD.toString());
		downloadingLabel = (useCustomFont ? d.d(ButtonLabel.DOWNLOADING.toString()) : ButtonLabel.DOWNLOADING.toString());

		// Execute Analytics tracking
		tracker = AnalyticsTracker.getInstance();
		tracker.startSession("UA-00000000-0", this);

		// Without extras there is no EAN or item, so the else branch at the end logs an analytics
		// error and finishes the activity.
		Bundle bundle = getIntent().getExtras();
		if (null != bundle) {

			ean = bundle.getString("intentKeyEan");

			// The item may come directly as a serialized extra; when it is absent, the EAN lookup
			// below is used instead.
			item = (LibraryItem) bundle.get("eReaderItem");
			
			// Defaults to false when the extra is missing.
			openLendMeTab = bundle.getBoolean("PRODUCT_DETAILS_FORCE_OPEN_LENDME_TAB", false);
			
			launcher = bundle.getString("launcher");

			// Falls back to a content-resolver lookup by EAN.
			if (null == item) {
				item = LibraryManager.findItem(ean, getContentResolver());
			}

			if (DebugLog.enabled) {
				DebugLog.log("ProductDetailsActivity", "Title :"
						+ item.getTitle() + "  EAN : " + item.getEan()
						+ " CurrentIssue EAN : "
						+ ((item.getCurrentIssueEan() == null) ? "NULL" : item.getCurrentIssueEan())
						+ " TYPE :" + item.getType());
			}

			// A subscription loads its current issue so that archive, delete and download can act
			// on the issue.
			if (item instanceof MagazineSubscription) {
				if ( item.getCurrentIssueEan() != null) {
					
					currentIssue = (MagazineIssue) LibraryManager
							.findItem(item.getCurrentIssueEan(), getContentResolver());
					if (DebugLog.enabled && currentIssue != null) {
						DebugLog.log("ProductDetailsActivity", "SubScription Issue Title :"
								+ currentIssue.getTitle() + "  EAN : " + currentIssue.getEan()
								+ " CurrentIssue EAN : "
								+ ((currentIssue.getCurrentIssueEan() == null) ? "NULL" : currentIssue.getCurrentIssueEan())
								+ " TYPE :" + currentIssue.getType());
					}
				}
			}

			// An issue loads its owning subscription; this decides whether the shop button and the
			// currently-subscribed text appear.
			if (item instanceof MagazineIssue) {
				if ( item.getSubscriptionEan() != null) {
					subscription = (MagazineSubscription) LibraryManager
							.findItem(item.getSubscriptionEan(), getContentResolver());
					if (DebugLog.enabled && subscription != null) {
						DebugLog.log("ProductDetailsActivity", "Subscriptionitem Title :"
								+ subscription.getTitle() + "  EAN : " + subscription.getEan()
								+ " CurrentIssue EAN : "
								+ ((subscription.getCurrentIssueEan() == null) ? "NULL" : subscription.getCurrentIssueEan())
								+ " TYPE :" + subscription.getType());
					}
				}
			}

			// Tracking events..
			AnalyticsTracker.trackPage("/BookDetails/" + item.getEan());
			AnalyticsTracker.dispatch();

			// Restoring the protos here means the request below asks only for what is still
			// missing; a parse failure leaves the proto null so it is requested again.
			if (savedInstanceState != null) {

				synopsis = savedInstanceState.getString("SYNOPSIS");

				byte[] buff = (byte[]) savedInstanceState.get("SUBSCRIPTION");

				if (buff != null) {
					try {
						subscriptionProto = ProductInfo.parseFrom(buff);
					} catch (InvalidProtocolBufferException e) {
						subscriptionProto = null;
						e.printStackTrace();
					}
				}

				buff = (byte[]) savedInstanceState.get("ISSUE");

				if (buff != null) {
					try {
						this.issueProto = ProductInfo.parseFrom(buff);
					} catch (InvalidProtocolBufferException e) {
						this.issueProto = null;
						e.printStackTrace();
					}
				}

			}

			// =========== download the product data for the synopsis =======

			ProductListRequest request = new ProductListRequest(this);
			// The activity observes the request; update() receives the result with the argument
			// "ProductDetailsListRequestHandler". For an issue, the issue EAN is set if its proto
			// is missing and the subscription EAN if that proto is missing; a subscription does
			// the reverse.
			request.addObserver(this);

			if (item instanceof MagazineIssue) {
				
				if(issueProto == null)
					request.setEan(item.getEan());
				
				if (subscriptionProto == null && item.getSubscriptionEan() != null && item.getSubscriptionEan().length() > 0) {
					request.setEan(item.getSubscriptionEan());
				} 
				
			} else if (item instanceof MagazineSubscription) {
				if (issueProto == null && item.getCurrentIssueEan() != null && item.getCurrentIssueEan().length() > 0) {
					request.setEan(item.getCurrentIssueEan());
				}
				
				if (subscriptionProto == null) {
					request.setEan(item.getEan());
				}
			}
			
			// The request runs only when at least one EAN was set, and a "please wait" dialog is
			// shown until update() dismisses it.
			if (request.pendingEans != null && request.pendingEans.size() > 0) {
				request.execute();
				showDialog(R.string.please_wait);
			}
			
			// Only the overview tab is added here; passing this as the content factory makes the
			// TabHost call createTabContent with TAB_OVERVIEW.
			tabHost = (TabHost) findViewById(android.R.id.tabhost);

			// The overview view is inflated up front so createTabContent can return it and
			// showSynopsis can fill synopsisView.
			overviewView = LayoutInflater.from(this).inflate(
					R.layout.book_details_overview, null);
			synopsisView = (TextView) overviewView
					.findViewById(R.id.book_details_txt_tv);
			if (useCustomFont) synopsisView.setTypeface(EReaderApp.bookFont);
			synopsisView.setMovementMethod(ScrollingMovementMethod.getInstance());

			// Book Details
			Resources res = getResources();

			View indicator = LayoutInflater.from(this).inflate(
					R.layout.book_details_tab, null);

			TextViewShrinkToFit tvs = (TextViewShrinkToFit) indicator.findViewById(R.id.tabsText);
			tvs.setText(res.getString(R.string.bookdetails_synopsis_textview_text));
			if (useCustomFont) {
				TextView tv = (TextView) indicator.findViewById(R.id.tabsText);
				tv.setTypeface(EReaderApp.uiFont);
			}

			TabHost.TabSpec spec = tabHost.newTabSpec(TAB_OVERVIEW)
					.setIndicator(indicator).setContent(this);

			tabHost.addTab(spec);

			// Hide the download progressbar and the downloading layout
			ProgressBar progbar = (ProgressBar) findViewById(R.id.download_progressbar);
			// Progress bar and downloading layout start hidden; onResume, onClick and the download
			// callbacks show them when a download is active.
			progbar.setVisibility(View.GONE);

			View downloadingLayout = findViewById(R.id.bookdetails_downloading_layout);
			downloadingLayout.setVisibility(View.GONE);

			// Initialize the main view...
			coverView = (ImageView) findViewById(R.id.book_cover);
			// Cover, ribbon and downloading layout get context menus.
			registerForContextMenu(coverView);

			productTypeView = (TextView) findViewById(R.id.book_details_product_type);

			snipeView = (ImageView) findViewById(R.id.book_details_thumbnail_snipe);
			registerForContextMenu(snipeView);

			registerForContextMenu(downloadingLayout);

			titleView = (TextView) findViewById(R.id.book_details_title);
			authorView = (TextView) findViewById(R.id.book_details_author);
			if (useCustomFont) {
				titleView.setTypeface(EReaderApp.bookFont);
				authorView.setTypeface(EReaderApp.bookFont);
			}
			downloadRestrictionView = (TextView) findViewById(R.id.book_details_download_restriction);
			if (useCustomFont) {
				if (downloadRestrictionView != null) downloadRestrictionView.setTypeface(EReaderApp.bookFont);
			}
			downloadButton = (Button) findViewById(R.id.book_details_download_btn);
			// Subscriptions have no download button; issues get it configured and refreshed from
			// stored state now. Other item types keep the button as inflated until onResume
			// updates it.
			if (item instanceof MagazineSubscription) {
				// Hide the download button for Subscriptions
				downloadButton.setVisibility(View.GONE);
			} else if (item instanceof MagazineIssue) {
				downloadButton.setVisibility(View.VISIBLE);
				updateDownloadButton();
				downloadButton.setOnClickListener(this);
				downloadButton.setEnabled(true);
				downloadButton.setFocusable(true);
				if (useCustomFont) {
					downloadButton.setTypeface(EReaderApp.uiFont);
					downloadButton.setText(d.d(downloadButton.getText().toString()));
				}
			}

			shopButton = (Button) findViewById(R.id.book_details_shop_btn);
			shopButton.setOnClickListener(this);

			if (useCustomFont) {
				downloadButton.setTypeface(EReaderApp.uiFont);
				shopButton.setTypeface(EReaderApp.uiFont);
			}

			// Close, archive and delete buttons may be missing from some layouts, hence the null
			// checks.
			closeButton = (ImageButton) findViewById(R.id.close_button);
			if (closeButton != null) closeButton.setOnClickListener(this);

			archiveButton = (Button) findViewById(R.id.archive_button);
			if (archiveButton != null) {
                if(item instanceof MagazineSubscription){
                    archiveButton.setVisibility(View.GONE);
                } else if(item instanceof MagazineIssue){
                    archiveButton.setVisibility(View.VISIBLE);
                    if (useCustomFont) archiveButton.setTypeface(EReaderApp.bookFont);
        
                    // An archived issue starts with the label "Unarchive"; onClick compares the
                    // label to that exact text to choose between unarchiving and archiving.
                    boolean locked = item.getStatus() == DisplaytStatus.ARCHIVED;
        
                    if (locked) {
                        archiveButton.setText("Unarchive");
                    }
        
                    Drawable drawable = null;
                    if (locked) {
                        drawable = getResources().getDrawable(R.drawable.unarchive);
                    } else {
                        drawable = getResources().getDrawable(R.drawable.archive_icon_selected);
                    }
                    // Icon bounds are 37 by 25 density-independent pixels converted to pixels; at
                    // density 1.5 that is 55 by 37 after truncation.
                    drawable.setBounds(0, 0, (int) (37 * getResources().getDisplayMetrics().density), (int) (25 * getResources().getDisplayMetrics().density));
                    Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        
                    // In portrait, where height exceeds width, the icon sits left of the text;
                    // otherwise it sits above it.
                    if (display.getHeight() > display.getWidth()) {
                        archiveButton.setCompoundDrawables(drawable, null, null, null);
                    } else {
                        archiveButton.setCompoundDrawables(null, drawable, null, null);
                    }
        
                    archiveButton.setOnClickListener(this);
                }
			}
			
			deleteButton = (Button) findViewById(R.id.delete_button);
			if (deleteButton != null) {
                if(item instanceof MagazineSubscription){
                    deleteButton.setVisibility(View.GONE);
                } else if(item instanceof MagazineIssue){
                    deleteButton.setVisibility(View.VISIBLE);
                    if (useCustomFont) deleteButton.setTypeface(EReaderApp.bookFont);
        
                    Drawable drawable = getResources().getDrawable(R.drawable.trash_icon);
                    // Same 37 by 25 sizing and orientation rule as for the archive icon.
                    drawable.setBounds(0, 0, (int) (37 * getResources().getDisplayMetrics().density), (int) (25 * getResources().getDisplayMetrics().density));
                    Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        
                    if (display.getHeight() > display.getWidth()) {
                        deleteButton.setCompoundDrawables(drawable, null, null, null);
                    } else {
                        deleteButton.setCompoundDrawables(null, drawable, null, null);
                    }
        
                    deleteButton.setOnClickListener(this);
                }
            }
			
			
			// The more-by-author row starts a shop search by author in onClick; it is hidden on
			// tablets and for magazines.
			View moreByAuthor = findViewById(R.id.book_details_more_by_author_layout);
			moreByAuthor.setOnClickListener(this);
			if (useCustomFont) {
				moreByAuthor.setVisibility(View.GONE);
			}
			
			// Magazines have no author row and show a subscribe label on the shop button.
			if ((item instanceof MagazineSubscription) || (item instanceof MagazineIssue)) {
				moreByAuthor.setVisibility(View.GONE);
				authorView.setVisibility(View.GONE);
				shopButton.setText(getResources().getString(R.string.mag_det_subscribe_now));
				// An issue whose subscription already exists in the library does not offer the
				// subscribe button.
				if (item instanceof MagazineIssue) {
					// check if the subscription is present then hide the shoplist..otherwise show..
					LibraryItem mi1 = findSubscriptionItem();
					if (null != mi1) {
						shopButton.setVisibility(View.GONE);
					}
				}
			}	
			
			
			// When opened from a reading screen, all action buttons are hidden; onResume repeats
			// this after its own visibility changes.
			if(launcher != null && (launcher.equalsIgnoreCase("BookPageActivity") || 
					launcher.equalsIgnoreCase("AnnotationsActivity")) ){
				if(downloadButton != null)
					downloadButton.setVisibility(View.GONE);
				if(shopButton != null)
					shopButton.setVisibility(View.GONE);
				if(archiveButton != null)
					archiveButton.setVisibility(View.GONE);
				if(deleteButton != null)
					deleteButton.setVisibility(View.GONE);
			}
			

			// The receivers are created here but registered in onResume, so no broadcast is
			// handled before the first resume.
			thumbImageFilter = new IntentFilter(
					"bn.ereader.intent.action.INTENT_THUMBIMAGEUPDATED_BROADCAST");
			thumbImageReceiver = new ThumbImageUpdatedReceiver();
			thumbImageReceiver.setListener(this);

			epubDownloadedFilter = new IntentFilter(
					"bn.ereader.intent.action.INTENT_EPUB_DOWNLOADED_BROADCAST");
			epubDownloadedReceiver = new EpubDownloadedReceiver();
			epubDownloadedReceiver.setListener(this);

			lockerSyncFilter = new IntentFilter(
					"bn.ereader.intent.action.INTENT_LOCKER_SYNC_BROADCAST");
			downloadProgressReceiver = new DownloadProgressUpdatedReceiver();
			downloadProgressReceiver.setListener(this);

			generalExceptionReceiver = new GeneralExceptionReceiver();
			generalExceptionReceiver
					.setListener(this);
			connectionExceptionFilter = new IntentFilter(
					"bn.ereader.intent.action.INTENT_CONNECTION_EXCEPTION_BROADCAST");

			lendMeOfferReceiver = new LendMeOfferSentReceiver();
			lendMeOfferReceiver.setListener(this);
			lendMeOfferFilter = new IntentFilter(
					"bn.ereader.intent.action.INTENT_LEND_OFFER_SENT_BROADCAST");

		} else {
			// TRACKING - CRITICAL ERROR ON EXTRA BUNDLE
			AnalyticsTracker.trackEvent("Errors", "Book Details", "Extras Null", 0);
			AnalyticsTracker.dispatch();
			// Finishing here means no views were set up, so nothing else in the activity may run
			// against them.
			finish();
		}
	}

	@Override
	protected void onNewIntent(Intent intent) {
		// Only launcher is taken from the new intent; ean, item and openLendMeTab stay as they
		// were. The following onResume reapplies the button visibility for the new launcher.
		super.onNewIntent(intent);
		
		Bundle bundle = intent.getExtras();
		if (null != bundle) {
			launcher = bundle.getString("launcher");
		}
	}
	    
	@Override
	protected void onSaveInstanceState(Bundle savedInstanceState) {
		if (DebugLog.enabled) {
			DebugLog.log("ProductDetailsActivity", "******************  onSaveInstanceState ");
		}
		
		// The protos are stored as their serialized bytes under the keys that onCreate parses
		// back; a null proto is simply not stored.
		savedInstanceState.putString("SYNOPSIS", synopsis);

		if (subscriptionProto != null) {
			savedInstanceState.putByteArray("SUBSCRIPTION", subscriptionProto.toByteArray());
		}

		if (issueProto != null) {
			savedInstanceState.putByteArray("ISSUE", issueProto.toByteArray());
		}
	}

	/**
	 * Re-reads the item and its issue or subscription, then refreshes title, author, cover,
	 * ribbon, shop and download buttons, shows download progress from stored state, registers the
	 * receivers and selects the starting tab. The item lookup runs on every resume, so changes
	 * made by other screens show up.
	 */
	@Override
	public void onResume() {
		super.onResume();

		
		// Restore the objects
		item = LibraryManager.findItem(ean, getContentResolver());
		if (DebugLog.enabled) {
			DebugLog.log("ProductDetailsActivity", "Title :" + item.getTitle() + "  EAN : " + item.getEan()
					+ " CurrentIssue EAN : "
					+ ((item.getCurrentIssueEan() == null) ? "NULL" : item.getCurrentIssueEan())
					+ " TYPE :" + item.getType());
		}

		// Same related-item lookups as in onCreate, repeated because the stored records may have
		// changed while paused.
		if (item instanceof MagazineSubscription) {
			if ( item.getCurrentIssueEan() != null) {
				
				currentIssue = (MagazineIssue) LibraryManager
						.findItem(item.getCurrentIssueEan(), getContentResolver());
				if (DebugLog.enabled && currentIssue != null) {
					DebugLog.log("ProductDetailsActivity", "SubScription Issue Title :"
							+ currentIssue.getTitle() + "  EAN : " + currentIssue.getEan()
							+ " CurrentIssue EAN : "
							+ ((currentIssue.getCurrentIssueEan() == null) ? "NULL" : currentIssue.getCurrentIssueEan())
							+ " TYPE :" + currentIssue.getType());
				}
			}
		}

		if (item instanceof MagazineIssue) {
			if ( item.getSubscriptionEan() != null) {
				subscription = (MagazineSubscription) LibraryManager
						.findItem(item.getSubscriptionEan(), getContentResolver());
				if (DebugLog.enabled && subscription != null) {
					DebugLog.log("ProductDetailsActivity", "Subscriptionitem Title :"
							+ subscription.getTitle() + "  EAN : " + subscription.getEan()
							+ " CurrentIssue EAN : "
							+ ((subscription.getCurrentIssueEan() == null) ? "NULL" : subscription.getCurrentIssueEan())
							+ " TYPE :" + subscription.getType());
				}
			}
		}
		
		// A missing item is only reported to analytics; the view updates are skipped and the
		// progress lookup below is guarded against null.
		if (item == null) 
		{
			AnalyticsTracker.trackEvent("Errors", "Book Details", "Item Null", 1);
			AnalyticsTracker.dispatch();
		} 
		else 
		{
            // Only issues refresh the download button here; other types are handled by the lock
            // and lend checks below.
            if(item instanceof MagazineIssue){
                updateDownloadButton();
            }
            
            titleView.setText(item.getDisplayTitle(0));
            authorView.setText(item.getAuthor());
            if (downloadRestrictionView != null) downloadRestrictionView.setVisibility(View.GONE);
            
            // Loads the library list into EReaderApp when the library has not been loaded yet.
            if (!EReaderApp.isLibraryLoaded()) {
                EReaderApp.libraryList = LibraryManager.loadLibrary(this);
            }
            
            Uri uri = null;
            String currentIssueEan = item.getCurrentIssueEan(), coverImageUrl = null;
            
            // For a subscription the current issue's cover is preferred; if that lookup yields no
            // URI the item's own cover is used, and with no URI at all a placeholder built from
            // title and author is drawn.
            if (d.c(currentIssueEan) ) {
                LibraryItem lbi = LibraryManager.findItem(currentIssueEan, getContentResolver());
                if (lbi != null) {
                    uri = CoverImages.getCoverUri(this, currentIssueEan, lbi.getCoverUrl());
                    coverImageUrl = lbi.getCoverUrl();
                    DebugLog.log("ProductDetailsActivity", "retrieveCover called with currentIssueEan " 
                        + currentIssueEan + " and coverImageUrl" + coverImageUrl);
                }
            }
            
            if (uri == null) {
                uri = CoverImages.getCoverUri(this, item);
                DebugLog.log("ProductDetailsActivity", "retrieveCover called with item ean " 
                    + item.getEan() + " and title " + item.getTitle());
            }
            
            if (uri != null) {
                coverView.setImageURI(uri);
            } else {
                CoverPlaceholder.apply(coverView, item.getDisplayTitle(0), item.getAuthor());
            }
            
            // Status and type handling is skipped for item type 5.
            if ( 5 != item.getType()) 
            {
            
                // Locked, lent or borrowed items cannot be downloaded from here, so the button is
                // disabled and hidden.
                if (item.isLocked() || item.isLent() || item.isBorrowed()) {
                    downloadButton.setEnabled(false);
                    downloadButton.setVisibility(View.GONE);
                }
    
                // Type codes 0, 4, 2, 3 and 1 map to the product labels below; other codes leave
                // the text unchanged.
                switch (item.getType()) {
                    case 0:
                        productTypeView.setText("eBook");
                        break;
    
                    case 4:
                        productTypeView.setText("Newspaper");
                        break;
    
                    case 2:
                        productTypeView.setText("Newspaper subscription");
                        break;
    
                    case 3:
                        productTypeView.setText("Magazine");
                        break;
    
                    case 1:
                        productTypeView.setText("Magazine subscription");
                        break;
                }
                
                // The label is filled but kept invisible, which still reserves its space in the
                // layout.
                productTypeView.setVisibility(View.INVISIBLE);
    
                Long pubDate = null;
                if (item.getPubDate() != null) {
                    pubDate = item.getPubDate().getTime();
                }
    
                if (item.getEndDate() != null) {
                    pubDate = item.getEndDate().getTime();
                }
    
                boolean lendOut = item.isLendOut();
                boolean lendMe = item.isLendMe();
    
                int lendStatus = item.getLendStatus() != null ? item.getLendStatus().getValue() : -1;
                
                // Status is refreshed before statusText is built from lend-out and lend-me flags
                // passed as 1 or 0, with -1 for a missing lend or borrow status.
                AppUtils.refreshStatus();
                
                String status = AppUtils.statusText(lendOut ? 1 : 0, lendMe ? 1 : 0, 
                                lendStatus, item.getBorrowStatus() != null ? item.getBorrowStatus().getValue() : -1);
    
                // The status text picks the ribbon drawable; any text not matched here hides the
                // ribbon but keeps its space.
                if (d.a(status, "Lent")) {
                    snipeView.setImageResource(R.drawable.snipes_lent);
                    snipeView.setVisibility(View.VISIBLE);
                } else if (d.a(status, "Borrowed")) {
                    snipeView.setImageResource(R.drawable.snipes_borrowed);
                    snipeView.setVisibility(View.VISIBLE);
                } else if (d.a(status, "Returned")) {
                    snipeView.setImageResource(R.drawable.snipes_returned);
                    snipeView.setVisibility(View.VISIBLE);
                } else if (d.a(status, "LendMe\u2122")) {
                    snipeView.setImageResource(R.drawable.snipes_lendable);
                    snipeView.setVisibility(View.VISIBLE);
                } else if (d.a(status, "Sample")) {
                    snipeView.setImageResource(R.drawable.snipes_sample);
                    snipeView.setVisibility(View.VISIBLE);
                } else if (d.a(status, "New")) {
                    snipeView.setImageResource(R.drawable.snipe_new);
                    snipeView.setVisibility(View.VISIBLE);
                } else {
                    snipeView.setVisibility(View.INVISIBLE);
                }
            }
            
            // Outside the reading screens the shop button starts hidden and is shown for an issue
            // whose subscription is not in the library, for a trial subscription, or for an item
            // other than type 5 that is lent, borrowed, snipeable or lent out.
            if (launcher == null || (!launcher.equalsIgnoreCase("BookPageActivity") && !launcher.equalsIgnoreCase("AnnotationsActivity"))) {
                
                shopButton.setVisibility(View.GONE);
    
                if((item instanceof MagazineIssue) && subscription == null){
                    shopButton.setVisibility(View.VISIBLE);
                }else if((item instanceof MagazineSubscription) && ((MagazineSubscription) item).isTrial()){
                    shopButton.setVisibility(View.VISIBLE);
                }else if ((5 != item.getType()) && (item.isLent() || item.isBorrowed() || 
                            item.isSnipeable() || item.isLendOut())) {
                    shopButton.setVisibility(View.VISIBLE);
                    shopButton.setFocusable(true);
                    // The item is stored as the button's tag in this case only.
                    shopButton.setTag(item);
                }
            }
			
			if(launcher != null && (launcher.equalsIgnoreCase("BookPageActivity") || 
					launcher.equalsIgnoreCase("AnnotationsActivity")) ){
				if(downloadButton != null)
					downloadButton.setVisibility(View.GONE);
				if(shopButton != null)
					shopButton.setVisibility(View.GONE);
				if(archiveButton != null)
					archiveButton.setVisibility(View.GONE);
				if(deleteButton != null)
					deleteButton.setVisibility(View.GONE);
			}
		}

		// Get the download state; if it is downloading, hide the download
		// button and show the progress bar...
		
		String titleEan = null;
		// Subscription info is a comma-separated pair; a first token of 1 marks an active download
		// and the second is its percentage. For "1,45" the button is hidden and the bar shows 45;
		// for "1,100" the button is hidden and the bar is left as it was. Both tokens must be
		// integers for the parsing below.
		String value = (item != null) ? LibraryManager.getSubscriptionInfo(item.getEan(), getContentResolver()) : null;
		String percentage = null;

		
		if (value != null) {
			StringTokenizer st = new StringTokenizer(value, ",");
			titleEan = st.nextToken();
			percentage = st.nextToken();
		}

		if (titleEan != null
				&& Integer.parseInt(titleEan) == 1) {
			ProgressBar pbar = (ProgressBar) findViewById(R.id.download_progressbar);
			if (null != pbar) {
				downloadButton.setVisibility(View.GONE);
				if (Integer.parseInt(percentage) != 100) {
					pbar.setVisibility(View.VISIBLE);
					pbar.setProgress(Integer.parseInt(percentage));
				}
			}
		}

		// Registration happens on every resume and is undone in onPause, so callbacks arrive only
		// while the activity is in the foreground.
		registerReceiver(thumbImageReceiver, thumbImageFilter);
		registerReceiver(epubDownloadedReceiver, epubDownloadedFilter);
		registerReceiver(downloadProgressReceiver, lockerSyncFilter);

		registerReceiver(generalExceptionReceiver, connectionExceptionFilter);
		registerReceiver(lendMeOfferReceiver, lendMeOfferFilter);

		// The tab is reselected on every resume, so returning to the screen always starts at the
		// lend tab or the overview tab.
		if (openLendMeTab) {
			tabHost.setCurrentTabByTag(TAB_LEND_ME);
		} else {
			tabHost.setCurrentTabByTag(TAB_OVERVIEW);
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		
		
		// Must unregister exactly the receivers registered in onResume; Android throws
		// IllegalArgumentException for a receiver that is not registered.
		unregisterReceiver(thumbImageReceiver);
		unregisterReceiver(epubDownloadedReceiver);
		unregisterReceiver(downloadProgressReceiver);
		unregisterReceiver(generalExceptionReceiver);
		unregisterReceiver(lendMeOfferReceiver);
	}


	@Override
	public void onDestroy() {
		super.onDestroy();

		if (DebugLog.enabled)
		{
			DebugLog.log("ProductDetailsActivity", "******************  onDestroy ");
		}

		// Ends the analytics session started in onCreate.
		AnalyticsTracker.stopSession();
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.widget.TabHost.TabContentFactory#createTabContent(java.lang.String )
	 */
	@Override
	public View createTabContent(String tag) {
		// Builds the content view for a tab tag when the TabHost first needs it; an unknown tag
		// returns null. The overview tab also triggers showSynopsis, which may start a synopsis
		// request.
		View v = null;

		if (tag.equals(TAB_OVERVIEW)) {
			
			if (DebugLog.enabled) {
				DebugLog.log("ProductDetailsActivity", "*******************getOverviewView");
			}
			
			// Fills synopsisView before the overview view is handed to the TabHost.
			showSynopsis();
			
			v = overviewView;
			
		} else if (tag.equals(TAB_TABLE_OF_CONTENTS)) {
			
			if (DebugLog.enabled) {
				DebugLog.log("ProductDetailsActivity", "*******************getTableOfContentsView");
			}
			
			// The table of contents is read from the book file, so only Book items get a list; an
			// unread book shows a warning instead of the list until onEpubDownloaded reveals it.
			tocView = LayoutInflater.from(this).inflate(R.layout.book_details_toc, null);

			if (useCustomFont) { 
				TextView warnTV = (TextView) tocView.findViewById(R.id.book_details_warning_txt);
				warnTV.setTypeface(EReaderApp.bookFont);
			}

			if (item instanceof Book) {

				// loadTocEntries returns null when the book has no file; an empty or null result
				// leaves tocItems as it is.
				List<TocEntry> tocEntries = (List<TocEntry>) loadTocEntries((Book) item);
				if ((tocEntries != null) && (tocEntries.size() != 0)) {
					fillTocItems(tocItems, tocEntries);
				}
				tocList = (ListView) tocView.findViewById(R.id.book_details_toc_list);

				if (null != tocList) {
					tocList.setOnItemClickListener(new TocItemClickListener(this));
					tocList.setTextFilterEnabled(true);
					tocList.setClickable(true);
					tocList.setAdapter(createTocAdapter(tocItems));
				}

				// Visibility depends on whether the book has been read.
				if (!((Book) item).isRead()) {
					tocView.findViewById(R.id.book_details_toc_list).setVisibility(View.GONE);
					tocView.findViewById(R.id.book_details_warning).setVisibility(View.VISIBLE);
				} else {
					tocView.findViewById(R.id.book_details_toc_list).setVisibility(View.VISIBLE);
					tocView.findViewById(R.id.book_details_warning).setVisibility(View.GONE);
				}
			}

			v = tocView;
			
		} else if (tag.equals(TAB_NOTES_HIGHLIGHTS_BOOKMARKS)) {
			
			if (DebugLog.enabled) {
				DebugLog.log("ProductDetailsActivity", "*******************getNotesHighlightsBookmarksView");
			}
			
			// Notes, highlights and bookmarks are filled from the DAOs and the shared reader, each
			// into its own list, and then merged for the "all" list.
			notesView = LayoutInflater.from(this).inflate(R.layout.book_details_notes_highlights_bookmarks, null);

			if (useCustomFont) { 
				TextView warnTV = (TextView) notesView.findViewById(R.id.book_details_warning_tv);
				warnTV.setTypeface(EReaderApp.bookFont);
			}

			// Non-book items get the inflated view with no lists or listeners attached.
			if (item instanceof Book) {

				subContentLayout = (FrameLayout) notesView.findViewById(R.id.book_details_sub_content);
				
				// Add Listener for the SubTab Layout ..
				notesView.findViewById(R.id.all_subtab).setOnClickListener(this);
				// Each sub tab radio button is handled by onClick, which parses its tag as the
				// child index for showSubTab.
				notesView.findViewById(R.id.notes_subtab).setOnClickListener(this);
				notesView.findViewById(R.id.highlight_subtab).setOnClickListener(this);
				notesView.findViewById(R.id.bookmark_subtab).setOnClickListener(this);

				// Initialize the Notes List View 
				List<Annotation> annotations = findAnnotations((Book) item);
				// Notes and highlights come from the same annotation query and are split by the
				// two fill methods.
				if ((annotations != null) && (annotations.size() != 0)) {
					fillNoteItems(noteItems, annotations, (Book) item);
					// Initialize the Hightlights List View
					fillHighlightItems(highlightItems, annotations, (Book) item);
				}

				// Each list gets an adapter built from a snapshot array of its items.
				notesList = (ListView) notesView
						.findViewById(R.id.book_details_notes_content);
				if (null != notesList) {
					notesList.setOnItemClickListener(new NotesItemClickListener(this));
					notesList.setTextFilterEnabled(true);
					notesList.setClickable(true);
					notesList.setAdapter(createAnnotationAdapter(noteItems));
				}

				highlightsList = (ListView) notesView.findViewById(R.id.book_details_highlight_content);
				if (null != notesList) {
					highlightsList
							.setOnItemClickListener(new HighlightItemClickListener(this));
					highlightsList.setTextFilterEnabled(true);
					highlightsList.setClickable(true);
					highlightsList.setAdapter(createAnnotationAdapter(highlightItems));
				}

				// Initialize the Bookmarks List View
				List<Bookmark> bookmarks = findBookmarks((Book) item);
				// An empty or null bookmark query leaves bookmarkItems unchanged.
				if ((bookmarks != null) && (bookmarks.size() != 0)) {
					fillBookmarkItems(bookmarkItems, bookmarks, (Book) item);
				}
				bookmarksList = (ListView) notesView
						.findViewById(R.id.book_details_bookmarks_content);
				if (null != notesList) {
					bookmarksList
							.setOnItemClickListener(new BookmarkItemClickListener(this));
					bookmarksList.setTextFilterEnabled(true);
					bookmarksList.setClickable(true);
					bookmarksList.setAdapter(createAnnotationAdapter(bookmarkItems));
				}

				// Must run after all three lists are filled so that the merged list includes them.
				mergeSortedLists(allItems, noteItems, highlightItems, bookmarkItems);
				
				allContentList = (ListView) notesView.findViewById(R.id.book_details_all_content);
				if (null != notesList) {
					allContentList
							.setOnItemClickListener(new AllItemClickListener(this));
					allContentList.setTextFilterEnabled(true);
					allContentList.setClickable(true);
					allContentList.setAdapter(createAnnotationAdapter(allItems));
				}
				
				// Checking the All tab by default..
				RadioButton rb = (RadioButton) notesView.findViewById(R.id.all_subtab);
				rb.setChecked(true);
				showSubTab(0);

				// Unread books hide the whole notes layout and show a warning instead.
				if (!((Book) item).isRead()) {
					notesView.findViewById(R.id.book_details_nhb_layout)
							.setVisibility(View.GONE);
					notesView.findViewById(R.id.book_details_warning).setVisibility(View.VISIBLE);
				} else {
					notesView.findViewById(R.id.book_details_nhb_layout).setVisibility(View.VISIBLE);
					notesView.findViewById(R.id.book_details_warning).setVisibility(View.GONE);
				}
			}

			v = notesView;
		}

		return v;
	}

	/**
	 * Builds an HTML fragment with subscription status, current issue date, frequency and price
	 * for magazine subscriptions and issues; other item types get an empty string. showSynopsis
	 * places it before the synopsis text.
	 */
	private String buildDetailsText() {
		String text = "";

		// frequencyLabel maps codes 2 to 5 to names and returns null for other codes.
		String frequency = frequencyLabel(item.getFrequency());
		
        // The first pattern reads dates in month/day/year form and the second prints the short
        // month name and year.
        SimpleDateFormat sdf1 = new SimpleDateFormat("MM/dd/yyyy");
        SimpleDateFormat sdf2 = new SimpleDateFormat("MMM yyyy");
        
        if (item.getPubDate() != null) sdf2.format(item.getPubDate());
        
        if (DebugLog.enabled && item.getPubDate() != null && item.getEndDate() != null) {
            DebugLog.log("ProductDetailsActivity", sdf2.format(item.getPubDate()) + "---" + sdf2.format(item.getEndDate()));
        }
        

		// The product for the selected item is a subscription; set a flag and price
		String subscriptionPrice = null;
		// The price is present only once a subscription proto has arrived.
		if (subscriptionProto != null) {
			subscriptionPrice = PriceFormatter.formatPrice(subscriptionProto, this);
		}

		// For an issue without its own frequency, fall back to the subscription's
		if ((item instanceof MagazineIssue) && (frequency == null)) {
			if (subscription != null) {
				frequency = frequencyLabel(subscription.getFrequency());
			}
		}

		String issueDate = null;
		if (item instanceof MagazineSubscription && item.getCurrentIssueEan() != null && currentIssue != null) {
			issueDate = sdf2.format(currentIssue.getPubDate());
		}

		if (issueProto != null && issueProto.getPublishDate() != null) {
            Date   dt = null;
            
            try {
                dt = sdf1.parse(issueProto.getPublishDate().trim());
            } catch (ParseException e) {
                e.printStackTrace();
            }
            
            if (dt != null) issueDate = sdf2.format(dt);
		}

		String issueFrequency = null;
		if (issueProto != null && issueProto.getFrequency() != null) {
			issueFrequency = issueProto.getFrequency();
		}

		// Label and value joined by a space and ended by a line break; for example the label
		// "<b>Frequency</b>" with value "Weekly" gives "<b>Frequency</b> Weekly<br>".
		String format = "%1$s %2$s<br>";
		
		// A subscription that is not a trial gets a currently-subscribed heading; a trial
		// subscription starts the paragraph without it.
		if (item instanceof MagazineSubscription) {
			String prices = "";
			if (!((MagazineSubscription) item).isTrial()) {
				prices = "<p><b>" + getResources().getString(R.string.currently_subscribed) + "</b><br>"; 
			} else {
				prices += "<p>";
			}
			
			// Missing proto fields print as empty strings so the labels still appear before the
			// data arrives.
			prices += String.format(format, "<b>"+getResources().getString(R.string.mag_det_current_issue_date)+"</b>",
					(subscriptionProto != null && subscriptionProto.getPublishDate() != null ? subscriptionProto.getPublishDate() : ""));
			
			prices += String.format(format, "<b>"+getResources().getString(R.string.subfrequency)+"</b>",
					(subscriptionProto != null && subscriptionProto.getFrequency() != null ? subscriptionProto.getFrequency() : ""));

			prices += String.format(format, "<b>"+getResources().getString(R.string.mag_det_month_sub_cost)+"</b>", subscriptionPrice);

			prices += "</p>";

			text += prices;
			
		} else if (item instanceof MagazineIssue) {
			// For an issue, the heading depends on the stored subscription record, while the date
			// and frequency come from the subscription proto.
			String prices = "";
			
			prices += "<p>";
			
			if (subscription != null) {
				if (!subscription.isTrial()) {
					prices += "<b>"+getResources().getString(R.string.currently_subscribed)+"</b><br>"; 				
				}
			}
			
			prices += String.format(format, "<b>"+getResources().getString(R.string.mag_det_current_issue_date)+"</b>",
					(subscriptionProto != null && subscriptionProto.getPublishDate() != null ? subscriptionProto.getPublishDate() : ""));
			
			prices += String.format(format, "<b>"+getResources().getString(R.string.subfrequency)+"</b>",
					(subscriptionProto != null && subscriptionProto.getFrequency() != null ? subscriptionProto.getFrequency() : ""));
			
			if (item instanceof MagazineIssue) {
				LibraryItem mi1 = findSubscriptionItem();
				// With no subscription in the library, a free trial offer line is added.
				if (null == mi1) {
					prices += "<b>Free Trial Subscription:</b> Available for New Customers<br>";
				}
			}
			
			prices += String.format(format, "<b>"+getResources().getString(R.string.mag_det_month_sub_cost)+"</b>", subscriptionPrice);
			
			prices += "</p>";

			text += prices;
			
		}

		return text;
		
	}

	/**
	 * Renders the details HTML and the synopsis into synopsisView. When the synopsis is still null
	 * and the item type is not 5, it starts a SynopsisRequest; update() stores the result and
	 * calls this method again, and since the synopsis is then set no second request is made.
	 */
	private void showSynopsis() {
		
		// Guards against running before the item or the overview view exist.
		if (item != null && synopsisView != null) {
			
			// Request the synopsis if it is not loaded yet
			if (synopsis == null) {

				if ((null == synopsis) && (item.getType() != 5)) {

					if (DebugLog.enabled) {
						DebugLog.log("ProductDetailsActivity", "requestSynopsis: fullSynopsis == null");
					}
					
					SynopsisRequest request = new SynopsisRequest(this);

					request.addObserver(this);

					// Subscriptions request by their own EAN; every other item requests by its
					// subscription EAN.
					request.setEan((item instanceof MagazineSubscription) ? ean : item.getSubscriptionEan());

					request.execute();
					
					// The same "please wait" dialog id is shown as for product requests, and
					// update() dismisses it.
					showDialog(R.string.please_wait);
				}

			}

			String synp = synopsis;
			
			// The placeholder text replaces the synopsis depending on the result of d.c.
			if (!d.c(synp)) {
				synp = "Synopsis not available";
			}

			String details = buildDetailsText();

			// Html.fromHtml turns the combined markup into styled text, so the tags from
			// buildDetailsText render as bold labels and paragraphs.
			Spanned text = Html.fromHtml(details + "<p><b>SYNOPSIS</b></p>" + synp);
			
			synopsisView.setText(text);
			
		}
	}

	/**
	 * Opens the book through the shared reader to read its table of contents and returns it as a
	 * list, or null when the book has no file.
	 */
	private static List loadTocEntries(Book book) {
		List<TocEntry> tocEntries = null;

		String librayTitle = book.getTitle();
		File file = book.getFile();

		if (file != null) {
			String absolutePath = file.getAbsolutePath();

			TocEntry[] entries = null;
			// Synchronizing on the shared reader object serializes this with the fill methods
			// below, which also open a book and query the reader.
			synchronized (EReaderApp.getReader()) {
				BookAccess book2 = EReaderApp.getReader().openBook(librayTitle, absolutePath);

				EReaderApp.getReader().releaseBook(book2);

				entries = book2.getToc();

				EReaderApp.getReader();
				book2.close();
			}
			// Arrays.asList returns a fixed-size list view backed by the array.
			tocEntries = Arrays.asList(entries);
		}

		return tocEntries;
	}

	/**
	 * Bookmarks are found by the book's EAN through the content resolver.
	 */
	private List findBookmarks(Book book) {

		List<Bookmark> bookmarkList = BookmarkDao.findForBook(
				book.getEan(), getContentResolver());

		return bookmarkList;
	}

	/**
	 * Notes and highlights are both stored as annotations and are found by the book's EAN.
	 */
	private List findAnnotations(Book book) {
		List<Annotation> annotations = AnnotationDao.findForBook(
				book.getEan(), getContentResolver());

		return annotations;
	}

	/**
	 * Rebuilds the combined list from the three typed lists and sorts it with the same comparator
	 * used for each list.
	 */
	private void mergeSortedLists(ArrayList arrAll, ArrayList arrNotes, ArrayList arrHighs, ArrayList arrBooks) {
		// Clearing first lets onEpubDownloaded call this again without duplicating entries.
		arrAll.clear();
		
		arrAll.addAll(arrNotes);
		arrAll.addAll(arrHighs);
		arrAll.addAll(arrBooks);
		
		Collections.sort(arrAll, new AnnotationComparator(this));
	}
	
	/**
	 * Turns TOC entries into BookmarkItems with a title, a summary from shortenText and a
	 * zero-based index in TOC order.
	 */
	private static void fillTocItems(ArrayList tocItems, List<TocEntry> tocEntries) {
		tocItems.clear();

		int pos = 0;
		for (TocEntry entry : tocEntries) {
			BookmarkItem item = new BookmarkItem();
			item.title = entry.getTitle();
			// The first entry gets index 0, the next 1, and so on.
			item.index = pos++;
			String snipes_Page = entry.getText();
			item.summary = shortenText(snipes_Page);

			tocItems.add(item);
		}

	}

	/**
	 * Builds one BookmarkItem per stored bookmark with its position, a one-based page number and
	 * nearby text, then sorts them. No book or no file leaves the list empty.
	 */
	private void fillBookmarkItems(ArrayList bookmarkItems, 
								List<Bookmark> bookmarks, 
								Book book) {
		
		// Cleared up front so that a refresh replaces the old entries.
		bookmarkItems.clear();

		if (book != null) {
			String bookedTitle = book.getTitle();
			File file = book.getFile();

			if (file != null) {
				String bookedPath = file.getAbsolutePath();

				// The book is opened on the shared reader so that pageOf and findText below refer
				// to this book's content.
				synchronized (EReaderApp.getReader()) {
					BookAccess bkAccess = EReaderApp.getReader().openBook(bookedTitle, bookedPath);

					EReaderApp.getReader().releaseBook(bkAccess);

					for (Bookmark bookmark : bookmarks) {
						if (DebugLog.enabled) {
							DebugLog.log("ProductDetailsActivity", "********* Iterating BookMarks : RMSDK Position :"
									+ bookmark.getPosition());
						}

						BookmarkItem item = new BookmarkItem();
						item.type = BookmarkType.BookMark;
						item.position = bookmark.getPosition();
						int pgNum = (int) EReaderApp.getReader().pageOf(bookmark.getPosition());

						if (DebugLog.enabled) {
							DebugLog.log("ProductDetailsActivity", "********* Iterating BookMarks : Page Position :"
									+ Integer.toString(pgNum));
						}

						// pageOf is zero-based while the displayed page is one-based; a result of
						// 0 shows page 1.
						item.page = pgNum + 1;

						// Get the words on the bookmark
						String bkText = bookmark.getPosition();
						// The search uses the bookmark position as both start and end and asks the
						// reader to extend the text by words.
						FindResult result = EReaderApp.getReader().findText(bkText, bkText, TextRetrievalType.extendBookmarkByWords());
						// "..." stays as the summary when the search finds nothing or has no
						// surrounding text.
						String summaryText = "...";
						if (result != null) {
							if (result.getSurroundingText() != null) {
								summaryText = result.getSurroundingText();
								summaryText = summaryText.trim();
								if (DebugLog.enabled) {
									DebugLog.log("ProductDetailsActivity", "---<" + summaryText + ">---");
								}
							}
						}
						item.summary = summaryText;

						bookmarkItems.add(item);

					}

					EReaderApp.getReader();
					bkAccess.close();
				}

				// Sorted with the comparator used for the merged list.
				Collections.sort(bookmarkItems, new AnnotationComparator(this));
			}
		}

	}

	/**
	 * Builds BookmarkItems for annotations that are valid and report isNote, with page number and
	 * shortened annotation text, then sorts them.
	 */
	private void fillNoteItems(ArrayList notesItems, List<Annotation> annotations, Book book) {
		notesItems.clear();

		if (book != null) {
			String bookedTitle = book.getTitle();
			File file = book.getFile();

			if (file != null) {
				String bookedPath = file.getAbsolutePath();

				synchronized (EReaderApp.getReader()) {
					BookAccess bkAccess = EReaderApp.getReader().openBook(bookedTitle, bookedPath);

					EReaderApp.getReader().releaseBook(bkAccess);

					for (Annotation note : annotations) {
						String startPos = note.getStartPos();
						String endPos = note.getEndPos();

						
						// Invalid annotations are logged and skipped.
						if (!note.isValid()) {
							if (DebugLog.enabled) {
								DebugLog.log("ProductDetailsActivity", "************************* setAnnotationsView startPos=" 
										+ startPos + "; endPos=" + endPos);
							}
							continue;
						}

						if (note.isNote()) {
							BookmarkItem item = new BookmarkItem();
							item.type = BookmarkType.Note;
							item.position = startPos;
							item.endPosition = endPos;

							// Same zero-based to one-based page conversion as for bookmarks.
							int pgNum = (int) EReaderApp.getReader().pageOf(startPos);
							item.page = pgNum + 1;

							if (DebugLog.enabled) {
								DebugLog.log("ProductDetailsActivity", "************************* setAnnotationsView Page Postion:"
										+ Integer.toString(item.page));
							}

							// A null text from the reader leaves the item's summary unset.
							String summary = EReaderApp.getReader().getAnnotationText(startPos, endPos);
							if (summary != null) {
								summary = summary.trim();
								item.summary = shortenText(summary);
							}

							notesItems.add(item);
						}
					}

					EReaderApp.getReader();
					bkAccess.close();
				}

				Collections.sort(notesItems, new AnnotationComparator(this));
			}
		}

	}

	/**
	 * Builds BookmarkItems for valid annotations with no note text, so highlights are chosen by an
	 * empty note rather than by isNote.
	 */
	private void fillHighlightItems(ArrayList highlightsItems, List<Annotation> annotations, Book book) {

		highlightsItems.clear();

		if (book != null) {
			String bookedTitle = book.getTitle();
			File file = book.getFile();

			if (file != null) {
				String bookedPath = file.getAbsolutePath();

				synchronized (EReaderApp.getReader()) {
					BookAccess bkAccess = EReaderApp.getReader().openBook(bookedTitle, bookedPath);

					EReaderApp.getReader().releaseBook(bkAccess);

					for (Annotation annotation : annotations) {
						String startPos = annotation.getStartPos();
						String endPos = annotation.getEndPos();

						if (!annotation.isValid()) {
							if (DebugLog.enabled) {
								DebugLog.log("ProductDetailsActivity", "************************* setAnnotationsView startPos="
												+ startPos + "; endPos=" + endPos);
							}
							continue;
						}

						// A null or empty note text marks the annotation as a highlight.
						String noteText = annotation.getNote();
						if ((noteText == null) || (noteText.length() <= 0)) {

							BookmarkItem item = new BookmarkItem();
							item.type = BookmarkType.Highlight;
							item.position = startPos;
							item.endPosition = annotation.getEndPos();

							int pgNum = (int) EReaderApp.getReader().pageOf(startPos);
							item.page = pgNum + 1;

							if (DebugLog.enabled) {
								DebugLog.log("ProductDetailsActivity", "************************* setAnnotationsView Page Postion:"
												+ Integer.toString(item.page));
							}

							String summary = EReaderApp.getReader().getAnnotationText(startPos, endPos);
							if (summary != null) {
								summary = summary.trim();
								item.summary = shortenText(summary);
							}

							highlightsItems.add(item);
						}
					}

					EReaderApp.getReader();
					bkAccess.close();
				}

				Collections.sort(highlightsItems, new AnnotationComparator(this));

			}
		}

	}

	/**
	 * Texts of up to 20 characters, and null, are returned unchanged; longer texts are cut to
	 * their first five space-separated tokens. For "one two three four five six" the result is
	 * "one two three four five"; runs of spaces give empty tokens that count toward the five.
	 */
	private static String shortenText(String text) {
		
		if (text!=null && text.length() > 20) {
			
			String strOut = "";
			
			int pos = 0;
	        for (String str : text.split(" ")) { 
	        	
	        	// Stops after five tokens have been added.
	        	if (pos > 4) break;
	        	
	        	if (pos == 0) {
	        		strOut = str;
	        	} else {
	        		strOut += " " + str;
	        	}
	        	
	        	pos++;
	        	
	        }
			
	        return strOut;
	        
		} else return text;
		
	}

	/**
	 * The adapter is built from an array copied at call time, so a list refilled later needs a new
	 * adapter, which is why onEpubDownloaded calls setAdapter again.
	 */
	private ArrayAdapter createAnnotationAdapter(List items) {

		// Every element must be a BookmarkItem, or toArray throws ArrayStoreException.
		BookmarkItem[] queries = (BookmarkItem[]) items.toArray(new BookmarkItem[items.size()]);
		return new AnnotationAdapter(this, this, queries);
	}

	/**
	 * Same snapshot rule as createAnnotationAdapter, for the table of contents.
	 */
	private ArrayAdapter createTocAdapter(List items) {

		BookmarkItem[] queries = (BookmarkItem[]) items.toArray(new BookmarkItem[items.size()]);
		return new TocAdapter(this, this, queries);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.app.Activity#onCreateOptionsMenu(android.view.Menu)
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// The menu entries come from the bookinfo menu resource; onPrepareOptionsMenu adjusts them
		// before each display.
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.bookinfo_menu, menu);

		return super.onCreateOptionsMenu(menu);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.app.Activity#onPrepareOptionsMenu(android.view.Menu)
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Without an item the menu is shown as inflated.
		if(item == null) return super.onPrepareOptionsMenu(menu);
		
		int type = item.getType();
		
		// Item type 5 hides the archive entry and skips the other adjustments.
		if (type == 5) {
			menu.findItem(R.id.archive_menuitem).setVisible(false);
		} else {
		
			// The archive entry's title switches to unarchive for items already archived.
			if (item.getStatus() == DisplaytStatus.ARCHIVED) {
				menu.findItem(R.id.archive_menuitem).setTitle(R.string.bookdetails_unarchive_menuitem_title);
			} else {
				menu.findItem(R.id.archive_menuitem).setTitle(R.string.bookdetails_archive_menuitem_title);
			}
			
			// The delete entry is shown for types 0, 3 and 4, labelled eBook, Magazine and
			// Newspaper in onResume.
			if (type == 0 ||
				type == 3 || 
				type == 4) {
				menu.findItem(R.id.delete_menuitem).setVisible(true);
			}
			
			// Subscriptions keep the contents entry as inflated; other items show it when they
			// have contents or have been read.
			if (!(item instanceof MagazineSubscription)) {
				menu.findItem(R.id.contents_menuitem).setVisible(item.hasContents() || item.isRead());
			}
			
		}
		
		return super.onPrepareOptionsMenu(menu);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.app.Activity#onOptionsItemSelected(android.view.MenuItem)
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// The parameter named item hides the field, so the library item is reached through
		// this.item or ProductDetailsActivity.this.item.
		Intent intent = null; //obtain a handle if needed
		
		// Handle item selection
		switch (item.getItemId()) {
			// Opens the home screen chosen by AppUtils for this device.
			case R.id.home_menuitem:
				intent = new Intent(this, AppUtils.getHomeActivity(getApplicationContext()));
				startActivity(intent);
				return true;
			case R.id.contents_menuitem:
				AnalyticsTracker.trackEvent("Click", "Menu", "Book Contents", 1);
				AnalyticsTracker.dispatch();
				BookActions.openContents(ProductDetailsActivity.this.item, this);
				return true;
			// For a subscription with a known current issue the issue is archived, otherwise the
			// item itself, and then the library list is opened.
			case R.id.archive_menuitem:
				if (this.item instanceof MagazineSubscription
						&& this.currentIssue != null) {
					
					LibraryManager.archiveItem(this, this.currentIssue);
					
				} else {
					
					LibraryManager.archiveItem(this, this.item);
				}
				
				Intent newIntent = new Intent(this, MyLibraryListActivity.class);
				startActivity(newIntent);
				
				return true;
			// The delete dialog targets the current issue for a subscription, the item itself
			// otherwise.
			case R.id.delete_menuitem:
			    AnalyticsTracker.trackEvent("Click", "Menu", "Remove", 1);
	            AnalyticsTracker.dispatch();
				
			    DeleteDialog alert = ((ProductDetailsActivity.this.item instanceof MagazineSubscription && currentIssue != null) ?
			    				new DeleteDialog(this, currentIssue) :
			    					new DeleteDialog(this, ProductDetailsActivity.this.item));
				alert.show();
			default:
				return super.onOptionsItemSelected(item);
			// Follows the default case in the switch, which Java allows; it is still reached by
			// its own id.
			case R.id.shop_menuitem:
				AnalyticsTracker.trackEvent("Click", "Menu", "Shop", 1);
	            AnalyticsTracker.dispatch();
				
				openShop();
				
				return true;
		}
	}

	/**
	 * Refreshes the download button's label, visibility and enabled state, and the restriction
	 * text, from the stored item; it does nothing when launched from a reading screen. onCreate,
	 * onResume, the download callbacks and update() call it.
	 */
	private void updateDownloadButton() {

		// The item is re-read below, so callers see the latest stored download and read state.
		if(launcher == null || (!launcher.equalsIgnoreCase("BookPageActivity") && 
				!launcher.equalsIgnoreCase("AnnotationsActivity")) ){
			
			// update the information...

			item = LibraryManager.findItem(ean, getContentResolver());

			if (DebugLog.enabled) {
				DebugLog.log("ProductDetailsActivity", "Title :" + item.getTitle() + "  EAN : " + item.getEan()
						+ " CurrentIssue EAN : "
						+ ((item.getCurrentIssueEan() == null) ? "NULL" : item.getCurrentIssueEan())
						+ " TYPE :" + item.getType());
			}

			MagazineIssue mmi = null;

			// -------------get the currentIssueEan from the subscription

			if (item instanceof MagazineSubscription) {
				if ( item.getCurrentIssueEan() != null) {
					
					mmi = (MagazineIssue) LibraryManager
							.findItem(item.getCurrentIssueEan(), getContentResolver());
					if (DebugLog.enabled && mmi != null) {
						DebugLog.log("ProductDetailsActivity", "SubScription Issue Title :"
								+ mmi.getTitle() + "  EAN : " + mmi.getEan()
								+ " CurrentIssue EAN : "
								+ ((mmi.getCurrentIssueEan() == null) ? "NULL" : mmi.getCurrentIssueEan())
								+ " TYPE :" + mmi.getType());
					}
				}
			}

			// When the subscription proto names a current issue, that issue takes precedence over
			// the stored current issue EAN.
			if (item instanceof MagazineSubscription && subscriptionProto != null && subscriptionProto.getCurrentIssueEan() != null
					&& subscriptionProto.getCurrentIssueEan().length() > 0) {
				
				mmi = (MagazineIssue) LibraryManager
						.findItem(subscriptionProto.getCurrentIssueEan(), getContentResolver());
			}

			if (item instanceof MagazineIssue) {
				if ( item.getSubscriptionEan() != null) {
					MagazineSubscription subscriptionItem = (MagazineSubscription) LibraryManager
							.findItem(item.getSubscriptionEan(), getContentResolver());
					if (DebugLog.enabled && subscriptionItem != null) {
						DebugLog.log("ProductDetailsActivity", "Subscriptionitem Title :"
								+ subscriptionItem.getTitle() + "  EAN : " + subscriptionItem.getEan()
								+ " CurrentIssue EAN : "
								+ ((subscriptionItem.getCurrentIssueEan() == null) ? "NULL" : subscriptionItem.getCurrentIssueEan())
								+ " TYPE :" + subscriptionItem.getType());
					}
				}
			}
			
			// A subscription without a known issue hides the button; otherwise the button reflects
			// the issue: read shows the read label, an active download hides it.
			if (item instanceof MagazineSubscription) {
				if (mmi == null) {
					downloadButton.setVisibility(View.GONE);
				} else {
					if (mmi.isRead())
						downloadButton.setText(ButtonLabel.READ.toString());
					else
						downloadButton.setText(downloadLabel);
					if (mmi.isDownloading()) {
						downloadButton.setText(downloadingLabel);
						downloadButton.setVisibility(View.GONE);
					} else if(launcher != null && (launcher.equalsIgnoreCase("BookPageActivity") || 
							launcher.equalsIgnoreCase("AnnotationsActivity")) ){
						downloadButton.setVisibility(View.GONE);
					} else {
						downloadButton.setVisibility(View.VISIBLE);
					}
				}
			} else {
				// Every item that is not a subscription is cast to Book here.
				if (((Book) item).isRead())
					downloadButton.setText(ButtonLabel.READ.toString());
				else
					downloadButton.setText(downloadLabel);
				// An active download hides and disables the button; the progress bar shows
				// progress instead.
				if (item.isDownloading()) {
					downloadButton.setText(downloadingLabel);
					downloadButton.setEnabled(false);
					downloadButton.setVisibility(View.GONE);
				} else if(launcher != null && (launcher.equalsIgnoreCase("BookPageActivity") || 
						launcher.equalsIgnoreCase("AnnotationsActivity")) ){
					downloadButton.setEnabled(false);
					downloadButton.setVisibility(View.GONE);
				} else {
					downloadButton.setEnabled(true);
					downloadButton.setVisibility(View.VISIBLE);
				}
			}

			
			// Disable the Download button if have restriction skus
			// update the text with the restriction.
			if ( downloadButton.getText().toString().equalsIgnoreCase(downloadLabel) && (!item.isDownloadable() || item.getStatus() == DisplaytStatus.ARCHIVED)) {
				// The restriction check applies only while the button shows the download label and
				// the item is not downloadable or is archived; the button is then disabled and
				// hidden.
				downloadButton.setEnabled(false);
				downloadButton.setVisibility(View.GONE);

				if (null != downloadRestrictionView) {
					int restrictionStatus = 0;
					// Archived items use restriction status 3; others ask LibraryManager for the
					// download status by EAN.
					if(item.getStatus() == DisplaytStatus.ARCHIVED) {
						restrictionStatus = 3;
					} else {
						restrictionStatus = LibraryManager.getDownloadStatus(this, item.getEan());
					}
					
					String restrictionMessage = null;

					// Status 4 uses the expired restriction text; other statuses go through
					// restrictionMessage.
					if (restrictionStatus == 4) {
						item.getLendStatus();
						restrictionMessage = AppUtils.expiredRestrictionText();
					} else {
						restrictionMessage = AppUtils.restrictionMessage(restrictionStatus);
					}

					// A null message leaves the restriction view unchanged.
					if (restrictionMessage != null) {
						downloadRestrictionView.setText(restrictionMessage);
						downloadRestrictionView.setVisibility(View.VISIBLE);
					}
				}
			}
		}
	}

	/**
	 * Dispatches clicks by view id for the action buttons, the author row, the sub tabs and the
	 * close button.
	 */
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			// Download click: re-read the item and its current issue the same way
			// updateDownloadButton does, then open what is already read or start a download.
			case R.id.book_details_download_btn:
	
				if (DebugLog.enabled) {
					DebugLog.log("ProductDetailsActivity", "the button has been clicked");
				}
	
				item = LibraryManager.findItem(ean, getContentResolver());
	
				if (DebugLog.enabled) {
					DebugLog.log("ProductDetailsActivity", "Title :" + item.getTitle()
							+ "  EAN : " + item.getEan() + " CurrentIssue EAN : "
							+ ((item.getCurrentIssueEan() == null) ? "NULL" : item.getCurrentIssueEan()) + " TYPE :"
							+ item.getType());
				}
	
				MagazineIssue mmi = null;
				if (item instanceof MagazineSubscription) {
					if ( item.getCurrentIssueEan() != null) {
						
						mmi = (MagazineIssue) LibraryManager.findItem(
								item.getCurrentIssueEan(), getContentResolver());
						if (mmi != null && DebugLog.enabled) {
							DebugLog.log("ProductDetailsActivity", "SubScription Issue Title :"
									+ mmi.getTitle() + "  EAN : " + mmi.getEan()
									+ " CurrentIssue EAN : "
									+ ((mmi.getCurrentIssueEan() == null) ? "NULL" : mmi.getCurrentIssueEan())
									+ " TYPE :" + mmi.getType());
						}
					}
				}
	
				if (item instanceof MagazineSubscription && subscriptionProto != null && 
						(subscriptionProto.getCurrentIssueEan() != null) && subscriptionProto.getCurrentIssueEan().length() > 0) {
					
					mmi = (MagazineIssue) LibraryManager.findItem(
							subscriptionProto.getCurrentIssueEan(), getContentResolver());
				}
	
				if (item instanceof MagazineIssue) {
					if (item.getSubscriptionEan() != null) {
						MagazineSubscription subscriptionItem = (MagazineSubscription) LibraryManager.findItem(
								item.getSubscriptionEan(), getContentResolver());
						if (subscriptionItem != null && DebugLog.enabled) {
							DebugLog.log("ProductDetailsActivity", "Subscriptionitem Title :"
									+ subscriptionItem.getTitle() + "  EAN : " + subscriptionItem.getEan()
									+ " CurrentIssue EAN : "
									+ ((subscriptionItem.getCurrentIssueEan() == null) ? "NULL" : subscriptionItem.getCurrentIssueEan())
									+ " TYPE :" + subscriptionItem.getType());
						}
					}
				}
	
				// Opening order: a subscription's read issue, then a read Book, then a read
				// subscription itself; the activity finishes only when BookActions reports that it
				// opened.
				if ((item instanceof MagazineSubscription) && (mmi != null) && (mmi.isRead())) {
					if (BookActions.openBook(mmi, this)) {
						finish();
					}
				} else if ((item instanceof Book) && (((Book) item).isRead())) {
					if (BookActions.openBookPage(item, this)) {
						finish();
					}
				} else if ((item instanceof MagazineSubscription) && item.isRead()) {
					if (BookActions.openBook(item, this)) {
						finish();
					}
				} else {
	
					// For a subscription with a known issue the issue is downloaded; otherwise the
					// item itself.
					LibraryItem libItem = null;
	
					if (item instanceof MagazineSubscription && mmi != null) {
						libItem = mmi;
					} else {
						libItem = item;
					}
	
					// A Book item downloads itself; any other item downloads libItem.
					LibraryItem downloadingItem = null;
	
					if (item instanceof Book) {
						downloadingItem = item;
					} else {
						downloadingItem = libItem;
					}
	
					// Pre-orders show an error dialog instead of downloading.
					if (item.isPreOrder()) {
						AppUtils.showErrorDialog(this,
								getString(R.string.mylibrarylist_pre_order_download_error_title),
								getString(R.string.mylibrarylist_pre_order_download_error_msg_no_date));
					} else {
	
						// The button is hidden and the bar reset to 0 before the download starts,
						// so progress callbacks find the bar ready.
						downloadButton.setEnabled(false);
						downloadButton.setVisibility(View.GONE);
	
						ProgressBar pbar = (ProgressBar) findViewById(R.id.download_progressbar);
						pbar.setProgress(0);
						pbar.setVisibility(View.VISIBLE);
	
						AppUtils.startDownload(this, this, downloadingItem);
					}
				}
	
				break;
			case R.id.book_details_shop_btn:
			    
			    // The shop screen needs a network connection; without one a short toast is shown.
			    if (AppUtils.isNetworkAvailable(this)) {
			        
				openShop();
			    } else {
			        
			        Toast.makeText(this, R.string.error_103_no_network_connection, Toast.LENGTH_SHORT).show();
			    }
	
				break;
			case R.id.book_details_more_by_author_layout:
				try {
					String strOfAuthors;
					// The URL-encoded author is used only in the analytics page path; the shop
					// search receives the plain author text with search type 1.
					strOfAuthors = URLEncoder.encode(item.getAuthor(), "UTF-8");
					
					AnalyticsTracker.trackPage("/ShopByAuthor/" + strOfAuthors);
					AnalyticsTracker.dispatch();
					
					Intent shopIntent = new Intent(getApplicationContext(), MainShoppingListActivity.class);
		
					String authors = item.getAuthor();
					shopIntent.putExtra("query", authors);
					shopIntent.putExtra("SEARCH_TYPE", 1);
					startActivity(shopIntent);
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}
	
				break;
			case R.id.all_subtab:
			case R.id.notes_subtab:
			case R.id.highlight_subtab:
			case R.id.bookmark_subtab:
				RadioButton rb = (RadioButton) v;
				// The radio button's tag holds the child index as text; a tag that is not an
				// integer throws NumberFormatException.
				String tag  = (String) rb.getTag();
				showSubTab(Integer.parseInt(tag));
				break;
			case R.id.archive_button:
				{
				    Button btn = (Button) v;
				    // The label set in onCreate decides the action: "Unarchive" restores the item
				    // and closes the screen.
				    if (btn.getText().equals("Unarchive")) {
				        
				        LibraryManager.unarchiveItem(this, item);
				        ProductDetailsActivity.this.finish();
				         
                    } else {
    			    
    					Preferences prefs = Preferences.getInstance(getApplicationContext());
    					boolean showArchiveWarning = prefs.getBoolean("showArchiveWarningKey", Preferences.SHOW_ARCHIVE_WARNING_DEFAULT);
    					
    					// When the warning preference is on, the archive dialog is shown and its
    					// listener carries out the archive; otherwise archiving happens at once.
    					if (showArchiveWarning) {
    				    
    						showDialog(R.string.archive_dialog_title);
    
    					} else {
    				    		// A subscription with a current issue archives that issue, other
    				    		// items archive themselves; the library list is then told to
    				    		// refresh and the screen closes.
    				    		if (ProductDetailsActivity.this.item instanceof MagazineSubscription
    				        		&& currentIssue != null) {
    					
    				        		LibraryManager.archiveItem(this, currentIssue);
    
    				        		MyLibraryListActivity.sendForceUpdate(ProductDetailsActivity.this);
    				        		
    				        		ProductDetailsActivity.this.finish();
    					
    				    		} else {
    				        		
    				        		LibraryManager.archiveItem(this, item);
    				        		
    				        		MyLibraryListActivity.sendForceUpdate(ProductDetailsActivity.this);
    				        		ProductDetailsActivity.this.finish();
    				    		}
    					}
					}
				}	
				break;
			case R.id.delete_button:
				{
				    DeleteDialog alert = ((ProductDetailsActivity.this.item instanceof MagazineSubscription && currentIssue != null) ?
	    				new DeleteDialog(this, currentIssue) :
	    					new DeleteDialog(this, ProductDetailsActivity.this.item));
    			    // The dismiss listener sends the dialog to onDismiss, which decides whether to
    			    // refresh the library and close.
    			    alert.setOnDismissListener(this);
    				alert.show();
				}
				break;
			case R.id.close_button:
				finish();
				break;
		}
	}

	/**
	 * Opens the shop details for the issue's subscription when the item is an issue with a
	 * subscription EAN, otherwise for the item's own EAN.
	 */
	private void openShop() {
		
		Intent intent = new Intent(getApplicationContext(), ShopDetailsActivity.class);
		if (item instanceof MagazineIssue && item.getSubscriptionEan() !=null) {
			intent.putExtra("ean", item.getSubscriptionEan());
		} else {
			intent.putExtra("ean", item.getEan());
		}
		startActivity(intent);
		
	}

	/**
	 * Shows the child at index and hides every other child of subContentLayout; with three
	 * children and index 1, children 0 and 2 are hidden. An index outside the range hides them
	 * all, and the notes tab must already have set subContentLayout.
	 */
	private void showSubTab(int index) {

		int subViewCount = subContentLayout.getChildCount();

		for (int i = 0; i < subViewCount; i++) {
			if (i != index) {
				subContentLayout.getChildAt(i).setVisibility(View.GONE);
			} else {
				subContentLayout.getChildAt(i).setVisibility(View.VISIBLE);
			}
		}
	}
	
	
	/**
	 * Replaces the cover when the updated thumbnail's EAN matches the item's, ignoring case.
	 */
	@Override
	public final void onImageUpdated(final String ean) {
		if (null != this.item) {
			if (null != ean && ean.equalsIgnoreCase(this.item.getEan())) {
				coverView.setImageURI(CoverPlaceholder.getCoverUri(this.item));
				
				DebugLog.log("ProductDetailsActivity", "imageUpdated called with item ean " 
					+ item.getEan() + " and title " + item.getTitle());
			}
		}
	}
	
	
	/**
	 * Handles a download-finished broadcast for this item, or for the current issue of a
	 * subscription. With state 1 and a false status it shows an error and restores the button and
	 * bar; with any other state and a false status it reloads all tab lists and refreshes the
	 * button; a true status does nothing.
	 */
	@Override
	public final void onEpubDownloaded(final String ean, final int state, 
					final String failureCode, final String failureReason,
					final boolean status) {
	    boolean isForThisProduct = false;
	    
	    // A subscription matches on its current issue EAN; ean must be non-null because
	    // equalsIgnoreCase is called on it.
	    if (item instanceof MagazineSubscription) {
	        isForThisProduct = (null != this.item && ean.equalsIgnoreCase(this.item.getCurrentIssueEan()));
	    } else {
	        isForThisProduct = (null != this.item && ean.equalsIgnoreCase(this.item.getEan()));
	    }
	    
		if (isForThisProduct) {
		    
			if (DebugLog.enabled) {
				DebugLog.log("ProductDetailsActivity", "[epubDownloaded()] for ean=" + ean);
			}
			
			if (state == 1 && !status) {
			    String msg = AppUtils.errorMessage(failureCode, failureReason);
                
		        AppUtils.showErrorDialog(this, getString(R.string.error_generic_downloading_title), msg);
				
				// The button is restored so the user can try the download again.
				if (null != downloadButton) {
					downloadButton.setText(downloadLabel);
					downloadButton.setEnabled(true);
					downloadButton.setVisibility(View.VISIBLE);
				}
				ProgressBar pbar = (ProgressBar) findViewById(R.id.download_progressbar);
				pbar.setProgress(0);
				pbar.setVisibility(View.GONE);
			} else if (!status) {
				
				// Refresh the table of contents, notes, highlights and bookmarks
				
				if (item instanceof Book) {
				
					// The lists hidden for unread books are revealed, provided their tabs were
					// built.
					if (null != notesView) {
						notesView.findViewById(R.id.book_details_nhb_layout).setVisibility(View.VISIBLE);
						notesView.findViewById(R.id.book_details_warning).setVisibility(View.GONE);
					}
					
					// For TOC
					if (tocView != null) {
						tocView.findViewById(R.id.book_details_toc_list).setVisibility(View.VISIBLE);
						tocView.findViewById(R.id.book_details_warning).setVisibility(View.GONE);
					}
					
					// Every list is refilled and gets a new adapter because the adapters hold
					// snapshot arrays.
					List<TocEntry> tocEntries = (List<TocEntry>) loadTocEntries((Book) item);
					if ((tocEntries != null) && (tocEntries.size() != 0)) {
						fillTocItems(tocItems, tocEntries);
					}
					
					if (tocList != null) {
						tocList.setAdapter(createTocAdapter(tocItems));
					}

					// Render the Notes and Highlights...
					List<Annotation> annotations = findAnnotations((Book) item);
					if (null != annotations && annotations.size() != 0) {
						fillNoteItems(noteItems, annotations, (Book) item);
						// Initialize the Hightlights List View
						fillHighlightItems(highlightItems, annotations, (Book) item);
					}
					
					if (null != highlightsList) {
						highlightsList.setAdapter(createAnnotationAdapter(highlightItems));
					}
					
					if (null != notesList) {
						notesList.setAdapter(createAnnotationAdapter(noteItems));
					}
	
					// Initialize the Bookmarks List View
					List<Bookmark> bookmarks = findBookmarks((Book) item);
					if (null != bookmarks && bookmarks.size() != 0) {
						fillBookmarkItems(bookmarkItems, bookmarks, (Book) item);
					}
					
					if (null != bookmarksList) {
						bookmarksList.setAdapter(createAnnotationAdapter(bookmarkItems));
					}
					
					mergeSortedLists(allItems, noteItems, highlightItems, bookmarkItems);
					
					if (null != allContentList) {
						allContentList.setAdapter(createAnnotationAdapter(allItems));
					}
				}
				
				// Refreshes the button label, for example to the read label.
				updateDownloadButton();
				
			}
		}
	}
	
	
	
	/**
	 * Dialog ids are string resource ids. Android calls this once per id and reuses the dialog on
	 * later showDialog calls; an unknown id falls back to the superclass.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		AlertDialog.Builder builder;
		AlertDialog alert;
	   
		switch(id) {
			// Lend progress dialog that the user cannot cancel.
			case R.string.book_details_lendme_progress_dialog_txt:
				ProgressDialog progDialog = new ProgressDialog(this);
				dialog = progDialog;
				progDialog.setMessage( getString(R.string.lendme_list_activity_progress_dialog_txt));
				progDialog.setCancelable(false);
				break;
			// The two error dialogs are returned directly with an Ok button that just closes them.
			case R.string.book_details_lendme_missing_fields_error_txt:
				builder = new AlertDialog.Builder(this);
				builder.setCancelable(false);
				builder.setTitle("Error");
				builder.setMessage(R.string.book_details_lendme_missing_fields_error_txt);
				builder.setPositiveButton("Ok",null);
				alert = builder.create();
				return alert;
			case R.string.book_details_lendme_bad_email_addr_error_txt:
				builder = new AlertDialog.Builder(this);
				builder.setCancelable(false);
				builder.setTitle("Error");
				builder.setMessage(R.string.book_details_lendme_bad_email_addr_error_txt);
				builder.setPositiveButton("Ok",null);
				alert = builder.create();
				return alert;
			case R.string.archive_dialog_title:
				ArchiveDialog archDialog = new ArchiveDialog(this, 
						getString(R.string.archive_dialog_title), 
						getString(R.string.archive_dialog_tv_txt),
						getString(R.string.archive_dialog_cancel_button),
						getString(R.string.archive_dialog_archive_button));
				dialog = archDialog;
				// The listener receives both this activity and the dialog to carry out or cancel
				// the archive.
				archDialog.setListener(new ArchiveDialogListener(this, archDialog));
				break;	
			// The user can cancel the "please wait" dialog; update() dismisses it when a request
			// finishes.
			case R.string.please_wait:
    			ProgressDialog pwDialog = new ProgressDialog(this);
    			dialog = pwDialog;
        		pwDialog.setMessage(getString(R.string.please_wait));
        		pwDialog.setCancelable(true);        		 
            break;
            default:
            	dialog = super.onCreateDialog(id);
		}
		
		return dialog;
	}
	
	/**
	 * Shows any broadcast error in a dialog.
	 */
	@Override
	public final void onGeneralException(final String exceptionMsg, final int errorCode) {
		
		String msg = null;
		
		// When d.b returns true for the message, a fixed generic text is shown instead.
		if (d.b(exceptionMsg)) {
			msg = "An error occurred.  Please try again later.";
		} else
			msg = exceptionMsg;

		
		if(DebugLog.enabled){
			DebugLog.log("ProductDetailsActivity", "generalExceptionOccurred : msg = " + msg);
		}
		
		AppUtils.showErrorDialog(this, "Error", msg);
	}
	
	/**
	 * After a lend offer is sent, the lend view switches to its confirmation panel, the screen
	 * marks the item as lent, and the library is told to sync.
	 */
	@Override
	public final void onLendMeOfferSent() {
		findViewById(R.id.book_details_lendme_view2).setVisibility(View.VISIBLE);
		findViewById(R.id.book_details_lendme_view1).setVisibility(View.INVISIBLE);
		findViewById(R.id.book_details_lendme_view1).setVisibility(View.GONE);
		
		// Placeholder name used unless the lendee name passes d.c.
		String ownerName = "<unkown user>";
		
		if (item != null && d.c(item.getLendeeName())) {
			ownerName = item.getLendeeName();
		}
		
		// The resource string takes the name as its format argument.
		String txt = String.format(getString(R.string.book_details_lendme_lend_sent_msg), ownerName);
		TextView tv = (TextView)findViewById(R.id.book_details_lendme_lend_sent_msg_tv);
		tv.setText(txt);
		
		// update the UI to say the book is lent...
		downloadButton.setEnabled(false);
		downloadButton.setVisibility(View.GONE);
		snipeView.setImageResource(R.drawable.snipes_lent);
		snipeView.setVisibility(View.VISIBLE);
		
        // Sets a static flag on MyLibraryListActivity before the sticky broadcast.
        MyLibraryListActivity.sideLoadedFlag = true;
		
		// A sticky broadcast stays available to receivers registered later, so the library list
		// can pick up the forced sync when it resumes.
		Intent intent = new Intent("ACTION_FORCE_UPDATE");
        intent.putExtra("EXTRA_FORCE_SYNC", true);
		sendStickyBroadcast(intent);
	}
	
	
	/**
	 * Updates the progress bar for this item, or for a subscription's current issue; at 100 it
	 * hides the bar and refreshes the button, otherwise it shows the percentage, for example 37.
	 */
	@Override
	public final void onDownloadProgress(final String ean, final int percentage) {
		
		boolean isForThisProduct = false;
		
		// Progress without an item or EAN is ignored.
		if (this.item != null && ean != null) {
		    
		    if (item instanceof MagazineSubscription) {
		        isForThisProduct = ean.equalsIgnoreCase(this.item.getCurrentIssueEan());
		    } else if (null != this.item) {
		        isForThisProduct = ean.equalsIgnoreCase(this.item.getEan());
		    }
		    
			if (isForThisProduct) {
			    
				ProgressBar pbar = (ProgressBar) findViewById(R.id.download_progressbar);
		
				if (null != pbar && downloadButton != null) {
					downloadButton.setVisibility(View.GONE);
		
					// The button stays hidden while progress is below 100.
					if (percentage != 100) {
						pbar.setVisibility(View.VISIBLE);
						pbar.setProgress(percentage);
					} else {
						pbar.setVisibility(View.GONE);
						updateDownloadButton();
					}
				}
			}
		}
	}

	/**
	 * Registered only on the delete dialog from the delete button, which makes the cast below
	 * hold.
	 */
	@Override
	public void onDismiss(DialogInterface dialog) {
		
	    DeleteDialog alert = (DeleteDialog) dialog;
	    
	    // When the dialog reports it was not confirmed, the library list is told to refresh and
	    // the screen closes.
	    if(!alert.isConfirmed()) {
		
		    MyLibraryListActivity.sendForceUpdate(this);
		    
		    this.finish();
	    }
	}
	
	/**
	 * Looks up the item's subscription EAN in the library; returns null when no record is found,
	 * and the cast assumes the found record is a MagazineSubscription.
	 */
	private MagazineSubscription findSubscriptionItem() {

		LibraryItem librItem = LibraryManager.findItem(item.getSubscriptionEan(), getContentResolver());
		
		MagazineSubscription subscription = (null != librItem ? (MagazineSubscription) librItem : null);

		return subscription;
	}
	
	/**
	 * Maps frequency codes to names: 2 Daily, 3 Weekly, 4 Monthly, 5 Quarterly; any other code
	 * returns null, for example 1.
	 */
	private static String frequencyLabel(Integer code) {
		String label = null;

		switch (code) {
		case 2: label = "Daily";
				break;
		case 3: label = "Weekly";
				break;
		case 4: label = "Monthly";
				break;
		case 5: label = "Quarterly";
				break;
		}

		return label;
	}
	
	/**
	 * Shows the bar at 0 when a download starts; a false flag changes nothing.
	 */
	@Override
	public final void onDownloadStarted(final boolean isDownloading) {
		if (isDownloading) {
			
			ProgressBar pbar = (ProgressBar) findViewById(R.id.download_progressbar);
			
			pbar.setProgress(0);
			pbar.setVisibility(View.VISIBLE);
		}
	}
	
	
	/**
	 * Receives results from ProductListRequest and SynopsisRequest, told apart by the handler name
	 * passed as args, stores the protos or synopsis, and refreshes the synopsis view and download
	 * button.
	 */
	@Override
	public void update(Observable ob, Object args) {
		
		// Chained requests finish without their own dialog, and dismissDialog throws when the
		// dialog is not showing, so the error is ignored.
		try {
			dismissDialog(R.string.please_wait);
		} catch (Exception e) {}
		
		// args must be non-null because equals is called on it.
		if (args.equals("ProductDetailsListRequestHandler")) {
			
			ProductListRequest request = (ProductListRequest) ob;
			
			// The observer is removed so the finished request no longer holds the activity.
			request.deleteObserver(this);
			
			if (request.isSuccess()) {

				List productList = request.getProducts();

				int numProducts = productList.size();
				
				if (numProducts > 0) {
				
					// A single product is classified by isSubscriptionProduct; if the matching
					// issue or subscription is still missing, a follow-up request for it is
					// started and its result returns here.
					if (numProducts == 1) {
						ProductInfo proto = (ProductInfo) productList.get(0);
	
						if (PriceFormatter.isSubscriptionProduct(proto)) {
							subscriptionProto = proto;
							
							// See if we have to get the current edition
							if (issueProto == null && subscriptionProto.getCurrentIssueEan() != null && subscriptionProto.getCurrentIssueEan().length() > 0) {
								
								// No "please wait" dialog is shown for the follow-up request.
								ProductListRequest reqIssue = new ProductListRequest(this);
								reqIssue.addObserver(this);
				
								reqIssue.setEan(subscriptionProto.getCurrentIssueEan());
				
								reqIssue.execute();
							}
						
						} else {
							// A product that is not a subscription is taken as the issue.
							issueProto = proto;
							
							if (subscriptionProto == null && issueProto.getSubscriptionEan() != null && issueProto.getSubscriptionEan().length() > 0) {
								
								ProductListRequest reqIssue = new ProductListRequest(this);
								reqIssue.addObserver(this);
				
								reqIssue.setEan(issueProto.getSubscriptionEan());
				
								reqIssue.execute();
							}
						}
					} else if (numProducts == 2) {
					
						// With two products, the second is checked first; whichever is a
						// subscription becomes subscriptionProto and the other becomes issueProto.
						// If neither is a subscription, both fields keep their previous values.
						ProductInfo proto = (ProductInfo) productList.get(0);
	
						ProductInfo proto1 = (ProductInfo) productList.get(1);
						
						if (PriceFormatter.isSubscriptionProduct(proto1)) {
						
							issueProto = proto;
							subscriptionProto = proto1;
							
						} else if (PriceFormatter.isSubscriptionProduct(proto)) {
							
							subscriptionProto = proto;
							issueProto = proto1;
						}
					}
					
				} else {
					// A successful request with no products only shows a toast.
					Toast.makeText(getApplicationContext(), "Failed to download product details", Toast.LENGTH_LONG).show();
				}
				
			} else {
				// Failures show an error dialog built from the request's code and message.
				String msg = AppUtils.errorMessage(request.getErrorCode(), request.getErrorMessage());
                
				AppUtils.showErrorDialog(this, "Error", msg);
			}
			
		} else if (args.equals("SynopsisRequestHandler")) {
			
			// On success the synopsis is stored; on failure it stays null, so showSynopsis will
			// request it again next time.
			SynopsisRequest request = (SynopsisRequest) ob;
			
			request.deleteObserver(this);
			
			if (request.isSuccess()) {
				synopsis = request.getSynopsis();
			} else {
	            String msg = AppUtils.errorMessage(request.getErrorCode(), request.getErrorMessage());
	            
				AppUtils.showErrorDialog(this, "Error", msg);
			}
		}
		
		// Re-renders the overview, now including any newly arrived protos in the details text.
		if (synopsis != null) {
			showSynopsis();
		}
		
		// An issue's button is refreshed only after both protos are known.
		if (subscriptionProto != null && issueProto != null && this.item instanceof MagazineIssue) {
			updateDownloadButton();
		}
	}
	
}
