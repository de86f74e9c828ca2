/*
 * Base for library edit screens where the user checks items in a list and then confirms or
 * cancels. It keeps three EAN sets: items seen per media type, the selection at load time from
 * isInitiallyEnabled, and the current selection, plus a running byte total of the selected files.
 * Subclasses say what counts as initially selected, react to count changes and act on confirm,
 * using getAdds, getDeletes and getChangedCount to compare the two selections. setupActionBar or
 * setupButtonBar must run before the list callbacks, since they set the activity and the action
 * button. A private handler thread takes background work until onDestroy quits it.
 */
package com.lorvoro.lib.library.view;

import android.app.ActionBar;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.database.Cursor;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.bn.nook.app.NookApplication;
import com.bn.nook.cloud.iface.Log;
import com.bn.nook.model.product.CursorBackedProduct;
import com.bn.nook.model.product.Product;
import com.bn.nook.model.product.Products;
import com.bn.nook.util.DeviceUtils;
import com.bn.nook.widget.TriBox;
import com.lorvoro.app.lib.R;
import com.lorvoro.cloudcall.CloudCallActivityUtils;
import com.lorvoro.encore.D;
import com.lorvoro.lib.epdcommon.EpdUtils;
import com.lorvoro.lib.library.LibraryConstants;
import com.lorvoro.lib.library.widget.LibraryItemCursorAdapter;
import com.lorvoro.productview.ProductView2;
import com.lorvoro.view.NookButtonBar;

import java.util.HashMap;
import java.util.HashSet;

public abstract class EditModeHandler implements MainFragment.RunningModeInterface {
    protected final String TAG = EditModeHandler.class.getSimpleName();

    /**
     * Set in setupActionBar. populateCheckedStatus, the space text and cleanUpAndFinish all use
     * it, so setupActionBar must come first.
     */
    protected Activity mActivity;
    protected AbsListView mListView;

    private View mActionBtn;
    private TextView mTitle;
    private View mCancelBtn;
    /**
     * Display options saved before the custom view replaces them, so restoreActionBar can put them
     * back.
     */
    private int mOldActionBarOption;

    protected ProgressDialog mProgressDialog;

    /**
     * Sum of the file sizes of checked items. It is raised and lowered together with each add to
     * or removal from mEditList.
     */
    private long totalBytes = 0;
    protected TextView mSpaceSelected;
    protected TriBox mTriBox;

    protected final Handler mUiHandler = new Handler(Looper.getMainLooper());

    /**
     * Fires only if postSavingTimeout was called and cleanUpAndFinish did not run within 30
     * seconds. cleanUpAndFinish removes it, so the screen is not finished twice.
     */
    private final Runnable mSaveTimeoutCallback = new Runnable() {
        @Override
        public void run() {
            cleanUpAndFinish(Activity.RESULT_OK);
        }
    };

    protected Handler mBgHandler;

    /**
     * Points at the EAN set of the media type that populateCheckedStatus handled most recently;
     * getCurrentEditCount counts against it.
     */
    private HashSet<String> mCurrentItemList;

    /**
     * Each media type maps to the EANs loaded for it, so switching back to a tab reuses its set
     * instead of starting over.
     */
    private final HashMap<LibraryConstants.MediaType, HashSet<String>> mMediaList;
    /**
     * EANs that were selected when first loaded, according to isInitiallyEnabled.
     */
    private final HashSet<String> mInitList;
    /**
     * EANs the user has checked now. It starts as a copy of the initial selection and changes with
     * each click.
     */
    private final HashSet<String> mEditList;

    private NookButtonBar mButtonBar;

    /**
     * Each instance starts its own background looper thread; onDestroy must be called to stop it.
     */
    public EditModeHandler() {
        HandlerThread bgHandlerThread = new HandlerThread("RunningModeHandler-BGHandler");
        bgHandlerThread.setPriority(Thread.NORM_PRIORITY);
        bgHandlerThread.start();

        mBgHandler = new Handler(bgHandlerThread.getLooper());
        mMediaList = new HashMap<LibraryConstants.MediaType, HashSet<String>>();
        mInitList = new HashSet<String>();
        mEditList = new HashSet<String>();
    }

    @Override
    public boolean showProductDownloadIcon() {
        return true;
    }

    @Override
    public boolean isEditMode() {
        return true;
    }

    @Override
    public void setupActionBar(Activity activity) {
        mActivity = activity;

        // On Manage Storage outside appliance mode the action bar is left alone, so mTitle and
        // mActionBtn stay unset here.
        if (mActivity instanceof ManageStorageActivity && !EpdUtils.isApplianceMode()) {
            Log.d(TAG, "Ignore the action bar for Manage Storage!!!");
        } else {
            ActionBar ab = mActivity.getActionBar();
            View customView = mActivity.getLayoutInflater().inflate(R.layout.actionbar_edit_content_mode, null);
            mTitle = (TextView) customView.findViewById(R.id.title);

            // Without feature 33 the cancel and action views are hidden and mActionBtn stays null,
            // so enableActionButton then relies on setupButtonBar having set it.
            if (NookApplication.hasFeature(33)) {
                mCancelBtn = (ImageView) customView.findViewById(R.id.cancel_btn);
                mCancelBtn.setOnClickListener(new View.OnClickListener() {
                     @Override
                     public void onClick(View v) {
                         onCancel();
                         // Hiding the keyboard can fail, e.g. when no view has focus. Any
                         // exception is ignored so the cancel still finishes the activity.
                         try{
                             InputMethodManager imm = (InputMethodManager) mActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
                             imm.hideSoftInputFromWindow(mActivity.getCurrentFocus().getWindowToken(), 0);
                         }catch(Exception e){}
                         cleanUpAndFinish(Activity.RESULT_CANCELED);
                     }
                 });

                 mActionBtn = (TextView) customView.findViewById(R.id.action);
                 mActionBtn.setOnClickListener(new View.OnClickListener() {
                     @Override
                     public void onClick(View v) {
                            onActionConfirm();
                     }
                 });
            } else {
                customView.findViewById(R.id.cancel_btn).setVisibility(View.GONE);
                customView.findViewById(R.id.action).setVisibility(View.GONE);
            }

            // The old options are saved before DISPLAY_SHOW_CUSTOM replaces them, so only the
            // custom view is shown.
            mOldActionBarOption = ab.getDisplayOptions();
            ab.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
            ActionBar.LayoutParams params = new ActionBar.LayoutParams(ActionBar.LayoutParams.MATCH_PARENT,
                                                                       ActionBar.LayoutParams.MATCH_PARENT);
            ab.setCustomView(customView, params);
        }
    }

    private void restoreActionBar() {
        // Options are put back only when the activity is not Manage Storage and not in appliance
        // mode.
        if (!(mActivity instanceof ManageStorageActivity) && !EpdUtils.isApplianceMode()) {
            final ActionBar ab = mActivity.getActionBar();
            ab.setDisplayOptions(mOldActionBarOption);
        }
    }

    public void updateActionButtonText(String buttonText) {
        if (mActionBtn != null) {
            ((TextView) mActionBtn).setText(buttonText);
        }
    }

    public void updateTitleText(String titleText) {
        if (mTitle != null) {
            mTitle.setText(titleText);
        }
    }

    /**
     * Requires mActionBtn to have been set by setupActionBar or setupButtonBar.
     */
    public void enableActionButton(boolean enabled) {
        mActionBtn.setEnabled(enabled);
    }

    /**
     * The base cancel only finishes the activity; the click handlers then still call
     * cleanUpAndFinish.
     */
    public void onCancel() {
        mActivity.finish();
    }

    // multi content support
    public void populateCheckedStatus(LibraryConstants.MediaType mediaType, final Cursor cursor) {
        if (!mMediaList.containsKey(mediaType)) {
            // If the ALL tab has already been loaded, its pass already marked the initially
            // selected items, so a new tab only records its EANs.
            final boolean addedByAll = mMediaList.containsKey(LibraryConstants.MediaType.ALL);

            mCurrentItemList = new HashSet<String>();
            mMediaList.put(mediaType, mCurrentItemList);

            if (cursor != null && cursor.moveToFirst()) {
                do {
                    CursorBackedProduct cpb = (CursorBackedProduct) Products.newLockerProductFromCursor(cursor);

                    mCurrentItemList.add(cpb.getEan());

                    // The mInitList check keeps an item that shows up under two tabs from being
                    // counted twice in totalBytes.
                    if (!addedByAll && isInitiallyEnabled(cpb) && !mInitList.contains(cpb.getEan())) {
                        totalBytes += cpb.getFileSize();
                        mInitList.add(cpb.getEan());
                        mEditList.add(cpb.getEan());
                    }
                } while (cursor.moveToNext());
            }
        } else {
            mCurrentItemList = mMediaList.get(mediaType);

            // A tab seen before is rescanned only when its row count differs from the stored set
            // size. For example, 12 rows against 10 stored EANs triggers a pass that adds the 2
            // new ones.
            if (cursor != null && cursor.getCount() != mCurrentItemList.size()) {
                if (cursor.moveToFirst()) {
                    do {
                        CursorBackedProduct cpb = (CursorBackedProduct) Products.newLockerProductFromCursor(cursor);

                        if (!mCurrentItemList.contains(cpb.getEan())) {
                            mCurrentItemList.add(cpb.getEan());

                            if (isInitiallyEnabled(cpb) && !mInitList.contains(cpb.getEan())) {
                                totalBytes += cpb.getFileSize();
                                mInitList.add(cpb.getEan());
                                mEditList.add(cpb.getEan());
                            }
                        }
                    } while (cursor.moveToNext());
                }
            }
        }

        // The cursor may be read off the UI thread, so the widgets are updated through
        // runOnUiThread.
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (isBulkManageScreen()) updateSpaceSelected(totalBytes);
                // With a null cursor the count is 0, which disables the tri-state box.
                updateTriBox(cursor != null ? cursor.getCount() : 0);
            }
        });
    }

    /**
     * For example, 10 rows with 10 checked shows CHECKED, 0 checked shows UNCHECKED and 3 checked
     * shows MIDDLE. An empty list disables the box.
     */
    protected void updateTriBox(int totalCount) {
        if (hasSupportTriBox()) {
            if (totalCount == 0) {
                mTriBox.setEnabled(false);
            } else {
                mTriBox.setEnabled(true);
                if (getCurrentEditCount() == totalCount) {
                    mTriBox.setState(TriBox.State.CHECKED);
                } else if (getCurrentEditCount() == 0){
                    mTriBox.setState(TriBox.State.UNCHECKED);
                } else {
                    mTriBox.setState(TriBox.State.MIDDLE);
                }
            }
        }
    }

    /**
     * Counts only checked items on the current tab. For example, a tab {a, b, c} with a selection
     * {b, d} gives 1. A temporary set is used so neither field is changed.
     */
    public int getCurrentEditCount() {
        HashSet<String> temp = new HashSet<String>();
        temp.addAll(mCurrentItemList);
        temp.retainAll(mEditList);
        int count = temp.size();
        temp.clear();
        return count;
    }

    /**
     * Returns the live selection set itself, so changes made by a caller change the selection.
     */
    protected HashSet<String> getCurrentEditList() {
        return mEditList;
    }

    @Override
    public void setupAbsListViewBehavior(final AbsListView listView) {
        mListView = listView;

        Log.d(TAG, "Setup edit mode listener");
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                ProductView2 pv2 = (ProductView2)view;
                Product p = pv2.getBadgeInfo().getProduct();

                if (mEditList != null) {
                    // The view's own check state decides the direction: an unchecked row is
                    // checked, and its EAN and size are added; a checked row is cleared and
                    // subtracted.
                    if (!pv2.isChecked()) {
                        ((ProductView2)view).setChecked(true);
                        listView.setItemChecked(position, true);

                        mEditList.add(p.getEan());
                        totalBytes += p.getFileSize();
                    } else {
                        ((ProductView2)view).setChecked(false);
                        listView.setItemChecked(position, false);

                        mEditList.remove(p.getEan());
                        totalBytes -= p.getFileSize();
                    }
                }

                // Only bulk-manage screens show the selected-space text.
                if (isBulkManageScreen()) updateSpaceSelected(totalBytes);

                // Subclasses refresh button labels and enabled state here after every toggle.
                onSelectedItemCountChange();

                if (hasSupportTriBox()){
                    updateTriBox(listView.getCount());
                }
            }
        });
    }

    public Handler getBgHandler() {
        return mBgHandler;
    }

    @Override
    public void setupButtonBar(NookButtonBar buttonBar) {
        mButtonBar = buttonBar;
        // The button bar replaces the action-bar buttons: its positive button becomes the action
        // button that subclasses enable and relabel.
        mActionBtn = mButtonBar.findViewById(R.id.button_positive);
        mCancelBtn = mButtonBar.findViewById(R.id.button_negative);
        mButtonBar.setButtonPositive(R.string.btn_save);
        mButtonBar.setButtonPositiveOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onActionConfirm();
            }
        });
        mButtonBar.setButtonNegative(android.R.string.cancel);
        mButtonBar.setButtonNegativeOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onCancel();
                // Same keyboard hiding as the action-bar cancel; failures are ignored so the
                // cancel still completes.
                try{
                    InputMethodManager imm = (InputMethodManager) mActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(mActivity.getCurrentFocus().getWindowToken(), 0);
                }catch(Exception e){}
                cleanUpAndFinish(Activity.RESULT_CANCELED);
            }
        });
    }

    @Override
    public void setupSupportTriBox(final TriBox triBox){
        mTriBox = triBox;
        triBox.setEnabled(true);
        triBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The box's state after the click decides the action: checked selects every row,
                // unchecked clears them.
                setAllChildrenChecked(triBox.isChecked());
            }
        });
    }

    @Override
    public void setUpSpaceSelected(TextView spaceSelected){
        mSpaceSelected = spaceSelected;
        // Needs mActivity, so setupActionBar must run before this. The text starts at zero bytes
        // until a selection is counted.
        mSpaceSelected.setText(String.format(mActivity.getString(R.string.bulk_manage_total_space),
                            DeviceUtils.humanReadableByteCount(0, true)));
    }

    private void updateSpaceSelected(long totalBytes){
        String totalSpace = DeviceUtils.humanReadableByteCount(totalBytes, true);
        // In appliance mode the total goes into the action-bar title instead of the separate text
        // view.
        if (!EpdUtils.isApplianceMode()){
            mSpaceSelected.setText(String.format(mActivity.getString(R.string.bulk_manage_total_space), totalSpace));
        } else {
            updateTitleText(String.format(mActivity.getString(R.string.bulk_manage_total_space), totalSpace));
        }
    }

    /**
     * Applies the select-all box to every row of the adapter's cursor, not just the visible rows.
     */
    private void setAllChildrenChecked(boolean checked){
        ListAdapter adapter = mListView.getAdapter();
        // Other adapter types are ignored, and nothing changes.
        if (adapter != null && adapter instanceof LibraryItemCursorAdapter){
            LibraryItemCursorAdapter cursorAdapter = (LibraryItemCursorAdapter) adapter;

            Cursor cursor = cursorAdapter.getCursor();
            if (cursor != null) {
                if (cursor.moveToFirst()){
                    do {
                        CursorBackedProduct cpb = (CursorBackedProduct) Products.newLockerProductFromCursor(cursor);
                        if (checked){
                            // Bytes change only when the set really changed. Pressing select-all
                            // twice adds each size once, and clearing subtracts only items that
                            // were checked.
                            if (mEditList.add(cpb.getEan())) totalBytes += cpb.getFileSize();
                        } else {
                            if (mEditList.remove(cpb.getEan())) totalBytes -= cpb.getFileSize();
                        }

                    } while (cursor.moveToNext());
                }
            }

            // With feature 29 the box is compared against the adapter's real count rather than
            // getCount.
            if (NookApplication.hasFeature(29)) {
                updateTriBox(cursorAdapter.getRealCount());
            } else {
                updateTriBox(cursorAdapter.getCount());
            }

            // Rows redraw their check marks from the updated selection after the adapter is told
            // its data changed.
            cursorAdapter.notifyDataSetChanged();

            if (isBulkManageScreen()) updateSpaceSelected(totalBytes);

            onSelectedItemCountChange();
        }
    }

    /**
     * Newly checked items: the current selection minus the initial one. For example, initial {a,
     * b} and current {b, c} gives {c}.
     */
    protected HashSet<String> getAdds() {
        HashSet<String> adds = new HashSet<String>();

        if (mEditList.size() > 0) {
            adds.addAll(mEditList);
            adds.removeAll(mInitList);
        }

        return adds;
    }

    /**
     * Unchecked items from the initial selection: initial minus current. With initial {a, b} and
     * current {b, c} this gives {a}.
     */
    protected HashSet<String> getDeletes() {
        HashSet<String> deletes = new HashSet<String>();

        if (mInitList.size() > 0) {
            deletes.addAll(mInitList);
            deletes.removeAll(mEditList);
        }

        return deletes;
    }

    // number of items added plus items removed relative to the initial selection
    protected int getChangedCount() {
        // Trace: initial {a, b}, current {b, c}. Adds = {c}, so dupCount = 2 − 1 = 1 item kept in
        // both. changedCount = 2 + 2 − 2×1 = 2, one add (c) and one removal (a).
        int changedCount = 0;
        if (mInitList.size() == 0) {
            changedCount = mEditList.size();
        } else {
            HashSet<String> addList = getAdds();
            int dupCount = mEditList.size() - addList.size();
            changedCount = mEditList.size() + mInitList.size() - 2 * dupCount;
            addList.clear();
        }

        return changedCount;
    }

    protected abstract void onSelectedItemCountChange();

    /**
     * Ensures the screen still closes with RESULT_OK if a save never calls cleanUpAndFinish.
     */
    protected void postSavingTimeout() {
        mUiHandler.postDelayed(mSaveTimeoutCallback, 30 * 1000);
    }

    protected void cleanUpAndFinish(int resultCode) {
        if (D.D) Log.d(TAG, "cleanUpAndFinish resultCode=" + resultCode);

        // Removing the timeout first means a finish already under way cannot be repeated 30
        // seconds later.
        mUiHandler.removeCallbacks(mSaveTimeoutCallback);

        // The progress dialog is dismissed only while its window is still active, so finishing
        // without a dialog or after it closed is fine.
        if (mProgressDialog != null && mProgressDialog.getWindow() != null && mProgressDialog.getWindow().isActive()) {
            mProgressDialog.dismiss();
        }

        restoreActionBar();

        // The result is set before finish so the calling activity receives it.
        mActivity.setResult(resultCode);
        mActivity.finish();
    }

    @Override
    public void onDestroy() {
        // Stops the background thread; work posted to mBgHandler afterwards does not run.
        mBgHandler.getLooper().quit();
    }

    /**
     * Decides which loaded products start checked and form the initial selection.
     */
    public abstract boolean isInitiallyEnabled(CursorBackedProduct p);

    /**
     * Called from the action button; subclasses confirm and apply the changes, then call
     * cleanUpAndFinish.
     */
    public abstract void onActionConfirm();

    public boolean showCheckBoxOnStack() {
        return false;
    }

    /**
     * Keeps the dialog in mProgressDialog so cleanUpAndFinish can dismiss it.
     */
    protected void showSaving() {
        mProgressDialog = CloudCallActivityUtils.createBusyDialog(mActivity);
        mProgressDialog.setTitle(mActivity.getString(R.string.saving));
        mProgressDialog.show();
    }

    public long getTotalBytesSelected(){
        return totalBytes;
    }
}
