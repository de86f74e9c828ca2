/*
 * Keeps a book's last reading point in the reading store and reconciles it with a position
 * recorded elsewhere. Positions are written on pause and on screen off, and a pause that closely
 * follows a screen off at the same location is skipped. On open, kickOffLrp either asks the cloud
 * for the remote position or, when offline, feeds onLrpReceived a synthetic intent that compares
 * the local and sync records. onLrpReceived hands a candidate position to startLrpCheck, which
 * works out page numbers on a worker thread and posts a jump-or-stay dialog to the main looper;
 * onConfirmClick then jumps there. For locker books with feature 71, handleMigrationIntent
 * replaces that path with file-version checks and MigrationUtil calls, and the checked flags,
 * pause time and dialog field are shared across all these calls.
 */
package app.lrp;

import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.os.BaseBundle;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.View;


import com.bn.nook.app.NookApplication;
import com.bn.nook.cloud.CloudHandler;
import com.bn.nook.cloud.client35.ProductsProviderAPI;
import com.bn.nook.cloud.iface.Log;
import com.bn.nook.reader.commonui.ReaderCommonConfView;
import com.bn.nook.reader.lib.util.ReaderApplication;
import com.bn.nook.util.ActivityHelper;
import com.bn.nook.util.AppSettingsUtils;
import com.bn.nook.util.ConnectivityWatcher;
import com.bn.nook.util.MigrationUtil;
import com.draverel.util.AdobeReaderEngine;
import com.lorvoro.lib.epdcommon.EpdUtils;
import com.lorvoro.usage.AnalyticsManager;
import com.lorvoro.view.NookDialog;

import app.display.DebugFlags;

import app.provider.ReadingStore;

import navigation.PageNavigator;

import com.lorvoro.app.lib.R;

import reader.state.BookState;

public class LastReadingPointManager {
    /**
     * Set only when the constructor's context is a PageNavigator. onLrpReceived, startLrpCheck and
     * showLastReadDialog return early when it is null; the save and kick-off methods assume it is
     * set.
     */
    private PageNavigator readerActivity;
    private Context context;
    /**
     * Recorded by saveLrpOnScreenOff and compared in saveLrpOnPause, so a pause at the same
     * location within 10 000 ms of screen off writes nothing. onActivityPause clears both fields
     * after its save, so they apply to one pause only.
     */
    private String screenOffLocation;
    private long screenOffTime;
    /**
     * Set by onActivityPause before it saves. It is used for the 10-second screen-off window and
     * for the 15-second reopen window in kickOffLrp.
     */
    private long pauseTime;
    /**
     * Recorded in kickOffLrp and only written to the log.
     */
    private long kickOffTime;
    /**
     * Page shown when kickOffLrp ran. checkLastReadPosition suppresses the dialog when the
     * incoming page equals it, or on non-EPD devices when it lies within one page of it.
     */
    private int kickoffPage;
    /**
     * Written on the checker's worker thread by checkLastReadPosition and read later on the UI
     * thread by onConfirmClick. For EPUB3 this is the page to jump to when the location itself is
     * not recognized.
     */
    private int newPageNumber;
    private ReaderCommonConfView confView;
    /**
     * Whether the local-versus-sync comparison has run for this open. It is cleared on pause, and
     * an extra named extra__force_local_LRP_check overrides it in onLrpReceived and
     * handleMigrationIntent.
     */
    private boolean localLrpChecked;
    /**
     * Whether the remote position has been requested for this open. kickOffLrp returns at once
     * while it is true.
     */
    private boolean remoteLrpChecked;
    /**
     * Guards creating the dialog in showLastReadDialog and dismissing it in closeAllDialogs.
     * Without it, a pause on the UI thread could race a dialog being built.
     */
    private final Object lock = new Object();
    /**
     * The value remoteLrpChecked had when the last pause reset it. It lets a quick reopen of the
     * same book skip a new cloud request.
     */
    private boolean previousRemoteChecked;
    /**
     * The jump-or-stay dialog currently owned by this manager. It is null when none is open, and
     * closeAllDialogs is the only place that nulls it.
     */
    private NookDialog dialog;

    /**
     * The context supplies resources, dialog builders, the content resolver and broadcasts.
     * Whether the manager can act on positions at all depends on the context also being a
     * PageNavigator.
     */
    public LastReadingPointManager(Context context) {
        this.context = context;

        if (context instanceof PageNavigator) {
            this.readerActivity = (PageNavigator) context;
        }
    }

    /**
     * Handler for the cancel button of the no-network dialog. It marks the shared migration
     * analytics record as failed with a higher version and reports it.
     */
    private static void onUpgradeFailed(DialogInterface dialog, int which) {
        AnalyticsManager.UGCMigratedData data = AnalyticsManager.getLRPMigratedData();
        data.mFailedWithHigherVersion = 1;
        AnalyticsManager.reportLRPMigratedData();
    }

    /**
     * Handler for "no" on the higher-version dialog. It records the same failure flag as
     * onUpgradeFailed and reports it.
     */
    private static void onUpgradeDeclined(DialogInterface dialog, int which) {
        AnalyticsManager.UGCMigratedData data = AnalyticsManager.getLRPMigratedData();
        data.mFailedWithHigherVersion = 1;
        AnalyticsManager.reportLRPMigratedData();
    }

    /**
     * Delegates to storeLrp with hasMarkRead set to true.
     */
    public static void storeLrpAsRead(String ean, long offset) {
        storeLrp(ean, offset, true);
    }

    public static void storeLrp(String ean, long offset, boolean hasMarkRead) {
        // Always passes true as markPosition's third argument. The unread variants below differ
        // only by passing false there.
        ReaderApplication.getCoreContext().getReadingStore().markPosition(ean, offset, true, hasMarkRead);
    }

    public static void storeLrpAsUnread(String ean, long offset) {
        // Delegates to storeLrpUnreadFlag with hasMarkRead set to true.
        storeLrpUnreadFlag(ean, offset, true);
    }

    public static void storeLrpUnreadFlag(String ean, long offset, boolean hasMarkRead) {
        // Same call as storeLrp except that markPosition's third argument is false.
        ReaderApplication.getCoreContext().getReadingStore().markPosition(ean, offset, false, hasMarkRead);
    }

    /**
     * Fills the shared analytics record before the higher-version dialog appears, so that either
     * button handler reports it with the book's details.
     */
    private void fillMigrationData(String ean, PageNavigator.FormatType formatType, int destFileVersion, int currentFileVersion) {
        AnalyticsManager.UGCMigratedData data = AnalyticsManager.getLRPMigratedData();
        data.mUGCType = "LRP";
        data.mEan = ean;

        // The EPUB format is split by BookState, with PDF tested before DRP. Every other format,
        // not only EPUB3, is labelled "EPUB3".
        if (formatType == PageNavigator.FormatType.EPUB) {
            if (BookState.getInstance().isPdfBook()) {
                data.mFormatType = "PDF";
            } else if (BookState.getInstance().isDrp()) {
                data.mFormatType = "DRP";
            } else {
                data.mFormatType = "EPUB";
            }
        } else { // EPUB3
            data.mFormatType = "EPUB3";
        }

        data.mLatestVersion = destFileVersion;
        data.mLocalVersion = currentFileVersion;
    }

    /**
     * Records analytics, then shows a dialog with modelNumber substituted into its message. The
     * dialog cannot be cancelled, so the user must pick one of the two buttons: "yes" runs the
     * network check in onUpgradeConfirmed and "no" reports the decline.
     */
    private void showHigherVersionDialog(String ean, PageNavigator.FormatType formatType, int latestVersion, int currentVersion, String modelNumber) {
        fillMigrationData(ean, formatType, latestVersion, currentVersion);
        NookDialog.Builder builder = new NookDialog.Builder(context);
        String message = String.format(context.getResources().getString(R.string.msg_lrp_from_higher_version), modelNumber);
        builder.setTitle(context.getResources().getString(R.string.title_lrp_from_higher_version))
                .setMessage(message)
                .setPositiveButton(context.getResources().getString(R.string.yes), (dialog, which) -> this.onUpgradeConfirmed(dialog, which))
                .setNegativeButton(context.getResources().getString(R.string.no), (dialog, which) -> {
                    onUpgradeDeclined(dialog, which);
                })
                .setCancelable(false)

                .show();
    }

    /**
     * Runs on the main thread, posted by checkLastReadPosition. The whole body holds the lock so
     * that closeAllDialogs cannot dismiss a half-built dialog.
     */
    private void showLastReadDialog(final String newPageLocation, final String currentPageString, String newLRPPageNumber) {
        synchronized (lock) {
            // The activity may have started finishing while the worker thread computed the pages,
            // so it is checked again here.
            if (readerActivity == null || readerActivity.isFinishing()) {
                Log.d("UGCLRP", "dialogShowForLastReadConfirmation: CAN'T SHOW DIALOG. ACTIVITY IS NULL OR FINISHING");
                return;
            }
            if (!readerActivity.canShowDialogs()) {
                return;
            }
            Resources resources = context.getResources();
            String lastReadMessage = resources.getString(R.string.last_read_conf_text_str, currentPageString, newLRPPageNumber);
            String goButtonMessage = resources.getString(R.string.last_read_yes_button_label_str, newLRPPageNumber);

            // startLrpCheck checked for an open dialog before the background work, but another
            // check may have shown one since, so the test is repeated under the lock.
            if (null != dialog && dialog.isShowing()) {
                Log.d("UGCLRP", "dialogShowForLastReadConfirmation:  DIALOG IS SHOWING, DO NOT CREATE NEW DIALOG");
                return;
            }

            // The new dialog is stored in the field before show() so that isDialogShowing,
            // startLrpCheck and closeAllDialogs can see it.
            dialog = new NookDialog.Builder(context).create();
            confView = new ReaderCommonConfView(context, "");
            confView.getGoButton().setText(goButtonMessage);
            confView.getCancelButton().setText(resources.getString(R.string.last_read_no_button_label));
            // The listener captures this call's location; onConfirmClick tells the buttons apart
            // by view id.
            confView.setButtonOnclickListener(v -> onConfirmClick(newPageLocation, v));
            confView.setBodyText(lastReadMessage);
            dialog.setTitle(resources.getString(R.string.last_read_conf_title));
            dialog.setView(confView);
            // A failure to show is logged and not rethrown to the posted runnable.
            try {
                dialog.show();
            } catch (Exception e) {
                Log.e("UGCLRP", "dialogShowForLastReadConfirmation: " + e.toString());
            }
        }
    }

    /**
     * Reuses the higher-version title. "Try again" goes to onRetryClicked, which reopens this
     * dialog while still offline, and cancel reports the failure.
     */
    private void showNoNetworkDialog() {
        NookDialog.Builder builder = new NookDialog.Builder(context);
        String message = context.getResources().getString(R.string.msg_no_network_for_redownload);
        builder.setTitle(context.getResources().getString(R.string.title_lrp_from_higher_version))
                .setMessage(message)
                .setPositiveButton(context.getResources().getString(R.string.try_again), (dialog, which) -> onRetryClicked(dialog, which))
                .setNegativeButton(context.getResources().getString(R.string.cancel_label), (dialog, which) -> {
                    onUpgradeFailed(dialog, which);
                })
                .setCancelable(false)

                .show();
    }

    /**
     * False only when the book is marked read and the page number has not changed. In that case
     * the pause and screen-off saves write nothing.
     */
    private boolean isPageOrMarkChanged() {
        return !readerActivity.hasMarkRead() || readerActivity.hasPageNumberChanged();
    }


    /**
     * Runs on a worker thread started by startLrpCheck. It sets newPageNumber, builds page labels
     * for display, returns at the first reason not to prompt, and otherwise posts the dialog.
     * currentPageNumber is used only by EPUB3, as a fallback page.
     */
    private void checkLastReadPosition(String newPageLocation, int currentPageNumber) {
        String currentPageString;
        String newPageString;

        switch (readerActivity.getFormatType()) {
            case EPUB:
                BookState bs = BookState.getInstance();
                Integer currentPage = bs.getCurrentPageNumber();
                if (null == currentPage) {
                    return;
                }

                // In DRP books the incoming location is a page index string, so a non-numeric
                // value ends the check.
                if (bs.isDrp()) {
                    try {
                        newPageNumber = Integer.parseInt(newPageLocation);
                    } catch (Exception e) {
                        Log.d("UGCLRP", "dialogShowForLastReadConfirmation: INVALID DRP PAGE INDEX " + newPageLocation);
                        return;
                    }

                    // Right-to-left labels are mirrored. With 100 pages, current index 10 shows as
                    // "89" and new index 30 as "69"; the comparisons below still use the raw
                    // indices.
                    if (bs.isRightToLeft()) {
                        currentPageString = String.valueOf(bs.getPageCount() - currentPage - 1);
                        newPageString = String.valueOf(bs.getPageCount() - newPageNumber - 1);
                    } else {
                        currentPageString = String.valueOf(currentPage);
                        newPageString = String.valueOf(newPageNumber);
                    }
                } else {
                    // Reflowable locations must contain '#'. The index comes from the activity and
                    // the displayed labels from the engine's page position for each location.
                    if (newPageLocation.indexOf("#") < 0) {
                        Log.d("UGCLRP", "dialogShowForLastReadConfirmation: INVALID PAGE INDEX");
                        return;
                    }

                    newPageNumber = readerActivity.getPageIndexForLocation(newPageLocation);
                    AdobeReaderEngine engine = AdobeReaderEngine.getInstance();
                    currentPageString = engine.getPageLabel((int) engine.getPagePosition(readerActivity.getCurrentLocation()));
                    newPageString = engine.getPageLabel((int) engine.getPagePosition(newPageLocation));
                    // A non-numeric label such as "xii" rejects the prompt unless the book is a
                    // PDF. A null label passes this test.
                    if (null != newPageString && (!newPageString.matches("[0-9]+") && !bs.isPdfBook())) {
                        Log.d("UGCLRP", "dialogShowForLastReadConfirmation: INVALID NEW PAGE STRING (" + newPageString + ")");
                        return;
                    }
                }

                Log.d(
                        "UGCLRP",
                        "dialogShowForLastReadConfirmation: kickoff page = "
                                + kickoffPage
                                + "("
                                + currentPageString
                                + "), current page = "
                                + currentPage
                                + " new page = "
                                + newPageNumber
                                + "("
                                + newPageString + ")");


                // A negative index means the location did not resolve, and the activity handles it
                // instead of the dialog.
                if (newPageNumber < 0) {
                    readerActivity.handleInvalidPage(newPageLocation);
                    return;
                }
                // Suppresses the prompt for the kick-off page, the current page, page 0 at either
                // end outside DRP, and, off EPD devices, pages next to the kick-off page. For
                // example, kickoffPage 40 and new page 41 give |40−41| = 1 < 2, so the prompt is
                // suppressed.
                if ((newPageNumber == kickoffPage)
                        || (newPageNumber == currentPage)
                        || (!BookState.getInstance().isDrp() && 0 == currentPage)
                        || (!BookState.getInstance().isDrp() && newPageNumber == 0)
                        || (!EpdUtils.isEpdDevice() && (Math.abs(kickoffPage - newPageNumber) < 2))
                ) {
                    Log.d("UGCLRP", "dialogShowForLastReadConfirmation: DO NOT SHOW");
                    return;
                }
                if (currentPage == newPageNumber) {
                    return;
                }
                // On EPD devices the current page's numeric label may already equal the new index
                // even when the indices differ; if so, there is nothing to offer.
                if (isNewPageAlreadyCurrent(bs, currentPageString)) {
                    return;
                }
                break;
            case EPUB3:
                currentPage = readerActivity.getCurrentPageNumber();
                if (null == currentPage) {
                    return;
                }

                // A result of 0 means the location is not known in this book. The caller's page
                // number stands in, and onConfirmClick later jumps by that number.
                newPageNumber = readerActivity.getPageNumberForLocation(newPageLocation);
                if (newPageNumber == 0) {
                    newPageNumber = currentPageNumber;
                }
                Log.d(
                        "UGCLRP",
                        "dialogShowForLastReadConfirmation: kickoff page = "
                                + kickoffPage
                                + ", new page = "
                                + newPageNumber
                                + ", current page = "
                                + currentPage);
                if (currentPage == newPageNumber || kickoffPage == newPageNumber) {
                    Log.d("UGCLRP", "dialogShowForLastReadConfirmation: DO NOT SHOW");
                    return;
                }
                currentPageString = String.valueOf(currentPage);
                newPageString = String.valueOf(newPageNumber);
                break;
            // Formats other than EPUB and EPUB3 never prompt.
            default:
                return;
        }
        // The labels are copied into final locals because the switch assigns the originals on
        // several paths, and the lambda can capture only effectively final values.
        String finalCurrentPageString = currentPageString;
        String finalNewPageString = newPageString;
        // The dialog must be built on the main looper, not on this worker thread.
        new Handler(Looper.getMainLooper())
                .post(() -> postShowLastReadDialog(newPageLocation, finalCurrentPageString, finalNewPageString));
    }

    /**
     * Migration path for locker books when feature 71 is on. A cloud value triggers a file-version
     * comparison; without one, the local and sync records are compared as in onLrpReceived. Any
     * exception is logged and swallowed.
     */
    private void handleMigrationIntent(Intent intent, PageNavigator.FormatType formatType) {
        try {
            Bundle extras = intent.getExtras();
            String intentEan = intent.getStringExtra("com.bn.intent.extra.getreadposition.ean");
            String lrpInfo = null;
            String modelNumber = null;
            int destFileVersion = 0;
            if (extras != null) {
                lrpInfo = extras.getString("com.bn.intent.extra.getreadposition.value");
                destFileVersion = extras.getInt("com.bn.intent.extra.getreadposition.file.version", 0);
                modelNumber = extras.getString("com.bn.intent.extra.getreadposition.device.model");
            }

            //try to match with current product id
            if (!readerActivity.getCurrentProductId().equalsIgnoreCase(intentEan) || readerActivity.isLrpSyncDisabled()) {
                return;
            }

            if (!TextUtils.isEmpty(lrpInfo)) {
                // A position saved against a newer file version cannot be applied here, so the
                // user is asked to get that version. Otherwise MigrationUtil receives the intent's
                // extras as they arrived.
                if (destFileVersion > readerActivity.getFileVersion()) {
                    Log.e("UGCLRP", "More recent version of book available. Local fileVersion "
                            + readerActivity.getFileVersion() + " LRP file version " + destFileVersion);
                    showHigherVersionDialog(intentEan, formatType, destFileVersion, readerActivity.getFileVersion(), modelNumber);
                } else {
                    if (formatType == PageNavigator.FormatType.EPUB) {
                        MigrationUtil.migrateEpub(context, extras, readerActivity.getFileVersion());
                    } else if (formatType == PageNavigator.FormatType.EPUB3) {
                        MigrationUtil.migrateEpub3(context, extras, readerActivity.getProfileId(), readerActivity.getFileVersion());
                    }
                }
            } else {
                // The caller may already have set localLrpChecked, as kickOffLrp does, so the
                // force extra is what lets the comparison run then.
                boolean runLocalLrpCheck = intent.hasExtra("extra__force_local_LRP_check") || !localLrpChecked;
                if (!runLocalLrpCheck) {
                    return;
                }
                ReadingStore.ReadingPosition rpos = ReaderApplication.getCoreContext().getReadingStore()
                        .getPosition(readerActivity.getCurrentProductId(), readerActivity.getFilePath());
                long destTime = rpos.getLocalUpdateTime();
                long currTime = rpos.getSyncUpdateTime();
                if (currTime <= 0) {
                    Log.d("UGCLRP", "checkAndHandleLRPMigration: SyncDBUpdateTime is NULL");
                    return;
                }
                long diff = currTime - destTime;
                Log.d("UGCLRP", "Synchronizing LRP: checkAndHandleLRPMigration: LocalDBUpdateTime = " + destTime
                        + ", SyncDBUpdateTime = " + currTime + ", DIFF = " + diff);
                // Unlike onLrpReceived, equal timestamps pass here because only a negative
                // difference is rejected. For example, local 1500 and sync 1500 give a diff of 0,
                // which proceeds, but an empty book id still stops the check.
                if (diff < 0 || TextUtils.isEmpty(rpos.getBookId())) {
                    Log.d("UGCLRP", "checkAndHandleLRPMigration: SYNC db is not newer than LOCAL db");
                    return;
                }
                destFileVersion = rpos.getFileVersion();
                if (destFileVersion > readerActivity.getFileVersion()) {
                    Log.e("UGCLRP", "More recent version of book available. Local fileVersion "
                            + readerActivity.getFileVersion() + " LRP file version " + destFileVersion);
                    showHigherVersionDialog(intentEan, formatType, destFileVersion, readerActivity.getFileVersion(), rpos.getDeviceModel());
                } else {
                    // Rebuilds the stored record under the same extra keys as a cloud result, so
                    // MigrationUtil gets the same bundle shape on either path.
                    Bundle bundleLrp = new Bundle();
                    bundleLrp.putString("com.bn.intent.extra.getreadposition.ean", intentEan);
                    bundleLrp.putString("com.bn.intent.extra.getreadposition.value", rpos.getBookId());
                    bundleLrp.putInt("com.bn.intent.extra.getreadposition.page.number", rpos.getPageNumber());
                    bundleLrp.putInt("com.bn.intent.extra.getreadposition.file.version", rpos.getFileVersion());
                    bundleLrp.putString("com.bn.intent.extra.getreadposition.device.model", rpos.getDeviceModel());

                    if (formatType == PageNavigator.FormatType.EPUB) {
                        MigrationUtil.migrateEpub(context, bundleLrp, readerActivity.getFileVersion());
                    } else if (formatType == PageNavigator.FormatType.EPUB3) {
                        MigrationUtil.migrateEpub3(context, bundleLrp, readerActivity.getProfileId(), readerActivity.getFileVersion());
                    }
                }


            }
        } catch (Exception e) {
            Log.d("UGCLRP", "checkAndHandleLRPMigration: " + e);
        }
    }


    /**
     * The local position is the record's key, looked up by EAN and list id, which callers pass as
     * the file path.
     */
    public static String getLocalLrp(String ean, String listId) {
        String localLRP = ReaderApplication.getCoreContext().getReadingStore().getPosition(ean, listId).getKey();
        Log.d("UGCLRP", "LastReadingPoint: getLRPFromLocalDB: EAN = " + ean + ", offset = " + localLRP);
        return localLRP;
    }

    public static String getSyncLrp(String ean, String listId, DebugFlags.BookType bookType) {
        Log.d("UGCLRP", "getLRPFromSyncDB: EAN = " + ean);
        // The sync position is the record's book id. When it is empty, "0" is returned for every
        // book type except locker books, which get the empty value back.
        String lrp = ReaderApplication.getCoreContext().getReadingStore().getPosition(ean, listId).getBookId();
        if (TextUtils.isEmpty(lrp) && bookType != DebugFlags.BookType.LOCKER_BOOK) {
            Log.d("UGCLRP", "getLRPFromSyncDB: RETURN ZERO");
            return "0";
        }
        Log.d("UGCLRP", "LastReadingPoint: getLRPFromSyncDB: " + lrp);
        return lrp;
    }

    /**
     * Applies only on EPD devices to reflowable books that are neither PDF nor DRP. For example,
     * label "12" and newPageNumber 12 return true. An empty label counts as digits-only, but
     * parseInt then throws, which yields false, as does a number too large for an int.
     */
    private boolean isNewPageAlreadyCurrent(BookState bs, String currentPageString) {
        boolean isCurrentPageNumeric = false;
        if (currentPageString != null) {
            isCurrentPageNumeric = TextUtils.isDigitsOnly(currentPageString);
        }

        Log.d("UGCLRP", "!book.isDrp() = " + !bs.isDrp() + ", !book.isPDF() = " + !bs.isPdfBook() + ", currentPageString = " + currentPageString + " isDigitOnly = " + isCurrentPageNumeric + ", mNewLRPPageNumber = " + newPageNumber);

        try {
            if ((EpdUtils.isEpdDevice() && !bs.isDrp() && !bs.isPdfBook() && isCurrentPageNumeric &&
                    Integer.parseInt(currentPageString) == newPageNumber)) {
                return true;
            } else {
                return false;
            }
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Runs on the main looper and adds nothing to showLastReadDialog.
     */
    private void postShowLastReadDialog(final String newPageLocation, final String currentPageString, final String newPageString) {
        showLastReadDialog(newPageLocation, currentPageString, newPageString);
    }

    /**
     * Body of the worker thread started by startLrpCheck.
     */
    private void checkLastReadInBackground(final String newPageLocation, final int currentPageNumber) {
        checkLastReadPosition(newPageLocation, currentPageNumber);
    }

    /**
     * While still offline, another no-network dialog replaces this one, so the user loops until
     * connected or cancels. Once connected, success with an upgrade is recorded and reported.
     */
    private void onRetryClicked(DialogInterface dialog, int which) {

        if (!ConnectivityWatcher.isNetworkConnected(context)) {
            showNoNetworkDialog();
        } else {
            AnalyticsManager.UGCMigratedData data = AnalyticsManager.getLRPMigratedData();
            data.mSucceededWithUpgradeForHigherVersion = 1;
            AnalyticsManager.reportLRPMigratedData();
            readerActivity.isForeground();
        }
    }

    /**
     * Same handling as onRetryClicked, reached from "yes" on the higher-version dialog.
     */
    private void onUpgradeConfirmed(DialogInterface dialog, int which) {

        if (!ConnectivityWatcher.isNetworkConnected(context)) {
            showNoNetworkDialog();
        } else {
            AnalyticsManager.UGCMigratedData data = AnalyticsManager.getLRPMigratedData();
            data.mSucceededWithUpgradeForHigherVersion = 1;
            AnalyticsManager.reportLRPMigratedData();
            readerActivity.isForeground();
        }
    }

    /**
     * Both buttons end by dismissing the dialog through closeAllDialogs. Only the go button
     * navigates.
     */
    private void onConfirmClick(String newPageLocation, View v) {
        final int id = v.getId();
        if (id == R.id.common_conf_button_go) {
            Log.d("UGCLRP", "onClick: GO: " + String.valueOf(newPageNumber) + ", loc = " + newPageLocation);
            if (readerActivity.getFormatType() == PageNavigator.FormatType.EPUB3 && readerActivity.getPageNumberForLocation(newPageLocation) == 0) {
                // The location is not recognized in this book, so jump by page number instead.
                Log.d("UGCLRP", "onClick: GO: newPageLocation not recognized, using pageNumber to jump");
                readerActivity.goToPageNumber(newPageNumber, null);

            } else {
                readerActivity.goToLocation(newPageLocation);
            }
        } else if (id == R.id.common_conf_button_cancel) {
            Log.d("UGCLRP", "onClick: CANCEL: " + String.valueOf(newPageNumber) + ", loc = " + newPageLocation);
        }

        closeAllDialogs();
    }

    /**
     * Entry point for a read-position result, either a cloud broadcast or a synthetic intent from
     * kickOffLrp or updatePosition. A non-empty value is checked directly; otherwise the local and
     * sync records are compared. Any exception is logged and swallowed.
     */
    public void onLrpReceived(Intent intent) {

        if (readerActivity == null) {
            return;
        }

        // For locker books with feature 71, the migration path replaces the whole check.
        if (NookApplication.hasFeature(71) && readerActivity.getBookType() == DebugFlags.BookType.LOCKER_BOOK) {
            handleMigrationIntent(intent, readerActivity.getFormatType());
            return;
        }
        try {
            BaseBundle extras = intent.getExtras();
            String intentEan = intent.getStringExtra("com.bn.intent.extra.getreadposition.ean");
            String lrpInfo = null;
            int pageNumber = 0;
            if (extras != null) {
                lrpInfo = extras.getString("com.bn.intent.extra.getreadposition.value");

                // The page number defaults to 0 when absent. For EPUB3 that 0 reaches
                // checkLastReadPosition as the fallback page.
                pageNumber = extras.getInt("com.bn.intent.extra.getreadposition.page.number", 0);
            }

            Log.d("UGCLRP", "onReceive: LRP from Cloud = " + lrpInfo + ", EAN = " + intentEan);

            // Compare the incoming ean with the ean of the book in the reader.
            if (!readerActivity.getCurrentProductId().equalsIgnoreCase(intentEan) || readerActivity.isLrpSyncDisabled()) {
                return;
            }

            if (!TextUtils.isEmpty(lrpInfo)) {
                Log.d("UGCLRP", "onReceive: SEND MESSAGE Constants.BOOK_EVENT.OTHER_LRP_CHECK_CMD: " + lrpInfo);
                startLrpCheck(lrpInfo, pageNumber);
            } else {
                // The force extra overrides the flag, because both synthetic callers set
                // localLrpChecked to true before calling here.
                boolean runLocalLrpCheck = intent.hasExtra("extra__force_local_LRP_check") || !localLrpChecked;
                if (!runLocalLrpCheck) {
                    Log.d("UGCLRP", "onReceieve: SYNC db and LOCAL db already compared.");
                    return;
                }

                ReadingStore.ReadingPosition rpos = ReaderApplication.getCoreContext().getReadingStore()
                        .getPosition(readerActivity.getCurrentProductId(), readerActivity.getFilePath());
                long destTime = rpos.getLocalUpdateTime();
                long currTime = rpos.getSyncUpdateTime();

                if (currTime <= 0) {
                    Log.d("UGCLRP", "onReceieve: SyncDBUpdateTime is NULL");
                    return;
                }

                long diff = currTime - destTime;
                Log.d("UGCLRP", "Synchronizing LRP: checkAndHandleLRPMigration: LocalDBUpdateTime = " + destTime + ", SyncDBUpdateTime = " + currTime + ", DIFF = " + diff);
                // The sync record must be strictly newer. For example, local 1000 and sync 1500
                // give a diff of 500, so the stored book id and page are checked, while equal
                // times stop here.
                if (diff <= 0) {
                    Log.d("UGCLRP", "onReceieve: SYNC db is not newer than LOCAL db");
                    return;
                }

                startLrpCheck(rpos.getBookId(), rpos.getPageNumber());
            }

        } catch (Exception e) {
            Log.d("UGCLRP", "onReceive: " + e);
        }
    }

    /**
     * Skips the write when nothing changed, no book is open, there is no product id, or this pause
     * repeats a screen off at the same location within 10 s. For example, a screen off at t=0 and
     * a pause at t=8000 at the same location gives 8000 ≤ 10000, so nothing is saved. A save
     * records the book type's ordinal and the current file version with the flag.
     */
    public void saveLrpOnPause(String location, int offset, boolean hasMarkRead, boolean isPageListAvailable) {
        Log.d("UGCLRP", "setLRPOnPause: mReaderInterface.getProductID() = " + readerActivity.getCurrentProductId()
                + ", location = " + location + ", pageNumber = " + offset + " markAsRead " + hasMarkRead);

        if (!isPageOrMarkChanged()
                || !readerActivity.isBookOpen()
                || TextUtils.isEmpty(readerActivity.getCurrentProductId())
                || (!TextUtils.isEmpty(screenOffLocation)
                && screenOffLocation.equals(location)
                && pauseTime - screenOffTime <= 10000)) {
            Log.d(
                    "UGCLRP",
                    "setLRPOnPause: not saved. hasMarkRead = " + readerActivity.hasMarkRead()
                            + ", hasPageNumberChanged = " + readerActivity.hasPageNumberChanged()
                            + ", isBookOpen = " + readerActivity.isBookOpen()
                            + ", getProductID = " + readerActivity.getCurrentProductId()
                            + ", mScreenOffLocation = " + screenOffLocation
                            + ", location = " + location
                            + ", mPauseTime = " + pauseTime
                            + ", mScreenOffTime = " + screenOffTime);
            return;
        }


        ReaderApplication.getCoreContext().getReadingStore()
                .setPositionFlag(readerActivity.getCurrentProductId(), location,
                        offset, readerActivity.getBookType().ordinal(), hasMarkRead,
                        readerActivity.getFileVersion(), isPageListAvailable);
    }

    /**
     * An empty location is ignored. Otherwise updatePosition is called with offset 0, the locker
     * book type and file version 0.
     */
    public void saveAudioBookLrp(String ean, String cfi, boolean hasMarkRead, long lastUpdatedTime) {
        Log.d("UGCLRP", "setAudioBookLRP: ean " + ean + ", location " + cfi + ", markAsRead " + hasMarkRead);
        // save audio book lrp
        if (TextUtils.isEmpty(cfi)) {
            Log.w("UGCLRP", "setAudioBookLRP: Empty location, do nothing...");
            return;
        }

        ReaderApplication.getCoreContext().getReadingStore().updatePosition(ean, cfi, 0, DebugFlags.BookType.LOCKER_BOOK.ordinal(), hasMarkRead, 0, lastUpdatedTime);
    }

    /**
     * Same arguments as saveAudioBookLrp, but the store's savePosition is called instead of
     * updatePosition.
     */
    public void markAudioBookAsRead(String ean, String cfi, boolean hasMarkRead, long lastUpdatedTime) {
        Log.d("UGCLRP", "setAudioBookMarkAsRead: ean " + ean + ", location " + cfi + ", markAsRead " + hasMarkRead);
        if (TextUtils.isEmpty(cfi)) {
            Log.w("UGCLRP", "setAudioBookMarkAsRead: Empty location, do nothing...");
            return;
        }

        ReaderApplication.getCoreContext().getReadingStore().savePosition(ean, cfi, 0, DebugFlags.BookType.LOCKER_BOOK.ordinal(), hasMarkRead, 0, lastUpdatedTime);
    }

    public void saveLrpOnScreenOff(String location, int pageNumber, boolean hasMarkRead) {

        Log.d("UGCLRP", "setLRPAutoScreenOff: " + location);
        // Time and location are recorded even when nothing is saved, so the next pause can still
        // compare against them.
        screenOffTime = System.currentTimeMillis();
        screenOffLocation = location;
        Log.d("UGCLRP", "setLRPAutoScreenOff: location = " + location + ", pageNumber = " + pageNumber);
        if (readerActivity.isBookOpen() && (isPageOrMarkChanged())) {
            // Screen-off saves always pass false for page-list availability.
            ReaderApplication.getCoreContext().getReadingStore().setPositionFlag(readerActivity.getCurrentProductId(), location, pageNumber, readerActivity.getBookType().ordinal(), hasMarkRead, readerActivity.getFileVersion(), false);
        }
    }

    /**
     * An empty location leaves every flag and field untouched. Otherwise, the order matters:
     * pauseTime is set before saveLrpOnPause reads it, remoteLrpChecked is copied before being
     * reset, and the screen-off fields are cleared only after the save has used them.
     */
    public void onActivityPause(String newPageLocation, int pageNumber, boolean hasMarkRead, boolean isPageListAvailable) {
        Log.d("UGCLRP", "setLRPOnPause: " + newPageLocation);
        if (TextUtils.isEmpty(newPageLocation)) {
            Log.w("UGCLRP", "setLRPOnPause: Empty location, do nothing...");
        } else {
            pauseTime = System.currentTimeMillis();
            previousRemoteChecked = remoteLrpChecked;
            localLrpChecked = false;
            remoteLrpChecked = false;
            closeAllDialogs();
            saveLrpOnPause(newPageLocation, pageNumber, hasMarkRead, isPageListAvailable);
            screenOffLocation = null;
            screenOffTime = 0;
        }
    }

    /**
     * Informational only; the OK button has no listener and the dialog can be cancelled.
     */
    public void showLowerVersionDialog(String modelNumber) {
        String message = String.format(context.getResources().getString(R.string.msg_lrp_from_lower_version), modelNumber);
        new NookDialog.Builder(context)
                .setMessage(message)
                .setPositiveButton(context.getResources().getString(R.string.ok), null)
                .setCancelable(true)
                .show();
    }

    public void closeAllDialogs() {
        synchronized (this.lock) {
            Log.d("UGCLRP", "closeAllDialogs");
            if (dialog == null) {
                return;
            }

            // The field is nulled after dismissing so that isDialogShowing and startLrpCheck see
            // no dialog.
            dialog.dismiss();
            dialog = null;
        }
    }

    /**
     * Validates the location, skips the check while a dialog is open, and starts a new thread for
     * each accepted call. showLastReadDialog repeats the dialog test under the lock.
     */
    public void startLrpCheck(String newPageLocation, int pagenNumber) {
        if (readerActivity == null || readerActivity.isFinishing()) {
            Log.d("UGCLRP", "dialogShowForLastReadConfirmation: CAN'T SHOW DIALOG. ACTIVITY IS NULL OR FINISHING");
            return;
        }

        Log.d("UGCLRP", "dialogShowForLastReadConfirmation: newPageLocation =" + newPageLocation);
        if (TextUtils.isEmpty(newPageLocation) || newPageLocation.length() < 1) {
            Log.w("UGCLRP", "dialogShowForLastReadConfirmation: NEW LRP REJECTED BCOS VALUE IS NULL");
            return;
        }

        if (null != dialog && dialog.isShowing()) {
            Log.d("UGCLRP", "dialogShowForLastReadConfirmation:  DIALOG IS SHOWING, DO NOT CREATE NEW DIALOG");
            return;
        }

        Thread getThread = new Thread(() -> this.checkLastReadInBackground(newPageLocation, pagenNumber));
        getThread.start();
    }

    public String getAudioBookLocalLrp(String ean) {
        // Audio books are looked up with an empty list id. Both an empty value and "0" are
        // returned as "".
        String localLRP = ReaderApplication.getCoreContext().getReadingStore().getPosition(ean, "").getKey();
        if (TextUtils.isEmpty(localLRP) || "0".equals(localLRP)) {
            Log.d("UGCLRP", "getAudioBookLRPFromLocalDB: lrp is empty");
            return "";
        }
        Log.d("UGCLRP", "getAudioBookLRPFromLocalDB: EAN = " + ean + ", offset = " + localLRP);
        return localLRP;
    }

    /**
     * Returns the sync book id only when the sync record is strictly newer. For example, local
     * 2000 and sync 1000 give a diff of −1000 and return "". An empty value or "0" also returns
     * "".
     */
    public String getAudioBookSyncLrp(String ean) {
        Log.d("UGCLRP", "getAudioBookLRPFromSyncDB: EAN = " + ean);
        ReadingStore.ReadingPosition rpos = ReaderApplication.getCoreContext().getReadingStore()
                .getPosition(ean, "");

        long destTime = rpos.getLocalUpdateTime();
        long currTime = rpos.getSyncUpdateTime();
        String lrpValue = "";

        if (currTime > 0) {
            long diff = currTime - destTime;
            Log.d("UGCLRP", "getAudioBookLRPFromSyncDB: LocalDBUpdateTime = "
                    + destTime + ", SyncDBUpdateTime = " + currTime + ", DIFF = " + diff);
            if (diff > 0) {
                lrpValue = rpos.getBookId();
            }
        }

        if (TextUtils.isEmpty(lrpValue) || "0".equals(lrpValue)) {
            Log.d("UGCLRP", "getAudioBookLRPFromSyncDB: lrp is less recent or empty");
            return "";
        }

        Log.d("UGCLRP", "getAudioBookLRPFromSyncDB: " + lrpValue);

        return lrpValue;
    }


    public String getCurrentLocalLrp() {
        // Looks up the open book by its product id and file path.
        return getLocalLrp(readerActivity.getCurrentProductId(), readerActivity.getFilePath());
    }

    public String getCurrentSyncLrp() {
        // The open book's type decides whether an empty sync value becomes "0".
        return getSyncLrp(readerActivity.getCurrentProductId(), readerActivity.getFilePath(), readerActivity.getBookType());
    }

    /**
     * Marks this open's reading point as checked, locally and with the cloud; false has it checked
     * again.
     */
    public void setLRPChecked(boolean checked) {
        localLrpChecked = checked;
        remoteLrpChecked = checked;
    }

    public boolean isDialogShowing() {
        // True only while this manager holds a dialog that reports itself showing.
        return dialog != null && dialog.isShowing();
    }

    /**
     * Online, requests the read position from the cloud. Offline, when the sync record is strictly
     * newer, broadcasts a done intent with the ean and value extras that onLrpReceived reads. It
     * carries no page number extra, so a reader of that intent gets the default.
     */
    public void kickOffAudioBookLrp(String productId) {

        if (AppSettingsUtils.isNetworkConnected()) {
            // we are connected
            Log.d("UGCLRP", "kickOffAudioBookLrp: get LRP from cloud as we are connected");
            CloudHandler.requestReadPosition(context, productId);
        } else {
            //We are not connected
            ReadingStore.ReadingPosition rpos = ReaderApplication.getCoreContext().getReadingStore().getPosition(productId, "");
            long destTime = rpos.getLocalUpdateTime();
            long currTime = rpos.getSyncUpdateTime();
            if (currTime > 0) {
                long diff = currTime - destTime;
                Log.d("UGCLRP", "kickOffAudioBookLrpFromCloud: LocalDBUpdateTime = "
                        + destTime + ", SyncDBUpdateTime = " + currTime + ", DIFF = " + diff);
                if (diff > 0) {
                    Intent new_intent = new Intent("com.bn.nook.intent.action.do.get.readposition.done");
                    new_intent.putExtra("com.bn.intent.extra.getreadposition.ean", productId);
                    String lrp = rpos.getBookId();
                    new_intent.putExtra("com.bn.intent.extra.getreadposition.value", lrp);
                    ActivityHelper.sendBroadcast(context, new_intent);
                } else {
                    Log.d("UGCLRP", "kickOffAudioBookLrpFromCloud: SYNC db is not newer than LOCAL db");
                }
            } else {
                Log.d("UGCLRP", "kickOffAudioBookLrpFromCloud: SyncDBUpdateTime is NULL");
            }

        }
    }

    /**
     * Starts the reading-point check for an open book. It records the kick-off page, then either
     * requests the remote position or, offline, runs the local comparison once. Only locker and
     * sideloaded books get past the type check.
     */
    public void kickOffLrp() {
        Log.d("UGCLRP", "kickOffLRP check mIsRemoteLRPChecked = " + remoteLrpChecked);
        if (remoteLrpChecked) {
            // Remote LRP check already done
            return;
        }
        Log.d("UGCLRP", "kickOffLRP");
        Integer bpn = readerActivity.getCurrentPageNumber();
        if (bpn == null) {
            return;
        }
        kickOffTime = System.currentTimeMillis();
        // Right-to-left DRP books mirror the page as pageCount − page. For example, 100 pages on
        // page 10 give kickoffPage 90.
        if (BookState.getInstance().isRightToLeftDrp()) {
            kickoffPage = BookState.getInstance().getPageCount() - bpn.intValue();
        } else {
            kickoffPage = bpn.intValue();
        }
        Log.d("UGCLRP", "kickOffLRP: At time: " + kickOffTime + ", on page: " + kickoffPage);
        DebugFlags.BookType bookType = readerActivity.getBookType();
        if (bookType != DebugFlags.BookType.LOCKER_BOOK && bookType != DebugFlags.BookType.SIDELOADED_BOOK) {
            Log.d("UGCLRP", "kickOffLRP: DONT KICK OFF LRP GET BCOS IT IS NOT A LOCKER BOOK");
            return;
        }
        if (readerActivity != null && readerActivity.isBookOpen() == true) {
            if (EpdUtils.isEpdDevice() && !BookState.getInstance().hasPageNumber()) {
                Log.d("UGCLRP", "kickOffLRP: DONT KICK OFF LRP GET BCOS BOOK PAGE IS NOT SET");
                return;
            }
            // Reopening the same book within 15 000 ms of the last pause counts the local check as
            // done. If the remote check had also been done before that pause, no new request is
            // sent.
            if (readerActivity.getLastClosedProductId() != null && readerActivity.getLastClosedProductId().equalsIgnoreCase(readerActivity.getCurrentProductId())
                    && System.currentTimeMillis() - pauseTime < 1000 * 15) {
                localLrpChecked = true;
                if (previousRemoteChecked) {
                    Log.d("UGCLRP", "kickOffLRP: DONT KICK OFF LRP GET BCOS USER REOPENED WITHIN FIFTEEN SECONDS");
                    remoteLrpChecked = true;
                    return;
                }
            }
            if (AppSettingsUtils.isNetworkConnected()) {
                // we are connected
                Log.d("UGCLRP", "kickOffLRP: GET OTHER LRP FROM CLOUD SINCE WE ARE CONNECTED");
                // When the book's page count is not fixed and BookState's count differs from the
                // stored one, the products provider row for this EAN and the cloud are both
                // updated before the position request.
                if (!readerActivity.isPageCountFixed()) {
                    int key = readerActivity.getStoredPageCount();
                    int value = BookState.getInstance().getPageCount();
                    if (value != key) {
                        ContentValues cv = new ContentValues();
                        cv.put("page_count", value);
                        context.getContentResolver().update(ProductsProviderAPI.CONTENT_URI, cv, "ean=?",
                                new String[] {String.valueOf(readerActivity.getCurrentProductId())});
                        Log.d("UGCLRP", " File Path = " + readerActivity.getFilePath());
                        CloudHandler.updatePageCount(context, readerActivity.getCurrentProductId(), value, readerActivity.getFileVersion());
                    }
                }
                if (!remoteLrpChecked) {
                    CloudHandler.requestReadPosition(context, readerActivity.getCurrentProductId());
                }
                // Set after the request so that later calls in this open return at the top.
                remoteLrpChecked = true;
            } else {
                if (!localLrpChecked) {
                    Log.d("UGCLRP", "kickOffLRP: Check LOCAL & SYNC LRP since NO network connection");
                    localLrpChecked = true;
                    // The flag was set just above, so the force extra is what lets onLrpReceived
                    // run the comparison anyway. The intent has no value extra, so the local
                    // branch is taken.
                    Intent new_intent = new Intent();
                    new_intent.putExtra("com.bn.intent.extra.getreadposition.ean", readerActivity.getCurrentProductId());
                    new_intent.putExtra("extra__force_local_LRP_check", true);
                    onLrpReceived(new_intent);
                } else {
                    Log.d("UGCLRP", "kickOffLRP: LOCAL LRP checked and NO network connection");
                }
            }
        } else {
            Log.d("UGCLRP", "kickOffLRP: DONT KICK OFF LRP GET BCOS BOOK IS NOT OPEN");
        }
    }

    // The main reader's names for saving the reading position.

    /** Saves the position the reader is leaving now (a pause). */
    public void savePositionNow(String location, Integer pageNumber, boolean hasMarkRead, boolean isPageListAvailable) {
        // A null page number is saved as 0.
        onActivityPause(location, pageNumber == null ? 0 : pageNumber, hasMarkRead, isPageListAvailable);
    }

    /** Saves the position as the screen goes off, to be matched by the pause that follows. */
    public void savePosition(String location, Integer pageNumber, boolean hasMarkRead, boolean isPageListAvailable) {
        // Null becomes 0; the availability argument is not passed on, because screen-off saves
        // always use false.
        saveLrpOnScreenOff(location, pageNumber == null ? 0 : pageNumber, hasMarkRead);
    }

    /** A page was shown: checks it against the last reading point kept elsewhere. */
    public void updatePosition(String location, Integer pageNumber, boolean hasMarkRead) {
        // Only the first call after the flag is cleared does anything. It then runs the same
        // forced local comparison that kickOffLrp uses offline.
        if (!localLrpChecked && readerActivity != null) {
            localLrpChecked = true;
            Intent new_intent = new Intent();
            new_intent.putExtra("com.bn.intent.extra.getreadposition.ean", readerActivity.getCurrentProductId());
            new_intent.putExtra("extra__force_local_LRP_check", true);
            onLrpReceived(new_intent);
        }
    }
}
