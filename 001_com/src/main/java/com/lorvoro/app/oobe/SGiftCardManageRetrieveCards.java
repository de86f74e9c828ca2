/*
 * Fetches gift card data through a GiftCardRequest cloud call and hands the serialized response
 * back to the calling screen under the "get_gift_card_response" extra. The inner GiftCardCallback
 * forwards failures to the activity's onRequestError, which here uses a silent error handler. On
 * success it releases the service first, then finishes with the result unless the activity is
 * already finishing. Back presses and the matched options item both cancel through exitWithCancel.
 */
package com.lorvoro.app.oobe;

import android.os.Bundle;
import android.view.MenuItem;

import com.bn.cloud.CloudRequestService;
import com.bn.gpb.account.GpbPurchase;
import com.lorvoro.cloudcall.HandleErrorsCloudCallActivity;
import com.lorvoro.cloudcall.CloudRequestExecutor;
import com.lorvoro.cloudcall.CloudRequestError;
import purchase.GiftCardRequest;
import com.lorvoro.app.lib.R;
import ui.FontLoader;

public class SGiftCardManageRetrieveCards extends HandleErrorsCloudCallActivity
{
  @Override
  protected CloudRequestExecutor createRequest(CloudRequestService service)
  {
    return new GiftCardCallback(service);
  }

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
  protected HandleErrorsCloudCallActivity.ErrorHandler createErrorHandler()
  {
    return new HandleErrorsCloudCallActivity.SilentErrorHandler();
  }

  @Override
  public void onBackPressed()
  {
    exitWithCancel();
  }

  @Override
  protected void onCreate(Bundle bundle)
  {
    FontLoader.load(this);
    super.onCreate(bundle);
    // Font setup brackets super.onCreate: loading comes before it, while applying and enabling
    // come after the inherited creation.
    FontLoader.apply(this);
    FontLoader.setEnabled(this, true);
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item)
  {
    // Items whose id differs from this constant go to the superclass. The matching item is routed
    // to onBackPressed and reported as handled.
    if (item.getItemId() != 16908332)
      return super.onOptionsItemSelected(item);
    onBackPressed();
    return true;
  }

  private class GiftCardCallback extends GiftCardRequest
  {
    private GiftCardCallback(CloudRequestService service)
    {
      super(service);
    }

    @Override
    protected void onRequestFailed(CloudRequestError error)
    {
      SGiftCardManageRetrieveCards.this.onRequestError(error);
    }

    @Override
    protected void onGiftCardReceived(GpbPurchase.GetGiftCardResponseV1 response)
    {
      SGiftCardManageRetrieveCards.this.releaseService();
      if (!SGiftCardManageRetrieveCards.this.isFinishing())
      {
        byte[] responseBytes = response.toByteArray();
        OobeDialogs.finishWithResult(SGiftCardManageRetrieveCards.this, -1, "get_gift_card_response", responseBytes);
      }
    }
  }
}
