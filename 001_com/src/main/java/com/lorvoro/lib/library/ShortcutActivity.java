/*
 * Opens a product from a launcher shortcut or widget intent and then finishes at once, having no
 * screen of its own. onResume reads an EAN, a file path and a shortcut type from the intent. It
 * looks the EAN up in the library and launches the product with the launch_from_widget flag,
 * reporting analytics when a type is present. If that fails and a path is given for an EAN in the
 * current profile's library, it builds a sideloaded product from the file and launches that
 * instead; otherwise it shows a failure toast. createShortcut sends the launcher shortcut
 * broadcast for a product.
 */
package com.lorvoro.lib.library;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.widget.Toast;

import app.model.EntitlementChecker;
import app.model.ProfileHelper;

import com.bn.nook.cloud.iface.Log;
import com.bn.nook.model.product.ParcelableProduct;
import com.bn.nook.model.product.Product;
import com.bn.nook.model.product.Products;
import com.bn.nook.util.ActivityHelper;
import com.bn.nook.util.ConfigFlags;
import com.bn.nook.util.LaunchUtils;
import com.lorvoro.library.common.dao.LibraryDao;
import com.lorvoro.library.common.dao.LibraryItemCursor;
import com.lorvoro.library.common.dao.WrappedCursorHolder;
import com.lorvoro.usage.AnalyticsManager;
import com.lorvoro.view.SafeToast;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;

import com.lorvoro.app.lib.R;

public class ShortcutActivity extends Activity
{

    /**
     * Checks whether the EAN is in the library of the profile from the current account state; used
     * only to gate the sideload fallback.
     */
    private boolean isProductInLibrary(String ean) {
        ProfileHelper.AccountState accountState = ProfileHelper.getAccountState(getContentResolver());
        return EntitlementChecker.isInLibrary(getContentResolver(), accountState.getProfileId(), ean);
    }

	/**
	 * Builds an intent that reopens this activity with the product's EAN, then wraps it with the
	 * product title as name in a broadcast carrying the launcher's uninstall-shortcut action.
	 */
	public static void createShortcut(Context context, Product product)
	{
		Intent shortcutIntent = new Intent(context, ShortcutActivity.class);

        Intent intent = new Intent();

		shortcutIntent.putExtra("product_details_ean", product.getEan());
		shortcutIntent.setAction(Intent.ACTION_VIEW);

		intent.putExtra(Intent.EXTRA_SHORTCUT_INTENT, shortcutIntent);
		intent.putExtra(Intent.EXTRA_SHORTCUT_NAME, product.getTitle());
        intent.setAction("com.android.launcher.action.UNINSTALL_SHORTCUT");
        ActivityHelper.sendBroadcast(context, intent);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		ConfigFlags.applyDialogTheme(this, this, true);
		super.onCreate(savedInstanceState);
	}

	@Override
	protected void onResume()
	{
		super.onResume();

		final Intent intent = getIntent();
		String ean = intent.getStringExtra("product_details_ean");
		Uri path = (Uri)intent.getParcelableExtra("shortcut_file_path");
		// Stays null when the extra is missing or is not a String; the cast failure is swallowed,
		// and a null type means no analytics below.
		String type = null;
		try {
		    type = (String)intent.getSerializableExtra("shortcut_type");
        } catch (Exception e) {
		    // Ignore
        }
		Log.d(TAG, "onCreate: ean = " + ean + ", path = " + path);
		boolean error = false;

		Product p = null;
		WrappedCursorHolder cursorHolder = null;
        try
		{
			// A missing or empty EAN skips the lookup and leaves error false, so the activity
			// finishes with no launch and no toast.
			if (!TextUtils.isEmpty(ean))
			{
				LibraryDao libraryDao = new LibraryDao(this, true);
				// The query is restricted to this one EAN, and only the first row is read.
				LibraryItemCursor found = libraryDao.query(LibraryDao.DaoMediaType.EVERYTHING,
						LibraryDao.DaoSortType.MOST_RECENT,
						LibraryDao.StackMode.WITHOUT_STACKS.getQueryType(), 1, new ArrayList<String>(Collections.singleton(ean)));
				cursorHolder = found == null ? null : new WrappedCursorHolder(found);

				if (cursorHolder != null && cursorHolder.moveToFirst())
				{
					p = Products.newLockerProductFromCursorAtPosition(cursorHolder, 0);
				}

				// Any lookup that yields no valid product sets error, which is what allows the
				// sideload fallback.
				if (p != null && p.isValid())
				{
					if (type != null) {
                        if (type.equals("CURRENT_READ")) {
                            AnalyticsManager.reportDeviceHome("CurrentlyReading");
                        }
                        else {
                            AnalyticsManager.reportDeviceHome("LaunchProduct");
                        }
                        AnalyticsManager.reportWidgetViewed(type, "OPEN", p.getEan(), p.getTitle());
                    }

					// Launch the product
					Bundle bundle = new Bundle();
					bundle.putBoolean("launch_from_widget", true);
					LaunchUtils.launchProductWithOptions(this, p, bundle);
				}
				else
				{
					Log.i(TAG, "onCreate: Invalid Product, maybe it is a side-loaded content?");
					error = true;
				}
			}
		}
		catch (Exception e)
		{
			Log.e(TAG, "onCreate", e);
			error = true;
		}
		finally
		{
			// Product and cursor are closed in finally, so they are released whether the launch
			// succeeded or threw.
			if (p != null)
			{
				p.close();
			}

			if (cursorHolder != null)
			{
				cursorHolder.close();
			}
		}

		Product buildProduct = null;
		try
		{
			// The fallback runs only after the lookup failed or threw; it needs a file path and
			// the EAN's library entry, and it uses the Uri's string form directly as the file
			// path.
			if (error && path != null && isProductInLibrary(ean) ) {
                File f = new File(path.toString());
                if (f.exists()) {
                    // Side loading
                    buildProduct = new ParcelableProduct.ProductBuilder().setEan(null).setLocalFilePathRaw(path.toString())
                            .setLauncherType(null).setCoverImageUri(null).setThumbImageUri(null).setProductType(0)
                            .setFormatCode("RU").setAuthor(null).setTitle(f.getName()).setFileSize((int) f.length())
                            .setPublicationDate(0L).setSideloaded(true).setSample(false).setLockerStatus(0).setDateLastAccessed(System.currentTimeMillis())
                            .setMarkAsRead(false).build();

                    Bundle bundle = new Bundle();
                    bundle.putBoolean("launch_from_widget", true);
                    LaunchUtils.launchProductWithOptions(this, buildProduct, bundle);
                    // A successful sideload launch clears the error, so no toast is shown.
                    error = false;
                }
            }
		}
		catch (Exception e)
		{
			Log.e(TAG, "onCreate", e);
			error = true;
		}
		finally
		{
            if(buildProduct != null) {
                buildProduct.close();
            }
		}

		if (error)
		{
			SafeToast.createFromText(this, getString(R.string.shortcut_failure_product_does_not_exist), Toast.LENGTH_LONG).show();
		}

		// Finishes on every path.
		finish();
	}

	private static final String TAG = ShortcutActivity.class.getSimpleName();
}
