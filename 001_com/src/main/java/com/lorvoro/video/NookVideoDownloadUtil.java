/*
 * Fetches a title's download URI and DRM licence through a fixed chain: store the EAN, build a
 * locker config, fetch user data on a worker thread, check both VOD tokens, then build credentials
 * and a DownloadLockerProvider and block on its futures. Config, user-data, token and DRM-config
 * failures broadcast a code and return null. Locker failures arrive as ExecutionException and
 * negotiateExceptions turns them into codes and rethrows them. GetLicenseAndCC switches the same
 * chain into path mode, where the licence is taken for a local file path and the result is the
 * caption URI, which it then asks to have downloaded.
 */
package com.lorvoro.video;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.bn.authentication.AuthenticationManager;
import com.bn.authentication.UserData;
import com.bn.nook.cloud.iface.Log;
import com.bn.videocore.player.CredentialsProvider;
import com.norradex.videocore.drm.DrmConfig;
import com.norradex.videocore.drm.DrmScheme;
import com.norradex.videocore.drm.InvalidDrmConfigurationException;
import com.norradex.videocore.locker.Deluxe.DownloadLockerProvider;
import com.norradex.videocore.locker.Exception.AuthenticationFailureException;
import com.norradex.videocore.locker.Exception.DeviceNotAuthorizedException;
import com.norradex.videocore.locker.Exception.DownloadPlaybackLimitException;
import com.norradex.videocore.locker.Exception.InvalidAPIKeyException;
import com.norradex.videocore.locker.Exception.InvalidAuthenticationException;
import com.norradex.videocore.locker.Exception.InvalidMediaPathException;
import com.norradex.videocore.locker.Exception.PlaybackRequiresLoginException;
import com.norradex.videocore.locker.Exception.UnauthorizedToPlaybackContentException;
import com.norradex.videocore.locker.Exception.UnexpectedResponseException;
import com.norradex.videocore.locker.Exception.UnknownLockerException;
import com.norradex.videocore.locker.Exception.UserDisabledException;
import com.norradex.videocore.locker.Exception.UserLockerNotFoundException;
import com.norradex.videocore.locker.LockerConfig;
import com.norradex.videocore.locker.ResolutionProfile;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.concurrent.ExecutionException;

/**
 * Gets a download URI and licence for a title from the download locker. Each failure broadcasts
 * com.lorvoro.video.VOD_ERROR with an ErrorType code. State lives in fields between calls, so one
 * instance serves one request at a time.
 */
public class NookVideoDownloadUtil
{
	/**
	 * Used for every broadcast and property lookup, and handed to the locker provider and
	 * AuthenticationManager.
	 */
	private Context mContext;
	/**
	 * Built per call and set back to null once the locker work ends, so neither outlives one
	 * request.
	 */
	private CredentialsProvider mCredentialProvider;
	private DownloadLockerProvider mDownloadLockerProvider;
	private UserData mUserData;
	/**
	 * Last non-null EAN given to GetDownloadURL; error broadcasts and sendCCIntent read it.
	 */
	private Uri mBaseEAN;
	private AuthenticationManager mAuthReqHandler;
	/**
	 * Chooses the branch in GetDownloadURL; only GetLicenseAndCC sets LOCKER_ACCESS_WITH_PATH, and
	 * it restores the default on normal return.
	 */
	private int mLockerAccessMode;
	private boolean mClosedCaptionEnabled;
	private Uri mFilePath;
	/**
	 * Caption URI from the locker, or null when captions are off or could not be fetched.
	 */
	private Uri mClosedCaption;
	private String mAssetID;

	private static final String TAG = "NookVideoDownloadUtil";

	// Locker access modes
	private static final int LOCKER_ACCESS_WITHOUT_PATH = 0;
	private static final int LOCKER_ACCESS_WITH_PATH = 1;

	/**
	 * Only the context is kept; everything else is filled in per request, so a new instance starts
	 * in no-path mode with captions off.
	 */
	public NookVideoDownloadUtil(Context ctx)
	{
		this.mContext = ctx;
		this.mCredentialProvider = null;
		this.mDownloadLockerProvider = null;
		this.mUserData = null;
		this.mBaseEAN = null;
		this.mClosedCaption = null;
		this.mLockerAccessMode = LOCKER_ACCESS_WITHOUT_PATH;
		this.mAuthReqHandler = null;
		this.mClosedCaptionEnabled = false;
		this.mFilePath = null;
	}

	/**
	 * Returns the asset URI in the default mode but the caption URI in path mode; null means a
	 * failure already broadcast, or path mode with captions off or unavailable. Blocks the calling
	 * thread on a thread join and on locker futures.
	 */
	public Uri GetDownloadURL(Uri BaseEAN)
			throws InvalidMediaPathException,UnknownLockerException, 
			UserLockerNotFoundException, PlaybackRequiresLoginException,
			UserDisabledException, DeviceNotAuthorizedException,
			InvalidAuthenticationException, AuthenticationFailureException,
			UnexpectedResponseException, UnauthorizedToPlaybackContentException,
			InvalidAPIKeyException, DownloadPlaybackLimitException
	{
		URL FilePath; // FROM URI to URL conversion
		Uri AssetUri = null;
		LockerConfig mConfig = null;
		boolean isLicenseSuccess;
		// Every provider built here asks for HD.
		ResolutionProfile Resolution = ResolutionProfile.HD;

		if (BaseEAN != null)
		{
			// Stored first so every later error broadcast can name the title.
			mBaseEAN = BaseEAN;
		}
		else
		{
			Log.e(TAG, "Base EAN is invalid - NULL");
			Intent intentError = new Intent("com.lorvoro.video.VOD_ERROR");
			// The cast picks the String overload of putExtra; a bare null would match several
			// overloads and not compile.
			intentError.putExtra("Title_EAN", (String) null);
			intentError.putExtra("ErrorType", 11001);
			mContext.sendBroadcast(intentError);
			throw new InvalidMediaPathException(); // Base EAN is null
		}

		// step2: Create Locker Configuration
		mConfig = NookVideoUtils.getLockerConfig(mContext);

		if (mConfig == null)
		{
			Log.e(TAG, "Locker config creation failed");
			Intent intentError = new Intent("com.lorvoro.video.VOD_ERROR");
			intentError.putExtra("Title_EAN", mBaseEAN.toString());
			intentError.putExtra("ErrorType", 11002);
			mContext.sendBroadcast(intentError);
			return null;
		}

		// step3: create credentialsprovider
		getUserData();
		// getUserData blocks on its worker thread; an interrupt or a failed fetch leaves mUserData
		// null, reported as 11004.
		if (mUserData == null)
		{
			Log.e(TAG, "UserData is NULL - Failed");
			Intent intentError = new Intent("com.lorvoro.video.VOD_ERROR");
			intentError.putExtra("Title_EAN", mBaseEAN.toString());
			intentError.putExtra("ErrorType", 11004);
			mContext.sendBroadcast(intentError);
			mAuthReqHandler = null;
			return null;
		}

		// isOK() is only logged; the token check below decides whether the call goes on.
		Log.v(TAG, "The user data value is " + mUserData.isOK());

		// step4: Check Authorization
		if (mUserData.getVodUserToken() == null
				|| mUserData.getVodDeviceToken() == null)
		{
			Log.e(TAG, "VOD USER TOKEN and VOD DEVICE TOKEN is NULL");
			Intent intentError = new Intent("com.lorvoro.video.VOD_ERROR");
			intentError.putExtra("Title_EAN", mBaseEAN.toString());
			intentError.putExtra("ErrorType", 11011);
			mContext.sendBroadcast(intentError);
			mAuthReqHandler = null;
			return null;
		}

		mCredentialProvider = new CredentialsProvider(mUserData.getVodUserToken(), 
				mUserData.getVodDeviceToken());

		// step5: Create DM object
		try
		{
			// Built for this EAN with Widevine WVM DRM, a licence server taken from the custom
			// property, and HD; a bad DRM config is reported as 11002, the same code as a missing
			// locker config.
			mDownloadLockerProvider = new DownloadLockerProvider(BaseEAN, mConfig, 
					mCredentialProvider, mContext,DrmConfig.getDefaultConfig(
							NookVideoUtils.getCustomProperty(mContext,"persist.nook.cust.LICENSE_SRV")),
							DrmScheme.WIDEVINE_WVM,Resolution);
		}
		catch (InvalidDrmConfigurationException e)
		{
			Intent intentError = new Intent("com.lorvoro.video.VOD_ERROR");
			intentError.putExtra("Title_EAN", mBaseEAN.toString());
			intentError.putExtra("ErrorType", 11002);
			mContext.sendBroadcast(intentError);
			mUserData = null;
			mAuthReqHandler = null;
			return null;
		}

		// step6: Fetch Asset Uri and Acquire License
		try
		{
			// Direct callers of GetDownloadURL get the default branch, since only GetLicenseAndCC
			// sets path mode.
			if (mLockerAccessMode == LOCKER_ACCESS_WITH_PATH)
			{
				// mFilePath must be non-null here; a string with no URL scheme, such as a bare
				// /a/b.wvm, throws MalformedURLException and is reported as 11001.
				try
				{
					// convert from Uri to URL
					FilePath = new URL(mFilePath.toString());
				}
				catch (MalformedURLException e)
				{
					Log.e(TAG, "Malformed URL Exception File path" + mFilePath);
					Intent intentError = new Intent("com.lorvoro.video.VOD_ERROR");
					intentError.putExtra("Title_EAN", mBaseEAN.toString());
					intentError.putExtra("ErrorType", 11001);
					mContext.sendBroadcast(intentError);
					mCredentialProvider = null;
					mDownloadLockerProvider = null;
					throw new InvalidMediaPathException();
				}

				// get() blocks until the licence request ends; a locker failure arrives as
				// ExecutionException and goes to negotiateExceptions.
				isLicenseSuccess = mDownloadLockerProvider
						.acquireLicenseForDownloadByAssetPath(FilePath).get();
				// In path mode a refused licence is fatal, reported as 11009 and thrown, unlike
				// the default branch, which only logs it.
				if (isLicenseSuccess == false)
				{
					Log.e(TAG, "License Acquisition failed");
					Intent intentError = new Intent("com.lorvoro.video.VOD_ERROR");
					intentError.putExtra("Title_EAN", mBaseEAN.toString());
					intentError.putExtra("ErrorType", 11009);
					mContext.sendBroadcast(intentError);
					mCredentialProvider = null;
					mDownloadLockerProvider = null;
					throw new InvalidMediaPathException();
				}

				if (mClosedCaptionEnabled == true)
				{
					// Cleared first so a caption URI from an earlier call cannot be returned if
					// this fetch fails.
					mClosedCaption = null;
					// get the CC even if not exist
					try
					{
						// Any failure here, including an ExecutionException from the future, is
						// swallowed, so caption problems never reach the outer catch blocks and
						// only leave mClosedCaption null.
						mClosedCaption = mDownloadLockerProvider.getClosedCaptionUri().get();
					}
					catch (Exception e)
					{
						// Closed captions are optional
					}

					mCredentialProvider = null;
					mDownloadLockerProvider = null;
					// The caption URI is this branch's result; GetLicenseAndCC treats non-null as
					// the cue to request the caption download.
					AssetUri = mClosedCaption;
				}
				else
				{
					// The licence is already held, but with captions off the result is null, so
					// GetLicenseAndCC sends no caption request.
					Log.e(TAG, "Cannot get ClosedCaption file");
					mCredentialProvider = null;
					mDownloadLockerProvider = null;
					AssetUri = null;
				}

			}
			else
			{
				// Fetched before the licence, so a locker failure here stops the call before any
				// licence attempt.
				AssetUri = mDownloadLockerProvider.getAssetUri().get();

				// Lets get a license for this asset.
				isLicenseSuccess = mDownloadLockerProvider.acquireLicenseForDownload().get();
				if (isLicenseSuccess == false)
				{
					Log.e(TAG,"License Acquisition failed - We will try during playback");
				}

				if (mClosedCaptionEnabled == true)
				{
					// Attempt to retrieve closed captions
					try
					{
						mClosedCaption = mDownloadLockerProvider.getClosedCaptionUri().get();
					}
					catch (Exception e)
					{
						// Closed captions are optional
					}
				}


				mCredentialProvider = null;
				mDownloadLockerProvider = null;

			}
		}
		catch (ExecutionException e)
		{
			// The future's cause holds the locker's real failure; negotiateExceptions broadcasts
			// its code and throws on every branch, so this catch always ends in an exception.
			Exception ex = (Exception) e.getCause();
			negotiateExceptions(ex);
			AssetUri = null;
		}
		catch (InterruptedException e)
		{
			// An interrupted wait on any locker future is reported as 11008 and surfaced as
			// UnexpectedResponseException.
			Intent intentError = new Intent("com.lorvoro.video.VOD_ERROR");
			intentError.putExtra("Title_EAN", mBaseEAN.toString());
			intentError.putExtra("ErrorType", 11008);
			mContext.sendBroadcast(intentError);
			throw new UnexpectedResponseException();
		}

		return AssetUri;
	}

	/**
	 * Stores path mode, caption flag, file path and asset ID in fields for GetDownloadURL to read,
	 * then broadcasts a caption download request if a caption URI comes back and captions were
	 * asked for.
	 */
	public void GetLicenseAndCC(Uri FilePath, Uri BaseEAN,
			boolean isCCEnabled, String AssetID)
					throws InvalidMediaPathException, UnknownLockerException,
					UserLockerNotFoundException, PlaybackRequiresLoginException,
					UserDisabledException, DeviceNotAuthorizedException,
					InvalidAuthenticationException, AuthenticationFailureException,
					UnexpectedResponseException, UnauthorizedToPlaybackContentException,
					InvalidAPIKeyException, DownloadPlaybackLimitException
	{
		if (BaseEAN == null)
		{
			Intent intentError = new Intent("com.lorvoro.video.VOD_ERROR");
			// With the argument null, only an EAN left by an earlier call, if any, can be named.
			intentError.putExtra("Title_EAN", mBaseEAN != null ? mBaseEAN.toString() : null);
			intentError.putExtra("ErrorType", 11001);
			mContext.sendBroadcast(intentError);
			throw new InvalidMediaPathException();
		}

		Log.e(TAG, "About to create DrmAgent factory");
		mLockerAccessMode = LOCKER_ACCESS_WITH_PATH;
		mClosedCaptionEnabled = isCCEnabled;
		mFilePath = FilePath;
		mAssetID = AssetID;

		// The resets below run only if this returns normally; an exception skips them, leaving
		// path mode and the caption flag set on this instance.
		Uri AssetUri = GetDownloadURL(BaseEAN);
		// The mode and caption flag are reset once GetDownloadURL returns.
		if (AssetUri != null)
		{
			if (mClosedCaption != null)
			{
				if(true == mClosedCaptionEnabled)
				{
					sendCCIntent();
				}
			}
		}
		mClosedCaptionEnabled = false; // reset CC flag
		mLockerAccessMode = LOCKER_ACCESS_WITHOUT_PATH;
	}

	/**
	 * Broadcasts a download request for the caption file into the ClosedCaption downloads folder,
	 * tagged with the bare EAN.
	 */
	private void sendCCIntent()
	{
		if (mClosedCaption != null)
		{
			// Keeps the text after the last colon: for x:y:42 lastIndexOf gives 3, plus 1 is 4,
			// leaving 42; with no colon, -1 plus 1 is 0 and the whole string is kept.
			int EANIndex = mBaseEAN.toString().lastIndexOf(":");
			EANIndex = EANIndex + 1;
			String EAN = mBaseEAN.toString().substring(EANIndex); // To strip off leading characters

			Intent CCDownloadRequest =new Intent("com.bn.nook.download.DOWNLOAD_REQUEST");
			CCDownloadRequest.putExtra("com.bn.nook.download.req_base_url", 
					mClosedCaption.toString());
			CCDownloadRequest.putExtra("com.bn.nook.download.destination",11);
			CCDownloadRequest.putExtra("com.bn.nook.download.realtive_path",
					"/B&N Downloads/ClosedCaption");
			CCDownloadRequest.putExtra("com.bn.nook.download.req_product_type",2000);
			CCDownloadRequest.putExtra("com.bn.nook.download.req_ean",EAN);
			mContext.sendBroadcast(CCDownloadRequest);
		}
		else
		{
			Log.e(TAG, "CC requested failed - no CC URL found");
		}
	}

	/**
	 * If the join is interrupted, this returns at once with mUserData null and the interrupt
	 * status kept.
	 */
	private void getUserData()
	{
		// A new manager is made on each call and kept in mAuthReqHandler, which GetDownloadURL
		// clears on several failure paths.
		mAuthReqHandler = new AuthenticationManager(mContext);
		if (mAuthReqHandler == null)
		{
			Log.e(TAG, "Acquiring Authentication Manager failed");
		}
		else
		{
			final AuthenticationManager authReqHandler = mAuthReqHandler;
			// The one-slot array lets the anonymous Runnable hand back its result, since it can
			// only capture effectively final locals.
			final UserData[] fetched = new UserData[1];
			// Fetch the user data on a worker thread and wait for it
			Thread t = new Thread(new Runnable()
			{
				@Override
				public void run()
				{
					fetched[0] = authReqHandler.getUserData();
					if (fetched[0] == null)
					{
						Log.e(TAG, "Getting user data failed");
					}
				}
			});
			t.start();
			try
			{
				// join makes the worker's write to fetched[0] visible here and makes the fetch
				// synchronous despite the extra thread.
				t.join();
				mUserData = fetched[0];
			}
			catch (InterruptedException e1)
			{
				mUserData = null;
				Thread.currentThread().interrupt();
			}
		}
	}

	/**
	 * Maps the unwrapped locker failure to an ErrorType code, broadcasts it and throws a fresh
	 * exception of the matching type, so the original message and stack trace are not passed on;
	 * every branch throws.
	 */
	private void negotiateExceptions(Exception ex)
			throws InvalidMediaPathException,
			UnknownLockerException, UserLockerNotFoundException,
			PlaybackRequiresLoginException, UserDisabledException,
			DeviceNotAuthorizedException, InvalidAuthenticationException,
			AuthenticationFailureException, UnexpectedResponseException,
			UnauthorizedToPlaybackContentException, InvalidAPIKeyException,
			DownloadPlaybackLimitException
	{
		Intent intentError = new Intent("com.lorvoro.video.VOD_ERROR");
		intentError.putExtra("Title_EAN", mBaseEAN.toString());

		if (ex instanceof InvalidMediaPathException)
		{
			intentError.putExtra("ErrorType",11001);
			mContext.sendBroadcast(intentError);
			throw new InvalidMediaPathException();
		}
		else if (ex instanceof UnknownLockerException)
		{
			// Unknown locker and user locker not found share code 11002, so receivers cannot tell
			// them apart by code.
			intentError.putExtra("ErrorType",11002);
			mContext.sendBroadcast(intentError);
			throw new UnknownLockerException();
		}
		else if (ex instanceof 	UserLockerNotFoundException)
		{
			intentError.putExtra("ErrorType",11002);
			mContext.sendBroadcast(intentError);
			throw new UserLockerNotFoundException();
		}
		else if (ex instanceof PlaybackRequiresLoginException)
		{
			intentError.putExtra("ErrorType",11003);
			mContext.sendBroadcast(intentError);
			throw new PlaybackRequiresLoginException();
		}
		else if (ex instanceof UserDisabledException)
		{
			intentError.putExtra("ErrorType",11004);
			mContext.sendBroadcast(intentError);
			throw new UserDisabledException();
		}
		else if (ex instanceof DeviceNotAuthorizedException)
		{
			intentError.putExtra("ErrorType",11011);
			mContext.sendBroadcast(intentError);
			throw new DeviceNotAuthorizedException();
		}
		else if (ex instanceof UnauthorizedToPlaybackContentException)
		{
			intentError.putExtra("ErrorType",11007);
			mContext.sendBroadcast(intentError);
			throw new UnauthorizedToPlaybackContentException();
		}
		else if ((ex instanceof AuthenticationFailureException)
				|| (ex instanceof InvalidAuthenticationException))
		{
			// Request a new VOD token before reporting the failure
			Intent GetToken = 
					new Intent("nook.intent.action.ACTION_DM_REQUEST_VOD_TOKEN");
			// The partner ID comes from the custom property; both auth failure types share 11007
			// with unauthorized content and are rethrown as AuthenticationFailureException.
			GetToken.putExtra("nook.intent.extra.partner.id",
					NookVideoUtils.getCustomProperty(mContext, "persist.nook.cust.DELUXE"));
			mContext.sendBroadcast(GetToken);

			intentError.putExtra("ErrorType",11007);
			mContext.sendBroadcast(intentError);
			throw new AuthenticationFailureException();
		}
		else if (ex instanceof InvalidAPIKeyException)
		{
			throw new InvalidAPIKeyException();
		}
		else if (ex instanceof DownloadPlaybackLimitException)
		{
			intentError.putExtra("ErrorType",11012);
			mContext.sendBroadcast(intentError);
			throw new DownloadPlaybackLimitException();
		}
		else
		{
			// Any other cause, including non-locker exceptions, becomes 11008 and
			// UnexpectedResponseException.
			intentError.putExtra("ErrorType",11008);
			mContext.sendBroadcast(intentError);
			throw new UnexpectedResponseException();
		}
	}

}
