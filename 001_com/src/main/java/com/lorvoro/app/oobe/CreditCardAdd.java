/*
 * Runs a two-step form for adding a payment card and sends it to the cloud. On create, the
 * fragment gets card master data, either as bytes already on the activity intent or through an
 * activity-scoped view model, and then asks for a cloud request service handle. When that handle
 * arrives, it builds the form inside a ViewFlipper and fills it from saved state, from a prefill
 * payment type, or from the signed-in user's name. Submitting validates the fields, then
 * AddCreditCardExecutor builds and sends an AddCreditCard request; success releases the service
 * and shows a confirmation, while known error codes show field-specific dialogs. Subclasses supply
 * the layout and every outcome callback.
 */
package com.lorvoro.app.oobe;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.DialogInterface.OnDismissListener;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.text.method.DigitsKeyListener;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.ViewFlipper;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProvider;

import com.bn.authentication.AuthenticationManager;
import com.bn.authentication.UserData;
import com.bn.cloud.BnCloudRequest;
import com.bn.cloud.BnCloudRequestSvcManager;
import com.bn.cloud.ServiceUnavailableException;
import com.bn.gpb.account.GpbPurchase;
import com.bn.nook.cloud.iface.Log;
import com.bn.nook.platform.PlatformIface;
import com.google.protobuf.InvalidProtocolBufferException;
import com.lorvoro.app.LoadingDialog;
import com.lorvoro.app.lib.R;
import com.lorvoro.app.oobe.CloudRequestViewModel.State;
import com.lorvoro.cloudcall.CloudCallActivityUtils;
import com.lorvoro.cloudcall.CloudRequestError;
import com.lorvoro.cloudcall.CloudRequestExecutor;
import com.lorvoro.lib.epdcommon.EpdUtils;
import com.lorvoro.styleutils.NookStyle;
import com.lorvoro.util.AndroidUtils;
import com.lorvoro.util.ViewFocusDismissListener;

import java.util.ArrayList;
import java.util.List;

/**
 * Abstract base for the form. A subclass's createViewImpl0 layout must hold the spinners and text
 * fields looked up by id here, because they are used without null checks; only btnSubmit and
 * btnNext are optional. ServiceStatus is how the cloud service manager hands back its connection,
 * so this fragment is its own callback.
 */
public abstract class CreditCardAdd
        extends Fragment
        implements BnCloudRequestSvcManager.ServiceStatus {
    private static final String TAG = CreditCardAdd.class.getSimpleName();
    /**
     * Set only when master data is not already on the intent. It is obtained through the activity,
     * so one instance and its pending request are shared by fragments of that activity and outlive
     * a recreated fragment.
     */
    private CreditCardMasterDataViewModel mViewModel;
    /**
     * Static, so one value is shared by every instance in the process. It is set false when the
     * add succeeds and true once the success dialog is dismissed; it is saved as is_show_dialog so
     * that a recreated fragment does not show the dialog again.
     */
    protected static boolean mSuccessDialogDone;
    /**
     * Becomes true in release(). After that, neither submit button does anything, and
     * onSaveInstanceState saves only the released flags instead of the form contents.
     */
    protected boolean mReleased = false;
    /**
     * One listener shared by the type, month, year and state spinners, attached only in appliance
     * mode. A selection runs the refresh hook, and an empty selection runs the full-refresh path.
     */
    protected AdapterView.OnItemSelectedListener mEpdFlashViewListener =
            new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position,
                                           long id) {
                    refreshSpinnerIfNeeded();
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {
                    epdSpinner_onNothingSelected();
                }
            };
    /**
     * Handle received in onServiceConnectedBnCloudRequestSvc. The executor sends requests through
     * it, and release() shuts it down and nulls it.
     */
    private BnCloudRequestSvcManager mBnCloudRequestSvcManager;
    /**
     * Empty container made in onCreateView. The real form is added as child 0 only once the
     * service connects, so a child count of zero means there are no form fields yet.
     */
    private ViewFlipper viewFlipper;
    /**
     * Master data response. It supplies the card type, country and state lists and the code
     * lookups for them, and stays null until it is parsed or delivered.
     */
    private GpbPurchase.CCMasterDataResponseV1 ccmdr;

    /**
     * Last country code applied by reactToCountryCode. It lets repeat calls skip work, and the zip
     * watcher reads it on each edit to decide whether the US dash rule applies.
     */
    private String privCountryCode = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        NookStyle.apply(getActivity());
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        // A recreated fragment that had already added the card loads nothing. It only restores
        // mReleased and, unless the success dialog was dismissed before, shows it again so
        // doneSuccess can still run.
        if (savedInstanceState != null) {
            if (savedInstanceState.getBoolean("is_released")) {
                mReleased = true;
                if (!savedInstanceState.getBoolean("is_show_dialog")) {
                    CloudCallActivityUtils
                            .showEmptyMessageIconlessDialog(getActivity(),
                                    R.string.credit_card_add_successful,
                                    new OnDismissListener() {

                                        @Override
                                        public void onDismiss(DialogInterface dialog) {
                                            mSuccessDialogDone = true;
                                            doneSuccess();
                                        }
                                    });
                }
                // Returning here skips the master data request and the service connection for a
                // released fragment.
                return;
            }
            // Saved master data bytes are copied onto the activity intent, so
            // startMasterDataActivity parses them instead of asking the view model again.
            Intent intent = getActivity().getIntent();
            if (savedInstanceState.getByteArray("cc_master_data") != null) {
                intent.putExtra("cc_master_data",
                        savedInstanceState.getByteArray("cc_master_data"));
            }
            // we have to put the bundle on the intent, we don't have a
            // local copy here and the cloud request needs to happen
            // again so we save the intent bundle to load later
            intent.putExtra("savedInstanceState", savedInstanceState);
        }

        // Subclass hook that runs before data retrieval starts. Its counterpart
        // cleanProtoViewIfNecessary runs just before the real form is added.
        setupProtoViewIfNecessary();

        // We go ahead and get master data service connection and make request
        startMasterDataActivity();

        PlatformIface.disableMultiWindow(getActivity());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The flipper stays empty until the cloud service connects. The field getters,
        // onSaveInstanceState and populateFromSavedInstace all depend on the form being added to
        // it later.
        viewFlipper = new ViewFlipper(getActivity());
        return viewFlipper;
    }

    @Override
    public void onStop() {
        super.onStop();
        try {
            // Hides the soft keyboard of whichever view holds focus when the fragment stops.
            InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Activity.INPUT_METHOD_SERVICE);
            View v = getActivity().getCurrentFocus();
            imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
        } catch (Exception e) {
            /* NPE may occur, ignore this. */
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Ties the service connection's lifetime to the fragment, so the handle is shut down even
        // when no card was added.
        release();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // After release only the flags are stored. onCreate checks is_released first and returns
        // before it would read any form key or master data.
        if (mReleased) {
            outState.putBoolean("is_released", mReleased);
            if (mSuccessDialogDone) {
                outState.putBoolean("is_show_dialog", mSuccessDialogDone);
            }
            return;
        }

        // Master data is stored even when the form is not built yet, so recreation avoids a second
        // request. A null ccmdr stores a null array, which onCreate skips.
        outState.putByteArray("cc_master_data",
                ccmdr != null ? ccmdr.toByteArray() : null);

        // With no form in the flipper there are no fields to read, so only master data is kept.
        if (viewFlipper == null || viewFlipper.getChildCount() == 0)
            return;

        View view = getView();
        if (view == null)
            return;

        outState.putString("first_name", getFirstName());
        outState.putString("last_name", getLastName());
        outState.putString("card_number", getCardNumber());
        // Spinner display text is stored rather than codes; populateFromSavedInstace passes the
        // same text back to OobeUtils.setSpinnerSelection.
        String ccType = ((Spinner) view.findViewById(R.id.creditCardType)).getSelectedItem().toString();  // need from view
        outState.putString("card_type", ccType);

        // Month and year are also stored as their display text, not as the numbers
        // getExpirationMonth and getExpirationYear return.
        String expirationMonth = ((Spinner) view.findViewById(R.id.creditCardMonth)).getSelectedItem().toString();
        String expirationYear = ((Spinner) view.findViewById(R.id.creditCardYear)).getSelectedItem().toString();
        outState.putString("expire_month", expirationMonth);  // need from view
        outState.putString("expire_year", expirationYear);  // need from view
        outState.putString("address1", getAddress1());
        outState.putString("address2", getAddress2());
        outState.putString("city", getCity());
        outState.putString("state", ((Spinner) view.findViewById(R.id.creditCardState)).getSelectedItem().toString());
        outState.putString("zip_code", getZipCode());
        outState.putString("country", ((Spinner) view.findViewById(R.id.creditCardCountry)).getSelectedItem().toString());
    }

//    ========================================================
//    Retrieve the data: cloud connection to Master Data service

    private void startMasterDataActivity() {
//      First see if we have already received response and passed in
        Intent intent = getActivity().getIntent();
        // Intent data takes precedence. It is present when the caller passed master data or when
        // onCreate copied it from saved state, and it avoids both the view model and a network
        // round trip.
        if (intent.hasExtra("cc_master_data")) {
            retrieveMasterDataFromIntent(intent);
        } else {
            // Both observers use the activity as lifecycle owner. Each master data value delivered
            // re-runs begin(), which asks for a service handle again.
            mViewModel = new ViewModelProvider(getActivity()).get(CreditCardMasterDataViewModel.class);
            mViewModel.getMasterData().observe(getActivity(), new Observer<GpbPurchase.CCMasterDataResponseV1>() {
                @Override
                public void onChanged(@Nullable GpbPurchase.CCMasterDataResponseV1 ccmdr) {
                    retrieveMasterData(ccmdr);
                }
            });

            mViewModel.getRequestState().observe(getActivity(), new Observer<State>() {
                @Override
                public void onChanged(@Nullable State state) {
                    // Only NETWORK_ERROR is acted on; every other request state is ignored here.
                    if (state == State.NETWORK_ERROR) {
                        errorUnexpected();
                    }
                }
            });
        }
    }

    private void retrieveMasterDataFromIntent(Intent intent) {
        try {
            // If the bytes fail to parse, the failure is logged and reported through
            // errorUnexpected, and no service handle is requested.
            ccmdr = GpbPurchase.CCMasterDataResponseV1.parseFrom(intent.getByteArrayExtra("cc_master_data"));
            begin();
        } catch (InvalidProtocolBufferException e) {
            Log.d(TAG, "retrieveMasterDataFromIntent", e);

            errorUnexpected();
        }
    }

    private void retrieveMasterData(GpbPurchase.CCMasterDataResponseV1 ccmdr) {
        // Replaces any earlier master data. The observer's value is marked nullable, so createView
        // may receive a null ccmdr.
        this.ccmdr = ccmdr;
        begin();
    }

//    BEGIN: get cloud connection
    private void begin() {
        // The parse and observer paths can run while the fragment has no activity; without one, no
        // service can be requested, so the call is dropped.
        if (getActivity() == null) {
            return;
        }

        try {
            // The handle is not returned; it arrives in onServiceConnectedBnCloudRequestSvc, with
            // this fragment passed as the callback. An unavailable service goes to
            // errorFailedToAcquireCloudHandle.
            BnCloudRequestSvcManager.getRequestHandler(getActivity(), this);
        } catch (ServiceUnavailableException e) {
            Log.e(TAG, "begin", e);
            errorFailedToAcquireCloudHandle();
        }
    }

    //Callback from getRequestHandler
    @Override
    public void onServiceConnectedBnCloudRequestSvc(BnCloudRequestSvcManager bnCloudRequestCRMgr) {
        // Stored before the activity check, so release() can still shut the service down even if
        // the fragment was detached meanwhile.
        mBnCloudRequestSvcManager = bnCloudRequestCRMgr;

        if (getActivity() == null) {
            return;
        }

        // Lets a subclass remove whatever setupProtoViewIfNecessary showed, before the real form
        // goes in at index 0.
        cleanProtoViewIfNecessary();
        // createView reads ccmdr to fill the spinners, so master data must already be set when
        // this callback runs.
        viewFlipper.addView(createView(), 0);
        // we fill all the data we have retained, otherwise we
        // the master data stuff to fill from the current user
        // and payment channel.
        if (getActivity().getIntent().hasExtra("savedInstanceState")) {
            // Restoring saved fields skips showAlmostDoneDialog, so that dialog appears only when
            // the form is first shown and not after recreation.
            populateFromSavedInstace(getActivity().getIntent().getBundleExtra("savedInstanceState"));
        } else {
            // A prefill payment type takes priority over the user's name. If its bytes fail to
            // parse, the stack trace is printed, nothing is prefilled, and showAlmostDoneDialog
            // still runs.
            byte[] pInfo = getActivity().getIntent().getByteArrayExtra("prefill_payment_type");
            if (pInfo != null) {
                try {
                    populateFormDataFromPaymentType(GpbPurchase.PaymentTypeV1.parseFrom(pInfo));
                } catch (InvalidProtocolBufferException e) {
                    e.printStackTrace();
                }
            } else {
                populateFormDataWithUserData();
            }
            showAlmostDoneDialog();
        }
    }

    @Override
    public void onServiceDisconnectedBnCloudRequestSvc() {
        // Losing the service connection is reported the same way as failing to get it.
        errorFailedToAcquireCloudHandle();
    }
//    END: Retrieve the data

//    ========================================================
//    Notification callbacks: called by various forms
    protected abstract void doneSuccess();

    /**
     * Called once the form is built and prefilled on a fresh start, but not when fields are
     * restored from saved state.
     */
    protected abstract void showAlmostDoneDialog();

    /**
     * Called by notifyUserCanceled, after the service has already been released.
     */
    protected abstract void doneCanceledByUser();

    /**
     * Reached on a master data parse failure, on a NETWORK_ERROR request state, and on an
     * exception while creating or starting the add request.
     */
    protected abstract void errorUnexpected();

    /**
     * Receives cloud errors that RecoverableError does not match, so the subclass decides how to
     * report them.
     */
    protected abstract void errorDuringCloudInteraction(CloudRequestError cre);

    /**
     * Used both when the handle cannot be acquired and when the service disconnects.
     */
    protected abstract void errorFailedToAcquireCloudHandle();

    protected void possiblyResolvedNetworkConnectivityProblem() {
        // do nothing
    }

    /**
     * Called by the executor before the request; it is empty here, so a subclass can add its own
     * progress display.
     */
    protected void startProgressing() {
        // do nothing
    }

    /**
     * Called by the executor in main_post, alongside dismissing the busy dialog.
     */
    protected void stopProgress() {
        // do nothing
    }

    /**
     * Runs after each page switch and when a spinner reports nothing selected; getView() must be
     * non-null by then.
     */
    protected void fullRefreshScreen() {
        EpdUtils.fullRefresh(getView(), true, 800);
    }

    /**
     * Run after spinner selections in appliance mode; it is empty here, so subclasses decide
     * whether a refresh is needed.
     */
    protected void refreshSpinnerIfNeeded() {

    }

    /**
     * True while no view exists, that is, before onCreateView has returned a view or after the
     * view is destroyed.
     */
    protected boolean isStateInit() {
        return getView() == null;
    }

    /**
     * Release comes first, so the service is shut down and submits are blocked before the subclass
     * handles the cancel.
     */
    public void notifyUserCanceled() {
        release();
        doneCanceledByUser();
    }

    protected void cleanProtoViewIfNecessary() {

    }

    protected void setupProtoViewIfNecessary() {

    }

    /**
     * Called with false when page 0 is shown and true when page 1 is shown.
     */
    protected void setupBackButton(boolean enableBackButton) {

    }

    protected void release() {
        // Set even when no service was ever held, so later submits are still blocked.
        mReleased = true;
        if (mBnCloudRequestSvcManager != null) {
            try {
                // A shutdown exception is printed and ignored. The finally block clears the field,
                // so a second release() does not call shutdown again.
                mBnCloudRequestSvcManager.shutdown();
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                mBnCloudRequestSvcManager = null;
            }
        }
    }

    /**
     * Called only from the service callback after the form is added. It puts each saved string
     * back into its field or spinner and returns silently if the view is gone.
     */
    private void populateFromSavedInstace(Bundle savedInstanceState) {
        View view = getView();
        if (view == null)
            return;
        ((TextView) view.findViewById(R.id.creditCardFirstName)).setText(savedInstanceState.getString("first_name"));
        ((TextView) view.findViewById(R.id.creditCardLastName)).setText(savedInstanceState.getString("last_name"));
        ((TextView) view.findViewById(R.id.creditCardNumber)).setText(savedInstanceState.getString("card_number"));
        OobeUtils.setSpinnerSelection((Spinner) view.findViewById(R.id.creditCardType),
                savedInstanceState.getString("card_type"));
        OobeUtils.setSpinnerSelection((Spinner) view.findViewById(R.id.creditCardMonth),
                savedInstanceState.getString("expire_month"));
        OobeUtils.setSpinnerSelection((Spinner) view.findViewById(R.id.creditCardYear),
                savedInstanceState.getString("expire_year"));
        OobeUtils.setSpinnerSelection((Spinner) view.findViewById(R.id.creditCardCountry),
                savedInstanceState.getString("country"));

        // Sets the zip field mode for the restored country. The zip text is set afterwards, so the
        // zip watcher sees it; for example, a restored US value of "123456" is shown as "12345-6".
        reactToCountryCode(view, getCountryCode());
        OobeUtils.setSpinnerSelection((Spinner) view.findViewById(R.id.creditCardState),
                savedInstanceState.getString("state"));
        ((TextView) view.findViewById(R.id.creditCardAddress1)).setText(savedInstanceState.getString("address1"));
        ((TextView) view.findViewById(R.id.creditCardAddress2)).setText(savedInstanceState.getString("address2"));
        ((TextView) view.findViewById(R.id.creditCardCity)).setText(savedInstanceState.getString("city"));
        ((TextView) view.findViewById(R.id.creditCardZipCode)).setText(savedInstanceState.getString("zip_code"));
    }

    /**
     * Fills the names and selects the card type at the index of its code in
     * CreditCardUtils.getTypeCodes(ccmdr), so that code list must line up with the type labels in
     * the spinner.
     */
    private void populateFormDataFromPaymentType(GpbPurchase.PaymentTypeV1 paymentTypeV1) {
        View view = getView();
        if (view == null)
            return;
        ((TextView) view.findViewById(R.id.creditCardFirstName)).setText(paymentTypeV1.getFirstName());
        ((TextView) view.findViewById(R.id.creditCardLastName)).setText(paymentTypeV1.getLastName());
        String cardType = paymentTypeV1.getType();
        ((Spinner) view.findViewById(R.id.creditCardType)).setSelection(
                CreditCardUtils.getTypeCodes(ccmdr).indexOf(cardType));
    }

    private void populateFormDataWithUserData() {
        View view = getView();
        if (view == null)
            return;

        // Only the first and last name come from the signed-in user's data; all other fields keep
        // their defaults.
        AuthenticationManager ah = new AuthenticationManager(getActivity());
        UserData userData = ah.getUserData();

        ((TextView) view.findViewById(R.id.creditCardFirstName)).setText(userData.getFirstName());
        ((TextView) view.findViewById(R.id.creditCardLastName)).setText(userData.getLastName());
    }

//    ========================================================
//    GUI support
    protected abstract View createViewImpl0();


    /**
     * Wires the subclass layout: button handlers, spinner adapters from master data and fixed
     * lists, digit-only card number entry, and the country-driven zip behaviour.
     */
    private View createView() {
        View view = createViewImpl0();
        // Either button may be missing from a layout, so each is wired only if found. btnNext runs
        // page 0 validation, and btnSubmit runs full validation and then the request.
        View savebtn = view.findViewById(R.id.btnSubmit);
        if (savebtn != null) {
            savebtn.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    onSubmitPageFull();
                }
            });
        }
        View nextbtn = view.findViewById(R.id.btnNext);
        if (nextbtn != null) {
            nextbtn.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    onSubmitPage0();
                }
            });
        }

        Spinner spinnerType = (Spinner) view.findViewById(R.id.creditCardType);
        // Type labels come from ccmdr. getCreditCardTypeCode maps the selected position back
        // through the matching code list.
        ArrayList<String> cardTypeLabels = CreditCardUtils.getTypeLabels(ccmdr);
        spinnerType.setAdapter(
                OobeUtils.createSpinnerAdapter(getActivity(), cardTypeLabels));

        Spinner spinnerMonth = (Spinner) view.findViewById(R.id.creditCardMonth);
        // getExpirationMonth returns the selected position plus one, so position 0 of this list
        // stands for month 1.
        List<String> monthNames = CreditCardUtils.getMonthNames();
        spinnerMonth.setAdapter(
                OobeUtils.createSpinnerAdapter(getActivity(), monthNames));

        Spinner spinnerYear = (Spinner) view.findViewById(R.id.creditCardYear);
        // getExpirationYear parses the selected string with Integer.parseInt, so every string in
        // this list must be a plain number.
        String[] expirationYearViewStrings = CreditCardUtils.createExpirationYearViewStrings();
        spinnerYear.setAdapter(
                OobeUtils.createSpinnerAdapter(getActivity(), expirationYearViewStrings));

        if (EpdUtils.isApplianceMode()) {
            spinnerType.setOnItemSelectedListener(mEpdFlashViewListener);
            spinnerMonth.setOnItemSelectedListener(mEpdFlashViewListener);
            spinnerYear.setOnItemSelectedListener(mEpdFlashViewListener);
        }

        EditText numberView = (EditText) view.findViewById(R.id.creditCardNumber);
        // Only the ten digits can be typed into the card number field, so spaces and dashes never
        // reach the length check.
        numberView.setKeyListener(DigitsKeyListener.getInstance("0123456789"));
        // State spinner starts out with the US states
        Spinner stateSpinner = (Spinner) view.findViewById(R.id.creditCardState);
        // getStateOrProvinceCode maps the selection through the US codes list, so the positions of
        // these labels and those codes must match.
        List<String> stateOrProvienceLabels =
                CreditCardUtils.getStateOrProvinceLabelsForCountry(ccmdr, "US");
        stateSpinner.setAdapter(
                OobeUtils.createSpinnerAdapter(getActivity(), stateOrProvienceLabels));

        Spinner countrySpinner = (Spinner) view.findViewById(R.id.creditCardCountry);
        ArrayList<String> countryLabels = CreditCardUtils.getCountryLabels(ccmdr);
        countrySpinner.setAdapter(
                OobeUtils.createSpinnerAdapter(getActivity(), countryLabels));
        // refresh the view when a continent was changed from US
        // to Non-US or vice versa
        if (EpdUtils.isApplianceMode()) {
            // do full refresh if needed when the layout on the appliance is changed
            countrySpinner.setOnItemSelectedListener(new OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    // alter the view when a continent was changed from US
                    // to Non-US or vice versa
                    reactToCountryCode(getActivity().getWindow().getDecorView(), getCountryCode());
                    // Runs after reactToCountryCode, so a subclass refresh sees the zip field
                    // already in its new mode.
                    refreshSpinnerIfNeeded();
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {
                    epdSpinner_onNothingSelected();
                }
            });
        } else {
            // Outside appliance mode only the zip field is switched, and an empty selection is
            // ignored.
            countrySpinner.setOnItemSelectedListener(new OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    // alter the view when a continent was changed from US
                    // to Non-US or vice versa
                    reactToCountryCode(getActivity().getWindow().getDecorView(), getCountryCode());
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {
                }
            });
        }

        if (EpdUtils.isApplianceMode()) {
            // do full refresh if needed when the layout on the appliance is changed
            stateSpinner.setOnItemSelectedListener(mEpdFlashViewListener);
        }

        // Sets privCountryCode to US to match the initial US state list, so a later call with US
        // returns early.
        reactToCountryCode(view, "US"); // Initial layout country.
        return view;
    }

    /**
     * Default reaction in appliance mode when a spinner reports nothing selected: a full screen
     * refresh.
     */
    protected void epdSpinner_onNothingSelected() {
        fullRefreshScreen();
    }

    /**
     * Wraps the given view in a ViewFocusDismissListener with an empty runnable. RecoverableError
     * uses it as the dismiss listener of its error dialog for a form field.
     */
    private ViewFocusDismissListener createFieldFocusDismissListener(View view) {
        ViewFocusDismissListener dismissListener = new ViewFocusDismissListener(view,
                new Runnable() {
                    @Override
                    public void run() {
                    }
                });
        return dismissListener;
    }

    /**
     * Page 1 counts as shown only in appliance mode, with a view present, when a page1 view exists
     * and is visible.
     */
    protected boolean isSecondPage() {
        if (!EpdUtils.isApplianceMode() || getView() == null) {
            return false; // the GUI is not EPD type or not created yet.
        }
        View view = getView().findViewById(R.id.page1);
        return view != null && view.getVisibility() == View.VISIBLE;
    }

    /**
     * Invalid input shows the first error in a dialog. Valid input moves to page 1 only while the
     * fragment is not released.
     */
    public void onSubmitPage0() {
        String errorMessage = validateFirstPageInput();
        if (errorMessage != null) {
            CloudCallActivityUtils.showUserInputErrorDialog(getActivity(), errorMessage);
        } else if (!mReleased) {
            gotoScreen1();
        }
    }

    /**
     * Runs every check first; a valid form on a released fragment does nothing. Any exception from
     * creating or starting the executor is logged and turned into errorUnexpected.
     */
    public void onSubmitPageFull() {

        String errorMessage = validateAllPageInput();
        if (errorMessage != null) {
            CloudCallActivityUtils.showUserInputErrorDialog(getActivity(), errorMessage);
            return;
        } else if (!mReleased) {

            AddCreditCardExecutor executor = null;
            try {
                executor = new AddCreditCardExecutor(mBnCloudRequestSvcManager);
                executor.execute();
            } catch (Exception e) {
                Log.e(TAG, "Unexpected Error for AddCreditCardExecutor. " + e);
                errorUnexpected();
            }
        }

    }

    //================================================================================
//    Page 0
//================================================================================
    private String validateFirstPageInput() {
        // The checks run in order and the first failure wins: first name, last name, card number
        // length, then expiry. Null means every check passed.
        String errorMessage = CreditCardUtils.getErrorOrNullFirstName(getActivity(), getFirstName());
        if (errorMessage != null) {
            return errorMessage;
        }
        errorMessage = CreditCardUtils.getErrorOrNullLastName(getActivity(), getLastName());
        if (errorMessage != null) {
            return errorMessage;
        }
        errorMessage = CreditCardUtils.getErrorOrNullCreditCardNumberLength(
                getActivity(), getCardNumber());
        if (errorMessage != null) {
            return errorMessage;
        }
        errorMessage = CreditCardUtils.getErrorOrNullDateAlreadyExpired(
                getActivity(), getExpirationMonth(), getExpirationYear());
        if (errorMessage != null) {
            return errorMessage;
        }
        return null;
    }

    private String validateAllPageInput() {
        String errorMessage = validateFirstPageInput();
        if (errorMessage != null) {
            return errorMessage;
        }
        errorMessage = CreditCardUtils.getErrorOrNullAddress1Length(getActivity(), getAddress1());
        if (errorMessage != null) {
            return errorMessage;
        }
        errorMessage = CreditCardUtils.getErrorOrNullCityLength(getActivity(), getCity());
        if (errorMessage != null) {
            return errorMessage;
        }
        errorMessage = CreditCardUtils.getErrorOrNullZipCodeLength(getActivity(), getZipCode());
        if (errorMessage != null) {
            return errorMessage;
        }
        return null;
    }

    /**
     * Both page switches require an existing view with page0, page1, btnNext and btnSubmit, since
     * each lookup is used without a null check.
     */
    protected void gotoScreen0() {
        getView().findViewById(R.id.page0).setVisibility(View.VISIBLE);
        getView().findViewById(R.id.page1).setVisibility(View.GONE);
        getView().findViewById(R.id.btnNext).setVisibility(View.VISIBLE);
        getView().findViewById(R.id.btnSubmit).setVisibility(View.GONE);
        setupBackButton(false);
        fullRefreshScreen();
    }

    /**
     * Mirror of gotoScreen0: it hides page 0 and Next, shows page 1 and Submit, and passes true to
     * the back button hook.
     */
    protected void gotoScreen1() {
        getView().findViewById(R.id.page0).setVisibility(View.GONE);
        getView().findViewById(R.id.page1).setVisibility(View.VISIBLE);
        getView().findViewById(R.id.btnNext).setVisibility(View.GONE);
        getView().findViewById(R.id.btnSubmit).setVisibility(View.VISIBLE);
        setupBackButton(true);
        fullRefreshScreen();
    }

    /**
     * Names and card number are read untrimmed, unlike the address and city fields.
     */
    private String getFirstName() {
        return ((EditText) getView().findViewById(R.id.creditCardFirstName)).getText().toString();
    }

    private String getLastName() {
        return ((EditText) getView().findViewById(R.id.creditCardLastName)).getText().toString();
    }

    private String getCardNumber() {
        return ((EditText) getView().findViewById(R.id.creditCardNumber)).getText().toString();
    }

    /**
     * Example: the third item, at position 2, gives month 3.
     */
    private int getExpirationMonth() {
        return ((Spinner) getView().findViewById(R.id.creditCardMonth))
                .getSelectedItemPosition() + 1;
    }

    /**
     * The selected label is parsed as a decimal integer; a label that is not a number throws
     * NumberFormatException.
     */
    private int getExpirationYear() {
        String selectedYearString = (String) ((Spinner) getView().findViewById(R.id.creditCardYear)).getSelectedItem();
        int selectedYearInt = Integer.parseInt(selectedYearString);
        return selectedYearInt;
    }

    /**
     * Maps the selected type position to its code through OobeUtils.getSpinnerSelection and the
     * master data code list.
     */
    private String getCreditCardTypeCode() {
        return OobeUtils.getSpinnerSelection(
                (Spinner) getView().findViewById(R.id.creditCardType),
                CreditCardUtils.getTypeCodes(ccmdr));
    }

    /**
     * Reads the card fields at request time. The default field is always set to 1.
     */
    private GpbPurchase.PaymentTypeV1.Builder createPaymentTypeCloudBuilder() {
        GpbPurchase.PaymentTypeV1.Builder paymentTypeCloudBuilder =
                GpbPurchase.PaymentTypeV1.newBuilder();

        paymentTypeCloudBuilder.setCardNumber(getCardNumber());
        paymentTypeCloudBuilder.setExpiredMonth(getExpirationMonth());
        paymentTypeCloudBuilder.setExpiredYear(getExpirationYear());
        paymentTypeCloudBuilder.setDefault(1);
        paymentTypeCloudBuilder.setType(getCreditCardTypeCode());
        paymentTypeCloudBuilder.setFirstName(getFirstName());
        paymentTypeCloudBuilder.setLastName(getLastName());

        return paymentTypeCloudBuilder;
    }

    //================================================================================
//    Page 1
//================================================================================
    private void reactToCountryCode(View view, String countryCode) {
        // countryCode must be non-null, since equals is called on it. Example: two calls with "US"
        // change the field only once.
        if (countryCode.equals(privCountryCode)) {
            return;
        }
        privCountryCode = countryCode;
        EditText zipCodeET = (EditText) view.findViewById(R.id.creditCardZipCode);
        final String USA_SPEC = "US";
        if (countryCode.equalsIgnoreCase(USA_SPEC)) {
            zipCodeET.setInputType(
                    InputType.TYPE_CLASS_PHONE);
            zipCodeET.setKeyListener(
                    DigitsKeyListener.getInstance("0123456789-"));
            zipCodeET.setHint(R.string.field_hint_ccba_zip_code_us);
        } else {
            zipCodeET.setInputType(
                    InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS);
            zipCodeET.setHint(R.string.field_hint_ccba_zip_code_ca);
        }
        // The watcher reads privCountryCode on every edit rather than the code at the time it was
        // attached, so it follows later country changes.
        zipCodeET.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence ss, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence ss, int start, int before, int count) {

            }

            // Insert "-" after the fifth character; drop a trailing "-".
            @Override
            public void afterTextChanged(Editable s) {
                // Applies to the US only. With no dash and more than five characters, a dash
                // goes in at index 5, so "123456" becomes "12345-6". The edit re-enters this
                // method, but it now contains "-" and stops.
                if (USA_SPEC.equalsIgnoreCase(privCountryCode)
                        && !s.toString().contains("-") && s.length() > 5) {
                    s.insert(5, "-");
                } else if (s.toString().endsWith("-")) {
                    s.replace(0, s.length(), s.toString().replace("-", ""));
                }
            }
        });
    }

    /**
     * Same shape as createFieldFocusDismissListener; used only by ADDRESS_BAD, with the first
     * address line.
     */
    private ViewFocusDismissListener createAddressFocusDismissListener(View view) {
        ViewFocusDismissListener dismissListener = new ViewFocusDismissListener(view,
                new Runnable() {
                    @Override
                    public void run() {
                    }
                });
        return dismissListener;
    }

    /**
     * Address lines and city are trimmed, so input of only spaces reaches validation as an empty
     * string.
     */
    private String getAddress1() {
        String ad1 = ((EditText) getView().findViewById(R.id.creditCardAddress1)).getText().toString().trim();
        return ad1;
    }

    private String getAddress2() {
        String ad2 = ((EditText) getView().findViewById(R.id.creditCardAddress2)).getText().toString().trim();
        return ad2;
    }

    private String getCity() {
        return ((EditText) getView().findViewById(R.id.creditCardCity)).getText().toString().trim();
    }

    /**
     * Maps the selected position through the US state and province codes, the same list createView
     * put into the spinner.
     */
    private String getStateOrProvinceCode() {
        String spinnerSelectedState = OobeUtils.getSpinnerSelection(
                (Spinner) getView().findViewById(R.id.creditCardState),
                CreditCardUtils.getStateOrProvinceCodesForCountry(ccmdr, "US"));
        return spinnerSelectedState;
    }

    /**
     * Maps the country position to its code from master data. It is called on every country
     * selection, on restore, and when building the address.
     */
    private String getCountryCode() {
        String countryCode = OobeUtils.getSpinnerSelection(
                (Spinner) getView().findViewById(R.id.creditCardCountry),
                CreditCardUtils.getCountryCodes(ccmdr));
        return countryCode;
    }

    /**
     * The zip is returned as typed, including any dash the watcher inserted, and it is not
     * trimmed.
     */
    private String getZipCode() {
        String zipcode = ((EditText) getView().findViewById(R.id.creditCardZipCode)).getText().toString();
        return zipcode;
    }

    /**
     * Builds the address part of the request from the page 1 fields, read at the moment of the
     * call.
     */
    private GpbPurchase.AddressV1.Builder createAddressCloudBuilder() {
        GpbPurchase.AddressV1.Builder addressCloudBuilder =
                GpbPurchase.AddressV1.newBuilder();
        addressCloudBuilder.setAddress1(getAddress1());
        addressCloudBuilder.setAddress2(getAddress2());
        addressCloudBuilder.setCity(getCity());
        addressCloudBuilder.setState(getStateOrProvinceCode());
        addressCloudBuilder.setCountryCode(getCountryCode());
        addressCloudBuilder.setZipCode(getZipCode());
        return addressCloudBuilder;
    }

//    Report Error
    private enum RecoverableError {
        /**
         * Each constant matches one cloud error code string and supplies a local message and the
         * field to focus when its dialog closes. identifyFromCre tries the constants in
         * declaration order.
         */
        NUMBER_BAD {
            @Override
            protected boolean identify(CloudRequestError cre) {
                return "AD1301".equals(cre.getCloudErrorCodeOrNull());
            }

            @Override
            protected String getCustomerMessage(CreditCardAdd fra, CloudRequestError cre) {
                return fra.getString(R.string.error__credit_card_add__ad1301__number_bad);
            }

            @Override
            protected OnDismissListener getDismissListenerOrNull(CreditCardAdd fra) {
                // The field is looked up in the whole activity rather than the fragment view.
                View viewToFocus = fra.getActivity().findViewById(R.id.creditCardNumber);
                return fra.createFieldFocusDismissListener(viewToFocus);
            }
        },
        NUMBER_LENGTH {
            @Override
            protected boolean identify(CloudRequestError cre) {
                return "AD1302".equals(cre.getCloudErrorCodeOrNull());
            }

            @Override
            protected String getCustomerMessage(CreditCardAdd fra, CloudRequestError cre) {
                return fra.getString(R.string.error__credit_card_add__ad1302__number_length);
            }

            @Override
            protected OnDismissListener getDismissListenerOrNull(CreditCardAdd fra) {
                View viewToFocus = fra.getActivity().findViewById(R.id.creditCardNumber);
                return fra.createFieldFocusDismissListener(viewToFocus);
            }
        },
        /**
         * For this code, main_processError shows the server's own customer message when one is
         * present; otherwise it shows this local string.
         */
        ADDRESS_BAD {
            @Override
            protected boolean identify(CloudRequestError cre) {
                return "AD1322".equals(cre.getCloudErrorCodeOrNull());
            }

            @Override
            protected String getCustomerMessage(CreditCardAdd fra, CloudRequestError cre) {
                return fra.getString(R.string.error__credit_card_add__ad1322__address_bad);
            }

            @Override
            protected OnDismissListener getDismissListenerOrNull(CreditCardAdd fra) {
                View viewToFocus = fra.getActivity().findViewById(R.id.creditCardAddress1);
                return fra.createAddressFocusDismissListener(viewToFocus);
            }
        },
        /**
         * The name constants focus their own name field, and the card number constants focus the
         * number field.
         */
        FIRST_NAME_MAX_CHAR_REACHED {
            @Override
            protected boolean identify(CloudRequestError cre) {
                return "AD1313".equals(cre.getCloudErrorCodeOrNull());
            }

            @Override
            protected String getCustomerMessage(CreditCardAdd fra, CloudRequestError cre) {
                return fra.getString(R.string.e_credit_card_add_first_name_input_failure__vendorbn);
            }

            @Override
            protected OnDismissListener getDismissListenerOrNull(CreditCardAdd fra) {
                View viewToFocus = fra.getActivity().findViewById(R.id.creditCardFirstName);
                return fra.createFieldFocusDismissListener(viewToFocus);
            }
        },
        LAST_NAME_MAX_CHAR_REACHED {
            @Override
            protected boolean identify(CloudRequestError cre) {
                return "AD1314".equals(cre.getCloudErrorCodeOrNull());
            }

            @Override
            protected String getCustomerMessage(CreditCardAdd fra, CloudRequestError cre) {
                return fra.getString(R.string.e_credit_card_add_last_name_input_failure__vendorbn);
            }

            @Override
            protected OnDismissListener getDismissListenerOrNull(CreditCardAdd fra) {
                View viewToFocus = fra.getActivity().findViewById(R.id.creditCardLastName);
                return fra.createFieldFocusDismissListener(viewToFocus);
            }
        };

        /**
         * Returns the first constant whose code matches, or null; main_processError sends a null
         * result to errorDuringCloudInteraction.
         */
        public static RecoverableError identifyFromCre(CloudRequestError cre) {
            for (RecoverableError error : values()) {
                if (error.identify(cre)) {
                    return error;
                }
            }
            return null;
        }

        protected abstract boolean identify(CloudRequestError cre);

        protected abstract String getCustomerMessage(CreditCardAdd fra, CloudRequestError cre);

        /**
         * Default is no listener; each of the five constants overrides it.
         */
        protected OnDismissListener getDismissListenerOrNull(CreditCardAdd fra) {
            return null;
        }
    }

// ===========================================================
// CLASS: "local inner class" XxxExecutor for each round of cloud request/response interaction
// ===========================================================

    private class AddCreditCardExecutor
            extends CloudRequestExecutor<GpbPurchase.AddCreditCardResponseV1> {

        /**
         * Created in showBusyDialog and nulled once dismissed.
         */
        private LoadingDialog mBusyDialog;

        /**
         * A new executor is created for each valid submit, using the current service handle.
         */
        public AddCreditCardExecutor(BnCloudRequestSvcManager mgr) {
            super(mgr);
        }

        /**
         * Runs before the request: first the progress hook, then the busy dialog.
         */
        @Override
        protected void main_pre() {
            startProgressing();
            showBusyDialog();
        }

        /**
         * Builds an AddCreditCard request, version "1", with the value 60L and high priority. The
         * form is read at this moment, so edits made while the request is pending are not sent.
         */
        @Override
        protected BnCloudRequest main_createRequest() {
            GpbPurchase.PaymentTypeV1.Builder paymentTypeCloudBuilder =
                    createPaymentTypeCloudBuilder();
            GpbPurchase.AddressV1.Builder addressCloudBuilder =
                    createAddressCloudBuilder();
            GpbPurchase.AddCreditCardRequestV1.Builder requestBuilder =
                    GpbPurchase.AddCreditCardRequestV1.newBuilder();
            requestBuilder.setPaymentType(paymentTypeCloudBuilder);
            requestBuilder.setAddress(addressCloudBuilder);
            GpbPurchase.AddCreditCardRequestV1 request = requestBuilder.build();
            return new BnCloudRequest(BnCloudRequest.Protocol.GPB,
                    "AddCreditCard",
                    "1",
                    request.toByteArray(),
                    60L,
                    BnCloudRequest.Priority.HIGH);
        }

        /**
         * Parses the raw response bytes; a parse exception is thrown to CloudRequestExecutor.
         */
        @Override
        protected GpbPurchase.AddCreditCardResponseV1 binder_parseResponse(byte[] data)
                throws InvalidProtocolBufferException {
            return GpbPurchase.AddCreditCardResponseV1.parseFrom(data);
        }

        @Override
        protected void main_processResponse(GpbPurchase.AddCreditCardResponseV1 response) {
            // Success releases the service first, so further submits are blocked and
            // onSaveInstanceState stores only the released flags.
            CreditCardAdd.this.release();
            // Reset so that a recreation before the dialog is dismissed shows the success dialog
            // again in onCreate.
            mSuccessDialogDone = false;

            // No dialog while the activity is finishing, and doneSuccess is then not called from
            // this path.
            if (CreditCardAdd.this.getActivity().isFinishing()) {
                return;
            }

            // doneSuccess runs only when the user dismisses this dialog, after the flag is set to
            // true.
            CloudCallActivityUtils.showEmptyMessageIconlessDialog(
                    CreditCardAdd.this.getActivity(), R.string.credit_card_add_successful, new OnDismissListener() {
                        @Override
                        public void onDismiss(DialogInterface dialog) {
                            mSuccessDialogDone = true;
                            doneSuccess();
                        }
                    });
        }

        /**
         * Known codes show an error dialog and leave the form open for correction; every other
         * error is passed to the subclass.
         */
        @Override
        protected void main_processError(CloudRequestError cre) {

            RecoverableError recoverableError = RecoverableError.identifyFromCre(cre);

            if (recoverableError != null) {
                final CreditCardAdd myFrame = CreditCardAdd.this;
                // For AD1322 with a server-provided message, that message is shown instead of the
                // local string.
                if (RecoverableError.ADDRESS_BAD.identify(cre)
                        && cre.hasCustomerMessage()) {
                    CloudCallActivityUtils
                            .showErrorDialog(CreditCardAdd.this.getActivity(),
                                    null,
                                    cre.getCustomerMessage(),
                                    cre.getCloudErrorCodeOrNull(),
                                    recoverableError.getDismissListenerOrNull(myFrame));
                } else {
                    CloudCallActivityUtils
                            .showErrorDialog(CreditCardAdd.this.getActivity(),
                                    null,
                                    recoverableError.getCustomerMessage(myFrame, cre),
                                    cre.getCloudErrorCodeOrNull(),
                                    recoverableError.getDismissListenerOrNull(myFrame));
                }
            } else {
                CreditCardAdd.this.errorDuringCloudInteraction(cre);
            }
        }

        @Override
        protected void main_post() {
            // Stops the progress hook and then removes the busy dialog.
            CreditCardAdd.this.stopProgress();

            dismissBusyDialog();
        }

        private void showBusyDialog() {
            mBusyDialog = CloudCallActivityUtils.createBusyDialog(CreditCardAdd.this.getActivity());
            mBusyDialog.show();
        }

        /**
         * Does nothing when no dialog exists or it is already hidden; otherwise it dismisses it
         * through AndroidUtils and drops the reference.
         */
        private void dismissBusyDialog() {
            if (mBusyDialog != null && mBusyDialog.isShowing()) {
                AndroidUtils.dismissDialog(mBusyDialog);
                mBusyDialog = null;
            }
        }
    }

}
