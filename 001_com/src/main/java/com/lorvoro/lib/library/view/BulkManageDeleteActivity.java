/*
 * Bulk delete screen that supplies the same BulkManageContentActivity hooks as the archive screen.
 * The difference is that onSave asks for confirmation in an alert dialog. The dialog is shown only
 * while the activity is neither finishing nor paused, and isPaused is kept by onPause and
 * onResume. On confirm, each checked item collected by the adapter as an add is deleted from the
 * locker on the background handler. The UI handler then sets RESULT_OK and finishes. On cancel, it
 * sets RESULT_CANCELED and finishes. Unchecked items are not touched, and this screen has no
 * mark-all checkbox.
 */
package com.lorvoro.lib.library.view;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;

import com.bn.nook.app.NookApplication;
import com.bn.nook.cloud.iface.Log;
import com.bn.nook.model.product.Product;
import com.bn.nook.model.product.Products;
import com.bn.nook.model.profile.Profile;
import com.lorvoro.app.AlertDialog;
import com.lorvoro.lib.library.LibraryConstants;
import com.lorvoro.app.lib.R;
import com.lorvoro.library.common.dao.LibraryDao;
import com.lorvoro.library.common.dao.LibraryItemCursor;

import java.util.Collection;

public class BulkManageDeleteActivity extends BulkManageContentActivity {
    private static final String TAG = BulkManageDeleteActivity.class.getSimpleName();

    private Profile.ProfileInfo mCurrentProfile;
    private boolean isPaused;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public Profile.ProfileInfo onCreateBlocking() {
        mCurrentProfile = Profile.getCurrentProfileInfo(getContentResolver());
        return mCurrentProfile;
    }

    @Override
    protected void onCreateFg() {
    }

    @Override
    protected void onSave() {
        // While finishing or paused, onSave does nothing: no dialog appears, no result is set and
        // the activity stays open.
        if (!isFinishing() && !isPaused) {
            new AlertDialog.Builder(this)
                    .setTitle(getString(R.string.bulk_manage_delete_dialog_title))
                    .setMessage(getString(R.string.bulk_manage_delete_dialog_message))
                    .setPositiveButton(getString(R.string.bulk_manage_delete_confirm_button),
                            new DialogInterface.OnClickListener() {

                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // Everything from here runs only after the user confirms.
                                    showSaving();
                                    // The checked items are read when the user confirms, so
                                    // selection changes made after onSave was called are included.
                                    final Collection<Product> adds = mItemsAdapter.getAdds();
                                    mBgHandler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            for (Product addProduct : adds) {
                                                String ean = addProduct.getEan();
                                                if (LibraryConstants.D_2)
                                                    Log.d(TAG, "Deleting " + ean);
                                                // Each item is deleted by its EAN, one call per
                                                // checked product.
                                                Products.deleteLockerItem(getApplicationContext(), addProduct.getEan());
                                            }
                                            // The result is set and the activity finished on the
                                            // UI handler, but only after every delete has run.
                                            mUiHandler.post(new Runnable() {
                                                @Override
                                                public void run() {
                                                    Intent result = getIntent();
                                                    setResult(RESULT_OK, result);
                                                    finish();
                                                }
                                            });
                                        }
                                    });
                                }
                            }
                    )
                    .setNegativeButton(android.R.string.no,
                            new DialogInterface.OnClickListener() {

                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // Cancelling deletes nothing and ends the screen with
                                    // RESULT_CANCELED and the launching intent.
                                    mUiHandler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            Intent result = getIntent();
                                            setResult(RESULT_CANCELED, result);
                                            finish();
                                        }
                                    });
                                }
                            }
                    )
                    .setIcon(android.R.drawable.ic_dialog_alert)
                    .show();
        }
    }

    @Override
    protected ItemsAdapter createItemsByCategoryAdapter(ItemsAdapter.OnChangedCountListener onChangedCountListener, Profile.ProfileInfo profileInfo, LibraryItemCursor itemCursor, LibraryConstants.MediaType mediaType, LibraryConstants.SortType sortType) {
        // Rows come from DeleteItemsByCategoryAdapter instead of the archive adapter.
        return new DeleteItemsByCategoryAdapter(this, onChangedCountListener, itemCursor,
                mediaType, sortType);
    }

    @Override
    public LibraryItemCursor query(LibraryDao dao, LibraryConstants.MediaType mediaType,
            LibraryConstants.SortType sortType) {
        return dao.query(mediaType.getDaoMediaType(), sortType.getDaoSortType(),
                LibraryDao.DaoQueryType.WITHOUT_STACKS);
    }

    @Override
    public boolean hasMarkAllCheckBox() {
        return false;
    }

    @Override
    protected CharSequence getActivityTitle() {
        return getString(R.string.bulk_manage_delete_title);
    }

    @Override
    public LibraryConstants.MediaType[] getMediaTypes() {
        // ARCHIVED is not among the categories offered here, unlike on the archive screen.
        return NookApplication.hasFeature(2) ?
                new LibraryConstants.MediaType[] { LibraryConstants.MediaType.BOOKS,
                        LibraryConstants.MediaType.MAGAZINES, LibraryConstants.MediaType.COMICS,
                        LibraryConstants.MediaType.NEWSPAPERS, LibraryConstants.MediaType.CATALOGS,
                        LibraryConstants.MediaType.VIDEOS, LibraryConstants.MediaType.KIDS } :
                new LibraryConstants.MediaType[] { LibraryConstants.MediaType.BOOKS,
                        LibraryConstants.MediaType.MAGAZINES, LibraryConstants.MediaType.COMICS,
                        LibraryConstants.MediaType.NEWSPAPERS, LibraryConstants.MediaType.CATALOGS,
                        LibraryConstants.MediaType.VIDEOS, LibraryConstants.MediaType.KIDS };
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Cleared again in onResume; onSave reads this flag to decide whether the dialog may be
        // shown.
        isPaused = true;
    }

    @Override
    protected void onResume() {
        super.onResume();
        isPaused = false;
    }

    @Override
    public void onCompleteTask() {
        // Completing the task goes through the same confirmation dialog as an explicit save.
        onSave();
    }
}
