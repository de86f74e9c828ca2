/*
 * Fills and updates the library details panel shown inside a BookDetailsActivity for one book,
 * periodical issue, subscription or local item. The constructor inflates the layout, finds and
 * styles the widgets and attaches click listeners. setItemData then fills the title, author or
 * issue date, rating, cover, status badge and the download, archive, delete and shop buttons, and
 * starts a LoadDetailsTask. For periodicals it also starts a ProductRequest watched by a
 * ProductInfoObserver. Static helpers take the view as an argument and read its item, productInfo
 * and subscriptionInfo fields, and the show and progress methods move the download button between
 * its states afterwards.
 */
package bn.ereader.myLibrary.ui;

import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lorvoro.app.lib.R;
import bn.ereader.app.AppFlags;
import bn.ereader.app.EReaderApp;
import bn.ereader.myLibrary.BookUtils;
import bn.ereader.myLibrary.data.IssueEntry;
import bn.ereader.myLibrary.data.ItemStore;
import bn.ereader.myLibrary.data.SubscriptionStore;
import bn.ereader.myLibrary.items.BookItem;
import bn.ereader.myLibrary.items.IssueItem;
import bn.ereader.myLibrary.items.LocalItem;
import bn.ereader.myLibrary.items.SubscriptionItem;
import bn.ereader.profile.adapters.ProfileAdapter;
import bn.ereader.shop.helpers.ProductHelper;
import bn.ereader.shop.helpers.SubscriptionTerms;
import bn.ereader.shop.requests.ProductRequest;
import bn.ereader.util.AppUtils;
import bn.ereader.util.CoverFileManager;
import bn.ereader.util.DebugLog;
import bn.ereader.util.TextHelper;
import bn.ereader.views.BadgeView;
import bn.ereader.views.CommonUI;
import bn.ereader.views.DetailsCoverView;
import bn.ereader.views.SynopsisView;
import bn.services.format.DateFormatter;

import com.bn.api.library.ItemState;
import com.bn.api.shop.model.ShopProduct;

import b.a.a.c.d;

import java.io.File;
import java.util.Date;
import java.util.HashMap;

public class LockerItemDetailsView extends FrameLayout
{
  private static final String LOG_TAG = "LockerItemDetailsView";
  /**
   * Set by the constructor and replaced by setItemData whenever that method gets a non-null item;
   * every other method reads the current value.
   */
  BookItem item;
  private TextView titleView;
  private TextView authorView;
  private LinearLayout ratingView;
  private TextView restrictionView;
  /**
   * Receives the cover bitmap, the status badge and the number of days left on a loan.
   */
  DetailsCoverView coverView;
  private Button downloadButton;
  private Button shopButton;
  Button archiveButton;
  private Button deleteButton;
  TextView detailsView;
  private SynopsisView synopsisView;
  /**
   * Raw map loaded lazily the first time a SubscriptionItem is shown and then kept for later
   * calls; it is looked up by the subscription's EAN, and each value is cast to IssueEntry, whose
   * ean and coverUrl supply the cover.
   */
  HashMap downloadEntries;
  /**
   * Set by setItemData and compared, ignoring case, with "BookPageActivity"; a match hides the
   * download, archive and delete buttons.
   */
  private String callingActivity;
  /**
   * setItemData asks the product request for an EAN only while the matching one of these two
   * fields is null, so a filled field is not fetched again.
   */
  ShopProduct productInfo;
  ShopProduct subscriptionInfo;
  /**
   * One runnable shared by every cover download and local cover load that this view starts.
   */
  private final Runnable coverCallback = new CoverLoadedRunnable(this);
  BookDetailsActivity activity;

  public LockerItemDetailsView(BookDetailsActivity activity, BookItem item)
  {
    super(activity);
    this.activity = activity;
    this.item = item;
    // The layout is inflated with attachToRoot set to true, so its root becomes a child of this
    // FrameLayout and the findViewById calls below search it.
    LayoutInflater inflater = (LayoutInflater)activity.getSystemService("layout_inflater");
    inflater.inflate(R.layout.locker_item_details, this, true);
    this.titleView = ((TextView)findViewById(R.id.product_title));
    boolean showAuthor;
    // The author line is shown unless EReaderApp.getSizeType() returns 2; setItemData repeats the
    // same test.
    if (EReaderApp.getSizeType() != 2)
      showAuthor = true;
    else
      showAuthor = false;
    CommonUI.initDetailsTitle(activity, this.titleView, showAuthor);
    this.authorView = ((TextView)findViewById(R.id.book_details_author));
    // 0 and 8 are View.VISIBLE and View.GONE; this pairing is used for every visibility change in
    // the class.
    this.authorView.setVisibility(showAuthor ? 0 : 8);
    this.authorView.setTypeface(EReaderApp.sansTypeface);
    int authorFontSize = activity.getResources().getDimensionPixelSize(R.dimen.author_font_size);
    // Unit 0 is TypedValue.COMPLEX_UNIT_PX, so the value from getDimensionPixelSize is applied as
    // pixels and not scaled a second time.
    this.authorView.setTextSize(0, authorFontSize);
    this.ratingView = ((LinearLayout)findViewById(R.id.product_rating));
    this.restrictionView = ((TextView)findViewById(R.id.book_details_download_restriction));
    // The restriction line and the buttons are each null-checked here, so styling and listener
    // setup are skipped for any widget the layout does not contain.
    if (this.restrictionView != null)
    {
      this.restrictionView.setTextSize(0, authorFontSize);
      this.restrictionView.setTypeface(EReaderApp.sansTypeface);
      // Starts hidden; setItemData shows it only when it has a restriction message to display.
      this.restrictionView.setVisibility(8);
    }
    this.coverView = ((DetailsCoverView)findViewById(R.id.book_cover));
    int buttonFontSize = activity.getResources().getDimensionPixelSize(R.dimen.buttons_font_size);
    this.downloadButton = ((Button)findViewById(R.id.book_details_download_btn));
    if (this.downloadButton != null)
    {
      this.downloadButton.setTypeface(EReaderApp.defaultTypeface);
      this.downloadButton.setTextSize(0, buttonFontSize);
      this.downloadButton.setOnClickListener(new DownloadClickListener(this, activity));
    }
    this.shopButton = ((Button)findViewById(R.id.book_details_shop_btn));
    if (this.shopButton != null)
    {
      this.shopButton.setTypeface(EReaderApp.defaultTypeface);
      this.shopButton.setTextSize(0, buttonFontSize);
      this.shopButton.setOnClickListener(new ShopClickListener(this, activity));
    }
    this.archiveButton = ((Button)findViewById(R.id.archive_button));
    if (this.archiveButton != null)
    {
      this.archiveButton.setTypeface(EReaderApp.defaultTypeface);
      this.archiveButton.setTextSize(0, buttonFontSize);
      this.archiveButton.setOnClickListener(new ArchiveClickListener(this, activity));
    }
    this.deleteButton = ((Button)findViewById(R.id.delete_button));
    if (this.deleteButton != null)
    {
      this.deleteButton.setTypeface(EReaderApp.defaultTypeface);
      this.deleteButton.setTextSize(0, buttonFontSize);
      this.deleteButton.setOnClickListener(new DeleteClickListener(this));
    }
    Button profilesButton = (Button)findViewById(R.id.add_to_profiles_button);
    if (profilesButton != null)
    {
      profilesButton.setTypeface(EReaderApp.defaultTypeface);
      profilesButton.setTextSize(0, buttonFontSize);
      // The button is visible only when profiles are supported, no child profile is active, and
      // there are at least two profiles.
      boolean showProfilesButton = (AppFlags.areProfilesSupported()) && (!ProfileAdapter.isChildProfileActive()) && (ProfileAdapter.getProfileCount() > 1);
      profilesButton.setVisibility(showProfilesButton ? 0 : 8);
      AddToProfilesCallback profilesCallback = new AddToProfilesCallback(this, activity);
      profilesButton.setOnClickListener(new AddToProfilesClickListener(this, profilesCallback));
    }
    this.detailsView = ((TextView)findViewById(R.id.details));
    this.detailsView.setTypeface(EReaderApp.sansTypeface);
    int detailsFontSize = activity.getResources().getDimensionPixelSize(R.dimen.details_font_size);
    this.detailsView.setTextSize(0, detailsFontSize);
    // The synopsis view is built in code and added to the product_synopsis container; setItemData
    // supplies its text.
    this.synopsisView = new SynopsisView(this.activity);
    ((RelativeLayout)findViewById(R.id.product_synopsis)).addView(this.synopsisView);
  }

  /**
   * Shows a translucent dialog with two choices, this issue or the entire subscription. Each
   * listener gets the dialog, and the entire-subscription listener also gets the subscription
   * item.
   */
  static void showSubscriptionDialog(LockerItemDetailsView view, SubscriptionItem subscription)
  {
    Dialog dialog = new Dialog(view.activity, R.style.Theme_Dialog_Translucent);
    dialog.setContentView(R.layout.subscription_entitlement_dialog);
    dialog.findViewById(R.id.this_issue_button).setOnClickListener(new ThisIssueClickListener(view, dialog));
    dialog.findViewById(R.id.entire_subscription_button).setOnClickListener(new EntireSubscriptionClickListener(view, subscription, dialog));
    dialog.show();
  }

  /**
   * Static entry point that re-runs the private updateShopButton for a given view and restriction
   * flag.
   */
  static void refreshShopButton(LockerItemDetailsView view, boolean restricted)
  {
    view.updateShopButton(restricted);
  }

  /**
   * Picks the shop button's label and visibility. Restricted items hide the button, and product
   * type 5 shows it only for samples. A lapsed subscription offers subscribe now. An issue offers
   * a free trial when no subscription is found, subscribe now when the subscription has lapsed,
   * and an upgrade when it is active and the upgrade test passes. Any other item shows the button
   * unless its product is marked unavailable.
   */
  private void updateShopButton(boolean restricted)
  {
    // Without an item or a shop button in the layout there is nothing to update.
    if ((this.item == null) || (this.shopButton == null))
      return;
    if (restricted)
    {
      this.shopButton.setVisibility(8);
    }
    else if (this.item.getProductType() == 5)
    {
      this.shopButton.setVisibility(this.item.isSample() ? 0 : 8);
    }
    else
    {
      boolean showShop;
      if ((this.item instanceof SubscriptionItem) && (((SubscriptionItem)this.item).isLapsed()))
      {
        this.shopButton.setText(getResources().getString(R.string.mag_det_subscribe_now));
        showShop = true;
      }
      else if (this.item instanceof IssueItem)
      {
        // A null result means no owned subscription covers this issue, which leads to the
        // free-trial offer.
        SubscriptionItem subscription = (SubscriptionItem)BookUtils.findSubscription(getContext(), this.item);
        if (subscription == null)
        {
          this.shopButton.setText(getResources().getString(R.string.free_trial));
          showShop = true;
        }
        else if (subscription.isLapsed())
        {
          this.shopButton.setText(getResources().getString(R.string.mag_det_subscribe_now));
          showShop = true;
        }
        else if (!subscription.isLapsed())
        {
          // an active subscription can be upgraded when a yearly term is offered
          showShop = (d.c(subscription.getTerm())) && (SubscriptionTerms.findTerm(this.subscriptionInfo, 365) != null);
          if (showShop)
            this.shopButton.setText(getResources().getString(R.string.upgrade_subscription));
        }
        else
        {
          showShop = true;
        }
      }
      else
      {
        // A sample is checked against its main EAN, so availability is judged for the full title
        // rather than for the sample.
        String ean = this.item.isSample() ? this.item.getMainEan() : this.item.getEan();
        showShop = !ProductHelper.isUnavailable(ItemStore.getProduct(getContext().getContentResolver(), ean));
      }
      this.shopButton.setVisibility(showShop ? 0 : 8);
      // Focus is enabled and the item is stored as the button's tag whenever the button is
      // configured in this branch.
      this.shopButton.setFocusable(true);
      this.shopButton.setTag(this.item);
    }
  }

  private boolean isFromBookPage()
  {
    // Case-insensitive, and false when callingActivity has not been set yet.
    return (this.callingActivity != null) && (this.callingActivity.equalsIgnoreCase("BookPageActivity"));
  }

  /**
   * Builds an HTML fragment of labelled lines joined with <br>. Non-periodicals get the published
   * date, which is left blank when its time is 0, and the seller when one is present.
   * Subscriptions get the summary and details HTML, the subscribed line and current issue date
   * while not lapsed, and the frequency. Issues get the subscribed line only with an active
   * subscription, the issue date only without one, the frequency, and a free-trial line when no
   * subscription exists. Periodicals then end with the publisher.
   */
  static String buildDetailsText(LockerItemDetailsView view)
  {
    String prefix;
    // The kids-mode line is added first, and only when the app supports kids mode and the item
    // qualifies.
    if ((AppFlags.isKidsModeSupported()) && (BookUtils.isAvailableInKidsMode(view.item, view.subscriptionInfo)))
      prefix = "<b>" + view.getResources().getString(R.string.available_in_kids_mode) + "</b><br>";
    else
      prefix = "";
    Date publishDate = view.item.getPublishDate();
    String details;
    if (!BookUtils.isPeriodical(view.item))
    {
      details = prefix + "<b>" + view.getResources().getString(R.string.published_date) + "</b> "
          + (publishDate.getTime() != 0L ? DateFormatter.format(publishDate) : "") + "<br>";
      String seller = view.item.getSeller();
      if (!TextHelper.isEmpty(seller))
        details = details + "<b>" + view.getResources().getString(R.string.sold_by) + "</b> " + seller + "<br>";
    }
    else
    {
      if (view.item instanceof SubscriptionItem)
      {
        String text = prefix + ProductHelper.getSummaryHtml(view.getResources(), view.subscriptionInfo);
        text = text + ProductHelper.getDetailsHtml(view.getResources(), view.subscriptionInfo);
        if (!((SubscriptionItem)view.item).isLapsed())
        {
          text = text + "<b>" + view.getResources().getString(R.string.currently_subscribed) + "</b><br>";
          text = text + "<b>" + view.getResources().getString(R.string.mag_det_current_issue_date) + "</b> "
              + ((view.subscriptionInfo != null) && (view.subscriptionInfo.getIssueDate() != null) ? view.subscriptionInfo.getIssueDate() : "")
              + "<br>";
        }
        // prefix is reused to hold the whole periodical text, so the publisher line added below
        // comes after everything built here.
        prefix = text + "<b>" + view.getResources().getString(R.string.subfrequency) + "</b> "
            + ((view.subscriptionInfo != null) && (view.subscriptionInfo.getFrequency() != null) ? view.subscriptionInfo.getFrequency() : "")
            + "<br>";
      }
      else if (view.item instanceof IssueItem)
      {
        SubscriptionItem subscription = (SubscriptionItem)BookUtils.findSubscription(view.getContext(), view.item);
        String text = prefix + ProductHelper.getSummaryHtml(view.getResources(), view.subscriptionInfo);
        text = text + ProductHelper.getDetailsHtml(view.getResources(), view.subscriptionInfo);
        if ((subscription != null) && (!subscription.isLapsed()))
          text = text + "<b>" + view.getResources().getString(R.string.currently_subscribed) + "</b><br>";
        // The issue date is shown only when there is no active subscription, the opposite case
        // from the subscribed line above.
        if ((subscription == null) || (subscription.isLapsed()))
          text = text + "<b>" + view.getResources().getString(R.string.mag_det_current_issue_date) + "</b> "
              + ((view.subscriptionInfo != null) && (view.subscriptionInfo.getIssueDate() != null)
                  ? DateFormatter.formatIssueDate(publishDate, view.item.getIssueLabel(), view.subscriptionInfo.getIssueDate()) : "")
              + "<br>";
        prefix = text + "<b>" + view.getResources().getString(R.string.subfrequency) + "</b> "
            + ((view.subscriptionInfo != null) && (view.subscriptionInfo.getFrequency() != null) ? view.subscriptionInfo.getFrequency() : "")
            + "<br>";
        if (subscription == null)
          prefix = prefix + view.getResources().getString(R.string.lockeritemdetailsview_b_free_trial_subscription_b) + "<br>";
      }
      // Both periodical branches end up here, so the publisher line always comes last.
      details = prefix + "<b>" + view.getResources().getString(R.string.publisher_name) + "</b> " + view.item.getPublisher() + "<br>";
    }
    return details;
  }

  public final void showReadButton()
  {
    // Only the enabled state and the label change; visibility is left as it was.
    this.downloadButton.setEnabled(true);
    this.downloadButton.setText(getContext().getResources().getString(R.string.details_read_button_text));
  }

  /**
   * Hides the download button, then shows either the progress bar or the Read button. For example,
   * 40 puts the bar at 40, while exactly 100 hides the bar and shows an enabled Read button. Any
   * value other than 100 counts as still downloading. Nothing happens when the bar or the button
   * is missing.
   */
  public final void setDownloadProgress(int progress)
  {
    ProgressBar progressBar = (ProgressBar)findViewById(R.id.download_progressbar);
    if ((progressBar != null) && (this.downloadButton != null))
    {
      this.downloadButton.setVisibility(8);
      if (progress != 100)
      {
        progressBar.setVisibility(0);
        progressBar.setProgress(progress);
      }
      else
      {
        progressBar.setVisibility(8);
        this.downloadButton.setEnabled(true);
        this.downloadButton.setVisibility(0);
        this.downloadButton.setText(getContext().getResources().getString(R.string.details_read_button_text));
      }
    }
  }

  /**
   * Returns to the not-downloaded state: an enabled Download button, and a progress bar reset to 0
   * and hidden.
   */
  public final void showDownloadButton()
  {
    if (this.downloadButton != null)
    {
      this.downloadButton.setText(getContext().getResources().getString(R.string.details_download_button_text));
      this.downloadButton.setEnabled(true);
      this.downloadButton.setVisibility(0);
    }
    ProgressBar progressBar = (ProgressBar)findViewById(R.id.download_progressbar);
    progressBar.setProgress(0);
    progressBar.setVisibility(8);
  }

  /**
   * A lent item cannot be opened, so the button is disabled and hidden and the cover is stamped
   * with a "lent" badge.
   */
  public final void showLent()
  {
    this.downloadButton.setEnabled(false);
    this.downloadButton.setVisibility(8);
    Bitmap badge = BadgeView.getBadge(EReaderApp.appContext.getString(R.string.lent), EReaderApp.appContext);
    this.coverView.setBadge(badge);
  }

  public final void showDownloading()
  {
    if (this.downloadButton != null)
    {
      // The label is changed even though the button is then hidden, and the progress bar starts at
      // 0 until setDownloadProgress updates it.
      this.downloadButton.setText(getContext().getResources().getString(R.string.details_downloading_button_text));
      this.downloadButton.setEnabled(false);
      this.downloadButton.setVisibility(8);
      ProgressBar progressBar = (ProgressBar)findViewById(R.id.download_progressbar);
      progressBar.setProgress(0);
      progressBar.setVisibility(0);
    }
  }

  /**
   * Binds an item to the view; a null item leaves everything unchanged. The restriction flag is
   * computed once and used for the archive, delete, download and shop buttons. The steps then run
   * in order: text, cover, badge, the buttons, the comics icon, background loading and the
   * synopsis.
   */
  public void setItemData(BookItem item, String callingActivity)
  {
    if (item != null)
    {
      this.item = item;
      this.callingActivity = callingActivity;
      boolean restricted = this.item.isRestricted(getContext());
      this.titleView.setText(BookUtils.getDisplayTitle(this.item));
      // Periodicals other than single issues hide the author line, as does size type 2. Books show
      // their authors in this line, while issues show their issue date.
      boolean hideAuthor = ((BookUtils.isPeriodical(this.item)) && (!(this.item instanceof IssueItem))) || (EReaderApp.getSizeType() == 2);
      this.authorView.setVisibility(hideAuthor ? 8 : 0);
      if (!BookUtils.isPeriodical(this.item))
        CommonUI.setAuthors(this.activity, this.authorView, BookUtils.formatAuthors(this.item.getAuthors()));
      else if (this.item instanceof IssueItem)
        CommonUI.setIssueDate(this.activity, this.authorView, this.item.getIssueDate());
      // Ratings are shown only for product type 0, but the content description is set in every
      // case.
      this.ratingView.setVisibility(this.item.getProductType() == 0 ? 0 : 8);
      this.ratingView.setContentDescription(getResources().getString(R.string.shop_cd_overall_rating) + " " + this.item.getRating());
      if (this.item != null)
      {
        // For a subscription, a stored IssueEntry found under the subscription's EAN supplies the
        // issue EAN and cover URL; otherwise the subscription's own EAN and cover URL are used.
        if (this.item instanceof SubscriptionItem)
        {
          if (this.downloadEntries == null)
            this.downloadEntries = SubscriptionStore.loadIssueEntries(this.activity.getContentResolver());
          if ((this.downloadEntries != null) && (this.downloadEntries.containsKey(this.item.getEan())))
          {
            IssueEntry entry = (IssueEntry)this.downloadEntries.get(this.item.getEan());
            String issueEan = entry.ean;
            File coverFile = CoverFileManager.getCoverFile(issueEan, true);
            if ((coverFile != null) && (coverFile.exists()))
            {
              // A cached file that fails to decode falls back to a generated default cover instead
              // of leaving the cover empty.
              Bitmap bitmap = BitmapFactory.decodeFile(coverFile.getAbsolutePath());
              if (bitmap == null)
                bitmap = CoverFileManager.createDefaultCover(getContext(), R.drawable.na, this.item.getTitle(0), this.item.getAuthors());
              this.coverView.setBitmap(bitmap);
            }
            else
            {
              // The default cover is shown at once while the real cover downloads; coverCallback
              // runs when the download finishes.
              this.coverView.setBitmap(CoverFileManager.createDefaultCover(getContext(), R.drawable.na, this.item.getTitle(0), this.item.getAuthors()));
              CoverFileManager.downloadCover(getContext(), issueEan, entry.coverUrl, this.coverCallback, true);
            }
          }
          else
          {
            File coverFile = CoverFileManager.getCoverFile(this.item.getEan(), true);
            if ((coverFile != null) && (coverFile.exists()))
            {
              Bitmap bitmap = BitmapFactory.decodeFile(coverFile.getAbsolutePath());
              if (bitmap == null)
                bitmap = CoverFileManager.createDefaultCover(getContext(), R.drawable.na, this.item.getTitle(0), this.item.getAuthors());
              this.coverView.setBitmap(bitmap);
            }
            else
            {
              this.coverView.setBitmap(CoverFileManager.createDefaultCover(getContext(), R.drawable.na, this.item.getTitle(0), this.item.getAuthors()));
              CoverFileManager.downloadCover(getContext(), this.item.getEan(), this.item.getCoverUrl(), this.coverCallback, true);
            }
          }
        }
        else
        {
          File coverFile;
          // Local items read their cover from a local cover file and, if it is missing, load it
          // from the item's own file path instead of downloading it.
          if (this.item instanceof LocalItem)
            coverFile = CoverFileManager.getLocalCoverFile(this.item.getEan());
          else
            coverFile = CoverFileManager.getCoverFile(this.item.getEan(), true);
          if ((coverFile != null) && (coverFile.exists()))
          {
            Bitmap bitmap = BitmapFactory.decodeFile(coverFile.getAbsolutePath());
            if (bitmap == null)
              bitmap = CoverFileManager.createDefaultCover(getContext(), R.drawable.na, this.item.getTitle(0), this.item.getAuthors());
            this.coverView.setBitmap(bitmap);
          }
          else
          {
            this.coverView.setBitmap(CoverFileManager.createDefaultCover(getContext(), R.drawable.na, this.item.getTitle(0), this.item.getAuthors()));
            if (this.item instanceof LocalItem)
              CoverFileManager.loadLocalCover(getContext(), ((LocalItem)this.item).getFilePath(), this.item.getEan(), this.coverCallback);
            else
              CoverFileManager.downloadCover(getContext(), this.item.getEan(), this.item.getCoverUrl(), this.coverCallback, new boolean[0]);
          }
        }
        // The status badge section is skipped for product type 5.
        if (this.item.getProductType() != 5)
        {
          if (this.item.getPurchaseDate() != null)
            this.item.getPurchaseDate().getTime();
          int sample = this.item.isSample() ? 1 : 0;
          int lent = this.item.isLent() ? 1 : 0;
          // -1 stands for no lend information, and the borrow status passed below uses -1 the same
          // way.
          int lendStatus = this.item.getLendInfo() != null ? this.item.getLendInfo().getStatus() : -1;
          AppUtils.getInstance();
          // The status text becomes both the cover's content description and, when it is not
          // empty, its badge.
          String status = AppUtils.getStatusText(sample, lent, lendStatus,
              this.item.getBorrowInfo() != null ? this.item.getBorrowInfo().getStatus() : -1,
              this.item.isPreOrder().booleanValue());
          // The loan countdown is reset to 0 first, so a previous item's value never carries over.
          this.coverView.setLendExpire(0);
          this.coverView.setContentDescription(status);
          if ((status != null) && (status.length() > 0))
          {
            if (d.a((CharSequence)status, (CharSequence)getResources().getString(R.string.borrowed)))
            {
              // Example: an expiry 2.5 days after the current New York time gives 216000000 ms /
              // 86400000 = 2. The division truncates toward zero, so an expiry half a day in the
              // past gives 0.
              Date expireDate = this.item.getBorrowExpireDate();
              if (expireDate != null)
              {
                long now = AppUtils.getTimeInZone(new Date(), "America/New_York");
                // remaining loan time in whole days
                this.coverView.setLendExpire((int)((expireDate.getTime() - now) / 86400000L));
              }
            }
            Bitmap badge = BadgeView.getBadge(status, EReaderApp.appContext);
            this.coverView.setBadge(badge);
          }
          else
          {
            // A null badge clears any badge left by a previous item.
            this.coverView.setBadge(null);
          }
        }
      }
      if ((this.item != null) && (this.archiveButton != null))
      {
        // Archiving is offered only on tablets, for items that are neither subscriptions nor
        // restricted. The label toggles between archive and unarchive. The button is then hidden
        // when the view was opened from the book page, a child profile is active, or the item is
        // locked, expired, returned, revoked or local.
        if ((EReaderApp.isTablet) && (!(this.item instanceof SubscriptionItem)) && (!restricted))
        {
          boolean archived = this.item.getLockerState() == ItemState.ARCHIVED;
          this.archiveButton.setText(getResources().getString(archived ? R.string.details_unarchive_button_text : R.string.details_archive_button_text));
          boolean hideArchive = (isFromBookPage()) || (ProfileAdapter.isChildProfileActive()) || (this.item.isLocked()) || (this.item.isExpired())
              || (this.item.isReturned()) || (this.item.isRevoked()) || ((this.item instanceof LocalItem));
          this.archiveButton.setVisibility(hideArchive ? 8 : 0);
        }
        else
        {
          this.archiveButton.setVisibility(8);
        }
      }
      if ((this.item != null) && (this.deleteButton != null))
      {
        // Delete needs the same tablet, non-subscription, unrestricted and not-from-book-page
        // conditions, plus no child profile and an item that is neither locked nor revoked; a
        // local item qualifies only if it is a sample.
        boolean showDelete = (!ProfileAdapter.isChildProfileActive()) && (EReaderApp.isTablet) && (!(this.item instanceof SubscriptionItem)) && (!restricted)
            && (!isFromBookPage()) && (!this.item.isLocked()) && (!this.item.isRevoked())
            && ((!(this.item instanceof LocalItem)) || (this.item.isSample()));
        this.deleteButton.setVisibility(showDelete ? 0 : 8);
      }
      if (DebugLog.enabled)
        DebugLog.log(LOG_TAG, "restricted : " + restricted);
      if ((this.item != null) && (this.downloadButton != null))
      {
        // The first matching case wins. The book page, restricted items, subscriptions,
        // QVGA-restricted items and pre-orders all hide the button, and only restricted items also
        // show the not-supported message.
        if (isFromBookPage())
          this.downloadButton.setVisibility(8);
        else if (restricted)
        {
          this.downloadButton.setVisibility(8);
          this.restrictionView.setText(R.string.WebserviceError_Item_Not_Supported_On_Device);
          this.restrictionView.setVisibility(0);
        }
        else if ((this.item instanceof SubscriptionItem))
        {
          if (DebugLog.enabled)
            DebugLog.log(LOG_TAG, "SubscriptionItem : true");
          this.downloadButton.setVisibility(8);
        }
        else if (this.item.isQvgaRestricted())
        {
          if (DebugLog.enabled)
            DebugLog.log(LOG_TAG, "isQvgaRestricted : true");
          this.downloadButton.setVisibility(8);
        }
        else if (this.item.isPreOrder())
        {
          if (DebugLog.enabled)
            DebugLog.log(LOG_TAG, "isPreOrder : true");
          this.downloadButton.setVisibility(8);
        }
        else
        {
          // A negative value from AppUtils means it knows of no download, so the intent's
          // "downloadProgress" extra, defaulting to -1, is tried next. Example: AppUtils returns
          // -1 and the extra holds 35, so setDownloadProgress(35) runs. Only when both are
          // negative does the state logic below run.
          int progress = AppUtils.getDownloadProgress(this.item.getEan());
          if ((progress < 0) && ((progress = this.activity.getIntent().getIntExtra("downloadProgress", -1)) < 0))
          {
            if (this.item.getProductType() == 5)
            {
              // Product type 5 always gets an enabled Read button.
              this.downloadButton.setVisibility(0);
              this.downloadButton.setEnabled(true);
              this.downloadButton.setText(getContext().getResources().getString(R.string.details_read_button_text));
            }
            else if ((!this.item.isDownloadBlocked()) && (!this.item.isExpired()) && (!this.item.isReturned()) && (!this.item.isRevoked()))
            {
              if (this.restrictionView != null)
                this.restrictionView.setVisibility(8);
              // A downloaded item shows Read. An item that can be downloaded and is not archived
              // shows Download. Any other item hides the button and explains why in the
              // restriction line.
              if (this.item.isDownloaded())
              {
                this.downloadButton.setEnabled(true);
                this.downloadButton.setText(getContext().getResources().getString(R.string.details_read_button_text));
                this.downloadButton.setVisibility(0);
              }
              else if ((this.item.isDownloadable()) && (this.item.getLockerState() != ItemState.ARCHIVED))
              {
                this.downloadButton.setEnabled(true);
                this.downloadButton.setText(getContext().getResources().getString(R.string.details_download_button_text));
                this.downloadButton.setVisibility(0);
              }
              else
              {
                this.downloadButton.setEnabled(false);
                this.downloadButton.setVisibility(8);
                if (this.restrictionView != null)
                {
                  int restrictionCode;
                  // Archived items use code 3 directly instead of asking the store for a
                  // restriction code.
                  if (this.item.getLockerState() == ItemState.ARCHIVED)
                    restrictionCode = 3;
                  else
                    restrictionCode = ItemStore.getDownloadRestrictionCode(getContext(), this.item.getEan());
                  if (DebugLog.enabled)
                    DebugLog.log(LOG_TAG, "downloadRestrictionCode : " + restrictionCode);
                  String message;
                  // Code 4 uses the general unavailable message, and all other codes get their own
                  // message from AppUtils.
                  if (restrictionCode == 4)
                  {
                    this.item.getLendInfo();
                    message = AppUtils.getUnavailableMessage();
                  }
                  else
                  {
                    message = AppUtils.getRestrictionMessage(restrictionCode);
                  }
                  if (this.item.isPreOrder())
                  {
                    Date publishDate = this.item.getPublishDate();
                    // For a pre-order, the release date is added to the message only when the
                    // date's time is not 0 and d.a(message) is false; otherwise the previous text
                    // is kept.
                    if ((publishDate.getTime() != 0L) && (!d.a(message)))
                    {
                      String formattedDate = DateFormatter.format(publishDate);
                      this.restrictionView.setText(message + " " + formattedDate);
                    }
                  }
                  else
                  {
                    this.restrictionView.setText(message != null ? message : "");
                  }
                  // The line is visible exactly when a message exists.
                  this.restrictionView.setVisibility(message != null ? 0 : 8);
                }
              }
            }
            else
            {
              // Blocked, expired, returned or revoked items get no button and an empty, hidden
              // restriction line.
              this.downloadButton.setEnabled(false);
              this.downloadButton.setVisibility(8);
              if (this.restrictionView != null)
              {
                this.item.getLendInfo();
                AppUtils.getUnavailableMessage();
                this.restrictionView.setVisibility(8);
                this.restrictionView.setText("");
              }
            }
          }
          else
          {
            // A download is in progress, so setDownloadProgress decides between the progress bar
            // and the Read button.
            this.downloadButton.setFocusable(true);
            this.downloadButton.setTag(this.item);
            setDownloadProgress(progress);
          }
        }
      }
      // Runs after the download button logic, using the same restriction flag.
      updateShopButton(restricted);
      View comicsIcon = findViewById(R.id.comics_icon);
      // The comics icon and its bold label are shown only for comics; otherwise the icon is
      // hidden.
      if ((comicsIcon != null) && (this.item.isComic()))
      {
        comicsIcon.setVisibility(0);
        TextView comicsText = (TextView)findViewById(R.id.comics_text);
        if (comicsText != null)
          comicsText.setTypeface(EReaderApp.boldTypeface);
      }
      else if (comicsIcon != null)
        comicsIcon.setVisibility(8);
      // A new LoadDetailsTask is started on every call with a valid item.
      new LoadDetailsTask(this, (byte)0).execute(new Void[0]);
      if ((BookUtils.isPeriodical(this.item)) && (BookUtils.isPeriodical(this.item)))
      {
        // The observer is given the request. For an issue, the request asks for the issue's own
        // EAN and its subscription EAN; for a subscription, it asks for the latest issue EAN and
        // its own EAN. Each EAN is added only while its info field is null and the EAN is not
        // empty.
        ProductRequest request = new ProductRequest(getContext());
        request.addObserver(new ProductInfoObserver(this, request));
        if (this.item instanceof IssueItem)
        {
          if (this.productInfo == null)
            request.addEan(this.item.getEan());
          if ((this.subscriptionInfo == null) && (this.item.getSubscriptionEan() != null) && (this.item.getSubscriptionEan().length() > 0))
            request.addEan(this.item.getSubscriptionEan());
        }
        else if (this.item instanceof SubscriptionItem)
        {
          if ((this.productInfo == null) && (this.item.getLatestIssueEan() != null) && (this.item.getLatestIssueEan().length() > 0))
            request.addEan(this.item.getLatestIssueEan());
          if (this.subscriptionInfo == null)
            request.addEan(this.item.getEan());
        }
        // The request is sent only when at least one EAN was added, so periodicals whose info is
        // already loaded cause no network call.
        if ((request.eans != null) && (request.eans.size() > 0))
          request.sendRequest();
      }
      String synopsis = BookUtils.getSynopsis(this.item);
      // The synopsis text is passed with an empty string as the second argument.
      this.synopsisView.setSynopsis(synopsis, "");
    }
  }
}
