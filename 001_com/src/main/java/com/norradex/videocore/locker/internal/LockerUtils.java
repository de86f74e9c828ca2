/*
 * Helpers for locker HTTP calls: deriving a closed-caption URI from a Widevine asset URI, turning
 * a parsed LockerError into the matching checked exception, and building the JSON and Basic-auth
 * request headers from configuration and credentials. The methods are static and share no state;
 * processResponseForCommonErrors returns normally for codes it does not map, leaving those to the
 * caller.
 */
package com.norradex.videocore.locker.internal;

import android.net.Uri;
import android.util.Base64;

import com.bn.nook.cloud.iface.Log;
import com.norradex.Http.MimeType;
import com.norradex.Tuple;
import com.norradex.videocore.internal.HttpUtils;
import com.norradex.videocore.locker.Exception.AuthenticationFailureException;
import com.norradex.videocore.locker.Exception.DeviceNotAuthorizedException;
import com.norradex.videocore.locker.Exception.InvalidAPIKeyException;
import com.norradex.videocore.locker.Exception.InvalidApplicationNameException;
import com.norradex.videocore.locker.Exception.InvalidAuthenticationException;
import com.norradex.videocore.locker.Exception.InvalidMediaPathException;
import com.norradex.videocore.locker.Exception.UnauthorizedToPlaybackContentException;
import com.norradex.videocore.locker.Exception.UnknownLockerException;
import com.norradex.videocore.locker.Exception.UserDisabledException;
import com.norradex.videocore.locker.LockerConfig;
import com.norradex.videocore.locker.Model.LockerError;
import com.norradex.videocore.player.IDeluxeLockerCredentialsProvider;

import java.util.HashMap;
import java.util.Map;

public final class LockerUtils 
{
	final static String TAG = "LockerUtils";
	
	/**
	 * Returns the .smi caption URI beside a .wvm asset when the server confirms it exists, and
	 * null otherwise.
	 */
	public static Uri getCCUri(final Uri Asseturi)
	{		
		Uri ccUri = null;
		final String strUriCompare = Asseturi.toString();
		
		// Takes the last four characters; a URI string shorter than four characters makes
		// substring throw StringIndexOutOfBoundsException, which is not caught here.
		final String wvmCheck = strUriCompare.substring(strUriCompare.length() - 4);
		
		// The comparison ignores case, so .wvm, .WVM and .Wvm all qualify.
		if( wvmCheck.equalsIgnoreCase(".WVM"))
		{
			// Drops the four-character extension and appends .smi, so movie.WVM becomes movie.smi;
			// the caption must share the asset's base name and location.
			String CCfile = strUriCompare.substring(0,strUriCompare.length() - 4);
		
			CCfile += ".smi";
				
			// get() blocks until the asynchronous HEAD request finishes; any status other than
			// exactly 200, including other 2xx codes, leaves ccUri null.
			try {
				// A HEAD request answered with 200 means the caption file exists on the server
				if( Integer.valueOf(200)
						.equals(((Tuple) HttpUtils.sendAndReceiveDataASync(HttpUtils.HttpVerb.Head,
						CCfile,null, null).get()).getFirstElement()))
					{
						ccUri = Uri.parse(CCfile);
					}
			}
			catch(Exception ex) {
				// Any failure of the request, the wait or the cast is only logged, and the method
				// still returns null.
				Log.e(TAG, "Closed Caption file " + CCfile + " not found on server.");
			}
		}
		else
		{
			// Assets not ending in .wvm get no caption URI; null is returned after logging.
			Log.e(TAG, "No other files other than Widevine WVM files are currently supported to derive the Closed Caption file name");
		}
			
		return ccUri;
	}
	/**
	 * Processes the response and throws error depending upon the situation
	 * @param lockerError error returned by the locker
	 * @throws DeviceNotAuthorizedException
	 * @throws UserDisabledException
	 * @throws InvalidAuthenticationException
	 * @throws AuthenticationFailureException
	 * @throws InvalidAPIKeyException
	 * @throws InvalidApplicationNameException
	 * @throws InvalidMediaPathException
	 * @throws UnknownLockerException
	 * @throws UnauthorizedToPlaybackContentException
	 */
	public static void processResponseForCommonErrors(final LockerError lockerError) 
			throws DeviceNotAuthorizedException, 
			UserDisabledException, 
			InvalidAuthenticationException, 
			AuthenticationFailureException, 
			InvalidAPIKeyException, 
			InvalidApplicationNameException, 
			InvalidMediaPathException, 
			UnknownLockerException, 
			UnauthorizedToPlaybackContentException
	{
			// Maps each locker error code to its exception; several lookup-failure codes share one
			// exception type.
			switch (lockerError.getErrorCode()) 
			{
		
				case DeviceNotRegistered:
					 throw new DeviceNotAuthorizedException();
				
				case UserDisabled: 
					 throw new UserDisabledException();
				
				case InvalidAuthHeader:
					throw new InvalidAuthenticationException();
				
				case BasicAuthFailure:
					throw new AuthenticationFailureException();
				
				case ApiKeyInvalid:
					throw new InvalidAPIKeyException();
				
				case InvalidApplicationName:
					throw new InvalidApplicationNameException();
					
				// Title, item and right lookup failures all collapse into one fixed-message
				// exception, so the specific code is not visible to the caller.
				case TitleIDNotSpecified:
				case UnrecognizedTitle:
				case NotFound:
				case PlaybackItemNotFound:
				case PlaybackRightNotFound:	
					throw new InvalidMediaPathException();
				
				case PlaybackUrlRequestError:
					// Only this case forwards the locker's own message, which may be null if the
					// response had no ErrorMsg.
					throw new UnknownLockerException(lockerError.getErrorMessage());
				case UnauthorizedToPlaybackContent:
					throw new UnauthorizedToPlaybackContentException();
				// These codes, including the concurrent-stream and download limits, return without
				// throwing; callers that care about them must inspect the error themselves.
				case ConcurrentPlaybackLimitReached:
                case UnauthorizedOverMaxDownloads:
				case None: 
				case PlaybackRequiresLogin:
				case UnknownError:
				default: 
					break;
			}
		
	}
	
	/**
	 * Builds a new mutable map per call with the API key and app source from configuration, JSON
	 * content type and accept, and HTTP Basic authorization from the credential provider.
	 */
	public static Map<String, String> getRequestHeaders(final LockerConfig configuration, final IDeluxeLockerCredentialsProvider credentialProvider) {
		final Map<String, String> newMap = new HashMap<String, String>();
		
		newMap.put(LockerHeaders.API_KEY.toString(), configuration.getApiKey());			
		newMap.put(LockerHeaders.APP_SOURCE.toString(), configuration.getApplicationSource());
		newMap.put(LockerHeaders.CONTENT_TYPE.toString(), MimeType.JSON.toString());
		newMap.put(LockerHeaders.ACCEPT.toString(), MimeType.JSON.toString());
		
		// Credentials are joined as userID:password, encoded with the platform default charset and
		// Base64 without line breaks; user u and password p give "Basic dTpw".
		String result = credentialProvider.getUserID()+ ":" +credentialProvider.getTemporaryPassword();
		String base64 = Base64.encodeToString(result.getBytes(), Base64.NO_WRAP);
		newMap.put(LockerHeaders.AUTHORIZATION.toString(),"Basic "+base64);
		return newMap;
	}	
}
