/*
 * A settings row for one device. The authorized flag controls both whether its icon is shown and
 * whether a click opens the deauthorize confirmation dialog. When the dialog closes, the result
 * and the row's key go to the Listener, which NookVideoManageDevicesActivity uses to start
 * deauthorization.
 */
package com.lorvoro.video;

import android.content.Context;
import android.os.Bundle;
import android.preference.DialogPreference;
import android.view.View;
import android.widget.ImageView;

import com.lorvoro.app.lib.R;

public class NookVideoPreference extends DialogPreference {

    boolean authorized;
    ImageView icon;
    private Listener mListener;

    public NookVideoPreference(Context context) {
        super(context, null);
        setLayoutResource(R.layout.preference_nookvideo_settings);
    }

    @Override
    protected void onBindView(View view) {
        super.onBindView(view);
        // The icon view exists only after binding, so setAuthorized called earlier just stores the
        // flag, and this call applies it.
        icon = (ImageView)view.findViewById(R.id.icon);
        updateIcon();
    }
    
    @Override
    public void showDialog(Bundle state) {
        // The dialog texts are set each time it is shown, before super builds the dialog.
        setDialogTitle(R.string.deauth_devices);
        setDialogMessage(R.string.deauth_devices_prompt);
        setPositiveButtonText(R.string.btn_confirm);
        setNegativeButtonText(android.R.string.cancel);
        super.showDialog(state);
    }

    @Override
    protected void onClick() {
        if (authorized) {
            super.onClick();
        }
    }

    @Override
    protected void onDialogClosed(boolean positiveResult) {
        super.onDialogClosed(positiveResult);
        if (mListener != null) {
            mListener.onDialogClosed(positiveResult, getKey());
        }
    }

    @Override
    public void setSummary(CharSequence summary) {
        // Every summary gets this prefix, so callers pass only the raw serial.
        super.setSummary("Serial Num: " + summary);
    }
    
    public void setListener(Listener listener) {
        mListener = listener;
    }
    
    public void setAuthorized(boolean authorized) {
        this.authorized = authorized;
        updateIcon();
    }
    
    public boolean isAuthorized() {
        return authorized;
    }

    private void updateIcon() {
        if (icon != null) {
            icon.setVisibility(authorized ? View.VISIBLE : View.GONE);
        }
    }
    
    public interface Listener {
        public void onDialogClosed(boolean okClicked, String key);
    }
}
