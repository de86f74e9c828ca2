/*
 * Lazily creates one shared TextToSpeech engine bound to the reader activity and reports when each
 * utterance finishes. The engine is usable only after onInit succeeds, which sets English,
 * registers this object as the progress listener and sets isReady; callers check isReady before
 * speaking. onDone forwards the utterance id to the listener given to setReaderSpeechUtterence.
 */
package com.bn.nook.reader.lib.addons.speech;

import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;

import com.bn.nook.reader.lib.util.ReaderApplication;

import java.util.Locale;

public class SpeechHelper extends UtteranceProgressListener implements TextToSpeech.OnInitListener {

    public interface ReaderSpeechUtterance {
        public void onSpeechComplete(String utterance);

    }

    private static final String TAG = SpeechHelper.class.getSimpleName();

    private boolean mIsReady = false;
    private static SpeechHelper sInstance = null;

    private ReaderSpeechUtterance  mSpeechUtterace;

    private TextToSpeech           mTts;

    public static synchronized SpeechHelper getInstance() {
        if (sInstance == null) {
            sInstance = new SpeechHelper();
        }
        return sInstance;
    }

    /**
     * Shuts the engine down and drops the instance, so the next getInstance builds a new engine;
     * with no instance or no engine it does nothing.
     */
    public static synchronized void destroy() {
        if (sInstance != null && sInstance.getTts() != null  ) {
            sInstance.getTts().shutdown();
            sInstance = null;
        }
    }

    private SpeechHelper()
    {
        mTts = new TextToSpeech(ReaderApplication.getActivity(), this);
    }

    @Override
    public void onDone(String utteranceId) {
        getInstance().mSpeechUtterace.onSpeechComplete(utteranceId);

    }

    @Override
    public void onError(String utteranceId) {

    }

    @Override
    public void onInit(int status) {
        if (status == TextToSpeech.SUCCESS) {
            mTts.setLanguage(Locale.ENGLISH);

            mTts.setOnUtteranceProgressListener(this);

            mIsReady = true;
        }
        else {
            mIsReady = false;
        }
    }

    @Override
    public void onStart(String utteranceId) {

    }

    public TextToSpeech getTts() {
        return mTts;
    }

    public void setReaderSpeechUtterence(ReaderSpeechUtterance user)
    {
        mSpeechUtterace = user;
    }

    public boolean isReady() {
        return mIsReady;
    }
}
