/*
 * Shows the highlights and notes saved for one product in a list under its cover, and turns a
 * chosen highlight into opening that spot in the reader, a download, an unarchive prompt or
 * audiobook playback. onViewCreated takes the product from the shared BrowseViewModel, then builds
 * the cursor-backed adapter, the cover view and, on EPD devices, a paged footer. Each row's
 * callback opens a popup menu whose choices edit, clear or delete notes and broadcast each change.
 * A DownloadManager listener and the ProductListener callback reload the product and cursor as
 * downloads move on, and can replay the last tap while playPending is set. The host activity is
 * held only from onAttach to onDetach, so most methods return early once it is null.
 */
package app.highlights;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.DataSetObserver;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.text.format.Formatter;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.fragment.app.ListFragment;
import androidx.lifecycle.ViewModelProvider;

import com.bn.nook.app.NookApplication;
import com.bn.nook.cloud.iface.Log;
import com.bn.nook.model.product.Product;
import com.bn.nook.model.product.ProductHelper;
import com.bn.nook.reader.lib.util.ReaderApplication;
import com.bn.nook.reader.util.ReaderHelper;
import com.bn.nook.util.ActivityHelper;
import com.bn.nook.util.AppSettingsUtils;
import com.bn.nook.util.ReaderUtils;
import com.bn.nook.util.SortOrder;
import com.bn.nook.widget.MenuPopupWindow;
import com.bn.nook.widget.TriBox;
import com.lorvoro.app.util.ChapterLocator;
import com.lorvoro.bnaudiobooksdk.PlayerLauncher;
import com.lorvoro.app.lib.R;
import com.lorvoro.bnaudiobooksdk.contentsui.AudioChapter;
import com.lorvoro.lib.epdcommon.EpdUtils;
import com.lorvoro.lib.epdcommon.view.EpdListFooterView;
import com.lorvoro.lib.epdcommon.view.EpdListView;
import com.lorvoro.lib.highlightsnotes.HighlightsAndNotesActivity;
import com.lorvoro.lib.library.alltitles.ProductTaskExecutor;
import com.lorvoro.productview.BadgeInfo;
import com.lorvoro.productview.LibraryListProductView;
import com.lorvoro.view.DialogBuilder;
import com.lorvoro.view.SafeToast;

import app.lrp.Annotation;
import audiobook.AudioPart;
import audiobook.BookInfo;
import audiobook.ConnectivityUtils;
import audiobook.DownloadStatus;
import sideload.DownloadManager;
import app.library.ProductListener;
import app.model.ProfileHelper;
import provider.AnnotationProvider;
import reader.state.BookState;
import tracking.DownloadState;
import app.provider.UpdateTracker;

import java.util.ArrayList;
import java.util.Iterator;


/**
 * List fragment for one product's annotations; it also acts as the ProductListener passed to the
 * unarchive task, so onDataChanged reloads the cursor.
 */
public class HighlightsPerBookFragment extends ListFragment implements ProductListener {

    private static final String TAG = "HighlightsPerBookFragment";

    /**
     * Rows shown per page on EPD devices; it sets the row height, the padding of the last page and
     * the page count in updatePageLayout.
     */
    private static final int MAX_PER_PAGE = 3;

    /**
     * Set in onAttach only when the host is a HighlightsAndNotesActivity and cleared in onDetach;
     * every guard against null in this class checks this field.
     */
    private HighlightsAndNotesActivity activity;
    private HighlightsAdapter highlightsAdapter;
    /**
     * Cursor last queried by setupAdapter; onDetach closes it if it is still open.
     */
    private Cursor cursor;

    /**
     * Posts delayed reader launches; onDestroy clears it and sets it to null, and
     * handleHighlightTap makes a new one if it is needed again.
     */
    private Handler handler = new Handler();
    private ListView listView;

    /**
     * Highlight from the last tap, kept so the download listener can replay the same tap when a
     * download finishes.
     */
    private HighlightsAdapter.HighlightItem selectedHighlight = null;
    private boolean autoDownloadParts;
    /**
     * Set by menu choice 5 and cleared by a cancelled download, a status-icon tap or a started
     * playback; while true, download progress and completion re-run handleHighlightTap.
     */
    private boolean playPending = false;
    /**
     * Limits the "download in progress" toast to once per menu choice 5; that choice resets it
     * before tapping.
     */
    private boolean downloadWarningShown = false;

    private Product product;
    /**
     * Passed to every AnnotationStore query; onViewCreated fills it from the current profile
     * record.
     */
    private long sortOrder;
    /**
     * Audiobook book info built by each audiobook tap; chapter lookup, chapter downloads and the
     * download listener read it later.
     */
    private BookInfo downloadSession;

    private EpdListFooterView footerView;
    private View footerSpacer;

    private BrowseViewModel viewModel;
    private BadgeInfo productViewModel;
    private ArrayList audioChapters;

    private MenuPopupWindow actionPopup;
    private DialogBuilder connectionDialog;
    private DialogBuilder editDialog;

    /**
     * Adapter callback for each row, giving the anchor view and item so the popup menu can be
     * placed beside that row.
     */
    private final HighlightsAdapter.HighlightActionListener itemActionListener = this::showHighlightMenu;

    /**
     * Builds or refreshes the adapter's cursor. Audiobooks query the core annotation provider by
     * EAN; other products use AnnotationStore with the sort order. The adapter and its data
     * observer are created once; later calls only swap the cursor, so the observer is never
     * registered twice.
     */
    private void setupAdapter() {
        if (activity == null) {
            return;
        }
        if (product.isAudiobook()) {
            cursor = ((AnnotationProvider) ReaderApplication.getCoreContext().getAnnotationProvider())
                    .queryAnnotations(activity.getContentResolver(), product.getEan());
        } else {
            cursor = AnnotationStore.queryAnnotations(activity, product.getEan(), sortOrder);
        }
        if (highlightsAdapter == null) {
            highlightsAdapter = new HighlightsAdapter(activity, cursor, true, product, itemActionListener);
            highlightsAdapter.registerDataSetObserver(dataObserver);
        } else {
            highlightsAdapter.swapCursor(cursor);
        }
        // The product's own annotations are handed over on both paths, after the cursor is in
        // place.
        highlightsAdapter.setAnnotations(product.getAnnotations());
    }

    /**
     * Returns true when a download may start. With no activity it returns true, because there is
     * nothing to prompt on. A failed check counts as no network and shows a toast. With network
     * present, a cellular restriction shows its own dialog and still returns false.
     */
    private boolean checkConnectivity() {
        if (activity == null) {
            return true;
        }
        boolean available;
        try {
            available = AppSettingsUtils.ensureNetworkOrPrompt(activity);
        } catch (Exception e) {
            Log.d(TAG, "Failed to determine connectivity.", e);
            available = false;
        }
        if (!available) {
            showErrorToast(R.string.error_conn_message);
            return false;
        }
        if (AppSettingsUtils.isCellularRestricted(activity)) {
            AppSettingsUtils.showCellularOffDialog(activity);
            return false;
        }
        return true;
    }

    private void showErrorToast(int messageRes) {
        if (activity == null) {
            return;
        }
        SafeToast.createFromResource(activity, messageRes, Toast.LENGTH_LONG).show();
    }

    /**
     * Dismisses and forgets the note dialog; it runs from dismissPopups and onDestroy, so a dialog
     * is not left tied to a fragment that is gone.
     */
    private void dismissEditDialog() {
        if (editDialog != null) {
            editDialog.dismiss();
            editDialog = null;
        }
    }

    /**
     * Opens the note editor in one of two ways, chosen by a boolean resource: a separate edit
     * activity, given the item's EAN and position, or an in-place popup whose callbacks write to
     * AnnotationStore here.
     */
    private void editNote(final Annotation highlight, final HighlightsAdapter.HighlightItem item) {
        if (activity == null) {
            return;
        }
        if (activity.getResources().getBoolean(R.bool.reader_edit_note_in_activity)) {
            ReaderHelper.openEditNoteActivity(activity, item.ean, item.position, highlight);
            return;
        }
        editDialog = ReaderHelper.showAddNotePopup(activity, highlight, new ReaderHelper.NoteActionListener() {
            @Override
            public void onDelete(Annotation annotation) {
                if (activity != null) {
                    annotation.setLastModified(System.currentTimeMillis());
                    AnnotationStore.updateNote(activity, annotation.getId(), annotation.getNote());
                }
            }

            @Override
            public void onSave(Annotation annotation) {
                if (activity != null) {
                    annotation.setLastModified(System.currentTimeMillis());
                    AnnotationStore.saveAnnotation(activity, annotation.getId(), annotation.getLocation(), annotation.getNote(), annotation.getColor());
                    showEditNote(item.ean, annotation);
                }
            }

            @Override
            public void onDismiss(Annotation annotation) {
            }

            @Override
            public void onCancel(Annotation annotation) {
            }
        });
    }

    /**
     * Reports an edited note with the removed flag false, so receivers treat the annotation as
     * changed and not deleted.
     */
    private void showEditNote(String ean, Annotation highlight) {
        broadcastHighlightChange(ean, highlight, false);
    }

    /**
     * Highlights that carry a note ask for confirmation first, and deletion happens in
     * onDeleteConfirmed. A plain highlight is deleted at once, broadcast as removed, and the view
     * closes if that was the last one.
     */
    private void confirmRemoveHighlight(final Annotation highlight, final HighlightsAdapter.HighlightItem item) {
        if (activity == null) {
            return;
        }
        if (item.hasNote) {
            new DialogBuilder.Builder(activity)
                    .setTitleRes(R.string.remove_highlight_popup_title)
                    .setMessageRes(R.string.remove_highlight_popup_confirmation_text)
                    .setPositiveButton(R.string.note_dialog_delete_lable, (dialog, which) -> onDeleteConfirmed(item, highlight, dialog, which))
                    .setButton(R.string.cancel_label, HighlightsPerBookFragment::dismissDialog)
                    .create().show();
            return;
        }
        AnnotationStore.deleteAnnotation(activity, item.annotationId);
        broadcastHighlightChange(item.ean, highlight, true);
        finishIfNoHighlights();
    }

    /**
     * Runs the same delete, broadcast and empty check as the unconfirmed path, and also dismisses
     * the confirmation dialog.
     */
    private void onDeleteConfirmed(HighlightsAdapter.HighlightItem item, Annotation highlight, DialogInterface dialog, int which) {
        AnnotationStore.deleteAnnotation(activity, item.annotationId);
        broadcastHighlightChange(item.ean, highlight, true);
        dialog.dismiss();
        finishIfNoHighlights();
    }

    private static void dismissDialog(DialogInterface dialog, int which) {
        dialog.dismiss();
    }

    /**
     * Clears the note in memory and stores the now empty note, then broadcasts an update; the
     * highlight itself stays.
     */
    private void clearHighlightNote(Annotation highlight, HighlightsAdapter.HighlightItem item) {
        if (activity == null) {
            return;
        }
        highlight.setHasNote(false);
        highlight.setNote("");
        AnnotationStore.updateNote(activity, item.annotationId, highlight.getNote());
        showEditNote(item.ean, highlight);
    }

    /**
     * Starts one audiobook part download after two checks: there must be network, and no download
     * may already run for that product EAN. The product is flagged as downloading before the
     * intent goes out, so a second request meanwhile gets the in-progress toast instead.
     */
    private void downloadChapter(BookInfo bookInfo, AudioChapter audioChapter) {
        if (activity == null) {
            return;
        }
        if (!AppSettingsUtils.ensureNetworkOrPrompt(activity)) {
            Toast.makeText(activity, activity.getString(R.string.part_download_no_network), Toast.LENGTH_LONG).show();
            return;
        }
        if (PlayerLauncher.isDownloading(activity, audioChapter.getAudioProduct().getEan())) {
            Toast.makeText(activity, activity.getString(R.string.part_download_in_progress), Toast.LENGTH_LONG).show();
            return;
        }
        PlayerLauncher.setDownloading(activity, audioChapter.getAudioProduct().getEan(), true);
        audioChapter.setDownloadStatus(DownloadStatus.DOWNLOADING);
        int partNumber = audioChapter.getPartNumber();
        Log.d(TAG, "downloadChapter: Launch download for content id " + bookInfo.getContentId() + " part " + partNumber);
        Intent intent = new Intent("com.lorvoro.bnaudiobooksdk.intent.download.audiobook");
        intent.putExtra("com.lorvoro.bnaudiobooksdk.extra.bn.audiobook.product", audioChapter.getAudioProduct());
        // the download service counts parts from zero
        intent.putExtra("com.lorvoro.bnaudiobooksdk.extra.audiobook.part.num", partNumber - 1);
        ActivityHelper.startActivity(activity, intent);
    }

    /**
     * Finds the chapter holding any part whose id equals the item's partId, by walking every
     * chapter of the current downloadSession. It returns null for a null item or when no part
     * matches, and callers treat null as nothing to do.
     */
    private AudioChapter findChapterFor(HighlightsAdapter.HighlightItem item) {
        if (item == null) {
            return null;
        }
        ArrayList chapters = PlayerLauncher.getAudioChapters(downloadSession);
        // Keeps the chapter list from the last lookup.
        audioChapters = chapters;
        Iterator chapterIterator = chapters.iterator();
        while (chapterIterator.hasNext()) {
            AudioChapter chapter = (AudioChapter) chapterIterator.next();
            Iterator partIterator = chapter.getParts().iterator();
            while (partIterator.hasNext()) {
                if (((AudioPart) partIterator.next()).getPartId() == item.partId) {
                    return chapter;
                }
            }
        }
        return null;
    }

    /**
     * Links the footer page control to the list and adds an empty spacer row that updatePageLayout
     * later resizes. The spacer from an earlier call is removed first, so rebuilding the cover
     * does not stack spacer rows. The spacer starts with MATCH_PARENT width and zero height, and
     * is added as a row that cannot be selected.
     */
    private void setupFooter() {
        if (activity == null) {
            return;
        }
        EpdListFooterView footer = getView().findViewById(R.id.list_footer_view);
        footerView = footer;
        footer.setPageInterface((EpdListView) listView);
        if (footerSpacer != null && footerSpacer.getParent() instanceof View) {
            listView.removeFooterView((View) footerSpacer.getParent());
        }
        ViewGroup spacerWrapper = new FrameLayout(activity);
        footerSpacer = new View(activity);
        spacerWrapper.addView(footerSpacer, new FrameLayout.LayoutParams(-1, 0));
        listView.addFooterView(spacerWrapper, null, false);
        // On EPD devices the list pages through the footer control instead of scrolling.
        if (EpdUtils.isEpdDevice() && (listView instanceof EpdListView)) {
            ((EpdListView) listView).setNoScroll(true);
            ((EpdListView) listView).disableEpdScroll();
            ((EpdListView) listView).setFooterView(footerView);
        }
    }

    /**
     * Sizes rows so MAX_PER_PAGE fit the list height and pads the last page to a full page.
     * Example: a 900 px list with 2 px dividers gives rows of 900/3-2 = 298 px; 7 items leave a
     * remainder of 1, so 2 padding rows make a 596 px spacer, and the pages come to (7+3-1)/3 = 3.
     * With 6 items the padding is (3-0)%3 = 0.
     */
    private void updatePageLayout() {
        int dividerHeight = listView.getHeight() / MAX_PER_PAGE - listView.getDividerHeight();
        highlightsAdapter.setRowHeight(dividerHeight);
        int count = highlightsAdapter.getCount();
        int remainder = count % MAX_PER_PAGE;
        // pad the last page with empty space so that it keeps full-page paging
        int columns = (MAX_PER_PAGE - remainder) % MAX_PER_PAGE;
        ViewGroup.LayoutParams params = footerSpacer.getLayoutParams();
        if (params != null) {
            params.height = columns * dividerHeight;
            footerSpacer.setLayoutParams(params);
        }
        // Zero items still count as one page; in that case the real last index passed below is -1.
        int pages = count == 0 ? 1 : ((count + MAX_PER_PAGE) - 1) / MAX_PER_PAGE;
        footerView.setTotalPages(pages);
        ((EpdListView) listView).setPerPageCount(MAX_PER_PAGE);
        ((EpdListView) listView).setRealLastIndex(count - 1);
    }

    /**
     * EPD devices accept any non-null product; elsewhere, products whose file path has the DRP
     * book format are refused and get the not-viewable dialog.
     */
    private boolean canOpenProduct(Product product) {
        if (product == null) {
            return false;
        }
        if (EpdUtils.isEpdDevice()) {
            return true;
        }
        return SortOrder.BookFormat.DRP != SortOrder.getBookFormat(product.getFilePath());
    }

    /**
     * Opens the reader at the highlight's location and page, or at the default location when there
     * is no item, then finishes the host activity. A page number that does not parse is logged and
     * passed as -1.
     */
    private void openReaderAt(HighlightsAdapter.HighlightItem item, Product product) {
        if (item != null) {
            int page = -1;
            try {
                page = Integer.parseInt(item.pageNumber);
            } catch (Exception e) {
                Log.e(TAG, "Parsing highlight pageNumber error: " + e.getMessage());
            }
            ReaderUtils.launchReaderPosted(activity, product, item.location, null, null, page);
        } else {
            ReaderUtils.launchReaderAtLocation(activity, product, null, null, null);
        }
        activity.finish();
    }

    private static void dismissNotViewableDialog(DialogInterface dialog, int which) {
        dialog.dismiss();
    }

    private void showNotViewableDialog() {
        if (activity != null) {
            new DialogBuilder.Builder(activity)
                    .setTitleRes(R.string.annotation_not_viewable_title)
                    .setMessageRes(R.string.annotation_not_viewable_msg)
                    .setButton(R.string.ok, (dialog, which) -> dismissNotViewableDialog(dialog, which))
                    .create().show();
        }
    }

    /**
     * Picks the unarchive message. Example: an audiobook with no connection that is downloaded and
     * not a sample gets the warning message, and so does an ebook meeting those two terms, since
     * its connectivity flag is always false. Any other case gets the no-download message. The same
     * flag goes to the unarchive task.
     */
    private void showUnarchiveDialog() {
        boolean audiobook = product.isAudiobook();
        boolean canUnarchive = false;
        boolean hasConnectivity = audiobook && ConnectivityUtils.isConnected(activity);
        if (!hasConnectivity && !product.isSample() && product.isDownloaded()) {
            canUnarchive = true;
        }
        boolean showDownloadWarning = canUnarchive;
        new DialogBuilder.Builder(activity)
                .setPositiveButton(R.string.unarchive, (dialog, which) -> unarchiveProduct(showDownloadWarning, dialog, which))
                .setButton(R.string.cancel_label, (dialog, which) -> dismissUnarchiveDialog(dialog, which))
                .setTitleRes(R.string.unarchive_item_title)
                .setMessageRes(showDownloadWarning
                        ? R.string.unarchive_item_warning_message
                        : R.string.unarchive_item_no_download_warning_message)
                .create().show();
    }

    /**
     * Hands the product to the shared task executor with this fragment as listener; the dialog is
     * closed first.
     */
    private void unarchiveProduct(boolean showDownloadWarning, DialogInterface dialog, int buttonId) {
        dialog.dismiss();
        ProductTaskExecutor.Companion.getSharedInstance().submitWithContext(activity, product, null, showDownloadWarning, this);
    }

    private static void dismissUnarchiveDialog(DialogInterface dialog, int which) {
        dialog.dismiss();
    }

    private static void dismissAudioDialog(DialogInterface dialog, int which) {
        dialog.dismiss();
    }

    /**
     * Public so the host can close the popup menu and note dialog, for example before changing
     * screens.
     */
    public void dismissPopups() {
        if (actionPopup != null && actionPopup.isShowing()) {
            actionPopup.dismiss();
            actionPopup = null;
        }
        dismissEditDialog();
    }

    /**
     * Playback needs an audio output: when none is available, a dialog is made once, kept and
     * shown again, and onPause drops it. Otherwise the profile id is stored, a fresh product is
     * read by EAN, the player starts with the profile key, and the host activity finishes.
     */
    private void playAudiobook(long currentProfileId, String profileKey) {
        if (activity == null) {
            return;
        }
        if (!AppSettingsUtils.isListeningDeviceAvailable(activity)) {
            if (connectionDialog == null) {
                connectionDialog = AppSettingsUtils.createNoAudioOutputDialog(activity);
            }
            connectionDialog.show();
            return;
        }
        PlayerLauncher.setAudiobookId(currentProfileId);
        HighlightsAndNotesActivity currentActivity = activity;
        Product parcelableProduct = ProductHelper.getParcelableProduct(currentActivity, product.getEan());
        ProductHelper.launchAudiobookPlayer(currentActivity, parcelableProduct, null, profileKey);
        activity.finish();
    }

    /**
     * Central handler for a chosen highlight or the cover's status icon; item is null for the
     * icon. It remembers the selection, prompts to unarchive archived products, then handles
     * ebooks and audiobooks on separate paths. Download callbacks call it again with the saved
     * selection, so each branch must cope with being repeated.
     */
    private void handleHighlightTap(HighlightsAdapter.HighlightItem item) {
        if (activity == null || product == null) {
            return;
        }
        selectedHighlight = item;
        if (product.isArchived()) {
            showUnarchiveDialog();
            return;
        }
        // Ebook path. An ebook that opens in the reader is launched at the highlight, and a
        // non-viewable one gets a dialog. Otherwise a needed download starts after the
        // connectivity check, an openable product goes to the task executor unless cellular use is
        // restricted, and anything else goes to the shared executor.
        if (!product.isAudiobook()) {
            if (product.isOpenableInReader(activity)) {
                if (canOpenProduct(product)) {
                    BookState bookState = BookState.getInstance();
                    // When the reader state is missing or belongs to another EAN, a finish-reader
                    // intent is sent before the new launch.
                    if (bookState == null || !TextUtils.equals(bookState.getEan(), product.getEan())) {
                        sendFinishReader();
                    }
                    if (handler == null) {
                        handler = new Handler();
                    } else {
                        // Dropping earlier pending callbacks means repeated taps within the 100 ms
                        // delay still start only one launch.
                        handler.removeCallbacksAndMessages(null);
                    }
                    Product target = product;
                    handler.postDelayed(() -> openReaderAt(item, target), 100L);
                    return;
                }
                showNotViewableDialog();
                return;
            }
            if (product.needsDownload()) {
                if (!checkConnectivity()) {
                    return;
                }
                ProductHelper.downloadProduct(activity, product.getEan(), product.getFileSize());
                return;
            }
            if (product.isOpenable(activity)) {
                try {
                    if (AppSettingsUtils.isCellularRestricted(activity)) {
                        AppSettingsUtils.showCellularOffDialog(activity);
                    } else {
                        ProductTaskExecutor.getInstance().submitWithContext(activity, product, null, true, null);
                    }
                } catch (Exception e) {
                    Log.w(TAG, e);
                }
                return;
            }
            ProductTaskExecutor.Companion.getSharedInstance().submitWithContext(activity, product, null, true, null);
            return;
        }
        // Audiobook path. The book info for the highlight's profile key is rebuilt on every tap.
        // When online, playback starts at once and clears any pending play.
        String profileKey = selectedHighlight == null ? null : selectedHighlight.profileKey;
        downloadSession = ChapterLocator.getBookInfo(product, activity, profileKey);
        autoDownloadParts = PlayerLauncher.getBooleanPref(activity, "auto_download_audiobooks_in_parts", false);
        long currentProfileId = ProfileHelper.getCurrentProfileId(activity);
        if (ConnectivityUtils.isConnected(activity)) {
            playPending = false;
            playAudiobook(currentProfileId, profileKey);
            return;
        }
        // Offline with no file path: with part-by-part download on, a chapter not yet downloaded
        // asks to download it. A chapter already downloaded, or no matching chapter, opens the
        // product if it can be opened.
        if (TextUtils.isEmpty(product.getFilePath())) {
            if (autoDownloadParts) {
                AudioChapter chapter = findChapterFor(item);
                if (chapter != null && chapter.getDownloadStatus() != DownloadStatus.DOWNLOADED) {
                    int partNumber = chapter.getPartNumber();
                    DialogBuilder.Builder dialogBuilder = new DialogBuilder.Builder(activity)
                            .setTitle(activity.getString(R.string.chapter_not_downloaded_title, partNumber))
                            .setMessage(activity.getString(R.string.chapter_not_downloaded_msg, partNumber, Formatter.formatFileSize(NookApplication.getContext(), PlayerLauncher.getPartSize(chapter.getSize()))))
                            .setPositiveButton(R.string.chapter_not_downloaded_pos_button, (dialog, which) -> onAudioChapterConfirmed(chapter, dialog, which))
                            .setButton(R.string.cancel_button, (dialog, which) -> dismissAudioDialog(dialog, which));
                    dialogBuilder.showDialog();
                } else if (product.isOpenable(activity)) {
                    ProductTaskExecutor.getInstance().submitWithContext(activity, product, null, true, null);
                }
                return;
            }
            if (product.isOpenable(activity)) {
                ProductTaskExecutor.getInstance().submitWithContext(activity, product, null, true, null);
            }
            return;
        }
        // Offline with a file: a play request from the menu runs as soon as the content is ready.
        if (ChapterLocator.isContentReady(activity, downloadSession) && playPending) {
            playPending = false;
            playAudiobook(currentProfileId, profileKey);
            return;
        }
        // With part downloads on and a real item: chapter statuses other than NOT_DOWNLOADED play
        // when the content is ready and otherwise do nothing. A NOT_DOWNLOADED chapter offers its
        // download. While its product is downloading, the in-progress toast is shown only once.
        if (autoDownloadParts && item != null) {
            AudioChapter chapter = findChapterFor(item);
            if (chapter == null) {
                return;
            }
            if (!PlayerLauncher.isDownloading(activity, chapter.getAudioProduct().getEan())) {
                if (chapter.getDownloadStatus() != DownloadStatus.NOT_DOWNLOADED || chapter.getDownloadStatus() == DownloadStatus.DOWNLOADING) {
                    if (ChapterLocator.isContentReady(activity, downloadSession)) {
                        playAudiobook(currentProfileId, profileKey);
                        return;
                    }
                    return;
                }
                int partNumber = chapter.getPartNumber();
                DialogBuilder.Builder dialogBuilder = new DialogBuilder.Builder(activity)
                        .setTitle(activity.getString(R.string.chapter_not_downloaded_title, partNumber))
                        .setMessage(activity.getString(R.string.chapter_not_downloaded_msg, partNumber, Formatter.formatFileSize(NookApplication.getContext(), PlayerLauncher.getPartSize(chapter.getSize()))))
                        .setPositiveButton(R.string.chapter_not_downloaded_pos_button, (dialog, which) -> onDownloadChapterConfirmed(chapter, dialog, which))
                        .setButton(R.string.cancel_button, (dialog, which) -> dismissChapterDialog(dialog, which));
                dialogBuilder.showDialog();
                return;
            }
            if (!downloadWarningShown) {
                Toast.makeText(activity, activity.getString(R.string.part_download_in_progress), Toast.LENGTH_LONG).show();
                downloadWarningShown = true;
                return;
            }
            return;
        }
        // Status-icon taps with no part-by-part handling play ready content, or else open the
        // product if possible.
        if (selectedHighlight == null) {
            if (ChapterLocator.isContentReady(activity, downloadSession)) {
                playAudiobook(currentProfileId, profileKey);
                return;
            } else if (product.isOpenable(activity)) {
                ProductTaskExecutor.getInstance().submitWithContext(activity, product, null, true, null);
                return;
            } else {
                return;
            }
        }
    }

    private void onDownloadChapterConfirmed(AudioChapter chapter, DialogInterface dialog, int buttonId) {
        downloadChapter(downloadSession, chapter);
        dialog.dismiss();
    }

    private static void dismissChapterDialog(DialogInterface dialog, int which) {
        dialog.dismiss();
    }

    private void onAudioChapterConfirmed(AudioChapter chapter, DialogInterface dialog, int buttonId) {
        downloadChapter(downloadSession, chapter);
        dialog.dismiss();
    }

    /**
     * The cover's status icon runs the tap handler with no highlight and clears any pending play
     * first.
     */
    private void onStatusIconClicked(View view) {
        playPending = false;
        handleHighlightTap(null);
    }

    /**
     * Re-queries the annotations and, when none remain or the query gives null, removes this
     * fragment and pops the back stack. The activity finishes if the stack is then empty. The
     * check cursor is closed at once, because it is used only for its count.
     */
    private void finishIfNoHighlights() {
        Cursor annotations = AnnotationStore.queryAnnotations(activity, product.getEan(), sortOrder);
        boolean empty = annotations == null || annotations.getCount() == 0;
        if (annotations != null) {
            annotations.close();
        }
        if (empty) {
            FragmentActivity fragmentActivity = activity;
            if (fragmentActivity != null) {
                FragmentManager manager = fragmentActivity.getSupportFragmentManager();
                FragmentTransaction tx = manager.beginTransaction();
                tx.remove(this);
                tx.commit();
                manager.popBackStack();
                if (manager.getBackStackEntryCount() == 0) {
                    activity.finish();
                }
            }
        }
    }

    /**
     * Sends the highlight-updated intent with the EAN, the removed flag and the annotation. When
     * the product is reader-ready, the host is also marked as needing a refresh.
     */
    private void broadcastHighlightChange(String ean, Annotation highlight, boolean removed) {
        if (activity == null) {
            return;
        }
        Intent intent = new Intent("com.bn.nook.highlightnotes.action.HIGHLIGHT_UPDATED");
        intent.putExtra("ean", ean);
        intent.putExtra("com.bn.nook.highlightnotes.extra.REMOVE_ANNOTATION", removed);
        intent.putExtra("extra_ugc_annotation", highlight);
        ActivityHelper.startActivity(activity, intent);
        if (product != null && product.isReaderReady() && activity != null) {
            activity.setRefreshNeeded(true);
        }
    }

    private void sendFinishReader() {
        Intent intent = new Intent("com.bn.intent.action.FINISH_READER");
        ActivityHelper.startActivity(getActivity(), intent);
    }

    private void rebuildCoverView() {
        View contentView = getView();
        setupCoverView(contentView);
    }

    /**
     * Rebuilds everything tied to the product: the adapter cursor, EPD paging and the cover view.
     * It skips work while the fragment is being removed. Paging is posted so updatePageLayout runs
     * later on the UI thread, after the list has its height. Layouts without the cover container
     * stop after the adapter and paging setup.
     */
    private void setupCoverView(View contentView) {
        if (activity == null || isRemoving()) {
            return;
        }
        setupAdapter();
        if (EpdUtils.isEpdDevice()) {
            setupFooter();
            contentView.post(this::updatePageLayout);
        }
        ViewGroup bookCoverView = contentView.findViewById(R.id.hl_book_cover_view);
        if (bookCoverView == null) {
            Log.w(TAG, "Failed to findViewByID - book_cover_view; Landscape?");
            return;
        }
        bookCoverView.removeAllViews();
        LayoutInflater inflater = LayoutInflater.from(contentView.getContext());
        LibraryListProductView view = LibraryListProductView.ProductHolder.create(inflater, bookCoverView, new LibraryListProductView.ProductHolder.Params(false, null, null)).getProductView();
        bookCoverView.addView(view);
        // The cover badge model is rebuilt from the current product each time, so a reloaded
        // product shows its new state.
        productViewModel = new BadgeInfo.Builder().withDefaults().withBorder().withCount().setHidden(true).build(product);
        view.bindListener(productViewModel, TriBox.CheckState.UNCHECKED);
        view.getStatusIconView().setOnClickListener(this::onStatusIconClicked);
    }

    /**
     * Called on a worker thread: it looks the product up again by EAN, using the sideload lookup
     * for sideloaded items, then posts the swap and cover rebuild to the UI thread. A missing host
     * or a failed lookup leaves everything unchanged.
     */
    private void reloadProduct() {
        Product current = product;
        if (current != null) {
            Product loaded = current.isSideloaded()
                    ? ProductHelper.getParcelableProductByEan(getActivity(), current.getEan())
                    : ProductHelper.getParcelableProduct(getActivity(), current.getEan());
            HighlightsAndNotesActivity host = activity;
            if (host != null && loaded != null) {
                host.runOnUiThread(() -> {
                    product = loaded;
                    rebuildCoverView();
                });
            }
        }
    }

    /**
     * Turns a menu choice into an action on one highlight. An Annotation is built from the row's
     * fields with the row's id, and the popup is closed before acting. Ids: 1 removes, 2 and 4
     * edit the note, 3 clears it, 5 marks a pending play and re-runs the tap.
     */
    private void onHighlightMenuItem(final HighlightsAdapter.HighlightItem item, AdapterView<?> parent, View view, int position, long id) {
        final Annotation highlight = new Annotation(item.location, item.text, item.selection, item.note, item.pageNumber, item.timeStamp, item.lastModified, item.hasNote, !TextUtils.isEmpty(item.note), item.color, 0, item.shape, item.cfi, item.shape);
        highlight.setId(item.annotationId);
        actionPopup.dismiss();
        switch ((int) id) {
            case 1:
                confirmRemoveHighlight(highlight, item);
                return;
            case 2:
            case 4:
                editNote(highlight, item);
                return;
            case 3:
                clearHighlightNote(highlight, item);
                return;
            case 5:
                playPending = true;
                if (activity != null) {
                    // Id 5 does nothing further when the row's last page is non-zero, differs from
                    // its shape value and equals its page count; playPending stays set.
                    if (item.lastPage != 0 && item.lastPage != item.shape && item.lastPage == item.pageCount) {
                        return;
                    }
                    downloadWarningShown = false;
                    handleHighlightTap(item);
                    return;
                }
                return;
            default:
                Log.v(TAG, "Got unknown id: " + id);
                return;
        }
    }

    /**
     * Builds a fresh popup menu for one row, closing any menu already open. Item 5 is hidden when
     * the product is not downloaded, and the rest of the menu depends on whether the row has a
     * note. The popup is anchored at the centre of the row; any failure while showing it dismisses
     * the menu.
     */
    private void showHighlightMenu(View anchor, final HighlightsAdapter.HighlightItem item) {
        if (actionPopup != null && actionPopup.isShowing()) {
            actionPopup.dismiss();
            actionPopup = null;
        }
        if (activity == null) {
            return;
        }
        actionPopup = MenuPopupWindow.create(activity, MenuPopupWindow.ItemMenuType.MAIN);
        AdapterView.OnItemClickListener itemClickListener = (parent, view, position, id) -> onHighlightMenuItem(item, parent, view, position, id);
        if (actionPopup.isShowing()) {
            actionPopup.dismiss();
            return;
        }
        actionPopup.setItemClickListener(itemClickListener);
        int[] hiddenItems = product.isDownloaded() ? new int[0] : new int[]{5};
        if (item.hasNote) {
            actionPopup.setHiddenItems(MenuItemIds.WITH_NOTE, hiddenItems);
        } else {
            actionPopup.setHiddenItems(MenuItemIds.WITHOUT_NOTE, hiddenItems);
        }
        int[] viewLocation = new int[2];
        anchor.getLocationInWindow(viewLocation);
        MenuPopupWindow menu = actionPopup;
        menu.getContentView().measure(View.MeasureSpec.makeMeasureSpec(0, 0), View.MeasureSpec.makeMeasureSpec(0, 0));
        try {
            // open the menu above the anchor when it would not fit below it
            if (viewLocation[1] + menu.getContentView().getMeasuredHeight() * 3.5 > getScreenHeight()) {
                menu.setShowAbove(true);
                menu.showAt(anchor, viewLocation[0] + anchor.getWidth() / 2, viewLocation[1] + anchor.getHeight() / 2);
            } else {
                menu.showAt(anchor, viewLocation[0] + anchor.getWidth() / 2, viewLocation[1] + anchor.getHeight() / 2);
            }
        } catch (Exception e) {
            if (actionPopup != null) {
                actionPopup.dismiss();
            }
        }
    }

    /**
     * Returns 0 when detached, so the fit test above then always picks showing above for rows on
     * screen.
     */
    public int getScreenHeight() {
        if (activity == null) {
            return 0;
        }
        DisplayMetrics metrics = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
        return metrics.heightPixels;
    }

    /**
     * Page controls for the host, forwarded to the EPD list; they do nothing before the list
     * exists.
     */
    public void goNextPage() {
        if (listView != null) {
            ((EpdListView) listView).goNextPage();
        }
    }

    public void goPreviousPage() {
        if (listView != null) {
            ((EpdListView) listView).goPreviousPage();
        }
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        if (context instanceof HighlightsAndNotesActivity) {
            activity = (HighlightsAndNotesActivity) context;
        }
    }

    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle savedInstanceState) {
        return layoutInflater.inflate(R.layout.hl_fragment_highlights_single_book, viewGroup, false);
    }

    /**
     * Teardown order: detach the adapter from the list, unregister the observer, swap in no
     * cursor, stop the download listener and clear the host's fragment state. Pending handler work
     * is dropped last, so a queued reader launch cannot run after destruction.
     */
    @Override
    public void onDestroy() {
        if (listView != null) {
            listView.setAdapter(null);
        }
        if (highlightsAdapter != null) {
            highlightsAdapter.unregisterDataSetObserver(dataObserver);
            highlightsAdapter.swapCursor(null);
        }
        DownloadManager.getInstance().removeListener(downloadListener);
        if (activity != null) {
            activity.clearFragmentState();
        }
        dismissEditDialog();
        super.onDestroy();
        if (handler != null) {
            handler.removeCallbacksAndMessages(null);
            handler = null;
        }
    }

    @Override
    public void onDetach() {
        // The last cursor is closed here if still open, and any failure is ignored; the activity
        // reference is dropped after that.
        super.onDetach();
        if (cursor != null && !cursor.isClosed()) {
            try {
                cursor.close();
            } catch (Exception ignored) {
            }
        }
        activity = null;
    }

    @Override
    public void onPause() {
        // Popups and the cached no-audio dialog are closed and forgotten, so they are built again
        // after resume.
        super.onPause();
        if (actionPopup != null && actionPopup.isShowing()) {
            actionPopup.dismiss();
            actionPopup = null;
        }
        if (connectionDialog != null) {
            connectionDialog.dismiss();
            connectionDialog = null;
        }
    }

    /**
     * The list must be found before setupCoverView, because the footer setup uses it, and the
     * adapter exists only after that call. The download listener is marked for the product's
     * dependent EANs before registering, then refreshed right away.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        if (activity == null) {
            return;
        }
        listView = view.findViewById(android.R.id.list);
        viewModel = new ViewModelProvider(requireActivity()).get(BrowseViewModel.class);
        product = viewModel.getHighlightedProduct().getValue();
        // The current profile id is what the annotation queries in this class receive as their
        // sort value.
        sortOrder = ProfileHelper.getProfileRecord(activity.getContentResolver()).getProfileId();
        setupCoverView(view);
        listView.setAdapter(highlightsAdapter);
        downloadListener.markChanged(product.getDependentEans());
        DownloadManager.getInstance().addListener(activity, downloadListener);
        DownloadManager.getInstance().refreshListener(downloadListener);
    }

    @Override
    public void onDataChanged(boolean shouldReload, Object productListener) {
        reloadCursor();
    }

    /**
     * Only a fully downloaded product gets a new cursor. The product lookup then runs on a new
     * thread, and only while the view exists, since reloadProduct rebuilds the cover.
     */
    public void reloadCursor() {
        if (activity == null || product == null || !product.isDownloadComplete()) {
            return;
        }
        Cursor updated = AnnotationStore.queryAnnotations(activity, product.getEan(), sortOrder);
        highlightsAdapter.swapCursor(updated);
        if (getView() != null) {
            new Thread(this::reloadProduct).start();
        }
    }

    /**
     * On EPD devices each data change re-runs page layout after the list settles, then keeps the
     * reader on the same page. Example: page 3 of what are now 2 pages gives min(3,2) = 2 and row
     * (2-1)*3 = 3, the first row of page 2.
     */
    private final DataSetObserver dataObserver = new DataSetObserver() {
        private void refresh() {
            updatePageLayout();
            int position = (Math.min(footerView.getPageNumber(), footerView.getTotalPages()) - 1) * MAX_PER_PAGE;
            listView.setSelectionFromTop(position, 0);
        }

        @Override
        public void onChanged() {
            super.onChanged();
            if (EpdUtils.isEpdDevice() && listView != null) {
                listView.post(this::refresh);
            }
        }
    };

    private final UpdateTracker downloadListener = new UpdateTracker() {
        // Runs on a worker thread; the looked-up product is swapped in on the UI thread, and a
        // null lookup keeps the old product.
        private void loadProduct(String ean) {
            HighlightsAndNotesActivity host = activity;
            if (host != null) {
                Product loaded = ProductHelper.getParcelableProduct(host, ean);
                host.runOnUiThread(() -> {
                    if (loaded != null) {
                        product = loaded;
                        reloadIfNeeded();
                    }
                });
            }
        }

        // Replays the saved tap only for an audiobook that opens in the reader while a play is
        // still pending.
        private void reloadIfNeeded() {
            if (product != null && product.isAudiobook() && product.isOpenableInReader(activity) && playPending) {
                handleHighlightTap(selectedHighlight);
            }
        }

        // A finished download or completed part replays the saved tap: for audiobooks only once
        // the content is ready, for ebooks when a highlight was chosen. With no selection the
        // product and its annotations are reloaded instead. Ebooks then clear the pending play,
        // and a cancelled download clears it too.
        @Override
        public void onStateUpdate(String ean, DownloadState state) {
            if ((state == DownloadState.DOWNLOAD_SUCCEEDED || state == DownloadState.DOWNLOAD_PART_COMPLETED) && activity != null) {
                if (product.isAudiobook() && downloadSession != null) {
                    if (ChapterLocator.isContentReady(activity, downloadSession)) {
                        handleHighlightTap(selectedHighlight);
                    }
                } else if (selectedHighlight != null) {
                    handleHighlightTap(selectedHighlight);
                } else if (activity != null) {
                    product = ProductHelper.getProduct(activity, product.getEan());
                    highlightsAdapter.setAnnotations(product.getAnnotations());
                    highlightsAdapter.notifyDataSetChanged();
                }
                if (!product.isAudiobook()) {
                    playPending = false;
                    return;
                }
                return;
            }
            if (state == DownloadState.DOWNLOAD_CANCELLED) {
                playPending = false;
            }
        }

        // Progress matters only while a play is pending and the EAN is known; the product is then
        // reloaded off the UI thread and may trigger the pending play.
        @Override
        public void onProgress(String ean, int percentage) {
            super.onProgress(ean, percentage);
            Log.d(TAG, percentage + "Download Progress");
            if (!playPending || TextUtils.isEmpty(ean)) {
                return;
            }
            new Thread(() -> loadProduct(ean)).start();
        }
    };
}
