/*
 * Cancels an audiobook credit subscription in one or two confirm steps. onAttach stores the
 * context and host listener, and onViewCreated binds views, requests the cloud service and loads
 * the stored subscription. Once the service connects, the cancel reasons are fetched and become
 * radio buttons. The confirm button's tag holds the step: tag 1 validates the reason and, if
 * credits remain, switches to tag 2 and shows a wishlist row; otherwise, or on the next click, the
 * cancel request is sent. Success saves an inactive status and navigates through the listener.
 * Errors open a dialog activity, and its return pops this screen.
 */
package com.lorvoro.lib.settings;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.Group;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import cancellation.CancelCreditSubscriptionRequest;
import cancellation.CancelReasonsRequest;

import com.bn.cloud.CloudRequestService;
import com.bn.gpb.account.GpbPurchase;
import com.bn.nook.cloud.iface.Log;
import com.bn.nook.model.product.Product;
import com.bn.nook.model.product.SmartProductCursor;
import com.bn.nook.model.product.Products;
import com.bn.nook.widget.CustomLinearLayoutManager;
import com.google.android.material.textfield.TextInputLayout;
import com.lorvoro.lib.shop.V2.ShopViewModel;
import com.lorvoro.usage.AnalyticsManager;

import com.bn.cloud.ServiceUnavailableException;

import java.util.ArrayList;
import java.util.List;

import com.bn.nook.constants.ShopConstants;

import com.lorvoro.app.lib.R;

import com.lorvoro.cloudcall.CloudRequestError;

import com.bn.nook.model.ShopQuery;
import android.database.CursorWrapper;

import credits.CreditSubscription;
import credits.CreditSubscriptionStore;

import app.ui.LibraryUtils;

//This fragment allows a user to cancel an audiobook credit subscription
public class AudiobookCancelReasonsFragment extends Fragment implements CloudRequestService.ServiceListener,
        CancelReasonsRequest.Listener, CancelCreditSubscriptionRequest.Listener {
    /**
     * Assigned only when the service-connected callback fires and set to null by release() on
     * detach; both cloud requests are built with whatever it holds at that moment.
     */
    private CloudRequestService cloudRequestHandler;
    private RadioGroup reasonRadioGroup;
    private FrameLayout progressBarLayout;
    /**
     * Set by onReasonChecked from the tagged reason; it stays null until a radio button is
     * checked, which handleConfirmClick treats as "no reason chosen".
     */
    private String selectedReasonCode = null;
    /**
     * Holds the reason text from onReasonChecked, except for code C99, where handleConfirmClick
     * replaces it with the typed text before it goes into the cancel request.
     */
    private String selectedReasonText = null;
    private TextInputLayout otherReasonLayout;
    private EditText otherReasonEditText;
    private Button cancelButton;
    private AudiobookSettingsFragment.OnFragmentInteractionListener listener;
    private Context context;
    private String subscriptionId;
    /**
     * Read once from CreditSubscriptionStore in onViewCreated; a value above zero adds the
     * remaining-credits step before cancelling.
     */
    private int creditCount;
    private ShopViewModel wishlistViewModel;
    /**
     * Rebuilt by readWishlist on each non-empty wishlist result and handed to the gallery adapter
     * in showWishlist.
     */
    private List wishlistItems;

    // UI components
    private TextView browseHeadingView;
    private TextView extraInfoView;
    private RecyclerView wishlistRecyclerView;
    private Group reasonGroupContainer;
    private Group browseWishlistGroup;

    public AudiobookCancelReasonsFragment() {
        // Required empty public constructor
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        return inflater.inflate(R.layout.audiobook_cancel_reasons, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // get UI component references
        reasonRadioGroup = view.findViewById(R.id.cancellation_radio_group);
        progressBarLayout = view.findViewById(R.id.progress_bar_layout);
        otherReasonLayout = view.findViewById(R.id.textContainer);
        otherReasonEditText = view.findViewById(R.id.other_reason_edit_text);
        cancelButton = view.findViewById(R.id.cancel_subscription_button);
        reasonGroupContainer = view.findViewById(R.id.group_cancellation_reason);
        browseWishlistGroup = view.findViewById(R.id.group_browse_wishlist);

        // Tag 1 marks the reason step; showCreditsRemaining changes it to 2, so the next click
        // skips validation and cancels directly.
        cancelButton.setTag(1);
        cancelButton.setOnClickListener(v -> handleConfirmClick(view, v));

        // since we don't want to cancel the subscription, go back, go back!
        Button keepSubscriptionButton = view.findViewById(R.id.keep_subscription_button);
        // Keeping the subscription leaves the screen with no request sent.
        keepSubscriptionButton.setOnClickListener(v -> getActivity().onBackPressed());

        try {
            // The handler does not come back from this call; it arrives later through
            // onServiceConnectedBnCloudRequestSvc, which then starts the reason request.
            CloudRequestService.requestHandler(getActivity(), this);
            Log.d("AudiobookCancelReasonsFragment", "onViewCreated: Made Request to BnCloudRequestSvcManager for handler");
        } catch (ServiceUnavailableException e) {
            Log.e("AudiobookCancelReasonsFragment", Log.getStackTraceString(e));
            showErrorDialogPopup(1);
        }

        // Relies on the context stored in onAttach, which the fragment lifecycle runs before
        // onViewCreated.
        CreditSubscription subscription = CreditSubscriptionStore.load(context);
        subscriptionId = subscription.getSubscriptionId();
        creditCount = subscription.getCreditCount();
    }

    // validate the chosen reason, then show the remaining credits or cancel
    private void handleConfirmClick(View view, View v) {
        // Trace: tag 1 with no reason shows a toast; C99 with an empty field shows a toast; any
        // valid reason with creditCount 3 moves to the credits step; with creditCount 0 it cancels
        // at once. Tag 2 always cancels.
        if ((int) v.getTag() == 1) {
            if (selectedReasonCode == null) {
                Toast.makeText(context, R.string.select_reason, Toast.LENGTH_LONG).show();
            } else if (selectedReasonCode.equals("C99")) {
                selectedReasonText = otherReasonEditText.getText().toString();
                if (TextUtils.isEmpty(selectedReasonText)) {
                    Toast.makeText(context, R.string.enter_reason, Toast.LENGTH_LONG).show();
                } else {
                    if (creditCount > 0) {
                        showCreditsRemaining(view);
                        // The free-text field sits outside the reason group, so it has to be
                        // hidden separately when the reason group disappears.
                        otherReasonLayout.setVisibility(View.GONE);
                    } else cancelCreditSubscription();
                }
            } else {
                if (creditCount > 0) {
                    showCreditsRemaining(view);
                    otherReasonLayout.setVisibility(View.GONE);
                } else cancelCreditSubscription();
            }
        } else {
            cancelCreditSubscription();
        }
    }

    private void showCreditsRemaining(View view) {
        cancelButton.setTag(2);
        reasonGroupContainer.setVisibility(View.GONE);
        TextView headingTextView = view.findViewById(R.id.heading_view);
        // The heading is a formatted count plus a separate plural suffix, so a count of 1 and a
        // count of 4 pick different quantity strings for the suffix.
        headingTextView.setText(getString(R.string.still_have_x_credits, creditCount)
            + getResources().getQuantityString(R.plurals.credit_amount, creditCount));
        TextView infoTextView = view.findViewById(R.id.extra_info_view);
        infoTextView.setText(getResources().getQuantityString(R.plurals.remaining_credit_info, creditCount));
        browseHeadingView = view.findViewById(R.id.browse_heading_view);
        extraInfoView = view.findViewById(R.id.extra_info_2_view);
        wishlistRecyclerView = view.findViewById(R.id.wishlist_recyclerview);
        // The extra-info and wishlist views are looked up here, so showWishlist works only after
        // this method has run.
        loadWishlist();
    }

    private void loadWishlist() {
        // ViewModelProvider(this) scopes the ShopViewModel to this fragment, so repeated calls
        // return the same instance.
        wishlistViewModel = new ViewModelProvider(this).get(ShopViewModel.class);
        wishlistViewModel.setCredentials(cloudRequestHandler);
        // Results arrive in onWishlistResult; the fragment itself is the lifecycle owner that
        // bounds the observation.
        wishlistViewModel.getSearchResultLiveData().observe(this, this::onWishlistResult);
        // The wishlist query is set first, and refreshSearch then runs it; the progress bar stays
        // up until onWishlistResult hides it.
        wishlistViewModel.selectProduct(buildWishlistHeader());
        showProgressBar();
        wishlistViewModel.refreshSearch();
    }

    private void showWishlist() {
        browseWishlistGroup.setVisibility(View.VISIBLE);
        browseHeadingView.setVisibility(View.VISIBLE);
        browseHeadingView.setOnClickListener(v -> onBrowseWishlistClick(v));
        extraInfoView.setText(R.string.need_inspiration);
        extraInfoView.setVisibility(View.VISIBLE);
        // The adapter gets the value computed by getGridSpanCount, with 3 passed as its
        // orientation argument.
        ProductGalleryAdapter adapter = new ProductGalleryAdapter(getGridSpanCount(getActivity(), wishlistRecyclerView, 3));
        adapter.setItems(wishlistItems);
        wishlistRecyclerView.setAdapter(adapter);

        // Items scroll horizontally in normal, non-reversed order.
        wishlistRecyclerView.setLayoutManager(new CustomLinearLayoutManager(this.getActivity(),
                LinearLayoutManager.HORIZONTAL, false));
        wishlistRecyclerView.setVisibility(View.VISIBLE);
    }

    private void hideWishlist() {
        browseWishlistGroup.setVisibility(View.GONE);
    }

    private void onBrowseWishlistClick(View v) {
        Bundle args = new Bundle();
        args.putString("destination", "wistlist_fragment_result");
        // The host listener, set in onAttach, performs the navigation; it is null after onDetach.
        listener.navigateToDestination(args);
    }

    /**
     * Rows present: read and show them. Results but zero rows: hide the wishlist. No results with
     * a non-null extra: hide it. No results and a null extra: nothing changes and the progress bar
     * stays visible.
     */
    private void onWishlistResult(ShopViewModel.SearchResult searchResult) {
        if (searchResult.hasResults) {
            if (searchResult.cursor.getCount() > 0) {
                hideProgressBar();
                readWishlist(searchResult.cursor);
                showWishlist();
            } else {
                hideProgressBar();
                hideWishlist();
            }
        } else if (searchResult.extra != null) {
            hideProgressBar();
            hideWishlist();
        }
    }

    /**
     * The lint suppression covers the network-state permission check on getActiveNetworkInfo.
     */
    @SuppressLint("MissingPermission")
    private boolean checkNetworkConnection() {
        // Returns false when the fragment has no activity or no ConnectivityManager, and true only
        // when an active network is connected or connecting.
        boolean result = false;
        FragmentActivity activity = getActivity();
        if (activity != null) {
            ConnectivityManager connectivityManager
                    = (ConnectivityManager) getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);
            if (null == connectivityManager) {
                return false;
            }
            NetworkInfo activeNetwork = connectivityManager.getActiveNetworkInfo();
            boolean isConnected = activeNetwork != null && activeNetwork.isConnectedOrConnecting();
            result = isConnected;
        }
        return result;
    }

    private void hideProgressBar() {
        progressBarLayout.setVisibility(View.GONE);
    }

    private void requestCancelReasons() {
        showProgressBar();
        // The outcome comes back to this fragment through handleCancelReasons or
        // handleCancelReasonsError.
        CancelReasonsRequest handler = new CancelReasonsRequest(cloudRequestHandler, this);
        handler.execute();
    }

    @Override
    public void handleCancelReasons(List<GpbPurchase.CancelCodeReason> cancelCodeReasonList) {
        // The buttons are added before the progress bar is hidden, so the reasons are already in
        // place when it disappears.
        addCancelReasons(cancelCodeReasonList);
        hideProgressBar();
    }

    @Override
    public void handleCancelReasonsError(CloudRequestError serviceError) {
        hideProgressBar();
        // Returns before showing the dialog when the fragment is detached, because getString and
        // starting an activity need an attached fragment.
        if (!isAdded()) {
            Log.e("AudiobookCancelReasonsFragment", "Fragment was not attached to a context.");
            return;
        }

        Log.e("AudiobookCancelReasonsFragment", "handleCancelReasonsError: " + serviceError.toString());
        showErrorDialogPopup(3);
    }

    // create reason radio buttons
    private void addCancelReasons(List<GpbPurchase.CancelCodeReason> cancelCodeReasonList) {
        // Each reason becomes an inflated radio button with 20dp side and 10dp top margins; an
        // empty list adds no buttons and sets no checked listener.
        for (int i = 0; i < cancelCodeReasonList.size(); i++) {
            Log.e("AudiobookCancelReasonsFragment", " i" + cancelCodeReasonList.get(i).getReasonText().trim());
            RadioButton radioButton = (RadioButton) LayoutInflater.from(context)
                    .inflate(R.layout.cancellation_reason_radio_button, null);
            RadioGroup.LayoutParams params = new RadioGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);
            params.setMargins(getDimensionPixels(R.dimen.dimen_20dp), getDimensionPixels(R.dimen.dimen_10dp),
                    getDimensionPixels(R.dimen.dimen_20dp), 0);
            radioButton.setLayoutParams(params);
            // A generated id is needed because onReasonChecked finds the checked button by the id
            // the RadioGroup reports.
            radioButton.setId(View.generateViewId());
            // The whole reason object is stored as the tag so onReasonChecked can read both its
            // code and its text.
            radioButton.setTag(cancelCodeReasonList.get(i));
            radioButton.setText(cancelCodeReasonList.get(i).getReasonText().trim());
            reasonRadioGroup.addView(radioButton);
            // The same method reference is installed on each pass, so the group ends up with one
            // listener.
            reasonRadioGroup.setOnCheckedChangeListener((group, checkedId) -> onReasonChecked(group, checkedId));
        }
    }

    /**
     * Code C99 reveals the free-text field and any other code hides it; the code and text are then
     * saved for the confirm step.
     */
    private void onReasonChecked(RadioGroup group, int checkedId) {
        View selectedReason = reasonRadioGroup.findViewById(checkedId);
        if (((GpbPurchase.CancelCodeReason) selectedReason.getTag()).getReasonCode().equals("C99")) {
            otherReasonLayout.setVisibility(View.VISIBLE);
        } else otherReasonLayout.setVisibility(View.GONE);

        selectedReasonCode = ((GpbPurchase.CancelCodeReason) selectedReason.getTag()).getReasonCode();
        selectedReasonText = ((GpbPurchase.CancelCodeReason) selectedReason.getTag()).getReasonText();
    }

    /**
     * Returns the item width from LibraryUtils.calculateItemWidth. It is computed from the view,
     * the passed orientation value, the configuration's current orientation and a 20dp edge
     * margin.
     */
    private int getGridSpanCount(Context context, RecyclerView recyclerView, int orientation) {
        int currentOrientation = context.getResources().getConfiguration().orientation;

        int edgeMargin = getDimensionPixels(R.dimen.dimen_20dp);
        int width = LibraryUtils.calculateItemWidth(context, recyclerView, orientation, currentOrientation, edgeMargin);

        return width;
    }

    private int getDimensionPixels(int dimenId) {
        // getDimension returns pixels as a float, and the cast truncates it, so 52.5 becomes 52.
        return (int) getResources().getDimension(dimenId);
    }

    /**
     * The handler is set to null in finally, so it is cleared even if release() throws.
     */
    private void release() {
        try {
            if (null != cloudRequestHandler) cloudRequestHandler.release();
        } catch (Exception e) {
            Log.e("AudiobookCancelReasonsFragment", Log.getStackTraceString(e));
        } finally {
            // regardless of exception, clear the handler
            cloudRequestHandler = null;
        }
    }

    @Override
    public void onServiceConnectedBnCloudRequestSvc(CloudRequestService cloudRequestService) {
        Log.d("AudiobookCancelReasonsFragment", "onServiceConnectedBnCloudRequestSvc: Successful call; handler received");
        cloudRequestHandler = cloudRequestService;
        if (checkNetworkConnection()) {
            requestCancelReasons();
        } else {
            showErrorDialogPopup(2);
        }
    }

    @Override
    public void onServiceDisconnectedBnCloudRequestSvc() {
        Log.w("AudiobookCancelReasonsFragment", "onServiceDisconnectedBnCloudRequestSvc: Service disconnected");
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 1520 is the request code used by showErrorDialogPopup, so closing the error dialog pops
        // this screen whatever its result code.
        if ((requestCode == 1520)
                && (getActivity() != null)) {
            getActivity().onBackPressed();
        }
    }

    private void showProgressBar() {
        progressBarLayout.setVisibility(View.VISIBLE);
    }

    /**
     * Codes 1, 2 and 3 map to the service, no-connection and cancel-failure messages; the call
     * does nothing when the fragment is detached.
     */
    private void showErrorDialogPopup(int errorCode) {
        if (!isAdded()) return;
        String errorMessage = "";
        switch (errorCode) {
            case 1:
                errorMessage = getString(R.string.bn_cloud_request_error);
                break;
            case 2:
                errorMessage = getString(R.string.password_wifi_not_connected);
                break;
            case 3:
                errorMessage = getString(R.string.cancel_credit_subscription_error);
        }
        Intent intent = new Intent(context, com.lorvoro.lib.settings.AudiobookErrorDialogActivity.class);
        intent.putExtra("title",
                getString(R.string.audiobook_subscription_error_title))
                .putExtra("message", errorMessage);
        startActivityForResult(intent, 1520);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // The listener is cleared before the service is released, so navigation cannot be
        // triggered after detach.
        listener = null;
        release();
    }

    /**
     * Sends the stored subscription id with the selected reason code and text; the reply arrives
     * in handleCancelCreditSubscriptionResponse or handleCancelCreditSubscriptionError.
     */
    private void cancelCreditSubscription() {
        Log.e("AudiobookCancelReasonsFragment", " cancelCreditSubscription");
        showProgressBar();
        CancelCreditSubscriptionRequest cancelHandler = new CancelCreditSubscriptionRequest(cloudRequestHandler, this,
                subscriptionId, selectedReasonCode, selectedReasonText);
        cancelHandler.execute();
    }

    // when cancel sub response is received
    @Override
    public void handleCancelCreditSubscriptionResponse(final GpbPurchase.CancelCreditPurchaseSubscriptionResponseV1 response) {
        final String subscriptionStatus = "INACTIVE";
        Log.d("AudiobookCancelReasonsFragment", "handleCancelCreditSubscriptionResponse: Successful call");
        // This analytics report runs before the attachment check, so it is sent even if the
        // fragment has detached; the local status update below is not.
        AnalyticsManager.reportSubscriptionViewed("AudiobookCancelReasonsFragment", "Cancel", "NA");
        if (!isAdded()) {
            return;
        }
        AnalyticsManager.setPropertySubscriptionStatus(subscriptionStatus);
        hideProgressBar();
        CreditSubscription subscription = CreditSubscriptionStore.load(context);
        // The stored subscription gets the INACTIVE status, the available credits and cancel date
        // from the response, and the current time.
        subscription.setStatus(subscriptionStatus, response.getTotalAvailableCredit(), response.getCancelDate(), System.currentTimeMillis(), -1);
        CreditSubscriptionStore.save(context, subscription);

        // Navigate to cancel result page
        Bundle args = new Bundle();
        args.putString("destination", "cancel_subscription_result");
        listener.navigateToDestination(args);
    }

    //when cancel sub response error occurs
    @Override
    public void handleCancelCreditSubscriptionError(CloudRequestError serviceError) {
        // Logs the cloud error code when there is one, and the customer message otherwise.
        Log.e("AudiobookCancelReasonsFragment", "handleCancelCreditSubscriptionError: " + serviceError
                + "; " + (serviceError.getCloudErrorCodeOrNull() != null ? serviceError.getCloudErrorCodeOrNull() : serviceError.getCustomerMessage()));
        if (!isAdded()) {
            return;
        }
        hideProgressBar();
        showErrorDialogPopup(3);
    }

    /**
     * Queries the wishlist custom list, identified by its enum ordinal, and limits it to 8 items
     * for the row.
     */
    private ShopQuery buildWishlistHeader() {
        return new ShopQuery(ShopQuery.QueryType.CustomList)
                .setLabel(getString(R.string.my_wishlist))
                .setId(ShopConstants.CustomList.WishList.ordinal())
                .setLimit(8);
    }

    /**
     * Each call starts a new list, moves the cursor to every position in turn and caches a
     * purchasable product for each row.
     */
    private void readWishlist(Cursor cursor) {
        int i;
        wishlistItems = new ArrayList();
        // loop through the cursor
        for (i = 0; i < cursor.getCount(); i++) {
            cursor.moveToPosition(i);

            SmartProductCursor product = toProduct(cursor);
            Product cached = Products.newCachedPurchasableProductFromCursorAtPosition(product, product.getPosition());

            wishlistItems.add(cached);
        }
    }

    /**
     * Uses the cursor directly if it is a SmartProductCursor; otherwise it must be a WrappingCursor, or
     * the cast throws. Returns null if the wrapped cursor is not a SmartProductCursor.
     */
    private SmartProductCursor toProduct(Cursor cursor) {
        SmartProductCursor theProduct = null;
        if (cursor instanceof SmartProductCursor) {
            theProduct = (SmartProductCursor) cursor;
        } else {
            // This casts to android.database.CursorWrapper outside the try, so a cursor of any
            // other type throws ClassCastException here.
            CursorWrapper cursorWrapper = (CursorWrapper) cursor;
            try {
                theProduct = (SmartProductCursor) cursorWrapper.getWrappedCursor();
            } catch (Exception e) {
                return null;
            }
        }
        return theProduct;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        this.context = context;
        // The host activity must implement the listener, or attaching throws a RuntimeException;
        // the stored context is used for toasts and the subscription store.
        if (context instanceof AudiobookSettingsFragment.OnFragmentInteractionListener) {
            listener = (AudiobookSettingsFragment.OnFragmentInteractionListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }
}
