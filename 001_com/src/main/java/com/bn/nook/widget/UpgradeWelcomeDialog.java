/*
 * Modal welcome dialog whose only way out is its close button; creating it records through
 * SystemUtils that the upgrade welcome was shown.
 */
package com.bn.nook.widget;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.LinearLayout;

import com.bn.nook.util.SystemUtils;
import com.lorvoro.app.lib.R;

public class UpgradeWelcomeDialog extends Dialog {

	private Context context;
	
	public UpgradeWelcomeDialog(Context ctx) {
		super(ctx, R.style.Theme_Nook_Paper_Translucent);
		this.context = ctx;
		
		// This has to run before content is set, which happens later in onCreate.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		final ContentView vw = new ContentView(context);
		setContentView(vw);
		
		View closeButton = vw.findViewById(R.id.close);
		closeButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				UpgradeWelcomeDialog.this.dismiss();
			}
		});
		
		// Back presses and outside touches do nothing, leaving the close button as the only way to
		// dismiss.
		setCancelable(false);
		setCanceledOnTouchOutside(false);
		
		// This runs in onCreate, so the welcome is recorded when the dialog is first created, not
		// when it is closed.
		SystemUtils.setUserUpgradeWelcomeShown(context);
	}
	
	private class ContentView extends LinearLayout {
		
		public ContentView(Context ctx) {
			super(ctx);
			// Inflated with this as the parent but not attached, so its layout params are built
			// for LinearLayout before addView.
			View v = LayoutInflater.from(ctx).inflate(R.layout.upgrade_welcome_layout, this, false);
			
			addView(v);
			
			setBackgroundResource(R.drawable.dialog_trans_popup);
		}
	}

}
