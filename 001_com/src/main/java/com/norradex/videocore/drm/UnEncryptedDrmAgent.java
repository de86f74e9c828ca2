/*
 * Stands in as a DrmAgent for content that needs no license. acquireLicense returns the stored
 * asset URI with a null error and, if an info listener was set, first reports
 * LicenseAcquisitionFinished to it. licenseExists is always true, and the setters return this for
 * chaining.
 */
package com.norradex.videocore.drm;

import android.content.Context;
import android.net.Uri;

import com.bn.nook.cloud.iface.Log;
import com.norradex.Tuple;
import com.norradex.videocore.player.PlaybackIntention;

class UnEncryptedDrmAgent implements DrmAgent {

    private final static String TAG = UnEncryptedDrmAgent.class.getSimpleName();
    private Uri assetPath;
    private IDrmInfoEvent drmInfoListner;

    UnEncryptedDrmAgent(Uri assetPath, Context ctx, DrmConfig drmConfig) {
        if (assetPath == null || "".equals(assetPath)) {
            throw new IllegalArgumentException("No Asset Path specified.");
        }

        // The Context and DrmConfig arguments are accepted but not kept.
        this.assetPath = assetPath;
    }

    public Tuple<Uri, ErrorEventType> acquireLicense(PlaybackIntention intention) {

        if(drmInfoListner != null){
            // The event goes out on the calling thread before the result is returned, so the
            // listener sees completion first.
            drmInfoListner.OnDrmInfoEvent(InfoEventEvent.LicenseAcquisitionFinished, InfoEventEvent.LicenseAcquisitionFinished.defaultMessage());
        }

        // A null error slot in the tuple signals success, and the URI is passed back unchanged.
        return new Tuple<Uri, ErrorEventType>(assetPath, null);
    }

    public Boolean licenseExists(){
        //No License. As such it always exists.
        return true;
    }

    public void terminate() {
        com.bn.nook.cloud.iface.Log.d(TAG, "Terminate called");
    }

    @Override
    public void printLicenseInfoToLog(String assetPath){
        com.bn.nook.cloud.iface.Log.d(TAG, "No License Info to Print");
    }

    @Override
    public UnEncryptedDrmAgent setOnInfoListener(IDrmInfoEvent eventListener){
        drmInfoListner = eventListener;
        return this;
    }

    @Override
    public UnEncryptedDrmAgent setOnErrorListener(IDrmErrorEvent eventListener){
        // Discards the listener, because this agent has no error path to report.
        return this;
    }

    @Override
    public UnEncryptedDrmAgent setChallengeData(String challengeData){
        return this;
    }

    @Override
    public String getAssetId(String _assetPath){
        // Returns the same fixed string for every path, including null.
        return "Unknown";
    }
}
