/*
 * Drives the out-of-box setup step for adding a payment card on top of the CreditCardAdd flow,
 * adapting its screens and outcomes to two display modes chosen by EpdUtils.isApplianceMode(). In
 * appliance mode the skip warning and the almost-done notice are pushed as inline fragments into
 * fragment_container, hiding this fragment and relying on the back stack to return to it;
 * otherwise the skip warning is a floating dialog and the action bar is hidden. Success, user
 * cancel, choosing not to add a card, and dismissing the generic error dialog all end by reporting
 * the step handled to OobeApplication. The window-focus refresh listener is shared state: onPause
 * removes it, onResume restores it, and the progress methods swap it through OobeUtils.
 */
package com.lorvoro.app.oobe.o;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.AppCompatDialogFragment;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.lorvoro.app.lib.R;
import com.lorvoro.app.oobe.CreditCardAdd;
import com.lorvoro.app.oobe.OobeApplication;
import com.lorvoro.app.oobe.OobeUtils;
import com.lorvoro.cloudcall.CloudCallActivityUtils;
import com.lorvoro.cloudcall.CloudRequestError;
import com.lorvoro.lib.epdcommon.EpdDelaySettings;
import com.lorvoro.lib.epdcommon.EpdUtils;
import com.lorvoro.styleutils.NookStyle;
import com.lorvoro.util.AndroidUtils;
import com.lorvoro.app.AlertDialog;
import com.lorvoro.viewutils.ViewUtils;

public class OCreditCardAdd extends CreditCardAdd {
  /**
   * Holds the simple name of CreditCardAdd, not of this subclass; AlmostDoneFragment looks this
   * fragment up by this tag to reach notifyUserCanceled.
   */
  public static final String TAG = CreditCardAdd.class.getSimpleName();
    /**
     * Null whenever no focus listener is registered; each OobeUtils hide/show call returns the
     * listener to keep from then on.
     */
    private EpdUtils.EpdOnWindowFocusChangeListener mWindowFocusListener;
    /**
     * Set only by onPause so onResume re-adds the listener after a pause, not on the first resume.
     */
    private boolean removedWindowFocusListenerByPause = false;

    ActionBar mActionBar;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Orientation is locked before any layout so the setup screen never appears rotated.
        if (OobeApplication.isOobePortraitModeOnly(getActivity())) {
            AndroidUtils.setRequestedOrientation(getActivity(),
                    ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
        }

        NookStyle.applyCenterActionBar((AppCompatActivity) getActivity());

        mActionBar = ((AppCompatActivity) getActivity()).getSupportActionBar();
        setHasOptionsMenu(true);
        // Appliance mode keeps the action bar but strips its logo and title; other modes hide the
        // bar entirely, although the options menu is still requested.
        if (EpdUtils.isApplianceMode()) {
            setupEpdActionBar();
        } else if (mActionBar != null) {
            mActionBar.hide();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Re-add the window focus listener that was removed in onPause.
        if (EpdUtils.isApplianceMode() &&
                removedWindowFocusListenerByPause && (mWindowFocusListener == null)) {
            mWindowFocusListener = EpdUtils.addWindowOnFocusFullRefresh(getActivity());
            removedWindowFocusListenerByPause = false;
        }
    }

    @Override
    public void onPause() {
        // Remove window on focus change listener for stopping refresh when app
        // go to background.
        if (EpdUtils.isApplianceMode()) {
            // Removal happens before super.onPause so the activity is still in its foreground
            // state when the listener is detached.
            EpdUtils.removeWindowOnFocusFullRefresh(getActivity(), mWindowFocusListener);
            mWindowFocusListener = null;
            removedWindowFocusListenerByPause = true;
        }
        super.onPause();
    }

    /**
     * Not an override; called from the home item and presumably by the hosting activity. Outside
     * appliance mode it does nothing.
     */
    public void onBackPressed() {
        if (EpdUtils.isApplianceMode()) {
            // On the second page, back returns to the first page instead of leaving the step.
            if (isSecondPage()) {
                gotoScreen0();
            } else {
                Fragment skipDialog = getFragmentManager()
                        .findFragmentByTag(SkipCreditCardDialogFragment.TAG);
                Fragment almostDoneDialog = getFragmentManager()
                        .findFragmentByTag(AlmostDoneFragment.TAG);

                // Only pops when one of the inline fragments is present, so back on the first page
                // with no overlay does nothing here.
                if ((skipDialog != null) || (almostDoneDialog != null)) {
                    getFragmentManager().popBackStack();
                }
            }
        }
    }

    @Override
    protected void setupBackButton(boolean enable) {
        ActionBar actionBarV7 = ((AppCompatActivity) getActivity()).getSupportActionBar();
        if (actionBarV7 != null) {
            actionBarV7.setDisplayHomeAsUpEnabled(enable);
            actionBarV7.setDisplayShowHomeEnabled(enable);
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // The menu holding skip_cc_add is inflated only in appliance mode with an action bar;
        // super still receives the activity's inflater, not the one passed in.
        if (mActionBar != null && EpdUtils.isApplianceMode()) {
            getActivity().getMenuInflater().inflate(R.menu.credit_card_add_menu, menu);
        }

        super.onCreateOptionsMenu(menu, getActivity().getMenuInflater());
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        if (EpdUtils.isApplianceMode()) {
            MenuItem menuItem = menu.findItem(R.id.skip_cc_add);
            if (menuItem != null) {
                // Replaces the item's plain rendering with a custom skip button; clicks on a
                // custom action view are not routed to onOptionsItemSelected, so the button needs
                // its own listener doing the same cancel.
                menuItem.setActionView(R.layout.credit_card_skip_button);
                TextView skipButton = (TextView) menuItem.getActionView().findViewById(R.id.skip_button);
                if (skipButton != null) {
                    skipButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            notifyUserCanceled();
                        }
                    });
                }
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // The action bar up button behaves like back, e.g. returning from page two to page zero.
        if (id == android.R.id.home) {
            onBackPressed();
            return true;
        } else if (id == R.id.skip_cc_add) {
            notifyUserCanceled();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void refreshSpinnerIfNeeded() {
        View view = getView();
        // getView() is null before the view is created or after it is destroyed, in which case no
        // refresh is scheduled.
        if (view != null) {
            EpdUtils.fullRefresh(view, true, EpdDelaySettings.getCreditCardSpinnerRefreshDelay());
        }
    }

    private void setupEpdActionBar() {
        ImageView toolbarImage =
                (ImageView) getActivity().findViewById(R.id.toolbar_logo);
        // The title is hidden only when the logo view exists; the title lookup is not checked for
        // null.
        if (toolbarImage != null) {
            toolbarImage.setVisibility(View.GONE);
            TextView title =
                    (TextView) getActivity().findViewById(R.id.toolbar_title);
            title.setVisibility(View.GONE);
        }

    }

    @Override
    protected void showAlmostDoneDialog() {
        // Outside appliance mode no almost-done screen is shown at all.
        if (EpdUtils.isApplianceMode()) {
            AlmostDoneFragment fragment = AlmostDoneFragment.newInstance();
            FragmentTransaction fragTransaction = getFragmentManager().beginTransaction();
            // Hiding this fragment and adding to the back stack lets a later popBackStack reveal
            // it again unchanged.
            fragTransaction.hide(OCreditCardAdd.this);
            fragTransaction.add(R.id.fragment_container, fragment, AlmostDoneFragment.TAG);
            fragTransaction.addToBackStack(null);
            // Allowing state loss lets the transaction commit even if called after the activity
            // has saved its state, at the price of it being lost on recreation.
            fragTransaction.commitAllowingStateLoss();
        }
    }

    @Override
    protected View createViewImpl0() {
        // Inflated without a parent, so layout params from the root element are not applied here.
        View root = View.inflate(getActivity(), R.layout.o_credit_card_add0, null /*root*/);
        TextView title = (TextView) root.findViewById(R.id.title);
        if (title != null) {
            title.setText(R.string.title_credit_card_add_default_oobe);
        }
        TextView title2 = (TextView) root.findViewById(R.id.title2);
        if (title2 != null) {
            title2.setText(R.string.title2_credit_card_add_default_oobe);
        }

        // The skip button opens the warning rather than skipping at once, giving the user a chance
        // to go back to adding a card.
        View lButtonNo = root.findViewById(R.id.btnSkip);
        if (lButtonNo != null) {
            lButtonNo.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showSkipDialog();
                }
            });
        }
        return root;
    }

    @Override
    protected void doneSuccess() {
        // Success and user cancel lead to the same report, so the setup flow moves on either way.
        OobeApplication.getInstance().reportCreditCardHasBeenHandled(getActivity());
    }

    @Override
    protected void doneCanceledByUser() {
        OobeApplication.getInstance().reportCreditCardHasBeenHandled(getActivity());
    }

    /*
     * Automatic (expected, unrecoverable) error handling
     */
    @Override
    protected void errorFailedToAcquireCloudHandle() {
        // With no CloudRequestError to show, the generic failure message is used.
        doneFatalError(null);
    }

    @Override
    protected void errorDuringCloudInteraction(CloudRequestError result) {
        doneFatalError(result);
    }

    @Override
    protected void errorUnexpected() {
        doneFatalError(null);
    }

    @Override
    protected void startProgressing() {
        // Hide the interactive screen while the request is in progress.
        mWindowFocusListener = OobeUtils.hideInteractScreenInOobe(getActivity(), 
                getString(R.string.title_credit_card_A), mWindowFocusListener);
    }

    @Override
    protected void stopProgress() {
        mWindowFocusListener = OobeUtils.showInteractScreenInOobe(getActivity(), mWindowFocusListener);
    }

    private void doneFatalError(CloudRequestError result) {
        // Only the generic dialog carries mDialogDismissListener, so only it reports the step
        // handled on dismiss; the detailed error dialog has no listener and leaves the user on
        // this step.
        if (result == null) {
            CloudCallActivityUtils.showGenericErrorDialog(
                    this.getActivity(), getString(R.string.e_credit_card_add_generic_failure__vendorbn), mDialogDismissListener);
        } else {
            CloudCallActivityUtils.showErrorDialog(this.getActivity(),
                    getString(R.string.title_e_generic),
                    result.getCustomerMessage(), result.getCloudErrorCodeOrNull(), null /*clickListener*/);
        }

        // Progress ends after the dialog is requested so the interactive screen is restored
        // beneath it.
        this.stopProgress();
    }
    /**
     * Reports the credit card step as handled once the generic error dialog is dismissed.
     */
    private DialogInterface.OnDismissListener mDialogDismissListener =
            new DialogInterface.OnDismissListener() {
        @Override
        public void onDismiss(DialogInterface dialog) {
            OobeApplication.getInstance().reportCreditCardHasBeenHandled(getActivity());
        }
    };

    public void showSkipDialog() {
        DialogFragment dialog = SkipCreditCardDialogFragment.newInstance();
        // In appliance mode the warning becomes an inline screen; elsewhere it is a floating
        // dialog under the same tag so onBackPressed can find either form.
        if (EpdUtils.isApplianceMode()) {
            FragmentTransaction fragTransaction = getFragmentManager().beginTransaction();
            fragTransaction.hide(OCreditCardAdd.this);
            fragTransaction.add(R.id.fragment_container, dialog,
                    SkipCreditCardDialogFragment.TAG);
            fragTransaction.addToBackStack(null);
            fragTransaction.commitAllowingStateLoss();
            // A full refresh follows the swap so the screen shows the new fragment cleanly.
            fullRefreshScreen();
        } else {
            dialog.show(getFragmentManager(), SkipCreditCardDialogFragment.TAG);
        }
    }

    /**
     * Serves both forms of the skip warning: onCreateDialog builds the floating dialog,
     * onCreateView builds the inline page.
     */
    public static class SkipCreditCardDialogFragment extends AppCompatDialogFragment {
        public static final String TAG = SkipCreditCardDialogFragment.class.getSimpleName();

        public static SkipCreditCardDialogFragment newInstance() {
            return new SkipCreditCardDialogFragment();
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            // Choosing not to add a card ends the step; the positive button has no listener and
            // only closes the dialog so the user can continue adding a card.
            builder.setNegativeButton(R.string.btnDontAddCreditCard, (dialog, which) ->
                            OobeApplication.getInstance()
                                    .reportCreditCardHasBeenHandled(getActivity()));
            builder.setPositiveButton(R.string.btnAddCreditCard, null);
            builder.setTitle(R.string.credit_card_skip_warning_title);
            builder.setMessage(R.string.credit_card_skip_warning_message__vendorbn);
            final android.app.AlertDialog dialog = builder.create();
            dialog.setCanceledOnTouchOutside(true);
            // Button colours are set on show because AlertDialog buttons are not available until
            // the dialog has been shown.
            dialog.setOnShowListener(d -> {
                dialog.getButton(DialogInterface.BUTTON_NEGATIVE)
                        .setTextColor(getResources().getColor(R.color.nook_v5_secondary_color));
                dialog.getButton(DialogInterface.BUTTON_POSITIVE)
                        .setTextColor(getResources().getColor(R.color.nook_v5_secondary_color));
            });

            ViewUtils.showDialogHideSystemBarIfActivityDoes(getActivity(), dialog);

            return dialog;
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container,
                                 Bundle savedInstanceState) {
            // When added into a container, getShowsDialog is false and the inline layout below is
            // built instead of the dialog content.
            if (getShowsDialog()) {
                return super.onCreateView(inflater, container, savedInstanceState);
            }

            View root = getActivity().getLayoutInflater()
                    .inflate(R.layout.credit_card_skip_fragment, container, false /*attachToRoot*/);
            TextView title = (TextView) root.findViewById(R.id.title);
            title.setText(R.string.credit_card_skip_warning_title);
            TextView message = (TextView) root.findViewById(R.id.message);
            message.setText(R.string.credit_card_skip_warning_message__vendorbn);
            final View nextButton = root.findViewById(R.id.btnNext);
            nextButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Popping the back stack undoes the transaction from showSkipDialog, removing
                    // this page and showing the card screen again.
                    getActivity().getSupportFragmentManager().popBackStack();
                }
            });

            return root;
        }

        @Override
        public void onResume() {
            super.onResume();

            if (getActivity() instanceof AppCompatActivity) {
                ActionBar actionBarV7 = ((AppCompatActivity) getActivity()).getSupportActionBar();
                if (actionBarV7 != null) {
                    // Zero clears every display option, leaving the action bar with no title, home
                    // or up indicator while this page is shown.
                    actionBarV7.setDisplayOptions(0);
                }
            }
        }
    }

    /**
     * Reuses the skip warning layout but fills it with almost-done text and reveals the note view
     * that the skip page leaves unset.
     */
    public static class AlmostDoneFragment extends AppCompatDialogFragment {
        public static final String TAG = AlmostDoneFragment.class.getSimpleName();

        public static AlmostDoneFragment newInstance() {
            return new AlmostDoneFragment();
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container,
                                 Bundle savedInstanceState) {
            View root = getActivity().getLayoutInflater()
                    .inflate(R.layout.credit_card_skip_fragment, container, false /*attachToRoot*/);
            TextView title = (TextView) root.findViewById(R.id.title);
            title.setText(R.string.credit_card_almost_done_title);
            TextView message = (TextView) root.findViewById(R.id.message);
            message.setText(R.string.title2_credit_card_add_default_oobe);
            TextView note = (TextView) root.findViewById(R.id.note);
            note.setText(R.string.credit_card_almost_done__vendorbn);
            note.setVisibility(View.VISIBLE);
            final View nextButton = root.findViewById(R.id.btnNext);
            nextButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Next pops the transaction from showAlmostDoneDialog, returning to the card
                    // screen.
                    getActivity().getSupportFragmentManager().popBackStack();
                }
            });
            // Requests its own menu so the skip item stays available while the card fragment is
            // hidden.
            setHasOptionsMenu(true);
            NookStyle.applyCenterActionBar((AppCompatActivity) getActivity());

            return root;
        }

        @Override
        public void onResume() {
            super.onResume();

            if (getActivity() instanceof AppCompatActivity) {
                ActionBar actionBarV7 = ((AppCompatActivity) getActivity()).getSupportActionBar();
                if (actionBarV7 != null) {
                    actionBarV7.setDisplayOptions(0);
                }
            }
        }

        @Override
        public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
            getActivity().getMenuInflater().inflate(R.menu.credit_card_add_menu, menu);
            super.onCreateOptionsMenu(menu, getActivity().getMenuInflater());
        }

        @Override
        public void onPrepareOptionsMenu(Menu menu) {
            super.onPrepareOptionsMenu(menu);
            if (EpdUtils.isApplianceMode()) {
                MenuItem menuItem = menu.findItem(R.id.skip_cc_add);
                if (menuItem != null) {
                    menuItem.setActionView(R.layout.credit_card_skip_button);
                    TextView skipButton = (TextView) menuItem.getActionView().findViewById(R.id.skip_button);
                    if (skipButton != null) {
                        skipButton.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                // Assumes the card fragment is registered under
                                // OCreditCardAdd.TAG; the cast and the call depend on that lookup
                                // finding it.
                                OCreditCardAdd creditCardFragment = (OCreditCardAdd) getActivity()
                                        .getSupportFragmentManager()
                                        .findFragmentByTag(OCreditCardAdd.TAG);
                                creditCardFragment.notifyUserCanceled();
                            }
                        });
                    }
                }
            }
        }

        @Override
        public boolean onOptionsItemSelected(MenuItem item) {
            int id = item.getItemId();
            if (id == android.R.id.home) {
                // Up is consumed with no action, so it cannot leave the almost-done page; only
                // Next or skip do.
                return true;
            } else if (id == R.id.skip_cc_add) {
                // Same cancel path as the action-view button above, for the case where the item is
                // shown without the custom view.
                OCreditCardAdd creditCardFragment = (OCreditCardAdd) getActivity()
                        .getSupportFragmentManager()
                        .findFragmentByTag(OCreditCardAdd.TAG);
                creditCardFragment.notifyUserCanceled();
                return true;
            }

            return super.onOptionsItemSelected(item);
        }
    }
}
