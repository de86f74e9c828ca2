/*
 * Builds and maintains the action buttons of a product details screen (buy, sample, read or
 * listen, download with pause and resume, subscription management, remove from device) and keeps
 * them in step with purchase, download and entitlement changes. setData supplies the EAN, the
 * callback and the modes, and bindProductState then supplies the product, the fallback product and
 * the load result. bindProductState registers the download tracker for the relevant EANs and calls
 * rebuildButtons, which fetches the button list, wraps each button in a panel layout through
 * addButtonToPanel and wires its listeners. Tracker events, clicks and entitlement changes then
 * relabel buttons, show progress, or ask the callback to refresh. Buttons are looked up with
 * findViewById using their label string resource ids as view ids.
 */
package com.lorvoro.lib.shop.productdetails;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.TypedArray;
import android.database.ContentObserver;
import android.graphics.Rect;
import android.os.Handler;
import android.os.Looper;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.StrikethroughSpan;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.FragmentActivity;

import account.AccountInfo;

import com.bn.nook.app.NookApplication;
import com.bn.nook.cloud.CloudHandler;
import com.bn.nook.cloud.iface.Log;
import com.bn.nook.model.product.Product;
import com.bn.nook.model.product.Products;
import com.bn.nook.util.ActivityHelper;
import com.bn.nook.util.AppSettingsUtils;
import com.bn.nook.util.CommonLaunchUtils;
import com.bn.nook.util.LaunchUtils;
import com.bn.nook.util.ReaderUtils;
import com.bn.nook.util.ViewUtils;
import com.bn.nook.widget.ProfileAssignmentPopup;
import com.bn.nook.widget.SubscriptionManager;
import com.bn.nook.widget.purchase.AbstractPurchaseButton;
import com.bn.nook.widget.purchase.PurchaseFlowButton;
import com.lorvoro.app.util.ProductNavigation;
import com.lorvoro.bnaudiobooksdk.PlayerLauncher;
import com.lorvoro.lib.epdcommon.EpdUtils;
import com.lorvoro.lib.library.alltitles.ProductTaskExecutor;
import com.lorvoro.lib.shop.widget.InterestedEansButton;
import com.lorvoro.lib.shop.widget.SampleFlowButton;
import com.lorvoro.usage.AnalyticsManager;
import com.lorvoro.view.NookDialog;
import com.lorvoro.view.SafeToast;

import config.PopupConfig;

import com.bn.nook.model.profile.Entitlements;

import data.ProductDataLoader;

import fonts.FontLoader;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import app.library.ProductListener;
import app.library.RemoveProductTask;

import media.DownloadQueue;
import media.MediaType;

import app.model.KidsMode;
import app.model.ProductLoadTask;
import app.model.ProfileHelper;

import app.provider.DownloadState;
import app.provider.UpdateTracker;

import com.lorvoro.app.lib.R;

import sideload.DownloadManager;

/**
 * Implements the purchase, navigation, subscription and product-task callback interfaces, so one
 * instance can be handed to purchase buttons, the remove-from-device confirmation,
 * SubscriptionManager and ProductTaskExecutor as their listener.
 */
public class ProductButtonsView extends LinearLayout implements View.OnClickListener, PurchaseFlowButton.UserSubscriptionCallback,
        ProductNavigation.ProductNavigationListener, SubscriptionManager.Listener, ProductListener {
    /**
     * Receives refresh, selection, dismiss, back, text and link events; every use is null-checked
     * because the field stays null until setData runs.
     */
    private ProductDetailsCallback actionListener;
    /**
     * Child panel from the inflated layout; rebuildButtons empties and refills it, and
     * hitTestButtons uses its bounds.
     */
    private LinearLayout buttonPanel;
    protected final Context context;
    /**
     * Registered only for profile-assignable products; releaseResources unregisters and nulls it
     * so registerContentObserver2 can register a fresh one.
     */
    private ContentObserver contentObserver;
    /**
     * Set by bindProductState or showProfileAssignment; most methods dereference it without a null
     * check, so one of those must run before events or clicks arrive.
     */
    protected Product product;
    /**
     * Comes from setData; replaced by the parent EAN when a viewed sample's parent is bought. It
     * is the only watched EAN in locker-only mode and is the EAN sent with pause, resume and
     * install actions.
     */
    private String ean;
    /**
     * Created by addButtonToPanel for each download-type button and cleared at the start of every
     * rebuild, so after a rebuild it is the bar of the last qualifying button, or null.
     */
    private ProgressBar progressBar;
    /**
     * Unlike purchaseFlowButton and sampleButton, rebuildButtons does not clear this field, so it
     * keeps any button assigned by an earlier build.
     */
    private PurchaseFlowButton subscriptionButton;
    private PurchaseFlowButton purchaseFlowButton;
    private SampleFlowButton sampleButton;
    private AbstractPurchaseButton purchaseButton;
    /**
     * Its EANs are merged into the tracker's watch set, and updateButtonsForEan consults it to
     * hide the purchase button while a related EAN is being bought.
     */
    private InterestedEansButton interestedEansView;
    private ProfileAssignmentPopup profileAssignmentPopup;
    /**
     * Load result whose accountState drives the profile popup, link clicks and the remove-button
     * check; an account id of 0 turns off the popup and link handling.
     */
    private ProductLoadTask.ProductLoadResult entitlement;
    /**
     * Second product of the data entry; its EAN is added to the watch set and its subscription id
     * is matched by the cancel-subscription events.
     */
    private Product fallbackProduct;
    private boolean sampleMode;
    private boolean lockerOnlyMode;
    /**
     * Starts true and nothing in this class changes it; every progress bar update checks it first.
     */
    private boolean progressVisible = true;
    /**
     * Computed in rebuildButtons before any button is added, because addButtonToPanel reads it to
     * decide whether a remove button or the full subscription layout is added.
     */
    private boolean hasMultipleButtons = false;
    private PurchaseFlowButton.PurchaseListener purchaseListener;
    /**
     * Taken from the details activity in the constructor; when true, read buttons are left out of
     * the panel and a finished download hides its button instead of relabelling it.
     */
    private boolean readerMode = false;
    /**
     * Raw list returned by ProductDetailsUtil for the current build; onInterceptTouchEvent walks
     * it to collapse expanded buttons.
     */
    private List buttonList;
    private boolean initialized;

    // Download manager for live progress updates.
    private final DownloadManager downloadManager = DownloadManager.getInstance();

    // Single-threaded executor for background reader launching (does not block
    // the UI).
    private ExecutorService executor = Executors.newSingleThreadExecutor();

    // Progress callback: updates the progress bar and button state in real
    // time.
    private final UpdateTracker downloadListener = new UpdateTracker() {
        // Reports progress for any watched EAN without checking which one, so all progress moves
        // the single bar. For a non-sample audiobook it also re-enables the listen button once the
        // download manager reports the content as playable.
        @Override
        public void onProgress(String ean, int progress) {
            if (progressVisible && progressBar != null) {
                progressBar.setVisibility(VISIBLE);
                progressBar.setProgress(progress);
            }
            if (product.isAudiobook() && !product.isSample()) {
                if (getDownloadingButton() instanceof AbstractPurchaseButton) {
                    boolean canPlay = downloadManager.canPlay(product.getEan());
                    updateListenButton(canPlay);
                }
            }
        }

        // Maps each download or purchase state to button and progress changes. Several cases
        // deliberately fall through into the next one, so the order of the case labels matters.
        @Override
        public void onStateUpdate(String ean, DownloadState state) {
            switch (state) {
                // A purchase in flight hides the competing purchase buttons; PURCHASE_FAILED below
                // shows them again through the same helper.
                case PURCHASE_REQUESTED:
                    updateButtonsForEan(ean, false);
                    break;

                case PURCHASE_FAILED:
                    updateButtonsForEan(ean, true);
                    break;
                // The callback hears of the success first. After that, at most one of the refresh
                // branches below runs, because each of them breaks out as soon as it fires.
                case PURCHASE_SUCCEEDED:
                    if (actionListener != null) {
                        actionListener.onItemSelected(ean, true);
                    }
                    if (product.getEan().equals(ean)) {
                        if (sampleButton != null) {
                            sampleButton.setVisibility(GONE);
                        }
                    }
                    // For example, a sample page whose parent EAN P is bought switches this view's
                    // EAN to P and refreshes once; the fallback and audiobook checks below are
                    // then skipped.
                    if (product.isSample() && product.getParentEan().equals(ean)) {
                        ProductButtonsView.this.ean = ean;
                        if (actionListener != null) {
                            actionListener.onRefresh();
                        }
                        break;
                    }
                    if (fallbackProduct != null && fallbackProduct.getEan().equals(ean) && actionListener != null) {
                        actionListener.onRefresh();
                        break;
                    }
                    // Audiobooks refresh after purchase unless the view is in sample mode.
                    if (product.isAudiobook() && !sampleMode && actionListener != null) {
                        actionListener.onRefresh();
                    }
                    break;
                // For audiobooks, updateDownloadButton runs here and then a second time in the
                // shared DOWNLOAD_PAUSE and DOWNLOADING branch, which also shows the bar.
                case DOWNLOAD_REQUESTED:
                    if (product.isAudiobook()) {
                        updateDownloadButton(state);
                    }
                    // fall through
                case DOWNLOAD_PAUSE:
                case DOWNLOADING:
                    // update progress bar
                    if (progressVisible && progressBar != null) {
                        progressBar.setVisibility(VISIBLE);
                    }
                    // update download button
                    updateDownloadButton(state);
                    break;
                // While content is being extracted, the active download button shows the
                // decompressing label with no icon and is disabled.
                case EXTRACTING:
                    // update download buttons progress text
                    View extractingButton = getDownloadingButton();
                    Log.d("ProductButtonsView", "onStateChange: EXTRACTING, button = " + extractingButton);
                    if (extractingButton instanceof AbstractPurchaseButton) {
                        ((AbstractPurchaseButton) extractingButton).setState(R.string.btn_decompressing, 0, false);
                    }
                    break;
                // A cancelled or failed download resets the active button. The download_part label
                // is used only for a non-streaming audiobook with the parts preference on.
                // Otherwise non-audiobooks get the plain download label and an audiobook keeps its
                // current label.
                case DOWNLOAD_CANCELLED:
                case DOWNLOAD_FAILED:
                    View failedButton = getDownloadingButton();
                    if (failedButton instanceof AbstractPurchaseButton) {
                        // Worked case: an audiobook with streaming off and
                        // auto_download_audiobooks_in_parts true takes the else branch and shows
                        // download_part; the same audiobook with streaming on enters this branch
                        // and is left unchanged.
                        if (MediaType.isStreaming(context) || !product.isAudiobook() || !MediaType.getBoolean(NookApplication.getContext(), "auto_download_audiobooks_in_parts", false)) {
                            if (!product.isAudiobook()) {
                                ((AbstractPurchaseButton) failedButton).setState(R.string.btn_download, 0, true);
                            }
                        } else {
                                ((AbstractPurchaseButton) failedButton).setState(R.string.download_part, 0, true);
                        }
                    }
                    // The two refresh checks are independent, so an audiobook that needs a refresh
                    // on failure while isEpd() is true triggers onRefresh twice.
                    if (product.isRefreshNeededOnFailure() && actionListener != null) {
                        actionListener.onRefresh();
                    }
                    if (EpdUtils.isEpd() && product.isAudiobook() && actionListener != null) {
                        actionListener.onRefresh();
                    }
                    if (progressBar != null) {
                        progressBar.setVisibility(GONE);
                    }
                    break;
                case DOWNLOAD_PART_COMPLETED:
                    if (progressBar != null) {
                        progressBar.setVisibility(GONE);
                    }
                    if (actionListener != null) {
                        actionListener.onRefresh();
                    }
                    break;
                // A finished download turns the active button into an open action when kids-mode
                // rules allow opening content. Otherwise a purchased non-sample shows a disabled
                // purchased label. In reader mode the button is hidden instead. The case then
                // falls through to the install cases to refresh.
                case DOWNLOAD_SUCCEEDED:
                    View view = getDownloadingButton();
                    if (view instanceof AbstractPurchaseButton && !readerMode) {
                        if (KidsMode.canOpenContent(context)) {
                            // Label choice: audiobook gives listen now, sample gives read sample,
                            // anything else gives read.
                            int btnStringId = R.string.btn_read;
                            if (product.isAudiobook()) {
                                btnStringId = R.string.btn_listen_now;
                            } else if (product.isSample()) {
                                btnStringId = R.string.btn_read_sample;
                            }
                            ((AbstractPurchaseButton) view).setState(btnStringId, 0, true);
                        } else if (!product.isSample()) {

                                ((AbstractPurchaseButton) view).setState(R.string.btn_purchased, 0, false);

                        }
                    } else {
                        if (view != null) {
                            view.setVisibility(GONE);
                        }
                    }
                    // update progress bar
                    if (progressBar != null) {
                        progressBar.setVisibility(GONE);
                    }
                    // fall through
                case APP_INSTALLING:
                case APP_INSTALL_SUCCEEDED:
                case APP_INSTALL_FAILED:
                    if (actionListener != null) {
                        actionListener.onRefresh();
                    }
                    break;
                // fallbackProduct is dereferenced without a check, so subscription-cancel events
                // expect a bound fallback product; only a matching subscription id dismisses the
                // screen.
                case CANCEL_SUBSCRIPTION_REQUESTED:
                    if (fallbackProduct.getSubscriptionId().equals(ean)) {
                        if (actionListener != null) {
                            actionListener.onDismiss();
                        }
                    }
                    break;
                case CANCEL_SUBSCRIPTION_SUCCEEDED:
                case CANCEL_SUBSCRIPTION_FAILED:{
                    if (fallbackProduct.getSubscriptionId().equals(ean)) {
                        if (actionListener != null) {
                            actionListener.onBack();
                        }
                        // Records the outcome for analytics, then shows the result dialog; the
                        // boolean passed is true only for a failed cancellation.
                        AnalyticsManager.getInstance().pdpData.mCancelSubscription = state ==DownloadState.CANCEL_SUBSCRIPTION_SUCCEEDED ? "Success" : "Failure";
                        new SubscriptionManager(context, ProductButtonsView.this).showCancelResult(fallbackProduct, state == DownloadState.CANCEL_SUBSCRIPTION_FAILED);
                    }
                }break;
                default:
                    break;
            }
        }
    };

    /**
     * Delegates with a defStyle of -1.
     */
    public ProductButtonsView(Context context, AttributeSet attrs) {
        this(context, attrs, -1);
    }

    /**
     * The superclass always receives -1 as its style, whatever defStyle is passed. The listeners
     * and the handler are created before the layout is inflated and the orientation attribute is
     * applied.
     */
    public ProductButtonsView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, -1);
        // Starting a purchase reports the EAN as selected with false, and cancelling reports it
        // with true; completion and error do nothing here, and the UI after a purchase follows the
        // tracker's purchase states.
        this.purchaseListener = new PurchaseFlowButton.PurchaseListener() {
            @Override
            public void onPurchaseStarted(String ean, int buttonStringId, String offerCode, int milestone, String price, String seedSource, String sampleEan) {
                if (ProductButtonsView.this.actionListener != null) {
                    ProductButtonsView.this.actionListener.onItemSelected(ean, false);
                }

            }

            @Override
            public void onPurchaseCancelled(String ean, int buttonStringId, String offerCode) {
                if (ProductButtonsView.this.actionListener != null) {
                    ProductButtonsView.this.actionListener.onItemSelected(ean, true);
                }

            }

            @Override
            public void onPurchaseCompleted(String storeEan, int resultCode, int saleType, String offerCode, String assetEan, String offerId) {
            }

            @Override
            public void onPurchaseError(String storeEan, int resultCode) {
            }
        };
        // The main-looper handler makes the content observer callbacks and the refresh runnable
        // run on the UI thread.
        this.handler = new Handler(Looper.getMainLooper());
        // Posted with a delay by the content observer; it is skipped once releaseResources has
        // marked the view destroyed.
        this.refreshRunnable = new Runnable() {
            @Override
            public void run() {
                if (!ProductButtonsView.this.destroyed) {
                    ProductButtonsView.this.rebuildButtons();
                    ProductButtonsView.this.showProfileAssignmentPopup();
                }

            }
        };
        // Sample actions forward their EAN to onTextChanged, and sample progress drives the shared
        // bar.
        this.sampleListener = new SampleFlowButton.OnActionListener() {
            @Override
            public void onAction(String ean) {
                if (ProductButtonsView.this.actionListener != null) {
                    ProductButtonsView.this.actionListener.onTextChanged(ean);
                }

            }

            @Override
            public void onProgress(int progress) {
                if (ProductButtonsView.this.progressVisible && ProductButtonsView.this.progressBar != null) {
                    ProductButtonsView.this.progressBar.setProgress(progress);
                    // For example, progress 40 shows the bar at 40, while -1 or 100 hides it.
                    ProductButtonsView.this.progressBar.setVisibility(progress != -1 && progress != 100 ? VISIBLE : GONE);
                }

            }
        };
        this.context = context;
        // Reader mode is known only when the host context is the details activity; any other
        // context leaves it false.
        if (context instanceof LcdProductDetailsActivity) {
            this.readerMode = ((LcdProductDetailsActivity) context).isReaderComponent();
        }

        // Inflating with attachToRoot true puts the layout inside this view, which lets the next
        // lines find the button panel.
        LayoutInflater.from(context).inflate(R.layout.product_details__product_buttons, this, true);
        TypedArray a = context.getTheme().obtainStyledAttributes(attrs, R.styleable.ProductButtonsView, 0, 0);
        boolean lcdReaderV2Pdp = this.getResources().getBoolean(R.bool.pdp_vertical_button);
        this.buttonPanel = findViewById(R.id.variable_button_panel);
        // -1 is the default when the layout does not set buttons_orientation.
        this.orientation = a.getInteger(R.styleable.ProductButtonsView_buttons_orientation, -1);
        a.recycle();
        // A value of 1 makes both this view and the panel vertical and 0 makes both horizontal; -1
        // changes only the panel and takes its direction from the pdp_vertical_button resource.
        if (this.orientation == 1) {
            this.setOrientation(LinearLayout.VERTICAL);
            this.buttonPanel.setOrientation(LinearLayout.VERTICAL);
        } else if (this.orientation == 0) {
            this.setOrientation(LinearLayout.HORIZONTAL);
            this.buttonPanel.setOrientation(LinearLayout.HORIZONTAL);
        } else if (this.orientation == -1) {
            this.buttonPanel.setOrientation(lcdReaderV2Pdp ? LinearLayout.VERTICAL : LinearLayout.HORIZONTAL);
        }

        this.setGravity(Gravity.CENTER);
        this.setFocusable(true);
        this.setFocusableInTouchMode(true);
        this.requestFocus();
    }

    /**
     * Finds the one download-related button on screen, trying download or download_part first,
     * then resume, then pause. Audiobooks get their listen button updated from playability. Other
     * products get a label derived from the download state, and the method then shows the progress
     * bar.
     */
    void updateDownloadButton(DownloadState downloadState) {
        TextView btnDownload = null;
        // Check for download button based on Audio download preferences.
        if (MediaType.isStreaming(context) || !product.isAudiobook() || !MediaType.getBoolean(NookApplication.getContext(), "auto_download_audiobooks_in_parts", false)) {
            btnDownload = findViewById(R.string.btn_download);
        } else {
            btnDownload = findViewById(R.string.download_part);
        }
        if (btnDownload == null) {
            btnDownload = findViewById(R.string.btn_resume);
        }
        // Pause download button
        if (btnDownload == null) {
            btnDownload = findViewById(R.string.btn_pause);
        }
        if (btnDownload instanceof AbstractPurchaseButton) {
            if(product.isAudiobook() ) {
                if(downloadManager != null && product !=null) {
                    updateListenButton(downloadManager.canPlay(product.getEan()));
                } else {
                    ((AbstractPurchaseButton) btnDownload).setState(R.string.btn_listen_now, R.drawable.bn_ic_pdp_play_disabled, false);
                }
            } else {
                // A null state, as passed by refreshDownloadButton, is read fresh from the
                // download manager.
                if (downloadState == null) {
                    downloadState = DownloadManager.getInstance().getState(product.getEan());
                }
                // With feature 44 present, a paused download offers resume and any other state
                // offers pause; without it the button shows a plain downloading label.
                boolean paused = downloadState == DownloadState.DOWNLOAD_PAUSE;
                int btnStringId;
                if (NookApplication.hasFeature(44)) {
                    btnStringId = paused ? R.string.btn_resume : R.string.btn_pause;
                } else {
                    btnStringId = R.string.btn_downloading;
                }
                ((AbstractPurchaseButton) btnDownload).setState(btnStringId, 0, true);
            }
        }

        if (progressVisible && progressBar != null) {
            progressBar.setVisibility(VISIBLE);
        }
    }

    /**
     * The argument tells whether the content can be played: true gives an enabled play icon and
     * false a disabled one. If the player is already playing this content, the button becomes an
     * enabled pause button instead. The found view is cast to AbstractPurchaseButton.
     */
    private void updateListenButton(boolean isListening) {
        int playBtnStringId = R.string.btn_listen_now;
        TextView playBtn = findViewById(playBtnStringId);
        // Some failed audiobook download states show the download part button, which then serves
        // as the listen button.
        if(playBtn == null) {
            // Some failed audiobook download state buttons are the download part button.  Use that as the listen button.
            playBtn = findViewById(R.string.download_part);
        }
        if (playBtn != null) {
            if(MediaType.isPlaying(product.getContentId())) {
                ((AbstractPurchaseButton) playBtn).setState(R.string.btn_pause, R.drawable.bn_ic_pdp_pause_black, true);
            } else {
                ((AbstractPurchaseButton) playBtn).setState(playBtnStringId, isListening ? R.drawable.bn_ic_pdp_play_black : R.drawable.bn_ic_pdp_play_disabled, isListening);
            }
        }
    }

    /**
     * Used as a completion callback after resume and after a confirmed download; passing null
     * makes the state be read from the download manager.
     */
    void refreshDownloadButton() {
        updateDownloadButton(null);
    }

    /**
     * Called after playback resumes so the listen button offers pause; nothing changes if no
     * listen button is on screen.
     */
    private void showPauseButton() {
        View downloadButton = findViewById(R.string.btn_listen_now);
        if (downloadButton != null) {
            ((AbstractPurchaseButton) downloadButton).setState(R.string.btn_pause, R.drawable.bn_ic_pdp_pause_black, true);
        }
    }

    /**
     * Adds a remove-from-device button to the given layout and returns it, or returns null when
     * any rule forbids it. The product must be removable, not a preorder, and owned. When isEpd()
     * is true it must be a sample or removable on EPD. The profile must not be a kids profile with
     * removal blocked, and the account must be entitled to the EAN.
     */
    private View addRemoveButton(LinearLayout rotViewBuilder) {
        if (!product.canBeRemoved(context) || product.isPreorder()) {
            return null;
        } else if (!product.isOwned()) {
            // Otherwise only show if user already owns it
            return null;
        } else if (EpdUtils.isEpd() && !(product.isSample() || product.isRemovableOnEpd())) {
            return null;
        } else {
            // The load result's account state is preferred; without one the current profile is
            // read, and an account id of -1 is used when no state exists at all.
            ProfileHelper.AccountState accountState = entitlement == null ? ProfileHelper.getCurrentProfile(context.getContentResolver()) : entitlement.accountState;
            boolean isKidsMode = accountState != null && KidsMode.isKidsProfile(accountState.profileType);
            long accountId = accountState != null ? accountState.profileId : -1L;

            // Don't show the Remove button if user is in KIDS mode and parent has enabled this setting
            if ((isKidsMode && AppSettingsUtils.isRemoveBlockedForKids(this.context)) || (!Entitlements.isEntitledBlocking(this.context.getContentResolver(), accountId, this.product.isSample() ? this.product.getSampleEan() : this.product.getEan()))) {
                return null;
            } else {
                View button = createRemoveFromDeviceButton();
                // The button must be added first: setupExtraButtonMargin casts its layout params
                // to LinearLayout params, which exist only once the button sits in a LinearLayout.
                rotViewBuilder.addView(button);
                setupExtraButtonMargin(button);
                return button;
            }
        }
    }

    /**
     * Vertical, horizontally centred column that takes the given params; used for the credit and
     * buy wrappers.
     */
    private LinearLayout createVerticalLayout(@NonNull LinearLayout.LayoutParams layoutParams) {
        LinearLayout verticalLayout = new LinearLayout(this.context);
        verticalLayout.setOrientation(LinearLayout.VERTICAL);
        verticalLayout.setGravity(Gravity.CENTER_HORIZONTAL);
        verticalLayout.setLayoutParams(layoutParams);
        return verticalLayout;
    }

    /**
     * Tag and id are both set to the label's string id, so onClick, findViewById and
     * hitTestButtons can recognise the button. The inflated layout may be a TextView itself or may
     * contain one with id text.
     */
    private View createManageSubscriptionButton() {
        View button = LayoutInflater.from(context).inflate(R.layout.layout_button_with_icon, null);
        final int btnId = R.string.manage_subscription;
        button.setTag(btnId);
        button.setId(btnId);
        button.setOnClickListener(this);
        TextView textView = button.findViewById(R.id.text);
        if (textView == null && button instanceof TextView) {
            textView = (TextView) button;
        }
        if (textView != null) {
            textView.setTypeface(FontLoader.loadFont("lato_semibold", 0));
            int textId = R.string.manage_subscription;
            textView.setText(textId);
        }
        return button;
    }

    /**
     * Built like the manage button, with the remove-from-device label, its id and tag, and an
     * indicator icon.
     */
    private View createRemoveFromDeviceButton() {
        View button = LayoutInflater.from(context).inflate(R.layout.layout_button_with_icon, null);
        final int btnId = R.string.remove_from_device;
        button.setTag(btnId);
        button.setId(btnId);
        button.setOnClickListener(this);
        TextView textView = button.findViewById(R.id.text);
        if (textView == null && button instanceof TextView) {
            textView = (TextView) button;
        }
        if (textView != null) {
            textView.setTypeface(FontLoader.loadFont("lato_semibold", 0));
            textView.setText(btnId);
            ViewUtils.setIndicatorDrawable(textView, R.drawable.remove_from_device_icon);
        }
        return button;
    }

    /**
     * Needs a non-zero account id and a product that is profile-assignable or subscription
     * content. A popup that is already showing is kept; otherwise the previous popup is released
     * and a new one is built. It is given the main product when PopupConfig asks for that, else
     * the fallback product, else the main product, in each case only if that product is in the
     * library.
     */
    private void showProfileAssignmentPopup() {
        if (this.entitlement != null && this.entitlement.accountState.getAccountId() != 0L) {
            if (this.product != null && (this.product.isProfileAssignable() || this.product.isSubscriptionContent())) {
                if (this.profileAssignmentPopup == null || !this.profileAssignmentPopup.isShowing()) {
                    if (this.profileAssignmentPopup != null) {
                        this.profileAssignmentPopup.release();
                    }

                    this.profileAssignmentPopup = new ProfileAssignmentPopup(this.context);
                    this.profileAssignmentPopup.setOnProfileSwitchListener(this::handleProfileSwitch);
                    this.profileAssignmentPopup.setOnProfileSelectedListener(this::handleProfileSelected);
                    if (PopupConfig.useMainProduct()) {
                        if (this.product != null && this.product.isInLibrary()) {
                            this.profileAssignmentPopup.setProduct(this.product);
                        }
                    } else if (this.fallbackProduct != null && this.fallbackProduct.isInLibrary()) {
                        this.profileAssignmentPopup.setProduct(this.fallbackProduct);
                    } else if (this.product != null && this.product.isInLibrary()) {
                        this.profileAssignmentPopup.setProduct(this.product);
                    }

                }
            }
        }
    }

    /**
     * Small centred caption used for the credit count and the discount price; a drawable id above
     * 0 is placed at the start of the text with padding.
     */
    private View createInfoText(int leftDrawable, CharSequence text) {
        TextView arrivalInfoView = new TextView(this.context);
        arrivalInfoView.setGravity(Gravity.CENTER);
        arrivalInfoView.setTextColor(this.getResources().getColor(R.color.nook_v5_copy_color));
        arrivalInfoView.setTextSize(12.0F);
        arrivalInfoView.setTypeface(FontLoader.loadFont("LatoSemibold", 0));
        arrivalInfoView.setText(text);
        if (leftDrawable > 0) {
            arrivalInfoView.setCompoundDrawablesRelativeWithIntrinsicBounds(leftDrawable, 0, 0, 0);
            arrivalInfoView.setCompoundDrawablePadding(8);
        }
        return arrivalInfoView;
    }

    /**
     * Forwards a link click only while the view is live, an account is known and the product is
     * profile-assignable.
     */
    private void onLinkClickedInternal(String ean) {
        if (!this.destroyed && this.entitlement != null && this.entitlement.accountState.getAccountId() != 0L) {
            if (this.product.isProfileAssignable()) {
                if (this.actionListener != null) {
                    this.actionListener.onLinkClicked(ean);
                }
            }
        }
    }

    /**
     * bindProductState calls this on its first run and then rebuilds again itself, so the first
     * bind builds the buttons twice.
     */
    private void initOnce() {
        this.resetButtons();
        this.initialized = true;
    }

    private void resetButtons() {
        this.rebuildButtons();
    }

    /**
     * Widens the given params by 1.3 and builds a column: the subscription button on top, and
     * below it a weighted row with the manage button and, if allowed, the remove button. The
     * caller's params object is changed in place.
     */
    private void addSubscriptionLayout(@NonNull View button, @NonNull LinearLayout.LayoutParams layoutParams) {
        // For example a width of 200 becomes 260. MATCH_PARENT (-1) and WRAP_CONTENT (-2) survive
        // the scaling, because -1.3 and -2.6 truncate to -1 and -2.
        layoutParams.width = (int) (layoutParams.width * 1.3);
        LinearLayout verticalLayout = createColumnLayout(new LinearLayout.LayoutParams(layoutParams.width, ViewGroup.LayoutParams.WRAP_CONTENT));
        verticalLayout.setOrientation(LinearLayout.VERTICAL);
        ViewGroup subLayout = createColumnLayout(layoutParams);
        verticalLayout.addView(subLayout);
        this.buttonPanel.addView(verticalLayout);
        button.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        subLayout.addView(button);

        LinearLayout extraButtonsLayout = createColumnLayout(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, 2.0f));
        extraButtonsLayout.setOrientation(LinearLayout.HORIZONTAL);
        verticalLayout.addView(extraButtonsLayout);
        View manageButton = createManageSubscriptionButton();
        manageButton.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, 1.0f));
        extraButtonsLayout.addView(manageButton);
        // The new params replace those set by addRemoveButton, so the manage and remove buttons
        // share the row equally with weight 1 each.
        View removeButton = addRemoveButton(extraButtonsLayout);
        if (removeButton != null) {
            removeButton.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, 1.0f));
        }

        AnalyticsManager.getInstance().pdpData.mCancelSubscription = "Available";
    }

    /**
     * Must run before bindProductState, which reads the locker-only flag and the EAN to build the
     * watch set.
     */
    public void setData(String ean, ProductDetailsCallback onActionListener, boolean isLockerOnaryMode, boolean isSampleMode) {
        this.ean = ean;
        this.lockerOnlyMode = isLockerOnaryMode;
        this.actionListener = onActionListener;
        this.sampleMode = isSampleMode;
    }

    /**
     * The product is dereferenced whenever a sample button exists; for audiobooks the sample
     * button gets its detach handling called directly.
     */
    public void dismissPopups() {
        if (this.profileAssignmentPopup != null) {
            this.profileAssignmentPopup.dismiss();
        }

        if (this.sampleButton != null) {
            if (product.isAudiobook()) {
                this.sampleButton.onDetachedFromWindow();
            }
        }

    }

    /**
     * When switching to a profile that is not entitled to the EAN, playback or the reader is
     * stopped and the activity finishes. The context must therefore be an Activity and the
     * entitlement must be bound.
     */
    private void handleProfileSwitch(String ean, int parentProductIdHash, boolean canAccessProfile) {
        if (canAccessProfile && !destroyed) {
            onLinkClickedInternal(ean);
            if (!Entitlements.isEntitledBlocking(context.getContentResolver(), entitlement.accountState.getAccountId(), ean)) {
                if (product.isInLibrary() && product.isAudiobook()) {
                    DownloadQueue.stop(product.getContentId());
                    Intent intent = new Intent("com.lorvoro.bnaudiobooksdk.intent.finish_player");
                    ActivityHelper.sendBroadcast(context, intent);
                } else {
                    Intent intent = new Intent("com.bn.intent.action.FINISH_READER");
                    ActivityHelper.sendBroadcast(context, intent);
                }
                ((Activity) context).finish();
            }
        }
    }

    /**
     * Selecting a profile only forwards the link click, and only while the view is live.
     */
    private void handleProfileSelected(String ean, int parentProductIdHash) {
        if (!destroyed) {
            onLinkClickedInternal(ean);
        }
    }

    @Override
    public String getSubscriptionStatus() {
        // Supplies the subscription status from account info to the subscription purchase button.
        return AccountInfo.getInstance(this.context).getSubscriptionStatus();
    }

    @Override
    public void onManageSubscription(Product product) {
        // Opens subscription management for the product's subscription id.
        CloudHandler.openManageSubscription(context, product.getSubscriptionId());
    }

    @Override
    public int getCreditCount() {
        return AccountInfo.getInstance(this.context).getCreditCount();
    }

    /**
     * Takes coordinates in the same space ProductDetailsUtil.inViewInBounds expects, and returns
     * true if they fall in the button panel, the remove button or the manage button.
     */
    public boolean hitTestButtons(int contentX, int contentY) {
        if (ProductDetailsUtil.inViewInBounds(this.buttonPanel, contentX, contentY)) {
            return true;
        } else if (ProductDetailsUtil.inViewInBounds(this.findViewById(R.string.remove_from_device), contentX, contentY)) {
            return true;
        } else {
            return ProductDetailsUtil.inViewInBounds(this.findViewById(R.string.manage_subscription), contentX, contentY);
        }
    }

    /**
     * Posted first by launchReader, so the callback dismisses before the reader opens.
     */
    private void notifyReaderLaunching() {
        if (this.actionListener != null) {
            this.actionListener.onDismiss();
        }
    }

    /**
     * Posted to the UI thread because launchReader runs on the executor thread.
     */
    private void showLaunchReaderError() {
        SafeToast.makeText(context, R.string.error_launch_reader, 1).show();
    }

    /**
     * Posted last by launchReader, after either the launch or the error toast.
     */
    private void notifyReaderLaunchDone() {
        if (this.actionListener != null) {
            this.actionListener.onBack();
        }
    }

    /**
     * Runs on the executor thread, so UI callbacks are posted to this view. The reader is launched
     * for the bound product; the ean argument is only logged. If the file is absent, an error
     * toast is shown instead.
     */
    private void launchReader(String ean) {
        String filepath = this.product.getFilePath();
        this.post(this::notifyReaderLaunching);
        if (product.fileExists(this.getContext())) {
            Log.d("ProductButtonsView", "Calling ReaderUtils.launchReader() for ean = " + ean + ", filepath = " + filepath);
            ReaderUtils.launchReader(this.context, this.product);
        } else {
            Log.d("ProductButtonsView", "File does not exist! : " + filepath);
            this.post(this::showLaunchReaderError);
        }

        this.post(this::notifyReaderLaunchDone);
    }

    /**
     * Chooses the EAN to log. The current issue's EAN is used for the read-current-issue button
     * when one exists. For read sample it is the sample EAN when the product is a sample.
     * Otherwise it is the product EAN. The launch itself then runs on the single-thread executor.
     */
    private void openReaderInBackground(final int buttonId) {
        String ean = this.product.getEan();
        if (buttonId == R.string.btn_read_current_issue && !TextUtils.isEmpty(this.product.getCurrentIssueEan())) {
            ean = this.product.getCurrentIssueEan();
        } else if (buttonId == R.string.btn_read_sample) {
            ean = this.product.isSample() ? this.product.getSampleEan() : this.product.getEan();
        }

        final String finalEan = ean;
        this.executor.execute(() -> {
            this.launchReader(finalEan);
        });
    }

    /**
     * Stores the product state, sets the watched EANs, registers the tracker, builds the buttons
     * and may show the profile popup. The data entry must carry a product, because its related
     * EANs are read at once.
     */
    public void bindProductState(ProductDataLoader.ProductDataEntry productEntry, ProductLoadTask.ProductLoadResult result) {
        this.product = productEntry.product;
        this.fallbackProduct = productEntry.fallbackProduct;
        this.entitlement = result;
        if (!this.lockerOnlyMode) {
            // For example, related EANs A and B plus fallback F give a watch set of A, B, F; in
            // locker-only mode only this view's EAN is watched.
            List<String> eans = new ArrayList<>(Arrays.asList(this.product.getRelatedEans()));
            if (this.fallbackProduct != null) {
                eans.add(this.fallbackProduct.getEan());
            }

            this.downloadListener.setEans(eans.toArray(new String[0]));
        } else {
            this.downloadListener.setEans(this.ean);
        }

        // onAttachedToWindow also adds the tracker, so the same listener may be added more than
        // once.
        this.downloadManager.addListener(this.downloadListener);
        if (!this.initialized) {
            this.initOnce();
        }

        // Only profile-assignable products watch entitlements for changes.
        if (this.product.isProfileAssignable()) {
            this.registerContentObserver2();
        }

        this.rebuildButtons();
        this.showProfileAssignmentPopup();
    }

    /**
     * Overwrites the bound product and entitlement, then anchors the popup to the given view, or
     * to this view when none is given. Nothing is shown without a non-zero account id and an
     * assignable or subscription product.
     */
    public void showProfileAssignment(View view, ProductLoadTask.ProductLoadResult result, Product product) {
        this.entitlement = result;
        this.product = product;
        if (result != null && result.accountState.getAccountId() != 0L) {
            if (this.product.isProfileAssignable() || this.product.isSubscriptionContent()) {
                if (view == null) {
                    view = this;
                }

                this.getProfileAssignmentPopup().showAnchored(view);
            }

        }
    }

    /**
     * Changes only the sample-mode flag; the buttons are not rebuilt.
     */
    public void setSampleButton(boolean isSample) {
        this.sampleMode = isSample;
    }

    /**
     * Removes the tracker, dismisses and releases the popup, unregisters the observer, closes the
     * dialog and all purchase-button popups, and cancels any pending refresh. Finally it sets
     * destroyed, which makes pending runnables and profile callbacks do nothing; nothing in this
     * class clears that flag again.
     */
    public void releaseResources() {
        this.downloadManager.removeListener(this.downloadListener);
        if (this.profileAssignmentPopup != null) {
            this.profileAssignmentPopup.dismiss();
            this.profileAssignmentPopup.release();
        }

        if (this.contentObserver != null) {
            this.context.getContentResolver().unregisterContentObserver(this.contentObserver);
            this.contentObserver = null;
        }

        if (this.unsubscribeDialog != null) {
            this.unsubscribeDialog.dismiss();
            this.unsubscribeDialog = null;
        }

        AbstractPurchaseButton.dismissAll();
        this.handler.removeCallbacks(this.refreshRunnable);
        this.destroyed = true;
    }

    /**
     * Vertical column that takes the given params object as is; used for most button wrappers.
     */
    protected LinearLayout createColumnLayout(@NonNull LinearLayout.LayoutParams layoutParams) {
        LinearLayout.LayoutParams params = layoutParams;
        LinearLayout linearLayout = new LinearLayout(this.context);
        linearLayout.setOrientation(LinearLayout.VERTICAL);
        linearLayout.setGravity(1);
        linearLayout.setLayoutParams(params);
        return linearLayout;
    }

    /**
     * Sample buttons get their own progress drawable; all other buttons get the default one.
     */
    protected int getProgressDrawableId(View buttonViewStub) {
        return buttonViewStub instanceof SampleFlowButton ? R.drawable.sample_progress_bar : R.drawable.pdp_progress;
    }

    /*
     * add purchase button and add it to button panel layout
     */
    protected void addButtonToPanel(@NonNull View buttonViewStub, @NonNull LinearLayout.LayoutParams layoutParams) {
        // The tag is expected to be the button's label string id. A missing or non-integer tag
        // throws and is caught, leaving -1, which none of the label checks match.
        int buttonId = -1;
        try {
            buttonId = (int) buttonViewStub.getTag();
        } catch (Exception ignored) {
        }

        final boolean isDownloadAudiobookInPartsEnabled = MediaType.getBoolean(NookApplication.getContext(),
                "auto_download_audiobooks_in_parts", false);
        // True while the player reports this content as playing; a playing listen button gets no
        // progress overlay.
        final boolean inAudioPlayer = MediaType.isPlaying(product.getContentId());
        // True for an audiobook fully on the device (file present and progress 100) or, in parts
        // mode, one with downloaded parts. Such listen and pause buttons use the plain read layout
        // rather than a progress overlay.
        final boolean ignorePlaySpinner = (product.isAudiobook() && product.fileExists(context) && product.getDownloadProgress() == 100) ||
                (product.isAudiobook() && isDownloadAudiobookInPartsEnabled && product.hasDownloadedParts());

        // Download-type buttons, non-audiobook pause, a listen button still downloading, and
        // sample buttons get a frame with a progress bar overlaid. For example, a listen button
        // for an audiobook at 60 percent that is not playing lands here; at 100 percent with its
        // file present it goes to the read branch.
        if (this.progressVisible && (buttonId == R.string.btn_download || buttonId == R.string.btn_downloading
                || buttonId == R.string.download_part || buttonId == R.string.btn_resume
                || (buttonId == R.string.btn_pause && !product.isAudiobook())
                || (buttonId == R.string.btn_listen_now && !ignorePlaySpinner && !inAudioPlayer)
                || buttonViewStub instanceof SampleFlowButton)) {
            FrameLayout frameLayout = new FrameLayout(this.context);
            // A positive width becomes the sample button's minimum width while the frame wraps its
            // content.
            if (buttonViewStub instanceof SampleFlowButton && layoutParams.width > 0) {
                buttonViewStub.setMinimumWidth(layoutParams.width);
                layoutParams.width = ViewGroup.LayoutParams.WRAP_CONTENT;
            }
            frameLayout.setLayoutParams(layoutParams);
            buttonPanel.addView(frameLayout);

            buttonViewStub.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            frameLayout.addView(buttonViewStub);

            // A new bar is made for each qualifying button and the field keeps only the latest; it
            // starts invisible until progress is known.
            this.progressBar = new ProgressBar(this.context, null, android.R.attr.progressBarStyleHorizontal);

            FrameLayout.LayoutParams progressParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, this.getResources().getDimensionPixelSize(R.dimen.pd_download_progress_height));
            progressParams.gravity = 80;
            this.progressBar.setLayoutParams(progressParams);
            // When isEpd() is true the bar gets a small padding.
            if (EpdUtils.isEpd()) {
                this.progressBar.setPadding(2, 2, 2, 2);
            }

            this.progressBar.setProgressDrawable(this.getResources().getDrawable(this.getProgressDrawableId(buttonViewStub)));
            this.progressBar.setVisibility(INVISIBLE);
            frameLayout.addView(this.progressBar);
        } else if ((buttonId == R.string.btn_buy_with_credit || buttonId == R.string.btn_preorder_with_credit) &&
                !product.isCreditInfoHidden()) {
            // Credit purchase buttons unless credit info is hidden: a positive width is moved to
            // the button's minimum width so the column can wrap. A caption with the account's
            // credit count goes below.
            int btnWidth = layoutParams.width;
            if (btnWidth > 0) {
                layoutParams.width = ViewGroup.LayoutParams.WRAP_CONTENT;
            }

            ViewGroup linearLayout = createVerticalLayout(layoutParams);
            buttonPanel.addView(linearLayout);


            if (btnWidth > 0) {
                buttonViewStub.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                buttonViewStub.setMinimumWidth(btnWidth);
            } else {
                buttonViewStub.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            }

            linearLayout.addView(buttonViewStub);
            int nCredits = AccountInfo.getInstance(this.context).getCreditCount();
            String infoText;
            // Exactly one credit uses the singular string; 0 or 3 credits use the plural one.
            if (nCredits == 1) {
                infoText = String.format(this.getResources().getString(R.string.credit_available), nCredits);
            } else {
                infoText = String.format(this.getResources().getString(R.string.credits_available), nCredits);
            }

            View arrivalInfoView = createInfoText(R.drawable.ic_product_audiobook_new, infoText);
            arrivalInfoView.setLayoutParams(getExtraInfoLayoutParams());
            linearLayout.addView(arrivalInfoView);
        } else if (buttonId == R.string.btn_buy) {
            // Buy button in a column, with a struck-through list price when there is a discount,
            // and a remove button when isEpd() is false.
            LinearLayout verticalLayout = createVerticalLayout(layoutParams);
            buttonPanel.addView(verticalLayout);
            buttonViewStub.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            verticalLayout.addView(buttonViewStub);

            if (product.getDiscountPercentage() > 0) {
                String discountText = getResources().getString(R.string.discount_price_with_percentage, product.getListPrice(), product.getDiscountPercentage());
                SpannableStringBuilder foregroundSpan = new SpannableStringBuilder(discountText);
                // The strike runs from the first '$' up to the first space, so the formatted text
                // must contain both in that order. For example, "$12.99 list" would strike
                // "$12.99".
                foregroundSpan.setSpan(new StrikethroughSpan(), discountText.indexOf('$'), discountText.indexOf(' '), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                View discountView = createInfoText(0, foregroundSpan);
                discountView.setLayoutParams(getExtraInfoLayoutParams());
                verticalLayout.addView(discountView);
            }

            if (!EpdUtils.isEpd()) {
                addRemoveButton(verticalLayout);
            }
        } else if ((buttonId == R.string.btn_read || (buttonId == R.string.btn_listen_now && ignorePlaySpinner) ||
                (buttonId == R.string.btn_pause && ignorePlaySpinner) || buttonId == R.string.btn_read_current_issue)
                && !product.isSubscriptionContent()) {

            // Read-style buttons (read, current issue, and listen or pause for fully downloaded
            // audio) for content that is not subscription content. In reader mode the button
            // itself is left out and only the remove button may be added.
            LinearLayout verticalLayout = createColumnLayout(layoutParams);
            buttonPanel.addView(verticalLayout);
            if (!readerMode) {
                buttonViewStub.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                verticalLayout.addView(buttonViewStub);
            }
            addRemoveButton(verticalLayout);
        } else if (buttonId != R.string.btn_subscribed && buttonId != R.string.btn_upgrade_subscription) {
            // A listed remove button for a sample or EPD-removable product. When isEpd() is false
            // it is replaced by the one addRemoveButton builds; when isEpd() is true it is shown
            // only in reader mode.
            if (buttonId == R.string.remove_from_device && (product.isSample() || product.isRemovableOnEpd())) {
                LinearLayout verticalLayout = createColumnLayout(layoutParams);
                buttonPanel.addView(verticalLayout);
                if (!EpdUtils.isEpd()) {
                    addRemoveButton(verticalLayout);
                } else if (readerMode) {
                    buttonViewStub.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                    verticalLayout.addView(buttonViewStub);
                }
            } else {
                // Any other button goes in its own column; the remove button is added only when it
                // is the sole button.
                LinearLayout verticalLayout = createColumnLayout(layoutParams);
                buttonPanel.addView(verticalLayout);
                buttonViewStub.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                verticalLayout.addView(buttonViewStub);
                if (!this.hasMultipleButtons) {
                    addRemoveButton(verticalLayout);
                }
            }
        } else {
            // Subscribed and upgrade buttons get the full subscription layout when alone and
            // outside reader mode; otherwise they get a compact column with the manage button
            // beneath, widened by the same 1.3 factor.
            if (!this.readerMode && !this.hasMultipleButtons) {
                addSubscriptionLayout(buttonViewStub, layoutParams);
            } else {
                layoutParams.width = (int) (layoutParams.width * 1.3);
                ViewGroup subscribedLayout = createColumnLayout(layoutParams);
                buttonPanel.addView(subscribedLayout);
                buttonViewStub.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                subscribedLayout.addView(buttonViewStub);
                View manageButton = createManageSubscriptionButton();
                subscribedLayout.addView(manageButton);
                setupExtraButtonMargin(manageButton);
                AnalyticsManager.getInstance().pdpData.mCancelSubscription = "Available";
            }
        }
    }

    /**
     * The button must already be in a LinearLayout, since its params are cast to LinearLayout
     * params.
     */
    protected void setupExtraButtonMargin(View button) {
        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) button.getLayoutParams();
        params.topMargin = this.getResources().getDimensionPixelSize(R.dimen.buttons_extra_info_margin_top);
        button.setLayoutParams(params);
    }

    /**
     * When a button sits inside a wrapper, the wrapper is toggled so its caption, progress bar and
     * remove button hide with it.
     */
    private void setButtonVisible(View button, boolean isVisible) {
        View layout = (View) button.getParent();
        if (layout == this.buttonPanel) {
            button.setVisibility(isVisible ? VISIBLE : GONE);
        } else {
            layout.setVisibility(isVisible ? VISIBLE : GONE);
        }
    }

    /**
     * Wrapping params with the shared top margin, used for the captions below buttons.
     */
    private LinearLayout.LayoutParams getExtraInfoLayoutParams() {
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        params.topMargin = this.getResources().getDimensionPixelSize(R.dimen.buttons_extra_info_margin_top);
        return params;
    }

    /**
     * Dialog shown when no audio output exists; created on first need, reused after that, and
     * dismissed in releaseResources.
     */
    private NookDialog unsubscribeDialog;

    /**
     * Returns the first button found in this order: listen now, download, downloading, pause,
     * resume, decompressing; download_part is not among them. The result is cast to TextView.
     */
    private TextView getDownloadingButton() {
        View downloadingButton = findViewById(R.string.btn_listen_now);
        if (downloadingButton == null) {
            downloadingButton = findViewById(R.string.btn_download);
            if (downloadingButton == null) {
                downloadingButton = findViewById(R.string.btn_downloading);
                if (downloadingButton == null) {
                    downloadingButton = findViewById(R.string.btn_pause);
                    if (downloadingButton == null) {
                        downloadingButton = findViewById(R.string.btn_resume);
                        if (downloadingButton == null) {
                            downloadingButton = findViewById(R.string.btn_decompressing);
                        }
                    }
                }
            }
        }

        return (TextView)downloadingButton;
    }

    /**
     * Clears the panel and per-build references, fetches a fresh button list, trims a redundant
     * first button, then records and lays out each button. Afterwards it restores the progress bar
     * from the download manager, since new bars start invisible.
     */
    protected void rebuildButtons() {
        boolean isVertical = this.getResources().getBoolean(R.bool.pdp_vertical_button);
        if (this.buttonPanel != null) {
            this.buttonPanel.removeAllViews();
        }

        this.purchaseFlowButton = null;
        this.sampleButton = null;
        this.progressBar = null;
        this.buttonList = ProductDetailsUtil.getButtonsOld(this.context, this, this.product, this.fallbackProduct, this.lockerOnlyMode);
        // With two or more buttons, the first is dropped when its text equals the second's or is
        // empty. If not, it is dropped only when it reads "Read" in reader mode. For example,
        // "Read","Read" keeps one; "Read","Remove" in reader mode keeps only "Remove".
        if (this.buttonList.size() > 1) {
            if (!((AbstractPurchaseButton) this.buttonList.get(0)).getText().equals(((AbstractPurchaseButton) this.buttonList.get(1)).getText()) && !((AbstractPurchaseButton) this.buttonList.get(0)).getText().equals("")) {
                if (((AbstractPurchaseButton) this.buttonList.get(0)).getText().equals("Read") && this.readerMode) {
                    this.buttonList.remove(0);
                }
            } else {
                this.buttonList.remove(0);
            }
        }

        this.hasMultipleButtons = this.buttonList.size() > 1;
        // The list is also stored in a static field of ProductDetailsButtons, which all instances
        // share.
        ProductDetailsButtons.views = (List<View>) this.buttonList;
        int index = 0;
        for (View button : (List<View>) this.buttonList) {
            // The first matching type wins, so the general AbstractPurchaseButton check is last.
            // Both purchase-flow kinds get the purchase listener; subscription buttons also get
            // this view as their subscription callback.
            if (button instanceof PurchaseFlowButton) {
                PurchaseFlowButton pbutton = (PurchaseFlowButton) button;
                if (pbutton.isSubscription()) {
                    this.subscriptionButton = pbutton;
                    pbutton.addPurchaseListener(this.purchaseListener);
                    this.subscriptionButton.setUserSubscriptionCallback(this);
                } else {
                    this.purchaseFlowButton = pbutton;
                    pbutton.addPurchaseListener(this.purchaseListener);
                }
            } else if (button instanceof SampleFlowButton) {
                this.sampleButton = (SampleFlowButton) button;
                this.sampleButton.setOnActionListener(this.sampleListener);
            } else if (button instanceof InterestedEansButton) {
                this.interestedEansView = (InterestedEansButton) button;
                try {
                    // Interested EANs are merged into the watch set through a HashSet, so
                    // duplicates are dropped; any exception leaves the watch set as it was.
                    Set<String> eans = new HashSet<>(downloadListener.getEans());

                    eans.addAll(Arrays.asList(this.interestedEansView.getInterestedEans()));
                    this.downloadListener.setEans(eans.toArray(new String[0]));
                } catch (Exception ignored) {
                }
            } else if (button instanceof AbstractPurchaseButton) {
                this.purchaseButton = (AbstractPurchaseButton) button;
            }

            // The index flag tells the params helper whether this is a later button rather than
            // the first.
            this.addButtonToPanel(button, ProductDetailsUtil.generateLayoutParamsWithMargin(this.context, true, isVertical, index > 0, false));
            index++;
        }

        if (this.progressVisible && this.progressBar != null) {
            DownloadState state = DownloadManager.getInstance().getState(this.product.getEan());
            // Only an active, paused or requested download shows the bar with its stored progress.
            if (state == DownloadState.DOWNLOADING || state == DownloadState.DOWNLOAD_PAUSE || state == DownloadState.DOWNLOAD_REQUESTED) {
                this.progressBar.setVisibility(VISIBLE);
                this.progressBar.setProgress(DownloadManager.getInstance().getProgress(this.product.getEan()));
            }
        }
    }

    @Override
    protected void onAttachedToWindow() {
        // onDetachedFromWindow shuts the executor down, so a reattached view needs a new one
        // before any reader launch.
        if (this.executor.isShutdown()) {
            this.executor = Executors.newSingleThreadExecutor();
        }
        this.downloadManager.register(context,downloadListener);
        this.downloadManager.addListener(this.downloadListener);
        super.onAttachedToWindow();
    }

    @Override
    protected void onDetachedFromWindow() {
        // Releases listeners and popups before the executor stops; a launch already queued still
        // runs.
        this.releaseResources();
        this.executor.shutdown();
        super.onDetachedFromWindow();
    }

    /**
     * Registers once per observer lifetime on the entitlements URI without descendants. Each
     * change cancels any pending refresh and schedules a new one 1000 ms later, so a burst of
     * changes yields a single rebuild a second after the last one.
     */
    private void registerContentObserver2() {
        if (this.contentObserver == null) {
            this.contentObserver = new ContentObserver(this.handler) {
                @Override
                public void onChange(boolean selfChange) {
                    if (!selfChange) {
                        ProductButtonsView.this.handler.removeCallbacks(ProductButtonsView.this.refreshRunnable);
                        ProductButtonsView.this.handler.postDelayed(ProductButtonsView.this.refreshRunnable, 1000L);
                    }

                }
            };
            this.context.getContentResolver().registerContentObserver(Entitlements.CONTENT_URI, false, this.contentObserver);
        }
    }

    /**
     * Returns the callback, or null when setData has not set one.
     */
    public ProductDetailsCallback getButtonActionListener() {
        if (this.actionListener != null) {
            return this.actionListener;
        } else {
            return null;
        }
    }

    /**
     * Builds the popup on demand; it can still return null when the account or product rules in
     * showProfileAssignmentPopup are not met.
     */
    public ProfileAssignmentPopup getProfileAssignmentPopup() {
        if (this.profileAssignmentPopup == null) {
            this.showProfileAssignmentPopup();
        }

        return this.profileAssignmentPopup;
    }

    /**
     * Callback from ProductTaskExecutor submissions that pass this view; any result just asks for
     * a refresh.
     */
    @Override
    public void onResult(boolean fromNotification, Object data) {
        if (this.actionListener != null) {
            this.actionListener.onRefresh();
        }
    }

    /**
     * Shows or hides the purchase options tied to an EAN. For example, if the product has
     * alternate EAN A, a purchase of A toggles the purchase-flow button. A purchase of the
     * product's own EAN toggles the sample, subscription and plain purchase buttons when they
     * exist.
     */
    private void updateButtonsForEan(String ean, boolean canShowPurchaseButtons) {
        if (this.sampleButton != null && this.product.getEan().equals(ean)) {
            this.setButtonVisible(this.sampleButton, canShowPurchaseButtons);
        }

       if (this.interestedEansView != null && this.interestedEansView.containsEan(ean) && this.purchaseFlowButton != null) {
            this.setButtonVisible(this.purchaseFlowButton, canShowPurchaseButtons);
        }

        if (this.subscriptionButton != null && this.purchaseFlowButton != null) {
            if (ean.equals(this.product.getAlternateEan())) {
                this.setButtonVisible(this.purchaseFlowButton, canShowPurchaseButtons);
            } else if (ean.equals(this.product.getEan())) {
                this.setButtonVisible(this.subscriptionButton, canShowPurchaseButtons);
            }
        }

        if (this.purchaseButton != null && this.purchaseFlowButton != null && ean.equals(this.product.getEan())) {
            this.setButtonVisible(this.purchaseButton, canShowPurchaseButtons);
        }

    }

    /**
     * After a successful unarchive or removal the buttons are rebuilt. Then either the callback
     * refreshes, or, without a callback, the details activity restarts.
     */
    private void onItemUnarchived(boolean succeeded, Object metaData) {
        if (succeeded) {
            this.rebuildButtons();
            if (this.actionListener != null) {
                this.actionListener.onRefresh();
            } else {
                try {
                    Context context = this.context;
                    if (context instanceof LcdProductDetailsActivity) {
                        ((LcdProductDetailsActivity) context).restartActivity();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

    }

    /**
     * Stops the audiobook player or closes the reader before removal. Inside the details activity
     * the activity may also finish, depending on ProductDetailsUtil. The removal task reports back
     * through onItemUnarchived.
     */
    @Override
    public void onRemoveConfirmed(Product product) {
        if (this.product.isAudiobook()) {
            // Stop the Audiobook SDK player
            DownloadQueue.stop(this.product.getContentId());
            Intent intent = new Intent("com.lorvoro.bnaudiobooksdk.intent.finish_player");
            ActivityHelper.sendBroadcast(this.context, intent);
        } else {
            if (this.context instanceof LcdProductDetailsActivity) {
                ((LcdProductDetailsActivity)this.context).finishReader();
                if (ProductDetailsUtil.shouldFinishOnRemove(this.context)) {
                    ((LcdProductDetailsActivity)this.context).finish();
                }
            } else {
                Intent intent = new Intent("com.bn.intent.action.FINISH_READER");
                ActivityHelper.sendBroadcast(this.context, intent);
            }
        }

        RemoveProductTask purchaseDialogListener = new RemoveProductTask(product, this::onItemUnarchived);
        purchaseDialogListener.execute(new Void[0]);
    }

    /**
     * Dispatches on the clicked view's id, which is its label string id. Read actions go to the
     * background reader. Download, unarchive and download part share one locker lookup, and each
     * other label has its own branch.
     */
    @Override
    public void onClick(View clickedView) {
        int clickedId = clickedView.getId();
        int readId = R.string.btn_read;
        Log.d("ProductButtonsView", "onClick: ean = " + this.ean);
        if (clickedId == R.string.btn_open) {
            LaunchUtils.launchProductFromItem(this.context, this.product);
        } else if (clickedId != readId && clickedId != R.string.btn_read_sample && clickedId != R.string.btn_read_current_issue) {
            if (clickedId != R.string.btn_download && clickedId != R.string.btn_unarchive && clickedId != R.string.download_part) {
                // Pause of an audiobook pauses playback and restores the listen button. Otherwise
                // the download is paused by intent and the button switches to resume.
                if (clickedId == R.string.btn_pause) {
                    if (product.isAudiobook()) {
                        Log.e("ProductButtonsView", "Pause audiobook selected for ean " + product.getEan() + " contentId " + product.getContentId());
                        DownloadQueue.pause(product.getContentId());
                        updateListenButton(true);
                    } else {
                        Products.sendPauseDownloadIntent(this.context, this.ean);
                        showResumeButton();
                    }
                } else if (clickedId == R.string.btn_resume) {
                    // Resume runs only when downloads are allowed and then refreshes the download
                    // button through the callback.
                    if (AppSettingsUtils.checkDownloadAllowed(this.context)) {
                        AppSettingsUtils.resumeDownload(this.context, this.ean, this.product, this::refreshDownloadButton);
                    }
                } else if (clickedId == R.string.btn_installing) {
                    ProductDetailsUtil.doInstallation(this.context, this.ean);
                } else if (clickedId == R.string.remove_from_device) {
                    ProductNavigation.confirmRemoveFromDevice(
                            (FragmentActivity) this.context, this.product, this
                    );
                } else if (clickedId == R.string.btn_buy_with_free_trial_credit) {
                    // Kids profiles get a subscription-disabled message instead of the
                    // subscription screen; without a load result the profile counts as not kids.
                    ProfileHelper.AccountState currentAccount = this.entitlement == null ? null : this.entitlement.accountState;
                    if (currentAccount != null && KidsMode.isKidsProfile(currentAccount.profileType)) {
                        CommonLaunchUtils.showKidsSubscriptionDisabled(context);
                    } else {
                        CommonLaunchUtils.openAudiobookSubscription(context, LcdProductDetailsActivity.class.getSimpleName());
                    }
                } else if (clickedId == R.string.btn_listen_now) {
                    // With audio output present, a paused player resumes unless isEpd() is true. A
                    // downloadable product in streaming mode is streamed. Otherwise playback
                    // starts and the activity finishes, so the context must be an Activity.
                    if (AppSettingsUtils.hasAudioOutput(context)) {
                        if (PlayerLauncher.isPaused(product.getContentId()) && !EpdUtils.isEpd()) {
                            DownloadQueue.resume(product.getContentId());
                            showPauseButton();
                        } else if (product.isDownloadable(this.context) && MediaType.isStreaming(context)) {
                            AppSettingsUtils.streamAudiobook(this.context, Products.newLockerProductFromEanBlocking(this.context, product.getEan()));
                        } else {
                            Products.playAudiobook(this.context, Products.newParcelableLockerProduct(this.context, product.getEan()));
                            ((Activity) context).finish();
                        }
                    } else {
                        if (this.unsubscribeDialog == null) {
                            this.unsubscribeDialog = AppSettingsUtils.createNoAudioOutputDialog(this.context);
                        }
                        Log.e("ProductButtonsView", " No Audio Output available to Open");
                        this.unsubscribeDialog.show();
                    }
                } else if (clickedId == R.string.manage_subscription) {
                    new SubscriptionManager(context, this).manageSubscription(this.fallbackProduct);
                }

            } else {
                // Blocking locker lookup, by the sample EAN for samples; a null result ends the
                // click without any feedback.
                Product product = Products.newLockerProductFromEanBlocking(
                        this.context, this.product.isSample() ? this.product.getSampleEan() : this.product.getEan()
                );
                if (product == null) {
                    return;
                } else if (product.isArchived()) {
                    // showWarning is false only for an audiobook in streaming mode, which picks
                    // the no-download warning text and is passed to the unarchive task.
                    boolean showWarning = this.product.isAudiobook() && MediaType.isStreaming(this.context) ? false : true;
                    DialogInterface.OnClickListener checkListener = (di, id) -> {
                        ProductTaskExecutor.Companion.getInstance().submitWithContext(this.context, product, null, showWarning, this);
                    };
                    DialogInterface.OnClickListener checkListenerCancel = (di, id) -> {
                        di.dismiss();
                    };
                    NookDialog.Builder warningMessage = new NookDialog.Builder(this.context).setTitle(R.string.unarchive_item_title);
                    int messageId = showWarning ? R.string.unarchive_item_warning_message : R.string.unarchive_item_no_download_warning_message;
                    warningMessage.setMessage(messageId).setPositiveButton(R.string.unarchive, checkListener).setNegativeButton(R.string.cancel_label, checkListenerCancel).create().show();
                } else if (!product.fileExists(this.context) && product.isDownloadable(this.context) && (AppSettingsUtils.checkDownloadAllowed(this.context))) {
                    if (AppSettingsUtils.isDownloadBlocked(context)) {
                        AppSettingsUtils.showDownloadBlockedDialog(context);
                    } else if (product.isAudiobook()) {
                        // The button is disabled right away so repeated taps do not queue the
                        // audiobook twice.
                        clickedView.setEnabled(false);
                        ProductTaskExecutor.Companion.getInstance().submitWithContext(this.context, product, null, true, null);
                    } else if (Products.triggerDownloadWithUserConfirm(this.context, this.ean, product)) {
                        this.refreshDownloadButton();
                    }
                }
            }
        } else {
            this.openReaderInBackground(clickedView.getId());
        }
    }

    /**
     * A press outside an expanded purchase button collapses it and consumes the event, so the tap
     * does not reach the children. The hit rectangle is relative to the button's parent, so it is
     * offset by the parent's screen position before being compared with the raw coordinates.
     */
    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        final int action =  ev.getAction();
        if (action == MotionEvent.ACTION_DOWN && buttonList != null && !buttonList.isEmpty()) {
            for (View btn : (List<View>)buttonList) {
                if (btn instanceof AbstractPurchaseButton) {
                    Rect hitRect = new Rect();
                    btn.getHitRect(hitRect);
                    int[] loc = new int[2];
                    if (btn != null &&
                        btn.getParent() != null) {
                        ((View)btn.getParent()).getLocationOnScreen(loc);
                        hitRect.offset(loc[0], loc[1]);
                        if (!hitRect.contains((int)ev.getRawX(), (int)ev.getRawY())) {
                            AbstractPurchaseButton purchaseButton = (AbstractPurchaseButton)btn;
                            if (purchaseButton.isExpanded()) {
                                purchaseButton.setExpanded(false).refresh();
                                return true;
                            }
                        }
                    }
                }
            }
        }
        return super.onInterceptTouchEvent(ev);
    }

    /**
     * Switches the pause button to resume and keeps the bar visible so paused progress stays on
     * screen.
     */
    void showResumeButton() {
        TextView btnPause = findViewById(R.string.btn_pause);
        if (btnPause instanceof AbstractPurchaseButton) {
            ((AbstractPurchaseButton) btnPause).setState(R.string.btn_resume, 0, true);
        }
        if (this.progressVisible && this.progressBar != null) {
            this.progressBar.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Changes only the flag; the watch set and buttons follow it on the next bindProductState or
     * rebuild.
     */
    public void setLockerOnlyMode(boolean isLockerOnlyMode) {
        this.lockerOnlyMode = isLockerOnlyMode;
    }

    /**
     * Main-thread handler assigned in the constructor; it drives the content observer and the
     * debounced refresh.
     */
    private Handler handler;
    private final Runnable refreshRunnable;
    /**
     * Set by releaseResources; the refresh runnable, profile callbacks and link clicks check it
     * before acting.
     */
    private boolean destroyed;
    /**
     * Raw value of the buttons_orientation attribute: 1, 0, or -1 when absent.
     */
    private int orientation;
    private SampleFlowButton.OnActionListener sampleListener;
}
