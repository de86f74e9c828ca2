/*
 * Links the user's account to the audiobook app by handing the username and password to that app's
 * bound service. startLink runs a background thread that checks package signatures against
 * signature files in the app's assets, and binds to the service only if the check passes. The
 * ServiceConnection makes one linkNookAccount call as soon as the service connects, then unbinds.
 * mService and mBound are shared state, written by the connection callbacks.
 */
package com.bn.authentication.acctmgr.useraccountops;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.content.res.AssetManager;
import android.os.IBinder;
import android.os.RemoteException;

import com.bn.nook.app.NookApplication;
import com.bn.nook.audio.ILinkNookAccountService;
import com.bn.nook.cloud.iface.Log;
import com.bn.nook.core.Constants;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class LinkAudioBookAccountOp {
	private static final String TAG =
			LinkAudioBookAccountOp.class.getSimpleName();
	private String mUsername;
	private String mPassword;
	/**
	 * Holds the remote interface only while onServiceConnected runs; it is set back to null right
	 * after the single call.
	 */
	ILinkNookAccountService mService = null;
	private boolean mBound;

	public LinkAudioBookAccountOp(String username, String password) {
		mUsername = username;
		mPassword = password;
	}

	/**
	 * Connection callbacks arrive asynchronously once bindService in startLink succeeds; they are
	 * the only place the credentials leave this object.
	 */
	private ServiceConnection mConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName name, IBinder service)
		{
			Log.d(TAG, "service connected");
			try {
				mBound = true;
				mService = ILinkNookAccountService.Stub.asInterface(service);
				// A RemoteException means the remote process died during the call; any other
				// exception is logged, and both paths still reach the unbind below.
				mService.linkNookAccount(mUsername, mPassword);
				Log.d(TAG, "link Nook account to AudioBook app successfully");
			}
			catch (RemoteException e) {
				Log.d(TAG, "NookAudioBookService has crashed");
			}
			catch (Exception e) {
				Log.d(TAG, "Something wrong in Nook Audio Book Service");
				e.printStackTrace();
			}
			// Unbinding inside the connect callback makes the binding one-shot, so the service is
			// released whether the call succeeded or threw.
			mService = null;
			NookApplication.getContext().unbindService(mConnection);
		}

		@Override
		public void onServiceDisconnected(ComponentName name)
		{
			Log.d(TAG, "service disconnected");
			mService = null;
			mBound = false;
		}
	};

	/**
	 * Reads the whole asset into memory in 4 KB chunks and wraps the raw bytes in a Signature;
	 * returns null if the asset cannot be opened or read.
	 */
	private Signature loadSignature(AssetManager am, String sigFileName) {
		Signature sig = null;

		InputStream is = null;
		try {
			is = am.open(sigFileName);

			ByteArrayOutputStream baos = new ByteArrayOutputStream();

			byte[] buffer = new byte[1024*4];
			int amt;
			while ((amt = is.read(buffer)) != -1) {
				baos.write(buffer, 0, amt);
			}

			is.close();
			baos.close();

			sig = new Signature(baos.toByteArray());
		} catch (IOException e) {

			return null;
		}
		return sig;
	}

	/**
	 * Returns at once; all package and asset lookups plus the bind happen on a new thread.
	 */
	void startLink() {
		/**
		 * Step 1 - Verify signature of target application
		 */

		Thread thread = new Thread() {
			@Override
			public void run() {
				try
				{
					PackageInfo thisAppSysPack = NookApplication.getContext().getPackageManager()
							.getPackageInfo(Constants.PACKAGE_MAIN, PackageManager.GET_SIGNATURES);
					Signature[] sigs = thisAppSysPack.signatures;
					AssetManager am = NookApplication.getContext().getAssets();
					Signature controlSig = null;

					// a debug build of this app skips the audiobook signature check
					if (Constants.PACKAGE_MAIN.equals("bn.ereader")) {
						controlSig = loadSignature(am, "bnereader_debug_signature");
					} else if (Constants.PACKAGE_MAIN.equals("com.lorvoro.app")) {
						controlSig = loadSignature(am, "nookapp_debug_signature");
					}

					// Only the first signer of this app is compared, and a null controlSig from a
					// failed asset load falls through to the full audiobook check.
					if (controlSig != null && controlSig.equals(sigs[0])) {
						Log.d(TAG, "This is NOOK App debug build");
					} else {
						// getPackageInfo throws if the audiobook package is not installed, and the
						// catch below then ends the thread without binding.
						PackageInfo audiobooksSysPack = NookApplication.getContext().getPackageManager()
								.getPackageInfo("com.bn.nook.audio", PackageManager.GET_SIGNATURES);
						Signature[] audiobooksSigs = audiobooksSysPack.signatures;
						Signature audiobooksSig = loadSignature(am, "audiobook_signature");

						boolean validSignature = false;
						// If the asset failed to load, audiobooksSig is null, equals returns false
						// and the link is refused; only the first signer of the installed package
						// is checked.
						if (audiobooksSigs != null && audiobooksSigs.length > 0 && audiobooksSigs[0].equals(audiobooksSig)) {
							validSignature = true;
						}

						if (!validSignature) {
							Log.d(TAG, "NookAudioBook signature mismatch");
							return;
						}
					}
				}
				catch (Exception e) {
					Log.d(TAG, "Can't load NookAudioBook signature");
					e.printStackTrace();
					return;
				}

				/**
				 * Step 2 - Sync user's Nook account info
				 */
				Log.d(TAG, "Find NookAudioBook app");
				Intent intent = new Intent();
				intent.setPackage("com.bn.nook.audio");
				intent.setAction("com.bn.nook.audio.LINK_NOOK_ACCOUNT");
				// BIND_AUTO_CREATE starts the service if it is not running; the actual linking
				// continues in mConnection.onServiceConnected.
				NookApplication.getContext().bindService(intent, mConnection, Context.BIND_AUTO_CREATE);
			}
		};
		thread.start();
	}
}
