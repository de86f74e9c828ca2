/*
 * Runs the reading screen for one book. It works out which book to open and where from the
 * launching intent and the stored reading positions, then builds an OpenGL page canvas driven by a
 * BookView and connects gestures, toolbar buttons, settings bubbles, dictionary lookup and in-book
 * search to it. The lifecycle sets the order: onStart builds the views and the BookView from
 * preferences, and onResume calls loadBookFromIntent and openBook, or finishes when there is
 * nothing to open. onPause and onStop save the position, sync annotations and release the view.
 * Static flags such as searchPending and restarting carry state between these callbacks so a
 * search screen can come and go without reopening the book, and text-setting callbacks write
 * preferences, update bookSettings and call reloadSettings.
 */
package bn.ereader.reading.ui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.database.ContentObserver;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.opengl.GLSurfaceView;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.accessibility.AccessibilityEvent;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewAnimator;
import android.widget.ViewSwitcher;

import bn.drpreader.PageLocatorFactory;
import com.lorvoro.app.lib.R;
import bn.ereader.accessibility.AccessibilityHelper2;
import bn.ereader.accessibility.AccessibleCanvas;
import bn.ereader.accessibility.AccessibleElement2;
import bn.ereader.analytics.cloud.CloudAnalytics;
import bn.ereader.analytics.tracking.Analytics;
import bn.ereader.app.AppFlags;
import bn.ereader.app.EReaderApp;
import bn.ereader.app.ui.BnBaseActivity;
import bn.ereader.app.ui.SettingsActivity;
import bn.ereader.bookAccess.BookCache;
import bn.ereader.bookAccess.BookHandle;
import bn.ereader.bookAccess.BookPageState;
import bn.ereader.bookAccess.BookSettings;
import bn.ereader.bookAccess.BookView;
import bn.ereader.bookAccess.BoundingBox;
import bn.ereader.bookAccess.FindResult;
import bn.ereader.bookAccess.FontConfig;
import bn.ereader.bookAccess.GestureHandler;
import bn.ereader.bookAccess.LinkInfo;
import bn.ereader.bookAccess.Marker;
import bn.ereader.bookAccess.PageInfo;
import bn.ereader.bookAccess.SearchRequest;
import bn.ereader.bookAccess.TextRetrievalType;
import bn.ereader.bookAccess.WalkedElementInfo;
import bn.ereader.config.Constants;
import bn.ereader.dialogs.BrightnessDialog;
import bn.ereader.dialogs.BrightnessListener;
import bn.ereader.dialogs.ContentsDialog;
import bn.ereader.dialogs.FontOptionsDialog;
import bn.ereader.dialogs.FontSizeListener;
import bn.ereader.dialogs.OrientationDialog;
import bn.ereader.dialogs.SettingsListener;
import bn.ereader.dictionary.data.DictionaryFiles;
import bn.ereader.dictionary.ui.DefinitionActivity;
import bn.ereader.dictionary.ui.WordListActivity;
import bn.ereader.graphics.BitmapHolder;
import bn.ereader.graphics.PageRenderSource;
import bn.ereader.graphics.gl.DrawableLoader;
import bn.ereader.graphics.gl.PageRenderer;
import bn.ereader.myLibrary.BookUtils;
import bn.ereader.myLibrary.data.DictionaryStore;
import bn.ereader.myLibrary.data.EntitlementChecker;
import bn.ereader.myLibrary.data.ItemStore;
import bn.ereader.myLibrary.model.Book;
import bn.ereader.myLibrary.model.DictionaryItem;
import bn.ereader.myLibrary.model.NewspaperItem;
import bn.ereader.myLibrary.ui.DictionaryListActivity;
import bn.ereader.myLibrary.ui.FindResultsActivity;
import bn.ereader.pageturn.AnimatedPageTurner;
import bn.ereader.pageturn.InstantPageTurner;
import bn.ereader.pageturn.PageTurnAnimator;
import bn.ereader.profile.adapters.ProfileAdapter;
import bn.ereader.reading.data.AnnotationStore;
import bn.ereader.reading.data.MarkerStore;
import bn.ereader.reading.data.ReadingPositionStore;
import bn.ereader.reading.model.AnnotationRecord;
import bn.ereader.reading.model.MarkerRecord;
import bn.ereader.reading.model.ReadingPositionRecord;
import bn.ereader.reading.providers.AnnotationsProvider;
import bn.ereader.receivers.BookEventListener;
import bn.ereader.receivers.EpubDownloadedReceiver;
import bn.ereader.receivers.ReadingPositionListener;
import bn.ereader.receivers.ReadingPositionReceiver;
import bn.ereader.util.AnalyticsParams;
import bn.ereader.util.AppAnalytics;
import bn.ereader.util.AppUtils;
import bn.ereader.util.DebugLog;
import bn.ereader.util.DownloadPoller;
import bn.ereader.util.FontFace;
import bn.ereader.util.Preferences;
import bn.ereader.util.ReaderState;
import bn.ereader.util.TextStyle;
import bn.ereader.views.BookContentsView;
import bn.ereader.views.BrightnessSettingsView;
import bn.ereader.views.CallbackGLSurfaceView;
import bn.ereader.views.FindResultsView;

import com.bn.cloud.sync.SyncType;
import com.bn.nook.reader.commonui.BubbleView;
import com.bn.nook.reader.commonui.FrameLayoutV2;
import com.bn.nook.reader.commonui.ITextSettingsViewStyle;
import com.bn.nook.reader.commonui.ReaderCommonUIConstants;
import com.bn.nook.reader.commonui.TextSettingsActionInterface;
import com.bn.nook.reader.commonui.TextSettingsView;
import com.bn.nook.reader.commonui.TypefaceInfo;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The activity is its own gesture, click, touch, book-event, reading-position and text-settings
 * listener, so its public overrides are called by the gesture detector, toolbar views, broadcast
 * receivers and the TextSettingsView. Many small helper objects (listeners, runnables, tasks) are
 * built with a reference to this activity.
 */
public class BookPageActivity extends BnBaseActivity implements
    GestureDetector.OnGestureListener,
    View.OnClickListener,
    View.OnTouchListener, BookEventListener, ReadingPositionListener, TextSettingsActionInterface{

  /**
   * Shared by every instance. openBook pushes each book path and location onto it, and its
   * canGoForward and canGoBack answers decide the forward and back button visibility in
   * updateNavigationButtons.
   */
  static final BookPageState pageState = new BookPageState();
  
  public static int defaultPage = -1;

  /**
   * Static, so it outlives a single activity instance. Its getEan value is passed as the ean extra
   * when startFind or startWordListSearch launch a results screen.
   */
  protected static SearchSession searchSession = new SearchSession();

  /**
   * Set in onRestart and cleared at the end of onResume, or when onResume finishes. While it is
   * set, onResume skips loadBookFromIntent unless a search is pending, and onStart reuses the
   * existing search view instead of inflating a new one.
   */
  static volatile boolean restarting = false;

  /**
   * Set in onPause only when a GL canvas exists, and cleared again in onResume.
   */
  static volatile boolean paused = false;

  /**
   * True while a search screen launched from here is in front. It changes several callbacks:
   * onPause releases the BookView, onStop skips releasing and saving, onRestart skips reloading
   * the intent, and onResume reloads it and then clears the flag.
   */
  private static volatile boolean searchPending = false;
  /**
   * Tracks whether the repeating page turner started from the start_pt menu item is scheduled.
   * handleMenuItem flips it on each press and onDestroy clears it.
   */
  static boolean pageTurnerRunning = false;

  /**
   * Only read by the logging in the page turner branch of handleMenuItem.
   */
  static int currentPosition = 0;

  /**
   * Static counter that lets loadAnnotations merge calls that arrive while an update is already
   * running; see loadAnnotations for the loop.
   */
  private static int pendingAnnotationUpdates = 0;

  //-----------------------------------------------------------
  // data
  // ---------------------------------------------------------

  BookHandle bookHandle;

  String searchQuery;

  /** Word looked up in the dictionary */
  String searchTerm;

  /** Details button of the search view */
  ImageView detailsButton;


  /** Bookmark (Star) */
  CheckBox bookmarkBox;

  /**
   * Kept only on tablets. On phones onStart hides it and sets it to null, and
   * updateNavigationButtons then skips it.
   */
  Button backButton;
  /**
   * Its visibility follows pageState.canGoForward(). onStart leaves it null, so
   * updateNavigationButtons skips it.
   */
  private Button extraButton;

  /** Play / Pause Checkbox */
  CheckBox playPauseBox;

  /**
   * Holds a copy made with MotionEvent.obtain, because the event handed to onSingleTapUp may be
   * recycled by the framework once the callback returns.
   */
  MotionEvent lastSingleTap;

  GestureHandler gestureHandler;

  /** View animator switching the states of the dictionary popup */
  ViewAnimator dictionaryViewAnimator;

  /** Persistent dialog for add note */
  Dialog addNoteDialog;

  /** Persistent dialog for Search */
  Dialog searchDialog;

  /** Snippet list view for find results */
  FindResultsView findResultsView;

  /** Search screen (view) */
  View searchView;

  Analytics analytics;

  /**
   * Its anchorY and anchorView decide in showDefinitionPopup whether the dictionary popup goes
   * below or above the selection; onPause hides it.
   */
  DefinitionPopup definitionPopup;

  // ----------------------Dictionary Variables---------------------------

  /** Popup window for Dictionary */
  PopupWindow popupWindow;

  TextView dictionaryTitle;

  /** Link to the download poller */
  DownloadPoller downloadPoller;

  // -------------------------------------------------------------
  // GL stuff
  // -------------------------------------------------------------

  /** OpenGL view */
  CallbackGLSurfaceView bookCanvas;

  /** Renderer for the OpenGL view */
  private PageRenderer pageRenderer;

  /** Viewer / Navigator */
  BookView bookView;

  /**
   * Container for the GL canvas and, with accessibility on, the accessible canvas. showSystemUi
   * and dimSystemUi set system UI flags on it.
   */
  FrameLayout bookLayout; 

  /**
   * Settings object handed to the BookView when it is built. The apply methods and the
   * text-setting callbacks change it in place, and reloadSettings pushes it to the view. With
   * publisher defaults active, onStart replaces it with a new instance before the BookView is
   * built.
   */
  BookSettings bookSettings = new BookSettings();

  /**
   * Last non-null search pattern given to setSearchRequest. onSearchRequested passes it as the
   * initial query when it falls back to startSearch.
   */
  private String searchAction;

  /**
   * Search highlight built when the book is opened through a jump. The first touch down in
   * passTouchEvent hides it and sets it to null.
   */
  SearchRequest searchRequest;

  String bookFilePath;

  /**
   * Chapter used by openBook when no location is set. It is -1 with a jump or saved location, 0
   * when the book opens from the start, or the index picked in the contents.
   */
  private int chapterToOpen;

  private String bookTitle;

  // current location in the book (in result of search or saved position)
  String locationToOpen;

  /**
   * Latest reading location. onPause stores it through both reading position stores, onResume
   * reopens at it, and onCreate and onNewIntent reset it to null so a new launch does not reuse a
   * position from an earlier one.
   */
  String savedLocation;

  String pendingLocation;

  // current page number
  double pageNumber;

  int pageOffset;

  // ViewSwitcher - to show or hide the page controls
  ViewSwitcher viewSwitcher;

  SeekBar seekBar;

  // Header Page Number Container
  TextView pageNumberView;

  int viewAnimatorIndex;

  TextView noteText;

  Book bookItem;

  private View addNoteView;

  /**
   * Document bounds filled by fillBookPositions only while they are null, then passed to search
   * and word-list screens. Once set they are not refreshed.
   */
  String startPosition = null;
  String endPosition = null;

  /**
   * How the current location was reached: empty by default, TOC, Search, or the value of the
   * jumpt_method extra.
   */
  String openMethod;

  /**
   * Result of the latest loadBookFromIntent. When false, onResume finishes the activity and
   * onPause shows toastMessage instead of saving the position or syncing.
   */
  boolean saveOnPause = true;

  private SeekBar.OnSeekBarChangeListener seekListener = new PageSeekListener(this);
  /**
   * Set when openBook has to open the file, as opposed to moving inside a book that is already
   * open.
   */
  boolean restoringData = false;

  /**
   * The bubbles and their buttons are only looked up on tablets in onStart. On phones they stay
   * null, and the brightness, text and contents items fall back to dialogs.
   */
  FrameLayoutV2 contentsButton;
  BubbleView contentsBubble;
  FrameLayoutV2 brightnessButton;
  private BubbleView brightnessBubble;
  FrameLayoutV2 fontOptionsButton;
  private BubbleView fontOptionsBubble;
  private ContentsDialog contentsDialog;

  boolean firstLoad = true;
  Handler handler;
  /**
   * When true, going home from the menu or pausing calls syncAnnotations. onResume clears it.
   */
  boolean changedAnnotations = false;

  /**
   * String resource shown by onPause when the book could not be opened. setOpenErrorMessage picks
   * it from the handle's error code.
   */
  int toastMessage = R.string.bookepage_toast_generic_open_failure;

  ArrayList pendingDownloads = new ArrayList();

  /**
   * Both receivers are created in onCreate, registered in onResume and unregistered in onPause.
   */
  private ReadingPositionReceiver readingPositionReceiver;

  private IntentFilter readingFilter;

  private View.OnTouchListener touchListener = new TouchListener(this);

  private GestureDetector.OnDoubleTapListener doubleTapListener = new DoubleTapListener(this);

  /**
   * Registered on the annotations provider URI in onResume and removed in onPause.
   */
  private ContentObserver contentObserver;

  /** whether a scroll is in progress */
  private boolean scrolling;

  AccessibleCanvas accessibleCanvas;

  private AccessibilityHelper2 accessibilityHelper;

  private BookViewEvents bookViewEvents = new BookViewEvents(this);

  private ITextSettingsViewStyle textStyle = new TextStyle();

  /** rotation state variables */
  boolean rotating = false;

  private EpubDownloadedReceiver epubDownloadedReceiver;

  private IntentFilter epubDownloadedFilter;

  PointF touchDown = new PointF(-1, -1);

  /**
   * While true, toggleControls does nothing. lockControls and onSearchRequested set it, and
   * showControls clears it.
   */
  private boolean viewsLocked= false;

  /**
   * System UI flags are only changed when both largeScreen and fullScreenMode are true.
   */
  private boolean largeScreen = false;

  private boolean fullScreenMode = false;

  private boolean initialControls = true;

  /**
   * Popup used on tablets with accessibility on. createBubblePopup must run before showBubblePopup
   * and before a dismiss listener is attached.
   */
  private PopupWindow bubblePopup;

  private FontSizeListener fontSizeListener = new FontSizeChangeHandler(this);

  private SettingsListener settingsListener = new SettingsChangeHandler(this);

  PointF touchUp = new PointF(-1, -1);

  /**
   * Last orientation seen. onConfigurationChanged compares it with the new one to decide whether
   * the pages must be laid out again.
   */
  int orientation;

  /**
   * Page number from the previous onPageChanged call, used to tell a single page turn from a jump.
   */
  int previousPage = 0;

  /**
   * Replaced with a new single-thread pool each time the page turner starts, because an executor
   * cannot be reused after shutdown.
   */
  ScheduledExecutorService pageTurnerExecutor = new ScheduledThreadPoolExecutor(1);

  /**
   * Auto-hide timer for the controls. It is cancelled and thrown away rather than reused, since a
   * cancelled java.util.Timer cannot schedule new tasks.
   */
  private Timer timer = new Timer();

  /**
   * Top, bottom, left and right margins, in the order getMarginPreferences returns them.
   */
  private int[] margins;

  /**
   * Whether the back button may show. onPageChanged turns it on after a jump of more than one
   * page.
   */
  private boolean backVisible = false;

  private BrightnessListener brightnessListener = new BrightnessChangeHandler(this);

  /**
   * Unlocks and shows the controls and restarts the three-second auto-hide timer. The system UI is
   * dimmed unless the switcher is on the seek layout.
   */
  final void showControls() {
    viewsLocked = false;
    viewSwitcher.setVisibility(View.VISIBLE);
    if (viewSwitcher.getCurrentView().getId() != R.id.bookpage_seek_layout) {
      dimSystemUi();
    }
    scheduleHideControls();
  }

  /**
   * Closes every settings bubble, the find results list and the search dialog, and clears the
   * selected state of their buttons. The soft keyboard is hidden together with the contents
   * bubble. Called before another popup is opened.
   */
  final void hideAllPopups() {
    if (brightnessBubble != null) {
      brightnessBubble.setVisibility(View.GONE);
      brightnessButton.setSelected(false);
    }
    if (contentsBubble != null) {
      contentsBubble.setVisibility(View.GONE);
      InputMethodManager inputManager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
      inputManager.hideSoftInputFromWindow(getWindow().getDecorView()
          .getWindowToken(), 0);
      contentsButton.setSelected(false);
    }
    if (findResultsView != null) {
      findResultsView.hide();
    }
    if (searchDialog != null) {
      searchDialog.hide();
    }
    hideTextSettings();
  }

  /**
   * Besides hiding the text bubble, this resets its TextSettingsView. The bubble and the button
   * are checked separately because onStart looks them up independently.
   */
  private void hideTextSettings() {
    if (fontOptionsBubble != null) {
      fontOptionsBubble.setVisibility(View.GONE);
      TextSettingsView textView = (TextSettingsView) fontOptionsBubble.getContentView();
      if(textView != null){
      textView.resetTextSettingsView();
      }
    }
    if (fontOptionsButton != null) {
      fontOptionsButton.setSelected(false);
    }
  }

  /**
   * Needs findResultsView to be set whenever searchView is; onStart keeps this true by clearing
   * searchView when the results view is missing. With accessibility on, the details button is
   * hidden and the results list is shown at once; otherwise the button gets a
   * DetailsClickListener.
   */
  private void setupDetailsButton() {
    if (searchView != null) {
      detailsButton = (ImageView) searchView
      .findViewById(R.id.details_search_menuitem);
	  findResultsView.setDetailsButton(detailsButton);
	
      if (AppUtils.isAccessibilityEnabled()) {
        detailsButton.setVisibility(View.GONE);
        findResultsView.show();
      } else {
        detailsButton.setVisibility(View.VISIBLE);
        detailsButton.setOnClickListener(new DetailsClickListener(this));
      }
    }
  }

  /**
   * Forward uses INVISIBLE so its space is kept, while back uses GONE so the layout closes up.
   * Back needs both a history entry and backVisible. A layout pass is requested only when a
   * visibility actually changed, which avoids relaying out the GL canvas on every call.
   */
  final void updateNavigationButtons() {
    boolean updateLayout = false;
    if (extraButton != null) {
      int test = pageState.canGoForward() ? View.VISIBLE : View.INVISIBLE;

      if (extraButton.getVisibility() != test) {
        extraButton.setVisibility(test);
        updateLayout = true;
      }
    }

    if (backButton != null) {
      int test = (pageState.canGoBack() && backVisible) ? View.VISIBLE : View.GONE;

      if (backButton.getVisibility() != test) {
        backButton.setVisibility(test);
        updateLayout = true;
      }
    }

    // only bother to request layout change if we changed buttons
    if (updateLayout && bookCanvas != null) {
      bookCanvas.requestLayout();
    }
  }

  /**
   * Ignored while the controls are locked. When the switcher is on the seek layout, the auto-hide
   * timer is cancelled and the system UI dimmed. Otherwise the system UI is shown and auto-hide is
   * scheduled. In both cases showNext then flips the switcher.
   */
  final void toggleControls() {
    if (initialControls) {

      initialControls = false;
    }

    if (!viewsLocked) {
      if (viewSwitcher.getCurrentView().getId() == R.id.bookpage_seek_layout) {
        cancelHideTimer();
        dimSystemUi();
      } else {
        showSystemUi();
        scheduleHideControls();
      }
      viewSwitcher.showNext();
    }
  }

  /**
   * Has no effect unless the device has a large screen and is in full-screen mode; dimSystemUi
   * below follows the same rule.
   */
  private void showSystemUi() {
    if (largeScreen) {
      if (fullScreenMode) {
        bookLayout.setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);
      }
    }

  }

  private void dimSystemUi() {
    if (largeScreen) {
      if (fullScreenMode) {
        bookLayout.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LOW_PROFILE);
      }
    }
  }

  /**
   * Hides the loading indicator once the page is shown
   */
  void onPageReady() {
    // Hides the spinner that openBook and onConfigurationChanged make visible, clears the canvas
    // background to 0, and refreshes the contents bubble's tab content.
    findViewById(R.id.bookpage_loading_progressbar).setVisibility(View.INVISIBLE);
    if (bookCanvas != null) {
      bookCanvas.setBackgroundColor(0);
    }
    if (contentsBubble != null) {
      ((BookContentsView) contentsBubble.getContentView()).refreshTabContent();
    }
  }

  /**
   * Needs an open book handle. Each bound is read from the document only while it is still null.
   */
  final void fillBookPositions() {
    if (bookHandle != null && bookHandle.isOpen()) {
      if (startPosition == null) {
        startPosition = bookHandle.getDocument().getStartPosition();
      }
      if (endPosition == null) {
        endPosition = bookHandle.getDocument().getEndPosition();
      }
    }
  }

  /**
   * @return there is a book to open
   */
  private boolean loadBookFromIntent() {
    // Decides which book to open and where, filling bookFilePath, chapterToOpen, locationToOpen
    // and bookTitle for openBook. The checks run in this order: a chapterindex extra, a non-empty
    // jumpto extra, the local reading position, the synced one, and finally chapter 0. Returns
    // false when there are no extras, no book is found, the book is lent or it has no file, which
    // makes onResume finish.
    boolean result = true;

    // Reset so a method from an earlier intent is not reported for this open.
    openMethod = "";
    Intent intent = getIntent();
    Bundle extras = intent.getExtras();

    if (extras != null) {
      // The serialized item mainly supplies the EAN. The stored instance from ItemStore replaces
      // it when one is found.
      bookItem = (Book) extras.getSerializable("eReaderItem");
      String firstReadEan = null;

      if (bookItem == null) {
        // No book given, use the last read one.
        firstReadEan = Preferences.getString(
            "GENERAL_PREFERENCES_LASTREADTITLE__EAN",
            Preferences.LASTREAD_EAN_DEFAULT,
            ProfileAdapter.getCurrentProfileId(),
            null);

        // With no book extra and no remembered last-read EAN, there is nothing to open.
        if (firstReadEan == null) {
          if (DebugLog.WARN) {
            DebugLog.warn("BookPageActivity", "couldn't find an item to open...");
          }
          return false;
        } else {
          // If the EAN is no longer in the store this gives null, and the check below reports the
          // failure.
          bookItem = (Book) ItemStore.findByEan(
              firstReadEan, getContentResolver());
        }
      } else {
        // Get the stored instance
        Book tmp = (Book) ItemStore.findByEan(
            bookItem.getEan(), getContentResolver());
        if (tmp != null) {
          bookItem = tmp;
        }
      }

      // Lent books are refused here, so onResume finishes instead of opening them.
      if (bookItem != null && bookItem.isLent() == false) {
        String title = bookItem.getTitle();
        ((TextView) findViewById(R.id.bookpage_title_textview))
        .setText(title);

        analytics.trackPageView("/BookPage");
        Analytics.dispatch();

        // The extra is removed once used, so a later call of this method from onRestart or
        // onResume does not jump to the same chapter again.
        if (extras.containsKey("chapterindex")
            && extras.getInt("chapterindex") >= 0) {
          int chapter = extras.getInt("chapterindex");
          intent.removeExtra("chapterindex");
          bookFilePath = bookItem.getFile().getAbsolutePath();
          chapterToOpen = chapter;
          locationToOpen = null;
          bookTitle = bookItem.getTitle();
          openMethod = "TOC";
        } else if (extras.containsKey("jumpto")
            && extras.getString("jumpto") != null
            && extras.getString("jumpto").length() > 0) {
          // Like chapterindex, the jump target and its method are removed from the intent once
          // read, so they act only once.
          String jumpTo = extras.getString("jumpto");
          intent.removeExtra("jumpto");
          bookFilePath = bookItem.getFile().getAbsolutePath();
          chapterToOpen = -1;
          locationToOpen = jumpTo;
          bookTitle = bookItem.getTitle();
          openMethod = extras.getString("jumpt_method");
          intent.removeExtra("jumpt_method");
        } else {
          File file = bookItem.getFile();

          if (file == null) {
            return false;
          } else {

            // The local position is tried first. The synced one is read only when the local one is
            // null or empty.
            String location = getLocalReadingPosition();

            if (location == null || location.length() == 0) {
              location = getSyncedReadingPosition();
            }

            if (location != null && location.length() > 0) {
              bookFilePath = file.getAbsolutePath();
              chapterToOpen = -1;
              locationToOpen = location;
              bookTitle = bookItem.getTitle();
            } else {
              bookFilePath = bookItem.getFile().getAbsolutePath();
              chapterToOpen = 0;
              locationToOpen = null;
              bookTitle = bookItem.getTitle();
            }
          }
        }

        // setSearchRequest builds a highlight only when searchquery is non-null; otherwise any
        // earlier request is cleared.
        if (extras.containsKey("jumpto")) {
          setSearchRequest(
              extras.getString("jumpto"),
              extras.getString("jumptoend"),
              extras.getString("searchquery"));
        } else {
          setSearchRequest((String) null, (String) null, (String) null);
        }

        // Remember the book as the last read one
        try {
          // Everything in this try block, including the dictionary update prompts, is best effort.
          // Any exception is swallowed so the book still opens.
          ItemStore.setLastRead(
              this,
              bookItem.getEan(),
              ProfileAdapter.getCurrentProfileId());

          Preferences
          .put(
              "GENERAL_PREFERENCES_LASTREADTITLE__EAN",
              bookItem.getEan(),
              ProfileAdapter.getCurrentProfileId(),
              null);

          bookItem.setOpened(true);
          // For each installed dictionary, a yes/no dialog is shown when the installed version
          // code differs (ignoring case) from the current one, no download id is recorded (-1),
          // and getNotifyUser() is 0, or 2 with a network available. For example, codes 5 against
          // 6 with notify value 2 and no network show nothing.
          DictionaryItem[] installedDictionaries = DictionaryStore.getInstalledDictionaries(this);
          if((installedDictionaries != null) && (installedDictionaries.length != 0)) {
            int dictionariesCount = installedDictionaries.length;
            for(int j=0; j < dictionariesCount; j++) {
              DictionaryItem dictItem = installedDictionaries[j];
              Locale locale = new Locale(dictItem.getLanguage(), dictItem.getCountry());
              if(DebugLog.VERBOSE){
                DebugLog.verbose("BookPageActivity", " checkForNewVersionOfDictionary dictionary.getApp_installed_version_code() : " + dictItem.getInstalledVersionCode() +
                    "  dictionary.getApp_version_code() :" + dictItem.getVersionCode() + "  dictionary.getNotify_user() : " + dictItem.getNotifyUser());
              }
              if(!dictItem.getInstalledVersionCode().equalsIgnoreCase(dictItem.getVersionCode())){
                if(AppUtils.getDownloadId(dictItem.getEan()) == -1){

                  // Offer the new version
                  if(dictItem.getNotifyUser() == 0 || (dictItem.getNotifyUser() == 2 && (AppUtils.isNetworkAvailable()))){
                    AlertDialog.Builder builder = new AlertDialog.Builder(this);
                    builder.setMessage(String.format(getString(R.string.bookpage_dictionary_available_dialog), locale.getDisplayLanguage()));
                    builder.setPositiveButton(R.string.button_yes, new DictionaryUpdateYes(this, dictItem));
                    builder.setNegativeButton(R.string.button_no, new DictionaryUpdateNo(this, dictItem));
                    builder.show();
                  }
                }
              }
            }
          }
        } catch (Exception e) {
        }

        if (DebugLog.INFO) {
          DebugLog.info("BookPageActivity", "chapterToOpen=" + chapterToOpen
              + ", locationToOpen=" + locationToOpen
              + ", savedLocation=" + savedLocation);
        }
      } else {
        if (DebugLog.WARN) {
          DebugLog.warn("BookPageActivity",
              "couldn't find an item to open or it is lent");
        }
        result = false;
      }
    } else {
      if (DebugLog.WARN) {
        DebugLog.warn("BookPageActivity", "no extras - don't know what to do");
      }
      result = false;
    }
    return result;
  }
  
  /**
   * Format the page information into the Accessibility canvas
   */
  final void updateAccessibleCanvas() {
    // Rebuilds the accessible canvas from the current page on API 16 and later. Text runs are
    // grouped into lines. A run whose bounding box Y differs from the last one starts a new
    // element spanning the width between the left and right margins. A run on the same Y but at
    // another X is appended to the last element. For example, runs at (10,100), (80,100) and
    // (10,140) give two elements, the first holding two runs.
    if ( (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
        && (accessibleCanvas != null)) {
      accessibleCanvas.clearElements();
      if ((bookView != null) && (bookCanvas != null)) {
    	bookView.fillAccessibleCanvas(accessibleCanvas);
        PageInfo pageInfo = bookView.getPageInfo();
        if ((pageInfo != null) && (pageInfo.getElements() != null)) {

          // Content description is a string buffer of all text in the page
          StringBuffer contentDesc = new StringBuffer();

          // Used to figure out when an element is new or not
          AccessibleElement2 lastElement = null;
          // Reset for each page. lastY and lastX start at -1, so the first run normally opens a
          // new element.
          BoundingBox boundingBox = null;
          int lastY = -1;
          int lastX = -1;

          for (WalkedElementInfo info : (ArrayList<WalkedElementInfo>) pageInfo.getElements()) {
            if (info != null) {

              // Text
              if ((info.getElementType() == 4)
                  && (info.getElementBrace() == 2)) {

                boundingBox = info.getBoundingBox();
                // A run without a bounding box cannot be placed and is skipped.
                if (boundingBox == null) continue;

                if (boundingBox.getY() != lastY) {
                   
                  // Margin indexes 2 and 3 are left and right in getMarginPreferences order, so x
                  // is the left margin and the width is the text column between the two margins.
                  lastElement = accessibleCanvas.addTextElement(info,
                      bookSettings.getMargins()[2],
                      boundingBox.getY(), boundingBox.getHeight(),
                      bookSettings.getWidth() - bookSettings.getMargins()[2] - bookSettings.getMargins()[3]);
                  lastY = boundingBox.getY();
                  lastX = boundingBox.getX();
                } else if (boundingBox.getX() != lastX) {
                  if (lastElement != null) {
                    lastElement = accessibleCanvas.appendText(info, lastElement);
                  }
                }

              // Image
              } else if ((info.getElementType() == 8)
                  && (info.getElementBrace() == 2)) {
                boundingBox = info.getBoundingBox();
                if (boundingBox == null) continue;
                 
                // Images become separate elements at their own box and carry the current page
                // number.
                accessibleCanvas.addImageElement(info,
                    boundingBox.getX(), boundingBox.getY(),
                    boundingBox.getHeight(), boundingBox.getWidth(),
                    pageNumber);
              }

              // Text for the content description
              if (info.getElementType() == 1) {
                // Only type 1 elements feed the content description. Their exact text between the
                // start and end locations is appended in page order.
                if (info.getElementBrace() == 2) {
                  String text = EReaderApp.getBookAccess().getText(
                      info.getStartLocation(),
                      info.getEndLocation(),
                      TextRetrievalType.exact()).getSurroundingText();
                  contentDesc.append(text);
                }
              }
            } 	// info != null
          } 	// Loop through areas

          bookCanvas.setContentDescription(contentDesc);
          // The finish notice goes through runOnUiThread, which runs it at once when already on
          // the UI thread and posts it otherwise.
          runOnUiThread(new RenderFinishedRunnable(this, pageInfo));
        } 	// page bounds
      } 	// Book view / canvas
    } 	// Level
  }

  /**
   * Applies the reading screen brightness preference to the window
   */
  final void applyScreenBrightness() {
    //Read Screen Brightness Preference, if not present use -2
    int brightness = Preferences.getInt(
        "readingScreenBrightness",
        -2,
        ProfileAdapter.getCurrentProfileId(),
        null);

    // -2 is the default returned when no brightness has been saved; in that case the window keeps
    // its current brightness.
    if (brightness != -2) {

      if (brightness <= Constants.MIN_BRIGHTNESS) {
        brightness = Constants.MIN_BRIGHTNESS;
      }

      WindowManager.LayoutParams winParams = getWindow().getAttributes();
      // The stored value, clamped to MIN_BRIGHTNESS above, is scaled into the window's 0 to 1
      // range. 255 gives 255 * 0.39215687 / 100 ≈ 1.0, and 128 gives about 0.50.
      winParams.screenBrightness = brightness * 0.39215687F / 100.0F;
      getWindow().setAttributes(winParams);
    }
  }

  private void releaseBookView() {
    // The book is closed before the view is released, and the canvases are removed from their
    // parents. All four references are then nulled, so openBook does nothing until onStart builds
    // them again.
    if (bookView != null) {
      bookView.closeBook();
      bookView.release();
    }
    if (pageRenderer != null) {
      pageRenderer.release();
    }
    if (bookCanvas != null) {
      bookLayout.removeView(bookCanvas);
      bookCanvas.destroyDrawingCache();
    }
	if (accessibleCanvas != null) {
	 ViewGroup parent = (ViewGroup) accessibleCanvas.getParent();
	 parent.removeView(accessibleCanvas);
	}
    bookView = null;
    bookCanvas = null;
    pageRenderer = null;
	accessibleCanvas = null;
  }

  private void toggleContents() {
    // Without a contents bubble (phones), a ContentsDialog is created on first use, dismissed if
    // it is showing, or shown again with the current book. On tablets with accessibility on, only
    // the accessibility popup is dismissed. Otherwise the bubble is toggled: opening it closes
    // other popups and locks the controls, and closing it shows the controls again and hides the
    // keyboard.
    if (contentsBubble == null) {
      if (contentsDialog == null) {

        contentsDialog =
            new ContentsDialog(
                this,
                bookItem);

      } else if (contentsDialog.isShowing()) {
        contentsDialog.dismiss();
        return;
      } else {
        BookContentsView contentsView = (BookContentsView) contentsDialog.getContentsView();
        if (contentsView != null) {
          contentsView.setBookItem(bookItem);
        }
      }
      contentsDialog.show();
      return;
    }
    if (AppUtils.isAccessibilityEnabled()) {
      if (bubblePopup != null) {
        bubblePopup.dismiss();
      }
    } else {
      if (contentsBubble.isShown()) {
        showControls();
        contentsBubble.setVisibility(View.GONE);
        InputMethodManager inputManager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        inputManager.hideSoftInputFromWindow(getWindow().getDecorView()
            .getWindowToken(), 0);
        contentsButton.setSelected(false);
      } else {
        hideAllPopups();
        lockControls();
        ((BookContentsView)contentsBubble.getContentView()).setBookItem(bookItem);
        contentsBubble.bringToFront();
        contentsBubble.setVisibility(View.VISIBLE);
        contentsButton.setSelected(true);
      }
    }
  }

  /**
   * If there is a popup window showing, dismiss it
   */
  final void dismissDefinitionPopup() {
    // The field is nulled so a second call does nothing and showDefinitionPopup can create a new
    // window.
    if (popupWindow != null) {
      popupWindow.dismiss();
      popupWindow = null;
    }
  }

  final String getSyncedReadingPosition() {
    // Returns null when the store fails or has no record. A null record makes getLocation throw,
    // and that exception is caught here like any other.
    String str = null;
    try {
      ReadingPositionRecord rpRecord = ReadingPositionStore
          .getPosition(BookPageActivity.this, bookItem.getEan());

      str = rpRecord.getLocation();

    } catch (Exception e) {
      DebugLog.error("BookPageActivity",
          "********* Runtime Error while getLastReadingPoint(). "
          + e.getStackTrace());
      str = null;
    }
    return str;
  }

  final void saveLocalLatestLocation() {
    try {
      if(DebugLog.VERBOSE) {
        DebugLog.verbose("BookPageActivity", "saveLocalLatestLocation: " + (savedLocation == null ? "null" : savedLocation));
      }

      // Stores savedLocation in the local store only when it is non-null. Errors are logged and
      // ignored.
      if(savedLocation != null) {
        ReadingPositionStore.saveLocalPosition(BookPageActivity.this, bookItem.getEan(), savedLocation);
      }
    } catch (Exception e) {
      DebugLog.error("BookPageActivity", "********* Runtime Error while saving LocalLastReadingPoint. "
          + e.getStackTrace());
    }
  }

  final String getLocalReadingPosition() {
    // Returns null when reading fails, and loadBookFromIntent then falls back to the synced
    // position.
    String str = null;
    try {
      str = ReadingPositionStore.getLocalPosition(BookPageActivity.this, bookItem.getEan());
    }
    catch(Exception e) {
      DebugLog.error("BookPageActivity", "********* Runtime Error while reading LocalLastReadingPoint. "
          + e.getStackTrace());
    }
    return str;
  }

  final void openBook() {
    // Needs both bookView and bookItem, and does nothing otherwise. The target is pushed onto
    // pageState first so back navigation can return to it. If the same file is already open, the
    // view moves inside it. Otherwise the spinner is shown and the book is opened. In both cases a
    // non-empty locationToOpen wins over chapterToOpen.
    if (bookView != null && bookItem != null) {

      boolean isOpen = false;
      BookHandle handle = bookView.getBookHandle();

      // check if book is already open in BookView
      if ((handle != null)) {

        // Check to see if the book file is the same
        isOpen = handle.isSameFile(bookItem.getFile().getAbsolutePath());
      }

      pageState.pushLocation(bookFilePath, locationToOpen);

      // Book was already open
      if (isOpen) {

        // Location requested?
        if (locationToOpen != null && locationToOpen.length() > 0) {
          bookView.gotoLocation(locationToOpen);

        } else {
          bookView.gotoChapter(chapterToOpen);
        }

        // Book was not open, ask BookView to open
      } else {

        findViewById(R.id.bookpage_loading_progressbar).setVisibility(
            View.VISIBLE);
        restoringData = true;

        // Request to open book
        if (locationToOpen != null && locationToOpen.length() > 0) {

          bookView.openBookAtLocation(bookFilePath, locationToOpen, bookTitle);

        } else {
          bookView.openBookAtChapter(bookFilePath, chapterToOpen, bookTitle);
        }
      }
    }
  }

  private void cancelHideTimer() {
    // purge removes the cancelled task from the queue. The field is nulled so scheduleHideControls
    // creates a new Timer.
    if (timer != null) {
      timer.cancel();
      timer.purge();
      timer = null;
    }
  }

  final void scheduleHideControls() {
    // Replaces any pending hide with a new HideControlsTask firing after 3000 ms, so each call
    // restarts the countdown.
    cancelHideTimer();
    timer = new Timer();
    HideControlsTask hideTask = new HideControlsTask(this);
    timer.schedule(hideTask, 3000L);
  }

  private final View.AccessibilityDelegate createAccessibilityDelegate() {
    return new MenuAccessibilityDelegate(this);
  }

  void loadMarkers() {
    // Turns each stored marker record of this book into a Marker at its location and adds it to
    // the BookView, which must already exist.
    List markers = MarkerStore.getMarkers(bookItem.getEan(), getContentResolver());
    if (markers != null && markers.size() > 0) {
      for (MarkerRecord record : (List<MarkerRecord>) markers) {
        Marker marker = new Marker(record.getLocation());
        bookView.addMarker(marker);
      }
    }
  }

  /**
   * If sync is available, send remote annotation sync request
   */
  private void syncAnnotations() {
    if(DebugLog.VERBOSE) {
      DebugLog.verbose("BookPageActivity", "***** sync  ");
    }

    // Requests annotation and bookmark syncs with the same two flags. changedAnnotations is
    // cleared only when sync is available, so a later trip home or pause tries again.
    if (AppUtils.isSyncAvailable()) {
      AppAnalytics.requestSync(this,
          SyncType.ANNOTATION,
          Boolean.valueOf(false),
          Boolean.valueOf(true));
      AppAnalytics.requestSync(this,
          SyncType.BOOKMARK,
          Boolean.valueOf(false),
          Boolean.valueOf(true));
      changedAnnotations = false;
    }
  }

  final void reloadSettings() {
    // Order matters: settings are applied first, then the view goes back to savedLocation so the
    // relayout keeps the reader's place, then annotations are reloaded. Does nothing before the
    // BookView exists.
    if (bookView != null) {
      bookView.applySettings(bookSettings);
      bookView.gotoLocation(savedLocation);
      loadAnnotations();
    }
  }

  static double getFontSizePreference() {
    // The default is the size at the default index of the FontConfig for this screen size type.
    return Preferences.getDouble("fontSize",
        FontConfig.forSizeType(EReaderApp.getSizeType()).getFontSizes()[Preferences.FONT_SIZE_DEFAULT_INDEX],
        ProfileAdapter.getCurrentProfileId(), null);
  }

  static int getLineSpacingPreference() {
    // The default is the spacing value at the default index for this size type. The stored
    // preference is a spacing value, not an index.
    int id = FontConfig.forSizeType(EReaderApp.getSizeType()).getLineSpacings()[Preferences.LINE_SPACING_DEFAULT_INDEX];
    return Preferences.getInt("lineSpacing", id, ProfileAdapter.getCurrentProfileId(), null);
  }

  /**
   * Returns the link at the given page coordinates, or null
   */
  String findLinkAt(int x, int y) {
    // Finds the page under x first. In two-page mode, an x on the right half is then shifted into
    // that page's coordinates before hit testing: with a 1200-wide canvas, x = 900 becomes 300.
    // Returns the href of the first link whose box contains the point, or null.
    PageInfo pageInfo = bookView.getPageInfoAt(x, bookCanvas.getWidth());
    if (pageInfo != null && pageInfo.getLinks() != null) {
      if (bookView.isTwoPage() && x > bookCanvas.getWidth() / 2) {
        x -= bookCanvas.getWidth() / 2;
      }
      for (LinkInfo link : (ArrayList<LinkInfo>) pageInfo.getLinks()) {
        if (link != null && link.getHref() != null) {
          BoundingBox box = link.getBoundingBox();
          if (box != null && box.isInside(x, y)) {
            String href = link.getHref();
            if (DebugLog.DEBUG) {
              DebugLog.debug("BookPageActivity",
                  "...found a box " + box.toString() + " with (" + x + "," + y + ") inside. link=" + href);
            }
            return href;
          }
        }
      }
    }
    return null;
  }

  /**
   * Passes a touch event to the book view
   * @param event
   */
  private void passTouchEvent(MotionEvent event) {
    int x;
    int y;
    double eventTime;

    if ((event != null) && (bookView != null) && (bookViewEvents != null)) {
      x = (int) event.getX();
      y = (int) event.getY();

      // Event time goes from milliseconds to seconds, so 123456 ms becomes 123.456, the same unit
      // used for the long-press timeout in bookSettings.
      eventTime = event.getEventTime() / 1000.0;

      switch (event.getActionMasked()) {
      case MotionEvent.ACTION_DOWN:
        bookView.onTouchDown(x, y, eventTime);
        // The first touch down after a jump hides the search highlight once and drops the request.
        if (bookViewEvents.activity.searchRequest != null) {
          bookViewEvents.activity.bookView.hideAnnotation(bookViewEvents.activity.searchRequest);
          bookViewEvents.activity.searchRequest = null;
        }
        break;

      case MotionEvent.ACTION_UP:
        // Touch up ends the scroll, so later moves are ignored until startScroll runs again.
        this.scrolling = false;

        bookView.onTouchUp(x, y, eventTime);
        break;

      case MotionEvent.ACTION_MOVE:
        // Moves are forwarded only after startScroll has passed the scroll's first event.
        if (scrolling) {
          bookView.onTouchMove(x, y, eventTime);
        }
        break;
      default:
        break;
      }
    }
  }

  private void setupMenuItem(View menuItem) {
    // Accepts null. The accessibility delegate is added only when accessibility is on, and each
    // item sends clicks to onClick and so to handleMenuItem.
    if (menuItem != null) {
      if (AppUtils.isAccessibilityEnabled()){
        menuItem.setAccessibilityDelegate(createAccessibilityDelegate());
      }
      menuItem.setOnClickListener(this);

    }
  }

  private void showDictionaryDownload(View contentView, DictionaryItem dictItem, String searchQueryNotFndOn) {

    ProgressBar progressBar = (ProgressBar) contentView.findViewById(R.id.downloading_dictionary_progress);
    TextView downloadingText = (TextView) contentView.findViewById(R.id.downloading_dictionary_text);
    downloadingText.setTypeface(EReaderApp.defaultTypeface);

    WebView webView = (WebView) contentView.findViewById(R.id.web_view);

    // Any poller held in the field is stopped first, so one poller at a time reports progress to
    // this popup's bar, text and web view.
    if (downloadPoller != null) {
      downloadPoller.stop();
      downloadPoller = null;
    }
    downloadPoller = new DownloadPoller(
        new Handler(),
        new DownloadProgressCallback(this,dictItem,downloadingText,progressBar,searchQueryNotFndOn,webView));
    downloadPoller.start();
  }

  void onPageChanged(int page) {
    // A step of exactly one page hides the back button, a bigger jump shows it, and no change
    // leaves it alone. Going from page 10 to 11 hides it; going from 11 to 40 shows it.
    int delta = Math.abs(page - previousPage);
    previousPage = page;
    if (delta == 1) {
      setBackVisible(false);
    } else if (delta > 1) {
      setBackVisible(true);
    }
  }

  void removeBookAnnotation(Book book, String start, String end) {
    if (DebugLog.VERBOSE) {
      DebugLog.verbose("BookPageActivity", "removeBookAnnotation :" + start);
    }
    // Deletes only the first record whose start and end both match, ignoring case. Errors are
    // logged and the method returns.
    try {
      Iterator iterator = AnnotationStore.getAnnotations(book.getEan(), getContentResolver()).iterator();
      while (iterator.hasNext()) {
        AnnotationRecord record = (AnnotationRecord) iterator.next();
        if (record.getStart() != null && record.getEnd() != null
            && record.getStart().equalsIgnoreCase(start)
            && record.getEnd().equalsIgnoreCase(end)) {
          AnnotationStore.delete(record, getContentResolver());
          return;
        }
      }
    } catch (Exception e) {
      DebugLog.error("BookPageActivity", e.getStackTrace().toString());
    }
  }

  void createHighlight(Book book, String start, String end, String highlight) {
    // The page is the integer part of pageNumber, so 12.7 is stored as "12". The BookView is
    // refreshed afterwards so the highlight appears.
    String page = Integer.toString(Double.valueOf(pageNumber).intValue());
    AnnotationStore.insert(new AnnotationRecord(book.getEan(), start, end, highlight, null, page, 0, null, null),
        getContentResolver());
    bookView.refresh();
  }

  void createNewBookAnnotation(Book book, String start, String end, String highlight, String note) {
    if (DebugLog.VERBOSE) {
      DebugLog.verbose("BookPageActivity",
          "createNewBookAnnotation(): start=" + start + ", end=" + end + ", highlight=" + highlight + ", note=" + note
          + ", chapter=" + (String) null + ", ch#=" + (String) null);
    }
    // The page is floored before conversion, so 12.7 becomes "12".
    String page = Integer.toString(Double.valueOf(Math.floor(pageNumber)).intValue());
    AnnotationStore.insert(new AnnotationRecord(book.getEan(), start, end, highlight, note, page, 0, null, null),
        getContentResolver());
    bookView.refresh();
  }

  private void createBubblePopup(BubbleType dialogType) {

    // Builds a new focusable PopupWindow around a new BubbleView for tablets with accessibility
    // on. Its size is copied from the measured size of the matching bubble in the layout, so that
    // bubble must exist and have been measured. The tip is placed with onBoundsChanged using the
    // button's rectangle, and the button is marked selected.
    BubbleView bubble = new BubbleView(getContext());
    bubble.setTipBackground(R.drawable.bubble_tip_down_blue);
    bubble.setContentBackground(R.drawable.r_dialog_box_blue);

    switch (dialogType) {
      case BRIGHTNESS:
        BrightnessSettingsView brightnessSettingsView = new BrightnessSettingsView(
            getContext());

        bubble.setContent(brightnessSettingsView);
        brightnessSettingsView.setBrightnessListener(brightnessListener);

        brightnessButton.setSelected(true);

        Rect bound2 = new Rect(brightnessButton.getLeft(),brightnessButton.getTop(),brightnessButton.getRight(), brightnessButton.getBottom() );
        bubble.onBoundsChanged(bound2);
        bubblePopup = new PopupWindow(
            bubble,
            brightnessBubble.getMeasuredWidth(),
            brightnessBubble.getMeasuredHeight(),
            true);

        AppUtils.setAccessibilityText(brightnessButton,
            getResources().getString(R.string.bookpageactivity_cd_brightness_popup));

        break;

      case TEXT:

        TextSettingsView textSettingsView = new TextSettingsView(getContext(),
            Constants.isRmsdklHighlight());
        ViewGroup.LayoutParams layoutParams = textSettingsView.getLayoutParams();

        textSettingsView.setLayoutParams(layoutParams);
        textSettingsView.setActionContext(this);
        textSettingsView.initControls();
        if(bookItem instanceof NewspaperItem) {
          textSettingsView.setPublisherSettingsEnabled(false);
        }
        textSettingsView.setStyle(textStyle);
        // The typeface list comes from PageLocatorFactory, the same source getDefaultFontFamily
        // indexes into.
        ArrayList<TypefaceInfo> typefaceInfos = PageLocatorFactory.getInstance(getContext()).getTypefaces();
        textSettingsView.setTypefaces(typefaceInfos);
        bubble.setContent(textSettingsView);
        fontOptionsButton.setSelected(true);

        Rect bound = new Rect(fontOptionsButton.getLeft(),fontOptionsButton.getTop(),fontOptionsButton.getRight(), fontOptionsButton.getBottom() );

        bubble.onBoundsChanged(bound);
        bubblePopup = new PopupWindow(
            bubble,
            fontOptionsBubble.getMeasuredWidth(),
            fontOptionsBubble.getMeasuredHeight(),
            true);
        AppUtils.setAccessibilityText(fontOptionsButton,
            getResources().getString(R.string.bookpageactivity_cd_text_popup));

        break;
      case CONTENT:
        BookContentsView contentsView = new BookContentsView(getContext(), bookItem, false, contentsButton);
        contentsView.refreshTabContent();

        bubble.setContent(contentsView);
        contentsButton.setSelected(true);
        Rect bound1 = new Rect(contentsButton.getLeft(),contentsButton.getTop(),contentsButton.getRight(), contentsButton.getBottom() );
        bubble.onBoundsChanged(bound1);
        bubblePopup = new PopupWindow(
            bubble,
            contentsBubble.getMeasuredWidth(),
            contentsBubble.getMeasuredHeight(),
            true);

        AppUtils.setAccessibilityText(contentsButton,
            getResources().getString(R.string.bookpage_cd_contentsdialog));

        break;
      default:
        break;
    }

    // PopupWindow needs a background drawable for outside touches to dismiss it, so an empty
    // BitmapDrawable is set.
    bubblePopup.setOutsideTouchable(true);
    bubblePopup.setBackgroundDrawable(new BitmapDrawable());

    bubble.getContentView().requestFocusFromTouch();
  }

  /**
   * Display the popup relative to the button
   * @param button
   */
  private void showBubblePopup(FrameLayoutV2 button) {
    // x is the button centre measured from the middle of the page width, as Gravity.BOTTOM offsets
    // are. With width 1000, a button at left 700 and width 100 gives 750 - 500 = 250. A button
    // left of the middle moves the popup a further half button width to the right.
    int width = bookSettings.getWidth();
    int x = (button.getLeft() + (button.getWidth() / 2)) - (width / 2);
    if (button.getLeft() > (width / 2)) {
      bubblePopup.showAtLocation(button, Gravity.BOTTOM, x, button.getHeight());
    } else {
      bubblePopup.showAtLocation(button, Gravity.BOTTOM, x + (button.getWidth() / 2), button.getHeight());
    }
  }

  private void lookupWord(String searchQueryFndOn, WebView view, DictionaryItem dictItem) {
    if(DebugLog.VERBOSE)
    {
      DebugLog.verbose("BookPageActivity", "lookup");
    }
    // The progress child shows first, and LookupCallback gets the result for this dictionary.
    AppUtils.showChild(dictionaryViewAnimator, R.id.definition_progress);
    DefinitionActivity.runLookup(searchQueryFndOn, dictItem, view, BookPageActivity.this, new LookupCallback(this, dictItem));
  }

  private void setSearchRequest(String start, String end, String pattern) {
    // A non-null pattern builds a type 2 request over start and end and becomes searchAction. A
    // null pattern only clears the request and leaves searchAction as it was.
    if ((pattern != null)) {
      searchAction = pattern;
      searchRequest = new SearchRequest(2, start, end, pattern);
    }
    else {
      searchRequest = null;
    }
  }

  private void applyTheme(boolean permanent) {
    // With publisher settings on, only the background is forced to -1 and the theme's text and
    // link colours are not applied. The title colour always comes from the theme. The permanent
    // flag only decides whether a theme_change analytics event is sent.
    ReaderCommonUIConstants.Theme theme = getCurrentTheme();
    if(getDefaultPublisherSettings()) {
      bookSettings.setBackgroundColor(-1);
    } else {
      int bookBgColor = getResources().getColor(theme.bgColorR);
      // With isRmsdklHighlight on, the night theme background is replaced by a fixed colour value.
      if (Constants.isRmsdklHighlight() && bookBgColor == getResources().getColor(R.color.text_theme_night)) {
        bookBgColor = -11447983;
      }
      bookSettings.setBackgroundColor(bookBgColor);
      bookSettings.setTextColor(getResources().getColor(theme.textColorR));
      bookSettings.setLinkColor(getResources().getColor(theme.linkColorR));
    }
    if(permanent)
      CloudAnalytics.logEvent(
          "ePubReader",
          "theme_change",
          AnalyticsParams.of(
              "New Value",
              getResources().getString(theme.labelR)));

    bookSettings.setTitleColor(getResources().getColor(theme.titleColorR));
  }

  static int[] getMarginPreferences() {
    // Returns top, bottom, left and right, each defaulting to the matching entry of the default
    // margin row for this screen size type.
    long profileId = ProfileAdapter.getCurrentProfileId();
    int[][] marginArray = FontConfig.forSizeType(EReaderApp.getSizeType()).getMargins();
    return new int[] {
        Preferences.getInt("marginTop", marginArray[Preferences.MARGIN_DEFAULT_INDEX][0], profileId, null),
        Preferences.getInt("marginBottom", marginArray[Preferences.MARGIN_DEFAULT_INDEX][1], profileId, null),
        Preferences.getInt("marginLeft", marginArray[Preferences.MARGIN_DEFAULT_INDEX][2], profileId, null),
        Preferences.getInt("marginRight", marginArray[Preferences.MARGIN_DEFAULT_INDEX][3], profileId, null)};
  }

  static ReaderCommonUIConstants.Theme getCurrentTheme() {
    // Stored theme ids are one less than the THEME_MAP keys, so stored 0 looks up key 1. A key
    // missing from the map falls back to the default's key.
    int themeId = Preferences.getInt("theme", Preferences.THEME_DEFAULT, ProfileAdapter.getCurrentProfileId(), null);
    themeId = themeId + 1;

    if (!ReaderCommonUIConstants.THEME_MAP.containsKey(themeId)) {
      themeId = Preferences.THEME_DEFAULT + 1;
    }
    return (ReaderCommonUIConstants.Theme) ReaderCommonUIConstants.THEME_MAP.get(themeId);
  }

  void showWordList() {
    Intent intent = new Intent(this, WordListActivity.class);
    intent.putExtra("EXTRA_SEARCH_TERM", searchTerm);
    startActivity(intent);
  }

  void showDefinition() {
    // Passes the current location along with the word and the book's EAN.
    Intent intent = new Intent(this, DefinitionActivity.class);
    intent.putExtra("EXTRA_SEARCH_TERM", searchTerm);
    intent.putExtra("EXTRA_EAN", BookUtils.getEan(bookItem));
    intent.putExtra("EXTRA_CURRENT_POSITION", savedLocation);
    startActivity(intent);
  }

  private void startScroll(MotionEvent event) {
    // Only the first event of a scroll is passed; setting the flag lets the following moves
    // through.
    if (!scrolling) {
      scrolling = true;
      passTouchEvent(event);
    }
  }

  /**
   * Picks the message shown when the book could not be opened
   */
  void setOpenErrorMessage(BookHandle handle) {
    // Starts from the generic message and replaces it only for the negative codes listed below. A
    // null handle or any other code keeps the generic text.
    toastMessage = R.string.bookepage_toast_generic_open_failure;
    if (handle != null) {
      int errorCode = handle.getErrorCode();
      if (errorCode == -222) {
        toastMessage = R.string.bookepage_toast_adept_core_user_not_activated;
      } else if (errorCode == -333) {
        toastMessage = R.string.bookepage_toast_adept_core_wrong_device;
      } else if (errorCode == -444) {
        toastMessage = R.string.bookepage_toast_adept_core_loan_not_on_record;
      } else if (errorCode == -555) {
        toastMessage = R.string.bookepage_toast_adept_core_loan_expired;
      } else if (errorCode == -666) {
        toastMessage = R.string.bookepage_toast_adept_core_passhash_not_found;
      } else if (errorCode == -777) {
        toastMessage = R.string.bookepage_toast_pdf_std_security_password;
      } else if (errorCode == -888) {
        toastMessage = R.string.bookepage_toast_adept_core_no_loan_tokens_found;
      } else if (errorCode == -999) {
        toastMessage = R.string.bookepage_toast_adept_core_no_license;
      }
    }
  }

  void launchFullImgActivity(String path) {
    if (DebugLog.DEBUG) {
      DebugLog.debug("BookPageActivity", "launchFullImgActivity: path=" + path);
    }
    // The file is decoded once to check it is a readable image, and the bitmap is recycled at
    // once. An unreadable file is logged and nothing opens. The spinner shows while the
    // full-screen activity starts.
    if (path != null && new File(path).exists()) {
      Bitmap bitmap = BitmapFactory.decodeFile(path);
      if (bitmap == null) {
        if (DebugLog.WARN) {
          DebugLog.warn("BookPageActivity", "Unable to decode bitmap file " + path);
        }
      } else {
        bitmap.recycle();
        if (DebugLog.DEBUG) {
          DebugLog.debug("BookPageActivity", "About to launch full screen image facility for=" + path);
        }
        findViewById(R.id.bookpage_loading_progressbar).setVisibility(View.VISIBLE);
        Intent intent = new Intent(EReaderApp.appContext, FullScreenImageActivity.class);
        intent.setAction("bn.ereader.intent.action.INTENT_FULL_SCREEN_IMAGE");
        intent.putExtra("bn.ereader.extra_image_filepath", path);
        startActivity(intent);
      }
    }
  }

  private boolean handleMenuItem(int id) {
    // Handles both toolbar clicks and options menu items by id, and returns whether the id was
    // used. Unknown ids return false so onOptionsItemSelected passes them to the superclass.
    boolean handled;
    if (id == R.id.home_menuitem) {
      // Pending annotation changes are synced before leaving for the home screen.
      if (changedAnnotations) {
        syncAnnotations();
      }
      Intent homeIntent = new Intent(this, AppUtils.getHomeActivityClass());
      homeIntent.putExtra("INTENT_KEY_FROM_ACTIVITY", "BookPageActivity");
      startActivity(homeIntent);
      handled = true;
    } else if (id == R.id.bookpage_search_menuitem || id == R.id.search_menuitem) {
      onSearchRequested();
      handled = true;
    } else if (id == R.id.bookpage_fontoptions_menuitem) {
      // Font options: phones use a dialog, tablets with accessibility a popup, and other tablets
      // toggle the bubble in the layout.
      if (!EReaderApp.isTablet) {
        showDialog(R.string.font_options_dialog_title);
      } else if (AppUtils.isAccessibilityEnabled()) {
        createBubblePopup(BubbleType.TEXT);
        showBubblePopup(fontOptionsButton);
        bubblePopup.setOnDismissListener(new TextPopupDismiss(this));
      } else if (fontOptionsBubble.getVisibility() == View.VISIBLE) {
        hideTextSettings();
        showControls();
      } else {
        hideAllPopups();
        if (fontOptionsBubble != null) {
          fontOptionsBubble.setVisibility(View.VISIBLE);
          fontOptionsBubble.bringToFront();
          fontOptionsBubble.requestFocusFromTouch();
          fontOptionsBubble.setContentDescription(getResources()
              .getString(R.string.bookpage_cd_textsettingsdialog));
        }
        if (fontOptionsButton != null) {
          fontOptionsButton.setSelected(true);
        }
        lockControls();
      }
      handled = true;
    } else if (id == R.id.bookpage_allsettings_menuitem) {
      analytics.trackEvent("Click", "Menu", "Settings", 1);
      Analytics.dispatch();
      Intent settingsIntent = new Intent(this, SettingsActivity.class);
      if (bookItem instanceof NewspaperItem) {
        settingsIntent.putExtra("prodtype", "newspaper");
      }
      startActivity(settingsIntent);
      handled = true;
    } else if (id == R.id.bookpage_brightness_menuitem) {
      // Brightness follows the same pattern, except a device without the brightness bubble falls
      // back to the dialog.
      if (AppUtils.isAccessibilityEnabled() && EReaderApp.isTablet) {
        createBubblePopup(BubbleType.BRIGHTNESS);
        showBubblePopup(brightnessButton);
        bubblePopup.setOnDismissListener(new BrightnessPopupDismiss(this));
      } else if (brightnessBubble == null) {
        showDialog(R.string.settings_brightness_txt);
      } else if (brightnessBubble.isShown()) {
        showControls();
        brightnessBubble.setVisibility(View.GONE);
        brightnessButton.setSelected(false);
      } else {
        hideAllPopups();
        lockControls();
        ((BrightnessSettingsView) brightnessBubble.getContentView()).setBrightnessListener(brightnessListener);
        brightnessBubble.bringToFront();
        brightnessBubble.setVisibility(View.VISIBLE);
        brightnessButton.setSelected(true);
      }
      handled = true;
    } else if (id == R.id.bookpage_toc_menuitem) {
      analytics.trackEvent("Click", "Menu", "Book Contents", 1);
      Analytics.dispatch();
      // With accessibility on, devices without a contents bubble toggle a ContentsDialog,
      // refreshing its tabs when it is shown again, and tablets use a popup. Otherwise
      // toggleContents handles it.
      if (AppUtils.isAccessibilityEnabled()) {
        if (contentsBubble == null) {
          if (contentsDialog == null) {
            contentsDialog = new ContentsDialog(this, bookItem);
            contentsDialog.show();
          } else if (contentsDialog.isShowing()) {
            contentsDialog.dismiss();
          } else {
            BookContentsView contentsView = (BookContentsView) contentsDialog.getContentsView();
            if (contentsView != null) {
              contentsView.refreshTabContent();
            }
            contentsDialog.show();
          }
        } else {
          createBubblePopup(BubbleType.CONTENT);
          showBubblePopup(contentsButton);
          bubblePopup.setOnDismissListener(new ContentsPopupDismiss(this));
        }
      } else {
        toggleContents();
      }
      handled = true;
    } else if (id == R.id.bookpage_details_menuitem) {
      analytics.trackEvent("Click", "Menu", "Book Details", 1);
      Analytics.dispatch();
      AppAnalytics.showBookDetails(bookItem, this, "BookPageActivity");
      handled = true;
    } else if (id == R.id.dictionary_settings || id == R.id.choose_btn) {
      Intent dictionariesIntent = new Intent(this, DictionaryListActivity.class);
      dictionariesIntent.putExtra("EXTRA_FROM_READER", true);
      startActivity(dictionariesIntent);
      // This branch starts the dictionary list but returns false, so on the options menu path the
      // item also goes to the superclass.
      handled = false;
    } else if (id == R.id.bookpage_start_pt) {
      DebugLog.info("------------->", "Start/stop PT is triggered!");
      DebugLog.info("------------->", "Current position: " + currentPosition);
      if (bookView != null && bookView.getBookHandle() != null && bookView.getBookHandle().getDocument() != null) {
        DebugLog.info("------------->", "Total pages count: " + bookView.getBookHandle().getDocument().getPageCount());
      }
      DebugLog.info("------------->", "Is test on: " + pageTurnerRunning);
      // A new pool is created for each start because the previous one was shut down.
      // PageTurnerTask runs at once and then every 3000 ms until the item is pressed again or
      // onDestroy runs.
      if (!pageTurnerRunning) {
        pageTurnerRunning = true;
        pageTurnerExecutor = Executors.newScheduledThreadPool(1);
        pageTurnerExecutor.scheduleAtFixedRate(new PageTurnerTask(this), 0L, 3000L, TimeUnit.MILLISECONDS);
      } else {
        pageTurnerRunning = false;
        pageTurnerExecutor.shutdown();
        DebugLog.info("------------->", "Page turner is stopped.");
      }
      return true;
    } else {
      handled = false;
    }
    return handled;
  }

  /**
   * Shows the dictionary popup for the selected word
   */
  void showDefinitionPopup(String word) {
    // Opens a 200 dp dictionary popup as wide as the page layout, below the selection by default.
    // If it would pass the bottom of the page it goes above instead, and if there is not 200 dp
    // above either, nothing is shown. Depending on the default dictionary's state, the popup then
    // looks the word up, shows download progress, or offers a download.
    if (DebugLog.VERBOSE) {
      DebugLog.verbose("BookPageActivity", "Searching dictionary: " + word);
    }
    View contentView = ((LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE))
        .inflate(R.layout.definition_brief, null);
    View pageLayout = findViewById(R.id.bookpage_book_layout);
    dismissDefinitionPopup();
    int popupHeight = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 200.0F, getResources().getDisplayMetrics());
    int tipHeight = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10.0F, getResources().getDisplayMetrics());
    int gravity;
    if (definitionPopup != null
        && definitionPopup.anchorY + definitionPopup.anchorView.getMeasuredHeight() + popupHeight > pageLayout.getBottom()) {
      // No room below the selection, show it above if it fits
      if (definitionPopup.anchorY < popupHeight) {
        // Neither below nor above fits, so the word is not looked up and the inflated view is
        // dropped.
        return;
      }
      gravity = Gravity.TOP;
    } else {
      gravity = Gravity.BOTTOM;
    }
    View container = contentView.findViewById(R.id.definition_container);
    LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) container.getLayoutParams();
    // A negative margin of one tip height is applied on the top with TOP gravity and on the bottom
    // with BOTTOM gravity.
    layoutParams.setMargins(0, gravity == Gravity.TOP ? -tipHeight : 0, 0, gravity == Gravity.BOTTOM ? -tipHeight : 0);
    container.setLayoutParams(layoutParams);
    popupWindow = new PopupWindow(contentView, pageLayout.getWidth(), popupHeight, true);
    popupWindow.setBackgroundDrawable(new BitmapDrawable(getResources()));
    int offsetY;
    if (gravity == Gravity.TOP) {
      int height = getWindow().getDecorView().getHeight();
      // For a popup above, offsetY is the decor height minus the page layout height when the
      // window is taller, and the layout's own top otherwise.
      offsetY = height > pageLayout.getHeight() ? height - pageLayout.getHeight() : pageLayout.getTop();
    } else {
      offsetY = 0;
    }
    popupWindow.showAtLocation(pageLayout, gravity, gravity == Gravity.BOTTOM ? 0 : pageLayout.getLeft(), offsetY);
    popupWindow.setOnDismissListener(new DefinitionPopupDismiss(this));

    // Let touches outside the popup reach the page
    FrameLayout parent = (FrameLayout) contentView.getParent();
    // The popup's parent window exists only after showAtLocation, so FLAG_NOT_TOUCH_MODAL is added
    // afterwards through updateViewLayout.
    WindowManager.LayoutParams windowParams = (WindowManager.LayoutParams) parent.getLayoutParams();
    windowParams.flags |= WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL;
    ((WindowManager) getSystemService(WINDOW_SERVICE)).updateViewLayout(parent, windowParams);

    Button chooseButton = (Button) contentView.findViewById(R.id.choose_btn);
    setupMenuItem(contentView.findViewById(R.id.dictionary_settings));
    setupMenuItem(chooseButton);
    WebView webView = (WebView) contentView.findViewById(R.id.web_view);
    webView.setBackgroundColor(0);
    Button downloadButton = (Button) contentView.findViewById(R.id.download_btn);
    Button cancelButton = (Button) contentView.findViewById(R.id.cancel_download_btn);
    dictionaryViewAnimator = (ViewAnimator) contentView.findViewById(R.id.view_animator);
    dictionaryTitle = (TextView) contentView.findViewById(R.id.dictionary_title);
    downloadButton.setTypeface(EReaderApp.defaultTypeface);
    chooseButton.setTypeface(EReaderApp.defaultTypeface);
    dictionaryTitle.setTypeface(EReaderApp.defaultTypeface);
    searchTerm = word;
    DictionaryItem dictItem = DictionaryStore.getDefaultDictionary(this);
    if (dictItem != null) {
      // The version checked depends on the status: status 1 checks the installed version code, and
      // other statuses check the current one. A missing installed version code triggers
      // DictionaryStore.update before the lookup.
      if (DictionaryFiles.isInstalled(dictItem.getEan(),
          dictItem.getStatus() == 1 ? dictItem.getInstalledVersionCode() : dictItem.getVersionCode())) {
        if (dictItem.getInstalledVersionCode() == null) {
          DictionaryStore.update(dictItem, getContentResolver(), true, true);
        }
        lookupWord(word, webView, dictItem);
      } else if (AppUtils.getDownloadId(dictItem.getEan()) >= 0) {
        AppUtils.showChild(dictionaryViewAnimator, R.id.downloading_container);
        showDictionaryDownload(contentView, dictItem, word);
      } else {
        // Otherwise the popup names the default dictionary and wires the download and cancel
        // buttons for it.
        TextView noDictionaryText = (TextView) contentView.findViewById(R.id.no_dictionary_text);
        if (noDictionaryText != null) {
          noDictionaryText.setTypeface(EReaderApp.defaultTypeface);
          noDictionaryText.setText(getString(R.string.dictionary_no_dictionary_download_suggestion,
              dictItem.getTitle()));
        }
        downloadButton.setOnClickListener(new DownloadDictionaryClick(this, contentView, dictItem, word));
        cancelButton.setOnClickListener(new CancelDownloadClick(this, dictItem));
      }
    }
  }

  private void applyFontFace(boolean permanent) {
    // The FontFace index selects from the font file array. An index past the end keeps the current
    // font file and sends no event.
    int fontFaceDefaultIndex = FontFace.getIndex();
    String[] fontFileName = getResources().getStringArray(R.array.fontface_filename_array);

    if (fontFaceDefaultIndex < fontFileName.length) {
      bookSettings.setFontFile(fontFileName[fontFaceDefaultIndex]);
      if(permanent) {
        CloudAnalytics.logEvent(
            "ePubReader",
            "font_type_change",
            AnalyticsParams.of(
                    "New Value",
                    fontFileName[fontFaceDefaultIndex]));
      }
    }

  }

  private void startFind(String searchQueryFndOn) {
    // Search in the search dialog if there is one
    if (searchView != null && searchView.findViewById(R.id.bookpage_search_tab_layout) != null) {
      // With the tabbed search view, the query is typed into its field, the dialog is shown and an
      // Enter key down is sent to start the search. If that key is handled, a SearchFocusRunnable
      // is posted 100 ms later.
      EditText search = (EditText) searchView.findViewById(R.id.txt_search);
      search.setText(searchQueryFndOn);

      showDialog(R.id.bookpage_search_tab_layout);
      boolean handled = search.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
      if (handled) {
        Handler handler = new Handler();
        handler.postDelayed(new SearchFocusRunnable(this, search), 100);

      }
    }
    else {
      // Old Search
      fillBookPositions();
      // Without the tabbed view, a FindResultsActivity is launched and searchPending is set, so
      // the lifecycle callbacks treat this as a search in progress.
      if (DebugLog.VERBOSE) {
        DebugLog.verbose("BookPageActivity", "Old Search (2) for " + searchQueryFndOn);
      }
      Intent findBooksIntent = new Intent(BookPageActivity.this, FindResultsActivity.class);
      findBooksIntent.putExtra("startPosition", startPosition);
      findBooksIntent.putExtra("endPosition", endPosition);

      findBooksIntent.putExtra("bookTitle", bookItem.getTitle());
      findBooksIntent.putExtra("bookPath", bookItem.getFile().getAbsolutePath());

      findBooksIntent.putExtra(SearchManager.QUERY, searchQueryFndOn);
      findBooksIntent.putExtra("ean", searchSession.getEan());
      startActivity(findBooksIntent);
      searchPending = true;
    }
  }

  private   void applyFontSize(boolean permanent) {
    // The stored size goes to bookSettings, while the display size is looked up by the matching
    // index. When that index is beyond the display array, the default index is used instead.
    double val = getFontSizePreference();
    bookSettings.setFontSize(val);
    int defaultIndex = getDefaultFontSizeIndex();
    double[] fontSizeArray = FontConfig.forSizeType(EReaderApp.getSizeType()).getDisplayFontSizes();
    if(defaultIndex < fontSizeArray.length){
      bookSettings.setDisplayFontSize(fontSizeArray[defaultIndex]);
    }else{
      bookSettings.setDisplayFontSize(fontSizeArray[Preferences.FONT_SIZE_DEFAULT_INDEX]);
    }
    if(permanent)
      CloudAnalytics.logEvent("ePubReader", "font_size_change", AnalyticsParams
          .of("New Value", Double.valueOf(val)));
  }

  final void setBackVisible(boolean visible) {
    // Buttons are updated only on a real change, which avoids layout requests on every page turn.
    if (backVisible != visible) {
      backVisible = visible;
      updateNavigationButtons();
    } else {
      backVisible = visible;
    }
  }

  void startWordListSearch(String query) {
    // On tablets the list is started for a result with request code 555, and onActivityResult
    // turns the returned query into startFind.
    fillBookPositions();
    Intent intent = new Intent(this, WordListActivity.class);
    intent.putExtra("startPosition", startPosition);
    intent.putExtra("endPosition", endPosition);
    intent.putExtra("bookTitle", bookItem.getTitle());
    intent.putExtra("bookPath", bookItem.getFile().getAbsolutePath());
    intent.putExtra("query", query);
    intent.putExtra("ean", searchSession.getEan());
    if (EReaderApp.isTablet) {
      startActivityForResult(intent, 555, null);
    } else {
      startActivity(intent);
    }
  }

  final void loadAnnotations() {
    do {
      // Merges calls through the static pendingAnnotationUpdates counter. Only the call that
      // raises it to 1 reads the store and sends annotations to the BookView; calls arriving
      // during that work only raise the counter and skip. If the counter is still above zero
      // afterwards, it is reset and the loop runs once more to pick up those changes. Example: A
      // raises it to 1 and starts; B raises it to 2 and skips; A drops it to 1, resets it to 0 and
      // repeats.
      pendingAnnotationUpdates++;

      if (DebugLog.VERBOSE) {
        DebugLog.verbose("BookPageActivity", "pending annotationupdates = "
            + pendingAnnotationUpdates);
      }

      // Only update if first pending request since
      // the final loadAnnotations() will get all
      // outstanding changes.
      if ((pendingAnnotationUpdates == 1)
          && (bookView != null)) {

        // Annotations and bookmarks of this book
        List annotationRecords = AnnotationStore
            .getAnnotations(this.bookItem.getEan(), getContentResolver());

        // If annnotations found
        if (annotationRecords != null) {

          //Builds annotations objects for the renderer
          ArrayList results = new ArrayList();
          final int size = annotationRecords.size();
          for (int i = 0; i < size; i++) {
            AnnotationRecord record = (AnnotationRecord) annotationRecords
                .get(i);

            // Hidden records are left out of the list sent to the view.
            if (record.isVisible()) {

              SearchRequest request = null;
              // Records without text become type 1 requests over start and end, and those with
              // text become type 0 requests carrying it. Both keep the record's page.
              if (TextUtils.isEmpty(record.getText())) {
                request = new SearchRequest(
                    1,
                    record.getStart(),
                    record.getEnd());
                request.setPage(record.getPage());
              } else {
                request = new SearchRequest(
                    0,
                    record.getStart(),
                    record.getEnd(),
                    record.getText());
                request.setPage(record.getPage());
              }
              results.add(request);
            }
          }
          this.bookView.setAnnotations(results);
        }

        pendingAnnotationUpdates--;

        // Another call came in meanwhile. The counter is zeroed and the loop repeats, so its own
        // increment makes this pass count as the first again.
        if (pendingAnnotationUpdates > 0) {
          pendingAnnotationUpdates = 0;
          continue;
        }

      } else {

        if (DebugLog.VERBOSE) {
          DebugLog.verbose("BookPageActivity", "skip loadAnnotations = "
              + pendingAnnotationUpdates);
        }
      }
      break;
    } while (true);
  }

  private void lockControls() {
    // Stops the controls from auto-hiding or being toggled, and moves the switcher to the seek
    // layout child if it is not already there.
    viewsLocked = true;
    cancelHideTimer();

    if (viewSwitcher.getCurrentView().getId() != R.id.bookpage_seek_layout) {
      viewSwitcher.showNext();
    }
  }

  public final void openChapter(int chapter) {

    // Closes the contents view first through toggleContents, then opens the chosen chapter with no
    // location and method TOC.
    toggleContents();

    // User picked the chapter from the contents
    chapterToOpen = chapter;
    locationToOpen = null;
    openMethod = "TOC";
    openBook();
    updateNavigationButtons();
  }

  public final void showFindResult(FindResult result) {
    if (bookView != null) {
      bookView.showAnnotation(result.getAnnotation());
    }
  }

  @Override
  public final void onEpubDownloaded(String id, int type, String display, String ean, boolean hasDefaultDictionary, boolean hasOtherDictionary) {
    // Shows a message only for type 1 downloads when neither a default nor any other dictionary
    // exists.
    if ((type == 1) && (!hasDefaultDictionary) && (!hasOtherDictionary))  {
      AppUtils.showMessage(this, AppUtils.formatDownloadMessage(display, ean));
    }
  }

  @Override
  public final void updateReadingPosition(String ean, String location) {
    if(DebugLog.VERBOSE){
      DebugLog.verbose("BookPageActivity", "Thread Id updateReadingPosition " + Thread.currentThread().getId());
    }

    // The runnable that applies the new location runs directly on the calling thread, and only
    // when the launching intent set showFurthestRead. Otherwise the update is ignored.
    Runnable runnable = new ReadingPositionRunnable(this, location, ean);

    boolean showFurthestRead = false;
    Intent intent = getIntent();
    if ( ( intent != null) && ( intent.getExtras() != null)) {
      showFurthestRead = intent.getExtras().getBoolean( "showFurthestRead", false);
    }
    if (showFurthestRead) {
      runnable.run();
    }
  }

  public final AccessibilityHelper2 getAccessibilityHelper() {
    // Created lazily, with its callback pointing back to this activity. onCreate creates it early
    // when accessibility is on.
    if (accessibilityHelper == null) {
      accessibilityHelper = new AccessibilityHelper2().setCallback(new AccessibilityCallback(this));
    }
    return accessibilityHelper;
  }

  public final void hideFindResult(FindResult result) {
    if (bookView != null) {
      bookView.hideAnnotation(result.getAnnotation());
    }
  }

  public final void openLocation(String location, String method) {
    // User picked a bookmark or note from the list
    toggleContents();

    // Same flow as openChapter but for a saved location. The chapter is -1 so openBook uses
    // locationToOpen.
    chapterToOpen = -1;
    locationToOpen = location;
    openMethod = method;
    openBook();
    updateNavigationButtons();
  }

  final void clearBookCache() {
    // Expects the BookView's render source to be a BookCache. BookViewEvents is reset after the
    // cache is cleared.
    BookCache bookCache = (BookCache) bookView.getRenderSource();
    bookCache.clear();

    bookViewEvents.reset();
  }

  public final void openSearchLocation(String loc) {
    // Used when a search result is chosen. Unlike openChapter and openLocation, it does not close
    // the contents view.
    chapterToOpen = -1;
    locationToOpen = loc;
    openMethod = "Search";
    openBook();
  }

  @Override
  public boolean dispatchPopulateAccessibilityEvent(AccessibilityEvent event) {
    if(DebugLog.VERBOSE) {
      DebugLog.verbose("BookPageActivity", "dispatchPopulateAccessibilityEvent called");
    }
    // Replaces any text the framework added with the single page-open announcement and reports the
    // event as filled in.
    event.getText().clear();
    event.getText().add(getResources().getString(R.string.book_cd_page_open));
    return true;
  }

  @Override
  public Context getContext() {
    return this;
  }

  @Override
  public String getDefaultFontFamily() {
    // The FontFace index selects the typeface and must lie within the list PageLocatorFactory
    // returns.
    int index = FontFace.getIndex();
    ArrayList<TypefaceInfo> typefaceInfos = PageLocatorFactory.getInstance(getContext()).getTypefaces();
    return typefaceInfos.get(index).name;
  }

  @Override
  public int getDefaultFontSizeIndex() {
    // Maps the stored size back to its index in this screen size's font sizes, passing the default
    // index for AppUtils to fall back on.
    double[] fontSizeArray = FontConfig.forSizeType(EReaderApp.getSizeType()).getFontSizes();
    double fontSize = Preferences
        .getDouble(
            "fontSize",
            fontSizeArray[Preferences.FONT_SIZE_DEFAULT_INDEX],
            ProfileAdapter.getCurrentProfileId(),
            null);
    return AppUtils.findFontSizeIndex(
        fontSizeArray,
        fontSize,
        Preferences.FONT_SIZE_DEFAULT_INDEX);
  }

  @Override
  public boolean getDefaultJustification() {
    return Preferences.getBoolean(
        "justified",
        Preferences.JUSTIFIED_DEFAULT,
        ProfileAdapter.getCurrentProfileId(),
        null);
  }

  @Override
  public int getDefaultLineSpacingIndex() {
    // Same mapping for line spacing: the stored spacing value is turned back into an index with
    // the default index as fallback.
    int[] lineSpacingArray = FontConfig.forSizeType(EReaderApp.getSizeType()).getLineSpacings();
    int lineSpacing = Preferences
        .getInt(
            "lineSpacing",
            lineSpacingArray[Preferences.LINE_SPACING_DEFAULT_INDEX],
            ProfileAdapter.getCurrentProfileId(),
            null);
    return AppUtils.findLineSpacingIndex(
        lineSpacingArray,
        lineSpacing,
        Preferences.LINE_SPACING_DEFAULT_INDEX);
  }

  @Override
  public int getDefaultMarginIndex() {
    // Reads the four stored margins, defaulting to the default row, and asks AppUtils for the row
    // index that matches them.
    long profileId = ProfileAdapter.getCurrentProfileId();
    int[][] marginArray = FontConfig.forSizeType(EReaderApp.getSizeType()).getMargins();
    return AppUtils.findMarginIndex(
        marginArray,
        new int[] {
            Preferences.getInt("marginTop", marginArray[Preferences.MARGIN_DEFAULT_INDEX][0], profileId, null),
            Preferences.getInt("marginBottom", marginArray[Preferences.MARGIN_DEFAULT_INDEX][1], profileId, null),
            Preferences.getInt("marginLeft", marginArray[Preferences.MARGIN_DEFAULT_INDEX][2], profileId, null),
            Preferences.getInt("marginRight", marginArray[Preferences.MARGIN_DEFAULT_INDEX][3], profileId, null)},
        Preferences.MARGIN_DEFAULT_INDEX);
  }

  @Override
  public Boolean getDefaultPublisherSettings() {
    // Newspapers always use publisher settings, whatever the stored preference says.
    return bookItem instanceof NewspaperItem
        || Preferences.getBoolean(
            "publisherSettingsKey",
            false,
            ProfileAdapter.getCurrentProfileId(),
            null);
  }

  @Override
  public int getDefaultTheme() {
    // Returns the stored theme plus one, the same offset used by getCurrentTheme and
    // setBackgroundTheme.
    return Preferences.getInt(
        "theme",
        Preferences.THEME_DEFAULT,
        ProfileAdapter.getCurrentProfileId(),
        null) + 1;
  }

  public final BookView getBookView() {
    return bookView;
  }

  @Override
  protected void onActivityResult(final int requestCode, int resultCode, Intent data) {
    // Only the tablet word-list result with code 555 is handled; its query starts an in-book find.
    if (requestCode == 555 && resultCode == RESULT_OK) {
      String query = data.getStringExtra(SearchManager.QUERY);
      startFind(query);
    }
  }

  @Override
  public void onClick(View view) {
    handleMenuItem(view.getId());
  }

  @Override
  public void onConfigurationChanged(Configuration newConfig) {
    super.onConfigurationChanged(newConfig);

    if (DebugLog.VERBOSE) {
      DebugLog.verbose("BookPageActivity", "onConfigurationChanged(): oldOrientation=" + orientation
          + ", newOrientaion=" + newConfig.orientation);
    }
    // Relayout happens only when Preferences.needToRotatePage says the change matters. Then the
    // BookView is laid out again, the canvas is invalidated, the view returns to savedLocation and
    // a frame is requested.
    if (Preferences.needToRotatePage(orientation, newConfig.orientation)) {
      orientation = newConfig.orientation;
      if (DebugLog.VERBOSE) {
        DebugLog.verbose("BookPageActivity", "onConfigurationChanged(): about to rotate to newOrientaion=" + orientation);
      }
      findViewById(R.id.bookpage_loading_progressbar).setVisibility(View.VISIBLE);
      rotating = true;
      if (bookView != null) {
        bookView.relayout();
      }
      if(bookCanvas != null) {
        bookCanvas.invalidate();
        bookCanvas.requestLayout();
        if (savedLocation != null && bookView != null) {
          bookView.gotoLocation(savedLocation);
        }
        bookCanvas.requestRender();
        bookViewEvents.onOrientationChanged();
        dismissDefinitionPopup();
      }
    }
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // A book passed in the intent must be entitled for the current profile and suitable under
    // parental control, or the activity shows a toast and finishes. Each check passes
    // automatically when its feature flag is off.
    firstLoad = true;

    handler = new Handler();

    Bundle extras = this.getIntent().getExtras();

    if (extras != null) {
      this.bookItem = (Book) extras.getSerializable("eReaderItem");

      if (this.bookItem != null) {
        boolean isEntitled = !AppFlags.isProfilesEnabled() || (AppFlags.isProfilesEnabled() && EntitlementChecker.isEntitled(ProfileAdapter.getCurrentProfileId(), bookItem.getEan()));
        boolean isAppropriate = !AppFlags.isParentalControlEnabled() || (AppFlags.isParentalControlEnabled() && BookUtils.isAppropriate(bookItem, null));
        if(!isEntitled) {
          Toast.makeText(this, EReaderApp.appContext.getString(R.string.profile_not_entitled_to_read), Toast.LENGTH_SHORT).show();
        } else if (!isAppropriate) {
          Toast.makeText(this, EReaderApp.appContext.getString(R.string.switch_to_parent_open_adult_title), Toast.LENGTH_SHORT).show();
        }

        if (!isEntitled || !isAppropriate) {
          finish();
          return;
        }
      }
    }

    largeScreen = AppUtils.isLargeScreen();
    analytics = Analytics.getInstance();
    getApplication();
    Analytics.start();
    // Cleared so onResume does not reopen at a position from an earlier book.
    savedLocation = null;

    // Receivers and the observer are only built here; onResume registers them.
    readingFilter = new IntentFilter("com.bn.ereader.intent.action.do.get.readposition.done");
    readingPositionReceiver = new ReadingPositionReceiver();
    readingPositionReceiver.setListener(this);

    contentObserver = new PageContentObserver(this, new Handler());
    if (AppUtils.isAccessibilityEnabled()) {
      this.getAccessibilityHelper();
    }

    epubDownloadedFilter = new IntentFilter("bn.ereader.intent.action.INTENT_EPUB_DOWNLOADED_BROADCAST");
    epubDownloadedReceiver = new EpubDownloadedReceiver();
    epubDownloadedReceiver.setListener(this);
  }

  @Override
  protected Dialog onCreateDialog(int id) {
    final Dialog dialog;

    // Dialog ids reuse string and view resource ids. The search dialog is also kept in a field,
    // which hideAllPopups uses to hide it.
    if (id == R.string.settings_brightness_txt) {
      dialog = new BrightnessDialog(BookPageActivity.this, brightnessListener);
      dialog.setOnDismissListener(new BrightnessDialogDismiss(this));

    } else if (id == R.string.font_options_dialog_title) {
       FontOptionsDialog fontoptionsDialog = new FontOptionsDialog(this, settingsListener, fontSizeListener, bookItem);
       dialog= fontoptionsDialog;

    } else if (id == R.string.settings_orientation_text) {
      dialog = OrientationDialog.create(BookPageActivity.this);
      dialog.setOnDismissListener(new OrientationDismiss(this));

    } else if (id == R.string.bookpage_addnote_dialog) {
      // The add-note dialog uses the note view inflated in onStart and keeps the soft input mode
      // set last.
      addNoteDialog = new Dialog(this, android.R.style.Theme_Translucent_NoTitleBar);
      addNoteDialog.setContentView(addNoteView);
      addNoteDialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
      addNoteDialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
      addNoteDialog.setCanceledOnTouchOutside(true);
      addNoteDialog.setOnDismissListener(new NoteDismiss(this));
      dialog = addNoteDialog;

    } else if (id == R.id.bookpage_search_tab_layout) {
      searchDialog = new SearchTabDialog(this, this);
      searchDialog.setOnCancelListener(new SearchCancel(this));
      searchDialog.setContentView(searchView);
      searchDialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
      searchDialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
      dialog = searchDialog;

    } else if (id == R.string.bookpage_search_dialog) {
      if (DebugLog.WARN) {
        DebugLog.warn("BookPageActivity", "old(1) bookpage_search_dialog is NOT implemented!");
      }
      dialog = super.onCreateDialog(id);

    } else {
      dialog = super.onCreateDialog(id);
    }

    return dialog;
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    // Phones only. Tablets use the on-screen toolbar, and onPrepareOptionsMenu toggles the
    // controls there.
    if (!EReaderApp.isTablet) {
      MenuInflater menuInflater = getMenuInflater();
      menuInflater.inflate(R.menu.bookpage_menu, menu);

    }
    return super.onCreateOptionsMenu(menu);
  }

  @Override
  protected void onDestroy() {
    // Stops analytics if it was started, cancels the hide timer and shuts the page turner down.
    // The static flag is cleared so a new instance starts with the turner off.
    if (this.analytics != null) {
      Analytics.stop();
    }

    cancelHideTimer();

    if (pageTurnerExecutor != null) {
      pageTurnerExecutor.shutdown();
    }
    pageTurnerRunning = false;

    super.onDestroy();
  }

  @Override
  public boolean onDown(MotionEvent event) {
    // Returning true lets the gesture detector go on to report scrolls and taps.
    return true;
  }

  @Override
  public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
      float velocityY) {
    // Nothing - no fling actions for Book View
    return false;
  }

  @Override
  public void onLongPress(MotionEvent e) {

  }

  @Override
  public void onLowMemory() {
    super.onLowMemory();
    if (DebugLog.WARN) {
      DebugLog.warn("BookPageActivity", "onLowMemory()");
    }

  }

  @Override
  protected void onNewIntent(Intent intent) {
    super.onNewIntent(intent);
    if (DebugLog.VERBOSE) {
      DebugLog.verbose("BookPageActivity", "onNewIntent: " + intent.getAction() + "; data=" + intent.getDataString());
    }
    // The new intent is stored for loadBookFromIntent in onResume, and the saved location is
    // dropped so the new request decides where to open.
    savedLocation = null;
    setIntent(intent);
    firstLoad = true;
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    boolean result = false;

    int id = item.getItemId();
    if (handleMenuItem(id)) {
      result = true;
    } else {
      result = super.onOptionsItemSelected(item);
    }

    return result;
  }

  @Override
  public void onPause() {
    super.onPause();
    if (DebugLog.VERBOSE) {
      DebugLog.verbose("BookPageActivity", "Pause Book");
    }
    // Pauses the GL canvas, releases the BookView when a search is pending, and unregisters
    // receivers and the observer. It then either saves the location and syncs, or after a failed
    // open shows the error toast. Finally it shows the controls and logs a product_closed event.
    if (bookCanvas != null) {
      bookCanvas.onPause();
      paused = true;
    }

    if (searchPending) {
      /*
       * We are starting a search activity so remove any
       * Bookviews to conserve memory.
       */
      this.releaseBookView();
    }

    if(contentsBubble != null) {
      ((BookContentsView) contentsBubble.getContentView()).stopSetTOCTask();
    }
    // Wrapped because unregistering a receiver that was never registered, as after a failed open,
    // makes unregisterReceiver throw.
    try {
      unregisterReceiver(epubDownloadedReceiver);
    } catch (Exception e) {
    }
    try {
      unregisterReceiver(readingPositionReceiver);
    } catch (Exception e) {
    }
    ReaderState.reset();

    this.getContentResolver().unregisterContentObserver(this.contentObserver);

    if (saveOnPause) {
      try {
        if (DebugLog.VERBOSE) {
          DebugLog.verbose("BookPageActivity", "saveLatestLocation: " + (savedLocation == null ? "null" : savedLocation));
        }

        // The position is saved through both stores only when a location is known.
        if (savedLocation != null) {
          ReadingPositionRecord rpRecord = new ReadingPositionRecord(bookItem.getEan(), savedLocation);
          ReadingPositionStore.savePosition(this, rpRecord);
          saveLocalLatestLocation();
        }
      } catch (Exception e) {
        DebugLog.error("BookPageActivity", "********* Runtime Error while saveLatestLocation(). " + e.getStackTrace());
      }

      if (changedAnnotations) {
        this.syncAnnotations();
      }

      this.sendStickyBroadcast(new Intent("ACTION_SCROLL_UP_LIBRARY"));

    } else {

      if (toastMessage != 0) {
        Toast.makeText(this, toastMessage, Toast.LENGTH_LONG).show();
      }
    }

    View buyView = findViewById(R.id.reader_buy_text);
    if (buyView != null) {
      buyView.setVisibility(View.GONE);
    }

    dismissDefinitionPopup();

    if (definitionPopup != null) {
      definitionPopup.hide();
    }
    if (AppUtils.isAccessibilityEnabled() && playPauseBox != null) {
      if (playPauseBox.isChecked()) {
        playPauseBox.setChecked(false);
      }
    }
    // Leaves the controls shown with a new auto-hide timer.
    showControls();

    CloudAnalytics.logEvent(
        "ePubReader",
        "product_closed",
        AnalyticsParams.of(
            "EAN",
            BookUtils.getEan(bookItem),
            "current_position",
            savedLocation,
            "doc_type",
            "ePub",
            "font_size",
            Double.valueOf(getFontSizePreference()),
            "font_type",
            bookSettings.getFontFile(),
            "margin",
            Arrays.toString(getMarginPreferences()),
            "line_spacing",
            Integer.valueOf(getLineSpacingPreference()),
            "justification",
            Boolean.valueOf(getDefaultJustification()),
            "theme",
            getResources().getString(getCurrentTheme().labelR),
            "orientation",
            Integer.valueOf(orientation)));

    // Removes this book's EAN from the problematicGuids JSON when b.a.a.c.d.d returns true for it,
    // matching the entry added in onResume. Stored JSON that cannot be parsed is logged and left
    // as it is.
    if(bookItem != null && b.a.a.c.d.d(bookItem.getEan())) {
      final String KEY = "problematicGuids";
      String problematicGuidsString = Preferences.getString(KEY, "{}");
      try {
        JSONObject problematicGuids = new JSONObject(problematicGuidsString);
        problematicGuids.remove(bookItem.getEan());
        Preferences.put(KEY, problematicGuids.toString());
      } catch (JSONException e) {
        DebugLog.error("BookPageActivity", "Could not parse problematic GUIDs JSON: " + problematicGuidsString);
      }
    }
  }

  @Override
  public boolean onPrepareOptionsMenu(Menu menu) {
    boolean flag;

    // On phones the page-turner item is visible only with verbose logging. On tablets the menu key
    // toggles the controls, and returning false keeps the menu from showing.
    if (!EReaderApp.isTablet) {
      boolean handled = super.onPrepareOptionsMenu(menu);

      if (menu != null) {
        // Show the page turner item only with verbose logging
        MenuItem startPTItem = menu.findItem(R.id.bookpage_start_pt);

        if (startPTItem != null) {
          startPTItem.setVisible(DebugLog.VERBOSE);
        }
      }

      flag = handled;
    } else {
      // On tablets the menu key toggles the controls
      toggleControls();
      flag = false;
    }

    return flag;
  }

  @Override
  protected void onRestart() {
    if (DebugLog.VERBOSE) {
      DebugLog.verbose("BookPageActivity", "Restart Book");
    }
    // Marks a restart so onResume skips a second load. The intent is reloaded here unless a search
    // screen is returning.
    restarting = true;
    // dont stop search request
    if (!searchPending) {
      saveOnPause = loadBookFromIntent();
    }
    super.onRestart();
  }

  @Override
  public void onResume() {
    // Resumes rendering, reads the full-screen setting again, and loads the book unless this is a
    // plain restart already handled in onRestart. With nothing to open it finishes. Otherwise it
    // registers listeners and either forwards a system search intent to FindResultsActivity or
    // opens the book.
    super.onResume();
    if (DebugLog.VERBOSE) {
      DebugLog.verbose("BookPageActivity", "Resume Book: " + (savedLocation == null ? "null" : savedLocation) + "; isRestarting=" + restarting);
    }

    if (bookCanvas != null) {
      bookCanvas.onResume();
    }

    /*
     * We need to obtain the fullScreenMode setting every time onResume
     * is called so that if the value of the setting has changed we can
     * update the UI
     */
    fullScreenMode = Preferences.getFullScreenMode();

    // Read on every resume so a change made in settings takes effect on return.
    AppUtils.setFullScreen(this, fullScreenMode);
    changedAnnotations = false;

    // check if we started a new search
    if (!restarting || searchPending) {
      // A returning search reloads the intent here, because onRestart skipped it.
      saveOnPause = loadBookFromIntent();
    }

    // We have nothing to do so exit
    if (!saveOnPause) {
      restarting = false;
      paused = false;
      finish();

    } else {
      // Register content observers
      getContentResolver().registerContentObserver(
          AnnotationsProvider.annotationsUri,
          true,
          this.contentObserver);
      registerReceiver(readingPositionReceiver, readingFilter);
      registerReceiver(epubDownloadedReceiver, epubDownloadedFilter);
      // Adds this book's EAN to problematicGuids while the book is open, when b.a.a.c.d.d returns
      // true for it; onPause removes it again.
      if(bookItem != null && b.a.a.c.d.d(bookItem.getEan())) {
        final String KEY = "problematicGuids";
        String problematicGuidsString = Preferences.getString(KEY, "{}");
        try {
          JSONObject problematicGuids = new JSONObject(problematicGuidsString);
          problematicGuids.put(bookItem.getEan(), true);
          Preferences.put(KEY, problematicGuids.toString());
        } catch (JSONException e) {
          DebugLog.error("BookPageActivity", "Could not parse problematic GUIDs JSON: " + problematicGuidsString);
        }
      }

      Intent intent = getIntent();
      // A system search intent goes to FindResultsActivity, using the bounds in
      // SearchManager.APP_DATA when present (onSearchRequested puts them there) or the book's own.
      // The book is not opened in that case.
      if (intent != null && Intent.ACTION_SEARCH.equals(intent.getAction())) {
        final Bundle startBundle = intent.getBundleExtra(SearchManager.APP_DATA);
        String query = intent.getStringExtra(SearchManager.QUERY);

        Intent findBooksIntent = new Intent(BookPageActivity.this, FindResultsActivity.class);

        if (DebugLog.VERBOSE) {
          DebugLog.verbose("BookPageActivity", "Old Phone Search for " + query);
        }
        // Old Search
        fillBookPositions();
        searchPending = true;
        restarting = false;

        if (startBundle == null) {
          findBooksIntent.putExtra("startPosition", startPosition);
          findBooksIntent.putExtra("endPosition", endPosition);
          findBooksIntent.putExtra("bookTitle", bookItem.getTitle());
          findBooksIntent.putExtra("bookPath", bookItem.getFile().getAbsolutePath());
        } else {
          findBooksIntent.putExtra("startPosition", startBundle.getString("startPosition"));
          findBooksIntent.putExtra("endPosition", startBundle.getString("endPosition"));
          findBooksIntent.putExtra("bookTitle", startBundle.getString("bookTitle"));
          findBooksIntent.putExtra("bookPath", startBundle.getString("bookPath"));
        }
        findBooksIntent.putExtra(SearchManager.QUERY, query);
        findBooksIntent.putExtra("ean", bookItem.getEan());
        startActivity(findBooksIntent);

        return;
      }
      // Coming back from a search keeps the location the search chose. Otherwise a saved location
      // wins over the intent's target.
      if (searchPending) {
        searchPending = false;
      } else {
        // book is already open, reopen at the saved location
        if (savedLocation != null) {
          // The view is refreshed before reopening at the saved location.
          if (this.bookView != null) {
            this.bookView.refresh();
          }
          locationToOpen = savedLocation;
        }
      }

      // Clear flags on the way out
      restarting = false;
      paused = false;

      // Opens the book, shows the buy text only for samples, and rebuilds the accessible canvas.
      openBook();
      View view = findViewById(R.id.reader_buy_text);
      if (view != null) {
        view.setVisibility(bookItem.isSample() ? View.VISIBLE : View.GONE);
      }
      updateAccessibleCanvas();
    }
  }

  /**
   * The scroll's first event starts scrolling once, and the current event is forwarded as a move,
   * so the BookView follows the finger.
   */
  @Override
  public boolean onScroll(MotionEvent start, MotionEvent end, float distanceX, float distanceY) {
    // Handle at begin of scroll
    this.startScroll(start);

    // Handle at end of scroll
    this.passTouchEvent(end);

    return true;
  }

  @Override
  public boolean onSearchRequested() {
    if (DebugLog.VERBOSE) {
      DebugLog.verbose("BookPageActivity", "onSearchRequested() called");
    }

    CloudAnalytics.logEvent(
        "ePubReader",
        "find_clicked",
        AnalyticsParams.of(
        		"EAN",
        		BookUtils.getEan(bookItem),
        		"current_position",
        		savedLocation,
        		"method",
        		"chicklet"));

    fillBookPositions();
    if (searchView != null && searchView.findViewById(R.id.bookpage_search_tab_layout) != null) {
      EditText search = (EditText) searchView.findViewById(R.id.txt_search);
      hideAllPopups();
      viewsLocked = true;
      cancelHideTimer();

      if (viewSwitcher.getCurrentView().getId() == R.id.bookpage_seek_layout && !AppUtils.isAccessibilityEnabled()) {
        viewSwitcher.showNext();
      }

      showDialog(R.id.bookpage_search_tab_layout);
      search.requestFocus();
      if (DebugLog.VERBOSE) {
        DebugLog.verbose("BookPageActivity", "onSearchRequested() after showDialog");
      }
      AppUtils.setAccessibilityText(contentsButton,
          getResources().getString(R.string.findresuleactivity_find_cd));

    } else {
      if (this.bookItem != null) {
        searchPending = true;
        Bundle appData = new Bundle();
        appData.putString("startPosition", startPosition);
        appData.putString("endPosition", endPosition);
        appData.putString("bookTitle", bookItem.getTitle());
        appData.putString("bookPath", bookItem.getFile().getAbsolutePath());
        startSearch(searchAction, true, appData, false);
        showSystemUi();

        return true;
      }
    }

    return false;
  }

  @Override
  public void onShowPress(MotionEvent e) {
    // A press held long enough to show feedback also starts a scroll.
    startScroll(e);
  }

  @Override
  public boolean onSingleTapUp(MotionEvent event) {
    lastSingleTap = MotionEvent.obtain(event);
    return true;
  }

  @Override
  public void onStart() {
    // Builds the whole reading screen each time the activity starts, because the previous canvas
    // and BookView are released when it leaves the foreground. The steps are: layout, tablet
    // bubbles, toolbar items, search and note views, bookSettings from preferences, and finally
    // the BookView with its renderer and touch wiring.
    super.onStart();
    if (DebugLog.VERBOSE) {
      DebugLog.verbose("BookPageActivity", "Enter Book");
    }

    int preferenceOrientation = Preferences.getPageOrientation();
    // A fixed orientation from preferences is applied; sensor mode leaves rotation to the device.
    if (preferenceOrientation != ActivityInfo.SCREEN_ORIENTATION_SENSOR) {
      if (DebugLog.VERBOSE) {
        DebugLog.verbose("BookPageActivity", " set Preferenced Orientation=" + preferenceOrientation);
      }
      setRequestedOrientation(preferenceOrientation);
    }

    // Save the current orientation for
    // the purpose of screen rotation detection
    orientation = getResources().getConfiguration().orientation;
    // The orientation is recorded before inflating so onConfigurationChanged can detect later
    // rotations.
    setContentView(R.layout.bookpage);

    
    if(EReaderApp.isTablet){
        brightnessBubble = (BubbleView) findViewById(R.id.brightnessSettingsBubble);

        if (brightnessBubble!=null) {
          BubbleView bubble = brightnessBubble;
          bubble.setTipBackground(R.drawable.bubble_tip_down_blue);
          bubble.setContentBackground(R.drawable.r_dialog_box_blue);
          brightnessButton = (FrameLayoutV2) findViewById(R.id.bookpage_brightness_menuitem);
          brightnessButton.setOnBoundsChangedListener(brightnessBubble);
          BrightnessSettingsView view = new BrightnessSettingsView(getContext());
          brightnessBubble.setContent(view);
        }
    }
    
    if(EReaderApp.isTablet){

      this.fontOptionsBubble = (BubbleView) findViewById(R.id.textSettingsBubble);
      if (fontOptionsBubble!=null) {
        BubbleView bubble = fontOptionsBubble;
        bubble.setTipBackground(R.drawable.bubble_tip_down_blue);
        bubble.setContentBackground(R.drawable.r_dialog_box_blue);
        fontOptionsButton = (FrameLayoutV2) findViewById(R.id.bookpage_fontoptions_menuitem);
        fontOptionsButton.setOnBoundsChangedListener(fontOptionsBubble);
        TextSettingsView textView = new TextSettingsView(getContext(), Constants.isRmsdklHighlight());
        ViewGroup.LayoutParams layoutParams = textView.getLayoutParams();
        // The text settings view in the bubble gets a fixed width of 450 pixels.
        layoutParams.width = 450;
        
        textView.setLayoutParams(layoutParams);
        textView.setActionContext(this);
        textView.initControls();
        if(bookItem instanceof NewspaperItem) {
          textView.setPublisherSettingsEnabled(false);
        }
        textView.setStyle(textStyle);
        ArrayList<TypefaceInfo> typefaceInfos = PageLocatorFactory.getInstance(this).getTypefaces();
        textView.setTypefaces(typefaceInfos);
        fontOptionsBubble.setContent(textView);
      }
    }

    if(EReaderApp.isTablet){
      contentsBubble = (BubbleView) findViewById(R.id.contentViewBubble);
      if (contentsBubble != null) {
        contentsBubble.setTipBackground(R.drawable.bubble_tip_down_blue);
        contentsBubble.setContentBackground(R.drawable.r_dialog_box_blue);
        contentsButton = (FrameLayoutV2) findViewById(R.id.bookpage_toc_menuitem);
        contentsButton.setOnBoundsChangedListener(contentsBubble);
        BookContentsView contentsView = new BookContentsView(getContext(), bookItem, false, contentsButton);
        contentsBubble.setContent(contentsView);
      }
    }
    
    if (EReaderApp.isTablet) {
      LinearLayout temp = (LinearLayout) findViewById(R.id.page_scrubber); 
      // With accessibility on, the page scrubber (tablets) or the seek switcher (phones) is
      // hidden.
      if(AppUtils.isAccessibilityEnabled() && temp != null) {
        temp.setVisibility(View.GONE);
      }

    } else {
      ViewSwitcher scrubber = (ViewSwitcher) findViewById(R.id.bookpage_seek_switcher);
      if (AppUtils.isAccessibilityEnabled()&&scrubber!=null) {
        scrubber.setVisibility(View.GONE);
      }
    }

    seekBar = (SeekBar) findViewById(R.id.bookpage_page_seekbar);
    seekBar.setOnSeekBarChangeListener(seekListener);

    boolean isTablet = EReaderApp.isTablet;
    backButton = (Button) findViewById(R.id.bookpage_back_btn);
    // Only tablets keep the back button.
    if (backButton != null) {
      if (isTablet) {
        backButton.setOnClickListener(new BackClickListener(this));
      } else {
        backButton.setVisibility(View.GONE);
        backButton = null;
      }
    }
    extraButton = null;
    if (extraButton != null) {
      extraButton.setVisibility(View.INVISIBLE);
      extraButton = null;
    }

    pageNumberView = (TextView) findViewById(R.id.bookpage_pagenumber_textview);

    viewSwitcher = (ViewSwitcher) findViewById(R.id.bookpage_seek_switcher);
    // Tablets with accessibility on keep the controls locked.
    if (EReaderApp.isTablet && AppUtils.isAccessibilityEnabled() && viewSwitcher != null) {
      lockControls();
    }
    setupMenuItem(viewSwitcher.findViewById(R.id.home_menuitem));
    setupMenuItem(viewSwitcher.findViewById(R.id.search_menuitem));
    setupMenuItem(viewSwitcher.findViewById(R.id.bookpage_fontoptions_menuitem));
    setupMenuItem(viewSwitcher.findViewById(R.id.bookpage_allsettings_menuitem));
    setupMenuItem(viewSwitcher.findViewById(R.id.bookpage_brightness_menuitem));
    setupMenuItem(viewSwitcher.findViewById(R.id.bookpage_toc_menuitem));
    setupMenuItem(viewSwitcher.findViewById(R.id.bookpage_details_menuitem));

    ImageView startPTimage = (ImageView) viewSwitcher.findViewById(R.id.bookpage_start_pt);
    if (startPTimage != null) {
      setupMenuItem(startPTimage);
      // The page-turner test button appears only with verbose logging.
      startPTimage.setVisibility(DebugLog.VERBOSE ? View.VISIBLE : View.GONE);
    }

    bookLayout = (FrameLayout) findViewById(R.id.bookpage_book_layout);

    // Prepare the addNote view the first time it is required
    if (addNoteView == null) {
      // Inflated once per instance and reused by the add-note dialog.
      LayoutInflater factory = LayoutInflater.from(BookPageActivity.this);
      addNoteView = factory.inflate(R.layout.add_note_dialog, null);
      noteText = (TextView) addNoteView.findViewById(R.id.txtNote);
    }

    // Set the behavior of the ok button
    Button ok = (Button) addNoteView.findViewById(R.id.btnaddnote_dialog);
    ok.setOnClickListener(new AddNoteClick(this));

    // If accessibility is on
    if (AppUtils.isAccessibilityEnabled()) {
      playPauseBox = (CheckBox) findViewById(R.id.accessibility_play_pause);
      playPauseBox.setVisibility(View.VISIBLE);
      playPauseBox.setOnCheckedChangeListener(new PlayPauseChange(this));
      playPauseBox.setAccessibilityDelegate(createAccessibilityDelegate());

      bookmarkBox = (CheckBox) findViewById(R.id.accessibility_bookmark);
      bookmarkBox.setVisibility(View.VISIBLE);
      bookmarkBox.setOnCheckedChangeListener(new BookmarkChange(this));
      bookmarkBox.setAccessibilityDelegate(createAccessibilityDelegate());
    }

    // The search view is inflated only on a fresh start. A restart keeps the existing one and only
    // rewires the details button.
    if (!restarting) {

      searchView = LayoutInflater.from(this).inflate(R.layout.search_tab_view, null);
      findResultsView = (FindResultsView) searchView.findViewById(R.id.bookpage_find_results_view);

      // Layouts without a results view get no search view, so startFind and onSearchRequested fall
      // back to the other search screens.
      if (findResultsView == null) {
        searchView = null;

      } else {

        findResultsView.setSearchControllingView(searchView);
        // stop button
        searchView.findViewById(R.id.stop_search_menuitem).setOnClickListener(new StopSearchClick(this));

        // clear button
        View clearButton = searchView.findViewById(R.id.clear_search_menuitem);

        EditText textSearch = (EditText) searchView.findViewById(R.id.txt_search);
        textSearch.addTextChangedListener(new SearchTextWatcher(this, clearButton));
        textSearch.setOnKeyListener(new SearchKeyListener(this, textSearch));

        EditText searchText = (EditText) searchView.findViewById(R.id.txt_search);
        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);

        searchText.setOnFocusChangeListener(new SearchFocusListener(this, imm, searchText));

        clearButton.setOnClickListener(new SearchClearClick(this, textSearch, clearButton, imm, searchText));

        // previous
        searchView.findViewById(R.id.previous_search_menuitem).setOnClickListener(new PreviousSearchClick(this));
        // Next
        searchView.findViewById(R.id.next_search_menuitem).setOnClickListener(new NextSearchClick(this));
        setupDetailsButton();
      }
    } else {
      setupDetailsButton();
    }

    TextView buyTextView = (TextView) findViewById(R.id.reader_buy_text);
    if (buyTextView != null) {

      if (AppUtils.isAccessibilityEnabled()) {
    	buyTextView.setAccessibilityDelegate(createAccessibilityDelegate());
      }
      buyTextView.setTypeface(EReaderApp.defaultTypeface);
      buyTextView.setOnClickListener(new BuyTextClick(this));
    }

    applyScreenBrightness();
    // A new GL canvas is added on every start; releaseBookView removed the previous one.
    bookCanvas = new CallbackGLSurfaceView(this);
    bookLayout.addView(bookCanvas);
    bookCanvas.setEGLConfigChooser(false);

    boolean publisherSettings = getDefaultPublisherSettings();

    // Without publisher settings, font, theme, justification, background colours and margins come
    // from preferences. With them, a new BookSettings gets only the fixed background -1, the
    // margins and the theme's title colour.
    if (!publisherSettings) {
      applyFontFace(false);

      applyTheme(false);
      bookSettings.setJustified(getDefaultJustification());
      bookCanvas.setBackgroundColor(bookSettings.getBackgroundColor());
      bookLayout.setBackgroundColor(bookSettings.getBackgroundColor());
      margins = getMarginPreferences();
      bookSettings.setMargins(margins);
      if (DebugLog.VERBOSE) {
        DebugLog.verbose("BookPageActivity", "initGLView NO Publisher Settings. margins=" + margins[0] + "," + margins[1] + "," + margins[2] + "," + margins[3]);
      }
    } else {
      ReaderCommonUIConstants.Theme theme;
      bookSettings = new BookSettings();
      bookSettings.setBackgroundColor(-1);
      margins = getMarginPreferences();
      bookSettings.setMargins(margins);
      theme = getCurrentTheme();
      bookSettings.setTitleColor(getResources().getColor(theme.titleColorR));
      if (DebugLog.VERBOSE) {
        DebugLog.verbose("BookPageActivity", "initGLView Publisher DEFAULT Settings. margins=" + margins[0] + "," + margins[1] + "," + margins[2] + "," + margins[3]);
      }
    }

    bookSettings.setPublisherDefaults(publisherSettings);
    bookSettings.setSize(bookCanvas.getWidth(), bookCanvas.getHeight());
    FontConfig fontConfig = FontConfig.forSizeType(EReaderApp.getSizeType());
    bookSettings.setFontConfig(fontConfig);
    applyFontSize(false);
    bookSettings.setLineSpacing(getLineSpacingPreference());
    // The long-press timeout is given in seconds, the same unit as the event times passed to the
    // BookView.
    bookSettings.setLongPressTimeout(((double) ViewConfiguration.getLongPressTimeout()) / 1000.0D);
    BitmapHolder note_bitmap = DrawableLoader.load(this, R.drawable.note);
    bookSettings.setNoteIcon(note_bitmap);
    BitmapHolder add = DrawableLoader.load(this, R.drawable.bookmark_toggle_remove);
    bookSettings.setBookmarkRemoveIcon(add);
    bookSettings.initBookmarkIcons();
    add = DrawableLoader.load(this, R.drawable.bookmark_toggle_add);
    bookSettings.setBookmarkAddIcon(add);

    boolean pageTurnerAnimated = Preferences.getBoolean(
        "pageTurnAnimated", true, ProfileAdapter.getCurrentProfileId(), null);
    PageTurnAnimator animator = null;
    // Animation is turned off on two specific device models and whenever accessibility is on.
    if (Build.MODEL.equalsIgnoreCase("HTC Wildfire") || Build.MODEL.equalsIgnoreCase("WX445")) {
      pageTurnerAnimated = false;
    }
    if (pageTurnerAnimated && !AppUtils.isAccessibilityEnabled()) {
      animator = new AnimatedPageTurner(
          getApplicationContext());

    } else {
      animator = new InstantPageTurner();
    }
    PageTurnListener pageTurnListener = new PageTurnListener(this);

    // Time to start BookView
    boolean twoPage = EReaderApp.getSizeType() != 0;
    // Two-page mode defaults on when the size type is non-zero, and a preference can override it.
    // bookSettings gets that value, while the BookView gets it with accessibility forcing a single
    // page, plus a page count of 2 or 1 to match.
    twoPage = Preferences.getBoolean("twopage", twoPage, ProfileAdapter.getCurrentProfileId(), null);
    bookSettings.setTwoPage(twoPage);

    // Disable two page mode when accessibility is on
    twoPage = twoPage & !AppUtils.isAccessibilityEnabled();

    bookView = new BookView(
        getApplicationContext(),
        animator,
        twoPage,
        EReaderApp.getBookAccess(),
        (twoPage) ? 2 : 1,
        pageTurnListener,
        bookSettings,
        bookViewEvents);

    PageRenderSource renderSource = bookView.getRenderSource();
    // The renderer draws from the BookView's render source. RENDERMODE_WHEN_DIRTY means frames are
    // drawn only when requestRender is called.
    bookView.start();

    pageRenderer = new PageRenderer(renderSource, getContext(), bookCanvas);
    bookCanvas.setRenderer(pageRenderer);
    bookCanvas.setRenderMode( GLSurfaceView.RENDERMODE_WHEN_DIRTY);

    // GestureHandler reports to this activity's gesture callbacks and to the double-tap listener.
    // Canvas touches go to touchListener.
    gestureHandler = new GestureHandler(this, this);
    gestureHandler.setOnDoubleTapListener(doubleTapListener);

    bookCanvas.setOnTouchListener(touchListener);

    bookCanvas.setCallback(new ViewCallback(this), this);

	if (AppUtils.isAccessibilityEnabled()) {
	  // The accessible canvas is created once and reused across starts. It is added after the GL
	  // canvas, and only while the activity is not finishing.
	  if (accessibleCanvas == null) {
	    accessibleCanvas = new AccessibleCanvas(getContext());
		accessibleCanvas.setOnHoverListener(new HoverListener(this));
		accessibleCanvas.setOnItemSelectedListener(new ItemSelectedListener(this));
	  }
	  if (!isFinishing() && bookLayout != null) {
	    bookLayout.addView(accessibleCanvas);
	    updateAccessibleCanvas();
      }	// Not finishing
    } //Accessibility is on
  }

  @Override
  public void onStop() {
    super.onStop();
    if (DebugLog.VERBOSE) {
      DebugLog.verbose("BookPageActivity", "Leave Book");
    }
    // Unless a search screen is in front, the BookView is released and SaveLocationTask runs right
    // away on this thread.
    if (!searchPending) {
      releaseBookView();

      Runnable queryLatestLocation = new SaveLocationTask(this);
      queryLatestLocation.run();
    }
  }

  @Override
  public boolean onTouch(View view, MotionEvent motionevent) {
    if (DebugLog.WARN) {
      DebugLog.warn("BookPageActivity", "we shouldn't get onTouch: View=" + view
          + ", event=" + motionevent);
    }
    // Returning false means the touch is not used up here.
    return false; // returning false allows us to get other touch events
    // if necessary
  }

  @Override
  public final void onNoReadingPositionFound() {
    String syncLocation;
    String localLocation;

    // When no position was found, the local and synced ones are compared with b.a.a.c.d.c. If it
    // returns false for the pair, the synced one is applied through updateReadingPosition.
    DebugLog.verbose("BookPageActivity", "Fetched reading position, none found");

    localLocation = getLocalReadingPosition();
    syncLocation = getSyncedReadingPosition();

    if (!b.a.a.c.d.c(syncLocation, localLocation)) {

      if (DebugLog.VERBOSE) {
        DebugLog.verbose("BookPageActivity", "Reading positions don't match, "+
            "ean=" + bookItem.getEan() +
            ", localLastLocation=" + localLocation +
            ", Sync Position=" + syncLocation);
      }
      updateReadingPosition(bookItem.getEan(), syncLocation);
    }
  }

  @Override
  public void processFontExpandButtonClick() {

  }

  @Override
  public void processThemeExpandButtonClick() {

  }

  @Override
  public void restoreBookSettings(int margin, int fontSizeIndex, int fontFamily, int lineSpacing, int theme, boolean justification) {
    // Turns publisher settings off and stores the theme minus one. The justification argument
    // serves as applyTheme's permanent flag and also decides whether the view reloads.
    long profileId = ProfileAdapter.getCurrentProfileId();
    Preferences.put("publisherSettingsKey", false, profileId, null);
    int oldTheme = theme - 1;
    Preferences.put("theme", oldTheme, profileId, null);
    applyTheme(justification);
    bookSettings.setPublisherDefaults(false);
    if (justification) {
      reloadSettings();
    }
  }

  @Override
  public void setBackgroundTheme(int theme) {
    // Stores theme - 1 to match getCurrentTheme's offset, sends the analytics event and reloads.
    Preferences.put("theme", theme - 1, ProfileAdapter.getCurrentProfileId(), null);
    applyTheme(true);
    reloadSettings();
  }

  @Override
  public void setBookDefaults() {
    // Switches to publisher defaults with the fixed background -1 and reloads at the saved
    // location.
    Preferences.put("publisherSettingsKey", true, ProfileAdapter.getCurrentProfileId(), null);
    bookSettings.setPublisherDefaults(true);
    bookSettings.setBackgroundColor(-1);
    reloadSettings();
  }

  @Override
  public void setFontFamily(int index) {
    // The incoming index is one above FontFace's, so 1 selects entry 0.
    FontFace.setIndex(index - 1);
    applyFontFace(true);
    reloadSettings();
  }

  @Override
  public void setFontSize(int size) {
    // size is an index into this screen size's font sizes, and the size value itself is what gets
    // stored.
    double[] fontSizeArray = FontConfig.forSizeType(EReaderApp.getSizeType()).getFontSizes();
    Preferences.put("fontSize", fontSizeArray[size], ProfileAdapter.getCurrentProfileId(), null);
    applyFontSize(true);
    reloadSettings();
    
    analytics.trackEvent("Click", "Item", "Set Font Size", size);
    Analytics.dispatch();
  }

  @Override
  public void setJustification(boolean justification) {
    // The preference is read back after writing, so bookSettings matches what was stored.
    Preferences.put("justified", justification, ProfileAdapter.getCurrentProfileId(), null);
    CloudAnalytics.logEvent(
            "ePubReader",
            "justification_change",
            AnalyticsParams.of(
            		"New Value",
            		Boolean.valueOf(justification)));
    bookSettings.setJustified(Preferences.getBoolean("justified", Preferences.JUSTIFIED_DEFAULT, ProfileAdapter.getCurrentProfileId(), null));
    reloadSettings();
  }

  @Override
  public void setLineSpacing(int index) {
    // index selects a spacing value, which is stored, logged and applied through
    // getLineSpacingPreference.
    int[] lineSpacingDefaultIndex = FontConfig.forSizeType(EReaderApp.getSizeType()).getLineSpacings();
    Preferences.put("lineSpacing", lineSpacingDefaultIndex[index], ProfileAdapter.getCurrentProfileId(), null);
    CloudAnalytics
    .logEvent(
            "ePubReader",
            "line_spacing_change",
            AnalyticsParams.of(
            		"New Value",
            		Integer.valueOf(lineSpacingDefaultIndex[index])));
    bookSettings.setLineSpacing(getLineSpacingPreference());
    reloadSettings();
  }

  @Override
  public void setMargin(int index) {
    // index selects a row of four margins, stored in top, bottom, left, right order and then read
    // back into bookSettings.
    int[][] size = FontConfig.forSizeType(EReaderApp.getSizeType()).getMargins();
    int[] margin = size[index];
    long profileId = ProfileAdapter.getCurrentProfileId();
    Preferences.put("marginTop", margin[0], profileId, null);
    Preferences.put("marginBottom", margin[1], profileId, null);
    Preferences.put("marginLeft", margin[2], profileId, null);
    Preferences.put("marginRight", margin[3], profileId, null);
    CloudAnalytics.logEvent(
            "ePubReader",
            "line_margins_change",
            AnalyticsParams.of(
            		"New Value",
            		Arrays.toString(margin)));
    bookSettings.setMargins(getMarginPreferences());
    reloadSettings();
  }

}
