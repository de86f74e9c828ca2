/*
 * Opens, in the reader, a sideloaded document handed to the app by URI. onCreate checks launch
 * permission, account readiness and the kids-profile setting, then shows a loading dialog and runs
 * SideloadProductTask. The task turns the URI into a file on the device, registers it as a
 * sideloaded item and updates entitlements for the current profile. It returns either the stored
 * product or one built from the item's metadata. Back on the main thread, the listener launches
 * the reader or shows an error toast, and in both cases dismisses the dialog and finishes the
 * activity.
 */
package com.lorvoro.app;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore.MediaColumns;
import android.text.TextUtils;
import android.util.Pair;
import android.widget.Toast;

import com.bn.nook.app.NookApplication;
import com.bn.nook.cloud.iface.Log;
import com.bn.nook.model.product.ParcelableProduct;
import com.bn.nook.model.product.Product;
import com.bn.nook.model.product.Products;
import com.bn.nook.model.sideloaded.SideLoadingUtils;
import com.lorvoro.scanner.util.SideLoadedItem;
import com.bn.nook.util.ActivityHelper;
import com.bn.nook.util.AppSettingsUtils;
import com.bn.nook.util.ContentUtil;
import com.bn.nook.util.CrashTracker;
import com.bn.nook.util.ReaderUtils;
import com.lorvoro.view.SafeToast;
import app.model.EntitlementChecker;
import app.model.ProfileHelper;
import media.MediaContract;
import com.lorvoro.util.IOUtils;
import bn.ereader.util.StoragePaths;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.ref.WeakReference;

import com.lorvoro.app.lib.R;

public class SideloadDocumentRedirectActivity extends Activity
{
    /**
     * Set only after the checks in onCreate pass, so it can still be null when
     * dismissDialogAndFinish runs.
     */
    private LoadingDialog progressDialog = null;

    private void dismissDialogAndFinish()
    {
        // Dismisses only a dialog that is still showing, and only while the activity is not
        // already finishing. finish is called in every case.
        if (progressDialog != null && progressDialog.isShowing())
        {
            if (!isFinishing())
            {
                progressDialog.dismiss();
            }
        }
        finish();
    }

    /**
     * Reads the MediaStore DATA column from the first row for the URI. Returns "" when the query
     * gives no cursor, has no rows, or throws. The cursor is closed in all of these cases.
     */
    private static String getFilePathFromUri(ContentResolver contentResolver, Uri contentUri)
    {
        Cursor cursor = null;
        String filePath = "";
        try
        {
            cursor = contentResolver.query(contentUri, new String[] {
                MediaColumns.DATA
            }, null, null, null);
            if (cursor != null && cursor.moveToFirst())
            {
                filePath = cursor.getString(cursor.getColumnIndex(MediaColumns.DATA));
            }
        }
        catch (Exception e)
        {
            Log.e("SideloadDocumentRedirectActivity", "getFilePathFromUri", e);
        }
        finally
        {
            if (cursor != null)
            {
                cursor.close();
            }
        }
        return filePath;
    }

    /**
     * Compares canonical paths, so "." and ".." parts and symbolic links are resolved before the
     * check. Example: base /sd/dir and file /sd/dir/../x.pdf give /sd/x.pdf, which fails. The
     * added trailing separator makes /sd/dir2/a.pdf fail against /sd/dir instead of passing as a
     * plain string prefix.
     */
    private static boolean isInsideDirectory(File dir, File file) throws IOException
    {
        String base = dir.getCanonicalPath();
        String path = file.getCanonicalPath();
        String prefix = base.endsWith(File.separator) ? base : base + File.separator;
        return path.startsWith(prefix);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        Intent intent = getIntent();
        Log.d("SideloadDocumentRedirectActivity", "onCreate: path=" + intent.getData().getPath());
        // Check if passes security check
        if(!ActivityHelper.isLaunchAllowed(this,  getIntent().getData(), "launch_sideload"))
        {
            finish();
            return;
        }
        // When feature 16 is absent and the account is not ready, account setup starts instead of
        // the document opening, and this activity is not finished here.
        if (!NookApplication.hasFeature(16) && !AppSettingsUtils.isAccountReady(this))
        {
            AppSettingsUtils.startAccountSetup(this, this, false, false);
        }
        else
        {
            ProfileHelper.AccountState state = ProfileHelper.getAccountState(getContentResolver());
            final ProfileHelper.FeatureFlags flags = ProfileHelper.getFeatureFlags(this, state.profileId);
            // A kids profile may open sideloaded files only if its feature flags enable
            // viewSideloaded. Otherwise a toast naming the profile is shown and the activity
            // closes before any dialog exists.
            if(ProfileHelper.isKidsProfile(this) && !flags.isEnabled("viewSideloaded"))
            {
                 //kids mode and sideloaded files not supported
                SafeToast.makeText(this, getString(R.string.empty_device_files_sideloading_disabled_kids, state.getProfileName()), Toast.LENGTH_LONG).show();
                dismissDialogAndFinish();
                return;
            }


            progressDialog = LoadingDialog.show(this, "", getString(R.string.reader_opening_book_dialog), true, false);
            // Both callbacks run on the main thread after the task completes, and both end in
            // dismissDialogAndFinish.
            new SideloadProductTask(this, intent.getData(), new SideloadProductTask.ProductLoadListener() {
                @Override
                public void onSuccess(Product product)
                {
                    ReaderUtils.launchReader(SideloadDocumentRedirectActivity.this, product);
                    dismissDialogAndFinish();
                }

                @Override
                public void onFailure()
                {
                    SafeToast.makeText(SideloadDocumentRedirectActivity.this, getString(R.string.unable_to_open_book), Toast.LENGTH_LONG).show();
                    dismissDialogAndFinish();
                }
            }).execute();
        }
    }

    static class SideloadProductTask extends AsyncTask<Void, Void, Product>
    {
        interface ProductLoadListener
        {
            void onSuccess(Product product);
            void onFailure();
        }
        /**
         * Held weakly. If the activity has been collected, doInBackground returns null and
         * onPostExecute reports failure.
         */
        WeakReference<Context> contextRef;
        Uri uri;
        ProductLoadListener listener;

        public SideloadProductTask(Context context, Uri uri, ProductLoadListener listener)
        {
            contextRef = new WeakReference<>(context);
            this.uri = uri;
            this.listener = listener;
        }

        @Override
        protected Product doInBackground(Void... voids)
        {
            // A null URI or a collected context ends the task with null, which onPostExecute turns
            // into onFailure.
            if (uri == null)
            {
                return null;
            }
            Context context = contextRef.get();
            if (context == null)
            {
                return null;
            }
            SideLoadedItem sli = null;
            // Passed to every sideloading helper below as the bookshelf root, whichever way the
            // file is obtained.
            String bookShelfDir = Environment.getExternalStorageDirectory().getAbsolutePath();
            // With scoped storage the content is always copied into app storage. Otherwise a
            // direct path is used when one can be found.
            if (ActivityHelper.useScopedStorage())
            {
                try
                {
                    String relativePath = null;
                    // A relative path found in the URI is used as it is. Otherwise the document's
                    // path and display name are looked up and joined without adding a separator.
                    if (MediaContract.hasRelativePath(uri.getPath()))
                    {
                        relativePath = MediaContract.getRelativePath(uri.getPath());
                    }
                    else
                    {
                        Pair<String, String> documentPathDisplay = MediaContract.getDocumentPathAndName(context, uri);
                        if (documentPathDisplay != null)
                        {
                            relativePath = documentPathDisplay.first + documentPathDisplay.second;
                        }
                    }
                    if(!TextUtils.isEmpty(relativePath))
                    {
                        // The copy target is the relative path under the main file path plus
                        // ADE_STORAGE_DIR.
                        String rootSdCardPath = NookApplication.getMainFilePath() + StoragePaths.ADE_STORAGE_DIR;
                        File file = new File(rootSdCardPath,relativePath);
                        Log.d("SideloadDocumentRedirectActivity", "URI: "+uri);
                        // Rejects any relative path that resolves outside that root, such as one
                        // containing "..", before anything is created or written.
                        if (!isInsideDirectory(new File(rootSdCardPath), file))
                        {
                            Log.e("SideloadDocumentRedirectActivity", "Invalid file name from URI : " + uri);
                            return null;
                        }
                        if(!file.exists())
                        {
                            Log.d("SideloadDocumentRedirectActivity", "directory doesn't exist");
                            // Parent folders are created only for a file not yet present. An
                            // existing file is overwritten by the FileOutputStream below.
                            file.getParentFile().mkdirs();
                        }
                        // Try-with-resources closes both streams even if the copy fails. An
                        // IOException goes to the catch below and leaves sli null.
                        try (InputStream inputStream = context.getContentResolver().openInputStream(uri);
                             OutputStream output = new BufferedOutputStream(new FileOutputStream(file)))
                        {
                            IOUtils.copy(inputStream, output);
                        }
                        sli = SideLoadingUtils.createSideLoadedItem(context, file.getAbsolutePath(), bookShelfDir);
                    }
                    else
                    {
                        Log.e("SideloadDocumentRedirectActivity","Couldn't able to get file name from URI : "+uri);
                    }
                }
                catch(IOException e)
                {
                    Log.d("SideloadDocumentRedirectActivity","Exception while creating sideload product",e);
                }
            }
            else
            {
                String filePath = null;
                // A file URI already holds the path, and a content URI is asked for its MediaStore
                // path. Any other scheme leaves the path null.
                if ("file".equals(uri.getScheme()))
                {
                    filePath = uri.getPath();
                }
                else if ("content".equals(uri.getScheme()))
                {
                    filePath = getFilePathFromUri(context.getContentResolver(), uri);
                }
                CrashTracker.leaveBreadcrumb("SideloadDocumentRedirectActivity " + uri + ", path: " + filePath);
                // With no usable path, copyToSideLoadedItem copies the content instead of reading
                // it in place.
                if (TextUtils.isEmpty(filePath))
                {
                    sli = SideLoadingUtils.copyToSideLoadedItem(context, uri, bookShelfDir);
                }
                else
                {
                    sli = SideLoadingUtils.createSideLoadedItem(context, filePath, bookShelfDir);
                }
            }
            if (sli != null)
            {
                Log.d("SideloadDocumentRedirectActivity", "ean: " + sli.getEan() + ", path: " + sli.getFilePath());
                SideLoadingUtils.saveSideloadedProduct(context, sli, MediaContract.CONTENT_URI, bookShelfDir, sli.getFilePath(), null);

                // The profile is read fresh from the content resolver, so the entitlement goes to
                // whichever profile is current when the task runs.
                EntitlementChecker.updateForProfile(true, ProfileHelper.getAccountState(context.getContentResolver()).profileId, sli.getEan());

                // try to get product first. If it already exists, return it.
                Product product = Products.getSideloadedProduct(context, sli.getEan());
                if (product != null && product.isValid())
                {
                    return product;
                }

                // Reached when no valid stored product exists. Builds one from the item's own
                // metadata: marked sideloaded, not a sample and unread, with the access time set
                // to now and zero for page count, publication date and product type.
                Log.d("SideloadDocumentRedirectActivity", "Manual ParcelableProduct " + sli.getFilePath());
                String launchType = ReaderUtils.getLauncherTypeName(ContentUtil.getType(sli.getFilePath()));
                product = new ParcelableProduct.ProductBuilder()
                    .setEan(sli.getEan())
                    .setLocalFilePathRaw(sli.getFilePath())
                    .setLauncherType(launchType)
                    .setCoverImageUri(sli.getLocalCoverImagePath())
                    .setThumbImageUri(null)
                    .setProductType(0)
                    .setFormatCode("RU")
                    .setAuthor(sli.getAuthor())
                    .setPublisher(sli.getPublisher())
                    .setSample(false)
                    .setTitle(sli.getTitle())
                    .setFileSize((int)new File(sli.getFilePath()).length())
                    .setPublicationDate(0L)
                    .setSideloaded(true)
                    .setLockerStatus(0)
                    .setDateLastAccessed(System.currentTimeMillis())
                    .setMarkAsRead(false)
                    .setPageCount(0)
                    .build();
                return product;
            }
            return null;
        }

        @Override
        protected void onPostExecute(Product product)
        {
            if (listener != null)
            {
                // A product that is present but fails isValid counts as a failure, the same as
                // null. With no listener the result is dropped.
                if (product == null || !product.isValid())
                {
                    listener.onFailure();
                }
                else
                {
                    listener.onSuccess(product);
                }
            }
        }
    }
}
