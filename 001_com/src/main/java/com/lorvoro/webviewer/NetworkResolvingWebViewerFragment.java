/*
 * Turns WebView load failures into a recovery path. A connect error or a timeout opens the system
 * Wi-Fi settings, and after returning, a 5 s delay passes before subclasses are told to retry. Any
 * other error goes to errorUnexpected. Each path does nothing once the activity is gone or
 * finishing.
 */
package com.lorvoro.webviewer;

import android.content.Intent;
import android.os.Handler;
import android.provider.Settings;

import com.bn.nook.cloud.iface.Log;

public abstract class NetworkResolvingWebViewerFragment extends WebViewerFragment {

  /**
   * This request code links the settings launch to its result.
   */
  private static final int ERR_NETWORK = 100;

  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data) {
    // Any result code counts, since coming back from the settings screen is the signal itself.
    if (requestCode == (ERR_NETWORK)) {
      possiblyResolvedNetworkConnectivityProblem();
    }
  }

  @Override
  protected void onLoadFailed(int errorCode, String description, String failingUrl) {
    if (getActivity() == null || getActivity().isFinishing()) {
      return;
    }
    // -6 : WebViewClient.ERROR_CONNECT
    if (errorCode == -6) {
      errorNetwork();
    } else {
      errorUnexpected();
    }
  }

  @Override
  protected void onLoadTimedout() {
    if (getActivity() == null || getActivity().isFinishing()) {
      return;
    }
    errorNetwork();
  }

  /** page can perform activity to resolve network problem*/
  private void errorNetwork() {
    notifyAttemptingToResolveNetworkProblem();
    startActivityForResult(new Intent(Settings.ACTION_WIFI_SETTINGS), ERR_NETWORK);
  }


  /**
   * A simple, heuristic way to allow time for wifi to be configured, then retry.
   */
  private void possiblyResolvedNetworkConnectivityProblem() {
    Log.v(TAG, "possiblyResolvedNetworkConnectivityProblem() invoked");
    // The no-argument Handler binds to the looper of the calling thread, the one that delivered
    // onActivityResult.
    new Handler().postDelayed(new Runnable() {
      @Override
      public void run() {
        if (getActivity() == null || getActivity().isFinishing()) {
          return;
        }
        Log.v(TAG, "retrying begin 5000ms after possiblyResolvedNetworkConnectivityProblem()");
        notifyNetworkProblemPossiblyResolved();
      }
    }, 5000);
  }

  protected abstract void notifyNetworkProblemPossiblyResolved();

  protected abstract void errorUnexpected();

}
