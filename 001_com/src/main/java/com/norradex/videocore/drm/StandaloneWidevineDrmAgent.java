/*
 * Sets up the Widevine playback library when constructed and turns the library's callback events
 * into log output. The constructor checks its arguments, builds a settings map, calls initialize
 * with a listener that passes every event to onWidevineEvent, and then blocks the calling thread
 * on a one-count latch for up to 30 seconds. onWidevineEvent logs each event through logEvent,
 * which uses eventToString and wvStatusToString for its text. It releases the latch on an
 * Initialized, InitializeFailed, Registered, LicenseReceived or LicenseRequestFailed event, so
 * construction returns as soon as the first of these arrives or the wait times out.
 */
package com.norradex.videocore.drm;

import android.content.Context;
import android.net.Uri;
import android.os.Environment;

import com.bn.nook.cloud.iface.Log;
import com.norradex.Tuple;
import com.norradex.videocore.player.PlaybackIntention;
import com.ralrivel.drmapi.android.WVEvent;
import com.ralrivel.drmapi.android.WVEventListener;
import com.ralrivel.drmapi.android.WVPlayback;
import com.ralrivel.drmapi.android.WVStatus;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Standalone Widevine Manager.  Initializes the Widevine DRM library and logs its events.
 */
final class StandaloneWidevineDrmAgent implements DrmAgent {
    private static final String TAG = StandaloneWidevineDrmAgent.class.getSimpleName();
    private Boolean instanceTerminated = false;
    /**
     * Library handle, created once in the constructor and used only for the initialize call.
     */
    private WVPlayback drmAgent;
    /**
     * Library version from the Initialized event's DRMLibraryVersionKey; stays null until that
     * event arrives with the key present.
     */
    private String mVersion;
    /**
     * Holds whatever setChallengeData last received, which may be null.
     */
    private String challengeData;
    /**
     * One-count gate between the constructor's wait and the event callback; once counted down,
     * later countDown calls have no effect.
     */
    private CountDownLatch latch;

    StandaloneWidevineDrmAgent(Context context, DrmConfig wvConfig) {

        if (context == null)
            throw new IllegalArgumentException("Context must be available.");

        if (wvConfig == null)
            throw new IllegalArgumentException("Drm Configuration must be available.");

        // Rejects a null URI and a URI whose string form is empty; the URI's toString is what goes
        // into the settings map below.
        if (wvConfig.getLicenseServerUri() == null || wvConfig.getLicenseServerUri().toString().equals("")) {
            throw new IllegalArgumentException("Drm License Server Uri must be specified.");
        }

        drmAgent = new WVPlayback();

        //Prepare Widevine settings.
        HashMap<String, Object> settings = new HashMap<String, Object>();
        // Keys are strings the library reads; values are stored as Object, so the portal key goes
        // in as given, even if null.
        settings.put("WVDRMServer", wvConfig.getLicenseServerUri().toString());
        settings.put("WVAssetRootKey", "");
        settings.put("WVPortalKey", wvConfig.getWidevinePortalKey());
        // Uses the root of external storage as the asset database location, so it depends on that
        // storage being present.
        settings.put("WVAssetDBPathKey", Environment.getExternalStorageDirectory().getAbsolutePath());

        com.bn.nook.cloud.iface.Log.d(TAG, "Initializaing Standalone Widevine Manager ...");

        // Created before initialize is called, so an event delivered during the initialize call
        // itself finds a non-null latch to count down.
        latch = new CountDownLatch(1);

        //lets try to initialize
        WVStatus status = drmAgent.initialize(context, settings, new WVEventListener() {
            @Override
            public WVStatus onEvent(WVEvent eventId, HashMap<String, Object> eventData) {
                com.bn.nook.cloud.iface.Log.d(TAG, "Calling onEvent with " + eventId.name());
                // The status returned here goes back to the library as the listener's answer for
                // this event.
                return onWidevineEvent(eventId, eventData);
            }
        });

        try {
            // The boolean result of await is not checked, so a timeout and a released latch both
            // continue to the status check below. If the latch was already released during
            // initialize, this returns at once.
            latch.await(30, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            Log.e(TAG, "Timeout waiting for Standalone DRMAgent to initialize");
            e.printStackTrace();
        }

        // This is the synchronous result of initialize. It does not depend on which event, if any,
        // released the latch.
        if (WVStatus.OK.equals(status)) {
            com.bn.nook.cloud.iface.Log.d(TAG, "Standalone Widevine Manager ");
        } else {
            Log.e(TAG, "Failed to initalize Standalone Widevine Manager. Status = " + status);
        }
    }

    public Tuple<Uri, ErrorEventType> acquireLicense(PlaybackIntention intention) {
        return null;
    }

    public Boolean licenseExists(){ return null;}

    public void terminate() {}

    /**
     * This handles any Widevine events
     * @param eventId - Event for the player
     * @param eventData - data for the player event.
     */
    private WVStatus onWidevineEvent(final WVEvent eventId, final HashMap<String, Object> eventData) {

        // Logging runs first, so every event is written to the log whether or not a case below
        // handles it.
        logEvent(eventId, eventData);

        Map<String, String> dictionary;

        // Only the five cases that call countDown affect the constructor's wait. The dictionary
        // maps built in some cases are local and are dropped when the method returns.
        switch (eventId) {

            case Initialized:
                // If the key is absent, mVersion keeps its previous value, null on a first
                // initialization.
                Object val = eventData.get("DRMLibraryVersionKey");
                dictionary = new HashMap<String, String>();
                if (val != null) {
                    mVersion = val.toString();
                    dictionary.put("DRMLibraryVersionKey", mVersion);
                }
                latch.countDown();
                break;

            case InitializeFailed:

                dictionary = new HashMap<String, String>();

                // The cast assumes the key holds a WVStatus; any other type throws
                // ClassCastException inside the callback.
                if (eventData.containsKey("WVStatusKey")) {
                    dictionary.put("DRMErrorKey", wvStatusToString((WVStatus) eventData.get("WVStatusKey")));
                }

                latch.countDown();

                // Returns early with the same OK status that the other cases reach at the end of
                // the method.
                return WVStatus.OK;

            case Registered:
                latch.countDown();
                break;

            case Unregistered:
                break;

            case LicenseReceived:
                latch.countDown();
                break;

            case LicenseRemoved:
                break;

            case LicenseRequestFailed:

                // Here the latch is released before the error text is built, whereas the
                // InitializeFailed case builds the text first.
                latch.countDown();

                dictionary = new HashMap<String, String>();
                if (eventData.containsKey("WVStatusKey")) {
                    dictionary.put("DRMErrorKey", wvStatusToString((WVStatus) eventData.get("WVStatusKey")));
                }

                break;

            case Playing:
                break;

            case Stopped:
                break;

            case PlayFailed:
                break;

            case Terminated:
                break;

            case NullEvent:
                break;

            // Covers QueryStatus, EndOfList, SecureStore and any other event not listed above.
            default:
                break;
        }
        return WVStatus.OK;
    }

    /**
     * Logs the event and its attributes.
     */
    private static void logEvent(final WVEvent eventId, final HashMap<String, Object> eventData) {
        // The separator lines frame each event's multi-line description in the log.
        Log.i(TAG, "====================================");
        Log.i(TAG, eventToString(eventId, eventData));
        Log.i(TAG,"====================================");
    }

    /**
     * Builds a readable description of the event and its attributes.
     */
    private static String eventToString(final WVEvent eventId, final HashMap<String, Object> eventData) {

        // Builds the text in two parts: one header line for the event type, then one line for each
        // known key present in eventData, in the fixed order below. For an Initialized event whose
        // WVVersionKey is "x", the result is "onEvent: Initialized\nWVVersionKey: x\n".
        String description = "" ;

        switch (eventId) {


            case Playing:
                description += "onEvent: Playing\n";
                break;

            case Stopped:
                description += "onEvent: Stopped\n";
                break;

            case PlayFailed:
                description += "onEvent: PlayFailed\n";
                break;

            case Initialized:
                description += "onEvent: Initialized\n";
                break;

            case InitializeFailed:
                description += "onEvent: InitializeFailed\n";
                break;

            case Terminated:
                description += "onEvent: Terminated\n";
                break;

            case LicenseReceived:
                description += "onEvent: LicenseReceived\n";
                break;

            case LicenseRequestFailed:
                description += "onEvent: LicenseRequestFailed\n";
                break;

            case LicenseRemoved:
                description += "onEvent: LicenseRemoved\n";
                break;

            case Registered:
                description += "onEvent: Registered\n";
                break;

            case Unregistered:
                description += "onEvent: Unregistered\n";
                break;

            case NullEvent:
                description += "onEvent: NullEvent\n";
                break;

            case QueryStatus:
                description += "onEvent: QueryStatus\n";
                break;

            case EndOfList:
                description += "onEvent: EndOfList\n";
                break;

            case SecureStore:
                description += "onEvent: SecureStore\n";
                break;

            default:
                description += "onEvent: Error UNKNOWN\n";
                break;
        }

        if (eventData.containsKey("WVLicenseDurationRemainingKey")) {
            // The casts only check the type. A value of another type throws ClassCastException,
            // and a null value prints as "null".
            description += "WVLicenseDurationRemaining: " + (Long) eventData.get("WVLicenseDurationRemainingKey") +"\n";
        }

        if (eventData.containsKey("WVPurchaseDurationRemainingKey")) {
            description += "WVPurchaseDurationRemaining: " + (Long) eventData.get("WVPurchaseDurationRemainingKey")+"\n";
        }

        if (eventData.containsKey("WVPlaybackElapsedTimeKey")) {
            description += "WVPlaybackElapsedTimeKey: " + (Long) eventData.get("WVPlaybackElapsedTimeKey")+"\n";
        }

        if (eventData.containsKey("WVAssetPathKey")) {
            description += "WVAssetPathKey: " + (String) eventData.get("WVAssetPathKey")+"\n";
        }

        if (eventData.containsKey("WVIsEncryptedKey")) {
            // Unboxing a null stored under this key throws NullPointerException, unlike the other
            // keys, which would print "null".
            if((Boolean) eventData.get("WVIsEncryptedKey")){
                description += "WVIsEncryptedKey: True\n";
            } else {
                description += "WVIsEncryptedKey: False\n";
            }
        }


        if (eventData.containsKey("WVStatusKey")) {
            // No label is added here because the text from wvStatusToString already starts with
            // "WVStatusKey: ".
            description += wvStatusToString((WVStatus) eventData.get("WVStatusKey"))+"\n";
        }

        if (eventData.containsKey("WVVersionKey")) {
            description += "WVVersionKey: " + (String) eventData.get("WVVersionKey")+"\n";
        }

        if (eventData.containsKey("WVAssetTypeKey")) {
            description += "WVAssetTypeKey: " + (Integer) eventData.get("WVAssetTypeKey")+"\n";
        }

        if (eventData.containsKey("WVSystemIDKey")) {
            description += "WVSystemIDKey: " + (Long) eventData.get("WVSystemIDKey")+"\n";
        }

        if (eventData.containsKey("WVAssetIDKey")) {
            description += "WVAssetIDKey: " + (Long) eventData.get("WVAssetIDKey")+"\n";
        }

        if (eventData.containsKey("WVKeyID")) {
            description += "WVKeyID: " + (Long) eventData.get("WVKeyID")+"\n";
        }

        if (eventData.containsKey("WVErrorKey")) {
            description += "WVErrorKey: " + (String) eventData.get("WVErrorKey")+"\n";
        }

        return description;
    }

    /**
     * Returns "WVStatusKey: " followed by a label for the status, for example "WVStatusKey:
     * BadURL" for BadURL. Any status not listed gives "WVStatusKey: Unknown Error", and a null
     * status throws NullPointerException at the switch.
     */
    private static String wvStatusToString(WVStatus status) {

        String wvString = "";
        switch (status) {
            case OK:
                wvString = "WVStatusKey: OK";
                break;
            case NotInitialized:
                wvString = "WVStatusKey: NotInitialized";
                break;
            case AlreadyInitialized:
                wvString = "WVStatusKey: AlreadyInitialized";
                break;
            case CantConnectToMediaServer:
                wvString = "WVStatusKey: CantConnectToMediaServer";
                break;
            case BadMedia:
                wvString = "WVStatusKey: BadMedia";
                break;
            case CantConnectToDrmServer:
                wvString = "WVStatusKey: CantConnectToDrmServer";
                break;
            case NotLicensed:
                wvString = "WVStatusKey: NotLicensed";
                break;
            case LicenseDenied:
                wvString = "WVStatusKey: LicenseDenied";
                break;
            case LostConnection:
                wvString = "WVStatusKey: LostConnection";
                break;
            case LicenseExpired:
                wvString = "WVStatusKey: LicenseExpired";
                break;
            case AssetExpired:
                wvString = "WVStatusKey: AssetExpired";
                break;
            case NotLicensedByRegion:
                wvString = "WVStatusKey: NotLicensedByRegion";
                break;
            case LicenseRequestLimitReached:
                wvString = "WVStatusKey: EntitlenentRequestLimitReached";
                break;
            case BadURL:
                wvString = "WVStatusKey: BadURL";
                break;
            case FileNotPresent:
                wvString = "WVStatusKey: FileNotPresent";
                break;
            case NotRegistered:
                wvString = "WVStatusKey: NotRegistered";
                break;
            case AlreadyRegistered:
                wvString = "WVStatusKey: AlreadyRegistered";
                break;
            case NotPlaying:
                wvString = "WVStatusKey: NotPlaying";
                break;
            case AlreadyPlaying:
                wvString = "WVStatusKey: AlreadyPlaying";
                break;
            case FileSystemError:
                wvString = "WVStatusKey: FileSystemError";
                break;
            case AssetDBWasCorrupted:
                wvString = "WVStatusKey: AssetDBWasCorrupted";
                break;
            case MandatorySettingAbsent:
                wvString = "WVStatusKey: MandatorySettingAbsent";
                break;
            case SystemCallError:
                wvString = "WVStatusKey: SystemCallError";
                break;
            default:
                wvString = "WVStatusKey: Unknown Error";
                break;
        }
        return wvString;
    }

    @Override
    public void printLicenseInfoToLog(String assetPath){

    }

    @Override
    public StandaloneWidevineDrmAgent setOnInfoListener(DrmAgent.IDrmInfoEvent eventListener){
        return null;
    }

    @Override
    public StandaloneWidevineDrmAgent setOnErrorListener(DrmAgent.IDrmErrorEvent eventListener){
        return null;
    }

    @Override
    public StandaloneWidevineDrmAgent setChallengeData(String challengeData) {
        // Stores the value as given and returns this, so calls can be chained.
        this.challengeData = challengeData;
        return this;
    }

    @Override
    public String getAssetId(String _assetPath){
        return null;
    }

}
