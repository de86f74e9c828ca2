/*
 * Shows the account payment screen as four tappable areas (gift card, credit card, purchase
 * passcode, redeem access code), keyed 1 to 4, each of which opens its own fragment. onCreateView
 * inflates the layout, fills sectionViews and loads the current profile. onActivityCreated then
 * checks whether a details pane is visible, and that choice sets both where the title goes and
 * which container a section opens into. A click passes through onSectionClicked to openSection,
 * which debounces, checks the profile and pushes the section fragment onto the back stack.
 * onResume refreshes the purchase areas and the passcode label each time the screen returns.
 */
package com.lorvoro.lib.settings;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import app.model.ProfileHelper;

import com.bn.nook.util.DeviceUtils;
import com.lorvoro.app.oobe.OobeStepFragment;
import com.lorvoro.app.oobe.SRedeemAccessCodeManage;
import com.lorvoro.app.oobe.WaitingDialogFactory;
import com.lorvoro.app.profiles.PasscodeFragment;
import com.lorvoro.view.SubActionBar;

import ui.FontLoader;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import passcode.PasscodePrefs;

import com.lorvoro.app.lib.R;

public class AccountPaymentFragment extends Fragment {

    /**
     * Read in onCreateView; a null state or a profile id of 0 blocks every section in openSection.
     */
    ProfileHelper.AccountState accountState;
    /**
     * Section number (1 to 4) mapped to its clickable area; emptied in onDestroyView so no views
     * are held after the layout goes.
     */
    HashMap sectionViews = new HashMap();
    /**
     * Time in milliseconds of the last accepted click, used by the 500 ms debounce in openSection.
     */
    private long lastClickTime;
    /**
     * True when a visible details_container sits beside this fragment; set in onActivityCreated
     * and false until then.
     */
    private boolean hasDetailsPane = false;
    private View rootView;

    public AccountPaymentFragment() {
        lastClickTime = 0L;
    }

    /**
     * Maps a section number to a new fragment: 1 gives WaitingDialogFactory, 2 OobeStepFragment, 3
     * PasscodeFragment, 4 SRedeemAccessCodeManage. Any other number, such as 7, leaves fragment
     * null and falls back to OobeStepFragment, so a fragment is always returned.
     */
    public static Fragment createSectionFragment(int section, ProfileHelper.AccountState accountState) {
        Fragment fragment = null;
        switch(section) {
            case 1:
                fragment = new WaitingDialogFactory();
                break;

            case 2:
                fragment = new OobeStepFragment();
                break;

            case 3:
                fragment = new PasscodeFragment();
                break;

            case 4:
                fragment = new SRedeemAccessCodeManage();
                break;
        }
        if(fragment == null)
            fragment = new OobeStepFragment();
        return fragment;
    }

    /**
     * The section number is the key of the map entry captured by the click listener.
     */
    private void onSectionClicked(Map.Entry entry, View view) {
        openSection(((Integer)entry.getKey()).intValue());
    }

    protected void openSection(int section) {
        long currentTime = System.currentTimeMillis();
        // With a click accepted at 1000 ms, a tap at 1300 ms (300 < 500) is dropped and one at
        // 1600 ms goes through. The time is stored before the profile checks, so a click refused
        // below still starts a new window.
        if(currentTime - lastClickTime < 500L)
            return;
        lastClickTime = currentTime;
        if(accountState == null || accountState.getProfileId() == 0L) {
            return;
        } else {
            // restricted profiles cannot open any of the payment sections
            if(accountState.isRestricted() && (section == 2 || section == 1 || section == 3 || section == 4))
                return;
            Fragment sectionFragment = createSectionFragment(section, accountState);
            FragmentTransaction trans = getParentFragmentManager().beginTransaction();
            // Two-pane layouts show the section beside the list in details_container, while
            // single-pane layouts replace the whole fragment_container. The simple class name
            // serves as both tag and back-stack name, so back pops the section and shows this list
            // again.
            trans.replace(hasDetailsPane ? R.id.details_container : R.id.fragment_container, sectionFragment, sectionFragment.getClass().getSimpleName());
            trans.addToBackStack(sectionFragment.getClass().getSimpleName());
            trans.commit();
            return;
        }
    }

    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The details container is looked up through the parent of this fragment's view, so it
        // must sit in the same layout; it counts only if it exists and is VISIBLE.
        View parent = (View)getView().getParent();
        View detailsContainer = parent.findViewById(R.id.details_container);
        hasDetailsPane = detailsContainer != null && detailsContainer.getVisibility() == View.VISIBLE;
        SubActionBar mSubActionBar = (SubActionBar)getView().findViewById(R.id.sub_actionbar);
        // In single pane the title goes on the activity's action bar and the sub action bar is
        // hidden; in two pane the sub action bar carries the title instead.
        if(!hasDetailsPane) 
        {
            FontLoader.setActionBarTitle((AppCompatActivity)getActivity(), getString(R.string.payment));
            mSubActionBar.setVisibility(View.GONE);
        } 
        else 
        {
            mSubActionBar.setVisibility(View.VISIBLE);
            mSubActionBar.setSubActionBarTitle(getString(R.string.payment));
        }
    }

    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.account_payment_fragment, container, false);
        sectionViews.put(Integer.valueOf(1), rootView.findViewById(R.id.gift_card_area));
        sectionViews.put(Integer.valueOf(2), rootView.findViewById(R.id.credit_card_area));
        sectionViews.put(Integer.valueOf(3), rootView.findViewById(R.id.purchase_passcode_area));
        sectionViews.put(Integer.valueOf(4), rootView.findViewById(R.id.redeem_access_code_area));
        // The profile is reloaded each time the view is created, so a profile switch is picked up
        // when the screen is rebuilt.
        accountState = ProfileHelper.getCurrentProfile(requireActivity().getContentResolver());
        // Each listener captures its own entry, so the section opened is the one whose area was
        // tapped.
        for(Map.Entry entry : (Set<Map.Entry>) sectionViews.entrySet())
            ((View)entry.getValue()).setOnClickListener(view -> onSectionClicked(entry, view));

        return rootView;
    }

    public void onDestroyView() {
        super.onDestroyView();
        sectionViews.clear();
        rootView = null;
    }

    public void onResume() {
        super.onResume();
        // The credit card, gift card and redeem areas are hidden when purchasing is disabled or
        // done through the web; the purchase passcode area stays visible in both cases.
        if(DeviceUtils.purchaseDisabled() || DeviceUtils.isPurchaseEnableViaWeb()) {
            rootView.findViewById(R.id.credit_card_area).setVisibility(View.GONE);
            rootView.findViewById(R.id.gift_card_area).setVisibility(View.GONE);
            rootView.findViewById(R.id.redeem_access_code_area).setVisibility(View.GONE);
        } else {
            rootView.findViewById(R.id.credit_card_area).setVisibility(View.VISIBLE);
            rootView.findViewById(R.id.gift_card_area).setVisibility(View.VISIBLE);
            rootView.findViewById(R.id.redeem_access_code_area).setVisibility(View.VISIBLE);
        }
        TextView detailsView = rootView.findViewById(R.id.purchase_passcode_value);
        // The label is read from the stored passcode setting on every resume, so a change made in
        // PasscodeFragment shows on return.
        detailsView.setText(PasscodePrefs.isEnabled() ? R.string.purchase_passcode_on : R.string.purchase_passcode_off);
    }

}
