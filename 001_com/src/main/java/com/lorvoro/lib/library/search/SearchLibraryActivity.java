/*
 * Handles a VIEW intent from library search results. It opens the chosen item by its id, or, when
 * no id is available, shows a warning toast and opens the stored file path directly if that file
 * exists. The activity finishes in onCreate whatever the outcome, so it never stays on screen.
 */
package com.lorvoro.lib.library.search;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.widget.Toast;

import com.bn.nook.cloud.iface.Log;
import com.bn.nook.util.LaunchUtils;
import com.bn.nook.util.ReaderUtils;
import com.lorvoro.usage.AnalyticsManager;
import com.lorvoro.view.SafeToast;

import java.io.File;

public class SearchLibraryActivity extends Activity {
    private static final String TAG = "SearchLibraryActivity";

    // Opens the library item picked from the search results, then finishes.

    public SearchLibraryActivity() {
    }

    private void viewProduct2(Intent intent) {
        // The file path comes from the extra, and the item id comes from the intent's data string.
        String filePath = intent.getStringExtra("intent_extra_data_key");
        String libraryItemId = intent.getDataString();

        Log.d(TAG, "viewProduct: filePath: " + filePath + ", libraryItemId: " + libraryItemId);

        // Old search history entries carry the two values the other way round, so swap them.
        if (libraryItemId != null ? !libraryItemId.startsWith("content://") : filePath != null && filePath.startsWith("content://")) {
            Log.d(TAG, "viewProduct(): Search History contains old data: . Master clear is needed, or Search History needs to be cleared!");
            String swap = filePath;
            filePath = libraryItemId; // swap the data
            libraryItemId = swap;

            Log.d(TAG, "viewProduct: new filePath: " + filePath + ", new libraryItemId: " + libraryItemId);
        }


        if (!TextUtils.isEmpty(libraryItemId)) {
            // Always use libraryItemId of the LibraryItem to launch product if available.
            Log.d(TAG, "viewProduct: Launch product.");
            // The search analytics record the library section before the product is launched, and
            // all intent extras are passed along.
            AnalyticsManager.getSearchData().mResultSectionSelected = "LIBRARY";
            LaunchUtils.launchProductByEanWithBundle(this, libraryItemId, intent.getExtras());
        } else {
            Log.w(TAG, "viewProduct: File missing/libraryItemId not available. filePath = " + filePath + ", libraryItemId = " + libraryItemId);

            Context context = this;

            SafeToast.createFromText(context, "This item is no longer vaild...", Toast.LENGTH_LONG).show();

            // The warning toast is shown even when the file fallback then opens the reader.
            if (filePath != null) {
                File file = new File(filePath);

                if (file.exists()) {
                    // Fall back to opening the file directly.
                    ReaderUtils.launchReaderAsync(this, null, filePath, intent.getExtras());
                } else {
                    Log.w(TAG, "viewProduct: File missing...");
                }
            }
        }

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        final Intent initialIntent = getIntent();
        final String action = initialIntent.getAction();

        Log.d(TAG, "Action: " + action);

        // Any action other than VIEW is only logged.
        if (Intent.ACTION_VIEW.equals(action)) {
            viewProduct2(initialIntent);
        } else {
            Log.e(TAG, "onCreate: Unknown action: " + action);
        }

        // Finish immediately.
        finish();
    }
}
