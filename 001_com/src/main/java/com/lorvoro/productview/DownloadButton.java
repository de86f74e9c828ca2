package com.lorvoro.productview;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.bn.nook.model.PurchaseDownloadInstallManager;
import com.bn.nook.model.product.Product;
import com.lorvoro.app.lib.R;
import com.lorvoro.lib.nookinterfaces.PdiState;
import com.lorvoro.lib.nookinterfaces.PurchaseDownloadInstallCallback;

/**
 * Status button which is used to trigger product operation and show the button
 * or download progress based on product status.
 */
public class DownloadButton extends FrameLayout
{

  private Context mContext;

  private BadgeInfo mBadgeInfo;

  private ProgressBar mProgress;

  private TextView mStatusButton;

  /**
   * Created once and shared by every instance.
   */
  private static final Typeface sStatusButtonTypeface = Typeface.create("mundo_sans", Typeface.BOLD);

  private final static PurchaseDownloadInstallManager sPdiManager =
    PurchaseDownloadInstallManager.getInstance();

  /**
   * True if user can initiate actions. Otherwise false
   */
  private boolean mActionable;

  /**
   * Listener to notify the button click event
   */
  private OnButtonClickedListener mOnButtonClickedListener;

  /**
   * Listener of Download Button
   */
  public interface OnButtonClickedListener
  {

    public void onButtonClicked(BadgeInfo.Tag event, Product product);
  }

  /**
   * Click listener for the text button and progress bar. Reports the clicked
   * {@link BadgeInfo.Tag} together with the product.
   */
  private OnClickListener mClickListener;

  public DownloadButton(Context context)
  {
    super(context);
    init(context, null);
  }

  public DownloadButton(Context context, AttributeSet attrs)
  {
    super(context, attrs);
    init(context, attrs);
  }

  public DownloadButton(Context context, AttributeSet attrs, int defStyle)
  {
    super(context, attrs, defStyle);
    init(context, attrs);
  }

  private void init(Context context, AttributeSet attrs)
  {
    mContext = context;

    TypedArray a =
      mContext.obtainStyledAttributes(attrs, R.styleable.DownloadButton);
    // Buttons are not actionable unless the XML attribute sets them so.
    setUserActionable(a.getBoolean(R.styleable.DownloadButton_userActionable, false));
    a.recycle();
  }

  private void setUserActionable(boolean userActionable)
  {
    // Tear down old views
    if (mActionable != userActionable)
    {
      removeView(mProgress);
      removeView(mStatusButton);
      mProgress = null;
      mStatusButton = null;
    }

    // Set the new mode
    mActionable = userActionable;

    // The listener is created only for actionable mode. Non-actionable views never attach it.
    if (userActionable)
    {
      // buttons will be instantiated later
      mClickListener = new OnClickListener()
      {
        @Override
        public void onClick(View v)
        {
          if (mOnButtonClickedListener != null)
          {
            // This is the BadgeInfo.Tag that showStatusButton sets. The progress bar has no tag
            // set, so a click on it reports null.
            BadgeInfo.Tag tag = (BadgeInfo.Tag) v.getTag();
            Product product = mBadgeInfo.getProduct();
            mOnButtonClickedListener.onButtonClicked(tag, product);
          }
        }
      };
    }
  }

  public void setOnButtonClickedListener(
    OnButtonClickedListener onButtonClickedListener)
  {
    mOnButtonClickedListener = onButtonClickedListener;
  }

  /**
   * Turn off user actions
   * 
   * @param badgeInfo
   *          Info about what to show in this panel (use {@link BadgeInfo})
   */
  public void setBadgeInfo(BadgeInfo badgeInfo)
  {
    // The one-argument form always binds as not actionable.
    setBadgeInfo(badgeInfo, false);
  }

  /**
   * Show either action buttons or a download progress bar
   * 
   * @param badgeInfo
   *          Info about what to show in this panel (use {@link BadgeInfo})
   * @param userActionable
   *          true =&gt; user can initiate actions. false =&gt; user cannot
   *          initiate action.
   */
  public void setBadgeInfo(BadgeInfo badgeInfo, boolean userActionable)
  {
    setUserActionable(userActionable);
    mBadgeInfo = badgeInfo;

    boolean showingDownloadProgress = false;
    // Progress is tracked only for products in the locker. Otherwise interest is cleared and both
    // views are hidden.
    if (badgeInfo.showDownloadProgress())
    {
      final Product product = badgeInfo.getProduct();
      if (product.isInLocker())
      {
          String ean = product.getEan();
          String sampleEan = null, issueEan = null;
          // If a sample or issue EAN lookup throws, that EAN stays null and is skipped.
          try {
            sampleEan = product.getSampleEan();
          } catch(Exception e) {}
          try {
            issueEan = product.getIssueEan();
          } catch(Exception e) {}
          updateFromCache(ean, sampleEan, issueEan);

          mPurchaseDownloadInstallCallback.setInterested(ean, issueEan, sampleEan);
          sPdiManager.registerCallback(getContext(), mPurchaseDownloadInstallCallback);

          showingDownloadProgress = true;
      }
    }

    if (!showingDownloadProgress)
    {
      mPurchaseDownloadInstallCallback.clearInterested();
      hideProgressBar();
      hideStatusButton();
    }
  }

  /**
   * Preset statuses for this DownloadButton
   */
  private void updateFromCache(String ean, String sampleEan, String issueEan)
  {
    int progress = 0;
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
    // The state only picks which EAN supplies the progress. Whether progress is shown is decided
    // in update.
    update(progress);
  }

  /**
   * Show or hide the download progress/button according to the download state
   * and/or BadgeInfo Tag
   */
  private void update(int progress)
  {
    BadgeInfo.Tag show = mBadgeInfo.getStatusButtonTagToShow(mContext);
    // A button tag takes precedence over download progress.
    if (show.isButton())
    {
      showStatusButton(show);
    }
    else
    {
      Product product = mBadgeInfo.getProduct();
      if (product.isDownloading())
      {
        showProgressBar(progress);
      }
      else
      {
        hideProgressBar();
        hideStatusButton();
      }
    }
  }

  /**
   * Shows progress bar with specified progress percentage
   * 
   * @param progress
   */
  private void showProgressBar(int progress)
  {
    hideStatusButton();
    initializeProgressBar();

    mProgress.setProgress(progress);
    mProgress.setVisibility(VISIBLE);
    if (mActionable) mProgress.setOnClickListener(mClickListener);
    invalidate();
  }

  private void initializeProgressBar()
  {
    if (mProgress == null)
    {
      // This sets the layout params based on the button (not progress bar) so
      // that the text button layout can be precomputed
      initializeStatusButton();
      mProgress =
        new ProgressBar(getContext(), null,
          android.R.attr.progressBarStyleHorizontal);
      int measureSpec = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
      mStatusButton.measure(measureSpec, measureSpec);
      LayoutParams layoutParams =
        new LayoutParams(mStatusButton.getMeasuredWidth(),
          mStatusButton.getMeasuredHeight());
      addView(mProgress, layoutParams);
    }
  }

  private void showStatusButton(BadgeInfo.Tag tag)
  {
    hideProgressBar();
    initializeStatusButton();

    mStatusButton.setVisibility(VISIBLE);
    mStatusButton.setText(tag.getText(getContext()));
    mStatusButton.setEnabled(tag.isEnabledButton());
    mStatusButton.setTag(tag);
    invalidate();
  }

  private void initializeStatusButton()
  {
    if (mStatusButton == null)
    {
      // Actionable mode gets a clickable Button. Otherwise a styled TextView is used with no click
      // listener.
      if (mActionable)
      {
        mStatusButton = new Button(getContext());
        mStatusButton.setOnClickListener(mClickListener);
        mStatusButton.setTextSize(13);
      }
      else
      {
        mStatusButton = new TextView(getContext());
        mStatusButton.setBackgroundResource(R.drawable.download);
        mStatusButton.setTypeface(sStatusButtonTypeface);
        mStatusButton.setTextScaleX(0.95f);
        // Opaque white, in ARGB.
        mStatusButton.setTextColor(0xffffffff);
        mStatusButton.setTextSize(13);
      }

      mStatusButton.setGravity(Gravity.CENTER);
      mStatusButton.setSingleLine();
      mStatusButton.setLayoutParams(new ViewGroup.LayoutParams(
          ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

      // Set to the width of the largest button so the progress bar has the
      // correct initial width
      int width = 0;

      // Each tag that may be shown is measured with UNSPECIFIED, which gives its natural text
      // width. The largest width is kept, and it stays 0 if no tag may be shown.
      for (BadgeInfo.Tag tag : BadgeInfo.Tag.values())
      {
        // If the button can be shown
        if (mBadgeInfo.mayShowButton(tag))
        {
          // Set the text
          mStatusButton.setText(tag.getText(getContext()));

          // Measure the width
          int measureSpec = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
          mStatusButton.measure(measureSpec, measureSpec);
          int measuredWidth = mStatusButton.getMeasuredWidth();

          // If greater than current largest (width)
          if (measuredWidth > width)
          {
            width = measuredWidth;
          }
        }
      }

      // Set the width of the button to the correct layout
      mStatusButton.setWidth(width);
      // The button is added hidden. showStatusButton makes it visible.
      mStatusButton.setVisibility(GONE);
      addView(mStatusButton);
    }
  }

  private void hideProgressBar()
  {
    if (mProgress != null)
    {
      mProgress.setVisibility(GONE);
    }
  }

  private void hideStatusButton()
  {
    if (mStatusButton != null)
    {
      mStatusButton.setVisibility(GONE);
    }
  }

  /**
   * 
   * Callback to set the content update
   * 
   */
  private final PurchaseDownloadInstallCallback mPurchaseDownloadInstallCallback =
    new PurchaseDownloadInstallCallback()
    {

      @Override
      public void onStateChanged(String ean, PdiState state)
      {
        // State changes carry no progress, so the manager's current progress is passed.
        DownloadButton.this.update(sPdiManager.getDownloadingProgress(ean));
      }

      @Override
      public void onDownloadProgress(String ean, int progress)
      {
        DownloadButton.this.update(progress);
      }
    };
}
