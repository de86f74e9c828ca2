package com.bn.nook.reader.addons.speech;

import static com.bn.nook.reader.lib.util.Constants.DBG;

import android.speech.tts.TextToSpeech;
import android.speech.tts.TextToSpeech.OnInitListener;
import android.speech.tts.UtteranceProgressListener;

import com.bn.nook.cloud.iface.Log;
import com.bn.nook.reader.lib.util.ReaderApplication;

/**
 * Receives engine init and utterance progress, and forwards finished utterances to the registered
 * ReaderSpeechUtterance.
 */
public class SpeechHelper extends UtteranceProgressListener implements OnInitListener{
    /**********************************************************************
     *  Defines
     **********************************************************************/
    private static final String TAG = SpeechHelper.class.getSimpleName();

    /**********************************************************************
     *  Methods
     **********************************************************************/
    private static SpeechHelper sInstance = null;

    public interface ReaderSpeechUtterance {
        public void onSpeechComplete(String sentIdStr);
    }

    /**
     * Shuts down and clears the instance only when both the instance and its engine exist.
     * Otherwise it does nothing.
     */
    synchronized public static void destroy() {
        if (DBG) Log.d(TAG, "destroy");
        if (sInstance != null && sInstance.getTts() != null) {
            sInstance.getTts().shutdown();
            sInstance = null;
        }
    }

    public SpeechHelper() {
        if (DBG) Log.d(TAG, "constructor");
        mIsReady = false;
        // Initialization is asynchronous, so isReady stays false until onInit reports success.
        mTts = new TextToSpeech(ReaderApplication.getContext(), this);
        synchronized (SpeechHelper.class) { sInstance = this; }
    }
    /**
     * Called when an utterance has been spoken.
     *
     * @param utteranceId the identifier of the utterance.
     */
    @Override
    public void onDone(String utteranceId) {
        // There is no null check, so setReaderSpeechUtterence must run before any utterance
        // completes.
        mSpeechUtterace.onSpeechComplete(utteranceId);
    }

    /**
     * Called when an error has occurred during processing. This can be called
     * at any point in the synthesis process. Note that there might be calls
     * to {@link #onStart(String)} for specific utteranceId
     * that never reach either {@link #onDone(String)} or
     * {@link #onError(String)}.
     *
     * @param utteranceId the identifier of the utterance.
     */
    @Override
    public void onError(String utteranceId) {
    }


    /**
     * Called when an utterance "starts" as perceived by the caller. This will
     * be soon before audio is played back in the case of a
     * {@link TextToSpeech#speak(String, int, java.util.HashMap)}
     * or before the first bytes of a file are received by a callback on
     * {@link SynthesisCallback}.
     *
     * @param utteranceId The identifier of the utterance.
     */
    @Override
    public void onStart(String utteranceId) {
    }

    @Override
    public void onInit(int codeStatus){
        if (DBG) Log.d(TAG, "onInit: " + codeStatus);
        if (codeStatus == TextToSpeech.SUCCESS) {
            // The listener is registered only on success, so progress callbacks never arrive after
            // a failed init.
            mTts.setOnUtteranceProgressListener(this);
            mIsReady = true;
        } else {
            // A failed init keeps isReady false, and callers then skip speak and stop.
            mIsReady = false;
        }
    }

    public TextToSpeech getTts() {
        return mTts;
    }

    public void setReaderSpeechUtterence(ReaderSpeechUtterance utterance) {
        mSpeechUtterace = utterance;
    }

    public boolean isReady() {
        return mIsReady;
    }

    /**********************************************************************
     *  Members
     **********************************************************************/
    private TextToSpeech mTts;
    private boolean mIsReady;
    private ReaderSpeechUtterance mSpeechUtterace;
}
