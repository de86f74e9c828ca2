/*
 * The application loads the bncloudapi.dex asset into the process as its base context is attached,
 * before its onCreate runs.
 */
package com.lorvoro.home.widget;

import android.app.Application;
import android.content.Context;
import android.util.Log;

import com.bn.nook.util.Dexter;

public class NookHomeWidgetApplication extends Application {

	@Override
	protected void attachBaseContext(final Context base) {
		super.attachBaseContext(base);
		// The static flag limits the load to once per process. It is set even after a failure, so
		// a failed load is logged and not retried.
		if (!sIsDexLoaded) {
			try {
				Dexter.loadFromAssets(this, "bncloudapi.dex");
			} catch (final Exception e) {
				Log.e("NookHomeWidgetApplication", "Failed to load bncloudapi.dex from assets", e);
			}
			sIsDexLoaded = true;
		}
	}

	private static boolean sIsDexLoaded = false;
}
