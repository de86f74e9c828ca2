/*
 * A horizontal progress bar that shows download progress for the product in a BadgeInfo.
 * updateBadgeInfo reads the current state from the shared PurchaseDownloadInstallManager for the
 * product, its sample and its issue, and records which EANs the callback follows. Attaching to a
 * window registers that callback and detaching unregisters it. The initial read and the live
 * callbacks both go through update, which shows an indeterminate bar while a download is
 * requested, a determinate one while downloading, and hides the bar otherwise.
 */
package com.lorvoro.productview;

import android.content.Context;
import android.view.View;
import android.widget.ProgressBar;

import com.bn.nook.model.PurchaseDownloadInstallManager;
import com.bn.nook.model.product.Product;
import com.lorvoro.lib.nookinterfaces.PdiState;
import com.lorvoro.lib.nookinterfaces.PurchaseDownloadInstallCallback;

/**
 * A ProgressBar that reports PDI Download activity for the product specified by
 * the assigned {@link BadgeInfo}
 */
public class ProductDownloadProgressBar extends ProgressBar
{
  private final static String TAG =
    ProductDownloadProgressBar.class.getSimpleName();

  private final static PurchaseDownloadInstallManager sPdiManager =
    PurchaseDownloadInstallManager.getInstance();

  private BadgeInfo mBadgeInfo;

  public ProductDownloadProgressBar(final Context context)
  {
    super(context, null, android.R.attr.progressBarStyleHorizontal);
    // Starts hidden until a BadgeInfo that asks for download progress arrives.
    hideProgress();
  }

  /**
   * Assigns the BadgeInfo used by this ProductDownloadProgressBar to
   * report PDI Download activity
   * 
   * @param badgeInfo
   */
  public void updateBadgeInfo(final BadgeInfo badgeInfo)
  {
    mBadgeInfo = badgeInfo;

    // Hiding first means a bar reused for another product shows nothing from its old state unless
    // the new product is downloading.
    hideProgress();

    if (badgeInfo.showDownloadProgress())
    {
        final Product product = badgeInfo.getProduct();
        String ean = product.getEan();
        String sampleEan = null, issueEan = null;
        // Either getter may throw; the EAN is then left null and updateFromCache skips it.
        try {
          sampleEan = product.getSampleEan();
        } catch(Exception e) {}
        try {
          issueEan = product.getIssueEan();
        } catch(Exception e) {}
        updateFromCache(ean, sampleEan, issueEan);

        // The order here is product, issue, sample.
        mPurchaseDownloadInstallCallback.setInterested(ean, issueEan, sampleEan);
    }
    else
    {
      mPurchaseDownloadInstallCallback.clearInterested();
    }
  }

  @Override
  protected void onAttachedToWindow()
  {
    // This reads mBadgeInfo, so updateBadgeInfo must run before the view is attached; a badge set
    // after attaching does not register here.
    if (mBadgeInfo.showDownloadProgress())
    {
      sPdiManager.registerCallback(getContext(),
        mPurchaseDownloadInstallCallback);
    }
  }

  @Override
  protected void onDetachedFromWindow()
  {
    // Unregisters every time, whether or not registration happened on attach.
    sPdiManager.unregisterCallback(mPurchaseDownloadInstallCallback);
  }

  /**
   * Preset statuses for this ProductDownloadProgressBar
   */
  private void updateFromCache(String ean, String sampleEan, String issueEan)
  {
    int progress = 0;
    // Priority: the product's own EAN, then the sample, then the issue, each consulted only while
    // no download has been found yet. Example: if the product is not downloading and the sample is
    // DOWNLOADING at 40, the state becomes DOWNLOADING with progress 40 and the issue is never
    // read.
    PdiState state = sPdiManager.getState(ean);
    progress = sPdiManager.getDownloadingProgress(ean);

    // if product is neither downloading or install, check sample, then issue.
    if(sampleEan != null && (state != PdiState.DOWNLOADING && state != PdiState.DOWNLOAD_REQUESTED))
    {
      state = sPdiManager.getState(sampleEan);
      progress = sPdiManager.getDownloadingProgress(sampleEan);
    }
    if(issueEan != null && (state != PdiState.DOWNLOADING && state != PdiState.DOWNLOAD_REQUESTED))
    {
      state = sPdiManager.getState(issueEan);
      progress = sPdiManager.getDownloadingProgress(issueEan);
    }

    update(state, progress);
  }

  /**
   * Update this ProductDownloadProgressBar with the specified parameters
   * 
   * @param state
   * @param progress
   */
  private void update(final PdiState state, final int progress)
  {
    if (state == PdiState.DOWNLOAD_REQUESTED || state == PdiState.DOWNLOADING)
    {
      // DOWNLOAD_REQUESTED gives an indeterminate bar with its progress untouched; DOWNLOADING
      // with 40 gives a determinate bar at 40.
      boolean indeterminate = PdiState.DOWNLOAD_REQUESTED == state;
      setIndeterminate(indeterminate);
      if (!indeterminate)
      {
        setProgress(progress);
      }
      setVisibility(View.VISIBLE);
    }
    else
    {
      hideProgress();
    }
  }

  /**
   * Hides this ProgressBar
   */
  private void hideProgress()
  {
    // Clearing indeterminate mode leaves the hidden bar in determinate mode.
    setIndeterminate(false);
    setVisibility(View.GONE);
  }

  /**
   * Listener which receives updates
   */
  private final PurchaseDownloadInstallCallback mPurchaseDownloadInstallCallback =
    new PurchaseDownloadInstallCallback()
    {
      @Override
      public void onStateChanged(String eanId, final PdiState state)
      {
        // State changes carry no progress, so the manager's current progress is passed.
        ProductDownloadProgressBar.this.update(state, sPdiManager.getDownloadingProgress(eanId));
      }

      @Override
      public void onDownloadProgress(String eanId, final int progress)
      {
        // Every progress event is treated as DOWNLOADING, whichever of the followed EANs sent it.
        ProductDownloadProgressBar.this.update(PdiState.DOWNLOADING, progress);
      }
    };

}
