package com.lorvoro.lib.shop.productdetails;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Point;
import android.graphics.Rect;
import android.os.Environment;
import android.text.TextUtils;
import android.text.format.Formatter;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout.LayoutParams;
import android.widget.TextView;

import com.bn.nook.app.NookApplication;
import com.bn.nook.cloud.iface.Log;
import com.bn.nook.model.PurchaseDownloadInstallManager;
import com.bn.nook.model.product.Product;
import com.bn.nook.util.DateUtils;
import com.bn.nook.util.DeviceUtils;
import com.bn.nook.util.InStoreUtils;
import com.bn.nook.util.ProductInfoUtils;
import com.bn.nook.widget.purchase.AbstractPurchaseButton;
import com.bn.nook.widget.purchase.PurchaseFlowButton;
import com.lorvoro.app.lib.R;
import com.lorvoro.encore.D;
import com.lorvoro.lib.nookinterfaces.PdiState;
import com.lorvoro.lib.shop.common.util.ShopUtil;
import com.lorvoro.lib.shop.widget.SampleFlowButton;
import com.lorvoro.lib.shop.widget.SubscriptionFlowButton;
import com.lorvoro.util.AndroidUtils;

import java.util.ArrayList;
import java.util.List;

public class ProductDetailsUtil {
    /**
     * Each row pairs a label string resource with a ReviewSortOrder ordinal. The ordinal is read
     * when the class loads, so it follows the enum's current declaration order.
     */
    public static final int[][] SORT_OPTIONS = {
        {R.string.sort_most_helpful, com.bn.gpb.util.GPBAppConstants.ReviewSortOrder.MOST_HELPFUL.ordinal()},
        {R.string.sort_most_recent, com.bn.gpb.util.GPBAppConstants.ReviewSortOrder.MOST_RECENT.ordinal()},
        {R.string.sort_high_to_low, com.bn.gpb.util.GPBAppConstants.ReviewSortOrder.HIGHEST_TO_LOWEST.ordinal()},
        {R.string.sort_low_to_high, com.bn.gpb.util.GPBAppConstants.ReviewSortOrder.LOWEST_TO_HIGHEST.ordinal()}
    };

    private static final String TAG = ProductDetailsUtil.class.getSimpleName();

    /**
     * Builds the action buttons for the product details page and never returns null. Unsupported
     * content, product type 0 and video get an empty list. parentProduct is only read for the
     * periodical subscription button and falls back to product when null. allDisabled suppresses
     * the subscription, locker purchase and sample buttons, but not the status buttons.
     */
    public static List<View> getButtonsOld(Context context, View.OnClickListener onClickListener,
            Product product, Product parentProduct, boolean allDisabled) {
        List<View> buttons = new ArrayList<View>(2);

        if(product.isContentSupported()==false || product.getProductType() == 0 || product.isVideo()) {
            return buttons;
        }

        // Starts true and turns false only after the locker branch adds a purchase button, so any
        // later locker button is styled as secondary beside it.
        boolean purchaseIsPrimary = true;

        // Bundled app hides all buttons when in locker
        if(product.isInLocker() && product.isBundledApp()) {
            return buttons;
        }

        if (product.isSideloaded()) {
            buttons.add(createButton(context, product, onClickListener, R.string.btn_read, purchaseIsPrimary));
        }
        else if (product.isPeriodical()) {
            if (allDisabled != true) {
                // Add a SubscriptionFlowButton
                buttons.add(new SubscriptionFlowButton(context, parentProduct == null ? product : parentProduct));
            }

            // Add a PurchaseFlowButton (purchase current issue)
            PurchaseFlowButton purchaseButton = new PurchaseFlowButton(context, product, null, true);
            // The current-issue purchase button follows the subscription button and is kept from
            // using primary styling.
            purchaseButton.canUserPrimaryStyle(false);
            buttons.add(purchaseButton);
        }
        else if (product.isInLocker() == false) {
            // it's in Shop, Add a PurchaseFlowButton
            buttons.add(new PurchaseFlowButton(context, product, null, true));

            // Download state is looked up by EAN. A sample is offered only for a non-preorder item
            // that has a sample and is neither purchased nor awaiting a purchase response.
            PdiState pdiState = PurchaseDownloadInstallManager.getInstance().getState(product.getEan());
            if (!product.isPreorder() &&
                    ProductInfoUtils.hasSample(product) &&
                    !pdiState.isPurchased() &&
                    pdiState != PdiState.PURCHASE_REQUESTED) {
               buttons.add(new SampleFlowButton(context, product, InStoreUtils.isReadableInStore(product)));
            }
        }

        // it's in locker
        else {
            if (D.D) {
                Log.d(TAG, "***Current time: " + System.currentTimeMillis());
                Log.d(TAG,"***Date published: " + product.getPublicationDate());
            }
            // An unpublished locker item that cannot be bought shows nothing. A purchasable one
            // falls through so its purchase button is still added before the preorder check
            // returns.
            if (System.currentTimeMillis() < product.getPublicationDate() && !product.isPurchasable()) {
                return buttons;
            }

            if (product.isPurchasable() && allDisabled != true) {
                // Add a PurchaseFlowButton
                buttons.add(new PurchaseFlowButton(context, product, null, true));
                purchaseIsPrimary = false;
            }

            // Preorder, lent and lending-offer items stop here and keep at most the purchase
            // button added above.
            if (product.isPreorder())
                return buttons;

            if (product.isLent())
                return buttons;

            if (product.isLendingOffer()) {
                return buttons;
            }
            // The else-if chain below runs in priority order. Active download states come first,
            // then extracting, installing, sample, profile id 0, open, download and purchase
            // requested. Only the first match adds a button; if none match, no status button is
            // added.
            final PdiState pdiState = PurchaseDownloadInstallManager.getInstance().getState(product.getEan());
            if(pdiState == PdiState.DOWNLOADING || pdiState == PdiState.DOWNLOAD_PAUSE ||
                    pdiState == PdiState.DOWNLOAD_REQUESTED)
            {
                // The disabled Downloading button is built first and replaced when the feature is
                // on, so exactly one button is added for these states.
                Button downloadButton = createButton(context, product, onClickListener, R.string.btn_downloading, purchaseIsPrimary);
                downloadButton.setEnabled(false);
                // Feature 57 enables Pause/Resume instead of the disabled Downloading button
                if (NookApplication.hasFeature(57))
                {
                    downloadButton = createButton(context, product, onClickListener, pdiState == PdiState.DOWNLOAD_PAUSE ? R.string.btn_resume : R.string.btn_pause, purchaseIsPrimary);
                    downloadButton.setEnabled(true);
                }
                buttons.add(downloadButton);
            }
            else if(pdiState == PdiState.EXTRACTING) {
                buttons.add(createButton(context, product, onClickListener, R.string.btn_decompressing, purchaseIsPrimary));
            }
            else if((product.isApp() && pdiState == PdiState.APP_INSTALLING)) {
                buttons.add(createButton(context, product, onClickListener, R.string.btn_installing, purchaseIsPrimary));
            }
            else if(product.isSample() && allDisabled != true && (pdiState != PdiState.PURCHASE_REQUESTED || pdiState.isPurchased() )) {
                if(!TextUtils.isEmpty(product.getSampleEan()))
                    buttons.add(new SampleFlowButton(context, product, InStoreUtils.isReadableInStore(product)));
            }
            else if(product.getProfileId() == 0) {
                Button purchasedButton = createButton(context, product, onClickListener, R.string.btn_purchased, purchaseIsPrimary);
                purchasedButton.setEnabled(false);
                buttons.add(purchasedButton);
            }
            else if(product.isUserOpenable(context)) {
                int resId;
                if(product.isApp()) {
                    resId = R.string.btn_open;
                }
                else if(product.isIssue()) {
                    resId = R.string.btn_read_current_issue;
                }
                else {
                    resId = product.isSample() ? R.string.btn_read_sample : R.string.btn_read;
                }

                buttons.add(createButton(context, product, onClickListener, resId, purchaseIsPrimary));
            }
            else if(product.isUserDownloadable(context)) {
                buttons.add(createButton(context, product, onClickListener, R.string.btn_download, purchaseIsPrimary));
            }
            else if(pdiState == PdiState.PURCHASE_REQUESTED) {
                Button purchasingButton = createButton(context, product, onClickListener, R.string.btn_processing, purchaseIsPrimary);
                purchasingButton.setEnabled(false);
                buttons.add(purchasingButton);
            }
        }

        return buttons;
    }

    /**
     * Never returns null. On a tablet, a stacked button gets a fixed width, is centered and may
     * get a top margin. On other devices, a stacked button is fixed width unless wrapContent is
     * set and may get a left margin. Unstacked buttons always wrap content. wrapContent is only
     * read for stacked non-tablet layouts.
     */
    public static LayoutParams generateLayoutParamsWithMargin(Context context, boolean needToStack, boolean isTablet,
                                                                     boolean addMargin, boolean wrapContent){
        LayoutParams params = null;

        if(needToStack) {
            if(isTablet) {
                params = new LayoutParams(
                        context.getResources().getDimensionPixelSize(R.dimen.pd_single_button_width),
                        LayoutParams.WRAP_CONTENT
                );

                int topMargin = addMargin ? context.getResources().getDimensionPixelSize(R.dimen.pd_buttons_margin_vertical) : 0;
                params.setMargins(0, topMargin, 0, 0);

                params.gravity = Gravity.CENTER;
            }
            else {
                if(wrapContent)
                    params = new LayoutParams(
                            LayoutParams.WRAP_CONTENT,
                            LayoutParams.WRAP_CONTENT
                    );
                else
                    params = new LayoutParams(
                            context.getResources().getDimensionPixelSize(R.dimen.pd_single_button_width),
                            LayoutParams.WRAP_CONTENT
                    );

                if (addMargin) {
                    params.setMargins(context.getResources().getDimensionPixelSize(R.dimen.pd_buttons_margin_horizontal), 0, 0, 0);
                }
                params.gravity = Gravity.CENTER_VERTICAL;
            }
        }
        else {
            params = new LayoutParams(
                    LayoutParams.WRAP_CONTENT,
                    LayoutParams.WRAP_CONTENT
            );

            if (addMargin) {
                params.setMargins(context.getResources().getDimensionPixelSize(R.dimen.pd_buttons_margin_horizontal), 0, 0, 0);
            }

            params.gravity = Gravity.CENTER_VERTICAL;
        }

        return params;
    }


    /**
     * The label resource doubles as view id and tag, so handlers can identify the action from
     * either. Two buttons with the same label share an id.
     */
    static Button createButton(Context context, Product product, View.OnClickListener onClickListener, int label, boolean isPrimary) {
        AbstractPurchaseButton purchaseButton = new AbstractPurchaseButton(context, product);

        purchaseButton.setId(label);
        purchaseButton.setTag(Integer.valueOf(label));
        if (isPrimary) {
            purchaseButton.setButtonTextAndColor(AbstractPurchaseButton.ButtonType.PRIMARY,
                    label, true, null);
        } else {
            purchaseButton.setButtonTextAndColor(AbstractPurchaseButton.ButtonType.SECONDARY,
                    label, true, null);
        }
        purchaseButton.setOnClickListener(onClickListener);
        return purchaseButton;
    }

    /**
     * Picks one message. Unsupported format comes first, then a future publication date, a lending
     * offer, a lent item and a declined purchase. With no message the view is set to GONE, so it
     * takes no space.
     */
    public static void updateExtraMessage(Context context, TextView messagesView, Product product) {
        String extraMessage = "";
        if (product.isContentSupported() && product.getProductType() != 0 && !product.isVideo()) {
            long publicationDate = product.getPublicationDate();

            long time = System.currentTimeMillis();

            if (time < publicationDate) {
                String formattedDate = ShopUtil.getFormattedDateString(context, publicationDate, false, true);

                if (product.isPurchasable()) {
                    extraMessage = context.getString(R.string.pd_preorder_text, formattedDate);
                }
                else if (product.isFree()) {
                    extraMessage = context.getString(R.string.pd_preorder_free_text, formattedDate);
                }
                else {
                    // The formatted date is supplied for both format arguments of this string.
                    extraMessage = context.getString(R.string.pd_preorder_purchased_text, formattedDate, formattedDate);
                }
            } else if (product.isLendingOffer()) {
                extraMessage = context.getString(R.string.pd_lending_disable_description);
            } else if (product.isLent()) {
                extraMessage = addLentDetails(context, product);
            } else if (product.getPurchaseStatus() == Product.PURCHASE_STATUS_DECLINED) {
                extraMessage = context.getString(R.string.dialog_error_purchase_declined_msg);
            }
        } else {
            extraMessage = context.getString(R.string.error_format_unsupported_message);
        }
        if (TextUtils.isEmpty(extraMessage)) {
            messagesView.setVisibility(View.GONE);
        } else {
            messagesView.setText(extraMessage);
            messagesView.setVisibility(View.VISIBLE);
        }

    }

    /**
     * Builds the "lent to" text. A second line with the day count is added only when the count is
     * 1 to 14. While confirmation is pending and an offer expiry is set, it counts down to the
     * expiry; otherwise it counts down to the lend end. If neither timestamp is positive, duration
     * stays -1 and no count is shown.
     */
    private static String addLentDetails(Context context, Product product) {
        StringBuilder builder = new StringBuilder();
        builder.append(context.getString(R.string.pd_lent_to_text, product.getLendee()));

        long duration = -1L;

        // While the lend offer awaits confirmation, count down to the offer's expiry;
        // otherwise count down to the end of the lend
        if (product.isAwaitingConfirmationForBorrowing() && product.getLendOfferExpires() > 0) {
            duration = product.getLendOfferExpires() - System.currentTimeMillis();
        } else if (product.getLendEnds() > 0) {
            duration = product.getLendEnds() - System.currentTimeMillis();
        }

        if (duration > 0) {
            int daysRemaining = DateUtils.getDayCount(duration);
            if (daysRemaining > 0 && daysRemaining <= 14) {
                builder.append('\n');
                builder.append(context.getString(R.string.pd_lend_days_remaining, daysRemaining));
            }
        }

        return builder.toString();
    }

    /**
     * A non-positive fileSize falls back to the product's size. If that is also not positive, the
     * result is null, so callers must handle null. Free space is measured on the data directory.
     */
    public static String getProductFileSizeString(Context context, Product product, long fileSize) {
        if (fileSize <= 0) {
            fileSize = product.getFileSize();
        }

        if (fileSize > 0) {
            long availableSpace = DeviceUtils.getAvailableSpace(Environment.getDataDirectory().getPath());
            return context.getString(R.string.pd_file_size, Formatter.formatFileSize(context, fileSize), Formatter.formatFileSize(context, availableSpace));
        } else {
            return null;
        }
    }

    public static boolean isValid(String str) {
        return str != null && str.trim().length() > 0;
    }

    /**
     * Analyzes the passed string to see what punctuation goes at the end,
     * make sure it ends legally with punctuation (one of .!?)
     * and hence should or should not have ellipses (...) appended.
     * @param s the String to use
     * @return the new String with ellipses or the original String.
     */
    public static String ellipsizeText(String s) {
        // Null, empty or whitespace-only input is returned as is, untrimmed.
        if (isValid(s) == false) {
            return s;
        }
        boolean isAppendEllipses = true;

        // match start to end
        StringBuilder text = new StringBuilder(s.trim());
        // Strips trailing characters that are not letters, digits or . ! ?. Examples: "Great
        // story," becomes "Great story...", "Done!)" becomes "Done!", and "abc" becomes "abc...".
        do {
            if (text.length() == 0) {
                break;
            }
            int punct = isPunct(text.charAt(text.length() - 1));

            if (punct == 0) {
                // ends with a letter or digit
                break;
            }
            if (punct == 1) {
                //if the last char is legal punct then don't bother with '...'
                isAppendEllipses = false;
                break;
            }
            // trailing illegal char, so strip it
            text.deleteCharAt(text.length() - 1);
        } while (true);

        // Reached when every character was stripped, for example "--". The original untrimmed
        // string is returned.
        if (text.length() == 0) {
            // the text completely was illegal chars, so just use the passed string
            return s;
        }

        if (isAppendEllipses) {
            text.append("...");
        }

        return text.toString();
    }

    /**
     * Checks if a char is legal punctuation.
     * @param c the char to test
     * @return returns:
     * 0 if it's a letter or digit, 1 if it's legal punctuation, 2 if it's neither.
     */
    static public int isPunct(char c) {
        if (c == '.' || c == '!' || c == '?') { // the legal punctuation marks we look for
            return 1;
        }
        // Character.isLetterOrDigit accepts letters and digits of any script, not just ASCII.
        if (!Character.isLetterOrDigit(c)) {
            return 2;
        }
        return 0;
    }

    /**
     * Fires the install broadcast for the EAN and returns without waiting for any result.
     */
    public static void doInstallation(Context context, String ean) {
        if (D.D) Log.d(TAG, "doInstallation: ean = " + ean);
        Intent installIntent = new Intent("com.bn.nook.download.INSTALLATION");
        installIntent.putExtra("com.bn.nook.download.ean", ean);
        AndroidUtils.sendBroadcastForO(context, installIntent);
    }

    /**
     * Whether the details page closes once its title is removed from the device: it does when a
     * reader opened it (the "component_name" extra names one), since the book it came from is gone.
     */
    public static boolean shouldFinishOnRemove(Context context) {
        if (!(context instanceof android.app.Activity)) {
            return false;
        }
        String componentName = ((android.app.Activity) context).getIntent().getStringExtra("component_name");
        return componentName != null && (componentName.contains("ReaderActivity")
                || componentName.contains("drpreader") || componentName.contains("epub"));
    }

    /**
     * Must stay in step with the hiding rule in VotingView.setViewVisibility.
     */
    public static boolean needReviewInformation(Product product) {
        // No Reviews for product types 5 and 6 OR Bundled App
        return product.getProductType() != 5 &&
                product.getProductType() != 6 &&
                (!product.isApp() || !product.isBundledApp());
    }

    /**
     * Sets the view's horizontal margins so its paragraphs
     * don't exceed the maximum width on extremly large displays.
     * @param context the context
     * @param view the view whose margins are set
     * @param minPadding the minimum padding to use on smaller screens and in 1 column mode.
     */
    public static void setMaxParagraphHorizontalMargin(Context context, View view, int minPadding) {
        // The margin applied is the computed padding minus minPadding. Example: screen 2000, max
        // width 1200 and minPadding 40 give a padding of 400 and a margin of 360. When there is no
        // extra room, the margin is 0.
        int correctPad = getMaxParagraphHorizontalMargin(context, minPadding);
        int curVal = minPadding;
        int diff = correctPad - curVal;
        setViewMargin(view, diff);
    }

    /**
     * Find the maximum possible horizontal layout padding for a view's paragraphs so they
     * don't exceed the maximum width on extremly large displays.
     * @param context the context
     * @param minPadding the minimum padding to use on smaller screens and in 1 column mode.
     * @return the correct padding, minPadding if we shouldn't be any wider.
     */
    public static int getMaxParagraphHorizontalMargin(Context context, int minPadding) {

        DisplayMetrics metrics = new DisplayMetrics();
        WindowManager wm = (WindowManager)context.getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        display.getMetrics(metrics);
        int screenWidth = metrics.widthPixels;
        Resources res = context.getResources();
        int maxWidth = res.getDimensionPixelSize(R.dimen.pd_side_max_width);

        int mypad = minPadding;

        // adjust textview widths to have some padding on the sides, calculate how much the text can cover maxly
        // so we don't span a very wide screen, likewise we don't want such a small screen to cut off the descriptions!
        if (maxWidth + mypad*2 > screenWidth) {
            mypad = minPadding; // no room for wider margins, so we use minPadding
        }
        else {
            mypad = (screenWidth - maxWidth) / 2;
        }
        return mypad;
    }

    /**
     * Returns the default display's size in pixels, not a view's measured size.
     */
    public static Point getViewSize(Context context) {
        Point s = new Point();
        DisplayMetrics metrics = new DisplayMetrics();

        WindowManager wm = (WindowManager)context.getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        display.getMetrics(metrics);
        s.x = metrics.widthPixels;
        s.y = metrics.heightPixels;
        return s;

    }

    static public void setViewPadding(View view, int padding) {
        // Only left and right change; top and bottom padding are kept.
        view.setPadding(padding, view.getPaddingTop(), padding, view.getPaddingBottom());
    }

    static public void setViewPadding(View parent, int viewId, int padding) {
        View kid = parent.findViewById(viewId);
        // A missing child is skipped silently.
        if (kid != null) {
            setViewPadding(kid, padding);
        }
    }

    static public void setViewMargin(View view, int horizontalMargin) {
        // The view must already have MarginLayoutParams; null or any other params type throws. Top
        // and bottom margins are kept.
        ViewGroup.MarginLayoutParams param = (ViewGroup.MarginLayoutParams) view.getLayoutParams();
        (param).setMargins(horizontalMargin, param.topMargin, horizontalMargin, param.bottomMargin);
        view.setLayoutParams(param);
    }

    static public void setViewMargin(View parent, int viewId, int horizontalMargin) {
        View v = parent.findViewById(viewId);
        if (v != null) {
            setViewMargin(v, horizontalMargin);
        }
    }

    /** Click is in bounds of a view
     * @param topView The view to check from
     * @param x absolute touch x position
     * @param y absolute touch y position
     * @return status
     */
    public static boolean inViewInBounds(View topView, int x, int y) {
        // A null view counts as a miss.
        if (topView == null) {
            return false;
        }
        Rect bounds = new Rect();
        int[] coords = new int[2];

        topView.getDrawingRect(bounds);
        topView.getLocationOnScreen( coords );

        // Moves the view's drawing rect to screen coordinates, so x and y must be raw screen
        // positions.
        bounds.offset(coords[0], coords[1]);
        return bounds.contains(x, y);
    }

    public enum ReviewsLoadingState {Initial, InProgress, Error, Success}

    /** The line under a customer review's headline: who wrote it and when. */
    public static String getCustomerReviewPostInfo(Context context, String author, long date) {
        String day = ShopUtil.getFormattedDateString(context, date, false, false, "MM/dd/yyyy");
        return TextUtils.isEmpty(author) ? day : author + ", " + day;
    }
}
