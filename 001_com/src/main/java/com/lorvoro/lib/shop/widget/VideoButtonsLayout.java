/*
 * Builds the action buttons for a video product's detail view. The constructor indexes the
 * purchase options by EAN and picks the EAN to show. It prefers the purchased EAN; otherwise it
 * takes the last option whose purchase state is known. updateButtons then rebuilds the children.
 * It adds a primary watch button tagged with that EAN only when a purchased EAN exists and its
 * locker product has a non-zero profile id and can be opened by the user. A click checks for video
 * tokens and either launches the reader on the locker product or shows the sign-out dialog. When
 * no locker product exists, it shows an error dialog instead.
 */
package com.lorvoro.lib.shop.widget;

import android.content.Context;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;

import com.bn.gpb.productinfo.v2.ProductInfo;
import com.bn.nook.cloud.iface.Log;
import com.bn.nook.model.PurchaseDownloadInstallManager;
import com.bn.nook.model.product.Product;
import com.bn.nook.util.LaunchUtils;
import com.bn.nook.util.LockerEanCache;
import com.bn.nook.util.ReaderUtils;
import com.lorvoro.app.lib.R;
import com.lorvoro.encore.D;
import com.lorvoro.lib.nookinterfaces.PdiState;
import com.lorvoro.lib.shop.productdetails.ProductDetailsUtil;
import com.lorvoro.styleutils.NookStyle;
import com.lorvoro.video.NookVideoUtils;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A linear layout that adds PDP buttons depending on the status of the product.
 */
public class VideoButtonsLayout extends LinearLayout implements View.OnClickListener {

    public static final String TAG = VideoButtonsLayout.class.getSimpleName();
    /**
     * Shared singleton used for every purchase-state lookup in this class.
     */
    private static final PurchaseDownloadInstallManager sPdiManager = PurchaseDownloadInstallManager.getInstance();
    private final Product mProduct;
    /**
     * Keyed by EAN; a later option with the same EAN replaces an earlier one, and the map stays
     * null when there are no options.
     */
    private Map<String, ProductInfo.PurchaseOption> mPurchaseOptionMap;
    /**
     * Vertical orientation is used only when this flag is set and the pdp_vertical_button resource
     * is true.
     */
    private final boolean mFullLayout;
    private Context mContext;

    public VideoButtonsLayout(Context context, Product product, boolean isLockerOnlyMode) {
        this(context, product, isLockerOnlyMode, false);
    }

    public VideoButtonsLayout(Context context, Product product, boolean isLockerOnlyMode, boolean fullLayout) {
        super(context);
        mContext = context;
        mFullLayout = fullLayout;
        if (mFullLayout && this.getResources().getBoolean(R.bool.pdp_vertical_button)) {
            setOrientation(LinearLayout.VERTICAL);
        }
        setGravity(Gravity.CENTER);
        mProduct = product;
        String purchasedEan = ProductDetailsUtil.getPurchasedEanFromPurchaseOption(product);

        // Stays null when a purchased EAN exists or no option has a known state; its state is then
        // looked up with a null EAN.
        String singlePurchaseOptionEan = null;

        List<ProductInfo.PurchaseOption> pOptions = product.getPurchaseOptionList();
        // get pOptions. Can be null
        if (pOptions != null && !pOptions.isEmpty()) {
            mPurchaseOptionMap = new HashMap<String, ProductInfo.PurchaseOption>();
            for (ProductInfo.PurchaseOption po : pOptions) {
                mPurchaseOptionMap.put(po.getEan(), po);
                // remember the last option with a known pdi state. If none available then null
                if (TextUtils.isEmpty(purchasedEan)
                        && sPdiManager.getState(po.getEan()) != PdiState.STATE_UNKNOWN) {
                    singlePurchaseOptionEan = po.getEan();
                }
            }
        }

        // A purchased EAN takes precedence over any option chosen in the loop.
        if (!TextUtils.isEmpty(purchasedEan)) {
            updateButtons(purchasedEan, sPdiManager.getState(purchasedEan));
        } else {
            updateButtons(singlePurchaseOptionEan, sPdiManager.getState(singlePurchaseOptionEan));
        }
    }

    protected Product getLockerProduct(String ean) {
        // Uses the product itself when it is already in the locker; otherwise it looks the EAN up
        // in the locker cache, which may return null.
        return mProduct != null && mProduct.isInLocker() ? mProduct : LockerEanCache.getInstance().getProduct(ean);
    }

    private void updateButtons(String primaryEan, PdiState primaryState) {
        String purchasedEan = ProductDetailsUtil.getPurchasedEanFromPurchaseOption(mProduct);
        // Clearing first keeps repeated calls from stacking buttons, and it gives the first new
        // button a child count of 0 for its margins.
        removeAllViews();
        if (!TextUtils.isEmpty(purchasedEan)) {
            Product lockerProduct = getLockerProduct(purchasedEan);
            if (lockerProduct != null && lockerProduct.getProfileId() != 0
                    && lockerProduct.isUserOpenable(mContext)) {
                addView(createButton(R.string.btn_watch, true, true, primaryEan));
            }
        }
    }

    /**
     * The string resource id doubles as the view id, and onClick dispatches on it; the EAN rides
     * along in the tag.
     */
    private Button createButton(int id, boolean isPrimary, boolean enabled, String ean) {
        Button button;
        if (isPrimary) {
            button = new Button(mContext, null);
            button.setBackgroundResource(R.drawable.bn_btn_primary);
            button.setTextColor(getResources().getColorStateList(R.color.bn_btn_textcolor_primary));
        } else {
            button = new Button(mContext, null);
            button.setBackgroundResource(R.drawable.bn_btn_secondary);
            button.setTextColor(getResources().getColorStateList(R.color.bn_btn_textcolor_secondary));
        }
        int sidePadding = getResources().getDimensionPixelSize(R.dimen.purchase_button_side_padding);
        button.setPadding(sidePadding, 0, sidePadding, 0);
        button.setGravity(Gravity.CENTER);
        button.setSingleLine(true);
        button.setEllipsize(TextUtils.TruncateAt.END);
        button.setTypeface(NookStyle.createTypeface("mundo_sans",
                android.graphics.Typeface.NORMAL));
        // The dimension is already in pixels, so the size is applied with COMPLEX_UNIT_PX to avoid
        // scaling it a second time.
        button.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                getResources().getDimensionPixelSize(R.dimen.purchase_button_text_size));
        button.setText(id);
        button.setEnabled(enabled);
        button.setId(id);
        button.setTag(ean);
        button.setOnClickListener(this);
        // Layout params are computed before addView, so getChildCount counts only the buttons
        // added before this one.
        button.setLayoutParams(generateLayoutParamsWithMargin());
        return button;
    }

    @Override
    public void onClick(View view) {
        String ean = (String) view.getTag();
        int id = view.getId();
        if (id == R.string.btn_watch) {
            // Without video tokens, the sign-out dialog is shown instead of playback.
            if (NookVideoUtils.hasVideoTokens(getContext())) {
                handleWatch(ean);
            } else {
                NookVideoUtils.showSignOutDialog(mContext);
            }
        }
    }

    private void handleWatch(String ean) {
        Product lockerProduct = getLockerProduct(ean);
        if (lockerProduct != null) {
            if (D.D) Log.d(TAG, "Watch clicked: " + ean);
            // A failure to launch is logged as a warning and not rethrown, so the click handler
            // never crashes.
            try {
                ReaderUtils.launchReader(mContext, lockerProduct);
            } catch (Exception e) {
                Log.w(TAG, e);
            }
        } else {
            // Shown when neither the product nor the locker cache has a locker entry for the EAN.
            launchErrorDialog();
        }
    }

    private ViewGroup.LayoutParams generateLayoutParamsWithMargin() {
        // The fourth argument tells the helper whether earlier buttons exist, which it uses for
        // the margin.
        return ProductDetailsUtil.generateLayoutParamsWithMargin(mContext, mFullLayout, this.getResources().getBoolean(R.bool.pdp_vertical_button),
                getChildCount() > 0, false);
    }

    private void launchErrorDialog() {
        LaunchUtils.launchErrorDialog(getContext(),
                getContext().getString(R.string.dialog_error_purchase_declined_title),
                getContext().getString(R.string.dialog_error_purchase_declined_msg), 0, "", null);
    }
}
