/*
 * Shows product details in one fragment per edition: one for the ebook and, when the product has a
 * linked edition, one for the audiobook, with selectTab showing one fragment and hiding the other.
 * Startup goes through onCloudServiceReady, which may first refresh the stored credit
 * subscription, and then handleIntent picks an EAN and adds the first fragment. applyProductData
 * then sorts EANs into the two tabs and drives switchTab so both fragments get created. Instances
 * share pdpList: a resuming instance strips the fragments from the paused ones, and each rebuilds
 * its fragments through handleIntent when it resumes again.
 */
package com.lorvoro.lib.shop.productdetails;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import app.library.ProductListener;
import app.model.ProfileContract;
import app.model.ProfileHelper;

import subscription.CreditPurchaseRequest;
import subscription.CreditSubscriptionRequest;

import com.lorvoro.lib.globalnav.TargetConfiguration;
import com.bn.gpb.account.GpbAccount;
import com.bn.gpb.account.GpbPurchase;
import com.bn.nook.app.NookApplication;
import com.bn.nook.cloud.iface.Log;
import com.bn.nook.model.product.ParcelableProduct;
import com.bn.nook.model.product.Product;
import com.bn.nook.model.profile.Profile;
import com.bn.nook.util.ActivityHelper;
import com.bn.nook.util.CommonLaunchUtils;
import com.bn.nook.util.DeviceUtils;
import com.bn.nook.util.DeviceUtils2;
import com.bn.nook.util.LaunchUtils;
import com.bn.nook.util.ReaderUtils;
import com.bn.nook.util.ThemeHelper;
import com.bn.nook.util.UiPreferences;
import com.lorvoro.lib.epdcommon.EpdUtils;
import com.lorvoro.lib.settings.AudiobookSubscriptionDialogActivity;
import com.lorvoro.lib.shop.ShopCloudRequestActivity;
import com.lorvoro.lib.shop.ShopCommonActivity;
import com.lorvoro.usage.AnalyticsManager;
import com.lorvoro.usage.AnalyticsTypes;
import com.lorvoro.view.BottomBarLayout;
import com.lorvoro.view.DialogBuilder;
import com.lorvoro.view.SafeToast;
import com.samsung.android.sdk.multiwindow.SMultiWindowActivity;

import config.AppConfig;
import credits.CreditSubscription;
import credits.CreditSubscriptionStore;
import details.DetailsIntentState;
import fonts.FontLoader;
import com.lorvoro.styleutils.NookStyle;
import provider.BookProvider;

import com.lorvoro.cloudcall.CloudRequestError;

import reader.state.BookState;

import java.util.List;

import com.lorvoro.app.lib.R;

/**
 * Serves as host for ProductDetailsFragment and receives the callbacks of the credit subscription
 * and credit purchase requests, which it starts itself.
 */
public class LcdProductDetailsActivity
  extends ShopCloudRequestActivity
  implements ProductDetailsFragment.ProductDetailsHost, CreditSubscriptionRequest.Callback, CreditPurchaseRequest.Callback, ProductListener
{
  private static final String TAG = "LcdProductDetailsActivity";
  /**
   * EAN of the product on screen. handleIntent sets it, the tab handlers replace it, and getEan2
   * returns it to the fragments.
   */
  protected String ean;
  /**
   * Fragment in the book tab slot. applyProductData may move its instance into audiobookFragment
   * when the first loaded product turns out to be an audiobook.
   */
  private ProductDetailsFragment ebookFragment;
  /**
   * Stays null until applyProductData or onBookTabClicked assigns it. Until then, the book tab
   * falls back to the linked product's EAN.
   */
  protected String ebookEan;
  private ProductDetailsFragment audiobookFragment;
  protected String audiobookEan;
  /**
   * Progress of switchTab's sequence: BOOK, then AUDIOBOOK, then FINISHED. After FINISHED, further
   * page loads no longer switch tabs.
   */
  private int tabState = Tabs.BOOK;
  /**
   * The tab that switchTab selected last, so that its second step can go back to the other one.
   */
  private int lastTabState = Tabs.BOOK;
  /**
   * Loaded from CreditSubscriptionStore in checkCreditSubscription. The response handlers update
   * it and save it back.
   */
  private CreditSubscription creditSubscription;
  /**
   * Remembered from the upgrade result in onActivityResult, and later written into the purchase
   * record by handlePurchaseCreditSubscriptionResponse.
   */
  private float subscriptionPrice;
  /**
   * True when the upgrade result bundle asked for exactly one credit.
   */
  private boolean singleCredit;
  private ProfileHelper.AccountState profile;
  private DialogBuilder dialog;
  /**
   * Application-wide list of paused details activities. onPause adds this instance, and onResume
   * and onDestroy take it out.
   */
  private List pdpList;
  private View frameView;
  /**
   * Set once removeFragments has run. It makes repeated calls no-ops, and onResume uses it to
   * rebuild through handleIntent.
   */
  private boolean fragmentsRemoved = false;
  /**
   * Ensures onFirstShown is called at most once per fragment, the first time selectTab shows an
   * existing fragment.
   */
  private boolean ebookTabShown = false;
  private boolean audiobookTabShown = false;
  private BottomBarLayout bottomBar;
  private ProgressBar progressBar;
  private ViewGroup container;
  protected Product product;
  /**
   * Read from the "search_from_type" extra. Value 3 selects the library bottom bar tab and value 4
   * marks a launch from the audiobook store.
   */
  private int searchFromType;
  
  /**
   * Tab constants. selectTab switches on the literals 0 and 1, which match BOOK and AUDIOBOOK.
   */
  private class Tabs
  {
    public static final int BOOK = 0;
    public static final int AUDIOBOOK = 1;
    public static final int FINISHED = 2;
    private Tabs() {}
  }
  
  /**
   * Tries the EAN sources in order: the "product_details_ean" extra, then the entry at
   * "product_details_initial_position" in "product_details_eans_list", then the ean or EAN query
   * parameter of a data URI whose last segment is "detail". The first hit calls showEbookFragment,
   * and if no source yields an EAN the activity finishes.
   */
  private void handleIntent()
  {
    boolean handledIntent = false;
    
    Intent i = getIntent();
    Bundle bundle = getIntent().getExtras();
    if (bundle != null)
    {
      String ean = bundle.getString("product_details_ean");
      String componentName = bundle.getString("component_name");
      boolean isTabHidden = bundle.getBoolean("extra_hide_tabs");
      
      // Reset before storing, so a component name or hide-tabs flag from an earlier intent does
      // not carry over.
      DetailsIntentState.reset();
      DetailsIntentState.setComponentName(componentName);
      DetailsIntentState.setHideTabs(isTabHidden);
      
      Log.d("LcdProductDetailsActivity", "handleIntent: " + i + ", ean: " + ean + ", bundle: " + bundle);
      
      Uri contentUri = (Uri) bundle.get("product_details_extra_contenturi");
      // Extras count only when there is no content URI or the URI lies under BookProvider's
      // content URI. Any other URI skips straight to the data URI path below.
      if ((contentUri == null) || (contentUri.toString().startsWith(BookProvider.contentUri.toString())))
      {
        if (!TextUtils.isEmpty(ean))
        {
          this.ean = ean;
          handledIntent = true;
          showEbookFragment();
        }
        else if ((!handledIntent) && (bundle.containsKey("product_details_eans_list")))
        {
          String[] eans = bundle.getStringArray("product_details_eans_list");
          if (eans != null)
          {
            // The position defaults to 0. For example, a list of three EANs with position 1 shows
            // the second EAN.
            int pos = bundle.getInt("product_details_initial_position", 0);
            String einitEan = eans[pos];
            Log.d("LcdProductDetailsActivity", "handleIntent: eans received length: " + eans.length + ", pos: " + pos + ", eans: " + eans + ", ean: " + einitEan);
            if (!TextUtils.isEmpty(einitEan))
            {
              this.ean = einitEan;
              handledIntent = true;
              showEbookFragment();
            }
          }
        }
      }
    }
    // Also reached when extras exist but gave no usable EAN. For example, a URI ending in
    // /detail?EAN=X with no lowercase ean parameter sets ean to X.
    if (!handledIntent)
    {
      Uri uri = i.getData();
      if (uri != null)
      {
        Log.d("LcdProductDetailsActivity", "handleIntent uri=" + uri);
        if ("detail".equals(uri.getLastPathSegment()))
        {
          String queryEan = uri.getQueryParameter("ean");
          if (TextUtils.isEmpty(queryEan)) {
            queryEan = uri.getQueryParameter("EAN");
          }
          if (!TextUtils.isEmpty(queryEan))
          {
            this.ean = queryEan;
            handledIntent = true;
            showEbookFragment();
          }
        }
      }
    }
    // Without an EAN there is nothing to load, so the screen closes.
    if (!handledIntent) {
      finish();
    }
  }
  
  /**
   * Unlike showEbookFragment, the fragment is not put on the back stack. commitAllowingStateLoss
   * lets the commit go through even after the activity's state has been saved.
   */
  private void addFragment(Fragment f)
  {
    if (f == null) {
      return;
    }
    FragmentManager fm = getSupportFragmentManager();
    FragmentTransaction transaction = fm.beginTransaction();
    transaction.add(R.id.product_details_activity_frame_layout, f).commitAllowingStateLoss();
  }
  
  /**
   * Null is ignored, so selectTab can hide the other tab's fragment before it exists.
   */
  private void hideFragment(Fragment f)
  {
    if (f == null) {
      return;
    }
    FragmentManager fm = getSupportFragmentManager();
    FragmentTransaction transaction = fm.beginTransaction();
    transaction.hide(f).commitAllowingStateLoss();
  }
  
  private void showFragment(Fragment f)
  {
    if (f == null) {
      return;
    }
    FragmentManager fm = getSupportFragmentManager();
    FragmentTransaction transaction = fm.beginTransaction();
    transaction.show(f).commitAllowingStateLoss();
  }

  /**
   * True only for a child profile whose shop permission check returns false. It is false when no
   * profile was loaded. The debug block only logs.
   */
  private boolean isRestrictedProfile()
  {
	boolean isChildRestrictProfile = false;
	if(AppConfig.debug){	    	
    	if(this.profile != null && this.profile.getProfileId() != 0){
    		Log.d(TAG, "isRestrictProfile: profile_id "+this.profile.getProfileId()+" Is Child "+this.profile.isChildProfile()+" Permission to shop "+Profile.isSetPermOrPrefBlocking(getApplicationContext(), this.profile.getProfileId(), ProfileContract.SHOP, "shop"));
    	}
    	else{
    		Log.d(TAG, "isRestrictProfile: profile info is not exist.");
    	}
    }
    
    if(this.profile != null) {
        isChildRestrictProfile = this.profile.isChildProfile() && !Profile.isSetPermOrPrefBlocking(getApplicationContext(), this.profile.getProfileId(), ProfileContract.SHOP, "shop");
    }
    return isChildRestrictProfile;
  }
  
  /**
   * Called on other instances from onResume and on this one from onDestroy. It removes both
   * fragments, releases their observers and clears the references. The flag keeps a second call
   * from doing anything until onResume has rebuilt the fragments.
   */
  private void removeFragments()
  {
    if (this.fragmentsRemoved) {
      return;
    }
    if (this.ebookFragment != null)
    {
      FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
      transaction.remove(this.ebookFragment);
      transaction.commitAllowingStateLoss();
      this.ebookFragment.releaseObserver();
    }
    if (this.audiobookFragment != null)
    {
      FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
      transaction.remove(this.audiobookFragment);
      transaction.commitAllowingStateLoss();
      this.audiobookFragment.releaseObserver();
    }
    this.ebookFragment = null;
    this.audiobookFragment = null;
    this.fragmentsRemoved = true;
  }
  
  /**
   * Needs product to be set by applyProductData first, because the log line dereferences it.
   * Without a stored ebook EAN, it adopts the linked product's EAN; with neither, the tap is
   * ignored.
   */
  protected void onBookTabClicked()
  {
    Log.d("LcdProductDetailsActivity", "onBookTabClicked --> isLinkedProduct  present : " + (this.product.getLinkedProduct() != null) + " mEbookEan : " + this.ebookEan);
    if ((this.ebookEan == null) && (this.product.getLinkedProduct() == null)) {
      return;
    }
    if (this.ebookEan == null)
    {
      this.ebookEan = this.product.getLinkedProduct().getEan();
      this.ean = this.ebookEan;
    }
    else
    {
      this.ean = this.ebookEan;
    }
    selectTab(Tabs.BOOK);
  }

  /**
   * Mirrors onBookTabClicked for the audiobook slot, caching the linked EAN in audiobookEan the
   * first time.
   */
  protected void onAudiobookTabClicked()
  {
    Log.d("LcdProductDetailsActivity", "onAudiobookTabClicked --> isLinkedProduct  present : " + (this.product.getLinkedProduct() != null) + " mAudiobookEan  : " + this.audiobookEan);
    if ((this.audiobookEan == null) && (this.product.getLinkedProduct() == null)) {
      return;
    }
    if (this.audiobookEan == null)
    {
      this.audiobookEan = this.product.getLinkedProduct().getEan();
      this.ean = this.audiobookEan;
    }
    else
    {
      this.ean = this.audiobookEan;
    }
    selectTab(Tabs.AUDIOBOOK);
  }
  
  // On the first two page loads, alternates between the two tabs so that both fragments get created.
  private void switchTab()
  {
    if (this.tabState == Tabs.FINISHED) {
      return;
    }
    // Trace for an ebook product: the first call clicks the audiobook tab (creating that
    // fragment), sets lastTabState to AUDIOBOOK and moves tabState to AUDIOBOOK. The second call
    // sees AUDIOBOOK, clicks the book tab back and moves to FINISHED, so the user ends on the
    // edition they opened.
    if (this.tabState == Tabs.BOOK)
    {
      if (this.product.isAudiobook())
      {
        onBookTabClicked();
        this.lastTabState = Tabs.BOOK;
      }
      else
      {
        onAudiobookTabClicked();
        this.lastTabState = Tabs.AUDIOBOOK;
      }
      this.tabState = Tabs.AUDIOBOOK;
    }
    else if (this.tabState == Tabs.AUDIOBOOK)
    {
      if (this.lastTabState == Tabs.BOOK)
      {
        onAudiobookTabClicked();
        this.lastTabState = Tabs.AUDIOBOOK;
      }
      else if (this.lastTabState == Tabs.AUDIOBOOK)
      {
        onBookTabClicked();
        this.lastTabState = Tabs.BOOK;
      }
      this.tabState = Tabs.FINISHED;
    }
  }
  
  @Override
  public void applyProductData(data.ProductDataLoader.ProductDataEntry productData)
  {
    boolean fromAudiobookStore = false;
    this.searchFromType = getIntent().getIntExtra("search_from_type", 0);
    // Value 4 is the same audiobook store marker that updateBottomBarSelection uses.
    fromAudiobookStore = this.searchFromType == 4;
    
    ShopCommonActivity.hideViews(this.progressBar);
    
    Log.d("LcdProductDetailsActivity", "onPageLoaded : " + fromAudiobookStore);
    
    this.product = productData.product;
    resumeAnalytics();
    NookStyle.setDisplayHomeAsUpEnabledWithTextSize(this, true, getResources().getDimensionPixelSize(R.dimen.pdp_action_bar_title_text_size));
    if ((this.product != null) && (this.product.hasValues())) {
      if ((!DetailsIntentState.isPending()) && (hasLinkedEan()) && (!isEobDetailsRequest()) && (!EpdUtils.isEpd())) {
        if (this.product.isAudiobook())
        {
          // The first fragment is always created by showEbookFragment. When it actually shows an
          // audiobook, the instance moves to the audiobook slot so the tab logic treats it as the
          // audiobook tab.
          if (this.audiobookFragment == null)
          {
            if (this.ebookFragment != null) {
              this.audiobookFragment = this.ebookFragment;
            }
            this.ebookFragment = null;
          }
          this.audiobookEan = this.ean;
        }
        else if (fromAudiobookStore)
        {
          // An ebook opened from the audiobook store jumps to the audiobook tab at once, using the
          // linked product's EAN.
          onAudiobookTabClicked();
        }
        else
        {
          this.ebookEan = this.ean;
        }
        // Runs on every qualifying load. Once tabState is FINISHED it returns immediately.
        switchTab();
      }
    }
  }
  
  /**
   * Closes the reader and marks the intent, so that onBackPressed reopens the reader by ean.
   */
  public void relaunchProduct()
  {
    finishReader();
    getIntent().putExtra("extra_relaunch_ean", true);
  }
  
  /**
   * Removing "extra_product" keeps onBackPressed from relaunching a reader from that parcel.
   */
  public void finishReader()
  {
    ActivityHelper.sendBroadcast(this, new Intent("com.bn.intent.action.FINISH_READER"));
    getIntent().removeExtra("extra_product");
  }
  
  public void finishAudiobookPlayer()
  {
    ActivityHelper.sendBroadcast(this, new Intent("com.lorvoro.bnaudiobooksdk.intent.finish_player"));
    getIntent().removeExtra("extra_product");
  }
  
  @Override
  protected void onCloudServiceReady()
  {
    if (isFinishing()) {
      return;
    }
    if (NookApplication.hasFeature(65)) {
      checkCreditSubscription();
    } else {
      handleIntent();
    }
  }
  
  @Override
  public void showArchiveDialog(Product product, ProductListener listener)
  {
    if (product == null) {
      return;
    }
    finishReader();
    if (product.isAudiobook()) {
      finishAudiobookPlayer();
    }
    super.showArchiveDialog(product, listener);
  }
  
  /**
   * Only restarts once product data has loaded and the book slot holds a fragment. It finishes
   * this activity and starts the same intent again.
   */
  public void restartActivity()
  {
    if ((this.product == null) || (!this.product.hasValues())) {
      return;
    }
    if (this.ebookFragment == null) {
      return;
    }
    Intent pdpIntent = getIntent();
    pdpIntent.addFlags(65536);
    finish();
    startActivity(pdpIntent);
  }
  
  /**
   * Creates a fragment for the current ean whatever its format. It tags it with the class's simple
   * name and puts it on the back stack. applyProductData may later move it to the audiobook slot.
   */
  protected void showEbookFragment()
  {
    this.ebookFragment = ProductDetailsFragment.newInstance(this.ean);
    FragmentManager fm = getSupportFragmentManager();
    FragmentTransaction transaction = fm.beginTransaction();
    transaction.add(R.id.product_details_activity_frame_layout, this.ebookFragment, ProductDetailsFragment.class.getSimpleName());
    transaction.addToBackStack(null);
    transaction.commitAllowingStateLoss();
  }
  
  public void checkCreditSubscription()
  {
    this.creditSubscription = CreditSubscriptionStore.load(this);
    // Stored subscription details are reused for one hour before being requested again.
    long now = System.currentTimeMillis();
    now -= 3600000L;
    // A lastUpdated of 0 means nothing was ever stored. For example, data saved 90 minutes ago is
    // older than now minus 3600000 ms and triggers a request, while data from 20 minutes ago goes
    // straight to handleIntent.
    if ((this.creditSubscription.getLastUpdated() == 0L) || (this.creditSubscription.getLastUpdated() < now))
    {
      ShopCommonActivity.showViews(this.progressBar);
      // Both the response and the error callback end in handleIntent, so the page loads after the
      // request either way.
      new CreditSubscriptionRequest(getCloudService(), this).start();
    }
    else
    {
      handleIntent();
    }
  }
  
  @Override
  public String getEan2()
  {
    return this.ean;
  }
  
  /**
   * True when the loaded product carries a linked product, or when both tab EANs are already
   * known.
   */
  public boolean hasLinkedEan()
  {
    return ((this.product != null) && (this.product.getLinkedProduct() != null)) || ((this.ebookEan != null) && (this.audiobookEan != null));
  }
  
  /**
   * An existing fragment is shown, and onFirstShown is called on its first showing. A missing
   * fragment is created from the stored EAN for that tab, with title info first, and added. The
   * other tab's fragment is hidden. Values other than 0 and 1 do nothing.
   */
  public void selectTab(int tab)
  {
    switch (tab)
    {
    case 0: 
      if (this.ebookFragment != null)
      {
        showFragment(this.ebookFragment);
        if (!this.ebookTabShown)
        {
          this.ebookFragment.onFirstShown();
          this.ebookTabShown = true;
        }
      }
      else
      {
        this.ebookFragment = ProductDetailsFragment.newInstance(this.ebookEan);
        this.ebookFragment.setTitleInfoFirst(true);
        addFragment(this.ebookFragment);
      }
      hideFragment(this.audiobookFragment);
      break;
    case 1: 
      if (this.audiobookFragment != null)
      {
        showFragment(this.audiobookFragment);
        if (!this.audiobookTabShown)
        {
          this.audiobookFragment.onFirstShown();
          this.audiobookTabShown = true;
        }
      }
      else
      {
        this.audiobookFragment = ProductDetailsFragment.newInstance(this.audiobookEan);
        this.audiobookFragment.setTitleInfoFirst(true);
        addFragment(this.audiobookFragment);
      }
      hideFragment(this.ebookFragment);
    }
  }
  
  @Override
  protected void deleteItem(Product product, Context context)
  {
    finishReader();
    if (product.isAudiobook()) {
      finishAudiobookPlayer();
    }
    super.deleteItem(product, context);
  }
  
  @Override
  public void handleCreditSubscriptionDetailsError(CloudRequestError error)
  {
    Log.d("LcdProductDetailsActivity", "handleCreditSubscriptionDetailsError: " + error);
    ShopCommonActivity.hideViews(this.progressBar);
    handleIntent();
  }
  
  @Override
  public void handleCreditSubscriptionDetailsResponse(GpbAccount.CreditSubscriptionResponseV1 response)
  {
    Log.d("LcdProductDetailsActivity", "handleCreditSubscriptionDetailsResponse: Successful call");
    ShopCommonActivity.hideViews(this.progressBar);
    if (!response.getIsFreeTrialEligible()) {
      if ("ACTIVE".equals(response.getSubscriptionStatus())) {
        this.creditSubscription.applyResponse(response);
      } else {
        this.creditSubscription.setStatus("INACTIVE", response.getTotalAvailableCredit(), response.getCanceledSubscriptionDate(), System.currentTimeMillis(), response.getExpiryDays());
      }
      CreditSubscriptionStore.save(this, this.creditSubscription);
    }
    handleIntent();
  }
  
  /**
   * Sets the tutorial flag that showNotSupportedDialog reads, so the dialog is not shown again
   * after Close.
   */
  private void onDialogCloseClicked(View view)
  {
	  UiPreferences.setTutorialFlag("pref_show_not_support_purchase", true);
    this.dialog.dismiss();
  }
  
  /**
   * Every dismissal, including one through the close button, writes the same key with
   * setFavoriteFlag.
   */
  private static void onDialogDismissed(DialogInterface dialog)
  {
	  UiPreferences.setFavoriteFlag("pref_show_not_support_purchase", true);
  }
  
  /**
   * Returns early when finishing or when the dialog is already up. Otherwise it builds the dialog,
   * with hardware-specific text, and shows it only if the tutorial flag is still false. The window
   * sits at the bottom with a 10% vertical margin and a transparent background.
   */
  public void showNotSupportedDialog()
  {
    if (isFinishing()) {
      return;
    }
    if ((this.dialog != null) && (this.dialog.isShowing())) {
      return;
    }
    DialogBuilder.Builder builder = new DialogBuilder.Builder(this);
    LayoutInflater inflater = getLayoutInflater();
    View view = inflater.inflate(R.layout.does_not_support_purchaesd_layout, null);
    builder.setView(view);
    this.dialog = builder.create();
    boolean isChecked = UiPreferences.getTutorialFlag("pref_show_not_support_purchase", false);
    TextView textView = (TextView)view.findViewById(R.id.txt_dia);
    if (DeviceUtils.isHardwareLenovo()) {
      textView.setText(getString(R.string.does_not_support_purchased_nook));
    } else {
      textView.setText(getString(R.string.does_not_support_purchased));
    }
    view.findViewById(R.id.btn_close).setOnClickListener(new View.OnClickListener()
    {
      public void onClick(View view)
      {
        LcdProductDetailsActivity.this.onDialogCloseClicked(view);
      }
    });
    this.dialog.setOnDismissListener(new DialogInterface.OnDismissListener()
    {
      public void onDismiss(DialogInterface dialog)
      {
        LcdProductDetailsActivity.onDialogDismissed(dialog);
      }
    });
    this.dialog.getWindow().setBackgroundDrawableResource(R.color.transparent);
    this.dialog.getWindow().setGravity(80);
    this.dialog.getWindow().getAttributes().verticalMargin = 0.1F;
    if (!isChecked) {
      this.dialog.show();
    }
  }
  
  /**
   * Tab 0 maps to the book tab; any other value maps to the audiobook tab.
   */
  public void onTabSelected(int tab)
  {
    if (tab == 0) {
      onBookTabClicked();
    } else {
      onAudiobookTabClicked();
    }
  }
  
  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data)
  {
    super.onActivityResult(requestCode, resultCode, data);
    switch (requestCode)
    {
    // Both fragments reload their product view, for example after the user returns from a flow
    // that may have changed ownership.
    case 1351: 
      if (resultCode == -1)
      {
        if (this.ebookFragment != null) {
          this.ebookFragment.resumeProductView();
        }
        if (this.audiobookFragment != null) {
          this.audiobookFragment.resumeProductView();
        }
      }
      break;
    // Passes the EAN, price, credit count and caller from the bundle on to the audiobook
    // confirmation screen.
    case 1600: 
      if (resultCode == -1)
      {
        Bundle bundle = data.getBundleExtra("com.lorvoro.lib.settings.extra.purchasing.info");
        CommonLaunchUtils.launchAudiobookConfirmation(this, bundle.getString("com.lorvoro.lib.settings.extra.ean"), bundle.getFloat("com.lorvoro.lib.settings.extra.subscription.price"), bundle.getInt("com.lorvoro.lib.settings.extra.number.of.credits"), bundle.getInt("com.lorvoro.lib.settings.extra.caller"));
      }
      break;
    case 1560: 
      if (resultCode == -1)
      {
        ShopCommonActivity.showViews(this.progressBar);
        Bundle bundle = data.getBundleExtra("com.lorvoro.lib.settings.extra.purchasing.info");
        int caller = bundle.getInt("com.lorvoro.lib.settings.extra.caller");
        // Caller 0 is treated as an upgrade: the price is remembered and the purchase starts with
        // type 2. Every other caller is a renewal with type 4.
        if (caller == 0)
        {
          AnalyticsManager.reportSubscriptionViewed("LcdProductDetailsActivity", "Upgrade", "Yes");
          this.subscriptionPrice = bundle.getFloat("com.lorvoro.lib.settings.extra.subscription.price");
          this.singleCredit = (bundle.getInt("com.lorvoro.lib.settings.extra.number.of.credits") == 1);
          startPurchase(2, bundle);
        }
        else
        {
          AnalyticsManager.reportSubscriptionViewed("LcdProductDetailsActivity", "Renew", "NA");
          startPurchase(4, bundle);
        }
      }
      break;
    }
  }
  
  /**
   * On web-purchase devices it opens the subscription browser, whose flag is true only for
   * dialogType 1; with the 2 or 4 passed from onActivityResult it is false. Otherwise a
   * CreditPurchaseRequest reports back through the two handlers below.
   */
  private void startPurchase(int dialogType, Bundle bundle)
  {
    if (DeviceUtils.isPurchaseEnableViaWeb()) {
      LaunchUtils.launchAudiobookSubscriptionBrowser(this, dialogType == 1);
    } else {
      new CreditPurchaseRequest(getCloudService(), this, bundle.getString("com.lorvoro.lib.settings.extra.ean"), bundle.getFloat("com.lorvoro.lib.settings.extra.subscription.price"), dialogType, true).start();
    }
  }
  
  @Override
  public void handlePurchaseCreditSubscriptionResponse(GpbPurchase.PurchaseCreditSubscriptionResponseV1 response)
  {
    Log.d("LcdProductDetailsActivity", "handlePurchaseCreditSubscriptionResponse: Successful call");
    ShopCommonActivity.hideViews(this.progressBar);
    this.creditSubscription.setPurchase(response.getEan(), "ACTIVE", this.subscriptionPrice, response.getTotalAvailableCredit(), response.getNextRenewDate(), System.currentTimeMillis());
    CreditSubscriptionStore.save(this, this.creditSubscription);
    if (this.audiobookFragment != null) {
      this.audiobookFragment.refreshProductView();
    } else if (this.ebookFragment != null) {
      this.ebookFragment.refreshProductView();
    }
    Bundle bundle = new Bundle();
    bundle.putInt("com.lorvoro.lib.settings.extra.dialog.type", 0);
    bundle.putInt("com.lorvoro.lib.settings.extra.number.of.credits", response.getTotalAvailableCredit());
    bundle.putBoolean("com.lorvoro.lib.settings.extra.redirect.shop", false);
    Intent startPurchaseFlowIntent = new Intent(this, AudiobookSubscriptionDialogActivity.class);
    startPurchaseFlowIntent.putExtra("com.lorvoro.lib.settings.extra.purchasing.info", bundle);
    startActivity(startPurchaseFlowIntent);
  }
  
  @Override
  public void handlePurchaseCreditSubscriptionError(CloudRequestError error)
  {
    ShopCommonActivity.hideViews(this.progressBar);
    Log.e("LcdProductDetailsActivity", "handlePurchaseCreditSubscriptionError: " + error);
    LaunchUtils.handleKnownError(this, error);
  }
  
  @Override
  public void onBackPressed()
  {
    if (getIntent().hasExtra("com.lorvoro.lib.shop.extra.from.oobe"))
    {
      Intent i = new Intent("com.encore.intent.action.shop");
      startActivity(i);
    }
    else if ((getIntent().hasExtra("extra_product")) && (getIntent().getParcelableExtra("extra_product") != null))
    {
      ParcelableProduct p = (ParcelableProduct)getIntent().getParcelableExtra("extra_product");
      // Without a local path, the parcel takes the full path BookState currently holds, so the
      // reader can reopen the file.
      if (TextUtils.isEmpty(p.getLocalFilePath())) {
        p.setLocalFilePathRaw(BookState.getInstance().getFullPath());
      }
      if (DeviceUtils2.isMagazineProduct(p))
      {
        ReaderUtils.launchReaderInStore(this, p);
      }
      else if (p.isLastRead())
      {
        CommonLaunchUtils.openLastReadBook(this, false);
      }
      else if ((p.isSample()) && (getIntent().hasExtra("extra_eob_details_request")) && (getIntent().getBooleanExtra("extra_eob_details_request", false)))
      {
        Bundle bndle = new Bundle();
        bndle.putBoolean("launch_from_eob", true);
        ReaderUtils.launchReaderWithBundle(this, p, bndle);
        // Returns before finish(), so in this case the activity is not finished here and
        // entitlements are not checked.
        return;
      }
    }
    else if ((getIntent().hasExtra("extra_relaunch_ean")) && (!TextUtils.isEmpty(this.ean)))
    {
      ReaderUtils.launchReaderByPathAsync(this, this.ean, null);
    }
    finish();
    overridePendingTransition(0, 0);
    // Uses the product loaded by applyProductData, which is still null if no data arrived.
    if (this.ebookFragment != null) {
      this.ebookFragment.checkEntitlements(this.product);
    }
  }
  
  @Override
  public void onCreate(Bundle savedInstanceState)
  {
    FontLoader.init(this);
    ThemeHelper.applyTheme(this);
    super.onCreate(savedInstanceState);
    setContentView(R.layout.product_details_activity);
    // The status bar color is set explicitly only on SDK 34 and below.
    if (Build.VERSION.SDK_INT <= 34) {
      getWindow().setStatusBarColor(getResources().getColor(R.color.status_bar_color));
    }
    int titleTxtSize = getResources().getDimensionPixelSize(R.dimen.pdp_action_bar_title_text_size);
    NookStyle.apply(this);
    NookStyle.setDisplayHomeAsUpEnabledWithTextSize(this, true, titleTxtSize);
    // The profile is read once here. isRestrictedProfile uses it for every later menu check.
    this.profile = ProfileHelper.getCurrentProfile(getContentResolver());
    this.pdpList = NookApplication.getPDPList();
    this.bottomBar = ((BottomBarLayout)findViewById(R.id.bottom_bar));
    updateBottomBarSelection();
    this.frameView = findViewById(R.id.product_details_activity_frame_layout);
    this.progressBar = ((ProgressBar)findViewById(R.id.pd_progress));
    this.container = ((ViewGroup)findViewById(R.id.pdp_container));
    
    // Multi-window changes rebuild the bottom bar and report the new orientation and window size.
    // onModeChanged tells the fragments to re-lay out only when leaving multi-window, while
    // onSizeChanged always does.
    addStateChangeListener(new SMultiWindowActivity.StateChangeListener()
    {
      @Override
      public void onModeChanged(boolean inMultiWindowMode)
      {
        LcdProductDetailsActivity.this.rebuildBottomBar();
        if (!inMultiWindowMode)
        {
          if (LcdProductDetailsActivity.this.ebookFragment != null) {
            LcdProductDetailsActivity.this.ebookFragment.onWindowLayoutChanged();
          }
          if (LcdProductDetailsActivity.this.audiobookFragment != null) {
        	  LcdProductDetailsActivity.this.audiobookFragment.onWindowLayoutChanged();
          }
        }
        CommonLaunchUtils.reportOrientation(LcdProductDetailsActivity.this, LcdProductDetailsActivity.this.getResources().getConfiguration().orientation, LcdProductDetailsActivity.this.getRectInfo().width(), LcdProductDetailsActivity.this.getRectInfo().height());
      }
      
      @Override
      public void onSizeChanged(Rect rect)
      {
        LcdProductDetailsActivity.this.rebuildBottomBar();
        if (LcdProductDetailsActivity.this.ebookFragment != null) {
          LcdProductDetailsActivity.this.ebookFragment.onWindowLayoutChanged();
        }
        if (LcdProductDetailsActivity.this.audiobookFragment != null) {
        	LcdProductDetailsActivity.this.audiobookFragment.onWindowLayoutChanged();
        }
        CommonLaunchUtils.reportOrientation(LcdProductDetailsActivity.this, LcdProductDetailsActivity.this.getResources().getConfiguration().orientation, LcdProductDetailsActivity.this.getRectInfo().width(), LcdProductDetailsActivity.this.getRectInfo().height());
      }
      
      @Override
      public void onZoneChanged(int zone)
      {
        LcdProductDetailsActivity.this.rebuildBottomBar();
      }
    });
  }

  
  /**
   * Picks the bottom bar target from substrings of component_name, in priority order: library,
   * AudiobookStore, shop, QuickReads, OpenRecentBookActivity. searchFromType 3 or 4 counts only
   * when a component name is present. The bar is made visible only on a match.
   */
  private void updateBottomBarSelection()
  {
    if (getIntent() != null)
    {
      String componentName = getIntent().getStringExtra("component_name");
      
      this.searchFromType = getIntent().getIntExtra("search_from_type", 0);
      
      boolean fromLibrary = this.searchFromType == 3;
      boolean fromAudiobookStore = this.searchFromType == 4;
      if (!TextUtils.isEmpty(componentName)) {
        if ((componentName.contains("library")) || (fromLibrary))
        {
          this.bottomBar.setSelected(TargetConfiguration.Target.LIBRARY);
          this.bottomBar.setVisibility(0);
        }
        else if ((componentName.contains("AudiobookStore")) || (fromAudiobookStore))
        {
          this.bottomBar.setSelected(TargetConfiguration.Target.AUDIOBOOKS);
          this.bottomBar.setVisibility(0);
        }
        else if (componentName.contains("shop"))
        {
        
          this.bottomBar.setSelected(TargetConfiguration.Target.HOMEHUB_SHOP);
          this.bottomBar.setVisibility(0);
        }
        else if (componentName.contains("QuickReads"))
        {
          this.bottomBar.setSelected(TargetConfiguration.Target.QUICKREADS);
          this.bottomBar.setVisibility(0);
        }
        else if (componentName.contains("OpenRecentBookActivity"))
        {
          this.bottomBar.setSelected(TargetConfiguration.Target.CURRENTLY_READING);
          this.bottomBar.setVisibility(0);
        }
      }
    }
  }
  
  /**
   * Runs only in multi-window mode. It swaps in a new BottomBarLayout under the same id, full
   * width with wrap-content height and aligned to the parent's bottom, then reselects its target.
   */
  private void rebuildBottomBar()
  {
    if (!DeviceUtils.isInMultiWindow(this)) {
      return;
    }
    if ((this.container == null) || (this.bottomBar == null)) {
      return;
    }
    this.container.removeView(this.bottomBar);
    this.bottomBar = new BottomBarLayout(this);
    this.bottomBar.setId(R.id.bottom_bar);
    RelativeLayout.LayoutParams llp = new RelativeLayout.LayoutParams(-1, -2);
    llp.addRule(12);
    this.container.addView(this.bottomBar, llp);
    updateBottomBarSelection();
  }
  
  public int getSearchFromType()
  {
    return this.searchFromType;
  }
  
  /**
   * True when component_name contains "ReaderActivity", "drpreader" or "epub".
   */
  public boolean isReaderComponent()
  {
    String componentName = getIntent().getStringExtra("component_name");
    return (componentName != null) && ((componentName.contains("ReaderActivity")) || (componentName.contains("drpreader")) || (componentName.contains("epub")));
  }
  
  /**
   * Reads "extra_eob_details_request", defaulting to false when there are no extras.
   */
  public boolean isEobDetailsRequest()
  {
    Intent intent = getIntent();
    if ((intent.getExtras() != null) && (intent.hasExtra("extra_eob_details_request"))) {
      return intent.getBooleanExtra("extra_eob_details_request", false);
    }
    return false;
  }
  
  @Override
  protected void onDestroy()
  {
    super.onDestroy();
    this.pdpList.remove(this);
    this.pdpList = null;
    removeFragments();
    DetailsIntentState.reset();
  }
  
  public View getProgressView()
  {
    return this.frameView;
  }
  
  @Override
  public boolean onOptionsItemSelected(MenuItem item)
  {
    int itemId = item.getItemId();
    if ((itemId == R.id.action_settings) || (itemId == R.id.action_wishlists) || (itemId == R.id.action_search))
    {
      if (isRestrictedProfile())
      {
        SafeToast.createFromResource(this, R.string.shop_access_denied, 1).show();
        return true;
      }
    }
    else if (itemId == android.R.id.home)
    {
      onBackPressed();
      return true;
    }
    return super.onOptionsItemSelected(item);
  }
  
  @Override
  protected void onResume()
  {
    super.onResume();
    AnalyticsManager.getInstance().tagActiveComponent("PDP");
    AnalyticsManager.getSigninData().previousScreen = AnalyticsTypes.ScreenType.PRODUCT_DETAIL;
    this.pdpList.remove(this);
    for (Object item : this.pdpList) {
      if ((item instanceof LcdProductDetailsActivity))
      {
        LcdProductDetailsActivity activity = (LcdProductDetailsActivity)item;
        activity.removeFragments();
      }
    }
    if (this.fragmentsRemoved)
    {
      handleIntent();
      this.fragmentsRemoved = false;
    }
    if ((this.product != null) && (this.product.hasValues()))
    {
      if (this.audiobookFragment != null) {
        this.audiobookFragment.showTitleInfo();
      }
      if (this.ebookFragment != null) {
        this.ebookFragment.showTitleInfo();
      }
    }
  }
  
  /**
   * For end-of-book requests, product type 1 reports the completed book screen and type 8 the
   * completed audiobook screen. Other types report nothing. Every other request reports the
   * product detail screen.
   */
  private void resumeAnalytics()
  {
    if ((isEobDetailsRequest()) && (this.product != null))
    {
      if (this.product.getProductType() == 1) {
        AnalyticsManager.getInstance().resume(this, AnalyticsTypes.ScreenType.COMPLETED_BOOK);
      } else if (this.product.getProductType() == 8) {
        AnalyticsManager.getInstance().resume(this, AnalyticsTypes.ScreenType.COMPLETED_AUDIOBOOK);
      }
    }
    else {
      AnalyticsManager.getInstance().resume(this, AnalyticsTypes.ScreenType.PRODUCT_DETAIL);
    }
  }
  
  @Override
  protected void onPause()
  {
    super.onPause();
    this.pdpList.remove(this);
    this.pdpList.add(this);
  }
  
  @Override
  public boolean onPrepareOptionsMenu(Menu menu)
  {
    menu.removeItem(R.id.clear_browse_history);
    menu.removeItem(R.id.action_wishlists);
    menu.removeItem(R.id.action_search);
    return super.onPrepareOptionsMenu(menu);
  }
  
  @Override
  public void setTitle(CharSequence title)
  {
    super.setTitle(title);
    NookStyle.setTitle(this, title);
  }
  
  @Override
  public void onWindowStateChanged(boolean focused, Object window)
  {
    if ((this.product != null) && (this.product.hasValues()))
    {
      if (this.audiobookFragment != null) {
        this.audiobookFragment.showTitleInfo();
      }
      if (this.ebookFragment != null) {
        this.ebookFragment.showTitleInfo();
      }
    }
  }
}
