/*
 * Reader screen for image-based CBZ content, built on DRPCommonActivity. onCreate prepares the
 * shared settings store, letterboxing, the data helper and the reading-position receiver, then
 * passes the launch intent through onNewIntent, which opens the book path and starts a
 * LoadPositionTask for the EAN. The saved locator comes back through onReadingPositionFetched,
 * which offers a jump only when it differs from both the furthest page (reported by handler
 * message 3456010) and the current page. Missing credentials start CredCheckerActivity with
 * request code 1001, and onActivityResult stores them and relaunches the reader. onResume and
 * onPause register and release the bookmark observer and the configuration receiver, and onStop
 * dismisses any tip popups.
 */
package bn.drpreader;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.database.ContentObserver;
import android.database.Cursor;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Bundle;
import android.os.Message;
import android.util.Log;
import android.util.TypedValue;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.lorvoro.app.lib.R;
import bn.ereader.analytics.cloud.CloudAnalytics;
import bn.ereader.app.EReaderApp;
import bn.ereader.app.keys.ContentHashStore;
import bn.ereader.myLibrary.model.BookItem;
import bn.ereader.myLibrary.providers.ProductsProvider;
import bn.ereader.profile.adapters.ProfileAdapter;
import bn.ereader.reading.providers.BookmarksProvider;
import bn.ereader.receivers.ReadingPositionListener;
import bn.ereader.receivers.ReadingPositionReceiver;
import bn.ereader.util.ActivityHelper;
import bn.ereader.util.AnalyticsParams;
import bn.ereader.util.AppAnalytics;
import bn.ereader.util.AppUtils;
import bn.ereader.util.DebugLog;
import bn.ereader.util.Preferences;
import bn.ereader.util.SideloadUtils;

import com.bn.common.analytics.ActionType;
import com.bn.nook.content.KeyDecrypter;
import com.bn.nook.content.ReadingDirection;
import com.bn.nook.drpcommon.DRPCommonActivity;
import com.bn.nook.drpcommon.PageLocator;
import com.bn.nook.drpcommon.SettingsStore;
import com.bn.nook.drpcommon.data.DataHelper;
import com.bn.nook.drpcommon.log.DrpLogger;
import com.bn.nook.drpcommon.page.GuidedPage;
import com.bn.nook.drpcommon.source.DataSource;
import com.bn.nook.drpcommon.task.PageTask;
import com.common.codec.text.KeyDecoder;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class DRPReaderActivity extends DRPCommonActivity implements ReadingPositionListener {
    /**
     * Set from the "eReaderItem" serializable extra in onNewIntent. onNewIntent reads its product
     * type when a path is given, and onResume reads its EAN when showBuyText is set, so it must be
     * non-null in both cases.
     */
    BookItem eReaderItem;
    /**
     * Built in onCreate from uiHandler and the content resolver, and handed to the base class
     * through getDataHelper.
     */
    ReaderDataHelper dataHelper;

    /** Whether the buy button is shown */
    boolean showBuyText = false;

    /**
     * Key that will be used to access the reader's storage
     */
    private static final String defaultKey = SideloadUtils.STORAGE_KEY;

    /**
     * Logging
     */
    static final String TAG = DRPReaderActivity.class.toString();


    /** Receiver to get the reading position when it is ready */
    private ReadingPositionReceiver readingPositionReceiver = null;

    /** The furthest read page reported to the handler */
    private int furthestPage;

    /**
     * Registered for ACTION_CONFIGURATION_CHANGED in every onResume and passed to
     * AnalyticsParams.unregisterReceiver in onPause, so it is only active while the reader is in
     * the foreground.
     */
    private final BroadcastReceiver configReceiver = new ConfigChangeReceiver(this);

    /**
     * Created at the end of onCreate but only attached to the bookmarks URI between onResume and
     * onPause.
     */
    private ContentObserver positionObserver;

    /**
     * Reference to this activity.
     */
    Activity activity;
    /**
     * Static, so its value outlives this instance. onCreate resets it to false, and onBackPressed
     * sets it to true once the reader is left rather than the guided view.
     */
    public static boolean backPressed = false;

    /**
     * Returns the index of the start page based on reading direction.
     */
    private int getFirstPageIndex() {
        // Left-to-right books start at index 0; other directions start at the last index. For
        // example, 10 pages read right to left give 9, and an empty list in that direction gives
        // -1.
        return readingDirection == ReadingDirection.leftToRight ? 0 : pages.size() - 1;
    }

    /*
     * Update the position of the right-to-left tip popup and its pointer
     */
    private void updateRtlTipPosition() {
        if (rtlTipPopup != null) {
            View bubble = rtlTipPopup.getContentView();
            ImageView leftPointer = (ImageView)bubble.findViewById(R.id.pointer_left);
            ImageView rightPointer = (ImageView)bubble.findViewById(R.id.pointer_right);

            Resources res = getResources();
            int offsetX, offsetY;
            // Display mode 1 places the bubble below the header, pointing left. Every other mode
            // centres it on the display with both pointers hidden.
            if (displayMode == 1) {
                offsetX = res.getDimensionPixelOffset(R.dimen.rtl_tip_bubble_offsetX);
                // Get the view area height, let's give the bubble some spacing
                int offsetB = res.getDimensionPixelOffset(R.dimen.header_view_height);
                Rect rect = new Rect();
                getWindow().getDecorView().getWindowVisibleDisplayFrame(rect);
                // The header height plus the status area above the visible frame, minus 20dp. For
                // example, a 60px header, rect.top of 25 and a density of 1.5 give 60 + 25 - 30 =
                // 55.
                offsetY = offsetB + rect.top - (int)(TypedValue.applyDimension(
                        TypedValue.COMPLEX_UNIT_DIP, 20, res.getDisplayMetrics()));

                // offset of the tip bubble pointer
                int offsetP = res.getDimensionPixelOffset(R.dimen.rtl_tip_bubble_pointerOffset);
                leftPointer.setVisibility(View.VISIBLE);
                leftPointer.setPadding(offsetP, 0, 0, 0);
                rightPointer.setVisibility(View.GONE);
            } else {
                Display dp = getWindowManager().getDefaultDisplay();
                int dpWidth = dp.getWidth();
                int dpHeight = dp.getHeight();
                int pW = res.getDimensionPixelOffset(R.dimen.rtl_tip_bubble_width);
                int pH = res.getDimensionPixelOffset(R.dimen.rtl_tip_bubble_height);
                // Centring: a 600px-wide display and a 300px bubble give an x offset of 150.
                offsetX = (dpWidth - pW)/2;
                offsetY = (dpHeight - pH)/2;
                leftPointer.setVisibility(View.GONE);
                rightPointer.setVisibility(View.GONE);
            }

            // PopupWindow.update ignores -1 for width and height, so only the position changes. It
            // also only moves a popup that is already showing, which is why callers run it after
            // showAsDropDown.
            rtlTipPopup.update(offsetX, offsetY, -1, -1);
        }
    }

    /**
     * Shows the one-time zoom view tip bubble.
     *
     * @return whether the bubble was shown
     */
    boolean showZoomViewTip() {
        boolean shown = false;
        // Nothing is shown for a finishing activity, and the method then returns false.
        if (!isFinishing()) {
            View bubble = getLayoutInflater().inflate(R.layout.zoom_view_tip_bubble_first_time, null);
            ((TextView) bubble.findViewById(R.id.bubble)).setText(R.string.zoom_view_tip);
            zoomTipPopup = new PopupWindow(bubble);
            zoomTipPopup.setWindowLayoutMode(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            zoomTipPopup.setBackgroundDrawable(getResources().getDrawable(R.drawable.bg_transparent));
            zoomTipPopup.setFocusable(true);
            // The dismiss listener is attached only while zoomTipState is 0. In any other state
            // the popup closes without calling back.
            if (zoomTipState == 0) {
                zoomTipPopup.setOnDismissListener(new ZoomTipDismissListener(this));
            }
            ImageView rightPointer = (ImageView) bubble.findViewById(R.id.pointer_right);
            Resources res = getResources();
            int bubbleWidth = res.getDimensionPixelOffset(R.dimen.rtl_tip_bubble_width);
            Rect rect = new Rect();
            getWindow().getDecorView().getWindowVisibleDisplayFrame(rect);
            // Right-aligns the bubble: the visible frame's right edge, minus the configured
            // margin, minus the bubble width. On a narrow frame this can go negative.
            int offsetX = rect.right - res.getDimensionPixelOffset(R.dimen.rtl_tip_bubble_offsetX)
                    - bubbleWidth;
            // In display mode 1 the bubble is lifted 18dp above the anchor. In other modes it
            // drops by the zoom button height less 8dp.
            int offsetY = displayMode == 1
                    ? -(int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 18, res.getDisplayMetrics())
                    : res.getDimensionPixelOffset(R.dimen.zoom_view_button_height)
                    - (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 8, res.getDisplayMetrics());
            int pointerOffset = res.getDimensionPixelOffset(R.dimen.rtl_tip_bubble_pointerOffset);
            // keep the pointer aligned when the bubble is pushed back on screen
            rightPointer.setPadding(bubbleWidth - (offsetX < 0 ? pointerOffset + -offsetX : pointerOffset)
                    - res.getDimensionPixelOffset(R.dimen.tip_bubble_paddingRight)
                    - res.getDimensionPixelOffset(R.dimen.tip_bubble_paddingLeft), 0, 0, 0);
            zoomTipPopup.showAsDropDown(anchorView, offsetX > 0 ? offsetX : 0, offsetY);
            shown = true;
        }
        return shown;
    }

    @Override
    protected final DataSource createDataSource() {
        return null;
    }

    @Override
    protected final PageTask createPageTask(int pageNum, String path,
                                       boolean avoidUserNavigation) {
        // Each page request becomes a PageTaskFactory that holds this activity and the caller's
        // arguments.
        return new PageTaskFactory(pageNum, path, this, avoidUserNavigation);
    }

    /**
     * Handles messages posted to the reader's handler.
     */
    @Override
    protected final void handleMessage(Message msg) {
        // Only codes 3456002 and 3456010 are acted on here; every other message is ignored by this
        // override.
        switch (msg.what) {
            // one-time pop up of recommendation of viewing pages in reverse order
            case 3456002:
                // getFirstPageIndex is above 0 only for a right-to-left book with at least two
                // pages, so left-to-right books never see this tip.
                if (getFirstPageIndex() > 0 && !isFinishing()) {
                    View bubble = getLayoutInflater().inflate(R.layout.tip_bubble_first_time, null);
                    TextView tv = (TextView) bubble.findViewById(R.id.bubble);
                    tv.setText(R.string.right_to_left_tip);
                    rtlTipPopup = new PopupWindow(bubble);
                    rtlTipPopup.setWindowLayoutMode(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
                    rtlTipPopup.setBackgroundDrawable(getResources().getDrawable(R.drawable.bg_transparent));
                    rtlTipPopup.setFocusable(true);
                    rtlTipPopup.setOnDismissListener(new PointerDismissListener(this));
                    // Finishing is checked again just before the popup is shown, because building
                    // it took time.
                    if (!isFinishing()) {
                        rtlTipPopup.showAsDropDown(anchorView);
                        updateRtlTipPosition();
                    }
                }

                // The null and size checks must come first, so that pages.get never receives -1
                // from an empty right-to-left list.
                if (guidedViewController != null && pages != null && pages.size() > 0 &&
                        guidedViewController.hasGuidedViewData((GuidedPage) pages.get(getFirstPageIndex()))) {
                    uiHandler.post(new ShowPointersTask(this));
                }
                break;
            case 3456010:
                // msg.obj must be a non-null Integer; the cast unboxes it into furthestPage, which
                // stays 0 until this message arrives.
                furthestPage = (Integer)msg.obj;
                break;
        }
    }

    @Override
    protected final void onContentLoaded() {
    }

    @Override
    protected final void onContentError() {
    }

    /**
     * Shows an alert dialog with the given message.
     * @param message Error message to display
     */
    @Override
    protected final void showError(String message) {

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(message);
        // The dialog's only button is the negative one, labelled close, whose behaviour comes from
        // ErrorDialogCancelListener.
        builder.setNegativeButton(getString(R.string.close), new ErrorDialogCancelListener(this));
        builder.create().show();
    }


    @Override
    public final void onReadingPositionFetched(String ean, String locator) {
        int pageNumberFromSavedLocation;

        // The locator must parse as an integer. Text that does not parse, or the value -1, ends
        // the method without a dialog.
        try {
            pageNumberFromSavedLocation = Integer.parseInt(locator);
            if (pageNumberFromSavedLocation == -1) {
                return;
            }
        } catch (Exception e) {
            return;
        }

        // get logical page number of the currently displayed page
        int currentPageNumber;
        if (pages != null && currentPosition >= 0 && currentPosition < pages.size()) {
            // In display modes other than 1, any position after the first reads the entry at
            // position*2-1. For example, position 3 reads index 5 and position 0 reads index 0.
            // The bounds check above only tests currentPosition itself.
            currentPageNumber = ((GuidedPage) pages.get(
                    displayMode != 1 && currentPosition > 0 ?
                            currentPosition * 2 - 1 : currentPosition)).getPageNumber();
        } else {
            currentPageNumber = -1;
        }

        // Show alert dialog only if the saved position differs from
        // the furthest read page and from the current page
        if ((furthestPage != pageNumberFromSavedLocation || furthestPage == -1) && !isFinishing() &&
                (currentPageNumber != pageNumberFromSavedLocation ||  currentPageNumber == -1)) {
            final int furthestRead = pageNumberFromSavedLocation;

            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            String message;

            // The page number shown to the user is mirrored for non-left-to-right books. For
            // example, with 20 pages a saved page of 3 is shown as 16. The yes listener still
            // receives the unmirrored value.
            int lookupIndex = readingDirection == ReadingDirection.leftToRight ?
                    furthestRead : pages.size() - furthestRead - 1;

            // Index 0 uses the cover wording; every other index is formatted into the page
            // message.
            if (lookupIndex == 0) {
                message = getString(R.string.furthest_read_dialog_txt_cover);
            } else {
                // Set the title for the dialog with the current page number.
                message = String.format(getString(R.string.furthest_read_dialog_txt_page), lookupIndex);
            }

            builder.setMessage(message);
            builder.setPositiveButton(R.string.button_yes, new FurthestReadConfirmListener(this, furthestRead));
            builder.setNegativeButton(R.string.button_no, new FurthestReadDeclineListener(this));
            builder.show();
        }
    }

    @Override
    public final void onReadingPositionNotFound() {
        if (DebugLog.enabled) {
            DebugLog.log(TAG, "Fetched reading position, none found");
        }
    }

    @Override
    protected final void trackEvent(String category, String action, Map params) {
        CloudAnalytics.track(category, action, params);
    }

    @Override
    public final boolean tryDecryptKeys(KeyDecrypter decrypter) {
        boolean didDecrypt = false;

        // There could be multiple sets of key bytes
        String [] encodedKeys = ContentHashStore.getEncodedKeys(getContentResolver());

        // Quick sanity check before we start decrypting; there must be keys to decrypt with!
        if (encodedKeys == null || encodedKeys.length == 0) {
            return false;
        }

        // Attempt to decrypt with each set of keys until one works
        for (String encodedKey : encodedKeys) {
            // Each stored key is decoded and tried in order. The loop stops at the first one the
            // decrypter accepts. Failures are logged and the next key is tried, so the method
            // returns false only when every key fails.
            byte [] keyBytes = KeyDecoder.decode(encodedKey);

            didDecrypt = decrypter.decryptKey(keyBytes);

            if (didDecrypt) {
                break;
            } else {
                Log.e(TAG, "Unable to decrypt key bytes");
            }
        }

        return didDecrypt;
    }

    @Override
    protected final DataHelper getDataHelper() {
        return dataHelper;
    }

    @Override
    public final SettingsStore getSettingsStore() {
        // The same shared store receives this activity and uiHandler in onCreate and is released
        // in onDestroy.
        return SettingsStoreFactory.getInstance();
    }

    @Override
    public final PageLocator getPageLocator() {
        // A new locator is built on each call rather than cached.
        return PageLocatorFactory.create(this);
    }

    @Override
    public final void onPageSelected() {
    }

    @Override
    public final void onLayoutReady() {
    }

    @Override
    public final void loadReadingPosition() {
        // Loading starts at the direction-dependent first page, and the task is given uiHandler to
        // post to.
        PageTask task = new PageLoadTask(bookPath, this, getFirstPageIndex());
        task.setHandler(uiHandler);
        startTask(task);
    }

    /**
     * Ask for credentials.
     */
    @Override
    public final void requestCredentials() {
        Intent intent = new Intent(this, CredCheckerActivity.class);
        // Request code 1001 is the one onActivityResult checks for.
        startActivityForResult(intent, 1001);
    }

    @Override
    public final String getMimeType() {
        // CBZ is a ZIP file full of images
        return "application/cbz";
    }

    @Override
    public final Set getSupportedMimeTypes() {
        // A fresh set is built on each call, so callers may modify it without affecting later
        // calls.
        Set <String> mimeTypes = new HashSet<String>();
        mimeTypes.add("image/jpeg");
        mimeTypes.add("image/png");
        mimeTypes.add("image/gif");

        return mimeTypes;
    }

    @Override
    public final String getStorageKey() {
        return defaultKey;
    }

    @Override
    protected final void onContentReset() {
        super.onContentReset();

        // After a reset the right-to-left tip is moved to the new layout, while the zoom tip is
        // simply closed.
        if (rtlTipPopup != null && rtlTipPopup.isShowing()) {
            updateRtlTipPosition();
        }
        if (zoomTipPopup != null && zoomTipPopup.isShowing()) {
            zoomTipPopup.dismiss();
        }
    }

    @Override
    public final byte [] getAccountDigest() throws NoSuchAlgorithmException {
        String seed = AppUtils.getAccountId(this);

        // SHA-1 of the account id's bytes in the platform default charset, giving a 20-byte
        // digest.
        MessageDigest md = MessageDigest.getInstance("SHA-1");
        md.update(seed.getBytes());
        byte [] accountDigest = md.digest();
        return accountDigest;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 1001) {
            if (resultCode == Activity.RESULT_OK) {
                // Save the user name and credit card locally
                String userName = data.getStringExtra("user_name");
                String creditCard = data.getStringExtra("credit_card");
                if (userName != null && creditCard != null) {
                    synchronized (EReaderApp.getBookAccess()) {
                        EReaderApp.getBookAccess().saveCredentials(userName, creditCard);
                    }
                }
                // The reader's own intent is relaunched. CLEAR_TOP with SINGLE_TOP delivers it to
                // the existing instance through onNewIntent, which reopens the book now that
                // credentials exist.
                Intent cppReaderIntent = getIntent();
                cppReaderIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                cppReaderIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                cppReaderIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                startActivity(cppReaderIntent);
            } else if (resultCode == Activity.RESULT_CANCELED) {
                // A cancelled credential request posts message 101 to uiHandler, with the
                // unable-to-open text as its object.
                Message msg = uiHandler
                        .obtainMessage(
                                101,
                                getResources().getString(R.string.unable_to_open_book));
                uiHandler.sendMessage(msg);
            }
        }
    }

    @Override
    public void onBackPressed() {
        // In guided view, back only leaves guided view and the reader stays open.
        // guidedViewController is assumed to be non-null here.
        if (guidedViewController.isInGuidedView()) {
            exitGuidedView(true);
        }
        else {
            super.onBackPressed();
            backPressed = true;
        }
    }

    @Override
    public void onBrightnessChanged(int brightness) {
        if (DebugLog.enabled) {
            DebugLog.log("IE", "callback that new brightness=" + brightness);
        }
        // The brightness is recorded in the settings store and also applied to this window through
        // AppUtils.
        SettingsStoreFactory.getInstance().setBrightness(brightness);
        AppUtils.setBrightness(this, brightness);
    }
    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        activity = this;
        backPressed = false;

        SettingsStoreFactory.getInstance().setActivity(this);
        SettingsStoreFactory.getInstance().setHandler(uiHandler);
        // The stored orientation is applied before super.onCreate. A value of 4 leaves the
        // requested orientation unchanged; the same check is repeated in onResume.
        int orientation = Preferences.getPageOrientation();
        if ( orientation != 4){
            if (DebugLog.enabled) {
                DebugLog.log(TAG," set Preferenced Orientation=" +orientation);
            }
            setRequestedOrientation(orientation);
        }

        // The settings store has already been given this activity and the handler before the base
        // class's onCreate runs.
        super.onCreate(savedInstanceState);

        // Sets the process-wide SAX driver property, which XMLReaderFactory consults when it
        // creates readers.
        System.setProperty("org.xml.sax.driver", "org.xmlpull.v1.sax2.Driver");

        // Letterboxing is enabled by preference
        setLetterboxing(Preferences.getBoolean(
                "letterboxing", false, ProfileAdapter.getCurrentProfile(), null));

        // Common Data Helper Initialization
        dataHelper = new ReaderDataHelper(uiHandler, getContentResolver());

        // This receiver is used to receive the response of get position service
        IntentFilter filter = new IntentFilter("com.bn.ereader.intent.action.do.get.readposition.done");
        readingPositionReceiver = new ReadingPositionReceiver();
        readingPositionReceiver.setListener(this);
        // This receiver stays registered until onDestroy, not just while the activity is resumed.
        registerReceiver(readingPositionReceiver, filter);

        // The first launch goes through the same path as a relaunch delivered by onActivityResult.
        onNewIntent(getIntent());

        // Set the listener for buy now button
        TextView buyText = (TextView)this.findViewById(R.id.reader_buy_text);
        if(buyText != null) {
            buyText.setOnClickListener(new BuyTextClickListener(this));
        }

        // The observer is only created here; it is registered and unregistered in onResume and
        // onPause.
        positionObserver = new PositionContentObserver(this, new android.os.Handler());
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        if (readingPositionReceiver != null) {
            unregisterReceiver(readingPositionReceiver);
        }

        // Releases the shared settings store that onCreate gave this activity and handler.
        SettingsStoreFactory.getInstance().release();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Storing the intent makes getIntent return it, which the relaunch in onActivityResult
        // depends on.
        setIntent(intent);

        String ean = intent.getStringExtra("ean");
        eReaderItem = (BookItem) intent.getSerializableExtra("eReaderItem");

        // enable diagnostic logging per values retrieved from extras
        DrpLogger.setLogLevels(
                intent.getBooleanExtra("log_dbg_enabled", false),
                intent.getBooleanExtra("log_err_enabled", false),
                intent.getBooleanExtra("log_inf_enabled", false),
                intent.getBooleanExtra("log_vrb_enabled", false),
                intent.getBooleanExtra("log_wrn_enabled", false)
        );

        // With no data URI the path stays empty, and no book is opened.
        String path = "";
        Uri uri = intent.getData();
        if (uri != null) {
            path = uri.getPath();
        }
        DrpLogger.log(TAG, "Opening magazine (path " + path + ", EAN " + ean + ")");

        // Store the last used EAN
        Preferences.put("GENERAL_PREFERENCES_LASTREADTITLE__EAN", ean, ProfileAdapter
                .getCurrentProfile(), null);

        // If path was passed then use that one
        if (path.length() > 0) {
            if (path.startsWith("file:///")) {
                path = path.replace("file:///", "/");
            }
            openBook(path, eReaderItem.getProductType() == 5 ? 1 : -1,
                    ean);
            // The task is always built but only run when an EAN was supplied.
            final LoadPositionTask loadPositionTask = new LoadPositionTask(this, ean);
            if(ean != null){
                loadPositionTask.execute();
            }
        }
    }


    @Override
    protected void onPause() {
        super.onPause();
        EReaderApp.onActivityPause(this.getClass().getName());

        ActivityHelper.onPause();

        // Turn off content observer
        getContentResolver().unregisterContentObserver(positionObserver);

        AnalyticsParams.unregisterReceiver(this, configReceiver);
        onReaderPaused();

        // A bookmark event is logged only when analytics reporting is on and bookmarksModified is
        // set.
        if(AppUtils.shouldReportAnalytics() && bookmarksModified){
            AppAnalytics.logEvent(this, ActionType.BOOKMARK,
                    false, true);
        }

        TextView buyText = (TextView)this.findViewById(R.id.reader_buy_text);
        if(buyText != null) {
            buyText.setVisibility(View.GONE);
        }

    }

    @Override
    protected void onResume() {
        EReaderApp.onActivityResume(this.getClass().getName());
        int orientation = Preferences.getPageOrientation();
        if ( orientation != 4) {
            DrpLogger.log(TAG," set Preferenced Orientation=" +orientation);
            setRequestedOrientation(orientation);
        }
        // A failed registration is logged and does not stop the resume.
        try{
            // Watch for bookmark changes
            getContentResolver().registerContentObserver(BookmarksProvider.bookmarksUri, true, positionObserver);
        }catch(Exception e){
            DrpLogger.logError(TAG,  "failed to register content observer", e);
        }
        AppUtils.setFullScreenMode(this , Preferences.getFullScreenMode());
        super.onResume();

        // When the buy text is enabled, the EAN must have a row in the products table. If it has
        // none, the activity finishes and returns before the buy text is shown or the
        // configuration receiver is registered.
        if (showBuyText) {
            String ean = eReaderItem.getEan();

            // Check whether the book is present in the products table
            String[] projection = {"ean"};
            String selection = "ean=?";
            String[] selectionArgs = {ean};

            Cursor purchasedItemsCursor = getContentResolver()
                    .query(
                            ProductsProvider.productsAllUri,
                            projection,
                            selection,
                            selectionArgs, null
                    );

            // A null cursor counts the same as zero rows, so the book is treated as not found.
            boolean bookFound = purchasedItemsCursor != null && purchasedItemsCursor.getCount() > 0;
            if (purchasedItemsCursor != null){
                purchasedItemsCursor.close();
            }

            if (!bookFound){
                // Finish the activity if the book is not found
                finish();
                return;
            }
        }
        TextView buyText = (TextView)this.findViewById(R.id.reader_buy_text);
        if(buyText != null) {
            buyText.setVisibility(showBuyText ? View.VISIBLE : View.GONE);
        }
        // Register the receiver for config changes
        IntentFilter configIntent = new IntentFilter();
        configIntent.addAction(Intent.ACTION_CONFIGURATION_CHANGED);
        registerReceiver(configReceiver, configIntent);
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Both popups are dismissed and their references cleared, so they are built again the next
        // time they are needed.
        if (rtlTipPopup != null && rtlTipPopup.isShowing()) {
            rtlTipPopup.dismiss();
            rtlTipPopup = null;
        }
        if (zoomTipPopup != null && zoomTipPopup.isShowing()) {
            zoomTipPopup.dismiss();
            zoomTipPopup = null;
        }
    }
}
