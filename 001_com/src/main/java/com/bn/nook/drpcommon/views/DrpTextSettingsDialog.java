/*
 * Hosts a TextSettingsView set up for DRP content inside an add-on dialog. The constructor
 * inflates the text_settings layout and initialises the view with the given action handler and
 * fonts. show() reloads the user's saved settings into the view before the dialog appears. The
 * get/set pair lets a caller take the view's current state as a Bundle and hand it back to the
 * view later.
 */
package com.bn.nook.drpcommon.views;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;

import com.bn.nook.drpcommon.DRPCommonActivity;
import com.lorvoro.app.lib.R;
import com.bn.nook.reader.lib.interfaces.TextSettingsActionInterface;
import com.bn.nook.reader.lib.model.TypefaceInfo;
import com.bn.nook.reader.lib.ui.AddOnDialogBase;
import com.bn.nook.reader.lib.ui.TextSettingsView;

import java.util.List;

public class DrpTextSettingsDialog extends AddOnDialogBase {
    private TextSettingsView mTextSettingsView;

    /**
     * Wraps a TextSettingsView in DRP content mode. When the layout lacks R.id.text_settings_view,
     * every method here does nothing and getTextSettingsViewSettings returns null.
     */
    public DrpTextSettingsDialog(final DRPCommonActivity baseActivity, final TextSettingsActionInterface textSettingsAction, final List<TypefaceInfo> fonts) {
        super(baseActivity);

        final View inflate = baseActivity.getLayoutInflater().inflate(R.layout.text_settings, (ViewGroup)null);

        // The two -2 values are ViewGroup.LayoutParams.WRAP_CONTENT, so the dialog sizes itself to
        // the inflated layout rather than filling the window.
        this.setContentView(inflate, new ViewGroup.LayoutParams(-2, -2));

        this.mTextSettingsView = (TextSettingsView)this.findViewById(R.id.text_settings_view);
        if (this.mTextSettingsView != null) {
            this.mTextSettingsView.init(TextSettingsView.CONTENT_TYPE.DRP, textSettingsAction, fonts);
        }
    }

    @Override
    public void show() {
        // Loading happens on every show(), before the base show, so the controls reflect stored
        // settings each time the dialog opens.
        if (this.mTextSettingsView != null) {
            this.mTextSettingsView.loadUserSettings();
        }

        super.show();
    }

    /**
     * Returns null when the layout has no text settings view, so callers must allow a null Bundle.
     */
    public Bundle getTextSettingsViewSettings() {
        Bundle settings = null;
        if (this.mTextSettingsView != null) {
            settings = this.mTextSettingsView.getSettings();
        }
        return settings;
    }

    public void setTextSettingsViewSettings(final Bundle settings) {
        if (this.mTextSettingsView != null) {
            this.mTextSettingsView.restoreSettings(settings);
        }
    }

    @Override
    protected boolean showActionBar() {
        return false;
    }
}
