package com.norradex.videocore.drm;

import android.net.Uri;

import com.norradex.Tuple;
import com.norradex.videocore.player.PlaybackIntention;

/**
 * DRM Agent interface that needs to be implemented for all playbacks.
 */
public interface DrmAgent {

    /**
     * Each info event type carries a fixed default text, returned by defaultMessage().
     */
    public enum InfoEventEvent {

        LicenseAcquisitionStarted("The License Acquisition has been initiated."),
        LicenseAcquisitionFinished("License has been Acquired."),
        General("General Event. See detailed message if available.");

        private String defaultInfoMessage;
        InfoEventEvent(String defaultInfoMessage) {
            this.defaultInfoMessage = defaultInfoMessage;
        }

        public String defaultMessage() {
           return defaultInfoMessage;
        }
    }

    /**
     * Each error type carries a fixed default text, returned by defaultMessage(). Listeners also
     * receive a separate message string.
     */
    public enum ErrorEventType {

        DrmAgentIsAlreadyTerminated("The DrmAgent has already been terminated. Please re-create an instance of the DrmAgent."),
        NoNetworkConnection("The Drm Agent could not connect to the network for license acquisition."),
        AssetTypeNotRecognized("The DRM Server could not recognize the Asset Type. Please check if DRM scheme is appropriate."),
        SystemError("There is an unknown system error. See detailed message if available."),
        LicenseAcquisitionFailed("The License Acquisition failed."),
        LicenseRenewalRejected("The server rejected the renewal of rights.");

        private String defaultMessage;
        ErrorEventType(String defaultMessage) {
            this.defaultMessage = defaultMessage;
        }

        public String defaultMessage() { return defaultMessage; }
    }

    /**
     * Callback for progress events such as the start and end of license acquisition.
     */
    public interface IDrmInfoEvent {
        public void OnDrmInfoEvent(InfoEventEvent infoEventType, String message);
    }

    /**
     * Callback for failures. It gets the error type and a message string.
     */
    public interface IDrmErrorEvent {
        public void OnDrmErrorEvent(ErrorEventType errorEventType, String message);
    }

    /**
     * Perform the License Acquisition.
     * @param intention Is the value from PlaybackIntention that will be used for playback.
     * @return A tuple of the Uri and the ErrorEventType of the acquisition.
     */
    public Tuple<Uri,ErrorEventType> acquireLicense(PlaybackIntention intention);


    /**
     * Sets the Base 64 encoded challenge data.
     * @param base64ChallengeData the Base 64 encoded String
     * @return The Drm Agent itself.
     */
    public DrmAgent setChallengeData(final String base64ChallengeData);

    /**
     * Checks whether the License is available on Device.
     * @return true if the License is available; false otherwise.
     */
    public Boolean licenseExists();

    /**
     * Gets the asset id for this particular playback.
     * @param assetPath the Asset Path
     * @return The Unique Asset ID associated with the given asset path.
     */
    public String getAssetId(final String assetPath);


    /**
     * Terminates the DrmAgent.
     */
    public void terminate();

    /**
     * Prints the License Information to Log.
     */
    public void printLicenseInfoToLog(final String message);

    /**
     * Set the Info Event Listener
     */
    public DrmAgent setOnInfoListener(IDrmInfoEvent infoListener);

    /**
     * Set the Error Event Listener
     */
    public DrmAgent setOnErrorListener(IDrmErrorEvent errorListener);
}
