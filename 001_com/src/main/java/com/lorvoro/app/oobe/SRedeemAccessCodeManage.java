/*
 * Fragment whose web view loads whatever page address SRedeemAccessCodeManageViewModel delivers.
 * The view model's request state raises an error dialog on a network error. A host calls
 * resetAndExecute to ask for the page again.
 */
package com.lorvoro.app.oobe;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProvider;

import com.lorvoro.app.lib.R;
import com.lorvoro.app.profiles.ProfileV5Utils;
import com.lorvoro.cloudcall.CloudCallActivityUtils;
import com.lorvoro.styleutils.NookStyle;
import com.lorvoro.view.SubActionBar;

/**
 * Redeeming an access code in the account menu: the cloud's payment page (PaymentUrl, with the
 * account's token) in a web view, where the code is entered. Shown again, the page is asked for
 * anew.
 */
public class SRedeemAccessCodeManage extends Fragment {
    private SRedeemAccessCodeManageViewModel mViewModel;
    private WebView mWebView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.s_redeem_access_code, container, false);
        mWebView = view.findViewById(R.id.redeem_web_view);
        // JavaScript is enabled for the page, and the plain WebViewClient keeps navigation inside
        // this web view instead of handing it to a browser.
        mWebView.getSettings().setJavaScriptEnabled(true);
        mWebView.setWebViewClient(new WebViewClient());
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        SubActionBar subActionBar = getView().findViewById(R.id.sub_actionbar);
        // In dual pane the title goes in the sub action bar; in single pane it becomes the
        // activity title and the sub bar is hidden.
        if (ProfileV5Utils.isDualPane(getView())) {
            subActionBar.setSubActionBarTitle(getString(R.string.redeem_access_code));
        } else {
            NookStyle.setTitle((AppCompatActivity) getActivity(), getString(R.string.redeem_access_code));
            subActionBar.setVisibility(View.GONE);
        }
        mViewModel = new ViewModelProvider(this).get(SRedeemAccessCodeManageViewModel.class);
        // Each delivered response loads its address, so a repeated request reloads the page.
        mViewModel.getPaymentUrl().observe(getViewLifecycleOwner(), response -> mWebView.loadUrl(response.getUrl()));
        mViewModel.getRequestState().observe(getViewLifecycleOwner(), state -> {
            // Only a network error that has an error object shows its customer message.
            if (state == CloudRequestViewModel.State.NETWORK_ERROR && mViewModel.getCloudRequestError() != null) {
                CloudCallActivityUtils.showGenericErrorDialog(getActivity(),
                        mViewModel.getCloudRequestError().getCustomerMessage(), null);
            }
        });
    }

    /** Asks for the payment page again, as when the screen comes back into view. */
    public void resetAndExecute() {
        // Before onActivityCreated there is no view model yet, so a call made that early does
        // nothing.
        if (mViewModel != null) {
            mViewModel.resetAndExecute();
        }
    }
}
