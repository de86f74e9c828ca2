/*
 * Customizes the inherited PaymentManageUrlRetriever: it uses the shared credit card wait layout,
 * allows cancelling, applies screen mode 1 before creation, and cancels through exitWithCancel on
 * back press.
 */
package com.lorvoro.app.oobe;

import android.os.Bundle;

import com.bn.nook.util.ActivityHelper;
import com.lorvoro.app.lib.R;

public class SPaymentManageUrlRetriever extends PaymentManageUrlRetriever
{
  @Override
  protected int getWaitMessageId()
  {
    return R.layout.s_credit_card_wait;
  }

  @Override
  protected boolean isCancelable()
  {
    return true;
  }

  @Override
  public void onBackPressed()
  {
    exitWithCancel();
  }

  @Override
  protected void onCreate(Bundle bundle)
  {
    ActivityHelper.applyScreenMode(this, 1);
    super.onCreate(bundle);
  }
}
