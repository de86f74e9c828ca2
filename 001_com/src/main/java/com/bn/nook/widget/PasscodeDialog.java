/*
 * Shows a passcode entry view for a given user in a dialog. On success the dialog is dismissed and
 * then the success callback runs; on the other path it is dismissed and cancelled, so the cancel
 * listener fires. Tablets get a translucent theme, a transparent backdrop and a boxed frame with a
 * capped width, while other devices get the plain platform theme and white backgrounds.
 * ContentView centres a frame that holds the inflated passcode view and measures both. A screen
 * tag is recorded when the dialog is built, and a full refresh is requested on attach in appliance
 * mode.
 */
package com.bn.nook.widget;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.FrameLayout;

import com.bn.nook.util.DeviceUtils;
import com.lorvoro.app.lib.R;
import com.lorvoro.lib.epdcommon.EpdUtils;
import com.lorvoro.usage.LocalyticsUtils;

public class PasscodeDialog extends Dialog {
    private PasscodeView passcodeView;
    private Context context;

    public PasscodeDialog(Context context, int userId, final Runnable success, DialogInterface.OnCancelListener cancelListener) {
        super(context, DeviceUtils.isTablet()
                ? R.style.Theme_Nook_Paper_Translucent
                : android.R.style.Theme);

        LocalyticsUtils.getInstance().tagScreen(LocalyticsUtils.ScreenType.PROFILE_PASSCODE);
        this.context = context;

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setOnCancelListener(cancelListener);
        // This must run before passcodeView.set, because the ContentView constructor is what
        // assigns passcodeView.
        setContentView(new ContentView(context));

        passcodeView.set(userId, new Runnable() {
            @Override
            public void run() {
                dismiss();
                if (success != null) {
                    success.run();
                }
            }
        }, new Runnable() {
            @Override
            public void run() {
                dismiss();
                // Dialog.cancel invokes the cancel listener set above.
                cancel();
            }
        });
    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (EpdUtils.isApplianceMode()) {
            EpdUtils.fullRefresh(getWindow().getDecorView());
        }
    }


    private class ContentView extends FrameLayout {
        private FrameLayout frame;
        private int padding;

        public ContentView(Context context) {
            super(context);

            // onMeasure subtracts this padding from the bounds given to the passcode view.
            padding = context.getResources().getDimensionPixelSize(R.dimen.dialog_padding);

            FrameLayout.LayoutParams fullLayout = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
            fullLayout.gravity = Gravity.CENTER;
            setLayoutParams(fullLayout);
            setBackgroundColor(DeviceUtils.isTablet() ? Color.TRANSPARENT : context.getResources().getColor(android.R.color.white));

            frame = new FrameLayout(context);
            FrameLayout.LayoutParams frameLayout = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
            frameLayout.gravity = Gravity.CENTER;
            setLayoutParams(frameLayout);

            if (DeviceUtils.isTablet()) {
                frame.setBackgroundResource(R.drawable.c_dialog_box);
            } else {
                frame.setBackgroundColor(context.getResources().getColor(android.R.color.white));
            }
            addView(frame);

            // The view is inflated with this as its parent for layout parameters but is not
            // attached here; it is then added to the frame.
            passcodeView = (PasscodeView) LayoutInflater.from(context).inflate(R.layout.passcode, this, false);
            frame.addView(passcodeView);
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            int width = View.MeasureSpec.getSize(widthMeasureSpec);
            int height = View.MeasureSpec.getSize(heightMeasureSpec);
            if (DeviceUtils.isTablet()) {
                // On tablets the width is capped, e.g. 1200 pixels available with a 600 cap lets
                // the frame measure at most 600 wide.
                width = Math.min(width, getResources().getDimensionPixelSize(R.dimen.passcode_dialog_max_width));
            }

            frame.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.AT_MOST), View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.AT_MOST));
            // The passcode view gets the bounds less one padding value, e.g. 600 wide with 24
            // padding allows at most 576.
            passcodeView.measure(View.MeasureSpec.makeMeasureSpec(width - padding, View.MeasureSpec.AT_MOST), View.MeasureSpec.makeMeasureSpec(height - padding, View.MeasureSpec.AT_MOST));
            // The content view itself always takes the full size it is offered.
            setMeasuredDimension(View.MeasureSpec.getSize(widthMeasureSpec), View.MeasureSpec.getSize(heightMeasureSpec));
        }

        @Override
        protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
            int w = frame.getMeasuredWidth();
            int h = frame.getMeasuredHeight();
            // The parameters are reused as offsets that centre the frame, e.g. an 800-wide parent
            // and a 600-wide frame give left = 100.
            left = (right - left - w) / 2;
            top = (bottom - top - h) / 2;
            frame.layout(left, top, w + left, h + top);
        }
    }

}
