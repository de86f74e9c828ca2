/*
 * Drives one button through the sample flow: read in store, download sample or read sample, chosen
 * in updateButtonState from the download state of the sample EAN. onClick branches on the label's
 * string id held in the clicked view's tag. The optional listener hears progress on each update
 * outside read-in-store mode, and the sample EAN after each click that has a tag.
 */
package com.lorvoro.lib.shop.widget;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.view.View;

import com.bn.nook.model.product.Product;
import com.bn.nook.model.product.Products;
import com.bn.nook.model.profile.Profile;
import com.bn.nook.util.ReaderUtils;
import com.bn.nook.widget.purchase.AbstractPurchaseButton;
import com.lorvoro.app.lib.R;
import com.lorvoro.lib.nookinterfaces.PdiState;
import com.lorvoro.util.AndroidUtils;

import java.util.ArrayList;
import java.util.Collections;

/**
 * The sample button of the product details page: it reads the title in store where the store
 * allows it, else downloads the title's sample, shows its progress and then opens it.
 */
public class SampleFlowButton extends AbstractPurchaseButton {

    public interface OnActionListener {
        void onAction(String ean);

        void onProgress(int progress);
    }

    /**
     * Fixed at construction; when true the download states are never looked at.
     */
    private final boolean mReadInStore;
    private final String mSampleEan;
    private OnActionListener mListener;

    public SampleFlowButton(Context context, Product product, boolean readInStore) {
        super(context, product);
        mReadInStore = readInStore;
        // An empty or null sample EAN falls back to the product's own EAN.
        mSampleEan = TextUtils.isEmpty(product.getSampleEan()) ? product.getEan() : product.getSampleEan();
        mPurchaseDownloadInstallCallback.setInterested(mSampleEan);
        // Sets the first label at once, before any state change arrives.
        updateButtonState();
    }

    public void setOnActionListener(OnActionListener listener) {
        mListener = listener;
    }

    @Override
    public void updateButtonState() {
        if (mReadInStore) {
            setButtonTextAndColor(ButtonType.SECONDARY, R.string.btn_readinstore, true, null);
            return;
        }
        PdiState state = mPurchaseDownloadInstallMgr.getState(mSampleEan);
        // Once the download has succeeded the button reads the sample. Any other state, including
        // none yet, shows the download label, and the flag after it is false only while the
        // download is requested or running.
        if (state == PdiState.DOWNLOAD_SUCCEEDED) {
            setButtonTextAndColor(ButtonType.SECONDARY, R.string.btn_read_sample, true, null);
        } else {
            boolean downloading = state == PdiState.DOWNLOAD_REQUESTED || state == PdiState.DOWNLOADING;
            setButtonTextAndColor(ButtonType.SECONDARY, R.string.btn_download_sample, !downloading, null);
        }
        if (mListener != null) {
            // Progress goes out only while downloading and is -1 otherwise; in read-in-store mode
            // the method returns before this, so the listener hears nothing.
            mListener.onProgress(state == PdiState.DOWNLOADING
                    ? mPurchaseDownloadInstallMgr.getDownloadingProgress(mSampleEan) : -1);
        }
    }

    @Override
    public void onClick(View v) {
        Integer label = (Integer) v.getTag();
        // A null tag ends the click without telling the listener.
        if (label == null) {
            return;
        }
        if (label == R.string.btn_readinstore) {
            ReaderUtils.launchReaderInStore(mContext, mProduct);
        } else if (label == R.string.btn_read_sample) {
            // Opens the locker copy of the sample when one is found, else the product itself.
            Product sample = Products.newLockerProductFromEanBlocking(mContext, mSampleEan);
            ReaderUtils.launchReader(mContext, sample != null ? sample : mProduct);
        } else if (!mProduct.isInLocker()) {
            // the sample joins the profile's locker, which downloads it
            Intent intent = new Intent("com.bn.nook.intent.action.add.samples.to.locker");
            // Carries a one-item list with the sample EAN and the current profile's id.
            intent.putStringArrayListExtra("com.bn.intent.extra.samples.ean.list", new ArrayList<>(Collections.singletonList(mSampleEan)));
            intent.putExtra("com.bn.intent.extra.profile.id", Profile.getCurrentProfileInfo(mContext.getContentResolver()).getId());
            AndroidUtils.sendBroadcastForO(mContext, intent);
        } else {
            // For a product already in the locker the sample is downloaded directly, and the label
            // is refreshed at once.
            Products.triggerDownload(mContext, mSampleEan, mProduct);
            updateButtonState();
        }
        // Every click with a tag reaches the listener, whichever branch ran.
        if (mListener != null) {
            mListener.onAction(mSampleEan);
        }
    }
}
