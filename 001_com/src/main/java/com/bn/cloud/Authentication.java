/*
 * Tracks the user and device credentials that cloud commands need, and decides per command whether
 * those credentials must be present. Broadcasts from the authenticator and the in-store session
 * are caught by a receiver that runs on the main thread. Auth results are forwarded as messages to
 * a background handler thread, which refetches registration data from AuthenticationManager and
 * notifies observers. Credentials are cached in volatile fields and fetched lazily by the
 * accessors. A reported failure blocks them until the next authentication response arrives. A
 * single instance exists once initialize has run.
 */
package com.bn.cloud;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.os.Process;

import com.bn.authentication.AuthenticationManager;
import com.bn.authentication.DeviceData;
import com.bn.authentication.RegistrationStatus;
import com.bn.authentication.UserData;
import com.bn.nook.cloud.iface.Log;

import java.util.LinkedList;
import java.util.List;

class Authentication {
	static private final String[] s_authOrRegCmdSet =new String[] {
		"DeviceAuth",
		"AccountAuth",
		"CreateAccount",
		"RegisterAccountDevice",
		"UnRegisterAccountDevice",
		"EndpointRegister",
		"EndpointRegisterAccount",
		"EndpointCreateAccount",
		"IsDeviceRegistered",
		"GetAuth",
		"SocialLogin",
	};
	
	/**
	 * Matches the name exactly against the fixed set above; any name not listed, including null,
	 * is treated as not an auth or registration command.
	 */
	static public final boolean isAuthOrRegCommand(String cmd) {
		boolean is =BnCloudUtils.setContains(s_authOrRegCmdSet, cmd);
		Log.d("BnCloudRequest-Auth","isAuthOrRegCommand("+cmd+")-->"+is);
		return is;
	}

	//Commands that REALLY don't require device auth
	static private final String[] s_deviceAuthIndependentCmdSet =new String[] {
		"DeviceAuth",
		"QuickSearch",
		"CountryOfResidence",
		"GetSecurityQuestion",
		"IsEmailAvailable",
		"EndpointGetPassPhrase",
		"EndpointRegister",
		"IsDeviceRegistered",
		"GetAuth",
		"GetPasswordInfo"
	};
	//Those commands that we can send a device ID to, if we have a valid one to send. If we don't, no problem
	static private final String[] s_deviceAuthNotMandatoryCmdSet =new String[] {
		"ProductDetailsList",
		"ProductSearch",
	};
	
	/**
	 * For example, "ProductSearch" is not in the independent set, so it starts as required; with
	 * no usable device credentials it is in the not-mandatory set and becomes optional. The
	 * deviceAccountArgs call can trigger a synchronous fetch from AuthenticationManager.
	 */
	public final boolean isDeviceAuthRequired(String cmd) {
		boolean is =!BnCloudUtils.setContains(s_deviceAuthIndependentCmdSet, cmd);
		if (deviceAccountArgs()==null && is)
			is = !BnCloudUtils.setContains(s_deviceAuthNotMandatoryCmdSet, cmd);
		Log.d("BnCloudRequest-Auth","isDeviceAuthRequired("+cmd+")-->"+is);
		return is;
	}
	
	static private final String[] s_userAuthIndependentCmdSet =new String[] {
		"clearNotifications",
		"CreateAccount",
		"AccountAuth",
		"ProductDetails",
		"ProductDetailsList",
		"CuratedList",
		"CuratedListDetails",
		"ProductCategory",
		"EditorialReviews",
		"RegisterAccountDevice",
		"CheckForUpdate",
		"UpdateStatus",
		"GetSecurityQuestion",
		"CountryOfResidence",
		"GetEssentials",
		"IsEmailAvailable",
		"EndpointGetPassPhrase",
		"EndpointRegister",
		"EndpointRegisterAccount",
		"EndpointCreateAccount",
		"IsDeviceRegistered",
		"GetAuth",
		"GetPasswordInfo",
		"SocialLogin"
	};
	//Those commands that we can  send a userID to, if we have a valid one to send. If we don't, no problem
	static private final String[] s_userAuthNotMandatoryCmdSet =new String[] {
		"ProductSearch",  
		"CustomerReviews",
		"EditorialReviews",
		"GetAccountLessUrlsAndLicense",
		"MySecurityQuestion",
		"PasswordReset",
		"PasswordResetEmail"
	};

	/**
	 * Same two-step test as the device check. A name in both lists, such as "EditorialReviews", is
	 * never required because the independent set wins first.
	 */
	public final boolean isUserAuthRequired(String cmd) {
		boolean is =!BnCloudUtils.setContains(s_userAuthIndependentCmdSet, cmd);
		if (userAccountArgs()==null && is)
			is = !BnCloudUtils.setContains(s_userAuthNotMandatoryCmdSet, cmd);
		Log.d("BnCloudRequest-Auth","isUserAuthRequired("+cmd+")-->"+is);
		return is;
	}

	/**
	 * User auth is only checked inside the device branch, so a command that needs no device auth
	 * passes without any user credentials.
	 */
	public boolean isAuthenticatedForCommand(String cmd) {
		if (isDeviceAuthRequired(cmd)) {
			if (isUserAuthRequired(cmd)) {
				if (userAccountArgs()==null) {
					Log.d("BnCloudRequest-Auth","Device & User Auth required for command '"+cmd+"'. User auth is missing.");
					return false;
				}
				if (deviceAccountArgs()==null) {
					Log.d("BnCloudRequest-Auth","Device & User Auth required for command '"+cmd+"'. Device auth is missing.");
					return false;
				}
				return true;
			}
			if (deviceAccountArgs()==null) {
				Log.d("BnCloudRequest-Auth","Device Auth required for command '"+cmd+"'. Device auth is missing.");
				return false;
			}
			return true;
		}
		Log.d("BnCloudRequest-Auth","Command '"+cmd+"': Device & User auth are not required.");
		return true;
	}
	
	public interface IObserver {
		void onRegistration(boolean isSuccessful);
		void onDeregistration();
	}
	
	/**
	 * Observers are called on the handler thread from onUserAuthentication and
	 * onUserDeregistration; the list is never pruned.
	 */
	private List<IObserver> m_observerList = new LinkedList<IObserver>();
	
	public void registerObserver(IObserver observer) {
		m_observerList.add(observer);
	}
	
	private void notifyUserRegistration(boolean isSuccessful) {
		for (IObserver observer : m_observerList)
			observer.onRegistration(isSuccessful);
	}
	
	private void notifyUserDeregistration() {
		for (IObserver observer : m_observerList)
			observer.onDeregistration();
	}
	
	/**
	 * These three methods only queue messages, so the registration refresh and observer calls
	 * happen on the background thread rather than in the broadcast receiver.
	 */
	private void handleUserAuthentication(boolean isSuccessful) {
		m_internalAuthHandler.handleUserAuthentication(isSuccessful);
	}

	private void handleDeviceAuthentication(boolean isSuccessful) {
		m_internalAuthHandler.handleDeviceAuthentication(isSuccessful);
	}
	
	private void handleUserDeregistration() {
		m_internalAuthHandler.handleUserDeregistration();
	}
	
	/**
	 * The flag is reset even when isSuccessful is false, so a failure response still lifts a
	 * blocked state. On failure the old cached args are kept and only observers hear the result.
	 */
	private void onUserAuthentication(boolean isSuccessful) {
		m_userAccountArgsAreValid =true;//new auth data resurrects the auth state after a failure report
		if (isSuccessful)
			refreshUserRegistration();
		notifyUserRegistration(isSuccessful);
	}
	
	private void onUserDeregistration() {
		m_userAccountArgs =null;
		notifyUserDeregistration();
	}
	
	/**
	 * Unlike the user path, device results are not passed on to observers.
	 */
	private void onDeviceAuthentication(boolean isSuccessful) {
		m_deviceAccountArgsAreValid =true;//new auth data resurrects the auth state after a failure report
		if (isSuccessful)
			refreshDeviceRegistration();
	}

	/**
	 * Null, a status that is not OK, or an unregistered status all count as not registered.
	 */
	private boolean isRegistered(RegistrationStatus data) {
		if (data == null)
			return false;
		
		if (!data.isOK())
			return false;
		if (!data.isRegistered())
			return false;
		
		return true;
	}
	
	/**
	 * Each early return leaves m_userAccountArgs as it was, so a failed refresh never clears
	 * credentials already cached; the args are only replaced once a token and a valid account ID
	 * are both present.
	 */
	private void refreshUserRegistration() {
		if (!isRegistered(m_authHandler.getUserRegistrationStatus()))
			return;
		
		//The user is OK, so get their data
		UserData data =m_authHandler.getUserData();
		if (data==null) {
			Log.d("BnCloudRequest-Auth", "Unexpected: User Auth data is null");
			return;
		}
		if (!data.isOK()) {
			Log.d("BnCloudRequest-Auth", "Unexpected: User Auth data is 'not OK'");
			return;
		}
		if (data.getToken()==null || !data.isValidAccountID())
			return;
		m_userAccountArgs =new UserArguments(data.getAccountID(), data.getToken());
	}

	private void refreshDeviceRegistration() {
		if (!isRegistered(m_authHandler.getDeviceRegistrationStatus()))
			return;
		
		//The device is OK, so get its data
		DeviceData data =m_authHandler.getDeviceData();
		if (data==null) {
			Log.d("BnCloudRequest-Auth", "Unexpected: device auth data is null");
			return;
		}
		if (!data.isOK()) {
			Log.d("BnCloudRequest-Auth", "Unexpected: device auth data is 'not OK'");
			return;
		}
		// Both the token and the device ID must be non-null before the cached device args are
		// replaced.
		if (data.getToken()==null || data.getDeviceID()==null)
			return;
		m_deviceAccountArgs =new DeviceArguments(data.getDeviceID(), data.getToken());
	}
	
	/**
	 * Holds the user account ID and token sent with commands; instances are replaced, never
	 * mutated, by this class.
	 */
	public static class UserArguments {
		public UserArguments(long id, String token) {
			this.id =id;
			this.token =token;
		}
		@Override
		public String toString() {
			return "Authentication.UserArguments["+id+","+token+"]";
		}
		public long id =0;
		public String token =null;
	}
	public static class DeviceArguments {
		public DeviceArguments(String id, String token) {
			this.id =id;
			this.token =token;
		}
		@Override
		public String toString() {
			return "Authentication.DeviceArguments["+id+","+token+"]";
		}
		public String id =null;
		public String token =null;
	}
	
	/**
	 * The volatile fields let the handler thread and callers on other threads see the latest
	 * values without locking. A false flag means a failure was reported and the args must not be
	 * handed out.
	 */
	private volatile UserArguments m_userAccountArgs =null;
	private volatile boolean m_userAccountArgsAreValid =true;
	private volatile DeviceArguments m_deviceAccountArgs =null;
	private volatile boolean m_deviceAccountArgsAreValid =true;
	
	/**
	 * While the flag is true and nothing is cached, each call queries AuthenticationManager again;
	 * a blocked state always returns null without querying.
	 */
	public UserArguments userAccountArgs() {
		if (!m_userAccountArgsAreValid)
			return null;
		
		if (m_userAccountArgs==null)
			refreshUserRegistration();
		
		if (m_userAccountArgs==null)
			return null;
		
		return m_userAccountArgs;
	}
	
	public DeviceArguments deviceAccountArgs() {
		if (!m_deviceAccountArgsAreValid)
			return null;
		
		if (m_deviceAccountArgs==null)
			refreshDeviceRegistration();
		
		if (m_deviceAccountArgs==null)
			return null;
		
		return m_deviceAccountArgs;
	}

	
	/**
	 * Leaves the validity flags alone, so the next accessor call refetches instead of returning
	 * null.
	 */
	public void clearCache() {
		m_userAccountArgs =null;
		m_deviceAccountArgs =null;
	}
	
	/**
	 * Blocks the user credentials until a later user authentication response sets the flag back to
	 * true in onUserAuthentication.
	 */
	public void reportUserAuthenticationFailure() {
		Log.d("BnCloudRequest-Auth", "<-- User Authentication Failure Report");
		m_userAccountArgsAreValid =false;
		m_userAccountArgs =null;
	}

	public void reportDeviceAuthenticationFailure() {
		Log.d("BnCloudRequest-Auth", "<-- Device Authentication Failure Report");
		m_deviceAccountArgsAreValid =false;
		m_deviceAccountArgs =null;
	}
	

	static private final String[] s_inStoreAppTokenCmdSet =new String[] {
		"GetInStoreUrlsAndLicense",
	};
	
	/**
	 * Returns "IS" only for the in-store license command; every other command gets null.
	 */
	public String appNameForCommand(String cmd) {
		if ("GetInStoreUrlsAndLicense".equals(cmd))
			return "IS";
		return null;
	}
	
	public class AppToken {
		public AppToken(String token, String expiry) {
			this.token =token;
			this.expiry =expiry;
		}
		@Override
		public String toString() {
			return "AppToken["+token+"/"+expiry+"]";
		}
		public String token =null;
		public String expiry =null;
	}
	
	private volatile AppToken m_inStoreToken;
	
	private void inStoreTokenGranted(String token, String expiry) {
		m_inStoreToken =new AppToken(token, expiry);
	}
	
	private void inStoreTokenRevoked() {
		m_inStoreToken =null;
	}
	
	/**
	 * Returns null for commands outside the in-store set, and also when no in-store token has been
	 * granted or it was revoked.
	 */
	public AppToken appTokenForCommand(String cmd) {
		if (BnCloudUtils.setContains(s_inStoreAppTokenCmdSet, cmd))
			return m_inStoreToken;
		return null;
	}
	
	public Context context() {
		return m_ctx;
	}
	
	/**
	 * Runs on the looper of the HandlerThread created in the constructor, so all on... methods
	 * execute serially there.
	 */
	private class InternalAuthenticationHandler extends Handler {
		private static final int MSG_ON_USER_AUTHENTICATION =1;
		private static final int MSG_ON_DEVICE_AUTHENTICATION =2;
		private static final int MSG_ON_USER_DEREGISTRATION =3;
		
		public InternalAuthenticationHandler(Looper looper) {
			super(looper);
		}
		
	    public void handleUserAuthentication(boolean isSuccessful) {
	    	// The boolean is autoboxed into msg.obj and unboxed again by the cast in
	    	// handleMessage.
	    	sendMessage(obtainMessage(MSG_ON_USER_AUTHENTICATION,isSuccessful));
	    }

	    public void handleDeviceAuthentication(boolean isSuccessful) {
	    	sendMessage(obtainMessage(MSG_ON_DEVICE_AUTHENTICATION,isSuccessful));
	    }
	    
	    public void handleUserDeregistration() {
	    	sendEmptyMessage(MSG_ON_USER_DEREGISTRATION);
	    }
	    
		@Override
		public void handleMessage(Message msg) {
			switch(msg.what) {
			case MSG_ON_USER_AUTHENTICATION:
			     onUserAuthentication((Boolean) msg.obj);
			     break;
			case MSG_ON_DEVICE_AUTHENTICATION:
			     onDeviceAuthentication((Boolean) msg.obj);
			     break;
			case MSG_ON_USER_DEREGISTRATION:
			     onUserDeregistration();
			     break;
			}
		}
	}

	
	/**
	 * Registers itself on construction; the receiver is never unregistered.
	 */
	private class AuthBroadcastReceiver extends BroadcastReceiver {
		public AuthBroadcastReceiver(Context ctx) {
			IntentFilter filter =new IntentFilter();
			filter.addAction("com.bn.userauthenticator.USER_REGISTRATION_RESPONSE");
			filter.addAction("com.bn.userauthenticator.USER_AUTHENTICATION_RESPONSE");
			filter.addAction("com.bn.userauthenticator.DEVICE_REGISTRATION_RESPONSE");
			filter.addAction("com.bn.userauthenticator.DEVICE_AUTHENTICATION_RESPONSE");
			filter.addAction("com.bn.userauthenticator.USER_UNREGISTRATION_RESPONSE");
			filter.addAction("com.bn.wifi.INSTORE_TOKEN_EVENT");
			filter.addAction("com.lorvoro.intent.action.ACTION_BN_INSTORE_SESSION_STATE_CHANGE");
			ctx.registerReceiver(this, filter);
		}
		
		/**
		 * Treats an empty extra the same as a missing one, so an empty "token" still falls back to
		 * the store-token extra.
		 */
		private String normalizeExtra(String s) {
			if (s==null)
				return null;
			if (s.length()==0)
				return null;
			return s;
		}
		@Override
		public void onReceive(Context ctx, Intent intent) {
			if ("com.bn.userauthenticator.USER_UNREGISTRATION_RESPONSE".equals(intent.getAction())) {
				handleUserDeregistration();
				return;
			}
			
			// Only a session state extra equal to 1 counts as in-store; a missing extra defaults
			// to 0.
			boolean isInStore ="com.lorvoro.intent.action.ACTION_BN_INSTORE_SESSION_STATE_CHANGE".equals(intent.getAction()) &&
					intent.getIntExtra("EXTRA_BN_INSTORE_SESSION_STATE", 0)==1;
			
			if ("com.bn.wifi.INSTORE_TOKEN_EVENT".equals(intent.getAction()) || isInStore) {
				String token =intent.getStringExtra("token");
				String inStoreToken =intent.getStringExtra("EXTRA_BN_READINSTORE_STORETOKEN");
				String expiry =intent.getStringExtra("expiry");
				token =normalizeExtra(token);
				inStoreToken =normalizeExtra(inStoreToken);
				expiry =normalizeExtra(expiry);
				// The "token" extra takes precedence; the store-token extra is used only when it
				// is absent or empty, and with neither the token is revoked.
				if (token==null)
					token =inStoreToken;
				if (token==null)
					inStoreTokenRevoked();
				else
					inStoreTokenGranted(token,expiry);
				return;
			}
			
			// isInStore is always false here because the in-store case returned above, so every
			// intent reaching this point clears the in-store token, including auth responses.
			if (!isInStore)
				inStoreTokenRevoked();
			
			//a cancelled operation is handled as a failure for both device and user
			if (isAuthOperationCancelled(intent)) {
				handleDeviceAuthentication(false);
				handleUserAuthentication(false);
				return;
			}
			
			boolean isSuccessful =isAuthOperationSuccessful(intent);
			if ("com.bn.userauthenticator.USER_REGISTRATION_RESPONSE".equals(intent.getAction()) || 
					"com.bn.userauthenticator.USER_AUTHENTICATION_RESPONSE".equals(intent.getAction()))
				handleUserAuthentication(isSuccessful);
			else if ("com.bn.userauthenticator.DEVICE_AUTHENTICATION_RESPONSE".equals(intent.getAction()) || 
					"com.bn.userauthenticator.DEVICE_REGISTRATION_RESPONSE".equals(intent.getAction()))
				handleDeviceAuthentication(isSuccessful);
			else {
				// A session state change with a state other than 1 ends up here unless it carries
				// a cancel flag.
				Log.d("BnCloudRequest-Auth","!!!! Unhandled event: "+intent);
			}
		}
		private final boolean isAuthOperationSuccessful(Intent intent) {
			// A missing "result" extra defaults to -1, so only an explicit 0 counts as success.
			int result = intent.getIntExtra("result", -1);
            boolean successful;
            if (result == 0) {
                successful = true;
            } else {
                successful = false;
            }
            if (!successful)
            	Log.d("BnCloudRequest-Auth","<--isAuthOperationSuccessful("+result+")-->"+successful);
			return successful;
		}
		private final boolean isAuthOperationCancelled(Intent intent) {
			boolean isCancelled =intent.getBooleanExtra("canceled", false);
			return isCancelled;
		}
	}
	
	private final Context m_ctx;
	private final AuthenticationManager m_authHandler;
	private InternalAuthenticationHandler m_internalAuthHandler;
	
	/**
	 * The receiver is registered before m_authHandler and the handler thread exist. The initial
	 * refreshes run synchronously so the first accessor calls can already return cached
	 * credentials.
	 */
	private Authentication(Context ctx) {
		m_ctx =ctx;
		new AuthBroadcastReceiver(m_ctx);
		m_authHandler =new AuthenticationManager(m_ctx);
		HandlerThread thread = new HandlerThread("Authentication", Process.THREAD_PRIORITY_BACKGROUND);
        thread.start();
        m_internalAuthHandler =new InternalAuthenticationHandler(thread.getLooper());
        refreshDeviceRegistration();
        refreshUserRegistration();
	}
	
	private static Authentication s_instance = null;
	/**
	 * Only the first call's context is used; later calls return the existing instance unchanged.
	 */
	public static synchronized Authentication initialize(Context ctx) {
        if (s_instance==null)
        	s_instance =new Authentication(ctx);
        return instance();
    }
	
    /**
     * Returns null until initialize has been called.
     */
    public static synchronized Authentication instance() {
        return s_instance;
    }
}
