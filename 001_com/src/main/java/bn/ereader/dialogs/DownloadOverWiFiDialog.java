/*
 * Decides how a book or dictionary download starts: it reloads the item by EAN, checks its size
 * against free external storage, and then either shows a storage-full alert, starts the download
 * at once, or shows a confirmation view. checkAndDownload is the entry point. The two buttons of
 * the confirmation view lead back to startDownload or dismiss. A static field holds the dialog
 * currently shown, so starting a new one dismisses the old one.
 */
package bn.ereader.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.os.Environment;
import android.os.StatFs;
import android.view.View;
import android.view.accessibility.AccessibilityEvent;
import android.widget.TextView;
import android.widget.Toast;

import com.lorvoro.app.lib.R;
import bn.ereader.app.AppState;
import bn.ereader.app.CloudServiceListener;
import bn.ereader.app.EReaderApp;
import bn.ereader.myLibrary.data.DictionaryStore;
import bn.ereader.myLibrary.data.ItemStore;
import bn.ereader.myLibrary.model.BookItem;
import bn.ereader.util.AppUtils;

public final class DownloadOverWiFiDialog extends Dialog implements View.OnClickListener {
    /**
     * The dialog now on screen; onStart sets it and dismiss clears it.
     */
    private static DownloadOverWiFiDialog currentDialog;

    static {
        currentDialog = null;
    }
    private Context context;
    CloudServiceListener listener;
    BookItem item;
    private boolean showWarning;

    boolean dictionaryMode;

    public DownloadOverWiFiDialog(Context context, CloudServiceListener listener, BookItem item, boolean showWarning) {
        this(context, listener, item, showWarning, false);
    }

    /**
     * The item is fetched again from the dictionary or item store by its EAN, so the passed item
     * only supplies the key. The lookup may yield null, which checkAndDownload handles.
     */
    public DownloadOverWiFiDialog(Context context, CloudServiceListener listener, BookItem item, boolean showWarning, boolean dictionaryMode) {
        super(context, R.style.Theme_Dialog_Translucent);
        this.context = context;
        this.listener = listener;
        if (dictionaryMode) {
            this.item = DictionaryStore.getDictionary(item.getEan(), context.getContentResolver());
        } else {
            this.item = ItemStore.getItem(item.getEan(), context.getContentResolver());
        }
        this.showWarning = showWarning;
        this.dictionaryMode = dictionaryMode;
    }

    /**
     * Dismissing comes first so the prompt closes before the task runs. With any network
     * connection the download is prepared and WiFiDownloadTask runs asynchronously; otherwise a
     * long toast (duration 1) reports no connection.
     */
    private void startDownload() {
        dismiss();
        Context appContext = EReaderApp.appContext;
        if (AppUtils.isWifiConnected() || AppUtils.isNetworkConnected()) {
            AppState.prepareDownload();
            new WiFiDownloadTask(this).execute(new Void[]{null});
        } else if (!AppUtils.isNetworkConnected()) {
            Toast.makeText(EReaderApp.appContext, getContext().getString(R.string.no_connection_to_the_network), 1).show();
        } else {
            Toast.makeText(EReaderApp.appContext, getContext().getString(R.string.download_large_files_is_allowed_over_wifi_only), 1).show();
        }
    }

    public final void checkAndDownload() {
        // With nothing to download, the listener is told at once through onCloudReady instead of
        // showing any UI.
        if (context == null || item == null) {
            if (listener != null) {
                listener.onCloudReady();
            }
            return;
        }
        Context appContext = EReaderApp.appContext;
        boolean wifi = AppUtils.isWifiConnected();
        long size = item.getFileSize();
        StatFs fs = new StatFs(Environment.getExternalStorageDirectory().getAbsolutePath());
        // The size is compared with the volume's free space, block size times available block count.
        // The casts to long keep the product from overflowing int: 4096 bytes times 1,000,000 blocks
        // is 4,096,000,000.
        if (size >= (long) fs.getBlockSize() * (long) fs.getAvailableBlocks()) {
            // The message shows the size in whole megabytes; 157286400 bytes / 1048576 = 150.
            new AlertDialog.Builder(context).setTitle(R.string.sdcard_is_full).setMessage(String.format(context.getString(R.string.you_are_trying_to_download), new Object[]{Long.valueOf(size / 1048576L)})).setPositiveButton(R.string.ok, new DialogClickListener(this)).show();
        } else if (wifi || size <= 52428800 || item.skipsWifiPrompt()) {
            startDownload();
        } else {
            // Downloads over 50 MB without Wi-Fi ask for confirmation first
            requestWindowFeature(1);
            setContentView(new DownloadOverWiFiDialog$DownloadOverWiFiView(this, context));
            TextView tv = (TextView) findViewById(R.id.download_text_view);
            // The view's text is a format template filled with the size in megabytes, for example
            // 83886080 bytes becomes 80.
            String str = String.format(tv.getText().toString(), new Object[]{Integer.valueOf((int) (size / 1048576L))});
            tv.setText(str.subSequence(0, str.length()));
            findViewById(R.id.wifi_cancel_button).setOnClickListener(this);
            findViewById(R.id.wifi_continue_button).setOnClickListener(this);
            show();
        }
    }

    @Override
    public final void dismiss() {
        try {
            super.dismiss();
            currentDialog = null;
        } catch (Exception e) {
        }
    }

    @Override
    public final boolean dispatchPopulateAccessibilityEvent(AccessibilityEvent event) {
        // Clearing the text and returning true keeps accessibility services from reading out the
        // dialog's content.
        event.getText().clear();
        return true;
    }

    @Override
    public final void onBackPressed() {
        dismiss();
    }

    @Override
    public final void onClick(View v) {
        switch (v.getId()) {
            case R.id.wifi_continue_button:
                startDownload();
                return;
            case R.id.wifi_cancel_button:
                dismiss();
                return;
            default:
                return;
        }
    }

    @Override
    public final void onStart() {
        super.onStart();
        if (currentDialog != null) {
            currentDialog.dismiss();
        }
        currentDialog = this;
    }

    @Override
    public final void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
    }
}
