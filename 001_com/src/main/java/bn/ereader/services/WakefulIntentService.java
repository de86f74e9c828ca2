/*
 * Abstract IntentService base that passes a null worker name up and declares a static wake lock
 * starting as null.
 */
package bn.ereader.services;

import android.app.IntentService;
import android.os.PowerManager;

abstract public class WakefulIntentService extends IntentService {
	private static PowerManager.WakeLock wakeLock = null;

	protected WakefulIntentService() {
		super(null);
	}

}
