/*
 * Manages the reader's contents-and-bookmarks popup and a separate settings dialog, and implements
 * NavigatorSettings by writing typography and layout choices to the activity's tip store, then
 * calling notifyArticleAdapter. The constructor builds the popup once: two tab views become the
 * pages of a ViewPager, and tab taps and page swipes keep the tab buttons' selection in step. Once
 * setHandler supplies a Handler, list clicks and menu picks are turned into Handler messages.
 * showTableOfContents and adjustPosition size the popup against the available screen area and show
 * it below the toolbar contents button or at the top-end corner. The reload and update methods
 * replace the list adapters from chapter, article, page and bookmark data, mapping positions
 * through the ascending flag. close saves settings and dismisses both windows;
 * removeAccessibilityListener is the only place the TalkBack listener is unregistered.
 */
package com.bn.nook.drpcommon.views;

import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Insets;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.view.accessibility.AccessibilityManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.bn.nook.cloud.iface.Log;
import com.bn.nook.drpcommon.DRPCommonActivity;
import com.bn.nook.drpcommon.DrpConfig;
import com.bn.nook.reader.lib.cnp.ui.CNPBookmarksTabView;
import com.bn.nook.reader.lib.cnp.ui.CNPContentsTabView;
import com.bn.nook.util.ActivityHelper;
import com.bn.nook.util.DeviceUtils;
import com.bn.nook.widget.BackAwareLayout;
import com.bn.nook.widget.MenuPopupWindow;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import article.Article;
import article.Page;
import bookmark.BookmarkHandler;
import bookmarklist.BookmarkListAdapter;
import com.lorvoro.app.lib.R;
import app.contents.ContentsListAdapterBase;
import app.display.DebugFlags;
import app.display.ReaderCommonUIUtils;
import imaging.BitmapUtils;
import navigator.NavigatorSettings;
import pager.PageAdapter;
import reader.state.BookmarkEntry;
import reader.state.FontFamilyItem;
import toc.BookmarkItem;
import toc.TocEntry;

public class ControlBarHolder implements NavigatorSettings {
    private static final String LTAG = "ControlBarHolder";

    /**
     * Style bits above the low four carry the weight: 0x10 marks thin and 0x20 thick, while style
     * % 16 holds the size. applyTypography writes these bits, and getFontWeight and getFontFamily
     * read them back.
     */
    private static final int BWP_FONT_STYLE_MAGIC_THIN = 0x10;
    private static final int BWP_FONT_STYLE_MAGIC_THICK = 0x20;

    /**
     * Runs whenever the contents popup is dismissed, by any means, including the
     * dismiss-and-reshow that adjustPosition does.
     */
    public interface DismissCallback {
        void onDismiss();
    }

    /**
     * Tracks only the settings dialog, from show to dismissDialog; the popup's state is read from
     * PopupWindow.isShowing instead.
     */
    private boolean shown;
    private TocDialog dialog;
    private DRPCommonActivity activity;
    private PopupWindow popupWindow;
    /**
     * When false, list order is mirrored (index n - i - 1) both when items are built and when
     * clicks and menus are mapped back to bookmarks.
     */
    private boolean ascending = true;
    /**
     * Position passed to the previous adjustPosition call, -1 before the first, so a changed
     * position can be told from a repeated one.
     */
    private int lastPosition = -1;
    private CNPContentsTabView contentsTab;
    private CNPBookmarksTabView bookmarksTab;
    /**
     * Receives messages from list and menu clicks; null until setHandler, and every send is
     * skipped while it is null.
     */
    private Handler handler;
    private MenuPopupWindow contextMenu;
    private TextView clearAllView;
    private ViewPager viewPager;
    private Button bookmarksButton;
    private Button contentsButton;
    private Button closeButton;

    private AccessibilityManager.TouchExplorationStateChangeListener touchListener;

    private DismissCallback dismissCallback;

    /**
     * Size part of the font style, 3 until getFontFamily or setFontSize replaces it; setFontWeight
     * combines the new weight with whatever this holds.
     */
    private int fontSize = 3;
    /**
     * Weight label as produced by getFontWeight: Regular, Thinner or Thicker; any other value
     * makes applyTypography set no weight bit.
     */
    private String fontWeight = "Regular";

    /**
     * Last read value of the width-mode resource; adjustPosition compares it with the current
     * value to decide whether the dialog must be rebuilt.
     */
    private boolean matchParentWidth = false;

    public ControlBarHolder(DRPCommonActivity activity) {
        this.activity = activity;
        this.shown = false;

        this.matchParentWidth = activity.getResources().getBoolean(R.bool.text_settings_match_parent_width);

        // Builds the popup, the tab views and the first TocDialog; the other methods use these
        // without null checks.
        buildPopup();
    }

    public boolean isVisible() {
        // True if either the settings dialog or the contents popup is up.
        return isShown() || isPopupShowing();
    }

    public void show() {
        // The guard keeps a second call from showing an already showing dialog again.
        if (!isShown()) {
            dialog.show();
            shown = true;
        }
    }

    public void dismissDialog() {
        // Clears the flag without saving settings; close saves them before calling this.
        dialog.dismiss();
        shown = false;
    }

    public boolean isPopupShowing() {
        return popupWindow.isShowing();
    }

    public boolean isShown() {
        return shown;
    }

    public Context getContext() {
        return activity;
    }

    public int getScreenHeight() {
        int screenHeight = 0;
        if (activity != null) {
            DisplayMetrics dm = new DisplayMetrics();
            // Uses the full default display height in pixels, not the window's; showContextMenu
            // compares against it, and the method returns 0 when activity is null.
            activity.getWindowManager().getDefaultDisplay().getMetrics(dm);
            screenHeight = dm.heightPixels;
        }
        return screenHeight;
    }

    @Override
    public void useDefaults() {
        // Each NavigatorSettings setter writes to the tip store and then calls
        // notifyArticleAdapter, so the article adapter is notified of the new value.
        activity.getTipStore().setUseDefaults(true);
        activity.notifyArticleAdapter();
    }

    @Override
    public void applyCustom(int topMargin, int leftMargin, String unit, int grid, int position, int screenOrientation) {
        // The margin, unit, grid, position and orientation arguments are not stored; choosing
        // custom only clears the use-defaults flag.
        activity.getTipStore().setUseDefaults(false);
        activity.notifyArticleAdapter();
    }

    @Override
    public void setLevel(int level) {
        activity.getTipStore().setLevel(level);
        activity.notifyArticleAdapter();
    }

    @Override
    public void setBackgroundTheme(int theme) {
        Log.d(LTAG, "setBackgroundTheme: " + theme);
        // The theme is both recorded and applied before the adapter refresh.
        activity.getTipStore().setBackgroundTheme(theme);
        activity.getTipStore().applyTheme(theme);
        activity.notifyArticleAdapter();
    }

    @Override
    public boolean isLocked() {
        return false;
    }

    @Override
    public int getTextWidth() {
        // Translates the stored width index through ReaderCommonUIUtils.textWidths; an index
        // absent from the map yields null, and unboxing it throws NullPointerException.
        return (Integer) ReaderCommonUIUtils.textWidths.get(activity.getTipStore().getTextWidth());
    }

    @Override
    public int getSpacing() {
        // Same lookup for spacing, through indexMap.
        return (Integer) ReaderCommonUIUtils.indexMap.get(activity.getTipStore().getSpacing());
    }

    @Override
    public int getDefaultTheme() {
        int defaultTheme = activity.getTipStore().getDefaultTheme();
        Log.d(LTAG, "getDefaultTheme: " + defaultTheme);
        return defaultTheme;
    }

    @Override
    public boolean isSearching() {
        return false;
    }

    @Override
    public void setLineSpacing(int spacing) {
        activity.getTipStore().setLineSpacing(spacing);

        activity.notifyArticleAdapter();
    }

    @Override
    public void setAlignment(int alignment) {
        activity.getTipStore().setAlignment(alignment);
        activity.notifyArticleAdapter();
    }

    @Override
    public double getFontScale() {
        // Font size index mapped to a scale factor through fontSizes, with the same unboxing as
        // the lookups above.
        return (Double) ReaderCommonUIUtils.fontSizes.get(activity.getTipStore().getFontSize());
    }

    @Override
    public String getFontFamily() {
        FontFamilyItem fontFamilyItem = activity.getTipStore().getFontFamily();
        // Side effect: refreshes the fontSize field from the low four bits of the stored style;
        // for example, style 19 (3 | 0x10) gives size 3.
        fontSize = fontFamilyItem.getStyle() % 16;

        // Display the family name without its weight suffix
        return fontFamilyItem.getName()
                .replaceFirst(" Light", "")
                .replaceFirst(" Bold", "");
    }

    @Override
    public void setFontSize(int fontSize) {
        // Stored before the weight is reloaded, so applyTypography combines the new size with the
        // stored weight.
        this.fontSize = fontSize;
        // Changing the size keeps the stored weight, so the stored style carries the same weight
        // bit as before.
        getFontWeight();

        applyTypography();
    }

    @Override
    public void setFontWeight(String fontWeight) {
        // The size comes from the fontSize field, so the store receives the latest size read or
        // set here, combined with the new weight.
        this.fontWeight = fontWeight;

        applyTypography();
    }

    @Override
    public String getFontWeight() {
        // Resets the field and derives it again from the stored style, so after this call the
        // field matches the store; thin wins if both bits are set.
        fontWeight= "Regular";
        int typoFontStyle = activity.getTipStore().getFontFamily().getStyle();
        if ((typoFontStyle & BWP_FONT_STYLE_MAGIC_THIN) > 0) {
            fontWeight = "Thinner";
        } else if ((typoFontStyle & BWP_FONT_STYLE_MAGIC_THICK) > 0) {
            fontWeight = "Thicker";
        }

        return fontWeight;
    }

    @Override
    public void setPosition(int position) {
    }

    @Override
    public String getSearchQuery() {
        return null;
    }

    private void applyTypography() {
        // Builds the style word as size plus weight bit: size 3 with Thinner gives 3 | 0x10 = 19,
        // with Thicker 3 | 0x20 = 35, and Regular leaves 3.
        int fontStyle = fontSize;

        // Apply weight style
        if ("Thinner".equals(fontWeight)) fontStyle |= BWP_FONT_STYLE_MAGIC_THIN;
        else if ("Thicker".equals(fontWeight)) fontStyle |= BWP_FONT_STYLE_MAGIC_THICK;
        activity.getTipStore().setFontStyle(fontStyle);

        activity.notifyArticleAdapter();
    }

    private void buildPopup() {
        // Inflated without a parent; below it is wrapped in tocLayout, whose back handling calls
        // close.
        View layout = activity.getLayoutInflater().inflate(R.layout.drp_toc_popup, null);
        BackAwareLayout tocLayout = new BackAwareLayout(activity, this::close);

        // setupTabs must run before setupViewPager, because the pager's pages are the tab views
        // that setupTabs creates.
        setupTabs(layout);
        setupViewPager(layout);
        ListView contentList = contentsTab.findViewById(R.id.table_of_contents_list);
        // Full-size params with no top margin make the contents list fill its tab.
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT);
        params.topMargin = 0;
        contentList.setLayoutParams(params);
        contentList.requestLayout();

        // Hide divider bar
        bookmarksTab.findViewById(R.id.notes_tab_check_show).setVisibility(View.GONE);
        // Hide Page/Note Filter button
        bookmarksTab.findViewById(R.id.notes_hint).setVisibility(View.GONE);

        // Starts disabled; reloadBookmarks enables it when it builds at least one bookmark item.
        clearAllView = bookmarksTab.findViewById(R.id.notes_tab_button_clearall);
        clearAllView.setEnabled(false);
        bookmarksTab.findViewById(R.id.notes_tab_check_show).setVisibility(View.GONE);

        // Change Title
        clearAllView.setText(R.string.clear_all_bookmarks);

        // Apply all listeners
        setupListeners();

        // The back-aware wrapper, not the inflated layout, becomes the popup's content, so a back
        // press inside the popup runs close.
        tocLayout.addView(layout, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        // Passing true makes the popup focusable so it receives key events; with outside touch
        // enabled, tapping elsewhere dismisses it, and the dismiss listener then forwards to
        // DismissCallback.
        popupWindow = new PopupWindow(tocLayout, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
        popupWindow.setOutsideTouchable(true);
        popupWindow.setOnDismissListener(ControlBarHolder.this::notifyDismissed);

        // Needs the close button from the layout and the activity's accessibility service.
        setupCloseButton(layout);

        // Creates the first TocDialog; the popup and the dialog are separate windows with separate
        // shown states.
        rebuildDialog();
    }

    private void setupCloseButton(View layout) {
        closeButton = layout.findViewById(R.id.close_button);
        closeButton.setOnClickListener(this::onCloseClick);

        // The listener is created once and registered each time this runs; its callback shows or
        // hides the close button as touch exploration turns on or off.
        AccessibilityManager am = (AccessibilityManager) this
                .getContext().getSystemService(Context.ACCESSIBILITY_SERVICE);

        // Listen to TalkBack setting changing
        if (touchListener == null) {
            touchListener = new AccessibilityManager.TouchExplorationStateChangeListener() {
                @Override
                public void onTouchExplorationStateChanged(boolean isEnabled) {
                    ControlBarHolder.this.updateCloseButton(isEnabled);
                }
            };
        }

        if (am != null) {
            am.addTouchExplorationStateChangeListener(touchListener);

            // Sets the initial visibility from the current state, since the listener reports only
            // later changes.
            boolean isEnabled = am.isTouchExplorationEnabled();
            updateCloseButton(isEnabled);
        }

    }

    private void setupViewPager(View layout) {
        final List<View> pages = new ArrayList<>();
        pages.add(contentsTab);
        pages.add(bookmarksTab);

        // The page order fixes the indices used elsewhere: 0 is contents and 1 is bookmarks.
        PageAdapter pageAdapter = new PageAdapter(pages);

        viewPager = (ViewPager) layout.findViewById(R.id.viewpager);
        viewPager.setAdapter(pageAdapter);
        viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                // Keeps the tab buttons' selection in step with swipes; onTabClick does the same
                // for taps.
                if (position == 0) {
                    bookmarksButton.setSelected(false);
                    contentsButton.setSelected(true);
                } else if (position == 1) {
                    bookmarksButton.setSelected(true);
                    contentsButton.setSelected(false);
                }
            }

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });
    }

    private void setupTabs(View layout) {
        View.OnClickListener tabListener = this::onTabClick;
        bookmarksButton = layout.findViewById(R.id.cnp_bookmarks_tab_button);
        contentsButton = layout.findViewById(R.id.cnp_contents_tab_button);

        bookmarksButton.setOnClickListener(tabListener);
        contentsButton.setOnClickListener(tabListener);
        // Contents is the initial tab, matching the pager's default page 0.
        contentsButton.setSelected(true);

        contentsTab = new CNPContentsTabView(layout.getContext());
        bookmarksTab = new CNPBookmarksTabView(layout.getContext());
    }

    private void setupListeners() {
        clearAllView.setOnClickListener(this::onClearAllClick);
        bookmarksTab.getBookmarksListView().setOnItemClickListener(this::onBookmarkClick);
        bookmarksTab.getBookmarksListView().setOnItemLongClickListener(ControlBarHolder::onBookmarkLongClick);
        contentsTab.getContentsListView().setOnItemClickListener(this::onContentsItemClick);

    }

    private void updateCloseButton(boolean isAccessibilityEnabled) {
        Log.d(LTAG, "isTalkBackEnabled: " + isAccessibilityEnabled);

        // The close button appears only while touch exploration is on; otherwise the popup is left
        // by outside touches or the back key.
        if (isAccessibilityEnabled) {
            closeButton.setVisibility(View.VISIBLE);
        } else {
            closeButton.setVisibility(View.GONE);
        }
    }

    private void onClearAllClick(View cancelButton) {
        if (handler != null) {
            // Sends message 928 with no payload; what happens next depends on the Handler.
            handler.sendEmptyMessage(928);
        }
    }

    private void onDialogCancel(DialogInterface dialogInterface) {
        // Cancelling the dialog closes both windows only when the dialog asks for it; otherwise
        // the activity hides its overlays at once.
        if (dialog.shouldCloseAll()) {
            close();
        } else {
            activity.hideAllOverlaysNow();
        }
    }

    private void onCloseClick(View closeButton) {
        // Dismissing fires the popup's dismiss listener, so DismissCallback still runs.
        popupWindow.dismiss();
    }

    public void removeAccessibilityListener() {
        AccessibilityManager am = (AccessibilityManager) this.getContext().getSystemService(
                Context.ACCESSIBILITY_SERVICE);
        if (am != null) {
            // Pairs with the registration in setupCloseButton; clearing the field makes a later
            // setupCloseButton create a fresh listener.
            am.removeTouchExplorationStateChangeListener(touchListener);
        }
        touchListener = null;
    }

    public void showTableOfContents() {
        // Does nothing while the popup is already up; adjustPosition resizes a showing popup.
        if (!isPopupShowing()) {
            TypedValue tv = new TypedValue();
            Resources res = activity.getResources();
            // The dimension resource is used only when the theme has no actionBarSize attribute.
            int actionBarHeight = res.getDimensionPixelSize(R.dimen.action_bar_height);
            if (activity.getTheme().resolveAttribute(android.R.attr.actionBarSize, tv, true)) {
                actionBarHeight = TypedValue.complexToDimensionPixelSize(tv.data, res.getDisplayMetrics());
            }
            int statusBarHeight = res.getDimensionPixelSize(R.dimen.status_bar_height);
            // Top offset for the popup below the action and status bars, for example 112 + 48 =
            // 160.
            int yOffset = actionBarHeight + statusBarHeight;
            int preservedHeight = res.getDimensionPixelSize(R.dimen.preserved_bottom_space_for_wrong_popup_position);
            // For example, a 2000 px tall display with yOffset 160 and 100 px preserved space
            // gives 1740.
            int availableHeight = res.getDisplayMetrics().heightPixels - yOffset - preservedHeight;

            int sdkVersion = Build.VERSION.SDK_INT;
            // On Android 11 and later, the real system bar insets replace the status bar dimension
            // and the preserved space: 2000 - 112 - 48 top - 96 bottom = 1744. yOffset keeps using
            // the dimension.
            if (sdkVersion >= Build.VERSION_CODES.R) {
                WindowInsets insets = activity.getWindow().getDecorView().getRootWindowInsets();

                Insets systemBars = insets.getInsets(WindowInsets.Type.systemBars());

                availableHeight = res.getDisplayMetrics().heightPixels - actionBarHeight - systemBars.top - systemBars.bottom;
            }

            // A non-null multi-window width is used as it is; otherwise the display width is used,
            // minus the left and right system bar and cutout insets on Android 11 and later.
            Integer availableWidth = DeviceUtils.getMultiWindowWidth(activity, false);
            if (availableWidth == null) {
                availableWidth = res.getDisplayMetrics().widthPixels;

                if (sdkVersion >= Build.VERSION_CODES.R) {
                    WindowInsets insets = activity.getWindow().getDecorView().getRootWindowInsets();

                    Insets systemBars = insets.getInsets(WindowInsets.Type.systemBars() | WindowInsets.Type.displayCutout());

                    availableWidth = availableWidth - (systemBars.left + systemBars.right);
                }
            }

            Log.d(LTAG, "showTOC: yOffset = " + yOffset + ", actionBarHeight = " + actionBarHeight
                    + ", availableHeight = " + availableHeight
                    + ", availableWidth = " + availableWidth
                    + ", res.getDisplayMetrics().heightPixels = " + res.getDisplayMetrics().heightPixels
                    + ", preservedHeight = " + preservedHeight);

            // If the width lookup throws, width stays -1 and height falls back to availableHeight;
            // if only the height lookup throws, the resource width is kept.
            int width = -1;
            int height = -1;
            try {
                width = res.getDimensionPixelSize(R.dimen.cnp_layout_width);
                height = res.getDimensionPixelSize(R.dimen.cnp_layout_height);
            } catch (Resources.NotFoundException nfe) {
                Log.w(LTAG, "showTOC: Cannot get width/height");
                height = availableHeight;
            }

            // A resource width is kept only if it fits; for example, 900 on a 720 px wide window
            // becomes 720, and -1 also becomes 720.
            if (width == -1 || width > availableWidth) {
                if (DebugFlags.DEBUG)
                    Log.d(LTAG, "showTOC: defined width = " + width + ", availableWidth = " + availableWidth);
                width = availableWidth;
            }

            // Height is clamped the same way, so the popup never extends past the computed
            // available height.
            if (height > availableHeight) {
                if (DrpConfig.DEBUG)
                    Log.d(LTAG, "showTOC: defined height = " + height + ", availableHeight = " + availableHeight);
                height = availableHeight;
            }
            Log.d(LTAG, "final width = " + width + ", height = " + height);

            popupWindow.setWidth(width);
            popupWindow.setHeight(height);

            showPopup(yOffset);

        }
    }

    public void adjustPosition(int position) {
        Resources res = activity.getResources();
        // Captured before anything changes, so the dialog can be shown again after a rebuild if it
        // was up.
        boolean rebuildWindow = isShown();
        TypedValue tv = new TypedValue();
        int actionBarHeight = res.getDimensionPixelSize(R.dimen.action_bar_height);
        if (activity.getTheme().resolveAttribute(android.R.attr.actionBarSize, tv, true)) {
            actionBarHeight = TypedValue.complexToDimensionPixelSize(tv.data, res.getDisplayMetrics());
        }
        int statusBarHeight = res.getDimensionPixelSize(R.dimen.status_bar_height);
        int yOffset = actionBarHeight + statusBarHeight;
        int preservedHeight = res.getDimensionPixelSize(R.dimen.preserved_bottom_space_for_wrong_popup_position);
        // Only a showing popup is resized. Its height uses the status bar dimension, the preserved
        // space and a visible navigation bar, never window insets; the width subtracts no insets.
        if (isPopupShowing()) {
            int availableHeight = res.getDisplayMetrics().heightPixels - yOffset - preservedHeight;

            if (ActivityHelper.isNavigationBarVisible()) {
                availableHeight -= DeviceUtils.getNavigationBarHeight(activity);
            }

            Integer availableWidth = DeviceUtils.getMultiWindowWidth(activity, false);
            if (availableWidth == null) availableWidth = res.getDisplayMetrics().widthPixels;

            Log.d(LTAG, "adjustPosition: yOffset = " + yOffset
                    + ", actionBarHeight = " + actionBarHeight
                    + ", availableHeight = " + availableHeight
                    + ", availableWidth = " + availableWidth
                    + ", res.getDisplayMetrics().heightPixels = " + res.getDisplayMetrics().heightPixels
                    + ", preservedHeight = " + preservedHeight);

            // Unlike showTableOfContents, width and height are read separately, so one missing
            // resource does not discard the other; a missing width stays -1.
            int width = -1;
            int height = -1;
            try {
                width = res.getDimensionPixelSize(R.dimen.cnp_layout_width);
            } catch (Resources.NotFoundException nfe) {
                Log.w(LTAG, "showCNPNavbar: Cannot get width");
                width = -1;
            }

            try {
                height = res.getDimensionPixelSize(R.dimen.cnp_layout_height);
            } catch (Resources.NotFoundException nfe) {
                Log.w(LTAG, "showCNPNavbar: Cannot get height");
                height = availableHeight;
            }

            // Besides an oversize height, a -1 height is replaced by the available height only
            // when the position differs from the previous call.
            if (height > availableHeight || (height == -1 && position != lastPosition)) {
                if (DebugFlags.DEBUG)
                    Log.d(LTAG, "showCNPNavbar: defined height = " + height + ", availableHeight = " + availableHeight);
                height = availableHeight;
            }

            // With the position unchanged, a -1 width reaches setWidth, which PopupWindow treats
            // as MATCH_PARENT; a changed position replaces it with availableWidth.
            if (width > availableWidth || (width == -1 && position != lastPosition)) {
                if (DebugFlags.DEBUG)
                    Log.d(LTAG, "showCNPNavbar: defined width = " + width + ", availableWidth = " + availableWidth);
                width = availableWidth;
            }

            // dismiss current window and reshow in the new position
            popupWindow.dismiss();

            if (height > availableHeight) {
                if (DrpConfig.DEBUG)
                    Log.d(LTAG, "adjustPosition: defined height = " + height + ", availableHeight = " + availableHeight);
                height = availableHeight;
            }

            Log.d(LTAG, "final width = " + width + ", height = " + height);

            // The dismiss just above, followed by showPopup, applies the new size and anchor; that
            // dismiss fires the listener, so DismissCallback runs on every reposition.
            popupWindow.setWidth(width);
            popupWindow.setHeight(height);

            showPopup(yOffset);
        }

        // Rebuild the settings dialog when the width mode changes with the configuration
        boolean newWidthValue = activity.getResources().getBoolean(R.bool.text_settings_match_parent_width);
        if (matchParentWidth != newWidthValue) {
            matchParentWidth = newWidthValue;

            // A showing dialog has its state saved, is dismissed, and the saved state is restored
            // into the rebuilt dialog before it is shown again. shown stays true because
            // dialog.dismiss is called directly, not dismissDialog; a hidden dialog is just
            // replaced.
            if (rebuildWindow) {
                Bundle bundle = dialog.saveState();
                dialog.dismiss();

                rebuildDialog();

                dialog.restoreState(bundle);
                dialog.show();
            } else {
                rebuildDialog();
            }
        }

        // Recorded last, so the next call compares against this one.
        lastPosition = position;
    }

    private void showPopup(int yOffset) {
        // Drops down from the toolbar contents button when the activity has one.
        View anchor = activity.findViewById(R.id.toolbar_button_toc);
        if (anchor == null) {
            // Use decor view to show at the top end corner of the screen.
            popupWindow.showAtLocation(activity.getWindow().getDecorView(),
                    Gravity.TOP | Gravity.END, 0, yOffset);
        } else {
            popupWindow.showAsDropDown(anchor);
        }
    }

    public void close() {
        // Settings are saved only if the dialog was showing; then each window is dismissed
        // independently.
        if (isShown()) {
            activity.getTipStore().saveSettings();
            dismissDialog();
        }

        if (isPopupShowing()) {
            popupWindow.dismiss();
        }
    }

    public void rebuildDialog() {
        // Raw list from the activity's parameters, passed unchanged to the dialog.
        List menuItems = activity.getParameters2().getMenuItems();

        // Each call replaces the dialog object without dismissing the old one, which is why
        // adjustPosition dismisses it before rebuilding.
        dialog = new TocDialog(activity, this, menuItems);

        dialog.setOnCancelListener(this::onDialogCancel);
    }

    private void notifyDismissed() {
        if (dismissCallback != null) {
            dismissCallback.onDismiss();
        }
    }

    private void onTabClick(View tab) {
        int tabId = tab.getId();

        // The pager indices match the page order set in setupViewPager.
        if (tabId == R.id.cnp_bookmarks_tab_button) {
            viewPager.setCurrentItem(1);
            bookmarksButton.setSelected(true);
            contentsButton.setSelected(false);
        } else if (tabId == R.id.cnp_contents_tab_button) {
            viewPager.setCurrentItem(0);
            bookmarksButton.setSelected(false);
            contentsButton.setSelected(true);
        }
    }

    private void onBookmarkClick(AdapterView<?> parent, View view, int position, long id) {
        if (handler != null) {
            BookmarkListAdapter adapter = (BookmarkListAdapter) parent.getAdapter();

            // Ignore bookmarks that do not belong to the current book
            if (adapter.getItem(position).getBookDna() != activity.getBookDna()) {
                return;
            }

            // The list is reversed when not ascending, so the position is mirrored back; for
            // example, with 5 items, row 1 maps to 5 - 1 - 1 = 3.
            int bookmarkPosition = position;
            if (!ascending) {
                bookmarkPosition = parent.getCount() - position - 1;
            }

            // Message 905 carries the bookmark index and is followed by an empty 909;
            // onContentsItemClick sends the same 909 after its own 904.
            handler.obtainMessage(905, Integer.valueOf(bookmarkPosition)).sendToTarget();
            handler.sendEmptyMessage(909);
        }
    }

    private static boolean onBookmarkLongClick(AdapterView<?> parent, View view, int position, long id) {
        // Returning false leaves the long press unconsumed, so the list's normal handling
        // continues.
        return false;
    }

    private void onContentsItemClick(AdapterView<?> parent, View view, int position, long id) {
        if (handler != null) {
            // The row position is sent as it is; the ascending flag does not apply to contents
            // rows.
            handler.obtainMessage(904, Integer.valueOf(position)).sendToTarget();
            handler.sendEmptyMessage(909);
        }
    }

    public void setAscending(boolean ascending) {
        // Affects only later reloads and clicks; the current adapter is not rebuilt here.
        this.ascending = ascending;
    }

    public void reloadContents(BookmarkEntry bookmarkEntry) {
        // Synchronised on contentsTab, like updateBookmarks, so two adapter rebuilds do not
        // interleave.
        synchronized (contentsTab) {
            CopyOnWriteArrayList<TocEntry> items = buildBookmarkItems(bookmarkEntry);
            contentsTab.setContentsAdapter(new TocListAdapter(activity, items));
        }
    }

    private CopyOnWriteArrayList<TocEntry> buildBookmarkItems(BookmarkEntry bookmarkEntry) {
        CopyOnWriteArrayList<TocEntry> items = new CopyOnWriteArrayList<>();
        for (int i = 0; i < bookmarkEntry.getCount(); i++) {
            BookmarkEntry.ChapterEntry entry = bookmarkEntry.getItem(i);
            // Entry pages are one-based; subtracting 1 turns page 1 into position 0, which
            // getPageLabel labels as the cover.
            String label = getPageLabel(entry.page - 1, true);
            TocEntry bookmark = new TocEntry(entry.title, entry.page - 1,
                    label, entry.thumbnail, entry.internalName);
            items.add(bookmark);
        }
        return items;
    }

    public void updateBookmarks(List<Article> ArticleList) {
        synchronized (contentsTab) {
            CopyOnWriteArrayList<TocEntry> items = new CopyOnWriteArrayList<>();

            for (int i = 0, n = ArticleList.size(); i < n; i++) {
                Article art = ArticleList.get(i);

                try {
                    // The article's first page number gives its position; an article with no page
                    // numbers throws and is skipped by the catch.
                    int pl = (int) art.getPageNumbers().get(0);
                    String label;
                    String int_name;
                    if(activity.isQuickReadMode()){
                        label = getPageLabel(pl - 1, true);
                        // In quick read mode, the page index is taken relative to the first
                        // article's first page: first page 5 and pl 8 give index 3. Otherwise pl
                        // indexes the page list directly.
                        int_name = ((Page) activity.getPages().get(pl - (int) ArticleList.get(0).getPageNumbers().get(0))).getInternalName();
                    }else{
                        label = getPageLabel(pl - 1, true);
                        int_name = ((Page) activity.getPages().get(pl)).getInternalName();
                    }
                    // The entry gets pl itself as its position, while its label is built from pl -
                    // 1.
                    TocEntry item = new TocEntry(art.getTitle(), pl, label,
                            art.getThumbnail(), int_name);
                    items.add(item);
                } catch (Exception e) {
                    Log.w(LTAG, " [DRP]     [Skip article] [Article Ref] " + art.getRef(), e);
                }
            }

            // This thumbnail adapter is used here and TocListAdapter in reloadContents; both
            // replace the contents tab's adapter.
            contentsTab.setContentsAdapter(new ThumbnailAdapter(activity, items));
        }
    }

    public void reloadBookmarks(List<BookmarkHandler.Bookmark> bookmarks, List<Article> articleList, List<Page> pageList) {
        try {
            List<BookmarkItem> items = new ArrayList<>();

            // With no bookmarks, or a missing article or page list, items stay empty, so the tab
            // gets an empty adapter and Clear All is disabled.
            if (bookmarks.size() > 0 && articleList != null && pageList != null) {
                for (int i = 0, n = bookmarks.size(); i < n; i++) {
                    // In descending order bookmarks are read from the end: with 5 bookmarks, i = 0
                    // picks index 4.
                    BookmarkHandler.Bookmark bookmark = bookmarks.get(ascending ? i : (n - i - 1));

                    int navPos;
                    String label;
                    String internalItem;

                    // Page outside the page list: fall back to the raw page number
                    if (bookmark.getPage() >= pageList.size()) {
                        navPos = bookmark.getPage();
                        label = getPageLabel(navPos, true);
                        internalItem = null;
                    } else {
                        Page page = pageList.get(bookmark.getPage());

                        // Falls back to the page name when the page has no internal name.
                        internalItem = page.getInternalName() == null ? page.getName() : page.getInternalName();

                        if (ascending) {
                            navPos = page.getIndex();
                        } else {
                            // Mirrors the page index when descending; for example, 10 pages and
                            // index 2 give 7.
                            navPos = pageList.size() - page.getIndex() - 1;
                        }
                        label = getPageLabel(navPos, true);
                    }

                    BookmarkItem item = new BookmarkItem(navPos, label, null, null, bookmark.getTitle(), internalItem, bookmark.getCreatedAt(), bookmark.getBookDna(), bookmark.getLocation());
                    item.setState(bookmark.getState());

                    items.add(item);
                }
            }

            // Enabled only when at least one item was built.
            clearAllView.setEnabled(items.size() > 0 ? true : false);
            bookmarksTab.setBookmarksAdapter(new BookmarkListAdapter(activity, items, activity.getBookDna()));
            // The menu listener captures this bookmarks list, so menu positions are resolved
            // against the data of the latest reload.
            bookmarksTab.getBookmarksListAdapter().setOnItemMenuListener(
                    (view, position, flag) -> showBookmarkMenu(bookmarks, view, position, flag));
        } catch (Exception e) {
            Log.e(LTAG, " [DRP]     [failed to reload bookmarks] ", e);
        }
    }

    private void showBookmarkMenu(List<BookmarkHandler.Bookmark> bookmarks, View view, int position, boolean arg2) {
        try {
            // Maps the row back to its bookmark with the same mirroring as reloadBookmarks and
            // opens the menu for that bookmark's page.
            showContextMenu(view, bookmarks.get(ascending ? position : bookmarks.size() - position - 1).getPage());

        } catch (Exception e) {
            // Stale positions are ignored
        }
    }

    private void showContextMenu(View v, int pageNumber) {
        // At most one context menu exists at a time; a showing one is dismissed first.
        if ((contextMenu != null) && contextMenu.isShowing()) {
            contextMenu.dismiss();
            contextMenu = null;
        }

        if (activity == null) return;

        contextMenu = MenuPopupWindow.create(activity, MenuPopupWindow.ItemMenuType.MAIN_V5);

        final int page = pageNumber;
        AdapterView.OnItemClickListener onItemClickListener = (parent, view, position, arg3) -> onMenuItemClick(page, parent, view, position, arg3);
        // A single delete item; the entry pairs a string resource with 1.
        int[][] menuList = new int[][]{
                {R.string.hl_menu_item_delete, 1}
        };
        contextMenu.setOnItemClickListener(onItemClickListener);
        contextMenu.setMenuItems(menuList);

        int[] handlerLocation = new int[2];
        v.getLocationOnScreen(handlerLocation);
        int[] curlViewLocation = new int[2];
        activity.getCurlView().getLocationOnScreen(curlViewLocation);
        // Converts the row's screen position into curl view coordinates, the frame that showAt
        // uses.
        handlerLocation[0] = handlerLocation[0] - curlViewLocation[0];
        handlerLocation[1] = handlerLocation[1] - curlViewLocation[1];

        View contentView = contextMenu.getContentView();
        int widthMeasureSpec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
        int heightMeasureSpec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
        contentView.measure(widthMeasureSpec, heightMeasureSpec);

        try {
            // Ensure the screen can fully display the pop-up window by judging the screen height
            double popHeight = contextMenu.getContentView().getMeasuredHeight() * 3.5;
            if (handlerLocation[1] + popHeight > getScreenHeight()) {
                contextMenu.setShowAbove(true);
                contextMenu.showAt(activity.getCurlView(),
                        handlerLocation[0] + v.getWidth() / 2,
                        handlerLocation[1] + v.getHeight() / 2 - contextMenu.getContentView().getMeasuredHeight());
            } else {
                contextMenu.showAt(activity.getCurlView(),
                        handlerLocation[0] + v.getWidth() / 2,
                        handlerLocation[1] + v.getHeight());
            }
        } catch (Exception e) {
            // On any failure while showing, the menu is dismissed so no half-shown popup stays on
            // screen.
            e.printStackTrace();
            if (contextMenu != null) {
                contextMenu.dismiss();
            }
        }
    }

    private void onMenuItemClick(int page, AdapterView<?> parent, View view, int position, long arg3) {
        if (handler != null) {
            // Message 959 carries the bookmark's page; the menu closes whether or not a Handler is
            // set.
            handler.obtainMessage(959, Integer.valueOf(page)).sendToTarget();
        }
        contextMenu.dismiss();
    }

    public void setDismissCallback(DismissCallback dismissCallback) {
        this.dismissCallback = dismissCallback;
    }

    public void setHandler(Handler handler) {
        this.handler = handler;
    }

    private String getPageLabel(int pos, boolean browseToc) {
        String label = null;
        // Position 0 is the cover; every caller in this class passes browseToc true, so none of
        // them gets the blank label.
        if (pos == 0) {
            if (browseToc) {
                label = activity.getResources().getString(R.string.cover);
            } else {
                label = " ";
            }

        } else {
            // Other positions fill the page-number string with the number; for example, pos 7
            // gives the label for 7.
            label = activity.getResources().getString(R.string.page_number_label, String.valueOf(pos));
        }

        return label;
    }

    /**
     * Contents adapter for articles: it decodes thumbnails from files at the requested size and
     * never shows labels.
     */
    private class ThumbnailAdapter extends ContentsListAdapterBase {
        public ThumbnailAdapter(Context context, CopyOnWriteArrayList<TocEntry> tocItems) {
            super(context, tocItems);
        }

        @Override
        protected Bitmap loadBitmap(String file, int width, int height) {
            return BitmapUtils.decodeFile(file, width, height);
        }

        @Override
        public boolean isLabelShown(boolean flag) {
            return false;
        }
    }
}
