package com.lorvoro.video;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.bn.authentication.AuthenticationManager;
import com.bn.authentication.UserData;
import com.bn.nook.cloud.iface.Log;
import com.bn.videocore.player.CredentialsProvider;
import com.norradex.videocore.locker.Deluxe.StreamingLockerProvider;
import com.norradex.videocore.locker.Exception.AuthenticationFailureException;
import com.norradex.videocore.locker.Exception.DeviceNotAuthorizedException;
import com.norradex.videocore.locker.Exception.InvalidAPIKeyException;
import com.norradex.videocore.locker.Exception.InvalidAuthenticationException;
import com.norradex.videocore.locker.Exception.InvalidMediaPathException;
import com.norradex.videocore.locker.Exception.PlaybackRequiresLoginException;
import com.norradex.videocore.locker.Exception.StreamingPlaybackLimitException;
import com.norradex.videocore.locker.Exception.UnauthorizedToPlaybackContentException;
import com.norradex.videocore.locker.Exception.UnexpectedResponseException;
import com.norradex.videocore.locker.Exception.UnknownLockerException;
import com.norradex.videocore.locker.Exception.UserDisabledException;
import com.norradex.videocore.locker.Exception.UserLockerNotFoundException;
import com.norradex.videocore.locker.LockerConfig;

import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;

/**
 * Wraps one streaming session. GetStreamingURL creates mStreamingLockerProvider, and GetSessionID,
 * getLockerResumePoint and UpdateLockerStatus then use it, so they need a successful
 * GetStreamingURL first. Most failures are reported twice: as a com.lorvoro.video.VOD_ERROR broadcast
 * carrying Title_EAN and an ErrorType code, and as a thrown locker exception.
 */
public class NookVideoStreamingUtil {
	private AuthenticationManager mAuthReqHandler;
	private CredentialsProvider mCredentialProvider;
	private StreamingLockerProvider mStreamingLockerProvider;
	private UserData mUserData;
	private Context	mContext;
	/**
	 * Set only by the two-argument GetStreamingURL. A direct call to the one-argument overload
	 * reuses whatever value was set last.
	 */
	private boolean mClosedCaptionEnabled;
	private Uri		mClosedCaption;
	private Uri		mBaseEAN;
	public NookVideoStreamingUtil(Context context) {
		mContext = context;
		mClosedCaptionEnabled = false;
		mClosedCaption	= null;
		mBaseEAN = null;
		mUserData = null;
	}
	/**
	 * This function returns the URL to enable streaming of the content.
	 * @throws InvalidMediaPathException
	 * @throws StreamingPlaybackLimitException
	 * @throws UnknownLockerException
	 * @throws UserLockerNotFoundException
	 * @throws PlaybackRequiresLoginException
	 * @throws UserDisabledException
	 * @throws DeviceNotAuthorizedException
	 * @throws InvalidAuthenticationException
	 * @throws AuthenticationFailureException
	 * @throws UnexpectedResponseException
	 * @throws UnauthorizedToPlaybackContentException
	 * @throws InvalidAPIKeyException
	 */
	public Uri GetStreamingURL (Uri BaseEAN) throws InvalidMediaPathException,
												StreamingPlaybackLimitException,
												UnknownLockerException,
												UserLockerNotFoundException,
												PlaybackRequiresLoginException,
												UserDisabledException,
												DeviceNotAuthorizedException,
												InvalidAuthenticationException,
												AuthenticationFailureException,
												UnexpectedResponseException,
												UnauthorizedToPlaybackContentException,
												InvalidAPIKeyException {
		Uri StreamingUri = null;
		// Stored before any check because every error broadcast below and in NegotiateExceptions
		// calls toString() on it, so BaseEAN must not be null here.
		mBaseEAN = BaseEAN;
		
		// With no network, this broadcasts and returns null without throwing, so callers must
		// check the returned URI.
		if (false == NookVideoUtils.isNetworkAvailable(mContext)) {
			// Device has no internetConnectivity - Turn On WiFi or Quit...
			Log.e("NookVideoStreamingUtil", "No internetConnectivity - Power on Wifi Dialog");
			Intent intent = new Intent("com.lorvoro.video.VOD_ERROR");
			intent.putExtra("Title_EAN", mBaseEAN.toString());
			intent.putExtra("ErrorType", 11010);
			mContext.sendBroadcast(intent);
			mAuthReqHandler	= null;
		}
		else {
			// Build the Locker config structure.
			LockerConfig lockerConfig = NookVideoUtils.getLockerConfig(mContext);
			// Missing configuration properties surface as InvalidAPIKeyException, and no broadcast
			// is sent on this path.
			if (null == lockerConfig) {
				// Configuration Data has invalid information...Quit...
				Log.e("NookVideoStreamingUtil", "Locker config creation failed");
				mAuthReqHandler = null;
				throw new InvalidAPIKeyException();
			}
			else {
				// Get the user data.
				GetUserData();

				// GetUserData waits for its fetch thread, so mUserData is read only after that
				// thread has finished or the wait was interrupted.
				if(null != mUserData){
					Log.v("NookVideoStreamingUtil", "The user data value is " + mUserData.isOK());
					// The credentials need both tokens. If either is null, the call broadcasts and
					// returns null instead of throwing.
					if ( (null != mUserData.getVodUserToken()) && (null != mUserData.getVodDeviceToken())) {
						// User has the required tokens, make sure to get the content params.
						mCredentialProvider = new CredentialsProvider(mUserData.getVodUserToken(), mUserData.getVodDeviceToken());
						mStreamingLockerProvider = new StreamingLockerProvider(BaseEAN, lockerConfig, mCredentialProvider);
						if (null != mStreamingLockerProvider) {
							// get() blocks the calling thread until the locker answers.
							Future<Uri> assetUriFuture = mStreamingLockerProvider.getAssetUri();
							try {
								StreamingUri = assetUriFuture.get();
								if (null != StreamingUri) {
									// The caption URI is fetched only after a non-null stream URI
									// and only when captions were requested. It is kept in
									// mClosedCaption for sendCCIntent.
									if (true == mClosedCaptionEnabled) {
										// Get the CC uri also.
										Future<Uri> closedCaptionFuture = mStreamingLockerProvider.getClosedCaptionUri();
										mClosedCaption = closedCaptionFuture.get();
									}
								}
							} catch (ExecutionException e) {
								// This unwraps the provider's own exception so NegotiateExceptions
								// can map it. A caption failure also lands here after StreamingUri
								// is already set. A mapped cause then throws, while an unmapped
								// one only broadcasts, and that URI is still returned.
								Exception ex = (Exception)e.getCause();
								NegotiateExceptions(ex);
							} catch (InterruptedException e) {
								// Report an un expected error.
								Intent intent = new Intent("com.lorvoro.video.VOD_ERROR");
								intent.putExtra("Title_EAN", mBaseEAN.toString());
								intent.putExtra("ErrorType", 11008);
								mContext.sendBroadcast(intent);
								UnexpectedResponseException e1 = new UnexpectedResponseException();
								throw e1;
							}
						}
					}
					else { 
						// Log and quit - User is not having the required tokens.
						Log.e("NookVideoStreamingUtil", "VOD USER TOKEN and VOD DEVICE TOKEN is NULL");
						Intent intent = new Intent("com.lorvoro.video.VOD_ERROR");
						intent.putExtra("Title_EAN", mBaseEAN.toString());
						intent.putExtra("ErrorType", 11011);
						mContext.sendBroadcast(intent);
						mAuthReqHandler = null;
					}
				} 
				else {
					// No user data available.
					Log.e("NookVideoStreamingUtil", "UserData is NULL - Failed");
					Intent intent = new Intent("com.lorvoro.video.VOD_ERROR");
					intent.putExtra("Title_EAN", mBaseEAN.toString());
					intent.putExtra("ErrorType", 11004);
					mContext.sendBroadcast(intent);
					mAuthReqHandler = null;
				}
			}
		}
		// This is null on every broadcast-only path: no network, missing tokens, missing user
		// data, or an unmapped failure before the stream URI arrived.
		return StreamingUri;
	}
	/**
	 * This function returns the URL to enable streaming of the content.
	 * @throws InvalidMediaPathException
	 * @throws StreamingPlaybackLimitException
	 * @throws UnknownLockerException
	 * @throws UserLockerNotFoundException
	 * @throws PlaybackRequiresLoginException
	 * @throws UserDisabledException
	 * @throws DeviceNotAuthorizedException
	 * @throws InvalidAuthenticationException
	 * @throws AuthenticationFailureException
	 * @throws UnexpectedResponseException
	 * @throws UnauthorizedToPlaybackContentException
	 * @throws InvalidAPIKeyException
	 */
	public Uri GetStreamingURL (Uri BaseEAN, boolean downloadClosedCaption) throws InvalidMediaPathException,
			   																	StreamingPlaybackLimitException,
			   																	UnknownLockerException,
			   																	UserLockerNotFoundException,
			   																	PlaybackRequiresLoginException,
			   																	UserDisabledException,
			   																	DeviceNotAuthorizedException, 
			   																	InvalidAuthenticationException,
			   																	AuthenticationFailureException,
			   																	UnexpectedResponseException,
			   																	UnauthorizedToPlaybackContentException,
			   																	InvalidAPIKeyException	{
		
		Uri StreamingUri = null;
		if (null == BaseEAN) {
			Log.e("NookVideoStreamingUtil", "Base EAN is invalid - NULL");
			Intent intent = new Intent("com.lorvoro.video.VOD_ERROR");
			// String.valueOf avoids the NullPointerException that toString() would throw here, so
			// Title_EAN carries the text "null".
			intent.putExtra("Title_EAN", String.valueOf(BaseEAN));
			intent.putExtra("ErrorType", 11001);
			mContext.sendBroadcast(intent);
			InvalidMediaPathException e = new InvalidMediaPathException();
			throw e;
		}
		else {
			// This must be set before the call, because the one-argument overload reads it to
			// decide whether to fetch captions.
			mClosedCaptionEnabled = downloadClosedCaption;
			mClosedCaption = null;
			StreamingUri = GetStreamingURL(BaseEAN);
			if (null != StreamingUri) {
				// sendCCIntent itself only logs when no caption URI is stored.
				sendCCIntent();
			}
		}
		return StreamingUri;
	}
	
	/**
	 * This function returns the instance of the streaming locker provider.
	 */
	public StreamingLockerProvider GetHearBeatListener	() {
		return	mStreamingLockerProvider;
	}
	
	/**
	 * This function returns Session/Challenge ID for tacking the viewer ship of the streaming content.
	 * @throws InvalidMediaPathException
	 * @throws StreamingPlaybackLimitException
	 * @throws UnknownLockerException
	 * @throws UserLockerNotFoundException
	 * @throws PlaybackRequiresLoginException
	 * @throws UserDisabledException
	 * @throws DeviceNotAuthorizedException
	 * @throws InvalidAuthenticationException
	 * @throws AuthenticationFailureException
	 * @throws UnexpectedResponseException
	 * @throws UnauthorizedToPlaybackContentException
	 * @throws InvalidAPIKeyException
	 */
	public String GetSessionID () throws InvalidMediaPathException,
										StreamingPlaybackLimitException,
										UnknownLockerException,
										UserLockerNotFoundException,
										PlaybackRequiresLoginException,
										UserDisabledException,
										DeviceNotAuthorizedException,
										InvalidAuthenticationException,
										AuthenticationFailureException,
										UnexpectedResponseException,
										UnauthorizedToPlaybackContentException,
										InvalidAPIKeyException {

		String SessionID = null;
		// Needs mStreamingLockerProvider from an earlier GetStreamingURL call, and mBaseEAN from
		// that same call for the error broadcasts.
		Future<String> challengeDataFuture = mStreamingLockerProvider.getChallengeData();
		try {
			SessionID = challengeDataFuture.get();
		} catch (ExecutionException e) {
			// If the cause is one NegotiateExceptions does not map, it only broadcasts, and this
			// method returns a null session ID.
			Exception ex = (Exception)e.getCause();
			NegotiateExceptions(ex);
		} catch (InterruptedException e) {
			Intent intent = new Intent("com.lorvoro.video.VOD_ERROR");
			intent.putExtra("Title_EAN", mBaseEAN.toString());
			intent.putExtra("ErrorType", 11008);
			mContext.sendBroadcast(intent);
			UnexpectedResponseException e1 = new UnexpectedResponseException();
			throw e1;
		}
		return	SessionID;
	}
	
	/**
	 * This function returns the resume point re-ported by the content provider.
	 * @throws InvalidMediaPathException
	 * @throws StreamingPlaybackLimitException
	 * @throws UnknownLockerException
	 * @throws UserLockerNotFoundException
	 * @throws PlaybackRequiresLoginException
	 * @throws UserDisabledException
	 * @throws DeviceNotAuthorizedException
	 * @throws InvalidAuthenticationException
	 * @throws AuthenticationFailureException
	 * @throws UnexpectedResponseException
	 * @throws UnauthorizedToPlaybackContentException
	 * @throws InvalidAPIKeyException
	 */
	public int getLockerResumePoint() throws InvalidMediaPathException,
												StreamingPlaybackLimitException,
												UnknownLockerException,
												UserLockerNotFoundException,
												PlaybackRequiresLoginException,
												UserDisabledException,
												DeviceNotAuthorizedException,
												InvalidAuthenticationException,
												AuthenticationFailureException,
												UnexpectedResponseException,
												UnauthorizedToPlaybackContentException,
												InvalidAPIKeyException	{
		int ResumePoint = 0;
		Future<Integer> resumePointFuture = mStreamingLockerProvider.getLockerResumePoint();
		// Any failure, including interruption, a failed call or a null result when it is unboxed,
		// becomes UnexpectedResponseException. No broadcast is sent, unlike GetSessionID.
		try {
			ResumePoint = resumePointFuture.get().intValue();
		} catch (Exception e) {
			UnexpectedResponseException e1 = new UnexpectedResponseException();
			throw e1;
		}
		return ResumePoint;
	}
	
	/**
	 * This function is used to report the locker status back to the provider.
	 * @throws InvalidMediaPathException
	 * @throws StreamingPlaybackLimitException
	 * @throws UnknownLockerException
	 * @throws UserLockerNotFoundException
	 * @throws PlaybackRequiresLoginException
	 * @throws UserDisabledException
	 * @throws DeviceNotAuthorizedException
	 * @throws InvalidAuthenticationException
	 * @throws AuthenticationFailureException
	 * @throws UnexpectedResponseException
	 * @throws UnauthorizedToPlaybackContentException
	 * @throws InvalidAPIKeyException
	 */
	public boolean UpdateLockerStatus (int VideoPosition) throws InvalidMediaPathException,
											StreamingPlaybackLimitException,
											UnknownLockerException,
											UserLockerNotFoundException,
											PlaybackRequiresLoginException,
											UserDisabledException,
											DeviceNotAuthorizedException,
											InvalidAuthenticationException,
											AuthenticationFailureException,
											UnexpectedResponseException,
											UnauthorizedToPlaybackContentException,
											InvalidAPIKeyException {
		boolean bStatus = false;
		// The position is divided by 1000 with truncation before it goes to stopPlay: 90500 gives
		// 90.
		Future<Boolean> stopPlayFuture = mStreamingLockerProvider.stopPlay(VideoPosition / 1000);
		try {
			bStatus = stopPlayFuture.get().booleanValue();
		} catch (Exception e) {
			UnexpectedResponseException e1 = new UnexpectedResponseException();
			throw e1;
		}
		return bStatus;
	}
	
	/**
	 * This function sends the intent to framework for initiating the download.
	 */
	private void sendCCIntent() {
		if (null != mClosedCaption) {
			String EAN;
			
			String strPrefix = ":";
			// The EAN is the text after the last ':' in the base URI, so "vod:123" gives "123".
			// With no ':', lastIndexOf returns -1, the increment makes it 0, and the whole string
			// is used.
			int EANIndex = mBaseEAN.toString().lastIndexOf(strPrefix);
			EANIndex++;
			EAN = mBaseEAN.toString().substring(EANIndex);
	        
	        Intent intent = new Intent("com.bn.nook.download.DOWNLOAD_REQUEST");
	        intent.putExtra("com.bn.nook.download.req_base_url", mClosedCaption.toString());
	        intent.putExtra("com.bn.nook.download.destination", 0x0b);
	        intent.putExtra("com.bn.nook.download.realtive_path", "/B&N Downloads/ClosedCaption");
			intent.putExtra("com.bn.nook.download.req_product_type", 2000);
	        intent.putExtra("com.bn.nook.download.req_ean", EAN);
	        mContext.sendBroadcast(intent);
		}
		else {
			Log.e("NookVideoStreamingUtil", "CC requested failed - no CC URL found");
		}
	}
	
	/**
	 * This function requests for the user data from B&N cloud.
	 */
	private void GetUserData()	{
		// getUserData runs on a separate thread, but the join below makes this method return only
		// after that thread ends, unless the wait is interrupted.
		mAuthReqHandler = new AuthenticationManager(mContext);
		if (null != mAuthReqHandler) {
			final AuthenticationManager authReqHandler = mAuthReqHandler;
			final UserData[] fetched = new UserData[1];
			Thread t = new Thread(new Runnable() {
				@Override
				public void run() {
					fetched[0] = authReqHandler.getUserData();
					if(null == fetched[0]) {
						Log.e("NookVideoStreamingUtil", "Getting user data failed");
					}
				}
			});
			t.start();
			try{
				// On an interrupt mUserData is left null and the interrupt status is kept.
				t.join();
				mUserData = fetched[0];
			}catch(InterruptedException ie){
				mUserData = null;
				Thread.currentThread().interrupt();
			}
		} else {
			Log.e("NookVideoStreamingUtil", "Acquiring Authentication Manager failed");
		}
	}
	
	/**
	 * This function takes care of exceptions reported by  StreamingLockerProvider.
	 * @throws InvalidMediaPathException
	 * @throws StreamingPlaybackLimitException
	 * @throws UnknownLockerException
	 * @throws UserLockerNotFoundException
	 * @throws PlaybackRequiresLoginException
	 * @throws UserDisabledException
	 * @throws DeviceNotAuthorizedException
	 * @throws InvalidAuthenticationException
	 * @throws AuthenticationFailureException
	 * @throws UnexpectedResponseException
	 * @throws UnauthorizedToPlaybackContentException
	 */
	private void NegotiateExceptions( Exception ex ) throws InvalidMediaPathException,
															StreamingPlaybackLimitException,
															UnknownLockerException,
															UserLockerNotFoundException,
															PlaybackRequiresLoginException,
															UserDisabledException,
															DeviceNotAuthorizedException,
															InvalidAuthenticationException,
															AuthenticationFailureException,
															UnexpectedResponseException,
															UnauthorizedToPlaybackContentException,
															InvalidAPIKeyException {
		// Maps a locker failure cause to an ErrorType broadcast and throws a new exception of the
		// same kind, with these rules. UserLockerNotFoundException has the same code as
		// UnknownLockerException. Both authentication failures become
		// AuthenticationFailureException. Authentication and API key failures throw without
		// broadcasting. Any other cause only broadcasts and returns normally, so the caller
		// continues.
		Intent intent = new Intent("com.lorvoro.video.VOD_ERROR");
		intent.putExtra("Title_EAN", mBaseEAN.toString());
		if (ex instanceof InvalidMediaPathException) {
			intent.putExtra("ErrorType", 11001);
			mContext.sendBroadcast(intent);
			InvalidMediaPathException e = new InvalidMediaPathException();
			throw e;
		} else if (ex instanceof StreamingPlaybackLimitException){
			intent.putExtra("ErrorType", 11006);
			mContext.sendBroadcast(intent);
			StreamingPlaybackLimitException e = new StreamingPlaybackLimitException();
			throw e;
		} else if (ex instanceof UnknownLockerException){
			intent.putExtra("ErrorType", 11002);
			mContext.sendBroadcast(intent);
			UnknownLockerException e = new UnknownLockerException();
			throw e;
		} else if (ex instanceof UserLockerNotFoundException){
			intent.putExtra("ErrorType", 11002);
			mContext.sendBroadcast(intent);
			UserLockerNotFoundException e = new UserLockerNotFoundException();
			throw e;
		} else if (ex instanceof PlaybackRequiresLoginException){
			intent.putExtra("ErrorType", 11003);
			mContext.sendBroadcast(intent);
			PlaybackRequiresLoginException e = new PlaybackRequiresLoginException();
			throw e;
		} else if (ex instanceof UserDisabledException){
			intent.putExtra("ErrorType", 11004);
			mContext.sendBroadcast(intent);
			UserDisabledException e = new UserDisabledException();
			throw e;
		} else if (ex instanceof DeviceNotAuthorizedException){
			intent.putExtra("ErrorType", 11011);
			mContext.sendBroadcast(intent);
			DeviceNotAuthorizedException e = new DeviceNotAuthorizedException();
			throw e;
		} else if ( (ex instanceof InvalidAuthenticationException) ||
						(ex instanceof AuthenticationFailureException) ){
			AuthenticationFailureException e = new AuthenticationFailureException();
			throw e;
		} else if (ex instanceof InvalidAPIKeyException) {
			InvalidAPIKeyException e = new InvalidAPIKeyException();
			throw e;
		} else if (ex instanceof UnauthorizedToPlaybackContentException){
			intent.putExtra("ErrorType", 11007);
			mContext.sendBroadcast(intent);
			UnauthorizedToPlaybackContentException e = new UnauthorizedToPlaybackContentException();
			throw e;
		} else {
			intent.putExtra("ErrorType", 11008);
			mContext.sendBroadcast(intent);
		}
	}
}
