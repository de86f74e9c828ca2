/*
 * Static helpers for the reader screen. They turn book-open failures into loan recovery steps,
 * error dialogs or the credentials form. They push display settings such as colours, fonts, font
 * weight and margins into the native reader API, reached through
 * ReaderActivity.getNativeReaderApi(). They also build list rows for bookmarks, annotations and
 * looked-up words. The note popup routes its buttons back through a NoteActionListener, and an
 * unsaved note can be parked in a private file keyed by the current book's EAN. Several methods
 * read the BookState singleton, so the current book must be loaded before they are called.
 */
package com.bn.nook.reader.util;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Parcel;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.lrp.Annotation;
import app.lrp.AnnotationSet;
import app.lrp.Bookmark;

import com.bn.nook.app.NookApplication;
import com.bn.nook.cloud.CloudHandler;
import com.bn.nook.cloud.iface.Log;
import com.bn.nook.reader.activities.ReaderActivity;
import com.bn.nook.reader.lib.util.ReaderApplication;
import com.bn.nook.reader.lib.ui.highlight.AddEditNoteActivity;
import com.bn.nook.util.AppSettingsUtils;
import com.bn.nook.util.CommonLaunchUtils;
import com.bn.nook.util.ErrorInfo;
import com.bn.nook.util.ReaderUtils;
import com.lorvoro.lib.epdcommon.EpdUtils;
import com.lorvoro.usage.AnalyticsManager;
import com.lorvoro.view.NookDialog;

import com.lorvoro.app.lib.R;

import app.display.DebugFlags;
import app.display.ReaderCommonUIUtils;
import app.display.ReaderThemeUtils;

import app.provider.LookupEntry;
import app.provider.NativeReaderApi;

import errors.OpenException;

import com.bn.nook.util.FileUtils;

import model.AnnotationItem;
import items.BookmarkItem;
import model.LookupWordItem;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Vector;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Pattern;


import readerui.NoteIconView;
import notes.NotesSettings;

import reader.state.BookState;
import reader.state.DeviceHelper;

import config.SyncAction;

/**
 * Abstract and made only of static members, so it works as a namespace and no instance of it is
 * created here.
 */
public abstract class ReaderHelper {
    private static final String TAG = "ReaderHelper";

    /**
     * Receives the outcome of the note popup built by showAddNotePopup. Each callback gets the
     * same Annotation object that was handed to the popup. onDismiss is tied to the popup's
     * dismiss listener, so it also fires when a button or the switch to the delete confirmation
     * closes the popup.
     */
    public interface NoteActionListener {
        void onSave(Annotation annotation);
        void onDelete(Annotation annotation);
        void onCancel(Annotation annotation);
        void onDismiss(Annotation annotation);
    }

    /**
     * Starts the library screen through an implicit action. NEW_TASK lets the start work from a
     * context that may not be an Activity. CLEAR_TOP removes activities above an existing library
     * instance instead of stacking a new one. Any failure, such as no activity handling the
     * action, is swallowed and logged only in debug builds.
     */
    public static void launchLibrary() {
        try {
            Intent intent = new Intent("com.encore.intent.action.library");
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.addFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            ReaderApplication.getContext().startActivity(intent);
        } catch (Exception e) {
            // Without braces, the debug check guards only the single log call below it.
            if (DebugFlags.DEBUG)
            Log.v(TAG, e.getMessage());
        }
    }

    /**
     * Handles a failed open in stages. It saves the reading location, builds an ErrorInfo from the
     * best available message, and derives two numbers from it. The open status picks the error
     * domain reported to analytics and to the dialog. A separate status picks the switch branch,
     * which may run loan recovery, send the user to get connected, show the credentials form, or
     * show a plain or fatal error.
     */
    public static void handleBookOpenException(final ReaderActivity activity, final BookState bookState, OpenException e) {
        // runOnUiThread runs the save at once when already on the UI thread; otherwise it is
        // queued and this method carries on without waiting for it.
        activity.runOnUiThread(activity::saveCurrentLocation);
        ErrorInfo errorInfo = new ErrorInfo();
        String drmErrorStr = ReaderActivity.getNativeReaderApi().getLastErrorMessage();
        Log.d(TAG, "handleBookOpenException: e = " + e + ", errorMessage: " + drmErrorStr);

        // A non-empty message from the native API wins over the exception's own message.
        String errorMessage = !TextUtils.isEmpty(drmErrorStr) ? drmErrorStr : e.getErrorMessage();
        int errorCode = e.getErrorCode();
        // Only the first word of the first line is looked up, so a message like "CODE
        // detail\nmore" is mapped by "CODE"; an empty message passes null to the lookup.
        int openStatus = ReaderUtils.getErrorCode(extractFirstWord(errorMessage));
        // openStatus only names the error domain; the handling below depends on status
        int status;
        // There are three cases. An unrecognized word (-1) with a real exception code uses that
        // code for both domain and branch. Status 2091 or 2092 sends the branch to -888 while the
        // domain keeps 2091 or 2092; for example, open status 2091 with error code -444 still runs
        // the -888 branch. Any other status keeps the domain and branches on the exception's code,
        // so -1 with code -1 ends in the default branch.
        if (openStatus == -1 && errorCode != -1) {
            Log.e(TAG, "handleBookOpenException: Unknown open status, replace to errorCode: " + errorCode);
            openStatus = errorCode;
            status = errorCode;
        } else if (openStatus != 2091 && openStatus != 2092) {
            status = errorCode;
        } else {
            Log.e(TAG, "handleBookOpenException: Translate open status to OPEN_STATUS_LOAN_TOKEN_NOT_FOUND");
            status = -888;
        }

        // The default domain string is replaced by the content-format one for status 8000 and by
        // the ingestion one for 2079 to 2082; the status number is always appended after "#".
        String errorDomain = "com.bn.CommonReader.ErrorDomain #" + openStatus;
        if (isContentFormatError(openStatus)) {
            errorDomain = "com.bn.ContentFormat.ErrorDomain #" + openStatus;
        } else if (isIngestionError(openStatus)) {
            errorDomain = "com.bn.Ingestion.ErrorDomain #" + openStatus;
        }

        errorInfo.setErrorCode(errorDomain);
        // An empty message is replaced by "UNKNOWN", so the error dialog always has a description.
        errorInfo.setErrorDescription(TextUtils.isEmpty(errorMessage) ? "UNKNOWN" : errorMessage);
        errorInfo.setErrorDetails(activity.getErrorDetails());

        // The domain is recorded for analytics before any branch can return early, so even the
        // get-connected path is counted.
        AnalyticsManager.getInstance().contentConsumedData.mErrorCode = errorDomain;

        switch (status) {
            // When offline, the user is sent to the connection screen and no error is shown. When
            // online and loan state 1 is already set by an earlier pass of this branch, the state
            // is cleared and the error is shown. Otherwise the loan manager tries an update, and
            // the error is suppressed if the update succeeds or the DRM message reports a bad
            // device key, which also resets the loan state. A suppressed error sets state 1, so a
            // repeat failure shows the error next time.
            case -444: {
                Log.e(TAG, "handleBookOpenException: OPEN_STATUS_LENDING_NOT_ON_RECORD");
                if (!AppSettingsUtils.isNetworkConnected()) {
                    CommonLaunchUtils.launchGetConnected(activity, "Reader");
                    return;
                }
                boolean showError = true;
                if (ReaderActivity.getLoanManager().checkLoanState(1)) {
                    ReaderActivity.getLoanManager().clearLoanState();
                    showError = true;
                } else {
                    showError = !ReaderActivity.getLoanManager().onLoanUpdate(activity, errorMessage);
                    String drmErrMsg = ReaderActivity.getNativeReaderApi().getDRMErrorMessage();
                    Log.e(TAG, "handleBookOpenException: OPEN_STATUS_LENDING_NOT_ON_RECORD, showError = " + showError
                            + ", drmErrorMessage = " + drmErrMsg);
                    if (!TextUtils.isEmpty(drmErrMsg)
                            && drmErrMsg.contains("E_AUTH_BAD_DEVICE_KEY_OR_PKCS12")) {
                        ReaderActivity.getLoanManager().clearLoanState();
                        ReaderActivity.getLoanManager().resetLoanState();
                        showError = false;
                    }
                    if (!showError) {
                        ReaderActivity.getLoanManager().setLoanState(1);
                    }
                }
                if (showError) {
                    activity.showErrorMessage(ReaderApplication.getContext().getResources().getString(R.string.error_lending_not_on_record), errorInfo);
                }
                break;
            }

            // Loan state 1, set here or in the -444 branch after an earlier attempt, makes this
            // pass show the token-update error and clear the state. Otherwise a successful loan
            // update clears the state silently, and a failed one sets state 1 and shows the error.
            case -888:
                Log.e(TAG, "handleBookOpenException: OPEN_STATUS_LOAN_TOKEN_NOT_FOUND");
                if (!AppSettingsUtils.isNetworkConnected()) {
                    CommonLaunchUtils.launchGetConnected(activity, "Reader");
                    return;
                }
                if (ReaderActivity.getLoanManager().checkLoanState(1)) {
                    activity.showErrorMessage(ReaderApplication.getContext().getResources().getString(R.string.error_loan_token_update_failed), errorInfo);
                    ReaderActivity.getLoanManager().clearLoanState();
                } else {
                    boolean loanTokenUpdated = ReaderActivity.getLoanManager().onLoanUpdate(activity, errorMessage);
                    Log.e(TAG, "handleBookOpenException: OPEN_STATUS_LOAN_TOKEN_NOT_FOUND, result = " + loanTokenUpdated);
                    if (loanTokenUpdated) {
                        ReaderActivity.getLoanManager().clearLoanState();
                    } else {
                        ReaderActivity.getLoanManager().setLoanState(1);
                        activity.showErrorMessage(ReaderApplication.getContext().getResources().getString(R.string.error_loan_token_update_failed), errorInfo);
                    }
                }
                break;

            // Lending-period expiry and the single-device limit are fixed, reportable messages
            // with no recovery step.
            case -555:
                errorInfo.setReportable(true);
                activity.showErrorMessage(ReaderApplication.getContext().getResources().getString(R.string.error_lending_period_expired), errorInfo);
                break;

            case -333:
                errorInfo.setReportable(true);
                activity.showErrorMessage(ReaderApplication.getContext().getResources().getString(R.string.error_book_limited_to_single_device), errorInfo);
                break;

            // Without feature 17 the content is reported as unsupported. With it, loan state 0
            // shows the not-activated error and clears the state. Otherwise the loan state is
            // reset and nothing is shown from this branch.
            case -222:
                if (!NookApplication.hasFeature(17)) {
                    activity.showErrorMessage(ReaderApplication.getContext().getResources().getString(R.string.error_content_not_supported), errorInfo);
                    return;
                }
                if (ReaderActivity.getLoanManager().checkLoanState(0)) {
                    activity.showErrorMessage(ReaderApplication.getContext().getResources().getString(R.string.error_user_not_activated), errorInfo);
                    ReaderActivity.getLoanManager().clearLoanState();
                    return;
                }
                ReaderActivity.getLoanManager().resetLoanState();
                break;

            // -666 and -11 mark only sideloaded books as reportable, then share the -777 handling
            // below.
            case -666:
            case -11:
                if (bookState.getBookDna() == DebugFlags.BookType.SIDELOADED_BOOK) {
                    errorInfo.setReportable(true);
                }
                // fall through
            case -777:
                printBookInfo(e, bookState);
                // Books that are not sideloaded always get the fatal error dialog through
                // showBookOpenError, whichever of the three codes brought them here.
                if (bookState.getBookDna() != DebugFlags.BookType.SIDELOADED_BOOK) {
                    showBookOpenError(activity, bookState, errorInfo);
                } else {
                    // For sideloaded books only -777 goes through unlocking. The credentials form
                    // shows even when no unlock is pending and no dialog appears.
                    if (status == -777) {
                        // Show the unlocking dialog
                        if (activity.getCredChecker().waitingForAuth()) {
                            // The unlock-failed dialog appears only while the credentials checker
                            // is waiting for authorization; its Yes button clears that waiting
                            // state through onUnlockConfirmed.
                            new NookDialog.Builder(activity)
                                    .setTitle(R.string.error_open_book_title)
                                    .setMessage(R.string.error_unlock_failed)
                                    .setPositiveButton(android.R.string.yes,
                                            (dialog1, which) -> onUnlockConfirmed(activity, dialog1, which))
                                    .show();
                        }
                        activity.getCredChecker().onShow(status);
                    } else {
                        // Sideloaded books failing with -666 or -11 get the
                        // decrypted-cannot-be-opened message instead of the credentials form.
                        activity.showErrorMessage(ReaderApplication.getContext().getResources().getString(R.string.error_decrypted_cannot_be_opened), errorInfo);
                    }
                }
                break;

            // Any other status logs book details. Books that are not sideloaded get the fatal
            // dialog, and sideloaded ones get a reportable generic cannot-open message.
            default:
                printBookInfo(e, bookState);
                if (bookState.getBookDna() != DebugFlags.BookType.SIDELOADED_BOOK) {
                    showBookOpenError(activity, bookState, errorInfo);
                } else {
                    errorInfo.setReportable(true);
                    activity.showErrorMessage(ReaderApplication.getContext().getResources().getString(R.string.error_cannot_open_book), errorInfo);
                }
                break;
        }
    }

    /**
     * Pushes the four display values to the native API in the order background, text, link, line
     * spacing. The values are passed on as given, with no range check here.
     */
    public static void initRMSDKForFirstTime(int bg, int text, int link, int lineSpacing) {
        if (DebugFlags.DEBUG) {
            Log.d(TAG, "initRMSDKForFirstTime: bgColor = " + bg + ", textColor = "
                    + text + ", linkColor = " + link + ", lineSpacing = " + lineSpacing);
        }
        ReaderActivity.getNativeReaderApi().setBackgroundColor(bg);
        ReaderActivity.getNativeReaderApi().setTextColor(text);
        ReaderActivity.getNativeReaderApi().setLinkColor(link);
        ReaderActivity.getNativeReaderApi().setLineSpacingMode(lineSpacing);
    }

    private static boolean isContentFormatError(int openStatus) {
        return openStatus == 8000;
    }

    public static boolean isValidEmail(String email) {
        Pattern p = Pattern.compile("^[\\w\\.-]+@([\\w\\-]+\\.)+[A-Z]{2,4}$", Pattern.CASE_INSENSITIVE);
        return p.matcher(email).matches();
    }

    /**
     * Decides whether a touch at (x, y) falls in a rectangle, first enlarging small rectangles to
     * a minimum touch size. With bHitTestRec set, the exact rectangle is tried first for a quick
     * true. The minimum size is now_scale / 72 * 169 and never below 50. For example, scale 72
     * gives 169, and scale 18 gives 42.25, so 50 is used.
     */
    public static boolean hitTestRegion(float x, float y, double hitAreaX1,
                                        double hitAreaY1, double hitAreaX2, double hitAreaY2, double now_scale,
                                        int page_width, int page_height, boolean bHitTestRec) {

        if (bHitTestRec) {
            if (x >= hitAreaX1 && y >= hitAreaY1 && x < hitAreaX2 && y < hitAreaY2) {
                return true;
            }
        }

        double width = hitAreaX2 - hitAreaX1;
        double height = hitAreaY2 - hitAreaY1;

        double newHitTestArea = (now_scale / 72.0) * 169.0;
        if (!(newHitTestArea > 50.0)) {
            newHitTestArea = 50.0;
        }
        // A rectangle smaller than the minimum grows equally on both sides; for example, minimum
        // 169 and height 69 add 50 above and 50 below.
        if (height < newHitTestArea) {
            double offset = (newHitTestArea - height) / 2.0;
            hitAreaY1 -= offset;
            hitAreaY2 += offset;
        }
        if (width < newHitTestArea) {
            double offset = (newHitTestArea - width) / 2.0;
            hitAreaX1 -= offset;
            hitAreaX2 += offset;
        }
        // Edges within 60 units of the left or right page side snap to that side, while top and
        // bottom are only clamped to the page. For example, page width 1000 and X2 of 950 give X2
        // of 1000, since 950 is at least 940.
        if (hitAreaX1 <= 60) {
            hitAreaX1 = 0;
        }

        if (hitAreaY1 < 0) {
            hitAreaY1 = 0;
        }

        if (hitAreaX2 >= page_width - 60) {
            hitAreaX2 = page_width;
        }
        if (hitAreaY2 > page_height) {
            hitAreaY2 = page_height;
        }

        // The final test is half-open: left and top edges count as hits, right and bottom edges do
        // not.
        if (x >= hitAreaX1 && y >= hitAreaY1 && x < hitAreaX2 && y < hitAreaY2) {
            return true;
        }
        return false;
    }

    /**
     * Only the four codes 2079 to 2082 select the ingestion error domain in
     * handleBookOpenException.
     */
    private static boolean isIngestionError(int openStatus) {
        switch (openStatus) {
            case 2079:
            case 2080:
            case 2081:
            case 2082:
                return true;
            default:
                return false;
        }
    }

    /**
     * Null and empty give false. A sign or decimal point fails the digits-only test, so "-5" and
     * "1.5" are false while "007" is true.
     */
    public static boolean isNumeric(String str) {
        return !TextUtils.isEmpty(str) && TextUtils.isDigitsOnly(str);
    }

    /**
     * Orders bookmarks by their position parsed as an int, negated when descending. If either
     * position does not parse, the failure is logged and 0 is returned, so that pair counts as
     * equal. Widening the ints to double for the comparison keeps the same order.
     */
    private static int compareBookmarks(boolean descending, Bookmark b1, Bookmark b2) {
        try {
            final int bkPos1 = Integer.parseInt(b1.getPosition());
            final int bkPos2 = Integer.parseInt(b2.getPosition());
            int diff = Double.compare(bkPos1, bkPos2);
            return descending ? -diff : diff;
        } catch (Exception e) {
            Log.e(TAG, "getBookmarksList() sort DRP bookmarks failed: " + e + ", b1: " + b1 + ", b2: " + b2);
            return 0;
        }
    }

    /**
     * Runs from the Yes button of the unlock-failed dialog. It asks the credentials checker to
     * reset its waiting-for-auth state, which is the condition that gates that dialog in
     * handleBookOpenException.
     */
    private static void onUnlockConfirmed(final ReaderActivity activity, DialogInterface dialog1, int which) {
        activity.getCredChecker().resetWaitingForAuth();
    }

    /**
     * Runs on the worker thread started by applyNativeMargins, so the native margin call happens
     * off the caller's thread.
     */
    private static void applyMarginsAsync(float[] margins, int cutoutHeight) {
        setMarginsNative(margins, cutoutHeight);
    }

    /**
     * Reads the typed text, then hides the soft keyboard for the edit field. The annotation's note
     * flag is true only for non-empty text, and the note is set even when empty. The colour hex is
     * stored as given, and the listener gets the updated annotation before the dialog is
     * dismissed, so onSave runs ahead of any dismiss callback.
     */
    private static void onSaveNote(final EditText text, final Activity activity, final Annotation
            ugcAnnotation, final String colorHex, final NoteActionListener listener, DialogInterface
                                           dialog1, int which) {
        final String reflowStr = text.getText().toString();

        InputMethodManager imm = (InputMethodManager) activity.getSystemService(
                Activity.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(text.getWindowToken(), 0);

        ugcAnnotation.setHasNote(!TextUtils.isEmpty(reflowStr));
        ugcAnnotation.setNote(reflowStr);
        ugcAnnotation.setColorHex(colorHex);

        listener.onSave(ugcAnnotation);
        dialog1.dismiss();
    }

    private static void reshowNotePopup(NookDialog dialog, DialogInterface dialog1, int which) {
        // User cancelled the delete, show the note popup again
        dialog1.dismiss();
        // The same note dialog object is shown again, so its existing views come back instead of a
        // newly built popup.
        dialog.show();
    }

    /**
     * Reports the confirmed delete to the listener, then closes the confirmation dialog that owns
     * the button.
     */
    private static void onDeleteNote(NoteActionListener listener, Annotation ugcAnnotation,
            DialogInterface dialog1, int which) {
        listener.onDelete(ugcAnnotation);
        dialog1.dismiss();
    }

    /**
     * The keyboard is hidden before the dialog closes so it does not stay on screen. onCancel then
     * runs before the dismissal, which in turn triggers onDismiss.
     */
    private static void onCancelNote(Activity activity, EditText text, NoteActionListener listener,
            Annotation ugcAnnotation, DialogInterface dialog1, int which) {
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(
                Activity.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(text.getWindowToken(), 0);
        listener.onCancel(ugcAnnotation);
        dialog1.dismiss();
    }

    /**
     * Fires on every close of the note popup, including closes caused by Save, Cancel and the
     * switch to the delete confirmation.
     */
    private static void onNoteDismissed(NoteActionListener listener, Annotation ugcAnnotation,
                                        DialogInterface dialog1) {
        listener.onDismiss(ugcAnnotation);
    }

    /**
     * Runs from the popup's neutral Delete button, before anything is deleted. It hides the
     * keyboard, closes the note popup and shows the confirmation dialog passed as dialog, whose
     * buttons then delete the note or reshow the popup.
     */
    private static void onDeleteConfirmed(Activity activity, EditText text, NookDialog dialog, DialogInterface dialog1,
            int which) {
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(
                Activity.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(text.getWindowToken(), 0);
        dialog1.dismiss();
        dialog.show();
    }

    /**
     * Makes sure the image at the given path is written and records it in the image history log.
     *
     * @param path Full path of the image
     */
    public static void dumpImage(String path) {

        // The history keeps at most 5 images, the oldest one is deleted
        List<String> lines = null;

        // With no history log yet, the list starts with just this path. If the image is missing,
        // its parent folder is created and the native dump is called up to 6 times, stopping as
        // soon as the file appears. The path is recorded even if the file never appears.
        if (!FileUtils.doesFileExist(ReaderCommonUIUtils.imageHistoryLogPath)) {
            if (DebugFlags.DEBUG)
            Log.d(TAG, "dumping image file: " + path);
            lines = new ArrayList<>();
            lines.add(path);
            final File f = new File(path);
            if (!f.exists()) {
                // Create the subfolder if doesn't exist
                File parent = f.getParentFile();
                if (parent != null && !parent.exists()) {
                    parent.mkdirs();
                }
                for (int i = 0; i < 6; i++) {
                    ReaderActivity.getNativeReaderApi().dumpImageFile();
                    if (f.exists()) {
                        break;
                    } else {
                        if (DebugFlags.DEBUG)
                        Log.d(TAG, "image files: " + path + " not found trying again");
                    }
                }
            }
        } else {
            // The log holds one path per line. Matching ignores case, and if a path repeats,
            // position ends at its last matching index.
            try {
                lines = FileUtils.readLines(ReaderCommonUIUtils.imageHistoryLogPath);
                // Iterate over the file to know if there is any image which is already there
                boolean insertFile = true;
                int position = -1;
                for (int i = 0; i < lines.size(); i++) {
                    if (lines.get(i).equalsIgnoreCase(path)) {
                        insertFile = false;
                        position = i;
                    }
                }
                // Check if this is the image and is already not in our history list
                if (insertFile) {
                    // Insert the file into the history
                    if (lines.size() >= 5) {
                        // At 5 or more entries the first, oldest entry is dropped and its file
                        // deleted before appending. For example, history A to E plus F becomes B
                        // to F, and A's file is removed.
                        String oldPath = lines.get(0);
                        // Remove the other file from the list and add our new file
                        lines.remove(0);
                        // Add our image to list
                        lines.add(path);
                        if (DebugFlags.DEBUG)
                        Log.d(TAG, "deleting image files: " + oldPath);
                        FileUtils.deleteFile(oldPath);
                    } else {
                        // Add our image to list
                        lines.add(path);
                    }
                    if (DebugFlags.DEBUG)
                    Log.d(TAG, "dumping image files: " + path);
                    // Same bounded retry as for a fresh log: up to 6 native dump calls, stopping
                    // once the file exists.
                    final File f = new File(path);
                    if (!f.exists()) {
                        for (int i = 0; i < 6; i++) {
                            ReaderActivity.getNativeReaderApi().dumpImageFile();
                            if (f.exists()) {
                                break;
                            } else {
                                if (DebugFlags.DEBUG)
                                Log.d(TAG, "image files: " + path + " not found trying again2");
                            }
                        }
                    }
                } else {
                    // Move the image to last to keep the list in least recently used order.
                    lines.remove(position);
                    lines.add(path);
                }
            } catch (IOException e) {
                if (DebugFlags.DEBUG)
                Log.d(TAG, e.getMessage());
            }
        }
        try {
            // The list is written back to the log on every call, so any reorder, eviction or new
            // entry replaces the stored history.
            FileUtils.writeToEbibList(ReaderCommonUIUtils.imageHistoryLogPath, false, lines);
        } catch (Exception e) {
            if (DebugFlags.DEBUG)
            Log.d(TAG, e.getMessage());
        }
    }

    /**
     * Returns the first word of the first line of a possibly multi-line message, or null.
     */
    private static String extractFirstWord(String message) {
        // Splits on LF or CRLF, then on single spaces. "E_X bad\nmore" gives "E_X", and a message
        // starting with a space gives an empty first word.
        if (!TextUtils.isEmpty(message)) {
            String[] lines = message.split("\\r?\\n");
            if (lines != null) {
                String[] words = lines[0].split(" ");
                if (words != null) {
                    return words[0];
                }
            }
        }
        return null;
    }

    /**
     * Logs diagnostics only: the exception, the book's EAN and path, how many hashes ReaderUtils
     * returns, and whether a file with the ".devicesalt" suffix exists next to the salt path.
     */
    private static void printBookInfo(OpenException e, BookState bookState) {
        Vector<?> hashes = ReaderUtils.getBookHashes(ReaderApplication.getContext());
        Log.e(TAG, "printBookInfo: exception: " + e.toString());
        Log.e(TAG, "printBookInfo: Book info: ean = " + bookState.getEan() + ", path = "
                + bookState.getFullPath() + ", CCHash count = " + hashes.size()
                + ", salt file exists? " + (new File(NookApplication.getRMSDKSaltFilePath() + ".devicesalt").exists()));
    }

    /**
     * Reads the file written by writeUnsavedAnnotation: the current book's EAN followed by the
     * marshalled Parcel of an annotation. A leading EAN that differs from the current book returns
     * null, so a note from another book is not restored. Any failure, including a missing file, is
     * logged as a warning and returns null, and the Parcel is recycled in every case.
     */
    public static Annotation readUnsavedAnnotation(Activity activity) {
        Parcel p = Parcel.obtain();
        Annotation result = null;
        try {
            FileInputStream input = activity.openFileInput("unsavednote");
            // The buffer is sized to the whole file, and the parcel data length is the file size
            // minus the EAN length; for example, a 13-character EAN and a 213-byte file leave 200
            // bytes of data.
            byte[] buffer = new byte[(int) input.getChannel().size()];
            int eanLength = BookState.getInstance().getEan().length();
            byte[] eanBuffer = new byte[eanLength];
            input.read(eanBuffer, 0, BookState.getInstance().getEan().length());
            String eanStr = new String(eanBuffer);
            if (!BookState.getInstance().getEan().equals(eanStr)) {
                input.close();
                return null;
            }
            int dataLength = buffer.length - eanLength;
            input.read(buffer, 0, dataLength);
            input.close();
            p.unmarshall(buffer, 0, dataLength);
            // Rewinds before reading, since createFromParcel reads from the Parcel's current
            // position.
            p.setDataPosition(0);
            result = Annotation.CREATOR.createFromParcel(p);
        } catch (Exception e) {
            Log.w(TAG, "readUnsavedAnnotation exception: " + e);
        } finally {
            p.recycle();
        }
        return result;
    }

    /**
     * Swaps the first path segment for "OEBPS" in hrefs that contain a slash but not "OEBPS/".
     * "Text/ch1.html" gives "OEBPS/ch1.html". "ch1.html", "OEBPS/ch1.html" and null all give null.
     */
    public static String toOebpsPath(String oebpsHref) {
        String result = null;
        if ((oebpsHref != null) && !oebpsHref.contains("OEBPS/") && oebpsHref.contains("/")) {
            int pos = oebpsHref.indexOf("/");
            result = "OEBPS" + oebpsHref.substring(pos);
        }
        return result;
    }

    /**
     * Posts the removal to the UI thread, as view-tree changes require. A null view or a view with
     * no parent is ignored when the task runs.
     */
    public static void removeViewOnUiThread(Activity activity, final View view) {
        activity.runOnUiThread(new Runnable() {

            @Override
            public void run() {
                if (view != null) {
                    ViewGroup parent = (ViewGroup) view.getParent();
                    if (parent != null) {
                        parent.removeView(view);
                    }
                }
            }
        });
    }

    public static void sendSyncIntentForBook(DebugFlags.BookType bookDna) {
        // Only for LOCKER_BOOK and SIDELOADED_BOOK
        if (bookDna == DebugFlags.BookType.LOCKER_BOOK || bookDna == DebugFlags.BookType.SIDELOADED_BOOK) {
            Log.d(TAG, "sendIntentToSyncUserData: sending ACTION_BN_DO_SYNC");
            // The -2 argument is passed unchanged to CloudHandler.requestSync; other book types
            // send no sync request.
            CloudHandler.requestSync(ReaderApplication.getContext(), -2);
        }
    }

    /**
     * Applies the weight name stored in the settings object through applyFontWeight.
     */
    public static void applyFontWeightFromSettings(Resources res, NotesSettings purchaseHelper) {
        applyFontWeight(res, purchaseHelper.getFontWeight());
    }

    /**
     * Looks up weightStr among the names in font_weights and sends the value at the same index in
     * font_weight_values. An unknown name falls back to index 0. The two arrays must be parallel,
     * and weightStr must not be null since equals is called on it. A null family is passed, so
     * only the weight is changed.
     */
    public static void applyFontWeight(Resources res, String weightStr) {
        int[] fontWeights = res.getIntArray(R.array.font_weight_values);
        String[] weightEntries = res.getStringArray(R.array.font_weights);
        int weightIndex = 0;
        for (int i = 0; i < weightEntries.length; i++) {
            if (weightStr.equals(weightEntries[i])) {
                weightIndex = i;
                break;
            }
        }
        ReaderActivity.getNativeReaderApi().setFontFamilyWithWeight(null, String.valueOf(fontWeights[weightIndex]));
    }

    public static void setReaderFont(String fontName) {
        // Forwards the font name straight to the native API without checking it.
        ReaderActivity.getNativeReaderApi().setFontFamily(fontName);
    }

    /**
     * Adds the cutout height to one margin depending on rotation. Rotation 0 adds it to
     * margins[0], rotation 2 adds it to margins[2], and any other rotation sends the margins as
     * given. For example, margins {40, 30, 40, 30} with cutout 24 at rotation 0 send 64, 30, 40,
     * 30. The array needs at least four entries.
     */
    private static void setMarginsNative(float[] margins, int cutoutHeight) {
        switch (ReaderCommonUIUtils.getRotation()) {
            case 0:
                ReaderActivity.getNativeReaderApi().setMargins(margins[0] + cutoutHeight, margins[1], margins[2], margins[3]);
                break;
            case 2:
                ReaderActivity.getNativeReaderApi().setMargins(margins[0], margins[1], margins[2]+cutoutHeight, margins[3]);
                break;
            default:
                ReaderActivity.getNativeReaderApi().setMargins(margins[0], margins[1], margins[2], margins[3]);
                break;
        }
    }

    public static void refreshMargins(ReaderActivity activity) {
        // Reapplies whatever margin mode the settings object currently holds, for example after a
        // layout or orientation change.
        applyNativeMargins(activity, activity.getPurchaseHelper().getMarginMode());
    }

    /**
     * Modes 1 to 3 use that mode's margins, and a landscape layout without two columns scales
     * entries 1 and 3 by a dimension resource; a factor of 0.5 turns 40 into 20. Any other mode
     * falls back to default margins and also records the mode through setMarginMode. The fallback
     * is the default page mode when orientation is 3 or 2, and the default margin style otherwise.
     */
    public static void applyNativeMargins(final ReaderActivity activity, int margin) {
        if (DebugFlags.DEBUG)
        Log.d(TAG, "setNativeMargins: " + margin);
        float m[];
        NotesSettings purchaseHelper = activity.getPurchaseHelper();
        int menu = BookState.getInstance().getOrientation();
        if ((margin == 1) ||
                (margin == 2) ||
                (margin == 3)) {
            m = ReaderCommonUIUtils.getMargins(margin);
            if (activity.isLandscape() && !activity.isTwoColumnLayout()) {
                TypedValue factor = new TypedValue();
                ReaderApplication.getContext().getResources().getValue(
                        R.dimen.margin_size_one_column_scale_factor, factor, true);
                Log.i(TAG, "one column in landscape, adjust side margin: " + factor.getFloat());
                m[1] = m[1] * factor.getFloat();
                m[3] = m[3] * factor.getFloat();
            }
        } else {
            if (menu == 3 || menu == 2) {
                m = ReaderCommonUIUtils.getMargins(ReaderCommonUIUtils.getDefaultPageMode());
            } else {
                m = ReaderCommonUIUtils.getMargins(ReaderCommonUIUtils.getDefaultMarginStyle());
            }
            purchaseHelper.setMarginMode(margin);
        }
        // The margins are copied into a final local and the cutout height is read on the calling
        // thread, so the worker thread only uses values captured here.
        final float[] fmargins = m;
        int cutoutHeight = ReaderCommonUIUtils.getCutoutHeight();
        // Returns before the native margins are applied, and the mode is saved right away without
        // waiting for the worker thread.
        new Thread(() -> ReaderHelper.applyMarginsAsync(fmargins, cutoutHeight)).start();
        purchaseHelper.saveMarginMode(margin);
    }

    /**
     * Public entry to onSaveNote for callers outside this class; the arguments are passed through
     * unchanged.
     */
    public static void onSaveNoteClicked(EditText text, Activity activity, Annotation ugcAnnotation, String colorHex, NoteActionListener listener, DialogInterface dialog1, int which) {
        onSaveNote(text, activity, ugcAnnotation, colorHex, listener, dialog1, which);
    }

    /**
     * Opens the note screen in editable mode for the standard reader, with both flags false.
     */
    public static void openEditNoteActivity(Context context, String ean, int bookDna, Annotation ugcAnnotation) {
        startEditNoteActivity(context, ean, bookDna, ugcAnnotation, /*disableEdit*/false, /*isR2Reader*/false);
    }

    /**
     * Same as openEditNoteActivity, but the caller chooses the R2 reader flag.
     */
    public static void openEditNoteActivityWithFlag(Context context, String ean, int bookDna, Annotation ugcAnnotation, boolean isR2Reader) {
        startEditNoteActivity(context, ean, bookDna, ugcAnnotation, /*disableEdit*/false, isR2Reader);
    }

    /**
     * A null annotation is logged and nothing starts. The extra key marks the mode: a null or
     * empty note adds "extra_new_note", otherwise "extra_view_note", each with an empty value. The
     * annotation goes over as the note screen's type, built by toNoteScreen. No NEW_TASK flag is
     * added, so context should be an Activity.
     */
    public static void startEditNoteActivity(Context context, String ean, int bookDna, Annotation ugcAnnotation, boolean disableEdit, boolean isR2Reader) {
        if (ugcAnnotation == null) {
            Log.w(TAG, "showEditNoteActivity: null UGCAnnotation!");
            return;
        }
        Intent intent = new Intent(context, AddEditNoteActivity.class);
        if (DebugFlags.DEBUG) {
            Log.d(TAG, "showEditNoteActivity: " + ugcAnnotation);
        }
        intent.putExtra(TextUtils.isEmpty(ugcAnnotation.getNote())
                ? "extra_new_note" : "extra_view_note", "")
                .putExtra("ean", ean)
                .putExtra("extra_bookdna", bookDna)
                .putExtra("extra_disable_edit", disableEdit)
                .putExtra("extra_ugc_annotation", toNoteScreen(new AnnotationSet.Stored(ugcAnnotation)))
                .putExtra("extra_is_r2_reader", isR2Reader);
        context.startActivity(intent);
    }

    /** The note screen's highlight: a copy of a stored annotation, with its row id, which the screen saves back. */
    public static com.bn.nook.reader.lib.ugc.UGCAnnotation toNoteScreen(com.lorvoro.lib.nookinterfaces.AnnotationsStorage.Annotation a) {
        // Offsets, note text, highlighted text, page number, modified time, the two availability
        // flags and colour are copied in that order; the last constructor argument is always 0,
        // and the id is set afterwards through setId.
        com.bn.nook.reader.lib.ugc.UGCAnnotation note = new com.bn.nook.reader.lib.ugc.UGCAnnotation(a.getStartAbsOffset(),
                a.getEndAbsOffset(), a.getNoteText(), a.getHighlightedText(), a.getPageNumber(), a.getModifiedTime(),
                a.isNoteAvailable(), a.isHightlightTextAvailable(), a.getColor(), 0);
        note.setId(a.getId());
        return note;
    }

    /**
     * Builds and shows the note popup and returns it, or returns null for a null annotation.
     * Cancel and dismissal are routed to the listener, while Save goes to a DialogClickListener
     * given the annotation, the colour and the listener. An existing editable note also gets a
     * Delete button that swaps the popup for a confirmation dialog. The heading shows the
     * highlight text on the annotation's colour.
     */
    public static NookDialog showAddNotePopup(final Activity activity, final Annotation
            ugcAnnotation, final NoteActionListener listener) {
        if (ugcAnnotation == null) {
            Log.w(TAG, "showAddNotePopup: null UGCAnnotation!");
            return null;
        }

        if (DebugFlags.DEBUG){
            Log.d(TAG, "showAddNotePopup: " + ugcAnnotation);
        }

        LinearLayout linearLayout = (LinearLayout) activity.getLayoutInflater().inflate(
                R.layout.add_note_dialog_layout, null);

        // Not cancelable, so back presses and outside taps do not close the popup; it closes
        // through its buttons or code.
        final NookDialog dialog = new NookDialog.Builder(activity, R.style.EditNoteDialogTheme)
                .setView(linearLayout).setCancelable(false).create();
        // The confirmation dialog is always created but only given a title and buttons when an
        // editable note exists.
        NookDialog deleteDialog = new NookDialog.Builder(activity).create();

        final TextView mHeadingText = linearLayout.findViewById(R.id.add_note_title);
        final TextView mCharsText = linearLayout.findViewById(R.id.add_note_char_count);
        final EditText text = linearLayout.findViewById(R.id.add_note_edit_text);
        activity.getResources().getInteger(R.integer.note_max_length);
        boolean hasNote = ((null != ugcAnnotation.getNote()) && (!ugcAnnotation.getNote().isEmpty()));

        linearLayout.findViewById(R.id.add_note_root_layout).setTag(ugcAnnotation);
        // cNow is the annotation colour run through the theme's hex formatting. storedHex forces a
        // leading "#" by replacing the first two characters, so a value such as "0xFF00FF00"
        // becomes "#FF00FF00". Color.parseColor throws IllegalArgumentException unless the result
        // is a valid colour string.
        String cNow = ReaderThemeUtils.formatThemeColorHex(
                ReaderThemeUtils.getColorForHex(ugcAnnotation.getColor()));
        String storedHex = !cNow.startsWith("#") ? "#" + cNow.substring(2) : cNow;

        if (hasNote && ugcAnnotation.isEditable()) {
            dialog.setTitle(R.string.note_dialog_header_lable_editnote);

            deleteDialog.setTitle(R.string.remove_note_popup_title);
            deleteDialog.setMessage(activity.getString(R.string.remove_note_popup_confirmation_text));

            deleteDialog.setButton(DialogInterface.BUTTON_NEGATIVE,
                    activity.getString(R.string.cancel_label),
                    (dialog1, which) -> reshowNotePopup(dialog, dialog1, which));

            deleteDialog.setButton(DialogInterface.BUTTON_POSITIVE,
                    activity.getString(R.string.note_dialog_delete_lable),
                    (dialog1, which) -> onDeleteNote(listener, ugcAnnotation, dialog1, which));
        } else {
            dialog.setTitle(R.string.note_dialog_header_lable_addnote);
        }

        dialog.setButton(DialogInterface.BUTTON_NEGATIVE, activity.getResources().getString(R.string.cancel_label),
                (dialog1, which) -> onCancelNote(activity, text, listener, ugcAnnotation, dialog1, which));

        // The Save handler receives cNow, not the "#"-prefixed storedHex used for the heading
        // background.
        dialog.setButton(DialogInterface.BUTTON_POSITIVE, activity.getResources().getString(R.string.btn_save),
                new DialogClickListener(text, activity, ugcAnnotation, cNow, listener));

        dialog.setOnDismissListener(dialog1 -> onNoteDismissed(listener, ugcAnnotation, dialog1));

        // The neutral Delete button is added under the same condition that configured the
        // confirmation dialog, so it never opens an empty dialog.
        if (hasNote && ugcAnnotation.isEditable()) {
            dialog.setButton(DialogInterface.BUTTON_NEUTRAL, activity
                            .getString(R.string.note_dialog_delete_lable),
                    (dialog1, which) -> onDeleteConfirmed(activity, text, deleteDialog, dialog1, which));
        }

        String annotationText = ugcAnnotation.getHighlightText();
        if (annotationText == null) annotationText = "";
        // Whitespace runs in the heading collapse to single spaces, so " a\n  b " shows as "a b".
        annotationText = annotationText.trim().replaceAll("\\s+", " ");

        mHeadingText.setText(annotationText);
        mHeadingText.setBackgroundColor(Color.parseColor(storedHex));

        text.addTextChangedListener(new TextWatcher() {

            @Override
            public void afterTextChanged(Editable s) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Save is enabled only while the field holds at least one character; the watcher
                // reacts to changes only, not to the initial state.
                View btn = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
                if (s.length() > 0) {
                    if (!btn.isEnabled()) {
                        btn.setEnabled(true);
                    }
                } else {
                    if (btn.isEnabled()) {
                        btn.setEnabled(false);
                    }
                }
            }
        });

        dialog.show();
        // Save is disabled after show, and an existing note's setText comes after that, so the
        // watcher's call re-enables Save and the cursor is placed at the end of the text.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(false);
        if (hasNote) {
            text.setText(ugcAnnotation.getNote());
            text.setSelection(ugcAnnotation.getNote().length());
        }
        return dialog;
    }

    private static void showBookOpenError(ReaderActivity activity, BookState bookState, ErrorInfo errorInfo) {
        // The error is marked fatal before the dialog is shown, so every book-open path that ends
        // here uses a fatal dialog.
        errorInfo.setFatal(true);
        activity.showErrorDialog(errorInfo);
    }

    public static void clearUnsavedAnnotation(Activity activity) {
        try {
            // Opening for output without append truncates the file to zero bytes instead of
            // deleting it; failures are only logged.
            FileOutputStream output = activity.openFileOutput("unsavednote", Context.MODE_PRIVATE);
            output.close();
        } catch (Exception e) {
            Log.w(TAG, "clearUnsavedAnnotation exception: " + e);
        }
    }

    // start FullscreenImageActivity
    public static final void startFullScreenImageActivity(final String videoFilepath, float startX,
                                                          float startY, float startWidth, float startHeight) {
        if (DebugFlags.DEBUG)
        Log.d(TAG, "startFullScreenImageActivity " + videoFilepath);
        // Implicit intent by action, started with NEW_TASK. It carries the file path and the
        // starting x, y, width and height as float extras.
        Intent intent = new Intent();
        intent.putExtra("current_video_filepath", videoFilepath);

        intent.putExtra("x", startX);
        intent.putExtra("y", startY);
        intent.putExtra("from_width", startWidth);
        intent.putExtra("from_height", startHeight);
        intent.setAction("com.encore.intent.action.fullscreenimage");
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        ReaderApplication.getContext().startActivity(intent);
    }

    /**
     * Turns each non-null annotation into a list row, and an empty set gives an empty list. A null
     * note or highlight becomes empty, and highlight whitespace collapses. PDFs take the native
     * label of the zero-based page, which is the stored number minus one, while other books use
     * the stored page string; any failure leaves the label blank. The numeric position is the page
     * string parsed when it is all digits, else 0.
     */
    public static CopyOnWriteArrayList<AnnotationItem> buildAnnotationList(AnnotationSet
                                                                                   annotations) {
        CopyOnWriteArrayList<AnnotationItem> aList = new CopyOnWriteArrayList<>();
        if (annotations.isEmpty()) {
            return aList;
        }
        if (annotations.size() == 0) {
            for (int i = 0; i < annotations.size(); i++)
                aList.remove(annotations.getAnnotation(i));
        } else {
            for (int i = 0; i < annotations.size(); i++) {
                Annotation annotationItem = annotations.getAnnotation(i);
                if (annotationItem == null) {
                    continue;
                }
                String note = annotationItem.getNote();
                if (note == null) {
                    note = "";
                }

                String annotationText = annotationItem.getHighlightText();
                if (annotationText == null) annotationText = "";
                annotationText = annotationText.trim().replaceAll("\\s+", " ");

                String page = "";
                try {
                    if (BookState.getInstance().isPdfBook()) {
                        int pageNo = Integer.parseInt(annotationItem.getPageNumber());
                        page = ReaderActivity.getNativeReaderApi().getPageLabel(pageNo - 1);
                    } else {
                        page = annotationItem.getPageNumber();
                    }
                } catch (Exception e) {
                    // Do nothing, continue with blank
                }
                int position = 0;
                if (TextUtils.isDigitsOnly(annotationItem.getPageNumber()))
                    position = Integer.parseInt(annotationItem.getPageNumber());

                AnnotationItem item = new AnnotationItem(page, position,
                        annotationItem.getChapterTitle() != null ? annotationItem.getChapterTitle().trim() : "",
                        annotationText, note, annotationItem.getColor(),
                        annotationItem.getTimestamp(), annotationItem.getCreatedAt(), annotationItem.getUuid());
                // The book id is set only when a ReaderActivity instance exists; otherwise the row
                // keeps its default.
                if (ReaderActivity.getInstance() != null) {
                    item.setBookId(ReaderActivity.getInstance().getBookId());
                }
                aList.add(item);
            }
        }
        return aList;
    }

    /**
     * Writes the layout read by readUnsavedAnnotation: the current EAN's bytes in the platform
     * default charset, then the marshalled annotation Parcel. MODE_PRIVATE replaces earlier
     * content, and errors are only logged.
     */
    public static void writeUnsavedAnnotation(Activity activity, Annotation ugcAnnotation) {
        try {
            FileOutputStream output = activity.openFileOutput("unsavednote", Context
                    .MODE_PRIVATE);
            Parcel p = Parcel.obtain();
            ugcAnnotation.writeToParcel(p, 0);
            output.write(BookState.getInstance().getEan().getBytes());
            output.write(p.marshall());
            output.flush();
            output.close();
        } catch (Exception e) {
            Log.w(TAG, "writeUnsavedAnnotation exception: " + e);
        }
    }

    /**
     * Builds bookmark rows while holding the class lock and the bookmark set's lock, and returns
     * null, not an empty list, when the store has no bookmark vector. For DRP books the page
     * number is the parsed position, mirrored for right-to-left as total minus position minus one.
     * For example, 20 pages and position 3 give 16. PDF and other books parse the stored page
     * number.
     */
    public static synchronized ArrayList<BookmarkItem> buildPageList(ReaderActivity activity) {
        ArrayList<BookmarkItem> pList = new ArrayList<>();
        AnnotationSet bookmarkSet = activity.getBookmarkStore();
        Vector<Bookmark> bookmarks = bookmarkSet.getBookmarks();
        if (bookmarks == null) {
            return null;
        }
        String bookmarkPosition = "";
        synchronized (bookmarkSet) {
            // DRP bookmarks are sorted by position
            if (BookState.getInstance().isDrp()) {
                final boolean reverseSort = BookState.getInstance().isRightToLeft();
                // Sorts the returned vector in place, descending for right-to-left books, before
                // the loop reads it.
                Collections.sort(bookmarks, (b1, b2) -> compareBookmarks(reverseSort, b1, b2));
            }
            for (Bookmark bookmarkItem : bookmarks) {
                int pageNumber = -1;
                String pageName = null;
                String chapterTitle = null;
                try {
                    if (BookState.getInstance().isDrp()) {
                        int bookmarkPageNo = Integer.parseInt(bookmarkItem.getPosition());
                        if (BookState.getInstance().isRightToLeft())
                            pageNumber = BookState.getInstance().getTotalPageCount() - bookmarkPageNo - 1;
                        else
                            pageNumber = bookmarkPageNo;

                        // DRP rows use the page-number label, while the cover label replaces it
                        // for page 0 and the chapter title is left blank.
                        pageName = activity.getString(R.string.page_number_label, String.valueOf(pageNumber));
                        // on EPD devices the first page is shown as the cover
                        if (EpdUtils.isEpdDevice() && pageNumber == 0) {
                            pageName = activity.getString(R.string.cover);
                        }
                        chapterTitle = "";
                    } else if (BookState.getInstance().isPdfBook()) {
                        pageNumber = Integer.parseInt(bookmarkItem.getPageNumber());
                        // PDF labels come from the native API for the zero-based page.
                        pageName = ReaderActivity.getNativeReaderApi().getPageLabel(pageNumber - 1);
                        chapterTitle = BookState.getInstance().getChapterTitle(BookState.getInstance().getChapterPositionForPage(pageNumber));
                    } else {
                        pageNumber = Integer.parseInt(bookmarkItem.getPageNumber());
                        pageName = activity.getResources().getString(R.string.page_number_label,
                                String.valueOf(pageNumber));
                        chapterTitle = BookState.getInstance().getChapterTitle(BookState.getInstance().getChapterPositionForPage(pageNumber));
                    }
                    if (chapterTitle != null) {
                        chapterTitle = chapterTitle.trim();
                    }
                } catch (NumberFormatException e) {
                    // A parse failure leaves pageNumber at -1, so the bookmark is skipped by the
                    // check below.
                    Log.v(TAG, e.getMessage());
                }
                // Rows need page 0 or higher and a non-empty position. A position equal, ignoring
                // case, to the previously added one is skipped, so only adjacent duplicates are
                // dropped; positions 5, 5, 7, 5 give rows 5, 7, 5.
                if ((pageNumber >= 0) && !TextUtils.isEmpty(bookmarkItem.getPosition())) {
                    if (!bookmarkPosition.equalsIgnoreCase(bookmarkItem.getPosition())) {
                        BookmarkItem bItem = new BookmarkItem(pageNumber, pageName, chapterTitle,
                                bookmarkItem.getPosition(), bookmarkItem.getLabel(), null,
                                 bookmarkItem.getTimestamp(), bookmarkItem.getId(), bookmarkItem.getText());
                        pList.add(bItem);
                        bookmarkPosition = bookmarkItem.getPosition();
                    } // else, don't add the same position again
                }
            }
        }
        return pList;
    }

    /**
     * Draws foreImage with its top-left at (left, top) onto bgBitmap, using the given canvas or a
     * new one on bgBitmap, and returns bgBitmap itself. If either bitmap is null or recycled,
     * nothing is drawn. A passed canvas is drawn on as is, and a new Canvas requires bgBitmap to
     * be mutable.
     */
    public static Bitmap mergeBitmap(Bitmap bgBitmap, Bitmap foreImage, Canvas canvas, int left, int top) {
        // Draw the foreground bitmap onto the background bitmap
        if ((bgBitmap != null) && (!bgBitmap.isRecycled()) && (foreImage != null) && (!foreImage.isRecycled())) {
            if (canvas == null) {
                canvas = new Canvas(bgBitmap);
            }
            canvas.drawBitmap(foreImage, left, top, null);
        }
        return bgBitmap;
    }

    /**
     * An unencrypted PDF with a userCc sends only userCc. Any other case needs both userName and
     * userCc, and missing input leaves the status at -1. Only status 0 leads to reading the hash
     * from the native API; every other status returns null.
     */
    public static String fetchDrmHash(boolean isPDF, boolean isEncrypted, String userName, String userCc) {
        Log.d(TAG, "getDrmHashFromUserCreds: isPDF = " + isPDF + ", isEncrypted = " + isEncrypted);
        int hashStat = -1;
        if (isPDF && !isEncrypted && userCc != null) {
            hashStat = ReaderActivity.getNativeReaderApi().setPassHash(null, userCc);
            Log.d(TAG, "getDrmHashFromUserCreds: hashStat = " + hashStat);
        } else if ((userName != null) && (userCc != null)) {
            hashStat = ReaderActivity.getNativeReaderApi().setPassHash(userName, userCc);
        }
        if (hashStat == 0) {
            Log.d(TAG, "getDrmHashFromUserCreds hashStat zero");
            return ReaderActivity.getNativeReaderApi().getHash();
        }
        return null;
    }

    public static String getSelectionText(double[] selectionBox) {

        // Maps the corners (selectionBox[0], selectionBox[1]) and (selectionBox[2],
        // selectionBox[3]) to reader locations and fetches the text between them, so the array
        // needs at least four entries.
        String selectedText = ReaderActivity.getNativeReaderApi().getTextBetween(
                ReaderActivity.getNativeReaderApi().getLocationAtPoint(selectionBox[0], selectionBox[1]),
                ReaderActivity.getNativeReaderApi().getLocationAtPoint(selectionBox[2], selectionBox[3]));

        if (null != selectedText) {
            // Collapse runs of whitespace between words to a single space.
            selectedText = selectedText.replaceAll("\\b\\s{2,}\\b", " ");
        }
        return selectedText;
    }

    public static String getSelectionTextClean(double[] selectionBox) {

        // Same corner-to-location lookup as getSelectionText. Null or empty text is returned
        // unchanged, and the cleanup steps run in a fixed order. Tabs turn into spaces before the
        // space step, so "a\t\tb" becomes "a  b" and then "a b". The line step keeps the last
        // matched break character twice, so four newlines become two.
        String selectedText = ReaderActivity.getNativeReaderApi().getTextBetween(
                ReaderActivity.getNativeReaderApi().getLocationAtPoint(selectionBox[0], selectionBox[1]),
                ReaderActivity.getNativeReaderApi().getLocationAtPoint(selectionBox[2], selectionBox[3]));

        if (TextUtils.isEmpty(selectedText)) return selectedText;

        // trim leading and trailing spaces
        selectedText = selectedText.trim();

        // replace tabs with spaces
        selectedText = selectedText.replace("\t", " ");

        // limits max number of empty lines to 2
        selectedText = selectedText.replaceAll("(\\n|\\r){3,}", "$1$1");

        // limits max number of consecutive spaces to 1
        selectedText = selectedText.replaceAll("[ ]{2,}", " ");

        return selectedText;
    }

    /**
     * Null or empty lookup lists give an empty list. Under lookupLock each entry becomes a row
     * with a running index starting at 0 and a date only when its timestamp is positive. The word
     * is cut to 500 characters, its whitespace collapsed, and "..." added when non-empty, so " big
     * dog " gives "big dog...". PDFs show the native label of page minus one, and other books show
     * the number itself.
     */
    public static ArrayList<LookupWordItem> buildLookupWordList(AnnotationSet annotations) {
        if (DebugFlags.DEBUG)
        Log.d(TAG, "getLookupWordsList");
        ArrayList<LookupWordItem> aList = new ArrayList<>();
        if (annotations.getLookupWords() == null) {
            return aList;
        }
        if (annotations.getLookupWords().size() > 0) {
            synchronized (annotations.lookupLock) {
                Log.d(TAG, "performLookup: getLookupWordsList synchronized start");
                int i = 0;
                for (LookupEntry lookupItem : annotations.getLookupWords()) {
                    String sPageNumber = "";
                    int pageNumber = 0;

                    String dateString = lookupItem.getTimestamp() > 0 ? AnnotationSet.formatTimestamp(lookupItem.getTimestamp()) : "";

                    String matchedText = lookupItem.getWord();
                    if (matchedText == null) matchedText = "";
                    if (matchedText.length() > 500)
                        matchedText = matchedText.substring(0, 500);

                    matchedText = matchedText.trim().replaceAll("\\s+", " ");
                    if  (matchedText.length() > 0)
                        matchedText += "...";

                    if (BookState.getInstance().isPdfBook()) {
                        pageNumber = lookupItem.getPageNumber();
                        sPageNumber = ReaderActivity.getNativeReaderApi().getPageLabel(pageNumber - 1);
                    } else {
                        pageNumber = lookupItem.getPageNumber();
                        sPageNumber = Integer.toString(lookupItem.getPageNumber());
                    }

                    LookupWordItem item = new LookupWordItem(i, lookupItem.getLanguage(), sPageNumber, pageNumber, dateString, matchedText);
                    i++;
                    aList.add(item);
                }
                Log.d(TAG, "performLookup: getLookupWordsList synchronized end");
            }
        } else {
            aList.clear();
        }
        return aList;
    }

    public static NoteIconView createNoteIcon(
            ReaderActivity activity, final Annotation annotation, boolean anyPageNumber) {
        if (DebugFlags.DEBUG)
        Log.d(TAG, "getNoteIcon: " + annotation);

        // Uses the first two values of the annotation's bounding boxes as the icon's x and y. With
        // no boxes, anyPageNumber supplies the fallback (0, offset), so the final y is 0; without
        // it, null is returned.
        double[] position = ReaderActivity.getNativeReaderApi().getBoundingBoxes(
                annotation.getStartPosition(), annotation.getEndPosition());

        if ((position == null) && (anyPageNumber))
            position = new double[] {0, activity.getResources().getDimensionPixelSize(
                    R.dimen.note_icon_y_offset)};

        if (position == null) {
            return null;
        }

        final int yPos = (int) position[1];
        final int yOffset = activity.getResources().getDimensionPixelSize(
                R.dimen.note_icon_y_offset);
        final NoteIconView noteIcon = new NoteIconView(activity);
        if (DebugFlags.DEBUG)
        Log.d(TAG, "getNoteIcon: index = " + annotation.getId() + ", position = (" + position[0] + ", "
                + position[1] + "), yOffset = " + yOffset);
        noteIcon.setPadding(0, 0, 0, 0);
        noteIcon.setImageResource(R.drawable.note_icon_nav);
        noteIcon.setId(annotation.getId());
        noteIcon.setAnnotation(annotation);
        // measure(0, 0) passes UNSPECIFIED specs, so the icon takes its natural size before it is
        // laid out.
        noteIcon.measure(0, 0);
        noteIcon.setXOffset((int) position[0]);
        // in double page mode, notes on the right-hand page are shifted by half the width
        if (ReaderActivity.getNativeReaderApi().getIsInLandscape2P()
                && (ReaderActivity.getNativeReaderApi().getPageForLocation(
                        annotation.getStartPosition()) - 1) % 2 != 0) {
            // Even page numbers get shifted: page 4 gives (4 - 1) % 2 = 1, so with viewport width
            // 1600 the icon moves right by 800.
            noteIcon.setXOffset(noteIcon.getXOffset() +
                    activity.getViewportWidth() / 2);
        }
        // The icon sits the configured offset above the box's y value.
        noteIcon.setYOffset(yPos - yOffset);
        return noteIcon;
    }

    /**
     * Converts the spine position with toOebpsPath and asks the native API for its page. It
     * returns -1 when the conversion gives null, as for "ch1.html", an href already holding
     * "OEBPS/", or null input.
     */
    public static double getPageProgress(String spinePosition, NativeReaderApi nApi) {
        double result = -1;
        spinePosition = toOebpsPath(spinePosition);
        if (!TextUtils.isEmpty(spinePosition)) {
            result = nApi.getPageForLocation(spinePosition);
        }
        return result;
    }

    public static String fixMntFileUrl(String src) {
        return src.startsWith("file:///mnt") ? src.replaceFirst("file:///mnt", "file://") : src;
    }

    public static Animation slideDownInAnimation() {
        // Loads a new Animation from the resource on every call, so each caller gets its own
        // instance.
        return AnimationUtils.loadAnimation(ReaderApplication.getContext(), R.anim.anim_slide_down_in);
    }

    public static Animation slideDownOutAnimation() {
        // Like slideDownInAnimation, a fresh instance is loaded on each call.
        return AnimationUtils.loadAnimation(ReaderApplication.getContext(), R.anim.anim_slide_down_out);
    }

    /**
     * Trims the snippet and appends "...", then prefixes "..." when the first character is not
     * uppercase. "the quick" gives "...the quick...", and "The end" gives "The end...".
     * Whitespace-only input gives "......", and null throws.
     */
    public static String formatSnippet(String rawSnippet) {
        rawSnippet = rawSnippet.trim() + "...";
        if (!Character.isUpperCase(rawSnippet.charAt(0)))
            rawSnippet = "..." + rawSnippet;
        return rawSnippet;
    }

    /**
     * Column mode 1 allows two columns only in landscape, and mode 2 never does; each mode records
     * its analytics label first. In auto mode PDFs follow the orientation. Other books need
     * landscape plus a small font index: at most 2 when reader_general_one_column is set,
     * otherwise at most the size count minus 2, so 8 sizes allow indexes 0 to 6.
     */
    public static boolean shouldUseTwoColumns(ReaderActivity activity, double fontSize, long ean) {
        switch (DeviceHelper.getColumnMode(activity, ean)) {
            case 1:
                AnalyticsManager.getInstance().contentConsumedData.mColumnMode = "Two";
                return activity.isLandscape();
            case 2:
                AnalyticsManager.getInstance().contentConsumedData.mColumnMode = "One";
                return false;
            default:
                AnalyticsManager.getInstance().contentConsumedData.mColumnMode = "Auto";
                break;
        }
        if (BookState.getInstance().isPdfBook())
            return activity.isLandscape();
        boolean useOneColumnInLandscape = activity.getResources().getBoolean(R.bool.reader_general_one_column);
        int fontSizeIndex = ReaderCommonUIUtils.findFontSizeIndex(fontSize);
        // unless PDF, double page landscape only for small font sizes.
        return activity.isLandscape() && ((useOneColumnInLandscape && fontSizeIndex <= 2)
                || (!useOneColumnInLandscape && fontSizeIndex <= ReaderCommonUIUtils.fontSizes.size() - 2));
    }

    public static int getCancelButtonId() {
        // Layout id of the credentials form's cancel button.
        return R.id.user_credentials_button_cancel;
    }

    public static int getUnlockButtonId() {
        // Layout id of the credentials form's unlock button.
        return R.id.user_credentials_button_unlock;
    }

    /** The file path of a file Uri ("file:///sdcard/a.epub" gives "/sdcard/a.epub"). */
    public static String getPathFromUri(String uri) {
        if (uri == null) {
            return null;
        }
        String path = android.net.Uri.parse(fixMntFileUrl(uri)).getPath();
        return path == null ? uri : path;
    }

    public static void setFontName(String fontName) {
        // Same effect as setReaderFont: the name goes straight to the native API.
        setReaderFont(fontName);
    }
}
