/*
 * Reacts to the in-store session broadcast only when its state extra is 0. On a worker thread it
 * checks the open book: a book that is not an in-store book just ends the session, while an
 * in-store book first gets message code 5 sent to the reader activity and then has the session
 * terminated.
 */
package com.bn.nook.reader.lib.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.bn.nook.reader.lib.model.Book;
import com.bn.nook.reader.lib.util.Constants;
import com.bn.nook.reader.lib.util.ReaderApplication;

import instore.InStoreSessionManager;

public class ReceiverOnRISTerminate extends BroadcastReceiver
{
    private static String TAG = ReceiverOnRISTerminate.class.getSimpleName();

	@Override
	public void onReceive(Context ctx, Intent intent)
    {
		// An intent without this extra also reads as 0 and is handled like an explicit 0.
		int state = intent.getIntExtra("EXTRA_BN_INSTORE_SESSION_STATE", 0);
    	if(state == 0)
    	{
			// The session calls run off the receiver's thread, so onReceive returns before they
			// finish.
			new Thread(new Runnable() {
				public void run() {
		            if (Book.getInstance().getBookDNA() != Constants.BookDNA.INSTORE_BOOK) {
		            	// book is a non-RIS book, just end the session
						InStoreSessionManager.getInstance().endSession();
		            }
		            else {
		            	// book is an in-store book: notify the activity, end and time out the session
		            	ReaderApplication.getActivity().sendMessage(5, 0, 0, null);
						InStoreSessionManager.getInstance().terminateSession();
			   			try {
							InStoreSessionManager.getInstance().terminateSession();
						} catch (Exception e) {
							e.printStackTrace();
						}
		            }
				}
			}).start();
    	}
    }
}
