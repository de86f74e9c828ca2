/*
 * Obtains a streaming playback session from a remote locker service over HTTP and keeps that
 * session alive while the video plays. The first of getAssetUri, getChallengeData or
 * getLockerResumePoint to run posts a start-play request through makeStartPlayCall, which fills
 * the playback URL, session id, license token and resume point that every later getter reads from
 * fields. updatePlayState and stopPlay send PUT requests to a URL that ends in the session id from
 * that start response, so a start call must have succeeded before them. onHeartbeat, driven by the
 * player, spaces those keep-alive calls using the interval the service returns. Every public call
 * runs on the shared VideoCoreThreadPool and hands back a Future.
 */
package com.norradex.videocore.locker.Deluxe;

import android.net.Uri;

import com.bn.nook.cloud.iface.Log;
import com.norradex.Http.MimeType;
import com.norradex.Tuple;
import com.norradex.videocore.Heartbeat.IPlayerHeartbeat;
import com.norradex.videocore.internal.HttpUtils;
import com.norradex.videocore.internal.Stopwatch;
import com.norradex.videocore.internal.VideoCoreThreadPool;
import com.norradex.videocore.locker.Exception.AuthenticationFailureException;
import com.norradex.videocore.locker.Exception.DeviceNotAuthorizedException;
import com.norradex.videocore.locker.Exception.InvalidAPIKeyException;
import com.norradex.videocore.locker.Exception.InvalidApplicationNameException;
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
import com.norradex.videocore.locker.Model.LockerError;
import com.norradex.videocore.locker.Serialization.DeserializationException;
import com.norradex.videocore.locker.Serialization.LockerErrorSerialization;
import com.norradex.videocore.locker.UpdatePlayStateActions;
import com.norradex.videocore.locker.internal.LockerUtils;
import com.norradex.videocore.player.IDeluxeLockerCredentialsProvider;

import java.io.IOException;
import java.util.concurrent.Callable;
import java.util.concurrent.Future;

import org.json.JSONException;
import org.json.JSONObject;

public class StreamingLockerProvider implements IPlayerHeartbeat{

  /**
   * Playback URL taken from the start-play response; stays null until a start call has parsed its
   * response.
   */
  private Uri assetPath;
  /**
   * Session id from the start-play response, appended to the play-control path by
   * makeUpdatePlayStateCall.
   */
  private String playbackSessionId;
  private Uri mediaPathUri;
  private IDeluxeLockerCredentialsProvider lockerCredentialsProvider;
  /**
   * The LicenseToken value from the start-play response, handed out by getChallengeData.
   */
  private String challengeData;
  /**
   * Resume point in seconds reported by the service; set to 0 when the response has no
   * ResumePointSeconds.
   */
  private int resumePointFromLocker;
  /**
   * Volatile because the getters read it on pool threads outside the lock. It becomes true only
   * after a start response was fully processed, so a failed start leaves it false and a later
   * getter tries again.
   */
  private volatile boolean startPlayCalled = false;
  /**
   * Minimum gap between keep-alive calls. It starts at 60000 ms and after each successful
   * heartbeat becomes KeepAliveSeconds * 1000, e.g. 30 seconds gives 30000.
   */
  private int keepAliveInMillisec = 60 * 1000;
  /**
   * Wall-clock time in ms of the last heartbeat attempt. Starting at 0 makes the first heartbeat
   * always send, because the current time minus 0 far exceeds the interval.
   */
  private long currentKeepAliveSinceLastCall = 0;
  private LockerConfig lockerConfig;

  /**
   * Checks the credentials provider first, then the media path (null or empty string), then the
   * config, so with several bad arguments the first of these checks decides which exception is
   * thrown.
   */
  public StreamingLockerProvider(Uri mediaPathUri, LockerConfig lockerConfig, IDeluxeLockerCredentialsProvider lockerCredentialsProvider) throws InvalidMediaPathException {

    if (lockerCredentialsProvider == null) {
      throw new IllegalArgumentException("Locker Credentials Provider is not set.");
    }

    if (mediaPathUri == null || mediaPathUri.toString().equals(""))
      throw new InvalidMediaPathException();

    if (lockerConfig == null) {
      throw new IllegalArgumentException("Locker Configuration is not set.");
    }

    this.mediaPathUri = mediaPathUri;
    this.lockerCredentialsProvider = lockerCredentialsProvider;
    this.lockerConfig = lockerConfig;
  }

  /**
   * Turns the error codes that apply only to streaming into exceptions. A None code throws
   * nothing, so the caller goes on to parse the body as a normal response. Any other code not
   * matched here becomes UnknownLockerException, whose message carries the HTTP status, the code's
   * value and the service's description.
   */
  private static void processResponseForStreamingErrors(LockerError errorFromLocker) throws
          StreamingPlaybackLimitException, PlaybackRequiresLoginException, UnknownLockerException {
    switch (errorFromLocker.getErrorCode()) {
      case ConcurrentPlaybackLimitReached:
        throw new StreamingPlaybackLimitException();
      case PlaybackRequiresLogin:
        throw new PlaybackRequiresLoginException();
      case None:
        //No error reported. Nothing to throw.
        break;
      default:
        String httpCode = errorFromLocker.getHttpErrorCode();
        String errorMsg = errorFromLocker.getErrorMessage();
        String errorCode = errorFromLocker.getErrorCode().getValue();
        String errorMsgToReturn = "An unknown error with HTTP Status Code " + httpCode + " ErrorCode : " + errorCode + " and description '" + errorMsg + "' was received.";
        throw new UnknownLockerException(errorMsgToReturn);
    }
  }

  /**
   * Builds the start-play body: MediaId is the whole media URI string, Platform and OS are nested
   * objects with Type and Version from the device properties, and PlugIn and Delivery are fixed to
   * Native and stream. Any failure while building it is wrapped in UnknownLockerException.
   */
  private JSONObject createStartPlayRequestJson() throws UnknownLockerException {
    try {

      JSONObject platformJson = new JSONObject()
              .put("Type", lockerConfig.getDeviceProperties().getPlatFormType())
              .put("Version", lockerConfig.getDeviceProperties().getPlatformVersion());

      JSONObject osJson = new JSONObject()
              .put("Type", lockerConfig.getDeviceProperties().getOSType())
              .put("Version", lockerConfig.getDeviceProperties().getOSVersion());

      JSONObject requestDataJson = new JSONObject();
      requestDataJson.put("MediaId", mediaPathUri.toString())
              .put("Platform", platformJson)
              .put("OS", osJson)
              .put("PlugIn", "Native")
              .put("Delivery", "stream");

      return requestDataJson;

    } catch (Exception ioe) {
      ioe.printStackTrace();
      throw new UnknownLockerException("Error occurred while constructing a Request Body for the Start API Call. Please inspect the inner exception for details", ioe);
    }
  }

  private void processStartPlayResponse(int responseCode, JSONObject responseJsonObject) throws UnknownLockerException,
          DeviceNotAuthorizedException, UserDisabledException, InvalidAuthenticationException,
          AuthenticationFailureException, InvalidAPIKeyException, InvalidApplicationNameException,
          UnexpectedResponseException, InvalidMediaPathException, UserLockerNotFoundException, StreamingPlaybackLimitException, PlaybackRequiresLoginException, UnauthorizedToPlaybackContentException

  {

    // A non-200 status is mapped to an exception by first checking the errors shared with
    // downloads and then the streaming ones. If neither check throws, the body is still parsed
    // below as if it had succeeded.
    if (responseCode != 200) {

      try {

        //Handle erroneous response (non-200 status response)
        LockerError errorFromLocker = LockerErrorSerialization.DeSerialize(MimeType.JSON, responseJsonObject.toString());

        // Parse and Throw the common exceptions applicable to both streaming and downloads
        LockerUtils.processResponseForCommonErrors(errorFromLocker);

        //Parse and throw the exceptions that are applicable specifically to streaming
        processResponseForStreamingErrors(errorFromLocker);

      } catch (DeserializationException ioe) {
        throw new UnexpectedResponseException("Could not process response.", ioe);
      }
    }

    // Times only the parsing of the response, not the network call.
    Stopwatch s = new Stopwatch().start();
    try {
      //If the response contained an empty PlaybackUrl - throw invalid media PATH exception
      String playbackUrl = responseJsonObject.getString("PlaybackUrl");
      if (playbackUrl == null || "".equalsIgnoreCase(playbackUrl)) {
        throw new InvalidMediaPathException();
      }
    } catch (JSONException jsoe) {
      jsoe.printStackTrace();
      throw new UnexpectedResponseException(jsoe);
    }

    try {
      // SessionID and LicenseToken are required. Fields are assigned in order, so a missing later
      // key leaves the earlier fields set while startPlayCalled stays false.
      playbackSessionId = responseJsonObject.getString("SessionID");

      assetPath = Uri.parse(responseJsonObject.getString("PlaybackUrl"));

      // ResumePointSeconds is optional, unlike the other keys read here.
      if(responseJsonObject.has("ResumePointSeconds")){
       resumePointFromLocker = responseJsonObject.getInt("ResumePointSeconds");
      }
      else{
        //Resume point wasnt returned in the response. Lets give it a default.
        resumePointFromLocker =0;
      }

      challengeData = responseJsonObject.getString("LicenseToken");

      Log.v("StreamingLockerProvider", "assetPath:" + assetPath);
    } catch (JSONException jsoe) {
      jsoe.printStackTrace();
      throw new UnexpectedResponseException(jsoe);
    }
    finally {
      // Runs on both success and failure, so the parse time is logged either way.
      s.stop();
      Log.v("StreamingLockerProvider.Instrumentation","Time Taken to parse the StartPlay API response (ms)::" + s.elapsedTimeInMilliseconds());
    }
  }

  /**
   * Synchronized so that getters running at the same time on different pool threads cannot both
   * send a start request. Those that wait for the lock then see startPlayCalled true at the
   * re-check and return without a second request.
   */
  private synchronized void makeStartPlayCall() throws UnknownLockerException, UnexpectedResponseException, DeviceNotAuthorizedException,
          UserDisabledException, InvalidAuthenticationException, AuthenticationFailureException, InvalidAPIKeyException, InvalidApplicationNameException, UserLockerNotFoundException, InvalidMediaPathException, PlaybackRequiresLoginException, StreamingPlaybackLimitException, UnauthorizedToPlaybackContentException {

    if (!startPlayCalled) {

      Stopwatch s = new Stopwatch().start();

      try {

        Log.v("StreamingLockerProvider", "About to make makeStartPlayCall call with mediaPath = " + mediaPathUri.toString());

        JSONObject requestBody = createStartPlayRequestJson();

        // POSTs the JSON body to {base path}/users/{uid}/playcontrol with the locker headers. The
        // result pairs the HTTP status with the raw response text.
        Tuple<Integer, String> response = HttpUtils.sendAndReceiveDataSync(HttpUtils.HttpVerb.Post, buildApiPathToLockerApi().toString(), LockerUtils.getRequestHeaders(this.lockerConfig, this.lockerCredentialsProvider),
                requestBody.toString());

        assert response != null;
        int responseCode = response.getFirstElement();
        JSONObject rootJsonObject = parseJsonResponse(response.getSecondElement());

        assert rootJsonObject != null;

        processStartPlayResponse(responseCode, rootJsonObject);

        // Set only after processStartPlayResponse returned without throwing. Any exception skips
        // this line, so the next getter sends the request again.
        startPlayCalled = true;

        Log.v("StreamingLockerProvider", "Done making makeStartPlayCall call with mediaPath = " + mediaPathUri.toString());

      } catch (IOException ioe) {
        ioe.printStackTrace();

        throw new UnknownLockerException("Could not connect to Server. Please inspect inner Exception for details", ioe);

      }
      finally {
        s.stop();
        Log.v("StreamingLockerProvider.Instrumentation","Time taken for StartPlay API Call (end to end) (ms):" + s.elapsedTimeInMilliseconds());

      }
    }
  }

  /**
   * Uses the configured base path as already encoded, while appendPath encodes the user id. It
   * returns the Builder so makeUpdatePlayStateCall can append the session id.
   */
  private Uri.Builder buildApiPathToLockerApi() {

    //{base path}/users/{uid}/playcontrol
    return new Uri.Builder()
            .encodedPath(lockerConfig.getLockerApiBasePath())
            .appendPath("users")
            .appendPath(lockerCredentialsProvider.getUserID())
            .appendPath("playcontrol");
  }

  /**
   * An empty or malformed body fails in the JSONObject constructor and is rethrown as
   * UnexpectedResponseException.
   */
  private JSONObject parseJsonResponse(String responseAsString) throws UnexpectedResponseException {
    JSONObject rootJsonObject;
    try {
      rootJsonObject = new JSONObject(responseAsString);
      return rootJsonObject;
    } catch (JSONException jsoe) {
      jsoe.printStackTrace();
      throw new UnexpectedResponseException(jsoe);
    }
  }

  /**
   * Returns the cached playback URL once a start call has succeeded; otherwise the task runs the
   * start call first. Exceptions from that call reach the caller through Future.get.
   */
  public Future<Uri> getAssetUri() {

    return VideoCoreThreadPool.getThreadPoolExecutorService().submit(new Callable<Uri>() {

      @Override
      public Uri call() throws Exception {
        Uri returnValue;
        Stopwatch s = new Stopwatch().start();
        if (startPlayCalled) {

          Log.v("StreamingLockerProvider getAssetUri", "API was Previously called. So bypassing.");
          returnValue = assetPath;
        } else {
          Log.v("StreamingLockerProvider getAssetUri", "Making API call.");

          makeStartPlayCall();
          returnValue = assetPath;
        }

        s.stop();
        Log.v("StreamingLockerProvider.Instrumentation","time taken to getAssetUri (ms):" + s.elapsedTimeInMilliseconds());

        return returnValue;
      }
    });
  }

  /**
   * Waits on getAssetUri inside its own pool task and passes the URL to LockerUtils.getCCUri, so
   * it also triggers the start call when none has succeeded yet.
   */
  public Future<Uri> getClosedCaptionUri() {

    return VideoCoreThreadPool.getThreadPoolExecutorService().submit(new Callable<Uri>() {

      @Override
      public Uri call() throws Exception {
        Future<Uri> assetUriFT = getAssetUri();
        final Uri assetPath = assetUriFT.get();
        return LockerUtils.getCCUri(assetPath);
      }

    });
  }

  /**
   * Same flow as getAssetUri, but yields the LicenseToken captured from the start response.
   */
  public Future<String> getChallengeData() {
    return VideoCoreThreadPool.getThreadPoolExecutorService().submit(new Callable<String>() {

      @Override
      public String call() throws Exception {

        Stopwatch s = new Stopwatch().start();

        String retString;
        if (startPlayCalled) {

          Log.v("StreamingLockerProvider getChallengeData", "API was Previously called. So bypassing.");
          retString = challengeData;
        } else {
          Log.v("StreamingLockerProvider getChallengeData", "Making API Call.");

          makeStartPlayCall();
          retString = challengeData;
        }

        s.stop();

        Log.v("StreamingLockerProvider.Instrumentation","time taken to getChallengeData (ms):" + s.elapsedTimeInMilliseconds());
        return retString;
      }
    });
  }

  /**
   * Same flow as getAssetUri, but yields the resume point in seconds, which is 0 when the service
   * sent none.
   */
  public Future<Integer> getLockerResumePoint() {

    return VideoCoreThreadPool.getThreadPoolExecutorService().submit(new Callable<Integer>() {

      @Override
      public Integer call() throws Exception {
        Stopwatch s = new Stopwatch().start();
        Integer retVal;

        if (startPlayCalled) {

          Log.v("StreamingLockerProvider getLockerResumePoint", "API was Previously called. So bypassing.");
          retVal = resumePointFromLocker;
        } else {
          Log.v("StreamingLockerProvider getLockerResumePoint", "Making API Call.");

          makeStartPlayCall();
          retVal = resumePointFromLocker;
        }

        s.stop();
        Log.v("StreamingLockerProvider.Instrumentation","time taken to getLockerResumePoint (ms):" + s.elapsedTimeInMilliseconds());
        return retVal;
      }
    });
  }

  /**
   * Body of the play-control PUT: the media URI string, the action ("continue" or "stop" from the
   * callers here) and the current position in seconds.
   */
  private JSONObject createPlayControlRequest(int resumePointInSeconds, String action) throws UnknownLockerException {
    try {
      JSONObject requestDataJson = new JSONObject();
      requestDataJson.put("MediaId", mediaPathUri.toString())
              .put("Action", action)
              .put("ResumePointSeconds", resumePointInSeconds);
      return requestDataJson;

    } catch (Exception ioe) {
      ioe.printStackTrace();
      throw new UnknownLockerException("Error occured while constructing a Request Body for the Start API Call. Please inspect the inner exception for details", ioe);
    }
  }

  /**
   * Sends the PUT to the start URL with the session id appended. It does not make a start call
   * itself, so it depends on playbackSessionId having been set by one.
   */
  private Tuple<UpdatePlayStateActions, Integer> makeUpdatePlayStateCall(int resumePointInSeconds,
                                                                         String action) throws
          UnknownLockerException, UnexpectedResponseException, InvalidAPIKeyException,
          UserDisabledException, DeviceNotAuthorizedException,
          AuthenticationFailureException, UserLockerNotFoundException,
          InvalidAuthenticationException, InvalidApplicationNameException,
          InvalidMediaPathException, UnauthorizedToPlaybackContentException {

    Log.v("StreamingLockerProvider", "About to make UpdatePlayState call with mediaPath = " + mediaPathUri.toString());

    int responseCode;
    String responseString;
    Stopwatch s = new Stopwatch().start();
    // The URL is built before the try, so it is fixed before the request body is built.
    String urlToApi = buildApiPathToLockerApi().appendPath(playbackSessionId).toString();
    try {

      JSONObject request = createPlayControlRequest(resumePointInSeconds, action);

      Tuple<Integer, String> response;
      response = HttpUtils.sendAndReceiveDataSync(HttpUtils.HttpVerb.Put, urlToApi,
              LockerUtils.getRequestHeaders(this.lockerConfig, this.lockerCredentialsProvider), request.toString());


      // Only an IOException is turned into an exception here; the status and body are kept for the
      // check below.
      responseCode = response.getFirstElement();
      responseString = response.getSecondElement();

    } catch (IOException ioe) {
      ioe.printStackTrace();
      throw new UnknownLockerException("Could not connect to Server. Please inspect inner Exception for details", ioe);
    }

    JSONObject rootJsonObject;
    Tuple<UpdatePlayStateActions, Integer> retVal = null;

    //Only the continue action yields a keep alive value to process.
    if(action.equals("continue")) {
      // For any action other than continue, the status and body are ignored and null is returned,
      // so a failing stop is reported only when the connection itself fails.
      rootJsonObject = parseJsonResponse(responseString);
      retVal = processPlayControlResponse(responseCode, rootJsonObject);
    }

    s.stop();

    Log.v("StreamingLockerProvider", "Finished making UpdatePlayState call with Action: " + action + " mediaPath = " + mediaPathUri.toString() + ". Time taken (ms):" + s.elapsedTimeInMilliseconds());
    Log.v("StreamingLockerProvider.Instrumentation", "Time taken for UpdatePlayState API Call (end to end) (ms):" + s.elapsedTimeInMilliseconds());
    return retVal;
  }

  /**
   * On a non-200 status only the errors shared with downloads are mapped here; the
   * streaming-specific codes are not checked. KeepAliveSeconds is required, e.g. a body with
   * KeepAliveSeconds 45 yields (Continue, 45), with the interval in seconds.
   */
  private Tuple<UpdatePlayStateActions, Integer> processPlayControlResponse(int responseCode,
                                                                            JSONObject responseJsonObject) throws
          InvalidAPIKeyException, UserDisabledException,
          UnknownLockerException, DeviceNotAuthorizedException, UserLockerNotFoundException,
          AuthenticationFailureException, InvalidAuthenticationException,
          UnexpectedResponseException, InvalidApplicationNameException, InvalidMediaPathException, UnauthorizedToPlaybackContentException {

    if (responseCode != 200) {

      try {
        //Handle erroneous response (non-200 status response)
        LockerError errorFromLocker = LockerErrorSerialization.DeSerialize(MimeType.JSON, responseJsonObject.toString());

        // Parse and Throw the common exceptions applicable to both streaming and downloads
        LockerUtils.processResponseForCommonErrors(errorFromLocker);

      } catch (DeserializationException ioe) {
        throw new UnexpectedResponseException("Could not process response.", ioe);
      }
    }

    try {
      int keepAliveInSeconds = responseJsonObject.getInt("KeepAliveSeconds");
      return new Tuple<UpdatePlayStateActions, Integer>(UpdatePlayStateActions.Continue, keepAliveInSeconds);
    } catch (JSONException jsoe) {
      jsoe.printStackTrace();
      throw new UnexpectedResponseException(jsoe);
    }
  }

  /**
   * Sends a continue action with the given position. The Future's value pairs Continue with the
   * service's keep-alive interval in seconds.
   */
  public Future<Tuple<UpdatePlayStateActions, Integer>> updatePlayState(final int resumePointInSeconds) {

    return VideoCoreThreadPool.getThreadPoolExecutorService().submit(new Callable<Tuple<UpdatePlayStateActions, Integer>>() {

      @Override
      public Tuple<UpdatePlayStateActions, Integer> call() throws InvalidAPIKeyException,
              UserDisabledException, UnknownLockerException, DeviceNotAuthorizedException,
              AuthenticationFailureException, UserLockerNotFoundException, InvalidAuthenticationException, UnexpectedResponseException, InvalidApplicationNameException, InvalidMediaPathException, UnauthorizedToPlaybackContentException {
        return makeUpdatePlayStateCall(resumePointInSeconds, "continue");
      }
    });
  }

  /**
   * Sends a stop action and yields true whenever the request reaches the server, whatever status
   * comes back.
   */
  public Future<Boolean> stopPlay(final int resumePointInSeconds) {
    return VideoCoreThreadPool.getThreadPoolExecutorService().submit(new Callable<Boolean>() {

      @Override
      public Boolean call() throws InvalidAPIKeyException, UserDisabledException,
              UnknownLockerException, DeviceNotAuthorizedException, AuthenticationFailureException, UserLockerNotFoundException, InvalidAuthenticationException, UnexpectedResponseException, InvalidApplicationNameException, InvalidMediaPathException, UnauthorizedToPlaybackContentException {

        makeUpdatePlayStateCall(resumePointInSeconds, "stop");

        return true;
      }
    });
  }

  /**
   * Invokes the updatePlayState API to keep alive the current session once the
   * keep alive interval has elapsed since the last call.
   * @param pts current play time stamp of the video being played.
   * @return value not used
   */
  @Override
  public synchronized Boolean onHeartbeat(int pts) {

    // Example: with the default 60000 ms and a last call at time T, a beat at T+30000 is skipped
    // and one at T+60001 sends. A beat exactly 60000 ms later is skipped because the test is
    // strict.
    long currMillisec = System.currentTimeMillis();

    if(currMillisec - currentKeepAliveSinceLastCall > keepAliveInMillisec){

      Log.d("StreamingLockerProvider","Heartbeat will be called");

      try {
       // Blocks the heartbeat thread until the PUT finishes. Because this method is synchronized,
       // overlapping heartbeats wait rather than sending twice.
       Future<Tuple<UpdatePlayStateActions, Integer>> future = updatePlayState(pts);
        Tuple<UpdatePlayStateActions, Integer> result =future.get();
        keepAliveInMillisec = result.getSecondElement() * 1000;

      } catch (Exception e) {
        // Any failure is only logged, and the previous keep-alive interval stays in force.
        Log.e("StreamingLockerProvider",e.getMessage());
        e.printStackTrace();
      } finally {
        // Updated even when the call failed, so a failing keep-alive is retried one interval
        // later, not on the next beat.
        currentKeepAliveSinceLastCall = currMillisec;
      }
    }
    // The value is always true, whether or not a call was made or succeeded.
    return true;
  }
}
