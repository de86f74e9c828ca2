/*
 * Account facade that keeps device and user account data as name/value rows in the device-manager
 * registry content provider, with each name built from the account type, a dot and a key. The
 * public addAccount and removeAccount wrap their private synchronous versions in an
 * AccountFutureTask, run it on a new single-thread executor and return the task as a Future. The
 * synchronous add path dispatches on the account type string to device registration, device check,
 * device-user auth or user account creation/registration, and each path collects its outcome in a
 * Response. Stored values are read and written through getAccountData and setAccountData, which
 * Utils and DeviceAccountCreator also call.
 */
package com.bn.authentication.acctmgr;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;
import android.os.Bundle;

import com.bn.Registry;
import com.bn.authentication.acctmgr.useraccountops.CreateAndAddAccountOp;
import com.bn.authentication.acctmgr.useraccountops.RegisterAndAddAccountOp;
import com.bn.authentication.acctmgr.useraccountops.UnregisterAndDeleteAccountOp;
import com.bn.nook.util.DeviceUtils;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.apache.commons.codec.binary.Base64;

public final class AccountManager {

	private final Context mContext;

	private AccountManager(final Context context) {
		mContext = context;
	}

	/**
	 * Returns a new instance on every call; the only state it holds is the Context.
	 */
	public static AccountManager get(final Context context) {
		final AccountManager am = new AccountManager(context);
		return am;	
	}

	/**
	 * Returns at once while the work runs on a background thread; the caller reads the result from
	 * the returned Future, and the callback is handed to AccountFutureTask.
	 */
	public Future<Bundle> addAccount(final String type, final Bundle options, final IAccountManagerCallback amcb) {
		final AccountFutureTask<Bundle> task = new AccountFutureTask<Bundle>(mContext
		    , new Callable<Bundle>() {
				@Override
				public Bundle call() throws Exception {
					return addAccount(type, options);
				}
	    	}, amcb);
		
		// Each call creates a fresh executor. Calling shutdown right after submit still lets the
		// queued task run, and the thread then ends instead of staying idle.
		final ExecutorService executor = Executors.newSingleThreadExecutor();
		executor.submit(task);
		executor.shutdown();
		
		return task;
	}
	
	/**
	 * Uses the same background pattern as addAccount, but runs the private removeAccount.
	 */
	public Future<Boolean> removeAccount(final String type, final boolean localOnly, final IAccountManagerCallback amcb) {
		final AccountFutureTask<Boolean> task = new AccountFutureTask<Boolean>(mContext
			, new Callable<Boolean>() {
				@Override
				public Boolean call() throws Exception {
					return removeAccount(type, localOnly);
				}
			}, amcb);
		
		final ExecutorService executor = Executors.newSingleThreadExecutor();
		executor.submit(task);
		executor.shutdown();
		
		return task;
	}
	
	
	/*
	 * Check for account validity
	 * 
	 * Returns true or false based on the existence of the auth token
	 * in the Device Manager (DM) property store. The token's expiry
	 * is not checked.
	 */
	public boolean isAccountValid(String account_type) {
		String acctinfo = getAccountData(account_type, "authtoken");				
		return (acctinfo != null);
	}	
	
	public String getAuthToken(final String account_type) {
		return getAccountData(account_type, "authtoken");
	}	
	
	
	/**
	 * Generic handling for device and user account
	 * @param options service options
	 */
	private Bundle addAccount(final String type, final Bundle options) throws ExecutionException {
		
		if(type.equals("com.bn.authentication.acctmgr.device")) {
			return addDeviceAccount(options);
		} else if(type.equals("com.bn.authentication.acctmgr.user")) {
			return addUserAccount(options);
		} else if(type.equals("com.bn.authentication.acctmgr.checkdevice")) {
			return checkDeviceAccount(options);
		} else if(type.equals("com.bn.authentication.acctmgr.getdeviceUserAuth")) {
			return getDeviceUserAuth(options);
		}
		// An unknown type string yields null, not an error Bundle.
		return null;
	}	

	
	private Bundle addDeviceAccount(final Bundle options) throws ExecutionException {	
		// RegisterDeviceThread.run() is called directly, so the work runs on the calling executor
		// thread before getResult is read.
		final Response response = new Response();
		
		// Core operation
		new RegisterDeviceThread(mContext, response, options).run();
		return response.getResult();
	}	
	
	/**
	 * Same as addDeviceAccount, except that it passes true as the extra RegisterDeviceThread
	 * argument.
	 */
	private Bundle checkDeviceAccount(final Bundle options) throws ExecutionException {	
		final Response response = new Response();
		
		// Core operation
		new RegisterDeviceThread(mContext, response, options, true).run();
		return response.getResult();
	}	
	
	private Bundle getDeviceUserAuth(final Bundle options) throws ExecutionException {	
		final Response response = new Response();
		
		// Without both an email key and a password key in options, no request is made and an error
		// Bundle is returned.
		if (options != null && hasCredentials(options)) {
			// Core operation
			new GetDeviceUserAuthThread(mContext, response
					, extractEmail(options)
					, extractPassword(options)).run();

			return response.getResult();
		} else {
			return createMissingCredentialsBundle();
		}
	}	

	private Bundle addUserAccount(final Bundle options) throws ExecutionException {
		final Response response = new Response();
		
		// When both security-question keys are present, the create operation runs with names and
		// question fields; otherwise only the email and password go to RegisterAndAddAccountOp.
		if(options!= null && hasCredentials(options)) {
			// Core operation
			if(hasSecurityQuestions(options)) {
				createAndAddAccount(response, options);
			} else {
				registerAndAddAccount(response, options);
			}
		
			return response.getResult();
		} else {
			return createMissingCredentialsBundle();
		}	
	}	

	/**
	 * Remote unregistration is tried only when localOnly is false and both the device and the user
	 * auth tokens are stored, and its booleanResult must be true before local data is deleted.
	 * With localOnly set, or with either token missing, the method goes straight to local
	 * deletion.
	 */
	private Boolean removeAccount(final String type, final boolean localOnly) throws ExecutionException {
		boolean ok = true;
		if(!localOnly && isAccountValid("com.bn.authentication.acctmgr.device") && isAccountValid("com.bn.authentication.acctmgr.user")) {
			final Response response = new Response();
			unregisterAndDeleteAccount(response);
			Bundle result = response.getResult();
			ok = (result != null && result.getBoolean("booleanResult")) ? true : false;
		}
		
		if(ok) {
			// The result now depends on rows actually being deleted, so removing a type that has
			// nothing stored returns false.
			ok = removeDMProperty(mContext, type);
		}
		
		return ok;
	}	

	public String getAccountData(String account_type, String key) {
		// Example: type com.bn.authentication.acctmgr.device with key authtoken reads the row
		// named com.bn.authentication.acctmgr.device.authtoken.
		String name = account_type + "." + key;
		return DeviceUtils.getDMProperty(mContext, name);
	}

	public boolean setAccountData(final String userOrFeature, final String name, final String value) {
		// A null userOrFeature writes the bare name, as parseExtraInfo relies on. The method
		// returns true whatever the provider does with the write.
		setDMProperty(mContext, (userOrFeature != null ? userOrFeature + "." : "") + name, value );		
		return true;
	}
	
	/*
	 * Utils
	 */
    private static boolean removeDMProperty(Context context, String name) {
    	// Deletes by prefix with LIKE, so every entry under the type, such as type.authtoken and
    	// type.expiry, goes in one call. It returns true only if at least one row was removed.
    	return context.getContentResolver().delete(Registry.RegistryEntry.CONTENT_URI, "name like ?", new String[] { name + "%" }) > 0;
    }
    
    private static void setDMProperty(Context context, String name, String value) {
		//set the value
		ContentValues cv = new ContentValues();
		cv.put("name", name);
		cv.put("value", value);
		Uri uri = Registry.RegistryEntry.CONTENT_URI;
		ContentResolver resolver = context.getContentResolver();
		// Updating first keeps a single row per existing name; a new row is inserted only when no
		// row matched.
		int affected = resolver.update(uri, cv, "name= ?", new String[] { name });
		if (affected == 0) {
			resolver.insert(uri, cv);
		}    		
    }

	
    private Bundle createMissingCredentialsBundle() {
    	// The returned Bundle holds only errorMessage.
    	final Bundle result = new Bundle();
    	result.putString("errorMessage", "Missing user account credentials");
    	return result;
    }
    
    private void createAndAddAccount(final Response response, final Bundle options) {
    	new CreateAndAddAccountOp(mContext, response
    			, new CreateAndAddAccountOp.OperationInfo(extractFirstName(options)
    				, extractLastName(options)
    				, extractEmail(options)
    				, extractPassword(options)
    				, extractSecurityQuestionId(options)
    				, extractSecurityAnswer(options))
    			).run();
    }

    private void registerAndAddAccount(final Response response, final Bundle options) {
    	new RegisterAndAddAccountOp(mContext, response
    			, new com.bn.authentication.acctmgr.useraccountops.RegisterAndAddAccountOp.OperationInfo(
    					extractEmail(options)
    					, extractPassword(options))
    			).run();
    }

    private void unregisterAndDeleteAccount(final Response response) {
    	new UnregisterAndDeleteAccountOp(mContext, response
    			).run();    		
    }
    
    @Override
	protected void finalize() throws Throwable {
		super.finalize();
	}
    
	private static boolean hasCredentials(final Bundle loginOptions) {
		return UserAccountOptionsHandler.hasCredentials(loginOptions);
	}

	private static boolean hasSecurityQuestions(final Bundle loginOptions) {
		return UserAccountOptionsHandler.hasSecurityQuestions(loginOptions);
	}	
	
	private static String extractFirstName(final Bundle options) {
		return UserAccountOptionsHandler.extractFirstName(options);
	}
	private static String extractLastName(final Bundle options) {
		return UserAccountOptionsHandler.extractLastName(options);
	}
	private static String extractEmail(final Bundle options) {
		return UserAccountOptionsHandler.extractEmail(options);
	}
	private static String extractPassword(final Bundle options) {
		return UserAccountOptionsHandler.extractPassword(options);
	}		
	private static int extractSecurityQuestionId(final Bundle options) {
		return UserAccountOptionsHandler.extractSecurityQuestionId(options);
	}		
	private static String extractSecurityAnswer(final Bundle options) {
		return UserAccountOptionsHandler.extractSecurityAnswer(options);
	}	

	/*
	 * Compute the Base64-encoded SHA-1 hash of the passphrase
	 *
	 */
	public String getHashAndroid(String passphrase) {
		MessageDigest cript;
		String hashpassword = null;
		// Returns null for a null passphrase, or when SHA-1 or UTF-8 is unavailable. The 20-byte
		// digest encodes to 28 Base64 characters, padding included.
		if (passphrase != null) {
			try {
				cript = MessageDigest.getInstance("SHA-1");
				cript.reset();
				cript.update(passphrase.getBytes("utf-8"));
				hashpassword = new String(Base64.encodeBase64(cript.digest()));
			} catch (NoSuchAlgorithmException e) {
				e.printStackTrace();
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
		}
		return hashpassword;
	}
	
	
}
