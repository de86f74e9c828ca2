package com.bn.nook.reader.epub3;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.ComponentName;
import android.content.Intent;
import android.content.res.AssetManager;
import android.content.res.Configuration;
import android.os.Handler;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;

import com.bn.nook.cloud.iface.Log;
import com.bn.nook.model.product.Product;
import com.bn.nook.model.product.ProductHelper;
import com.bn.nook.reader.epub3.turneffect.PageTurnEffect;
import com.bn.nook.reader.epub3.ui.TableOfContentView;
import com.bn.nook.util.Callbacks;
import com.bn.nook.util.ReaderHelper;
import com.bn.nook.util.ReaderUtils;
import com.lorvoro.app.BaseAppCompatActivity;
import com.lorvoro.usage.AnalyticsManager;
import app.display.ReaderCommonUIUtils;
import java.util.List;
import navigation.PageNavigationCallback;
import navigator.PageNavigator;
import org.readium.nook.sdk.android.Container;
import org.readium.nook.sdk.android.SpineItem;
import org.readium.nook.sdk.android.launcher.util.EpubServer;
import session.ReaderSession;
import settings.ReaderSettings;

public class EPub3ReaderActivity extends BaseAppCompatActivity implements PageNavigator, PageNavigationCallback, Callbacks {

    private Product product;
    private MenuItem menuItem;
    private int lastIndex;
    private TableOfContentView tableOfContentView;
    private View overlayView;
    private View headerView;
    private View footerView;
    private PageCountLoader pageCountLoader;
    private BookmarkLoader bookmarkLoader;
    private ReaderSession readerSession;
    private ReaderHelper readerHelper;
    private EPub3WebView webView;
    private Container container;
    private org.readium.nook.sdk.android.Package epubPackage;
    private ReaderSettings readerSettings;
    private ReaderController readerController;
    private EpubServer primaryServer;
    private EpubServer secondaryServer;
    private String lastCachedKey;
    private PageTurnEffect pageTurnEffect;
    private List spineItems;
    private Handler uiHandler;
    private int lastSpineIndex;
    private int pageCount;
    public EPub3ReaderReceiver readerReceiver = new EPub3ReaderReceiver(this);
    private float brightness = -1;
    private boolean isPageSpread = false;
    private boolean isRtl = false;
    private boolean isTablet = true;
    private boolean launchFromWidget = false;
    private boolean dualPage = false;
    private boolean recordingActive = false;
    private boolean miniPdpLaunched = false;
    private boolean pendingNavigation = false;
    private Runnable autoHideRunnable;
    private boolean isVisible;
    private boolean bookLoaded;
    private String searchStartUrl;
    private boolean searchActive;
    private boolean isLoading;
    private boolean closeRequested;

    @Override
    public void reloadBookmarks(boolean visible) {
        if (visible) {
            new BookmarkLoader().execute();
        }
    }

    @Override
    public boolean supportsBookmarks() {
        return true;
    }

    public void scheduleAlternateUpdate() {
        // Right-to-left books swap which update runs; scheduleInvertedUpdate is the mirror image.
        if (isRtl) {
            scheduleSoundUpdate();
        } else {
            scheduleUiUpdate();
        }
    }

    @Override
    public boolean isPopupAllowed() {
        if (product != null) {
            return product.isPopupAllowed();
        }
        return false;
    }

    @Override
    public void onPageMoved() {
    }

    @Override
    public boolean hasPageSpread() {
        return isPageSpread;
    }

    public void scheduleInvertedUpdate() {
        if (isRtl)
            scheduleUiUpdate();
        else
            scheduleSoundUpdate();
    }

    @Override
    public void onPageSelected(String currentCfi, String xPath, boolean isUserPageTurn) {
    }

    @Override
    public void onPageLoaded() {
    }

    public void launchMiniPdp() {
        if (product.isDownloadable() || isSideloadedBook()) {
            Intent intent = new Intent();
            intent.setComponent(new ComponentName(getPackageName(), "com.lorvoro.lib.shop.common.EPub3MiniPDPService"));
            intent.putExtra("show_pdp", false);
            // startService may throw IllegalStateException, for example while the app is in the
            // background; it is ignored and the flag stays unchanged.
            try {
                startService(intent);
                miniPdpLaunched = false;
            } catch (IllegalStateException ex) {
            }
        }
    }

    @Override
    public int getTotalPages() {
        if (product != null) {
            return product.getPageTotal();
        }
        return 0;
    }

    /**
     * Returns a 1-based position so that 0 can mean "not found" or "no spine loaded". The item at
     * list index 0 gives 1, at index 4 gives 5.
     */
    @Override
    public int findSpineIndex(String spineId) {
        if (spineItems != null)
            for (int i = 0; i < spineItems.size(); i++) {
                SpineItem item = (SpineItem) spineItems.get(i);
                if (item.getIdRef().equals(spineId)) {
                    return i + 1;
                }
            }
        return 0;
    }

    @Override
    public boolean isTabletLayout() {
        return isTablet;
    }

    @Override
    public void onTransitionEnd() {
    }

    public boolean updateSettings(ReaderSettings newSettings) {
        boolean settingsChanged = false;

        // A missing current settings object always counts as a change, so the first call always
        // applies.
        if (readerSettings == null || !readerSettings.equals(newSettings)) {
            settingsChanged = true;
        }

        // Equal settings return early without touching the controller, so applySettings only ever
        // sees real changes.
        if (!settingsChanged) {
            Log.i("EPub3ReaderActivity", "updateSettings: no change");
            return false;
        }

        readerSettings = newSettings;
        readerController.applySettings(newSettings);

        return true;
    }

    @Override
    public void onFooterToggled(boolean visible) {
        // Switches to the UI thread before changing the footer view.
        runOnUiThread(() -> setFooterVisible(visible));
    }

    @Override
    public boolean isLastPage(int pageIndex) {
        // The last page and anything past it count as last. With 5 pages, indexes 4 and up return
        // true; with 0 pages every index from -1 up does.
        return pageIndex >= (pageTurnEffect.getPageCount() - 1);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        final int action = ev.getAction();
        if (action == MotionEvent.ACTION_DOWN) {
            ReaderCommonUIUtils.keepScreenOn(getWindow());
        }
        return super.dispatchTouchEvent(ev);
    }

    @Override
    public void onPageRendered() {
    }

    @Override
    public void openSpineItem(String spineId) {
        // With a page-turn effect the jump happens natively on the UI thread; otherwise the reader
        // script in the web view opens the item.
        if (pageTurnEffect != null) {
            final int pageIndex = findSpineIndex(spineId);
            runOnUiThread(() -> gotoSpineIndex(pageIndex));
        } else {
            String cmd = String.format("ReadiumSDK.reader.openSpineItemElementCfi('%s')", spineId);
            evaluateScript(cmd, null);
        }

    }

    @Override
    public double getProgress() {
        // Progress is the current page value as is, not a fraction of the total.
        return getCurrentPage();
    }

    @Override
    public String getLastSearch() {
        return null;
    }

    @Override
    public void onChapterSelected(int chapterIndex, View chapterView) {
        if (pageTurnEffect != null) {
            // Chapter indexes arrive 1-based, matching findSpineIndex, so chapter 3 maps to page
            // index 2 and list element 2.
            final int pageIndex = chapterIndex - 1;
            runOnUiThread(() -> gotoPageIndex(pageIndex));
        } else if (recordingActive) {
            readerController.goToChapter(((SpineItem) spineItems.get(chapterIndex - 1)).getIdRef(), 0);
        }
        // The chrome is hidden after every chapter pick, even when neither navigation branch runs.
        setChromeVisible(false);
    }

    @Override
    public void onResult(boolean result) {
        // The product is deleted whatever the result; only a true result also closes the activity.
        ProductHelper.deleteProduct(this, product.getProductId(), product);
        if (result) {
            finish();
        }
    }

    @Override
    public void saveAnnotation(String name, int pageNumber) {
        getAnnotationSet().insert(name, pageNumber);
    }

    @Override
    public AssetManager getAssets() {
        return getResources().getAssets();
    }

    @Override
    public int getCurrentPage() {
        return pageCount;
    }

    @Override
    public void onSampleReached() {
    }

    @Override
    public String getFilePath() {
        if (product != null) {
            return product.getFilePath();
        }
        return null;
    }

    @Override
    public boolean isSampleOnly() {
        // No product, a downloadable product or a sample all count as sample-only.
        if (product == null || product.isDownloadable() || product.isSample()) {
            return true;
        }
        return false;
    }

    public void fadeOutWebView() {
        int duration = 250;

        // Fades to almost, not fully, transparent over 250 ms. The fade-in back to 1 takes 100 ms.
        webView.animate().alpha(0.001f).setDuration(duration).setListener(new AnimatorListenerAdapter() {
            /**
             * Restores the web view to full opacity.
             */
            private void fadeInWebView() {
                getWebView(EPub3ReaderActivity.this).animate().alpha(1).setDuration(100);
            }

            // Waits for the last draw time, capped at 100 ms, before fading back in.
            @Override
            public void onAnimationEnd(Animator animation) {
                getUiHandler(EPub3ReaderActivity.this).postDelayed(() -> fadeInWebView(),
                        Math.min(getWebView(EPub3ReaderActivity.this).getLastTotalDrawTime(), 100));
            }
        });
    }

    @Override
    public int getSearchHit(String searchString, String spineId, int hit) {
        return 0;
    }

    @Override
    public double getSpineProgress(String spineId) {
        // Uses the 1-based spine position, so an unknown id gives 0.
        return findSpineIndex(spineId);
    }

    @Override
    public String getCurrentProductId() {
        if (product != null) {
            return product.getProductId();
        }
        return null;
    }

    @Override
    public void onCancel() {
    }

    @Override
    public int getSpineCount() {
        // An unloaded spine reports zero items.
        return spineItems != null ? spineItems.size() : 0;
    }

    @Override
    public boolean interceptRequest(String request, String method, int[] statusCode, int[] bytes) {
        return false;
    }

    @Override
    public WebView getReaderWebView() {
        return webView;
    }

    @Override
    public void onReaderClosing() {
        // Set before onResult(true), which deletes the product and finishes.
        isLoading = true;
        onResult(true);
    }

    @Override
    public void onBackPressed() {
        Log.d("EPub3ReaderActivity", String.format("onBackPressed"));
        // A reader opened from a widget is closed through ReaderUtils instead of the default back
        // handling.
        if (launchFromWidget) {
            ReaderUtils.closeReader(this);
        }
        else {
            super.onBackPressed();
        }
    }

    @Override
    public boolean needsAudioMenuRefresh() {
        // A null product or any exception while comparing forces a refresh.
        try {
            return (product == null || product.getAudioVersion() != getAudioMenuId());
        } catch (Exception ex) {
            return true;
        }
    }

    @Override
    public boolean isLinkAllowed(String url) {
        return true;
    }

    @Override
    public void onPageAnnounced(int pageIndex) {
    }

    @Override
    public int getAnnotationCount(String category, String dataType, int type) {
        return 0;
    }

    @Override
    public void onConfigurationChanged(Configuration configuration) {
        super.onConfigurationChanged(configuration);
        // lastIndex holds the previous orientation; it starts at 0, which equals
        // Configuration.ORIENTATION_UNDEFINED, so the first real orientation also sets dualPage.
        if (lastIndex != configuration.orientation) {
            dualPage = true;
        }
        lastIndex = configuration.orientation;
        onOrientationChanged(configuration.orientation);
        AnalyticsManager.getInstance().contentConsumedData.setOrientation(getWindowManager().getDefaultDisplay().getRotation());
    }

    @Override
    final public void onAttachedToWindow() {
        super.onAttachedToWindow();
        // The cutout height is refreshed once the window is attached.
        ReaderCommonUIUtils.updateCutoutHeight(getWindow());
    }
}
