/*
 * Base activity that adds itself to the application's shutdown registry for as long as it lives,
 * from onCreate until onDestroy, so subclasses get this registration automatically.
 */
package com.lorvoro.vodplayer.app;

import android.app.Activity;
import android.os.Bundle;

public class CancellableBaseActivity extends Activity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		VODPlayerApp.getInstance().registerShutdownActivity(this);	
	}
	@Override
	protected void onDestroy() {
		VODPlayerApp.getInstance().unregisterShutdownActivity(this);
		super.onDestroy();
	}

}
