/*
 * Shows and hides the reader's text-settings popup in response to add-on messages, toolbar clicks
 * and a broadcast. doOnCreate registers the receiver and builds the views, or rebuilds them if a
 * popup already exists. createViews inflates the layout, wraps it in a container that closes the
 * popup on an outside touch, and keeps handles on the settings view, its blocker view and the
 * spacing panel. Before each show, determinePopupParams measures the view and computes the offsets
 * that choose between a drop-down anchor and a fixed top-right spot. createViews must run before
 * any show, close or isShown call.
 */
package com.bn.nook.reader.lib.addons.texter;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.graphics.Rect;
import android.os.Message;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.FrameLayout;
import android.widget.PopupWindow;

import com.lorvoro.app.lib.R;
import com.bn.nook.reader.lib.addons.AddOnInterface;
import com.bn.nook.reader.lib.addons.AddOnManager;
import com.bn.nook.reader.lib.curlOGL.CurlManager;
import com.bn.nook.reader.lib.curlOGL.CurlView;
import com.bn.nook.reader.lib.model.TextSettings;
import com.bn.nook.reader.lib.ui.PopupViewContainer;
import com.bn.nook.reader.lib.ui.TextSettingsView;
import com.bn.nook.reader.lib.util.ReaderApplication;
import com.bn.nook.reader.lib.util.ReaderCommonUIConstants;

public class AddOnTexter extends BroadcastReceiver implements AddOnInterface {
    private static final String TAG = AddOnTexter.class.getSimpleName();
    /**
     * Null when the layout has no spacing panel. Messages 15 and 16 go to AddOnManager on open and
     * close only when this is non-null.
     */
    private View mSpacingOptions;

    private TextSettingsView mTextSettingsView;
    /**
     * Resized on every show to the settings view's measured size minus the vertical margin.
     */
    private View mTextSettingsBlocker;
    private ViewGroup.LayoutParams mTextSettingsBlockerLayout;
    private PopupWindow mPopup;
    /**
     * Both offsets are recomputed in determinePopupParams. mXOffset is how much of the real screen
     * width lies right of the visible frame.
     */
    private int mYOffset;
    private int mXOffset;

    public void doOnClose() {
        doOnClose(false);
    }

    /**
     * Does nothing unless the settings view is shown. With configChanged true the manager message
     * is skipped, because the popup is rebuilt and reshown right away. The view is reset before
     * the popup is dismissed.
     */
    private void doOnClose(boolean configChanged) {
        if (mTextSettingsView.isShown()) {
            if (!configChanged && mSpacingOptions != null) {
                AddOnManager.getInstance().handleMessage(16);
            }
            mTextSettingsView.resetTextSettingsView();
            mTextSettingsView.clearAnimation();
            mPopup.dismiss();
        }
    }

    public void doOnCreate() {
        // Every call registers the receiver, and each matching broadcast toggles the popup through
        // onClick.
        ReaderApplication.getActivity()
                .registerReceiver(
                        this,
                        new IntentFilter("com.bn.nook.reader.action.testsettings"));
        // A repeat create goes through the config-change path, so a visible popup is reshown with
        // fresh views.
        if (mPopup != null) {
            doOnConfigurationChanged();
        } else {
            createViews();
        }
    }

    private void doOnConfigurationChanged() {
        // Config changes cause popup to be shown at top right, so keep that but
        // create new popup
        boolean isShowing = isShown();
        doOnClose(true);
        createViews();
        if (isShowing) {
            // updateLocation true forces the showAtLocation branch instead of the drop-down.
            showTextPopup(true);
        }
    }

    private void createViews() {
        LayoutInflater inflator = (LayoutInflater) ReaderApplication
                .getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        View view = inflator.inflate(R.layout.reader_lib_text_popup, null);
        // touching outside this popup closes it
        PopupViewContainer popupView;
        popupView = new PopupViewContainer(ReaderApplication.getActivity(),
                new PopupViewContainer.TouchOutsideCallback() {
                    @Override
                    public void onTouchOutside() {
                        doOnClose();
                    }
                });

        // Content fills the container's width and wraps its height.
        FrameLayout.LayoutParams listParams =
                new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                        FrameLayout.LayoutParams.WRAP_CONTENT);
        popupView.addView(view, listParams);

        mTextSettingsView = (TextSettingsView) view
                .findViewById(R.id.text_settings_view);
        mTextSettingsView.setActionContext(TextSettings.getInstance());
        mTextSettingsView
                .setTypefaces(ReaderCommonUIConstants.TYPEFACE_LIST);

        mTextSettingsBlocker = mTextSettingsView
                .findViewById(R.id.block_view);
        mTextSettingsBlockerLayout = mTextSettingsBlocker
                .getLayoutParams();

        mSpacingOptions = mTextSettingsView.findViewById(R.id.spacing_options_panel);

        // The fourth argument makes the popup focusable. Together with outside-touchable, this
        // lets outside touches reach the container's callback.
        mPopup = new PopupWindow(popupView,
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
        mPopup.setOutsideTouchable(true);

        // Placeholder values; determinePopupParams sets the real offsets before each show.
        mYOffset = 0;
        mXOffset = 0;
    }

    public void doOnRemove() {
        // unregisterReceiver throws IllegalArgumentException when the receiver isn't registered.
        // Swallowing it lets removal run twice or before any create.
        try {
            ReaderApplication.getActivity().unregisterReceiver(this);
        } catch (IllegalArgumentException e) {
            // do nothing
        }
    }

    public void doOnUpdate() {
        // nothing
    }

    @Override
    public void handleMessage(Message msg) {
        // Four codes close the popup, the rest map one-to-one to lifecycle handlers, and unlisted
        // codes are ignored.
        switch (msg.what) {
        case 0:
        case 7:
        case 20:
        case 21:
            doOnClose();
            break;
        case 2:
            doOnCreate();
            break;
        case 25:
            doOnConfigurationChanged();
            break;
        case 3:
            doOnDisable();
            break;
        case 4:
            doOnEnable();
            break;
        case 24:
            doOnRemove();
            break;
        case 22:
            doOnUpdate();
            break;
        }
    }

    @Override
    public boolean isShown() {
        // Needs mPopup, so createViews must have run first.
        return mPopup.isShowing();
    }

    public void onClick(boolean longclick) {
        if (isShown()) {
            doOnClose();
        } else {
            if (mSpacingOptions != null) {
                AddOnManager.getInstance().handleMessage(15);
            }
            showTextPopup(false);
        }
    }

    private void showTextPopup(boolean updateLocation) {
        View v = ReaderApplication.getActivity()
                .getClickedActionView();
        ReaderApplication.getReaderMainViewIface()
                .sendClearHighlightMsg();
        determinePopupParams();

        // The drop-down under the clicked view is used only when such a view exists, no relocation
        // is asked for, and the visible frame reaches the screen's right edge. For example, a real
        // width of 1280 with rect.right 1280 gives 0 and a drop-down. With rect.right 1200 it
        // gives 80, and the popup goes top-right at mYOffset.
        if (v != null && !updateLocation && mXOffset <= 0) {
            mPopup.showAsDropDown(v);
        } else {
            mPopup.showAtLocation(ReaderApplication.getActivity()
                            .getWindow().getDecorView(),
                    Gravity.TOP | Gravity.RIGHT, 0, mYOffset);
        }
    }

    @Override
    public void onReceive(Context c, Intent intent) {
        // Any broadcast matching the registered action toggles the popup the same way a click
        // does.
        onClick(true);
    }

    private void determinePopupParams() {
        Resources res = ReaderApplication.getActivity()
                .getResources();
        Rect rectgle = new Rect();
        Window window = ReaderApplication.getActivity()
                .getWindow();
        // Fills the rect with the window's visible area, which excludes system bars.
        window.getDecorView().getWindowVisibleDisplayFrame(
                rectgle);
        int actionBarHeight = ReaderCommonUIConstants.getInstance()
                .getActionBarHeight();
        int verticalMargin = res
                .getDimensionPixelSize(R.dimen.ts_vertical_margin);
        
        mXOffset = ReaderCommonUIConstants.getInstance()
                .getRealScreenWidth()
                - rectgle.right;
        // Places the popup below the action bar, e.g. frame top 50 plus bar 96 gives 146 px.
        mYOffset = rectgle.top + actionBarHeight;

        // Controls are initialized before measure so the measurement sees their current state.
        mTextSettingsView.initControls();

        // A spec of 0 is UNSPECIFIED with size 0, so the view reports its natural size.
        mTextSettingsView.measure(0, 0);
        // For example, a measured height of 600 with a 24 px margin gives a blocker 576 px high.
        mTextSettingsBlockerLayout.height = mTextSettingsView
                .getMeasuredHeight() - verticalMargin;
        mTextSettingsBlockerLayout.width = mTextSettingsView
                .getMeasuredWidth();
        mTextSettingsBlocker
                .setLayoutParams(mTextSettingsBlockerLayout);

        // -1 equals MATCH_PARENT, chosen by a resource flag. Otherwise the popup takes the
        // measured width.
        mPopup.setWidth(res
                .getBoolean(R.bool.text_settings_match_parent_width) ? -1
                : mTextSettingsView.getMeasuredWidth());
    }

    private void doOnDisable() {
        mTextSettingsView.doOnDisable();
    }

    private void doOnEnable() {
        mTextSettingsView.doOnEnable();
        // if curlView is not null, reset video
        if (isShown() && ReaderApplication.getActivity()
                .isCurlAnimationEnabled()) {
            CurlView cv = CurlManager.getInstance().getCurlView();
            if (cv != null) {
                cv.resetVideo();
            }
        }
    }

}
