/*
 * Shows the outcome of a cancel or a plan change as one message with the stored credit count. The
 * arguments' destination picks which message is shown, and Done leaves through the activity's back
 * handling.
 */
package com.lorvoro.lib.settings;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

import com.lorvoro.app.lib.R;

import credits.CreditSubscription;
import credits.CreditSubscriptionStore;

/**
 * What became of the audiobook credit subscription after a cancel or a change of plan, as stored
 * on the device; done goes back to the subscription screen.
 */
public class AudiobookResultsFragment extends Fragment {

    public interface ResultsListener extends AudiobookSettingsFragment.OnFragmentInteractionListener {
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.audiobook_results_fragment, container, false);
        CreditSubscription subscription = CreditSubscriptionStore.load(inflater.getContext());
        Bundle args = getArguments();
        // Only the exact cancel_subscription_result destination picks the cancelled text; missing
        // arguments, or any other destination such as change_subscription, show the changed text.
        boolean cancelled = args != null && "cancel_subscription_result".equals(args.getString("destination"));
        ((TextView) view.findViewById(R.id.result_message)).setText(getString(
                cancelled ? R.string.audiobook_subscription_cancelled : R.string.audiobook_subscription_changed,
                subscription.getCreditCount()));
        // Leaves through back handling instead of naming a destination for the host.
        view.findViewById(R.id.done_button).setOnClickListener(v -> requireActivity().onBackPressed());
        return view;
    }
}
