/*
 * Routes integer-coded Messages from the reader activity to its add-ons, doing some activity-level
 * UI work first for certain codes. Dispatch goes to the array given to initAddOnInterfacesArray,
 * in array order. Codes 1, 3, 4, 10 and 22 are delivered through runOnUiThread, while other
 * handled codes are delivered on the calling thread. Unlisted codes are dropped, and nothing is
 * done once the activity reports it is destroyed.
 */
package com.bn.nook.reader.addons;

import android.content.Context;
import android.os.Message;
import android.view.inputmethod.InputMethodManager;

import com.bn.nook.reader.activities.ReaderActivity;
import com.bn.nook.reader.lib.model.Book;

public class AddOnManager {
	private ReaderActivity mReaderActivity;
	private AddOnInterface mAddOnSearcher;
	private AddOnInterface mAddOnScrubber;
	private AddOnInterface mAddOnSpeech;
	private AddOnInterface[] mAddOnInterface;

	public AddOnManager(ReaderActivity mReaderActivity) {
		this.mReaderActivity = mReaderActivity;
	}

	public ReaderActivity getReaderActivity() {
		return mReaderActivity;
	}

	public AddOnInterface getAddOnSearcher() {
		return mAddOnSearcher;
	}

	public AddOnInterface getAddOnScrubber() {
		return mAddOnScrubber;
	}

	public AddOnInterface getAddOnSpeech() {
		return mAddOnSpeech;
	}

	public void setAddOnSearcher(AddOnInterface searcher) {
		this.mAddOnSearcher = searcher;
	}

	public void setAddOnScrubber(AddOnInterface scrubber) {
		this.mAddOnScrubber = scrubber;
	}

	public void setAddOnSpeech(AddOnInterface speech) {
		this.mAddOnSpeech = speech;
	}

	public void handleMessage(int what) {
		// Message.obtain takes a pooled Message, so callers of these int overloads need not build
		// one.
		Message msg = Message.obtain();
		msg.what = what;
		handleMessage(msg);
	}

	public void handleMessage(int what, int arg1) {
		Message msg = Message.obtain();
		msg.what = what;
		msg.arg1 = arg1;
		handleMessage(msg);
	}

	public void handleMessage(final Message msg) {
		// After the activity is destroyed, the keyboard, action bar, toolbar and spinner are no
		// longer touched and no add-on sees the message.
		if (getReaderActivity().isReaderDestroyed())
			return;

		switch (msg.what) {
		case 0:
		case 19:
		case 25:
			InputMethodManager imm = (InputMethodManager)getReaderActivity().getSystemService(
					Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(mReaderActivity.getReaderMainView().getWindowToken(), 0);
			// falls through: the message is still delivered to the add-ons
		case 2:
		case 5:
		case 6:
		case 8:
		case 11:
		case 12:
		case 13:
		case 15:
		case 16:
		case 17:
		case 20:
		case 21:
		case 23:
		case 24:
		case 27:
			sendMessage(msg);
			break;
		case 1:
		case 3:
		case 4:
		case 10:
		case 22:
			// The final msg is captured, so the add-ons get this same object whether the runnable
			// runs at once (already on the UI thread) or later.
			getReaderActivity().runOnUiThread(new Runnable() {

				@Override
				public void run() {
					sendMessage(msg);
				}

			});
			break;
		case 7:
		case 14:
			// For DRP books the engine's system toolbar is hidden before the action bar, and both
			// are hidden before the add-ons hear the code.
			if (Book.getInstance().isDrp()) {
	          ReaderActivity.getDrpReaderEngine().getSystemToolbar().hide(true);
	        }
	        getReaderActivity().hideActionBar();
			sendMessage(msg);
			break;
		case 9:
			// A code 9 message whose arg1 is 26 is still dispatched, but it shows no spinner.
			if (msg.arg1 != 26)
				mReaderActivity.getReaderMainView().showSpinner(true);
			sendMessage(msg);
			break;
		case 18:
			getReaderActivity().showActionBar();
			sendMessage(msg);
			// On show, the DRP toolbar appears only after the add-ons have handled the message.
			if (Book.getInstance().isDrp()) {
				ReaderActivity.getDrpReaderEngine().getSystemToolbar().show(1);
	        }
			break;
		default:
			break;
		}

	}
	
	/**
	 * Sends code 7 straight to the searcher, skipping the destroyed check, the action-bar work and
	 * the add-on array.
	 */
	public void hideSearchBar() {
		Message msg = Message.obtain();
		msg.what = 7;
		mAddOnSearcher.handleMessage(msg);
	}

	/**
	 * The array is kept by reference, and its order is the delivery order in sendMessage.
	 */
	public void initAddOnInterfacesArray(AddOnInterface[] addOns) {
		this.mAddOnInterface = addOns;
	}

	/**
	 * With no array of its own, the message goes to the screen's add-on manager, which holds the
	 * reader's add-ons. An exception from one add-on is caught and ends the loop, so the add-ons
	 * after it miss this message.
	 */
	private void sendMessage(Message msg) {
		if(mAddOnInterface == null) {
			mReaderActivity.getAnalyticsTracker().dispatchMessage(msg);
			return;
		}
		
		try {
			for (int i = 0; i < mAddOnInterface.length; i++) {
				mAddOnInterface[i].handleMessage(msg);
			}
		} catch (Exception e) {
		}
	}
}
