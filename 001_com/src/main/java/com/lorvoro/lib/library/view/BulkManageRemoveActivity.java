/*
 * Lets the user pick library items and remove them from the device, from either built-in storage
 * or the SD card depending on a boolean intent extra. onCreate reads that extra before calling
 * super.onCreate, so the flag is already set if the adapter or title is requested during that
 * call. Saving first scans the checked products and, if any is an app, asks for confirmation
 * before doSave runs. doSave removes items on the background handler and then finishes on the UI
 * handler. The subtitle totals the selected sizes, and the window is inset by dimension-based
 * margins on creation and on every configuration change.
 */
package com.lorvoro.lib.library.view;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Point;
import android.os.Bundle;
import android.text.format.Formatter;
import android.view.Display;
import android.widget.TextView;

import com.bn.nook.model.product.ParcelableProduct;
import com.bn.nook.model.product.Product;
import com.bn.nook.model.product.Products;
import com.bn.nook.model.profile.Profile;
import com.lorvoro.app.lib.R;
import com.lorvoro.web.QRDownloadManager;

import java.util.List;

public class BulkManageRemoveActivity extends BulkManageActivity {
    
    private static final String TAG = "Lib_" + BulkManageRemoveActivity.class.getSimpleName();
    
    // This boolean decides whether we're removing from the builtin or the sd card.
    private boolean mManageExternalStorage;
    private Profile.ProfileInfo mCurrentProfile;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        Intent intent = getIntent();
        // A missing extra defaults to false, which selects built-in storage for both the adapter
        // and the title.
        mManageExternalStorage = intent.getBooleanExtra("manageExternalStorage",false);
        super.onCreate(savedInstanceState);
        TextView titleView = (TextView) findViewById(R.id.title);
        titleView.setTypeface(null);
        TextView subTitleView = (TextView)findViewById(R.id.subtitle);
        subTitleView.setTypeface(null);
        setWindowSize();
    }
    
    @Override
    public void onDestroy() {
        super.onDestroy();
    }
    
    @Override
    protected Profile.ProfileInfo onCreateBlocking() {
        mCurrentProfile = Profile.getCurrentProfileInfo(getContentResolver());
        return mCurrentProfile;
    }

    @Override
    protected void onCreateFg() {
    }

    @Override
    protected void onSave() {
        // The loop returns at the first app it finds, so the warning dialog is shown once however
        // many apps are checked; with no apps, doSave runs straight away.
        List<Product> checkedProducts = mItemsAdapter.getChecked();

        for(Product p: checkedProducts) {
            if (p.isApp() == true) {
                //apps detected. show AlertDialog;
                showAppWarningDialog();
                return;                
            }
        }
        doSave(); //no apps. save directly
    }

    private void doSave() {
        showSaving();
        // The checked list and the QuickRead flag are captured on the UI thread as finals, so the
        // background runnable works on this snapshot rather than on the adapter.
        final List<Product> productList = mItemsAdapter.getChecked();
        final boolean isQRChecked = mItemsAdapter.isQuickReadChecked();

        mBgHandler.post(new Runnable() {
            @Override
            public void run() {
            	for (Product product : productList) {
            		// Items in the locker go through removeFromDevice; every other item is treated
            		// as a sideloaded file and deleted with deleteSideloadItem.
            		if (product.isInLocker()) {
            			Products.removeFromDevice(BulkManageRemoveActivity.this, product);
            		} else {
            			Products.deleteSideloadItem(BulkManageRemoveActivity.this, product);
            		}
            	}
                if (isQRChecked) {
                    QRDownloadManager.getInstance().clear();
                }
                // This download is only triggered after all removals have run, and only when the
                // product is in the locker; a missing extra gives null and skips it.
                ParcelableProduct productToDownload = (ParcelableProduct)getIntent().getParcelableExtra("productToDownload");
                if ((productToDownload != null ) && productToDownload.isInLocker()) {
                    Products.triggerDownload(BulkManageRemoveActivity.this, productToDownload.getEan(), productToDownload);
                }
                
                // Finishing is posted back to the UI handler so that cleanUpAndFinish runs on the
                // UI thread after the background work is done.
                mUiHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        cleanUpAndFinish(RESULT_OK);
                    }
                });
            }
        });
    }
    
    private void showAppWarningDialog() {
        com.lorvoro.app.AlertDialog.Builder builder = new com.lorvoro.app.AlertDialog.Builder(this);
        AlertDialog dlg = builder.setIcon(android.R.drawable.ic_dialog_alert)
        .setTitle(R.string.warning_title)
        .setMessage(R.string.bulk_remove_app_warning_msg)
        .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
        
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        }).setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
        
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                // Only the positive button goes on to doSave; cancel just dismisses and keeps the
                // current selection.
                doSave();
            }
        }).create();

        dlg.show();
    }

    @Override
    protected ItemsByCategoryAdapter createItemsByCategoryAdapter(
            ItemsByCategoryAdapter.OnChangedCountListener onChangedCountListener, Profile.ProfileInfo currentProfile) {
        RemovableProductsByCategoryAdapter adapter =
            new RemovableProductsByCategoryAdapter(this, onChangedCountListener, mManageExternalStorage);
        // Add extra files as suggested removals.
        Intent intent = getIntent();
        // File paths from the extraSuggestedFiles string list are offered to the adapter as extra
        // removal candidates.
        adapter.addSuggestedFiles(intent.getStringArrayListExtra("extraSuggestedFiles"));
        return adapter;
    }

    @Override
    protected CharSequence getActivityTitle() {
        return getString(mManageExternalStorage ? R.string.bulk_remove_sdcard_title : R.string.bulk_remove_builtin_title);
    }
    
    @Override
    protected int getSaveButtonStringId() {
        return R.string.remove_from_device;
    }

    @Override
    protected boolean saveButtonEnabledOnChanges() {
        return false;
    }

    @Override
    protected CharSequence getSubtitle() {
        // Sums each checked product's computed size plus the QuickRead size; for example 1,000,000
        // + 500,000 bytes checked plus 250,000 QuickRead gives 1,750,000, which
        // Formatter.formatFileSize turns into a localized size string.
        long nEstimatedSpaceToSave = 0;
        List<Product> checked = mItemsAdapter.getChecked();
        for (Product p : checked) {
            nEstimatedSpaceToSave += p.getComputedFileSize();
        }
        nEstimatedSpaceToSave += mItemsAdapter.getQRComputedFileSize();
        return getString(R.string.size_selected, Formatter.formatFileSize(this, nEstimatedSpaceToSave));
    }
    
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        setWindowSize();
    }
    
    private void setWindowSize() {
        Display display = this.getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        int width = size.x;
        int height = size.y;
        // A square display counts as landscape because the comparison is strict.
        boolean portrait = width < height;
        // In portrait the horizontal margin uses the short-side dimension and the vertical margin
        // the long-side one; landscape swaps them, so a 600x1024 display becomes 600 minus the
        // short margin by 1024 minus the long margin.
        int margin_w = this.getResources().getDimensionPixelSize(portrait?R.dimen.bulk_manage_remove_margin_short_side:R.dimen.bulk_manage_remove_margin_long_side);
        int margin_h = this.getResources().getDimensionPixelSize(!portrait?R.dimen.bulk_manage_remove_margin_short_side:R.dimen.bulk_manage_remove_margin_long_side);
        // If either margin resolves to zero, the window keeps its default size rather than being
        // resized on one axis only.
        if (margin_w == 0 || margin_h == 0) {
            return;
        }
        getWindow().setLayout(width - margin_w, height - margin_h);
    }
}
