package bn.ereader.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import bn.ereader.util.DebugLog;

/**
 * This class is responsible for processing the broadcast sent after a LendMe
 * offer was sent.
 * 
 */
public class LendMeOfferSentReceiver extends BroadcastReceiver {

	/** Used to respond when outgoing offer was sent */
	private OfferSentListener listener = null;

	public LendMeOfferSentReceiver() {
	}

	/**
	 * Sets a listener for the sent offer broadcast.
	 * 
	 * @param listener
	 */
	public final void setListener(OfferSentListener listener) {
		this.listener = listener;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		if (DebugLog.ENABLED) {
			DebugLog.log("LendMeOfferSentReceiver", "onReceive() method has been triggered!");
		}
		// If no listener has been set, this throws NullPointerException.
		listener.onOfferSent();
	}
}
