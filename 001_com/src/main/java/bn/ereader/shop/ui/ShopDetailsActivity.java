/*
 * Shows the details screen for one shop product. It is launched either with the product's
 * serialized protobuf bytes or with only an ean, in which case a ProductDetailsRequestHandler is
 * sent and its result comes back through update(). A result whose ean matches the field ean
 * becomes productItem; any other result becomes relatedProductItem, the linked issue or
 * subscription. dismissProgressDialog() fills the header and puts a ProductDetailsView for
 * periodicals, or a ProductDetailsTabView for everything else, into the details area. Download,
 * sample and purchase callbacks are sent to whichever of those two applies. Broadcast receivers
 * are registered in onResume and unregistered in onPause.
 */
package bn.ereader.shop.ui;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.accessibility.AccessibilityEvent;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.lorvoro.app.lib.R;
import bn.ereader.app.EReaderApp;
import bn.ereader.app.ui.BnBaseActivity;
import bn.ereader.common.TitleBarHelper;
import bn.ereader.receivers.BookEventListener;
import bn.ereader.receivers.EpubDownloadedReceiver;
import bn.ereader.receivers.PurchaseCompleteListener;
import bn.ereader.receivers.PurchaseCompleteReceiver;
import bn.ereader.receivers.SamplesContentListener;
import bn.ereader.receivers.SamplesContentReceiver;
import bn.ereader.shop.Product;
import bn.ereader.shop.ProductCallback;
import bn.ereader.shop.helper.ProductButtons;
import bn.ereader.shop.helper.ProductHelper;
import bn.ereader.shop.request.ProductDetailsRequestHandler;
import bn.ereader.util.AnalyticsParams;
import bn.ereader.util.AppUtils;
import bn.ereader.util.DebugLog;
import bn.ereader.views.CommonUI;
import bn.ereader.views.DetailsView;
import com.bn.api.shop.model.ShopProduct;
import com.google.protobuf.InvalidProtocolBufferException;
import shared.lib.common.text.StringUtil;

import java.util.ArrayList;
import java.util.Observable;
import java.util.Observer;

public class ShopDetailsActivity extends BnBaseActivity implements DialogInterface.OnCancelListener, BookEventListener,
      PurchaseCompleteListener, SamplesContentListener, Observer
{
   private static final String LOG_MODULE = "ShopDetailsActivity";
   private static final String INTENT_KEY_EAN = "ean";
   private static final String INTENT_KEY_PRODUCT = "product";
   private static final String INTENT_KEY_PURCHASE_STATUS = "purchaseStatus";
   private static final String INTENT_KEY_SUB_PURCHASE_STATUS = "subPurchaseStatus";
   private static final String INTENT_KEY_SOURCE = "sender";
   /**
    * The sender extra is compared with this value to decide whether a purchased ean is handed back
    * to ShopListActivity.
    */
   private static final String SENDER_SHOP_LIST_ACTIVITY = "ShopListActivity";

   /**
    * Only one of tabView and detailsView is in the details area at a time; each is created on
    * first need and reused afterwards.
    */
   private ProductDetailsTabView tabView;
   private ProductDetailsView detailsView;
   /**
    * Ean of the main product; update() compares every response against it to tell the main product
    * from the related one.
    */
   private String ean;
   private String sender;
   private Product productItem;
   private Product relatedProductItem;

   /**
    * Shown only when loadProduct runs with useProgressDialog set; update() and onPause dismiss it.
    */
   private ProgressDialog progressDialog3;
   public Dialog dialog2;

   /**
    * Created in onCreate before setupWithExtras, because the detail views built during setup are
    * given this callback.
    */
   private ProductCallback purchaseManager;
   private PurchaseCompleteReceiver purchaseCompleteReceiver;
   private IntentFilter purchaseFilter;

   private final EpubDownloadedReceiver epubDownloadedReceiver = new EpubDownloadedReceiver();
   private final SamplesContentReceiver samplesContentReceiver = new SamplesContentReceiver();

   /**
    * Does nothing for null and swallows any exception thrown by dismiss().
    */
   private static void dismissDialog(Dialog dialog)
   {
      try
      {
         if (dialog != null)
         {
            dialog.dismiss();
         }
      }
      catch (Exception e)
      {
      }
   }

   /**
    * A null or empty ean sends nothing. An already showing progress dialog is reused, so repeated
    * loads do not stack dialogs. Each call creates its own handler observed by this activity, and
    * update() detaches it.
    */
   private void loadProduct(String inEan, boolean useProgressDialog)
   {
      if (!StringUtil.isEmpty(inEan))
      {
         if (useProgressDialog)
         {
            if (progressDialog3 == null || !progressDialog3.isShowing())
            {
               progressDialog3 = ProductButtons.showProgressDialog(this,
                     getString(R.string.progress_loading_text));
            }
         } // else don't show dialog
         ProductDetailsRequestHandler runnable = new ProductDetailsRequestHandler(
               this);
         runnable.addObserver(this);
         runnable.setEan(inEan);
         runnable.sendRequest();
      }
   }

   /**
    * Despite its name this renders the product rather than closing a dialog, and does nothing
    * while productItem is null.
    */
   private void dismissProgressDialog()
   {
      if (productItem != null)
      {
         TextView titleView = (TextView) findViewById(R.id.product_title);
         titleView.setText(ProductHelper.getTitle(productItem.shopProduct));
         TextView authorView = (TextView) findViewById(R.id.product_author_tv);

         // The author line is visible only when getSizeType() returns 2 and the product is not a
         // periodical.
         if (EReaderApp.getSizeType() == 2 && !ProductHelper.isPeriodical(productItem.shopProduct))
         {
            authorView.setVisibility(View.VISIBLE);
         }
         else
         {
            authorView.setVisibility(View.GONE);
         }

         if (!ProductHelper.isPeriodical(productItem.shopProduct))
         {
            CommonUI.setAuthors(this, authorView,
                  ProductHelper.getAuthors(productItem.shopProduct));
         }

         // The reused detail view may still be attached from an earlier call; clearing first
         // avoids adding a view that already has a parent, which Android rejects with an
         // exception.
         ViewGroup detailsArea = (ViewGroup) findViewById(R.id.product_details);
         if (detailsArea != null)
         {
            detailsArea.removeAllViews();
         }
         if (ProductHelper.isPeriodical(productItem.shopProduct))
         {
            if (detailsView == null)
            {
               // Built once with the first product; later calls only pass the new product through
               // setProduct.
               detailsView = new ProductDetailsView(this, productItem,
                     purchaseManager);
               int padding = getResources().getDimensionPixelSize(R.dimen.details_padding);
               detailsView.setPadding(padding, 0, padding, padding);
            }
            if (detailsArea != null)
            {
               detailsArea.addView(detailsView);
            }
            detailsView.setProduct(productItem);
         }
         else
         {
            if (tabView == null)
            {
               tabView = new ProductDetailsTabView(this, productItem,
                     purchaseManager);
            }
            if (detailsArea != null)
            {
               detailsArea.addView(tabView);
            }
            tabView.setProduct(productItem);
         }
      }
   }

   /**
    * Handles both launch modes and is also re-run by onNewIntent. Missing extras, or no product
    * and no ean, finish the activity.
    */
   private void setupWithExtras(Intent intent)
   {
      DebugLog.log(LOG_MODULE, "setupWithExtras");
      Bundle extras = intent.getExtras();
      if (extras != null)
      {
         // if pendingItem is not null, then the product was passed in the
         // extras upon launching this activity
         Product pendingItem = null;
         byte[] productBytes = (byte[]) extras.get(INTENT_KEY_PRODUCT);
         if (productBytes != null)
         {
            try
            {
               // If parsing fails, pendingItem stays null and the code falls through to the
               // ean-only path.
               pendingItem = new Product(ShopProduct.parseFrom(productBytes), "");
            }
            catch (InvalidProtocolBufferException e)
            {
               e.printStackTrace();
            }

            if (pendingItem != null)
            {
               if (extras.containsKey(INTENT_KEY_PURCHASE_STATUS))
               {
                  // The extra must be stored as an Integer or this cast fails.
                  pendingItem.purchaseStatus = (Integer) extras
                        .get(INTENT_KEY_PURCHASE_STATUS);
               }
               if (extras.containsKey(INTENT_KEY_SUB_PURCHASE_STATUS))
               {
                  pendingItem.subPurchaseStatus = (Integer) extras
                        .get(INTENT_KEY_SUB_PURCHASE_STATUS);
               }
            }
         }

         // Without a product in the extras, the product is requested by its ean
         if (pendingItem != null && pendingItem.shopProduct != null)
         {
            if (DebugLog.enabled)
            {
               DebugLog.log(LOG_MODULE, " was launched with item ean = " + pendingItem.shopProduct.getEan());
            }
            ean = pendingItem.shopProduct.getEan();

            // Check if productItem was already populated
            if (productItem != null && productItem.shopProduct != null)
            {
               boolean isSameItem = productItem.shopProduct.getEan()
                     .equalsIgnoreCase(pendingItem.shopProduct.getEan());
               productItem = pendingItem;
               if (!isSameItem)
               {
                  // Initial pending item differs from this new item, refresh
                  // the details views.
                  dismissProgressDialog();
               }
            }
            else
            {
               productItem = pendingItem;
               dismissProgressDialog();
            }

            // An issue quietly loads its subscription, and a subscription quietly loads its latest
            // issue. Their ean differs from the field ean, so update() stores them as
            // relatedProductItem.
            if (ProductHelper.isIssue(productItem.shopProduct)
                  && !StringUtil.isEmpty(productItem.shopProduct.getSubscriptionEan()))
            {
               loadProduct(productItem.shopProduct.getSubscriptionEan(), false);
            }
            else if (ProductHelper.isSubscription(productItem.shopProduct)
                  && !StringUtil.isEmpty(productItem.shopProduct.getLatestIssueEan()))
            {
               loadProduct(productItem.shopProduct.getLatestIssueEan(), false);
            } // else do nothing
         }
         else
         {
            ean = (String) extras.get(INTENT_KEY_EAN);
            if (ean == null)
            {
               finish();
               return;
            }
            else
            {
               if (DebugLog.enabled)
               {
                  DebugLog.log(LOG_MODULE, " was launched with ean = " + ean);
               }
               // Nothing can be shown yet, so this load shows the progress dialog.
               loadProduct(ean, true);
            }
         }
         // Read on both paths, so onItemPurchased knows which screen opened this one.
         sender = extras.getString(INTENT_KEY_SOURCE);
      }
      else
      {
         finish();
      }
   }

   /**
    * Closes dialog2 if it is open and passes the intent to the purchase callback.
    */
   @Override
   public final void handleIntent(final Intent intent)
   {
      if (dialog2 != null)
      {
         dialog2.dismiss();
      }
      if (purchaseManager != null)
      {
         purchaseManager.handlePurchaseIntent(intent);
      }
   }

   /**
    * An error alert appears only when status is 1 and the result is neither cached nor retryable.
    * The finished request id is always forwarded to the view that matches the product type.
    */
   @Override
   public final void onRequestFinished(String requestId, int status,
         String message, String title, boolean isRetryable, boolean fromCache)
   {
      if (status == 1)
      {
         if (!fromCache && !isRetryable)
         {
            AppUtils.showErrorAlert((Activity) this, message, title);
         }
      }
      if (productItem != null && ProductHelper.isPeriodical(productItem.shopProduct) && detailsView != null)
      {
         detailsView.onDownloadFinished(requestId);
      }
      else if (tabView != null)
      {
         tabView.onDownloadFinished(requestId);
      }
   }

   @Override
   public final void onSamplesUpdated(ArrayList eans)
   {
      if (productItem != null && ProductHelper.isPeriodical(productItem.shopProduct) && detailsView != null)
      {
         detailsView.onDownloadListChanged(eans);
      }
      else if (tabView != null)
      {
         tabView.onDownloadListChanged(eans);
      }
   }

   @Override
   public final boolean isItemPending(String ean)
   {
      return purchaseManager != null && purchaseManager.isItemPending(ean);
   }

   /**
    * Refreshes the visible detail view. When this screen was opened from ShopListActivity, it also
    * records the ean in that class's static field.
    */
   public final void onItemPurchased(String purchasedEan)
   {
      if (!StringUtil.isEmpty(purchasedEan))
      {
         if (ProductHelper.isPeriodical(productItem.shopProduct) && detailsView != null)
         {
            detailsView.refresh();
         }
         else if (tabView != null)
         {
            tabView.refresh();
         }
         // Pass the purchase on to the shop list that opened this screen
         if (sender != null && sender.equalsIgnoreCase(SENDER_SHOP_LIST_ACTIVITY))
         {
            ShopListActivity.lastPurchasedEan = purchasedEan;
         }
      }
   }

   /**
    * Replaces any collected text with one fixed page-open description and returns true.
    */
   @Override
   public boolean dispatchPopulateAccessibilityEvent(AccessibilityEvent event)
   {
      event.getText().clear();
      event.getText().add(
            getResources().getString(R.string.details_cd_page_open));
      return true;
   }

   /**
    * A purchase is processed only for RESULT_OK with a non-empty EXTRA_EAN, using the current
    * product's purchaseInfo.
    */
   @Override
   protected void onActivityResult(int requestCode, int resultCode, Intent data)
   {
      if (data != null && data.getExtras() != null)
      {
         String ean = data.getExtras().getString("EXTRA_EAN");
         if (resultCode == Activity.RESULT_OK && purchaseManager != null
               && StringUtil.isNotEmpty(ean))
         {
            boolean isSubscription = data.getExtras().getBoolean(
                  "EXTRA_IS_SUBSCRIPTION");
            purchaseManager.processPurchase(ean, isSubscription,
                  productItem.purchaseInfo);
         }
      }
   }

   @Override
   public void onCancel(DialogInterface dialog)
   {
   }

   @Override
   public void onCreate(Bundle savedInstanceState)
   {
      super.onCreate(savedInstanceState);
      DebugLog.log(LOG_MODULE, "onCreate");
      // Android requires window features to be requested before content is set, so this must come
      // before setContentView.
      requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
      setProgressBarIndeterminateVisibility(false);
      setContentView(R.layout.details_activity);

      View detailsHeader = findViewById(R.id.details_header);
      boolean isLarge = EReaderApp.getSizeType() == 2;
      // The header is shown only when getSizeType() returns 2; otherwise the title bar built in
      // setContentView is used.
      detailsHeader.setVisibility(isLarge ? View.VISIBLE : View.GONE);
      TextView titleView = (TextView) findViewById(R.id.product_title);
      CommonUI.initDetailsTitle(this, titleView, isLarge);
      TextView authorsView = (TextView) findViewById(R.id.product_author_tv);
      authorsView.setTypeface(EReaderApp.sansTypeface);

      ImageButton closeButton = ((ImageButton) findViewById(R.id.close_button));
      if (closeButton != null)
      {
         closeButton.setOnClickListener(new CloseButtonListener(this));
      }

      purchaseManager = new ProductCallback();
      purchaseManager.setListener(this);
      purchaseFilter = new IntentFilter("com.bn.ereader.intent.action.purchase.complete");
      purchaseCompleteReceiver = new PurchaseCompleteReceiver();
      purchaseCompleteReceiver.setListener(this);

      samplesContentReceiver.setListener(this);
      epubDownloadedReceiver.setListener(this);
      // Runs last so the purchase callback and all receiver listeners already exist when loading
      // starts.
      setupWithExtras(getIntent());
   }

   @Override
   public boolean onCreateOptionsMenu(Menu menu)
   {
      MenuInflater inflater = getMenuInflater();
      inflater.inflate(R.menu.shopping_details_menu, menu);
      return super.onCreateOptionsMenu(menu);
   }

   @Override
   protected void onNewIntent(Intent intent)
   {
      super.onNewIntent(intent);
      setupWithExtras(intent);
   }

   @Override
   public boolean onOptionsItemSelected(MenuItem item)
   {
      boolean returnValue = true;

      switch (item.getItemId())
      {
         case R.id.home_menuitem:
         {
            Intent homeIntent = new Intent(this, AppUtils.getHomeActivityClass());
            // Tells the home screen which activity started it.
            homeIntent.putExtra("INTENT_KEY_FROM_ACTIVITY", "ShopDetailsActivity");
            startActivity(homeIntent);
            break;
         }
         default:
         {
            returnValue = super.onOptionsItemSelected(item);
            break;
         }
      }

      return returnValue;
   }

   @Override
   public void onPause()
   {
      super.onPause();
      DebugLog.log(LOG_MODULE, "onPause");

      // Matches the three registrations in onResume.
      AnalyticsParams.unregisterReceiverSafely(this, purchaseCompleteReceiver);
      AnalyticsParams.unregisterReceiverSafely(this, samplesContentReceiver);
      AnalyticsParams.unregisterReceiverSafely(this, epubDownloadedReceiver);

      dismissDialog(progressDialog3);
   }

   @Override
   public boolean onPrepareOptionsMenu(Menu menu)
   {
      // On tablets the home menu item is hidden.
      if (EReaderApp.isTablet)
      {
         menu.findItem(R.id.home_menuitem).setVisible(false);
      }

      return super.onPrepareOptionsMenu(menu);
   }

   @Override
   public void onResume()
   {
      super.onResume();
      DebugLog.log(LOG_MODULE, "onResume");

      // A new filter for samples and downloads is built on every resume; the purchase filter is
      // the one built in onCreate.
      registerReceiver(purchaseCompleteReceiver, purchaseFilter);
      IntentFilter samplesContentFilter = new IntentFilter(
            "com.bn.ereader.intent.update_samples");
      registerReceiver(samplesContentReceiver, samplesContentFilter);
      registerReceiver(epubDownloadedReceiver, new IntentFilter(
            "bn.ereader.intent.action.INTENT_EPUB_DOWNLOADED_BROADCAST"));
   }

   /**
    * When getSizeType() returns 2, the layout is wrapped in a DetailsView with a dialog-box
    * background. Otherwise it is placed inside the global title bar layout, in its global_body
    * frame, on a white background.
    */
   @Override
   public void setContentView(int layoutResID)
   {
      LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
      if (EReaderApp.getSizeType() == 2)
      {
         super.setContentView(new DetailsView(this, layoutResID,
               R.drawable.l_dialog_box));
      }
      else
      {
         // Must run before super.setContentView, because Android rejects feature requests after
         // content is set.
         getWindow().requestFeature(Window.FEATURE_NO_TITLE);
         View globalView = inflater.inflate(R.layout.global_titlebar, null);

         ImageView trumpet = (ImageView) globalView
               .findViewById(R.id.global_title_imageview);
         if (trumpet != null)
         {
            trumpet.setTag("SHOP_TAG");
         }
         TitleBarHelper.setupTitle(true,
               (TextView) globalView.findViewById(R.id.global_title_textview));

         View globalTitleBarRightPart = globalView
               .findViewById(R.id.global_titlebar_layout_rightpart);
         if (globalTitleBarRightPart != null)
         {
            // The right part of the title bar is hidden on this screen.
            globalTitleBarRightPart.setVisibility(View.GONE);
         }

         View globalBodyLayout = inflater.inflate(layoutResID, null);
         globalBodyLayout.setBackgroundResource(R.color.white);

         FrameLayout globalBody = (FrameLayout) globalView
               .findViewById(R.id.global_body);
         globalBody.addView(globalBodyLayout);

         super.setContentView(globalView);
         // Tablets get the header drawable and a fixed background color on its parent, and phones
         // get the green root with 4 pixels of top padding.
         if (EReaderApp.isTablet)
         {
            View globalTitleBarLayout = findViewById(R.id.global_titlebar_layout);
            if (globalTitleBarLayout != null)
            {
               globalTitleBarLayout
                     .setBackgroundResource(R.drawable.green_bar_header);
               ((View) globalTitleBarLayout.getParent())
                     .setBackgroundColor(0XFFE3E5E8);
            }
         }
         else
         {
            View globalTitleBarRoot = findViewById(R.id.global_titlebar_root);
            if (globalTitleBarRoot != null)
            {
               globalTitleBarRoot.setBackgroundResource(R.color.title_green);
               globalTitleBarRoot.setPadding(0, 4, 0, 0);
            }
         }
      }
   }

   /**
    * Dismisses the progress dialog for every notification, then reacts only to the
    * "ProductDetailsRequestHandler" tag. Example: launched with ean E, the response for E becomes
    * productItem. If that product passes the primary-ean check and is a subscription with latest
    * issue L while no related item exists yet, L is loaded quietly and the view is rendered.
    */
   @Override
   public void update(Observable observable, Object data)
   {
      dismissDialog(progressDialog3);
      if (data.equals("ProductDetailsRequestHandler"))
      {
         ProductDetailsRequestHandler handler = (ProductDetailsRequestHandler) observable;
         // Detaches the observer so a finished handler no longer calls back into this activity.
         handler.deleteObserver(this);
         if (handler != null)
         {
            if (handler.isSuccess())
            {
               ShopProduct apiProduct = handler.getProduct();
               if (apiProduct != null)
               {
                  if (ean != null
                        && ean.equalsIgnoreCase(apiProduct.getEan()))
                  {
                     productItem = new Product(apiProduct, "");
                     if (detailsView != null)
                     {
                        detailsView.product = productItem;
                     }
                     if (tabView != null)
                     {
                        tabView.product = productItem;
                     }
                  }
                  else
                  {
                     relatedProductItem = new Product(apiProduct, "");
                     if (detailsView != null)
                     {
                        detailsView.linkedProduct = relatedProductItem;
                     }
                  }

                  // Responses that pass the primary-ean check trigger a full render. Other
                  // responses only update the issue price on the periodical view.
                  if (apiProduct.getEan().equalsIgnoreCase(
                        ProductHelper.getPrimaryEan(apiProduct)))
                  {
                     if (productItem != null && relatedProductItem == null
                           && ProductHelper.isSubscription(productItem.shopProduct)
                           && !StringUtil.isEmpty(productItem.shopProduct.getLatestIssueEan()))
                     {
                        loadProduct(productItem.shopProduct.getLatestIssueEan(), false);
                     }
                     dismissProgressDialog();
                  }
                  else if (productItem != null && productItem.shopProduct != null)
                  {
                     // Uses the main product when it carries a subscription ean, and otherwise the
                     // related product.
                     ShopProduct targetProduct = !StringUtil
                           .isEmpty(productItem.shopProduct
                                 .getSubscriptionEan()) ? productItem.shopProduct
                           : relatedProductItem.shopProduct;
                     if (targetProduct != null
                           && ProductHelper.isPeriodical(productItem.shopProduct))
                     {
                        if (detailsView != null)
                        {
                           detailsView.showIssuePrice(targetProduct);
                        }
                     }
                  }
               }
               else
               {
                  Toast.makeText(
                        this,
                        getString(R.string.shop_failed_to_download_product_details),
                        Toast.LENGTH_LONG).show();
               }
            }
            else
            {
               // If the main ean fails, a load error dialog appears only when nothing is on screen
               // yet. If a related product fails, the handler's own error code and message are
               // shown instead.
               if (ean != null
                     && ean.equalsIgnoreCase(handler.requestedEan))
               {
                  if (productItem == null)
                  {
                     ProductButtons.showLoadErrorDialog(this, true);
                  }
               }
               else
               {
                  ProductButtons.showErrorDialog(this,
                        handler.getErrorCode(),
                        handler.getErrorMessage());
               }
            }
         }
         else
         {
            if (productItem == null)
            {
               ProductButtons.showLoadErrorDialog(this, true);
            }
         }
      }
   }
}
