/*
 * Shows a product's details on an e-paper screen, with a top row of format tabs (ebook, audiobook)
 * and a bottom row of section tabs (details, customer reviews, editorial reviews, more like this).
 * Selecting a section asks the lazily created content controller for the matching fragment, puts
 * it in the frame and binds the page footer to that fragment's page provider. When a fragment
 * reports a loaded product, the activity reveals or rebuilds the format tabs. Selecting the other
 * format switches `ean` to the alternate format and reloads the current fragment. Page keys go to
 * the shown fragment, and a monitor created in onResume and stopped in onPause can schedule a
 * delayed retry when the device goes offline.
 */
package com.lorvoro.lib.shop.productdetails;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.View;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.bn.gpb.productinfo.v2.ProductInfo;
import com.bn.nook.model.product.ProductDetailsModel;
import com.bn.nook.util.AutoRotateMonitor;
import com.bn.nook.widget.NookTabLayout;
import com.lorvoro.lib.epdcommon.EpdUtils;
import com.lorvoro.lib.epdcommon.view.PageFooter;

import dd.ConnectivityUtil;

import com.lorvoro.app.lib.R;

public class EpdProductDetailsActivity extends LcdProductDetailsActivity implements ProductContentHost
{
  /**
   * Each value is used as a tab tag: BOOK and AUDIO_BOOK tag the top format tabs, and the rest tag
   * bottom section tabs; showTab maps each value to an action.
   */
  public enum DetailsTab
  {
    BOOK, AUDIO_BOOK, OVERVIEW, CUSTOMER_REVIEWS, EDITORIAL_REVIEWS, RELATED
  }

  /**
   * Created on first use by getContentController, so it can still be null here; onDestroy and
   * onResume check for that.
   */
  private ProductContentController contentController;

  /**
   * Kept in a field so that the same listener is set on every fragment showTab displays; each load
   * result is routed to onProductLoaded.
   */
  private final ProductFragment.FragmentListener fragmentListener =
      (fragment, result) -> onProductLoaded(fragment, result);

  private NookTabLayout tabLayout;
  private PageFooter footer;
  /**
   * Non-null only between onResume and onPause; refreshIfVisible relies on this to decide whether
   * to retry.
   */
  private AutoRotateMonitor orientationMonitor = null;

  /**
   * Fragment last chosen by showTab; refreshProduct, updateFooter and refreshIfVisible act on it,
   * while onKeyDown asks the fragment manager instead.
   */
  private Fragment currentFragment;

  /**
   * Bound to the looper of the thread that constructs the activity, so the delayed retry in
   * onConnectivityChanged runs on that thread.
   */
  private final Handler handler = new Handler();

  @Override
  public void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);

    setTitle("");

    // The format tabs are added here but stay hidden until updateTabsForProduct sees a product
    // with an alternate format.
    setupTabs();
  }

  @Override
  protected void onDestroy()
  {
    super.onDestroy();

    if (contentController != null && contentController.getPendingRequest() != null)
    {
      contentController.cancelPendingRequest();
    }
  }

  @Override
  protected void onActivityResult(final int requestCode, final int resultCode, final Intent data)
  {
    // For this request code an OK result is passed to the controller, and the window is redrawn
    // either way; the early return skips the superclass handler.
    if (requestCode == 80)
    {
      if (resultCode == RESULT_OK)
      {
        contentController.onRequestResult(this, getRequestContext());
      }
      EpdUtils.refreshView(getWindow().getDecorView(), true);
      return;
    }
    else if (requestCode == 7562)
    {
      // A cancelled result for this code refreshes the controller, then the superclass handler
      // still runs.
      if (resultCode == RESULT_CANCELED)
      {
        contentController.refresh();
      }
    }
    super.onActivityResult(requestCode, resultCode, data);
  }

  @Override
  protected void setupBottomTabs()
  {
    final NookTabLayout bottomTabLayout = (NookTabLayout) (findViewById(R.id.bottom_tab_layout));
    // Clearing first means a repeated call rebuilds the four section tabs rather than adding
    // duplicates.
    bottomTabLayout.removeAllTabs();

    final DetailsTab overview = DetailsTab.OVERVIEW;
    bottomTabLayout.addTab(bottomTabLayout.newTab().setText(R.string.epd_pd_tab_details).setTag(overview).setCustomView(R.layout.epd_arrow_tab_bottom));
    bottomTabLayout.addTab(bottomTabLayout.newTab().setText(R.string.epd_pd_tab_customer_reviews).setTag(DetailsTab.CUSTOMER_REVIEWS).setCustomView(R.layout.epd_arrow_tab_bottom));
    bottomTabLayout.addTab(bottomTabLayout.newTab().setText(R.string.epd_pd_tab_editorial_reviews).setTag(DetailsTab.EDITORIAL_REVIEWS).setCustomView(R.layout.epd_arrow_tab_bottom));
    bottomTabLayout.addTab(bottomTabLayout.newTab().setText(R.string.epd_pd_tab_more_like_this).setTag(DetailsTab.RELATED).setCustomView(R.layout.epd_arrow_tab_bottom));

    bottomTabLayout.addOnTabSelectedListener(new NookTabLayout.OnTabSelectedListener()
    {
      @Override
      public void onTabUnselected(NookTabLayout.Tab tab)
      {
      }

      @Override
      public void onTabSelected(NookTabLayout.Tab tab)
      {
        showTab((DetailsTab) tab.getTag());
      }

      @Override
      public void onTabReselected(NookTabLayout.Tab tab)
      {
      }
    });

    footer = (PageFooter) findViewById(R.id.footer);

    // The listener is attached after the tabs are added, so this direct call shows the overview
    // section at startup.
    showTab(overview);
  }

  /**
   * Refreshes the product from the load result and clears the title again. It then updates the
   * format tabs for the loaded product.
   */
  private void onProductLoaded(final ProductFragment fragment, final gd.ProductLoader.ProductLoadResult result)
  {
    refreshProduct(result);
    this.setTitle("");

    updateTabsForProduct(result.product);
  }

  private void refreshIfVisible()
  {
    // Retries only while a monitor exists (between resume and pause) that reports itself not
    // enabled, and only for a product fragment.
    if (orientationMonitor != null && !orientationMonitor.isEnabled())
    {
      if (currentFragment instanceof ProductFragment)
      {
        ((ProductFragment) currentFragment).retryLoad();
      }
    }
  }

  private void onConnectivityChanged(final boolean online)
  {
    // Coming back online does nothing here; only an offline report schedules a retry, 2000 ms
    // later.
    if (!online)
    {
      // Check again after a short delay
      handler.postDelayed(this::refreshIfVisible, 2000);
    }
  }

  /**
   * Section tabs swap in a controller fragment. Format tabs leave `fragment` null, so
   * `currentFragment` and the footer stay as they are and only the product switch runs.
   */
  private void showTab(final DetailsTab tab)
  {
    ProductFragment fragment = null;
    if (tab == DetailsTab.OVERVIEW)
    {
      fragment = getContentController().getOverviewFragment();
    }
    else if (tab == DetailsTab.CUSTOMER_REVIEWS)
    {
      fragment = getContentController().getCustomerReviewsFragment();
    }
    else if (tab == DetailsTab.EDITORIAL_REVIEWS)
    {
      fragment = getContentController().getEditorialReviewsFragment();
    }
    else if (tab == DetailsTab.RELATED)
    {
      fragment = getContentController().getRelatedFragment();
    }
    else if (tab == DetailsTab.AUDIO_BOOK)
    {
      refreshForAudioBook();
    }
    else if (tab == DetailsTab.BOOK)
    {
      refreshForEbook();
    }

    if (fragment != null)
    {
      currentFragment = fragment;
      // Set on each show because the controller may hand back a fragment that was shown before.
      fragment.setFragmentListener(fragmentListener);
      showFragment(fragment, fragment.getArguments());

      updateFooter();
    }
  }


  /**
   * Acts only on products with an alternate format. When offline, without format tabs, or in
   * single-format mode, the row is rebuilt with one tab for the current format. Otherwise both
   * tabs stay, and an audiobook selects index 1. Example: an online audiobook with both formats
   * gets a visible row with the audiobook tab selected.
   */
  private void updateTabsForProduct(final ProductDetailsModel model)
  {
    if (model != null && model.hasAlternateFormat())
    {
      if (ConnectivityUtil.isOffline() || !hasFormatTabs() || isSingleFormat())
      {
        if (model.isAudiobook())
        {
          tabLayout.removeAllTabs();
          tabLayout.addTab(tabLayout.newTab()
              .setText(R.string.audiobook).setTag(DetailsTab.AUDIO_BOOK)
              .setIcon(R.drawable.ic_product_audiobook).setCustomView(R.layout.epd_arrow_tab_top));

          tabLayout.setVisibility(View.VISIBLE);
        }
        else
        {
          tabLayout.removeAllTabs();
          tabLayout.addTab(
              tabLayout.newTab().setText(R.string.ebook).setTag(DetailsTab.BOOK).setIcon(R.drawable.ic_product_ebook).setCustomView(R.layout.epd_arrow_tab_top));

          tabLayout.setVisibility(View.VISIBLE);
        }
      }
      else
      {
        tabLayout.setVisibility(View.VISIBLE);
        if (model.isAudiobook())
        {
          // Index 1 is the audiobook tab as setupTabs adds it; the null check covers a row that
          // has fewer than two tabs.
          final NookTabLayout.Tab tab = tabLayout.getTabAt(1);
          if (tab != null)
          {
            tab.select();
          }
        }
      }
    }
  }

  @Override
  public ProductContentController getContentController()
  {
    if (contentController == null)
    {
      contentController = new ProductContentController(this, true);
    }
    return contentController;
  }

  @Override
  protected void refreshForAudioBook()
  {
    // A null product (cleared by refreshProduct during a reload) or one already in this format
    // leaves everything unchanged.
    if (product != null && !product.isAudiobook())
    {
      refreshProduct();
    }
  }

  @Override
  protected void refreshForEbook()
  {
    if (product != null && !product.isEbook())
    {
      refreshProduct();
    }
  }

  /**
   * Switches `ean` to the alternate format and clears `product`, so refreshForAudioBook and
   * refreshForEbook do nothing until a product is set again. Without an alternate format nothing
   * changes.
   */
  private void refreshProduct()
  {
    final ProductInfo.ProductV2 pv2 = product.getAlternateFormat();
    if (pv2 == null) return;

    ean = pv2.getEan();
    product = null;

    if (currentFragment instanceof ProductFragment)
    {
      ((ProductFragment) currentFragment).reloadProduct();
      updateFooter();
    }
  }

  public @Nullable PageFooter getFooter()
  {
    return footer;
  }

  Fragment findContentFragment()
  {
    return getSupportFragmentManager().findFragmentById(R.id.product_details_activity_frame_layout);
  }

  /**
   * Arguments are set only when the fragment has none; showTab passes the fragment's own
   * arguments, so it never overwrites them.
   */
  public void showFragment(final Fragment fragment, Bundle args)
  {
    {
      if (fragment.getArguments() == null && args != null)
      {
        fragment.setArguments(args);
      }
    }
    // An added fragment returns before any transaction, so no second back-stack entry is pushed
    // for it.
    if (fragment.isAdded())
    {
      // Already showing this fragment
      return;
    }

    FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
    transaction.replace(R.id.product_details_activity_frame_layout, fragment);
    transaction.addToBackStack(null);
    // Each replacement is pushed on the back stack; allowing state loss lets the commit go through
    // even after state has been saved.
    transaction.commitAllowingStateLoss();
  }

  private void updateFooter()
  {
    // `footer` is null until setupBottomTabs runs, and a fragment without a page provider hides
    // the footer.
    if (footer == null) return;

    if (!(currentFragment instanceof ProductFragment))
      return;

    final PageFooter.PageProvider content = ((ProductFragment) currentFragment).getPageProvider();
    if (content == null)
    {
      footer.setVisibility(View.GONE);
    }
    else
    {
      footer.setVisibility(View.VISIBLE);
      footer.setContent(content);
      footer.refresh();
    }
  }

  @Override
  public boolean onKeyDown(int keyCode, KeyEvent event)
  {
    // Paging is forwarded to the fragment, but the event always reaches the superclass handler as
    // well.
    if (EpdUtils.isPageKeySupported())
    {
      Fragment fragment = findContentFragment();

      if (EpdUtils.isNextPageKey(keyCode) || EpdUtils.isPrevPageKey(keyCode))
      {
        if (fragment instanceof ProductFragment)
        {
          if (EpdUtils.isNextPageKey(keyCode))
          {
            ((ProductFragment) fragment).nextPage();
          }
          else
          {
            ((ProductFragment) fragment).prevPage();
          }
        }
      }
    }
    return super.onKeyDown(keyCode, event);
  }

  @Override
  public void onPause()
  {
    super.onPause();

    if (orientationMonitor != null)
    {
      orientationMonitor.stop();
      // Clearing the field makes a retry that is still pending do nothing after pause.
      orientationMonitor = null;
    }
  }

  @Override
  public boolean onPrepareOptionsMenu(Menu menu)
  {
    menu.removeItem(R.id.action_refresh);

    if (archivePolicy.isArchiveHidden())
    {
      menu.removeItem(R.id.action_archive);
      menu.removeItem(R.id.action_unarchive);
    }
    return super.onPrepareOptionsMenu(menu);
  }

  @Override
  public void onResume()
  {
    super.onResume();
    orientationMonitor = new AutoRotateMonitor(this, this::onConnectivityChanged);

    if (contentController != null)
    {
      contentController.refresh();
    }
  }

  private void setupTabs()
  {
    // A null outline provider removes the bar's outline, and so its elevation shadow.
    final View barLayout = findViewById(R.id.appbar_layout);
    if (barLayout != null)
    {
      barLayout.setOutlineProvider(null);
    }

    tabLayout = (NookTabLayout) findViewById(R.id.tab_layout);
    // Ebook sits at index 0 and audiobook at index 1; updateTabsForProduct selects by that index.
    tabLayout.addTab(tabLayout.newTab().setText(R.string.ebook).setTag(DetailsTab.BOOK).setIcon(R.drawable.ic_product_ebook).setCustomView(R.layout.epd_arrow_tab_top));
    tabLayout.addTab(tabLayout.newTab().setText(R.string.audiobook).setTag(DetailsTab.AUDIO_BOOK).setIcon(R.drawable.ic_product_audiobook).setCustomView(R.layout.epd_arrow_tab_top));

    tabLayout.addOnTabSelectedListener(new NookTabLayout.OnTabSelectedListener()
    {
      @Override
      public void onTabUnselected(NookTabLayout.Tab tab)
      {
      }

      @Override
      public void onTabSelected(NookTabLayout.Tab tab)
      {
        showTab((DetailsTab) tab.getTag());
      }

      @Override
      public void onTabReselected(NookTabLayout.Tab tab)
      {
      }
    });

    // Hidden until updateTabsForProduct decides which format tabs to show.
    tabLayout.setVisibility(View.GONE);
  }

}
