package com.lorvoro.app.oobe;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.provider.Settings;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.lorvoro.app.lib.R;
import com.lorvoro.app.profiles.ProfileV5Utils;
import com.lorvoro.cloudcall.CloudCallActivityUtils;
import com.lorvoro.cloudcall.CloudRequestError;
import com.lorvoro.styleutils.NookStyle;
import com.lorvoro.view.SubActionBar;

/**
 * Shim for the credit card fragment. Reuses the regular settings credit card
 * fragment and chains onto it; the first screen's view gets replaced.
 */

public class SCreditCardAdd extends CreditCardAdd {

  /**
   * Used only for the generic-error dialog: dismissing it pops this fragment off the back stack.
   */
  private DialogInterface.OnDismissListener mDialogDismissListener =
      di -> getFragmentManager().popBackStack();

  /**
   * On the second page, back returns to screen 0 instead of leaving; the cancel notice is sent
   * only if the flow is still in its initial state.
   */
  public void onBackPressed() {
    if (isSecondPage()) {
      gotoScreen0();
    } else {
      getActivity().onBackPressed();
      if (isStateInit()) {
        notifyUserCanceled();
      }
    }
  }

  @Override
  public void onActivityCreated(Bundle savedInstanceState) {
    super.onActivityCreated(savedInstanceState);
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    switch (item.getItemId()) {
      case android.R.id.home:
        onBackPressed();
        return true;
    }
    return super.onOptionsItemSelected(item);
  }

  @Override
  protected View createViewImpl0() {
    View newView = View.inflate(getActivity(), R.layout.s_credit_card_add0, null);

    // find stuff on that
    TextView title = (TextView) newView.findViewById(R.id.title);
    if (title != null) {
      title.setText(R.string.title_credit_card_add_default_oobe);
    }
    TextView title2 = (TextView) newView.findViewById(R.id.title2);
    if (title2 != null) {
      title2.setText(R.string.title2_credit_card_add_default_oobe);
    }

    // In dual pane the title and back button go on the SubActionBar; otherwise the
    // activity's action bar gets the title and the SubActionBar is hidden.
    if (getView() != null) {
      boolean dualPane = ProfileV5Utils.isDualPane(getView());
      SubActionBar aab = (SubActionBar) (newView.findViewById(R.id.sub_actionbar));

      if (!dualPane) {
        NookStyle.setTitle((AppCompatActivity) getActivity(),
            getString(R.string.title_credit_card_add_default_settings));
        aab.setVisibility(View.GONE);
      } else {
        aab.setSubActionBarTitle(getString(R.string.title_credit_card_add_default_settings));
        aab.setBackButtonAction(new View.OnClickListener() {
          @Override
          public void onClick(View v) {
            if (isSecondPage()) {
              gotoScreen0();
            } else {
              getActivity().onBackPressed();
            }
          }
        });
      }
    }
    return newView;
  }

  @Override
  protected void doneSuccess() {
    // As its own activity the screen simply finishes; embedded, it pops itself off the host's back
    // stack.
    if (getActivity() instanceof SCreditCardAddActivity) {
      getActivity().finish();
    } else {
      OobeUtils.popBackStackHideKeyboard(this);
    }
  }

  @Override
  protected void doneCanceledByUser() {
    OobeUtils.finishHideKeyboard(getActivity());
  }

  /**
   * Not shown in this flow.
   */
  @Override
  protected void showAlmostDoneDialog() {
  }

  @Override
  protected void errorFailedToAcquireCloudHandle() {
    doneFatalError(null);
  }

  @Override
  protected void errorDuringCloudInteraction(CloudRequestError e) {
    // Transport problems send the user to Wi-Fi settings instead of failing; the return is handled
    // in onActivityResult.
    if (e.isPossiblyRecoverableTransportProblem()) {
      // This literal must stay equal to REQ_CODE_WIFI_SETTINGS, or the retry in onActivityResult
      // never fires.
      startActivityForResult(new Intent(Settings.ACTION_WIFI_SETTINGS), 50);
    } else {
      doneFatalError(e);
    }
  }
  
  @Override
  protected void errorUnexpected() {
    doneFatalError(null);
  }

  private static final int REQ_CODE_WIFI_SETTINGS = 50;
  
  @Override
  public void onActivityResult(int req, int result, Intent intent) {
    super.onActivityResult(req, result, intent);
    if (req == REQ_CODE_WIFI_SETTINGS) {
      // Runs on any return from Wi-Fi settings, whatever the result code.
      possiblyResolvedNetworkConnectivityProblem();
    }
  }
  
  private void doneFatalError (CloudRequestError e) {
    // A null error means no cloud response exists, so a generic message is shown and its dismissal
    // pops this fragment; cloud errors show their own message and leave the fragment in place.
    if (e == null) {
      // This happens when we fail to get a cloud handle, or there are other
      // annomalies that infrequently happen, probably worthy of "GENERIC".
      CloudCallActivityUtils.showGenericErrorDialog(getActivity(),
          getString(R.string.e_credit_card_add_generic_failure__vendorbn),
          mDialogDismissListener );
    } else {
      CloudCallActivityUtils.showErrorDialog(getActivity(),
          getString(R.string.title_e_generic),
          e.getCustomerMessage(),
          e.getCloudErrorCodeOrNull(),
          null);  // onDismissListener
    }
    // Progress stops only after the dialog is requested, whichever path was taken.
    stopProgress();
  }

  @Override
  protected void setupProtoViewIfNecessary() {
    // NOP. We do not use the proto view.
  }

  @Override
  protected void cleanProtoViewIfNecessary() {
    // NOP. We do not use the proto view.
  }

}
