/*
 * A dialog dismiss listener that runs an optional callback and then moves focus back to a given
 * view; a null view or a null callback is simply skipped.
 */
package com.lorvoro.app.oobe.util;

import android.content.DialogInterface;
import android.view.View;

public class ViewFocusDismissListener implements DialogInterface.OnDismissListener {

	private View view;
	private Runnable runnable;
	
	public ViewFocusDismissListener(final View view) {
		this(view, null);
	}
	
	public ViewFocusDismissListener(final View view, final Runnable runnable) {
		this.view = view;
		this.runnable = runnable;
	}
	
	@Override
	public void onDismiss(DialogInterface dialog) {
		if (runnable != null) {
			runnable.run();
		}
		
		if (view != null) {
			view.requestFocus();
		}
	}

}
