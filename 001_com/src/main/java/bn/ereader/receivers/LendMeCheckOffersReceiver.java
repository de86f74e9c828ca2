package bn.ereader.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import bn.ereader.util.DebugLog;

/**
 * This class is responsible for processing the broadcast that triggers a
 * check for incoming offers.
 * 
 */
public class LendMeCheckOffersReceiver extends BroadcastReceiver {

	/** Notified when the broadcast is received */
	private CheckOffersListener listener = null;

	public LendMeCheckOffersReceiver() {
	}

	/**
	 * Sets a listener that is notified when the broadcast is received.
	 * 
	 * @param listener
	 */
	public final void setListener(CheckOffersListener listener) {
		this.listener = listener;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		if (DebugLog.ENABLED) {
			DebugLog.log("LendMeReceiver", "onReceive() method has been triggered!");
		}
		// If no listener has been set, this throws NullPointerException.
		listener.onCheckOffers();
	}
}
