/*
 * Configures the inherited PaymentManage screen. It applies screen mode 1 before creation,
 * supplies its own web viewer layout and SPaymentManageUrlRetriever as the URL retriever class,
 * and closes itself on back press.
 */
package com.lorvoro.app.oobe;

import android.content.DialogInterface;
import android.os.Bundle;

import com.bn.nook.util.ActivityHelper;
import com.lorvoro.cloudcall.CloudCallActivityUtils;
import com.lorvoro.app.lib.R;

public class SPaymentManage
  extends PaymentManage
{
  private void onErrorDialogDismissed(DialogInterface dialog)
  {
    finish();
  }

  public void closeActivity()
  {
    finish();
  }

  @Override
  protected void onInitViews()
  {
    super.onInitViews();
  }

  @Override
  public void onBackPressed()
  {
    closeActivity();
  }

  @Override
  protected void onCreate(Bundle bundle)
  {
    // Screen mode is set before super.onCreate so it is in place when the inherited setup runs.
    ActivityHelper.applyScreenMode(this, 1);
    super.onCreate(bundle);
  }

  @Override
  protected void showErrorDialog()
  {
    // Dismissing the generic payment-methods error dialog finishes this activity through
    // onErrorDialogDismissed.
    CloudCallActivityUtils.showGenericErrorDialog(this, getString(R.string.e_payment_methods_generic_failure), dialog -> onErrorDialogDismissed(dialog));
  }

  @Override
  protected int getWebViewerLayoutId()
  {
    return R.layout.s_payment_methods_webviewer;
  }

  @Override
  protected Class getUrlRetrieverClass()
  {
    return SPaymentManageUrlRetriever.class;
  }
}
