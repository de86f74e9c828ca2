/*
 * A buy or rent button for one video product. updateButtonState maps the download state of mEan to
 * a label: downloading, processing, confirm, buy, or purchased. A tap first sends unprovisioned
 * devices to device setup. Otherwise buy checks for video tokens and an HD warning, then switches
 * to the confirm state; confirm launches the purchase intent. setPurchaseOption has to run before
 * any buy or confirm tap, since those paths read mPurchaseOption without a null check. The
 * listener hears about the switch to confirm and about the confirm tap.
 */
package com.lorvoro.lib.shop.widget;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;

import com.bn.gpb.productinfo.v2.ProductInfo;
import com.bn.nook.model.product.Product;
import com.bn.nook.model.product.Products;
import com.bn.nook.util.SystemUtils;
import com.bn.nook.widget.purchase.AbstractPurchaseButton;
import com.lorvoro.lib.nookinterfaces.PdiState;
import com.lorvoro.app.lib.R;
import com.lorvoro.lib.shop.common.util.ShopUtil;
import com.lorvoro.video.NookVideoUtils;

import java.text.NumberFormat;
import java.util.Currency;

public class VideoPurchaseButton extends AbstractPurchaseButton {

    public static final String TAG = VideoPurchaseButton.class.getSimpleName();
    /**
     * Set only by setPurchaseOption. It drives the labels, the HD and rental checks, and the
     * purchase extras.
     */
    private ProductInfo.PurchaseOption mPurchaseOption;
    /**
     * Label text cached from the purchase option, so state updates do not rebuild it. mConfirmText
     * below is cached the same way.
     */
    private String mBuyText;
    private String mConfirmText;
    private OnPurchaseFlowChangedListener mListener;
    /**
     * EAN of the product itself, used only when starting device setup. It differs from mEan, which
     * becomes the purchase option's EAN. The AttributeSet constructor leaves it null.
     */
    private String mProductEan;
    /**
     * When true, the buy label uses the plain primary style instead of the dropdown style, and the
     * text is centred.
     */
    private boolean mSingleChoice;

    public VideoPurchaseButton(Context context, Product product, boolean greenStyle) {
        super(context, product, greenStyle);
        if (!product.isVideo())
        	throw new UnsupportedOperationException("VideoPurchaseButton only works with TV and MOVIE product types");
        mProductEan = product.getEan();
        setGravity(Gravity.LEFT|Gravity.CENTER_VERTICAL);
    }

    public VideoPurchaseButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void setPadding(int left, int top, int right, int bottom) {
    	// The right padding is always forced to 0, whatever value the caller passes.
    	super.setPadding(left, top, 0, bottom);
    }
    
    public void updateButtonState() {
        final PdiState state = mPurchaseDownloadInstallMgr.getState(mEan);

        // Download and purchase-in-progress states win over everything else, and their labels show
        // no arrow.
        if (state == PdiState.DOWNLOADING || state == PdiState.DOWNLOAD_REQUESTED) {
            setButtonTextAndColor(ButtonType.PRIMARY, R.string.btn_downloading, false, null);
        } else if (state == PdiState.PURCHASE_REQUESTED) {
            setButtonTextAndColor(ButtonType.PRIMARY, R.string.btn_processing, false, null);
        } else {

            if (isPurchasable(state)) {
                // A purchasable item shows the confirm text once the user has tapped buy, and the
                // buy text before that.
                if (isOnConfirm()) {
                    setButtonTextAndColor(ButtonType.PRIMARY, (R.string.btn_confirm), true, mConfirmText);
                } else {
                    setButtonTextAndColor(mSingleChoice ? ButtonType.PRIMARY : ButtonType.DROPDOWN_PRIMARY, R.string.btn_buy, true, mBuyText);
                }
            } else {
                processPurchasedState();
            }
        }
    }
    
    @Override
    public void setButtonTextAndColor(ButtonType buttonType, int strResId, boolean showArrow, String overrideText) {
    	// Only two types are remapped: PRIMARY becomes GREEN in green style, and DROPDOWN_PRIMARY
    	// becomes DROPDOWN_SECONDARY when not green. For example, the purchased label asks for
    	// DROPDOWN_PRIMARY and is drawn as DROPDOWN_SECONDARY on a non-green button.
    	if (ButtonType.PRIMARY == buttonType && mGreenStyle)
    		buttonType = ButtonType.GREEN;
    	else if (ButtonType.DROPDOWN_PRIMARY == buttonType && !mGreenStyle)
    		buttonType = ButtonType.DROPDOWN_SECONDARY;
    	super.setButtonTextAndColor(buttonType, strResId, showArrow, overrideText);
    }

    private void processPurchasedState() {
        Product lockerProduct = getLockerProduct();
        // With no locker product the label is left as it was.
        if (lockerProduct != null) {
            setButtonTextAndColor(ButtonType.DROPDOWN_PRIMARY, R.string.btn_purchased, false, null);
        }
    }

    public void setPurchaseOption(ProductInfo.PurchaseOption purchaseOption) {
        // A null option is ignored, and the previous option and labels stay.
        if (purchaseOption != null) {
            mPurchaseOption = purchaseOption;
            // From here on mEan is the option's EAN, so state lookups and the purchase intent
            // refer to this option.
            mEan = purchaseOption.getEan();
            mBuyText = getPurchaseText(mContext, purchaseOption, false, mProduct.getIsSeason());
            mConfirmText = getPurchaseText(mContext, purchaseOption, true, mProduct.getIsSeason());
            
            if (mEan != null)
                mPurchaseDownloadInstallCallback.setInterested(mEan);
            updateButtonState();
        }
    }

    @Override
    public void onClick(View view) {
        // The tag is compared with string resource ids, so it holds the id of the label last set.
        // A null tag does nothing. On an unprovisioned device any tagged tap starts setup, even
        // the purchased label.
        Integer btnType = (Integer)view.getTag();
        if (btnType != null)
            if (!SystemUtils.isProvisioned(mContext))
            	SystemUtils.startOobeWithEan(mContext, null, false, mProductEan);
            else if (btnType == R.string.btn_buy)
                onUserTappedBuy1();
            else if(btnType == R.string.btn_confirm)
                requestPurchase();
    }

    private void onUserTappedBuy1() {
        // Checks run in order: missing video tokens first, then the HD warning only for resolution
        // type 2, and only then the next buy step.
        if (mProduct.isVideo() && !NookVideoUtils.hasVideoTokens(getContext()))
        	NookVideoUtils.showSignOutDialog(mContext);
        else if (mPurchaseOption.getResolutionType() == 2 && ShopUtil.mustShowHdWarningDialog(mContext))
            showHdCanBePurchasedButNotPlayedOnThisDeviceDialog();
        else
            onUserTappedBuy2();
    }

    private void onUserTappedBuy2() {
        // purchase type 2 is a rental
        if (mPurchaseOption.getPurchaseType() == 2)
        	showRentalConfirmationDialog();
        // setConfirmState returns this button, which allows the chained refresh.
        setConfirmState(true).updateButtonState();
        if (mListener != null)
        	mListener.onSwitchToConfirm(mEan, mPurchaseOption.getResolutionType());
    }

    private void requestPurchase() {
        // When no connection is available, nothing happens and the button stays in the confirm
        // state.
        if (SystemUtils.isConnectedHandleReconnect(mContext)) {
            setConfirmState(false);
            Intent intent = new Intent();
            intent.setAction("com.encore.intent.action.purchase");
            intent.putExtra("product_details_ean", mEan);
            intent.putExtra("product_details_entitled_profile_ids", mEntitledProfileIds);
            intent.putExtra("product_details_product", Products.getParcelableProduct(mProduct));
            // Only rentals carry the rental days extra.
            if (mPurchaseOption.getPurchaseType() == 2)
                intent.putExtra("com.bn.intent.extra.do.purchase.rental.days", mPurchaseOption.getRentalDays());
            mContext.startActivity(intent);
	        if (mListener != null)
	        	mListener.onConfirmButtonClicked(mEan, mPurchaseOption.getResolutionType());
        }
    }

    private void showHdCanBePurchasedButNotPlayedOnThisDeviceDialog() {
        View view = LayoutInflater.from(mContext).inflate(R.layout.hd_legal_dialog_checkbox, null);
        final CheckBox checkBox = (CheckBox) view.findViewById(R.id.hd_legal_checkbox);
        // The box starts checked, and its state is saved only when OK is pressed.
        checkBox.setChecked(true);
        AlertDialog.Builder dialog = new AlertDialog.Builder(mContext);
        dialog.setTitle(R.string.hd_legal_dialog_title)
              .setMessage(getResources().getString(R.string.hd_legal_dialog_msg))
              .setCancelable(false)
              .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                  public void onClick(DialogInterface dialog, int id) {
                      onUserTappedBuy2();
                      ShopUtil.setHDDialogConfirmed(mContext, checkBox.isChecked());
                  }
              });
        dialog.setView(view);
        dialog.create().show();
    }

    private void showRentalConfirmationDialog() {
        AlertDialog.Builder dialog = new AlertDialog.Builder(mContext);
        dialog.setTitle(R.string.rental_conf_dialog_title)
              .setMessage(getResources()
                          .getString(R.string.rental_conf_dialog_msg, mProduct.getTitle(), getRentalHours(mPurchaseOption)));
        
        // The positive button reuses the buy label and requests the purchase directly.
        dialog.setPositiveButton(mBuyText, new DialogInterface.OnClickListener() {
                  public void onClick(DialogInterface dialog, int id) {
                          requestPurchase();
                  }
              })
              .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                  public void onClick(DialogInterface dialog, int id) {
                          dialog.cancel();
                  }
              });

        AlertDialog alert = dialog.create();
        // Only the dialog's buttons can close it.
        alert.setCanceledOnTouchOutside(false);
        alert.show();
    }

    public void setOnPurchaseFlowChangedListener(OnPurchaseFlowChangedListener listener) {
    	mListener = listener;
	}

	public interface OnPurchaseFlowChangedListener {
		public void onSwitchToConfirm(String ean, int resolution);
		public void onConfirmButtonClicked(String ean, int resolution);
	}
	
    /**
     * Zero or negative prices show the "free" string. Any other price goes through the default
     * locale's currency format, with its currency replaced whenever the option gives a non-empty
     * code. Purchase type 1 picks season or single-title strings. Every other type picks rental
     * strings. Any resolution other than 1 counts as HD. For example, type 1, not a season,
     * resolution 2 and isConfirm false gives btn_buy_hd.
     */
    public static String getPurchaseText(Context ctx, final ProductInfo.PurchaseOption purchaseOption, boolean isConfirm, boolean isSeason) {    	
        int type = purchaseOption.getPurchaseType();
        String price = "";
        String rentalHours = "";
        if (purchaseOption.getPrice() > 0) {
	        NumberFormat format = NumberFormat.getCurrencyInstance();
	        String code = purchaseOption.getCurrency().getCode();
	        if (!TextUtils.isEmpty(code))
	        	format.setCurrency(Currency.getInstance(code));
	        price = format.format(purchaseOption.getPrice());
        } else {
        	price = ctx.getString(R.string.free);
        }
        String result = null;
        // purchase type 1 is a purchase, resolution type 1 is SD
        if (type == 1) {
            if (isSeason) {	           	        	
	        	if (purchaseOption.getResolutionType() == 1) {
		            result = ctx.getString((isConfirm) ? R.string.btn_season_confirm_sd : R.string.btn_season_buy_sd, price);
	        	} else {
		            result = ctx.getString((isConfirm) ? R.string.btn_season_confirm_hd : R.string.btn_season_buy_hd, price);
	        	}
            } else {
	        	if (purchaseOption.getResolutionType() == 1) {
		            result = ctx.getString((isConfirm) ? R.string.btn_confirm_sd : R.string.btn_buy_sd, price);
	        	} else {
		            result = ctx.getString((isConfirm) ? R.string.btn_confirm_hd : R.string.btn_buy_hd, price);
	        	}
            }
        }
        else {
        	if (purchaseOption.getResolutionType() == 1) {
	        	result = ctx.getString((isConfirm) ? R.string.btn_confirm_rent_sd : R.string.btn_rent_sd, rentalHours, price);
        	} else {
	        	result = ctx.getString((isConfirm) ? R.string.btn_confirm_rent_hd : R.string.btn_rent_hd, rentalHours, price);
        	}
        }
        
        return result;
    }
    
    public static int getRentalHours(ProductInfo.PurchaseOption purchaseOption) {
    	int rentalHours = 0;
    	if (purchaseOption != null) {
	        // Examples: 3 days gives 72 hours, 0 or negative days fall back to 24, and a null
	        // option returns 0.
	        rentalHours = 24*purchaseOption.getRentalDays();
	        if (rentalHours <= 0)
	        	rentalHours = 24;
    	}
    	return rentalHours;
    }

    public void setSingleChoice(boolean singleChoice) {
    	mSingleChoice = singleChoice;
    	// Centred gravity when single choice is on; otherwise the left and vertically centred
    	// layout set by the product constructor.
    	if (mSingleChoice)
    		setGravity(Gravity.CENTER);
    	else
    		setGravity(Gravity.LEFT|Gravity.CENTER_VERTICAL);
    }
}
