/*
 * Resolves a download URL and an offline DRM license for one media path through a locker web API.
 * Each public method submits a task to the shared VideoCore thread pool and returns a Future.
 * makeGetDownloadUriCall posts a JSON body built from the device properties to the user's
 * downloadurl endpoint, maps error responses to exceptions, parses the primary and "wvm" alternate
 * downloads, and caches the chosen primary in primaryDownloadAssetProperties. License acquisition
 * builds a DrmAgent for an asset, returns early if a license already exists, and otherwise fetches
 * a LicenseToken from the downloadtoken endpoint, sets it as challenge data and requests an
 * offline license. acquireLicenseForDownload needs the download URL response first, for its
 * content ID; acquireLicenseForDownloadByAssetPath takes its content ID from the DrmAgent instead.
 */
package com.norradex.videocore.locker.Deluxe;

import android.content.Context;
import android.net.Uri;

import com.bn.nook.cloud.iface.Log;
import com.norradex.Http.MimeType;
import com.norradex.Tuple;
import com.norradex.videocore.drm.DrmAgent;
import com.norradex.videocore.drm.DrmAgentFactory;
import com.norradex.videocore.drm.DrmConfig;
import com.norradex.videocore.drm.DrmScheme;
import com.norradex.videocore.internal.HttpUtils;
import com.norradex.videocore.internal.Stopwatch;
import com.norradex.videocore.internal.VideoCoreThreadPool;
import com.norradex.videocore.locker.AssetProperties;
import com.norradex.videocore.locker.Exception.AuthenticationFailureException;
import com.norradex.videocore.locker.Exception.DeviceNotAuthorizedException;
import com.norradex.videocore.locker.Exception.DownloadPlaybackLimitException;
import com.norradex.videocore.locker.Exception.InvalidAPIKeyException;
import com.norradex.videocore.locker.Exception.InvalidApplicationNameException;
import com.norradex.videocore.locker.Exception.InvalidAuthenticationException;
import com.norradex.videocore.locker.Exception.InvalidMediaPathException;
import com.norradex.videocore.locker.Exception.UnauthorizedToPlaybackContentException;
import com.norradex.videocore.locker.Exception.UnexpectedResponseException;
import com.norradex.videocore.locker.Exception.UnknownLockerException;
import com.norradex.videocore.locker.Exception.UserDisabledException;
import com.norradex.videocore.locker.Exception.UserLockerNotFoundException;
import com.norradex.videocore.locker.LockerConfig;
import com.norradex.videocore.locker.Model.LockerError;
import com.norradex.videocore.locker.ResolutionProfile;
import com.norradex.videocore.locker.Serialization.DeserializationException;
import com.norradex.videocore.locker.Serialization.LockerErrorSerialization;
import com.norradex.videocore.locker.internal.LockerUtils;
import com.norradex.videocore.player.IDeluxeLockerCredentialsProvider;
import com.norradex.videocore.player.PlaybackIntention;

import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.Future;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

////////////////////////////////////////////////////////////////////////////////////////////////////

/**
 * Represents an instance for a locker that only supports Downloads
 */
public class DownloadLockerProvider 
{
    /**
     * Never null or empty once constructed; its string form is sent as "MediaId" in every request
     * body and is the key the cached download response belongs to.
     */
    private Uri                             mediaPathUri;
    private Context                         context;
    private LockerConfig                    lockerConfig;
    private DrmConfig                       drmConfig;
    private IDeluxeLockerCredentialsProvider lockerCredentialsProvider;
    /**
     * May be null. When it is set, pickClosestMatch chooses the asset, and that currently gives
     * the same primary as when it is null.
     */
    private ResolutionProfile               forPlaybackProfile;
    /**
     * Not validated by the constructor; it is passed unchanged to DrmAgentFactory for every agent
     * this class creates.
     */
    private DrmScheme                       drmScheme;
    /**
     * Cache of the last successful download URL result. It is read and written only inside the
     * synchronized makeGetDownloadUriCall, so every task on this instance shares one successful
     * network call.
     */
    private AssetProperties                 primaryDownloadAssetProperties;

    /**
     * Construct a Locker Provider
     * 
     * @param mediaPath Asset/media id
     * @param lockerConfig Locker Configuration
     * @param lockerCredentialsProvider CredentialsProvider
     * @param context Android Context
     * @param drmConfig Drm Configuration
     * @param forPlaybackProfile Resolution to playback
     * @throws InvalidMediaPathException
     */
    public DownloadLockerProvider(Uri mediaPath, LockerConfig lockerConfig,
                                  IDeluxeLockerCredentialsProvider lockerCredentialsProvider,
                                  Context context, DrmConfig drmConfig,
                                  DrmScheme drmScheme, ResolutionProfile forPlaybackProfile) throws InvalidMediaPathException {
        // An empty Uri string counts as a missing media path, so a Uri parsed from "" is rejected
        // here as well as null.
        if (mediaPath == null || mediaPath.toString().equals("")) {
            throw new InvalidMediaPathException();
        } else {
            this.mediaPathUri = mediaPath;
        }


        if (lockerConfig == null) {
            throw new IllegalArgumentException("Locker Configuration is invalid.");
        } else {
            this.lockerConfig = lockerConfig;
        }

        if (lockerCredentialsProvider == null) {
            throw new IllegalArgumentException("Locker Credentials Provider is Invalid.");
        } else {
            this.lockerCredentialsProvider = lockerCredentialsProvider;
        }

        if (context == null) {
            throw new IllegalArgumentException("Android context is required.");
        } else {
            this.context = context;
        }

        if (drmConfig == null) {
            throw new IllegalArgumentException("Drm Config is required.");
        } else {
            this.drmConfig = drmConfig;
        }

        // Unlike the other arguments, these two are stored without checks and may be null.
        this.forPlaybackProfile = forPlaybackProfile;
        this.drmScheme = drmScheme;
    }

    //<editor-fold desc="Helper Methods">
    private static void processResponseForDownloadErrors(LockerError lockerError) throws
            DownloadPlaybackLimitException, UnknownLockerException {
        // Runs after LockerUtils.processResponseForCommonErrors has had its chance to throw.
        // UnauthorizedOverMaxDownloads becomes DownloadPlaybackLimitException, None returns so the
        // caller goes on to parse the body, and any other code becomes UnknownLockerException with
        // a message such as "An unknown error with HTTP Status Code 403 ErrorCode : <code> and
        // description '<message>' was received."
        switch (lockerError.getErrorCode()) {
            case UnauthorizedOverMaxDownloads:
                throw new DownloadPlaybackLimitException();

            case None:
                return;

            default:
                String httpCode = lockerError.getHttpErrorCode();
                String errorMsg = lockerError.getErrorMessage();
                String errorCode = lockerError.getErrorCode().getValue();
                String errorMsgToReturn = "An unknown error with HTTP Status Code " + httpCode +
                        " ErrorCode : "+errorCode+" and description '" + errorMsg + "' was received.";
                throw new UnknownLockerException(errorMsgToReturn);
        }
    }

    /**
     * Make a Download Token call to Locker.
     *
     * @param cg Locker Configuration
     * @param credentialsProvider Credentials Provider
     * @return the License Token
     * @throws UnknownLockerException
     * @throws AuthenticationFailureException
     * @throws UnexpectedResponseException
     * @throws InvalidAPIKeyException
     * @throws UserDisabledException
     * @throws DeviceNotAuthorizedException
     * @throws UserLockerNotFoundException
     * @throws InvalidAuthenticationException
     * @throws InvalidMediaPathException
     * @throws InvalidApplicationNameException
     */
    private static String makeDownloadTokenCall(String contentID, LockerConfig cg, Uri mediaPath, IDeluxeLockerCredentialsProvider credentialsProvider) throws
            UnknownLockerException, AuthenticationFailureException, UnexpectedResponseException, InvalidAPIKeyException, UserDisabledException,
            DeviceNotAuthorizedException, UserLockerNotFoundException, InvalidAuthenticationException, InvalidMediaPathException,
            InvalidApplicationNameException, UnauthorizedToPlaybackContentException {
        // encodedPath keeps the configured base path as given, while each appendPath segment is
        // encoded and joined with "/". For base "/api", user "u1" and content "c9" the path is
        // "/api/users/u1/contentID/c9/downloadtoken".
        Uri.Builder apiPath = new Uri.Builder().encodedPath(cg.getLockerApiBasePath()).
                appendPath("users").appendPath(credentialsProvider.getUserID()).appendPath("contentID").appendPath(contentID).appendPath(
                        "downloadtoken");


        // Started before the try so the finally block logs the elapsed time for both successful
        // and failing calls.
        Stopwatch s = new Stopwatch().start();
        try {
            Log.d("DownloadLockerProvider", "About to make makeDownloadTokenCall call with mediaPath = "+mediaPath.toString());
            // The token request carries the same body as the download URL request, including
            // "Delivery": "download".
            JSONObject requestBody = createDownloadPlaybackUrlRequestJson(cg, mediaPath);
            assert requestBody != null;
            Tuple<Integer, String> response = HttpUtils.sendAndReceiveDataSync(HttpUtils.HttpVerb.Post, apiPath.toString(),
                    LockerUtils.getRequestHeaders(cg,credentialsProvider), requestBody.toString());


            assert response != null;
            // On a non-200 status the body is read as a LockerError and common errors are thrown
            // from it. A body that cannot be deserialised as a LockerError becomes
            // UnexpectedResponseException. Download-limit errors are not checked on this path.
            if (response.getFirstElement() != 200) {
                try {
                    LockerError lockerError = LockerErrorSerialization.DeSerialize(MimeType.JSON,
                            response.getSecondElement());
                    LockerUtils.processResponseForCommonErrors(lockerError);
                } catch (DeserializationException e) {
                    throw new UnexpectedResponseException("Could not process response.", e);
                }
            }

            JSONObject rootJsonObject = parseJsonResponse(response.getSecondElement());
            // A response without a "LicenseToken" string throws JSONException, which the catch
            // below turns into UnexpectedResponseException.
            String licenseToken = rootJsonObject.getString("LicenseToken");
            Log.d("DownloadLockerProvider", "Done making makeDownloadTokenCall call with mediaPath = "+mediaPath.toString());
            return licenseToken;
        } catch (IOException e) {
            e.printStackTrace();
            throw new UnknownLockerException("Could not connect to Server. Please inspect inner Exception for details", e);
        } catch (JSONException e) {
            e.printStackTrace();
            throw new UnexpectedResponseException(e);
        } finally {
            s.stop();
            Log.d("DownloadLockerProvider.Instrumentation", "Time taken for StartPlay API Call (end to end) (ms):" + s.elapsedTimeInMilliseconds());
        }
    }

    /**
     * The workhorse that gathers all the necessary STUFF to make a call to acquire a License.
     *
     * @param ctx Android Context
     * @param cg Locker Configuration
     * @param drmCfg Drm Configuration
     * @param credentialsProvider Credentials Provider
     * @return The DRM error, or null if the license exists or was acquired.
     * @throws InvalidAPIKeyException
     * @throws UserDisabledException
     * @throws DeviceNotAuthorizedException
     * @throws UnknownLockerException
     * @throws UserLockerNotFoundException
     * @throws AuthenticationFailureException
     * @throws InvalidAuthenticationException
     * @throws UnexpectedResponseException
     * @throws InvalidApplicationNameException
     * @throws InvalidMediaPathException
     * @throws UnauthorizedToPlaybackContentException
     */
    private static DrmAgent.ErrorEventType acquireLicenseHelper(String contentID, Uri assetUri, Uri mediaPath, Context ctx, LockerConfig cg, DrmConfig drmCfg,
                                                     DrmScheme drmnSc, IDeluxeLockerCredentialsProvider credentialsProvider) throws
            InvalidAPIKeyException, UserDisabledException, DeviceNotAuthorizedException, UnknownLockerException, UserLockerNotFoundException,
            AuthenticationFailureException, InvalidAuthenticationException, UnexpectedResponseException, InvalidApplicationNameException,
            InvalidMediaPathException, UnauthorizedToPlaybackContentException {

        // Static so that it can serve both the cached download response and an arbitrary asset
        // path. The caller supplies the content ID, the asset location and all configuration
        // explicitly.
        Log.d("DownloadLockerProvider", "------In acquireLicenseHelper  ----------");
        Log.d("DownloadLockerProvider", "ContentID: "+contentID+" assetUri : "+assetUri.toString()+" Media URI: "+mediaPath.toString());


        Stopwatch s = new Stopwatch();
        s.start();
        assert assetUri != null;
        assert contentID != null;
        assert mediaPath != null;
        assert ctx != null;
        assert cg != null;
        assert drmCfg != null;
        assert credentialsProvider != null;


        // A new agent is created for each call and is terminated on both return paths below.
        DrmAgent drmAgent = DrmAgentFactory.getDrmAgent(assetUri, ctx, drmCfg, drmnSc);
        Log.d("DownloadLockerProvider", "------In acquireLicenseHelper and about to check if license exists or not  ----------");
        // An existing license short-circuits the whole flow: no locker call is made, and the null
        // result is read by the callers as success.
        if (drmAgent.licenseExists()) {
            Log.d("DownloadLockerProvider", "License for Asset " + assetUri.toString() + " already exists");
            drmAgent.terminate();
            return null;
        }

        Log.d("DownloadLockerProvider", "------In acquireLicenseHelper and the License didn't exist   ----------");
        // The locker's LicenseToken is the challenge data the agent needs. It must be set before
        // acquireLicense, which requests an offline license.
        String challengeData = makeDownloadTokenCall(contentID, cg, mediaPath, credentialsProvider);
        drmAgent.setChallengeData(challengeData);
        Tuple<Uri, DrmAgent.ErrorEventType> toReturn = drmAgent.acquireLicense(PlaybackIntention.Offline);
        drmAgent.printLicenseInfoToLog(assetUri.toString());
        drmAgent.terminate();
        s.stop();
        Log.d("DownloadLockerProvider.Instrumentation", "Time Taken to Prepare for Acquiring the License (ms)." + s.elapsedTimeInMilliseconds());

        // Only the error part of the agent's result is returned; null means the license was
        // acquired, and the Uri part is not used.
        return toReturn.getSecondElement();
    }

    private DrmAgent.ErrorEventType acquireLicenseForDownloadHelper(AssetProperties prop) throws
            InvalidAPIKeyException, UserDisabledException, UnknownLockerException, DeviceNotAuthorizedException, AuthenticationFailureException,
            UserLockerNotFoundException, UnauthorizedToPlaybackContentException, InvalidAuthenticationException,
            UnexpectedResponseException, InvalidMediaPathException, InvalidApplicationNameException {
        // Combines the content ID and asset URI from the download response with this provider's
        // own media path and configuration.
        return acquireLicenseHelper(prop.getContentID(), prop.getAssetUri(), mediaPathUri, this.context, this.lockerConfig, this.drmConfig, this.drmScheme,
                this.lockerCredentialsProvider);
    }

    /**
     * Create a request body JSON to be used in the download url and download token locker api calls
     *
     * @param cg Locker Configuration that will be used to fill in the device platform and OS fields.
     * @param mediaPath Media ID
     * @return A JsonObject
     * @throws UnknownLockerException
     */
    private static JSONObject createDownloadPlaybackUrlRequestJson(LockerConfig cg, Uri mediaPath) throws
            UnknownLockerException {
        // For example, the body is {"MediaId": "<mediaPath>", "Platform": {"Type": ..., "Version":
        // ...}, "OS": {"Type": ..., "Version": ...}, "PlugIn": "Native", "Delivery": "download"}.
        // Any exception thrown while building it, not only JSONException, is wrapped in
        // UnknownLockerException.
        try {
            JSONObject platformJson = new JSONObject().put("Type", cg.getDeviceProperties().getPlatFormType()).
                    put("Version", cg.getDeviceProperties().getPlatformVersion());
            JSONObject osJson = new JSONObject().put("Type", cg.getDeviceProperties().getOSType()).put(
                    "Version", cg.getDeviceProperties().getOSVersion());
            JSONObject requestDataJson = new JSONObject();
            requestDataJson.put("MediaId", mediaPath.toString()).put("Platform", platformJson).put(
                    "OS", osJson).put("PlugIn", "Native").put("Delivery", "download");

            return requestDataJson;
        } catch (Exception e) {
            e.printStackTrace();
            throw new UnknownLockerException("Error occurred while constructing a Request Body for the GetDownloadURLAPI Call." +
                    " Please inspect the inner exception for details", e);
        }
    }

    /**
     * All five keys are required: a missing or mistyped one throws JSONException, which the caller
     * maps to UnexpectedResponseException for the primary and ignores for alternates.
     */
    private AssetProperties parseDownloadPlayResponse(JSONObject response) throws JSONException {
        AssetProperties ret = new AssetProperties();

        ret.setAssetUri(Uri.parse(response.getString("DownloadUrl")));
        ret.setFileSizeInBytes(response.getLong("FileSizeBytes"));
        ret.setPictureWidthPixels(response.getInt("WidthPixels"));
        ret.setPictureHeightPixels(response.getInt("HeightPixels"));
        ret.setContentID(response.getString("ContentID"));

        return ret;
    }

    /**
     * Returns the primary asset as the first element, never null, and the "wvm" alternates as the
     * second, which is null when there are none.
     */
    private Tuple<AssetProperties, AssetProperties[]> processDownloadPlayApiResponse(int httpResponseCode, JSONObject rootJsonObject) throws
            UnknownLockerException, InvalidAPIKeyException, UserDisabledException, DeviceNotAuthorizedException, UserLockerNotFoundException,
            AuthenticationFailureException, InvalidAuthenticationException, UnexpectedResponseException, InvalidApplicationNameException,
            InvalidMediaPathException, UnauthorizedToPlaybackContentException, DownloadPlaybackLimitException {
        Stopwatch s = new Stopwatch().start();

        // The body is already parsed here, so it is serialised back to a string for the
        // LockerError deserialiser. Common errors are checked first, then download-specific ones
        // such as the download limit.
        if (httpResponseCode != 200) {
            try {
                LockerError lockerError = LockerErrorSerialization.DeSerialize(MimeType.JSON,
                        rootJsonObject.toString());
                LockerUtils.processResponseForCommonErrors(lockerError);

                processResponseForDownloadErrors(lockerError);
            } catch (DeserializationException e) {
                throw new UnexpectedResponseException("Could not process response: ", e);
            }
        }

        // Step 1: Parse the Primary
        AssetProperties primary;
        try {
            // A missing or non-object "PrimaryDownloadUrl" makes getJSONObject throw
            // JSONException, so the caller receives UnexpectedResponseException. The primary is
            // the only part of the body the request cannot succeed without.
            JSONObject primaryDownloadData = rootJsonObject.getJSONObject("PrimaryDownloadUrl");
            if (primaryDownloadData == null) {
                throw new InvalidMediaPathException();
            }

            primary = parseDownloadPlayResponse(primaryDownloadData);

        } catch (JSONException e) {
            e.printStackTrace();
            throw new UnexpectedResponseException(e);
        }


        // Step 2: Parse the alternates for WVM only
        AssetProperties alternates[] = null;
        // Alternates are optional. A missing "AlternateDownloadUrls" array or any malformed entry
        // is caught below and leaves alternates null, which also drops entries already collected
        // before the bad one.
        try {
            JSONArray altArray = rootJsonObject.getJSONArray("AlternateDownloadUrls");
            List<AssetProperties> altList = new ArrayList<AssetProperties>();


            for (int i = 0; i < altArray.length(); i++) {
                JSONObject jo = altArray.getJSONObject(i);
                assert jo != null;
                // Only entries whose "ContainerType" equals "wvm", ignoring case, are kept.
                // Entries typed "wvm", "mp4" and "WVM" yield two alternates.
                if ("wvm".equalsIgnoreCase(jo.getString("ContainerType"))) {
                    altList.add(parseDownloadPlayResponse(jo));
                }
            }

            Log.d("DownloadLockerProvider", "One Primary Found");
            // An empty list leaves alternates null rather than an empty array.
            if (altList.size() > 0) {
                alternates = altList.toArray(new AssetProperties[altList.size()]);
                Log.d("DownloadLockerProvider", altList.size() + " alternatives found");
            }
        } catch (JSONException e) {
            // We're eating this exception because this is not critical to the path of asset retrieval
            e.printStackTrace();
        } finally {
            s.stop();
            Log.d("DownloadLockerProvider.Instrumentation", "Time Taken to parse the DownloadUrl API response (ms):" + s.elapsedTimeInMilliseconds());
        }


        return new Tuple<AssetProperties, AssetProperties[]>(primary, alternates);
    }

    /**
     * Ignores both forPlaybackProfile and the alternates and returns the primary.
     */
    private AssetProperties pickClosestMatch(Tuple<AssetProperties, AssetProperties[]> responseData) {
        //TODO: Implement better logic to pick the closest match for a given resolution
        return responseData.getFirstElement();
    }

    //</editor-fold>

    /**
     * Will hit the downloadurl API.
     * Upon success caches the primary asset properties for this media path.
     * @return AssetProperties.
     * @throws UnknownLockerException .
     * @throws UnexpectedResponseException .
     * @throws InvalidAPIKeyException .
     * @throws UserDisabledException .
     * @throws DeviceNotAuthorizedException .
     * @throws AuthenticationFailureException .
     * @throws UserLockerNotFoundException .
     * @throws InvalidAuthenticationException .
     * @throws InvalidMediaPathException .
     * @throws InvalidApplicationNameException .
     * @throws UnauthorizedToPlaybackContentException .
     * @throws DownloadPlaybackLimitException .
     */

    private synchronized AssetProperties makeGetDownloadUriCall() throws
            UnknownLockerException, UnexpectedResponseException, InvalidAPIKeyException, UserDisabledException,
            DeviceNotAuthorizedException, AuthenticationFailureException, UserLockerNotFoundException,
            InvalidAuthenticationException, InvalidMediaPathException, InvalidApplicationNameException,
            UnauthorizedToPlaybackContentException, DownloadPlaybackLimitException {

        // A cache hit returns without any network call. Because the method is synchronized, a
        // second task arriving during the first call waits, then finds the cached result.
        if (this.primaryDownloadAssetProperties != null) {
            return this.primaryDownloadAssetProperties;
        }

        Stopwatch s = new Stopwatch().start();
        try {
            Log.d("DownloadLockerProvider", "About to make makeGetDownloadUriCall call with mediaPath = "+mediaPathUri.toString());
            JSONObject requestBody = createDownloadPlaybackUrlRequestJson(lockerConfig, mediaPathUri);

            Tuple<Integer, String> response = HttpUtils.sendAndReceiveDataSync(HttpUtils.HttpVerb.Post,
                    buildApiPathToLockerApi().toString(),
                    LockerUtils.getRequestHeaders(lockerConfig, lockerCredentialsProvider), requestBody.toString());

            int responseCode = response.getFirstElement();
            // The body is parsed before the status is checked, so an error response whose body is
            // not JSON is reported as UnexpectedResponseException, not as a locker error.
            JSONObject rootJsonObject = parseJsonResponse(response.getSecondElement());

            Tuple<AssetProperties, AssetProperties[]> responseData = processDownloadPlayApiResponse(responseCode, rootJsonObject);

            AssetProperties primaryAssetProperties;
            // Both branches currently produce the primary from the response.
            if(forPlaybackProfile != null){ // TODO: Add logic here to select a profile. Right now we use the first only
                primaryAssetProperties = pickClosestMatch(responseData);
            } else {
                primaryAssetProperties = responseData.getFirstElement();
            }

            // The closed caption location is derived from the chosen asset's URI by LockerUtils
            // and is stored on the same cached object that getClosedCaptionUri reads.
            primaryAssetProperties.setClosedCaptionUri(LockerUtils.getCCUri(primaryAssetProperties.getAssetUri()));

            Log.v("DownloadLockerProvider", "Done making makeGetDownloadUriCall call with mediaPath = " + mediaPathUri.toString());

            // The cache is written only here, after parsing and selection have succeeded. Any
            // exception leaves it null, so the next call retries the request.
            this.primaryDownloadAssetProperties = primaryAssetProperties;
            return this.primaryDownloadAssetProperties;
        } catch (IOException e) {
            e.printStackTrace();
            // The cache was null on entry, since a hit returns above, so this keeps it empty after
            // a network failure.
            this.primaryDownloadAssetProperties = null;
            throw new UnknownLockerException("Could not connect to Server. Please inspect inner Exception for details", e);
        } finally {
            s.stop();
            Log.v("DownloadLockerProvider.Instrumentation", "Time taken for StartPlay API Call (end to end) (ms):" + s.elapsedTimeInMilliseconds());
        }
    }

    //<editor-fold desc="DRY Anti Refactors">
    private Uri.Builder buildApiPathToLockerApi() {
        // Read again on every call, so a change in the credentials provider's user ID is
        // reflected. For base "/api" and user "u1" the path is "/api/users/u1/downloadurl".
        return new Uri.Builder().encodedPath(lockerConfig.getLockerApiBasePath()).
                appendPath("users").appendPath(lockerCredentialsProvider.getUserID()).appendPath("downloadurl");
    }

    //</editor-fold>

    private static JSONObject parseJsonResponse(String response) throws
            UnexpectedResponseException {
        try {
            // A body that is not a JSON object, such as an HTML error page, throws JSONException
            // and becomes UnexpectedResponseException.
            JSONObject rootJsonObject = new JSONObject(response);
            return rootJsonObject;
        } catch (JSONException e1) {
            e1.printStackTrace();
            throw new UnexpectedResponseException(e1);
        }
    }

    //<editor-fold desc="AsyncPublicMethods">

    public Future<Uri> getAssetUri() {
        // Exceptions thrown by the task are not thrown here; they surface as ExecutionException
        // when the caller calls get() on the Future.
        return VideoCoreThreadPool.getThreadPoolExecutorService().submit(new Callable<Uri>() {
            @Override
            public Uri call() throws InvalidAPIKeyException, UserDisabledException, UnknownLockerException, DeviceNotAuthorizedException,
                    AuthenticationFailureException, UserLockerNotFoundException, InvalidAuthenticationException,
                    UnexpectedResponseException, InvalidMediaPathException, InvalidApplicationNameException,
                    UnauthorizedToPlaybackContentException, DownloadPlaybackLimitException {
                Log.d("DownloadLockerProvider", "---Begin getAssetUri ----");
                return makeGetDownloadUriCall().getAssetUri();
            }
        });
    }

    /**
     * Unlike getAssetUri, every exception from the download URL call is logged and swallowed, so
     * this Future completes with null instead of failing. It still runs the download URL call if
     * no result is cached.
     */
    public Future<Uri> getClosedCaptionUri() {
        return VideoCoreThreadPool.getThreadPoolExecutorService().submit(new Callable<Uri>() {
            @Override
            public Uri call() throws InvalidAPIKeyException, UserDisabledException, UnknownLockerException, DeviceNotAuthorizedException,
                    AuthenticationFailureException, UserLockerNotFoundException, InvalidAuthenticationException,
                    UnexpectedResponseException, InvalidMediaPathException, InvalidApplicationNameException,
                    UnauthorizedToPlaybackContentException{
                Log.d("DownloadLockerProvider", "---Begin getClosedCaptionUri ----");
                Uri closedCaptionUri;
                try{
                    closedCaptionUri = makeGetDownloadUriCall().getClosedCaptionUri();
                }
                catch(Exception e){
                    Log.e("DownloadLockerProvider", "Got an Exception while getting Closed Caption URL: "+e.getMessage());
                    e.printStackTrace();
                    closedCaptionUri = null;
                }
                return closedCaptionUri;
            }
        });
    }

    /**
     * The download URL call must come first because its content ID and asset URI drive the license
     * request. The Future yields true when the license already existed or was acquired, false when
     * the DRM agent reported an error, and fails when a locker exception is thrown.
     */
    public Future<Boolean> acquireLicenseForDownload(){
        return VideoCoreThreadPool.getThreadPoolExecutorService().submit(new Callable<Boolean>() {
            @Override
            public Boolean call() throws InvalidAPIKeyException, UserDisabledException, DeviceNotAuthorizedException, UnknownLockerException,
                    UserLockerNotFoundException, AuthenticationFailureException, InvalidAuthenticationException,
                    UnexpectedResponseException, InvalidApplicationNameException, InvalidMediaPathException,
                    UnauthorizedToPlaybackContentException, DownloadPlaybackLimitException {
                Log.d("DownloadLockerProvider", "------In acquireLicenseForDownload  ----------");

                AssetProperties currentAssetProp;
                DrmAgent.ErrorEventType error;
                currentAssetProp = makeGetDownloadUriCall();
                error = acquireLicenseForDownloadHelper(currentAssetProp);
                if(error != null)
                {
                    Log.d("DownloadLockerProvider", "Error Received from DRM Agent "+error.defaultMessage());
                }
                Log.d("DownloadLockerProvider", "------DONE acquireLicenseForDownload  ----------");
                return (error == null);
            }
        });
    }

    /**
     * Works from a caller-supplied asset location instead of the download URL response, so it
     * neither needs nor fills the cache. For that reason DownloadPlaybackLimitException cannot
     * arise here.
     */
    public Future<Boolean> acquireLicenseForDownloadByAssetPath(final URL assetPath) {

        return VideoCoreThreadPool.getThreadPoolExecutorService().submit(new Callable<Boolean>() {
            @Override
            public Boolean call() throws InvalidAPIKeyException, UserDisabledException, UnknownLockerException, DeviceNotAuthorizedException,
                    AuthenticationFailureException, UserLockerNotFoundException, InvalidAuthenticationException, UnauthorizedToPlaybackContentException,
                    UnexpectedResponseException, InvalidMediaPathException, InvalidApplicationNameException {
                Log.d("DownloadLockerProvider", "------In acquireLicenseForDownloadByAssetPath  ----------");
                // The URL is converted through its string form so the DRM factory can take an
                // Android Uri.
                Uri assetUri = Uri.parse(assetPath.toString());

                // This agent is used only to read the asset ID from the asset path;
                // acquireLicenseHelper creates and terminates its own agent for the same asset.
                DrmAgent drmAgent = DrmAgentFactory.getDrmAgent(assetUri, context, drmConfig, drmScheme);
                String assetId = drmAgent.getAssetId(assetPath.toString());
                DrmAgent.ErrorEventType error = acquireLicenseHelper(assetId, assetUri, mediaPathUri, context, lockerConfig, drmConfig, drmScheme,
                        lockerCredentialsProvider);
                // Terminated only after the helper returns, so both agents for this asset exist at
                // the same time during license acquisition.
                drmAgent.terminate();
                if(error != null)
                {
                    Log.d("DownloadLockerProvider", "Error Received from DRM Agent "+error.defaultMessage());
                }
                Log.d("DownloadLockerProvider", "------DONE acquireLicenseForDownloadByContentID  ----------");
                return error==null;
            }
        });
    }
    //</editor-fold>
}
