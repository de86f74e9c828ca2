/*
 * Fetches a gift card balance from a separate service over Messenger IPC, one request for each
 * start() call. start() binds to the service. When the connection arrives, sendRequest posts a
 * message whose replyTo is the local callback Messenger. The reply reaches handleResponse through
 * IncomingHandler, which passes the balance to GiftCardCallback and then unbinds.
 * outgoingMessenger is non-null only between connect and disconnect.
 */
package com.lorvoro.service;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

import com.bn.nook.cloud.iface.Log;

public class GiftCardMediator {

	private boolean mBound;
	private Messenger mCallbackMessenger;
	private ServiceConnection mConnection;
	private Messenger outgoingMessenger;
	private GiftCardCallback giftCardCallback;
	private Context context;

	public GiftCardMediator(Context context,
			GiftCardCallback giftCardCallback) {

		super();
		this.context = context;
		this.giftCardCallback = giftCardCallback;

		// Dereferencing the callback here makes a null callback fail at construction rather than
		// later on the reply path.
		giftCardCallback.toString();
		
		// Handler() attaches to the Looper of the constructing thread, so the mediator must be
		// built on a thread that has one, and replies are handled there.
		mCallbackMessenger = 
			     new Messenger(new IncomingHandler());
		mConnection = new MyServiceConnection();
	}

	public void start() {

		context.bindService(
			     new Intent("com.lorvoro.GIFT_CARD_SERVICE"),
			     mConnection, Context.BIND_AUTO_CREATE);		
	}
	
	private void sendRequest() {
		
		Message msg = Message.obtain(null, 
			       0,0,0);
		Bundle bundle = new Bundle();
		
		// The flag key is added only when requested; otherwise the bundle goes out empty.
		if (giftCardCallback.testFakeAmount())
			bundle.putBoolean("BOOLEAN__TEST_FAKE_AMOUNT", true);
		
	    msg.setData(bundle);
	   
		msg.replyTo = mCallbackMessenger;

		try {

			outgoingMessenger.send(msg);

		} catch (RemoteException e) {
			e.printStackTrace();
		}
	}

	private void handleResponse(Message msg) {
		
		Bundle bundle = msg.getData();
		// Missing keys read as false and null respectively.
		boolean hasNonZeroBalance = bundle.getBoolean("BOOLEAN__HAS_NONZERO_BALANCE");
		
		String giftCardBalance
		= bundle.getString("STRING__GIFT_CARD_BALANCE");
		
		giftCardCallback.receiveGiftCardBalance(hasNonZeroBalance, giftCardBalance);
		
		try {
  		  context.unbindService(mConnection);
  	    } catch (Exception e) {
  		  Log.e("bn.ereader", "ignore unbind exception");
  		  //ignore unbind errors...
  	    }
	}

	private class MyServiceConnection implements ServiceConnection {

		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			outgoingMessenger = new Messenger(service);
			mBound = true;
			sendRequest();

		}

		@Override
		public void onServiceDisconnected(ComponentName name) {

			outgoingMessenger = null;
			mBound = false;
		}
	}

	private class IncomingHandler extends Handler {
		@Override
		public void handleMessage(Message msg) {
			handleResponse(msg);
		}
	}

	public interface GiftCardCallback {

		public void receiveGiftCardBalance(boolean hasNonZeroBalance, String giftCardBalance);
		
		public boolean testFakeAmount();
	}
}
