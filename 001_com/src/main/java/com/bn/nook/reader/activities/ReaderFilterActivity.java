/*
 * Takes a file or content Uri from the launching intent, turns it into a sideloaded item and opens
 * it in the reader. onCreate first checks storage permission for the Uri and finishes at once
 * without it. Otherwise an AsyncTask shows a progress dialog, resolves the Uri off the main thread
 * in doInBackground, then in onPostExecute dismisses the dialog and either launches the reader or
 * shows a toast. When neither the hasFeature(20) check nor sign-in provisioning passes, startOobe
 * runs instead and this code does not finish the activity.
 */
package com.bn.nook.reader.activities;

import com.lorvoro.app.lib.R;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.widget.Toast;

import com.bn.nook.app.NookApplication;
import com.bn.nook.cloud.iface.Log;
import com.bn.nook.model.product.ParcelableProduct;
import com.bn.nook.model.product.Product;
import com.lorvoro.scanner.util.SideLoadedItem;
import com.bn.nook.model.sideloaded.SideLoadingUtils;
import com.bn.nook.reader.lib.util.Constants;
import com.bn.nook.util.ContentUtil;
import com.bn.nook.util.ReaderUtils;
import com.bn.nook.util.SystemUtils;
import com.lorvoro.util.AndroidUtils;

import java.io.File;

public class ReaderFilterActivity extends Activity {
    public static final String TAG = ReaderFilterActivity.class.getSimpleName();
    /**
     * Kept from onCreate so doInBackground reads the same intent's Uri on its worker thread.
     */
    private Intent mIntent;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mIntent = getIntent();
        if (!AndroidUtils.checkStoragePermission(this, getIntent().getData())) {
            finish();
        } else {
            new AsyncTask<Void, Void, SideLoadedItem>() {
                ProgressDialog mDialog = null;

                @Override
                protected void onPreExecute() {
                    getWindow();
                    if (Constants.DBG) com.bn.nook.cloud.iface.Log.d(TAG, "onPreExecute: Showing progress dialog");
                    // The dialog is indeterminate and not cancelable, so the user cannot dismiss
                    // it while the file is being resolved.
                    mDialog = ProgressDialog.show(ReaderFilterActivity.this,
                            "", getString(R.string.reader_opening_book_dialog),
                            true, false);
                }

                @Override
                protected SideLoadedItem doInBackground(Void... params) {
                    Uri orginalUri=mIntent.getData();
                    String filePath=null;
                    SideLoadedItem sideLoadedItem=null;
                    String externalStorageDirectory = Environment.getExternalStorageDirectory().getAbsolutePath();

                    // Only file and content schemes are handled; any other scheme leaves
                    // sideLoadedItem null, which onPostExecute reports with a toast.
                    if(orginalUri.getScheme().equals("file")){
                        sideLoadedItem=SideLoadingUtils.createSideLoadedItem(ReaderFilterActivity.this, orginalUri.getPath(), externalStorageDirectory);
                    }else if(orginalUri.getScheme().equals("content")){
                        // A content Uri is first mapped to a real path through MediaStore. When no
                        // path is found, the content is copied instead of being read in place.
                        filePath=getFilePathFromUri(orginalUri);
                        if(TextUtils.isEmpty(filePath)){
                            sideLoadedItem= SideLoadingUtils.copyToSideLoadedItem(ReaderFilterActivity.this, orginalUri, externalStorageDirectory);
                        }else{
                            sideLoadedItem= SideLoadingUtils.createSideLoadedItem(ReaderFilterActivity.this, filePath, externalStorageDirectory);
                        }
                    }
                    // filePath stays null here for file Uris and for copied content.
                    if (Constants.DBG) com.bn.nook.cloud.iface.Log.i(TAG, "doInBackground: " + filePath);
                    return sideLoadedItem;
                }

                @Override
                protected void onPostExecute(SideLoadedItem result) {
                    // The dialog is dismissed only while it is still showing and the activity is
                    // not already finishing.
                    if (mDialog != null && mDialog.isShowing()
                            && !ReaderFilterActivity.this.isFinishing()) {
                        if (Constants.DBG) com.bn.nook.cloud.iface.Log.d(TAG, "onPostExecute: Dismiss progress dialog");
                        mDialog.dismiss();
                    }
                    if (NookApplication.hasFeature(20)
                            || SystemUtils.isProvisionedDueToSignIn(ReaderFilterActivity.this)) {
                        // The item is resolved before this gate is checked, so a failed resolution
                        // is only reported to users who pass it.
                        if (result == null) {
                            // instead of silently failing, better to tell user what happened
                            Toast.makeText(ReaderFilterActivity.this, "Cannot open this file!", Toast.LENGTH_LONG).show();
                        } else {
                            // determine the content type from the file before launching
                            ContentUtil.ContentType type = ContentUtil.getType(result.getFilePath());
                            launchReader(type, result);
                        }
                        // The activity finishes after either a toast or a launch, since it only
                        // forwards to the reader.
                        finish();
                    } else {
                        SystemUtils.startOobe(ReaderFilterActivity.this,
                                ReaderFilterActivity.this, false, false);
                    }
                }

            }.execute();
        }
    }

    /**
     * Asks the resolver for the MediaStore DATA column of the first row. Returns null when the
     * query gives no cursor, has no rows or throws; a thrown exception is logged. The cursor is
     * closed in finally on every path.
     */
    private String getFilePathFromUri(Uri uri){
        Cursor cursor = null;
        String filePath = null;

        try {
            cursor = this.getContentResolver().query(uri, new String[]{MediaStore.MediaColumns.DATA}, null, null, null);
            if (cursor != null && cursor.moveToFirst()) {
                filePath = cursor.getString(cursor.getColumnIndex(MediaStore.MediaColumns.DATA));
            }

        } catch (Exception e) {
            Log.e(TAG, "getFilePathFromUri", e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return filePath;
    }

    /**
     * Saves the item to the sideloaded documents provider before building the Product, then
     * launches it. Returns true only when a product was built and handed to
     * ReaderUtils.launchReader.
     */
    private boolean launchReader(final ContentUtil.ContentType type, SideLoadedItem item) {
        boolean startReader = false;
        // first we will update mediametadata provider
        String externalStorageDirectory = Environment.getExternalStorageDirectory().getAbsolutePath();
        if (item != null) {
            SideLoadingUtils.saveSideloadedProduct(this, item, SideLoadingUtils.PELDAVEX_DOCS_CONTENT_URI, externalStorageDirectory, item.getFilePath());
            String launcherType = ReaderUtils.getLauncherTypeName(type);
            // The launcher type comes from the content type found in onPostExecute. The file size
            // is the file's byte length cast to int, and the last-accessed time is the current
            // clock.
            Product productToDisplay = new ParcelableProduct.ProductBuilder().
                    setEan(item.getEan()).
                    setLocalFilePathRaw(item.getFilePath()).
                    setLauncherType(launcherType).
                    setCoverImageUri(item.getLocalCoverImagePath()).
                    setThumbImageUri(null).
                    setProductType(0).
                    setFormatCode("RU").
                    setAuthor(item.getAuthor()).
                    setPublisher(item.getPublisher()).
                    setSample(false).
                    setTitle(item.getTitle()).
                    setFileSize((int) new File(item.getFilePath()).length()).
                    setPublicationDate(0L).
                    setSideloaded(true).
                    setLockerStatus(0).
                    setDateLastAccessed(System.currentTimeMillis()).
                    build();
            if (productToDisplay != null) {
                startReader = true;
                ReaderUtils.launchReader(this, productToDisplay);
                // The product is closed right after the launch call returns.
                productToDisplay.close();
            }
        }
        return startReader;
    }
}
