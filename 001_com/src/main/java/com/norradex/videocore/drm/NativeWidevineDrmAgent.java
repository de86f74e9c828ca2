/*
 * Fetches and checks Widevine licenses for one asset URI through Android's DrmManagerClient,
 * turning its asynchronous callbacks into a blocking call. acquireLicense runs requestLicenseSync.
 * That first asks licenseExists, which calls getConstraints; getConstraints calls
 * callAcquireDrmInfo and then reads the framework's constraints. If no usable license is found,
 * requestLicense builds a DrmInfoRequest with getDrmInfoRequest and calls acquireRights. The
 * caller then blocks on a latch until the event or error listener counts it down, and reads
 * lastError as the outcome. terminate releases the client, after which acquireLicense and
 * licenseExists throw IllegalStateException.
 */
package com.norradex.videocore.drm;

import android.content.ContentValues;
import android.content.Context;
import android.drm.DrmErrorEvent;
import android.drm.DrmEvent;
import android.drm.DrmInfo;
import android.drm.DrmInfoEvent;
import android.drm.DrmInfoRequest;
import android.drm.DrmManagerClient;
import android.net.Uri;

import com.bn.nook.cloud.iface.Log;
import com.norradex.Tuple;
import com.norradex.videocore.internal.Ops;
import com.norradex.videocore.player.PlaybackIntention;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Iterator;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

final class NativeWidevineDrmAgent implements DrmAgent {

    /**
     * Supplies the license server URI, portal key and device ID for every DrmInfoRequest; the
     * constructor rejects a null or empty server URI.
     */
    private final DrmConfig drmConfig;
    /**
     * Set to null by terminate, and isTerminated checks only that.
     */
    private DrmManagerClient drmClient;
    private IDrmInfoEvent infoEventListener;
    private IDrmErrorEvent errorEventListener;
    /**
     * Exists only while requestLicenseSync waits (count 1). The DRM_INFO_PROCESSED event or any
     * error callback releases it, and the finally block clears it again.
     */
    private CountDownLatch latch;
    /**
     * Written only by onErrorInner and read by requestLicenseSync as the request's outcome; it
     * stays null until an error callback has run on this instance.
     */
    private ErrorEventType lastError;
    private final Uri assetPath;
    /**
     * Optional; when non-null it is sent under WVCAUserDataKey with each rights or info request.
     */
    private String challengeData;

    /**
     * Listeners are optional, so events are dropped silently until setOnInfoListener has been
     * called.
     */
    private void safePostInfoEvent(InfoEventEvent eventType, String detailedMessage) {
        if (infoEventListener != null) {
            infoEventListener.OnDrmInfoEvent(eventType, detailedMessage);
        }
    }

    private void safePostErrorEvent(ErrorEventType eventType, String detailedMessage) {
        if (errorEventListener != null) {
            errorEventListener.OnDrmErrorEvent(eventType, detailedMessage);
        }
    }

    /**
     * Builds the rights-acquisition request used both for acquireRights and acquireDrmInfo; the
     * intention argument is not read, and callers pass PlaybackIntention.Both.
     */
    private DrmInfoRequest getDrmInfoRequest(String assetPath, PlaybackIntention intention) {
        final DrmInfoRequest rightsAcquisitionInfo = new DrmInfoRequest(DrmInfoRequest.TYPE_RIGHTS_ACQUISITION_INFO, "video/wvm");
        rightsAcquisitionInfo.put("WVDRMServerKey", drmConfig.getLicenseServerUri().toString());
        rightsAcquisitionInfo.put("WVPortalKey", drmConfig.getWidevinePortalKey());
        rightsAcquisitionInfo.put("WVDeviceIDKey", drmConfig.getDeviceID());
        rightsAcquisitionInfo.put("WVAssetURIKey", assetPath);
        if (challengeData != null) {
            rightsAcquisitionInfo.put("WVCAUserDataKey", challengeData);

        }

        rightsAcquisitionInfo.put("WVLicenseTypeKey", "3");
        return rightsAcquisitionInfo;
    }

    /**
     * Checks run in order: context, then config, then license server URI, then asset path, so the
     * first missing argument decides the exception message.
     */
    NativeWidevineDrmAgent(Uri assetPath, Context ctx, DrmConfig drmConfig) {
        if (ctx == null) {
            throw new IllegalArgumentException("Context must be available.");
        }
        // The client is created before the config checks, so a later IllegalArgumentException
        // still leaves a DrmManagerClient constructed.
        drmClient = new DrmManagerClient(ctx);
        if (drmConfig == null) {
            throw new IllegalArgumentException("Drm Configuration must be available.");
        }
        this.drmConfig = drmConfig;
        if (drmConfig.getLicenseServerUri() == null
            || drmConfig.getLicenseServerUri().toString().equals("")) {
            throw new IllegalArgumentException(
                    "Drm License Server Uri must be specified.");
        }
        if (assetPath == null || "".equals(assetPath)) {
            throw new IllegalArgumentException("No Asset Path specified.");
        }
        this.assetPath = assetPath;
        // All three framework listeners are attached here, before any request can be made, so no
        // callback for this client is missed.
        attachDrmInfoListener();
        attachDrmEventListener();
        attachDrmErrorListener();
    }

    private void attachDrmErrorListener() {
        drmClient.setOnErrorListener(new DrmManagerClient.OnErrorListener() {
            @Override
            public void onError(DrmManagerClient client, DrmErrorEvent event) {
                onErrorInner(client, event);
            }
        });
    }

    private void attachDrmEventListener() {
        drmClient.setOnEventListener(new DrmManagerClient.OnEventListener() {

            @Override
            public void onEvent(DrmManagerClient client, DrmEvent event) {
                String message = "";
                // Of the framework events, only DRM_INFO_PROCESSED releases a waiting
                // requestLicenseSync and reports LicenseAcquisitionFinished; other types only get
                // logged, and unknown ones log an empty message.
                switch (event.getType()) {
                    case DrmEvent.TYPE_ALL_RIGHTS_REMOVED:
                        message = "Removed All Rights";
                        break;
                    case DrmEvent.TYPE_DRM_INFO_PROCESSED:
                        message = "DRM Info Processed";
                        // The latch is null when no synchronous request is waiting, so events
                        // outside requestLicenseSync just report without counting down.
                        if (latch != null) {
                            latch.countDown();
                        }
                        safePostInfoEvent( InfoEventEvent.LicenseAcquisitionFinished,
                                InfoEventEvent.LicenseAcquisitionFinished.defaultMessage());
                        break;
                }
                Log.d("NativeWidevineDrmAgentEvent - ", message);
            }
        });
    }

    private void attachDrmInfoListener() {
        drmClient.setOnInfoListener(new DrmManagerClient.OnInfoListener() {
            @Override
            public void onInfo(DrmManagerClient client, DrmInfoEvent event) {
                String message;
                // Every info type, including unknown ones, goes to the listener as
                // InfoEventEvent.General with a readable message; none of them touch the latch.
                switch (event.getType()) {
                    case DrmInfoEvent.TYPE_ALREADY_REGISTERED_BY_ANOTHER_ACCOUNT:
                        message = "The registration has already been done by another account ID";
                        safePostInfoEvent(InfoEventEvent.General, message);
                        break;
                    case DrmInfoEvent.TYPE_REMOVE_RIGHTS:
                        message = "The rights need to be removed completely";
                        safePostInfoEvent(InfoEventEvent.General, message);
                        break;
                    case DrmInfoEvent.TYPE_RIGHTS_INSTALLED:
                        message = "The rights have been successfully downloaded and installed";
                        safePostInfoEvent(InfoEventEvent.General, message);
                        break;
                    case DrmInfoEvent.TYPE_WAIT_FOR_RIGHTS:
                        message = "The rights object is being delivered to the device";
                        safePostInfoEvent(InfoEventEvent.General, message);
                        break;
                    case DrmInfoEvent.TYPE_ACCOUNT_ALREADY_REGISTERED:
                        message = "The registration has already been done for the given account";
                        safePostInfoEvent(InfoEventEvent.General, message);
                        break;
                    case DrmEvent.TYPE_ALL_RIGHTS_REMOVED:
                        message = "Removed All Rights";
                        safePostInfoEvent(InfoEventEvent.General, message);
                        break;
                    case DrmEvent.TYPE_DRM_INFO_PROCESSED:
                        message = "DRM Info Processed";
                        safePostInfoEvent(InfoEventEvent.General, message);
                        break;
                    default:
                        message = "Unknown Type " + event.getType()
                                  + " received";
                        safePostInfoEvent(InfoEventEvent.General, message);
                        break;
                }
                Log.d("NativeWidevineDrmAgent.Info Event", message);
            }
        });
    }

    private void checkForTerminatedStatus() {
        if (isTerminated()) {
            throw new IllegalStateException("This instance has been terminated");
        }
    }

    /**
     * Returns true once terminate has released the client.
     */
    public Boolean isTerminated() {
        return drmClient == null;
    }

    @Override
    public void terminate() {
        drmClient.setOnErrorListener(null);
        drmClient.setOnInfoListener(null);
        drmClient.setOnEventListener(null);
        drmClient.release();
        drmClient = null;

        String tag = "NativeWidevineDrmAgent";
        String message = "Terminated Native Widevine DRM Agent";
        Log.d(tag, message);
    }

    @Override
    public Tuple<Uri, ErrorEventType> acquireLicense(
            PlaybackIntention intention) {
        checkForTerminatedStatus();
        try {
            ErrorEventType error = requestLicenseSync(
                    assetPath.toString(),
                    intention);
            return new Tuple<>(assetPath, error);
        }
        catch (Exception e) {
            Log.e("NativeWidevineDrmAgent", "Error Acquiring License", e);
            return null;
        }
    }


    /**
     * Maps a framework error to an ErrorEventType, stores it in lastError, notifies the error
     * listener and releases a waiting request.
     */
    private void onErrorInner(DrmManagerClient client, DrmErrorEvent event) {
        String message = "";
        switch (event.getType()) {
            case DrmErrorEvent.TYPE_NO_INTERNET_CONNECTION:
                message = "Error Event - " + ErrorEventType.NoNetworkConnection.defaultMessage();
                lastError = ErrorEventType.NoNetworkConnection;
                break;
            case DrmErrorEvent.TYPE_NOT_SUPPORTED:
                message = "Error Event - " + ErrorEventType.AssetTypeNotRecognized.defaultMessage();
                lastError = ErrorEventType.AssetTypeNotRecognized;
                break;
            case DrmErrorEvent.TYPE_OUT_OF_MEMORY:
                message = "Error Event - Memory allocation failed";
                lastError = ErrorEventType.SystemError;
                break;
            case DrmErrorEvent.TYPE_RIGHTS_NOT_INSTALLED:
                message = "Error Event - Something went wrong installing the rights";
                lastError = ErrorEventType.LicenseAcquisitionFailed;
                break;
            case DrmErrorEvent.TYPE_RIGHTS_RENEWAL_NOT_ALLOWED:
                message = "Error Event - The server rejected the renewal of rights";
                lastError = ErrorEventType.LicenseRenewalRejected;
                break;
            // For this type and REMOVE_ALL_RIGHTS_FAILED, lastError is left as it was, so the
            // listener receives the previous error type.
            case DrmEvent.TYPE_ALL_RIGHTS_REMOVED:
                message = "Error Event - Remove All Rights failed";
                break;
            case DrmErrorEvent.TYPE_PROCESS_DRM_INFO_FAILED:
                message = "Error Event - Failed to process DrmInfo";
                lastError = ErrorEventType.LicenseAcquisitionFailed;
                break;
            case DrmErrorEvent.TYPE_ACQUIRE_DRM_INFO_FAILED:
                message = "Error Event - Failed to acquire DrmInfo";
                lastError = ErrorEventType.LicenseAcquisitionFailed;
                break;
            case DrmErrorEvent.TYPE_REMOVE_ALL_RIGHTS_FAILED:
                Log.e("NativeWidevineDrmAgent",
                      "Error Event - Failed to remove all the rights objects associated with all DRM schemes");
                break;
            default:
                // Unrecognized error types use the framework's message when it is not empty,
                // otherwise an empty string, and are recorded as SystemError.
                message = !"".equals(event.getMessage()) ?
                        event.getMessage() :
                        message;
                lastError = ErrorEventType.SystemError;
                break;
        }
        safePostErrorEvent(lastError, message);
        // Counting down on every error lets requestLicenseSync stop waiting at once instead of
        // running into its 30-second timeout.
        if (latch != null) {
            latch.countDown();
        }

        Log.e("NativeWidevineDrmAgent", message);
    }

    private static String getCleanedUpAssetPath(String _filePath) {
        String cleanedUpAssetPath = _filePath;
        if (_filePath.toLowerCase().trim().startsWith("file")) {
            Uri _clUri = Uri.parse(cleanedUpAssetPath);
            if (_clUri.getScheme().equalsIgnoreCase("file")) {
                cleanedUpAssetPath = _clUri.getSchemeSpecificPart();
            }
        }
        return cleanedUpAssetPath;
    }

    @Override
    public Boolean licenseExists() {
        Log.d("NativeWidevineDrmAgent",
              "------ Going to Check for License Status ------------");
        checkForTerminatedStatus();
        ContentValues val = getConstraints();
        if (val == null) {
            Log.d("NativeWidevineDrmAgent", "Could Not Find License.");
            return false;
        }
        Integer licExpireTime = val
                .getAsInteger("license_expiry_time");
        if (licExpireTime == null) {
            Log.d("NativeWidevineDrmAgent", "Could Not Find License.");
            return false;
        }
        // An expiry time of 0 counts as no license, and the stored rights for the asset are
        // removed before returning false.
        if (licExpireTime == 0) {
            Log.d(
                    "NativeWidevineDrmAgent",
                    "Found a License with LICENSE_EXPIRY_TIME : 0. Interpreting it as License doesn't exit. Going to remove Rights");
            removeRights(assetPath.toString());
            Log.d(
                    "NativeWidevineDrmAgent",
                    "License removed for asset path = "
                    + assetPath.toString());
            return false;
        }
        Log.d(
                "NativeWidevineDrmAgent",
                "Found a License with valid (Non-Zero) LICENSE_EXPIRY_TIME : "
                + licExpireTime.toString());
        return true;
    }

    /**
     * Returns null at once when a valid license exists; otherwise starts acquisition and waits for
     * a callback.
     */
    private ErrorEventType requestLicenseSync(String assetPath,
            PlaybackIntention intention) throws InterruptedException, DrmLicenseRequestInitializationException {
        ErrorEventType type = null;
        if (licenseExists()) {
            return type;
        }
        try {
            // Created before the request so a callback arriving during acquireRights still finds a
            // latch to count down.
            latch = new CountDownLatch(1);
            Log.v("NativeWidevineDrmAgent.requestLicenseSync",
                  "Executing Request License");
            // A non-zero status from acquireRights makes requestLicense throw, so waiting happens
            // only after a successful request. requestLicense checks licenseExists again, so the
            // constraint lookup runs twice. If that second check finds a license, it still returns
            // 0 and this method still waits.
            if (requestLicense(assetPath, intention) == 0) {
                // The return value of await is ignored: after 30 seconds without a callback the
                // method continues and reports whatever lastError holds.
                latch.await(30, TimeUnit.SECONDS);
                Log.v("NativeWidevineDrmAgent.requestLicenseSync",
                      "Latch Acquired. Operation should have finished.");
                printLicenseInfoToLog(assetPath);

            }
            type = lastError;
        } finally {
            // Cleared in finally so callbacks arriving after a timeout or exception find no latch
            // and skip the countdown.
            latch = null;
            Log.v("NativeWidevineDrmAgent", "Latch Destroyed");
        }
        return type;
    }

    /**
     * Starts an asynchronous rights request and returns the framework status; the outcome arrives
     * later through the listeners.
     */
    private int requestLicense(String assetPath, PlaybackIntention intention) throws DrmLicenseRequestInitializationException {
        int result = 0;
        // Rejects a null or empty path before any framework call.
        if (assetPath == null || assetPath.isEmpty()) {
            throw new IllegalArgumentException("Asset Path is Invalid");
        }
        if (licenseExists()) {
            Log.d(
                    "NativeWidevineDrmAgent",
                    "Valid License Found for assetPath "
                    + assetPath);
        } else {
            Log.d("NativeWidevineDrmAgent",
                  "About to Acquire License... for" + assetPath);

            final DrmInfoRequest rightsAcquisitionInfo = getDrmInfoRequest(
                    assetPath,
                    PlaybackIntention.Both);

            // Local files are handed to the DRM framework as an open file descriptor
            if (assetPath.toLowerCase().trim().startsWith("file://")) {
                try {
                    String file_scheme = "file://";
                    String RelativePath = assetPath.substring(file_scheme.length() + 1);
                    FileInputStream fis = new FileInputStream(RelativePath);
                    // The descriptor's string form is sent under FileDescriptorKey, and the stream
                    // stays open until acquireRights returns.
                    rightsAcquisitionInfo.put("FileDescriptorKey", fis.getFD().toString());
                    result = drmClient.acquireRights(rightsAcquisitionInfo);
                    fis.close();

                } catch (FileNotFoundException e) {
                    Log.e("NativeWidevineDrmAgent",
                          "FileNotFoundException :: Unable to acquire rights for " +
                                  assetPath +
                                  ": File I/O error'\n" +
                                  e);

                } catch (NullPointerException e) {
                    Log.e("NativeWidevineDrmAgent",
                          "NullPointerException :: Unable to acquire rights for " +
                                  assetPath + ": File I/O error'\n" +
                                  e);

                } catch (IOException e) {
                    Log.e("NativeWidevineDrmAgent",
                          "IOException :: Unable to acquire rights for " +
                                  assetPath + ": File I/O error'\n" +
                                  e);
                }
            } else {
                result = drmClient.acquireRights(rightsAcquisitionInfo);
            }
            // Any non-zero status from acquireRights becomes
            // DrmLicenseRequestInitializationException, which acquireLicense turns into a null
            // result.
            if (result != 0) {
                throw new DrmLicenseRequestInitializationException("Failed to acquire rights for " + assetPath + ". Unknown Error");
            }
            Log.d("NativeWidevineDrmAgent",
                  "License acquisition has been requested " + assetPath);
        }
        return result;
    }

    /**
     * Requests DRM info for the asset and logs each returned key; returns null when the framework
     * returns none or a file error occurs.
     */
    private DrmInfo callAcquireDrmInfo(String _assetPath) {
        String cleanedUpAssetPath = getCleanedUpAssetPath(_assetPath);
        DrmInfo cval = null;
        // The request uses the cleaned-up path, while the file check and descriptor path below use
        // the raw argument.
        DrmInfoRequest req = getDrmInfoRequest(cleanedUpAssetPath, PlaybackIntention.Both);

        // Local files go through an open file descriptor, as in requestLicense; the path is
        // derived the same way.
        if (_assetPath.toLowerCase().trim().startsWith("file://")) {
            try {
                String file_scheme = "file://";
                String RelativePath = _assetPath.substring(file_scheme.length() + 1);
                FileInputStream fis = new FileInputStream(RelativePath);
                req.put("FileDescriptorKey", fis.getFD().toString());
                cval = drmClient.acquireDrmInfo(req);
                fis.close();

            } catch (FileNotFoundException e) {
                Log.e("NativeWidevineDrmAgent",
                      "FileNotFoundException :: Unable to acquire rights for " +
                              _assetPath +
                              ": File I/O error'\n" +
                              e);

            } catch (NullPointerException e) {
                Log.e("NativeWidevineDrmAgent",
                      "NullPointerException :: Unable to acquire rights for " +
                              _assetPath + ": File I/O error'\n" +
                              e);

            } catch (IOException e) {
                Log.e("NativeWidevineDrmAgent",
                      "IOException :: Unable to acquire rights for " +
                              _assetPath + ": File I/O error'\n" +
                              e);
            }
        } else {
            cval = drmClient.acquireDrmInfo(req);
        }

        // Logging walks every key the framework returned, and only portal key values are hidden.
        if (cval != null) {
            Iterator<String> it = cval.keyIterator();
            Log.d("NativeWidevineDrmAgent",
                  "--------- BEGIN DRM INFO ---------------");
            while (it.hasNext()) {
                String key = it.next();
                // The portal key is masked in the log
                if (Ops.isInList(
                        key,
                        "WVPortalKey")) {
                    Log.d("NativeWidevineDrmAgent", key + ": (****)");
                } else {
                    Log.d("NativeWidevineDrmAgent", key + ":"
                                                    + cval.get(key).toString());
                }
            }

            Log.d("NativeWidevineDrmAgent",
                  "--------- END DRM INFO ---------------");
        }
        return cval;
    }

    /**
     * Fetches DRM info first and then reads the stored constraints under the cleaned-up path; the
     * result may be null, and callers treat that as no license.
     */
    private ContentValues getConstraints() {
        Log.d("NativeWidevineDrmAgent",
              "-------------In Get Constraints -----------");
        String cleanedUpAssetPath = getCleanedUpAssetPath(assetPath.toString());
        ContentValues value = null;

        // The returned DrmInfo is not used here; the call only makes the framework process the
        // asset before constraints are read.
        callAcquireDrmInfo(assetPath.toString());
        value = drmClient.getConstraints(
                cleanedUpAssetPath,
                1);
        String tag = "NativeWidevineDrmAgent WVLicenseInfo";

        Log.d(tag, "Asset Path : " + cleanedUpAssetPath);
        // Only logs the Widevine fields of interest; the returned ContentValues holds whatever the
        // framework supplied.
        if (value != null) {
            Log.d(tag,
                  "WVLastErrorKey: "
                          + value.getAsString(
                                  "WVLastErrorKey"));
            Log.d(tag,
                  "WVLicensedResolutionKey: "
                          + value.getAsInteger(
                                  "WVLicensedResolutionKey"));
            Log.d(tag,
                  "license_start_time: "
                          + value.getAsString(
                                  "license_start_time"));
            Log.d(tag,
                  "license_available_time: "
                          + value.getAsString(
                                  "license_available_time"));
            Log.d(tag,
                  "license_expiry_time: "
                          + value.getAsString(
                                  "license_expiry_time"));
            Log.d(tag, "WVLicenseTypeKey: "
                       + value.getAsString(
                               "WVLicenseTypeKey"));
        }
        Log.d("NativeWidevineDrmAgent",
              "-------------END Get Constraints -----------");
        return value;
    }

    @Override
    public void printLicenseInfoToLog(String assetPath) {
        getConstraints();
    }

    @Override
    public DrmAgent setOnInfoListener(IDrmInfoEvent eventListener) {
        infoEventListener = eventListener;
        return this;
    }

    @Override
    public DrmAgent setOnErrorListener(IDrmErrorEvent eventListener) {
        errorEventListener = eventListener;
        return this;
    }

    @Override
    public DrmAgent setChallengeData(String challengeData) {
        this.challengeData = challengeData;
        return this;
    }

    /**
     * Returns true in every case; only the log shows whether the framework status was 0.
     */
    public Boolean removeRights(String _assetPath) {
        int err;
        Boolean res = true;

        err = drmClient.removeRights(_assetPath);

        if (err == 0) {
            Log.d("NativeWidevineDrmAgent",
                  "Rights were Removed for Asset Path: " + _assetPath);
        } else {
            Log.d("NativeWidevineDrmAgent",
                  "Rights could not be Removed for Asset Path: " + _assetPath);
        }
        return res;
    }

    @Override
    public String getAssetId(String _assetPath) {
        DrmInfo cval = callAcquireDrmInfo(_assetPath);
        if (cval != null) {
            return cval.get("WVAssetIDKey").toString();
        }
        return null;
    }

}
