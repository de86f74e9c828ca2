/*
 * Drives sentence-by-sentence text-to-speech for the reader. handleMessage sends reader events to
 * the doOn* handlers. When SpeechHelper reports that an utterance finished, the next sentence
 * starts where the last one ended. mTTSState moves between off, on and paused: page taps and
 * flings pause speech and invalidate the saved sentence, and the next page event resumes it.
 * startTextSynthesis gets a sentence from the reader engine and records it in mSynthLocation. If
 * the sentence starts past the screen, it asks for a page turn and waits on mPageTurnLock until
 * doOnPage releases it, then highlights and queues the text.
 */
package com.bn.nook.reader.lib.addons.speech;

import android.os.Message;
import android.speech.tts.TextToSpeech;
import android.util.Log;

import com.bn.nook.reader.lib.acc.AccessibilityManager;
import com.bn.nook.reader.lib.addons.AddOnInterface;
import com.bn.nook.reader.lib.util.Helper;
import com.bn.nook.reader.lib.util.ReaderApplication;

import java.util.HashMap;

public class AddOnSpeech implements AddOnInterface, SpeechHelper.ReaderSpeechUtterance {

    private static final String TAG = AddOnSpeech.class.getSimpleName();

    /**
     * Holds the current sentence range and the current screen range, each with its own validity
     * flag. The getters return null until screen locations have been set, and fall back to the
     * screen start while the sentence range is invalidated.
     */
    public class SynthesisLocation {
        private String mStartLocation;
        private String mEndLocation;
        private String mScreenStart;
        private String mScreenEnd;
        private boolean mIsLocValid;
        private boolean mIsScreenLocValid;

        public SynthesisLocation(String start, String end) {
            mStartLocation = start;
            mEndLocation = end;
            mIsLocValid = false;
            mIsScreenLocValid = false;
        }

        public String getEndLocation() {
            String loc = null;
            if(mIsScreenLocValid) {
                if(mIsLocValid) {
                    loc = mEndLocation;
                } else {
                    loc = mScreenStart;
                }
            }
            return loc;
        }

        /**
         * Example: after a page tap invalidates the sentence and doOnPage re-reads the screen,
         * this returns the new screen start, so the resumed speech begins at the top of the shown
         * page.
         */
        public String getStartLocation() {
            String loc = null;
            if(mIsScreenLocValid) {
                if(mIsLocValid) {
                    loc = mStartLocation;
                } else {
                    loc = mScreenStart;
                }
            }
            return loc;
        }

        /**
         * Only clears the sentence flag; the stored strings stay, so isInitialized still holds and
         * the next updateLocations sets the flag again.
         */
        public void invalidateLocation() {
            mIsLocValid = false;
        }

        /**
         * Screen validity is not part of this check.
         */
        public boolean isValid() {
            return isInitialized() && mIsLocValid;
        }

        public String toString() {
            return "Start = " + mStartLocation + ", End = " + mEndLocation + ", Location Valid = " + mIsLocValid +
                    ", Screen start = " + mScreenStart + ", Screen end = " + mScreenEnd + ", screenLocValid = " + mIsScreenLocValid;
        }

        public void updateLocations(String start, String end) {
            mStartLocation = start;
            mEndLocation = end;
            mIsLocValid = true;
        }

        public void updateScreenLocations(String start, String end) {
            mScreenStart = start;
            mScreenEnd = end;
            mIsScreenLocValid = true;
        }

        private boolean isInitialized() {
            return mStartLocation != null && mEndLocation != null;
        }
    }

    // Page turn
    private boolean mIsAnnouncePage;
    /**
     * Set by syncPageTurn when a page turn was requested and cleared by doOnPage, always under
     * mPageTurnLock.
     */
    private boolean mIsPageTurnActive;
    /**
     * Page positions of the screen bounds, compared against a sentence start by turnNextPage and
     * turnPrevPage; both stay 0 until initializeScreenPositions finds both bounds.
     */
    private double mScreenEndPos = 0;
    private double mScreenStartPos = 0;
    private Object mPageTurnLock = new Object();

    private AccessibilityManager.TtsState mTTSState = AccessibilityManager.TtsState.TTS_OFF;  // TTS state
    private SynthesisLocation mSynthLocation;
    /**
     * Sent with every speak call; this utterance id comes back through onSpeechComplete, which
     * ignores only the id Announcement.
     */
    private HashMap<String, String> mReaderParameterMap = new HashMap<String, String>();

    public AddOnSpeech() {
        mReaderParameterMap.put(TextToSpeech.Engine.KEY_PARAM_UTTERANCE_ID, "Reader");
        mSynthLocation = new SynthesisLocation(null, null);
    }

    public void doOnClose() {
    }

    public void doOnCreate() {
        mIsAnnouncePage = true;
        // Speech
        SpeechHelper.getInstance().setReaderSpeechUtterence(this);
    }

    public void doOnFlingNextPage() {
        // Pausing first means only speech that was on becomes paused, so doOnPage resumes it on
        // the new page; invalidating makes that resume start at the new screen start.
        pauseTTS();
        mSynthLocation.invalidateLocation();
        ReaderApplication.getReaderMainViewIface().sendClearHighlightMsg();
    }

    public void doOnFlingPreviousPage() {
        pauseTTS();
        mSynthLocation.invalidateLocation();
        ReaderApplication.getReaderMainViewIface().sendClearHighlightMsg();
    }

    public void doOnPage(int pageNumber) {

        // Release a synthesis thread that waits for the page turn to finish.
        synchronized(mPageTurnLock) {
            // The flag check skips the notify when no synthesis thread is waiting in syncPageTurn.
            if(mIsPageTurnActive) {
                mIsPageTurnActive = false;
                mPageTurnLock.notify();
            }
        }

        // initialize screen positions but only after page turn is done
        initializeScreenPositions();

        // The page is announced at most once after each doOnCreate, and only for accessible books;
        // every other page event plays the earcon.
        if(Helper.getInstance().isCurrentBookAccessibilityEnabled() && mIsAnnouncePage)
        {
            mIsAnnouncePage = false;
            AccessibilityManager.getInstance().announcePage();
        } else {
            AccessibilityManager.getInstance().playPageTurnEarcon();
        }

        // Resumes speech that a tap or fling paused, from the start that mSynthLocation now
        // reports.
        if(isTtsPaused()) {
            String loc = mSynthLocation.getStartLocation();
            startTTS(loc);
        }
    }

    public void doOnResume() {
        ReaderApplication.getActivity().sendMessage(31, 0, 0, null);
    }

    public void doOnStop( )
    {
        // switch accessibility to manual mode
        AccessibilityManager.getInstance().setManualMode();
        // turn off synthesis
        stopTTS(true);
    }

    public void doOnTapNextPage() {
         pauseTTS();
         mSynthLocation.invalidateLocation();
         ReaderApplication.getReaderMainViewIface().sendClearHighlightMsg();
    }

    public void doOnTapPreviousPage() {
         pauseTTS();
         mSynthLocation.invalidateLocation();
         ReaderApplication.getReaderMainViewIface().sendClearHighlightMsg();
    }

    public void doOnUpdate(int orientation) {
        // Only acts while a sentence is current: after the layout change the screen bounds are
        // re-read, then turnNextPage moves to the sentence's page if it now lies past the screen
        // end, and the sentence is highlighted again.
        if(mSynthLocation.isValid()) {
            // update screen positions
            initializeScreenPositions();
            // re-apply page and highlight for the current sentence
            ReaderApplication.getReaderMainViewIface().sendClearHighlightMsg();
            turnNextPage(mSynthLocation.getStartLocation());
            highlightSpeechText(mSynthLocation.getStartLocation(), mSynthLocation.getEndLocation());
        }
    }

    private void doOnDestroy() {
        SpeechHelper.destroy();
    }

    public SynthesisLocation getSynthLocation() {
        return mSynthLocation;
    }

    @Override
    public void handleMessage(Message msg) {
        // Only create, resume and destroy are handled for content without accessibility
        if (msg.what != 2 && msg.what != 13 && msg.what != 24 && !Helper.getInstance().isCurrentBookAccessibilityEnabled()) {
            Log.i(TAG, "Not an accessibile content ignore this message: " + msg.what);
            return;
        }
        // Codes not listed fall to default and are ignored; arg1 carries the page number or
        // orientation for the two cases that use it.
        switch ( msg.what )
        {
            case 2:  doOnCreate(); break;
            case 0:  doOnClose(); break;
            case 19: doOnStop(); break;
            case 20: doOnTapNextPage(); break;
            case 21: doOnTapPreviousPage(); break;
            case 5:  doOnFlingNextPage(); break;
            case 6:  doOnFlingPreviousPage(); break;
            case 10: doOnPage(msg.arg1); break;
            case 13: doOnResume(); break;
            case 24: doOnDestroy(); break;
            case 22: doOnUpdate(msg.arg1); break;
            default: break;
        }
    }

    public void highlightSpeechText(String startloc, String endloc) {
        //  1) get text bounding boxes for the current sentence
        //  2) draw those bounding boxes over the image by alpha blending
        double[] sentencebb = ReaderApplication.getReaderEngineInterface().getBoundingBoxes(startloc, endloc);
        // Nothing is drawn when the engine returns no bounding boxes for the range.
        if(sentencebb != null)
            ReaderApplication.getReaderMainViewIface().sendHighlightSelectionMsg(sentencebb);
    }

    @Override
    public boolean isShown() {
        return false;
    }

    @Override
    public void onSpeechComplete(String utterance) {
        // Chains sentences: when a reader utterance finishes and speech is still on, the next
        // sentence is looked up from the end of the one just spoken; a stop or pause in between
        // ends the chain.
        if (!utterance.equalsIgnoreCase("Announcement")) {
            if (isTtsOn()) {
                startTTS(mSynthLocation.getEndLocation());
            }
        }
    }

    /**
     * Blocks the calling thread while a requested page turn is pending; when turnNextPage sends no
     * request the loop is skipped. The wait releases mPageTurnLock so doOnPage can clear the flag
     * and notify, and the loop re-checks the flag after each wakeup.
     */
    public void syncPageTurn(String checkLocation) {
        synchronized(mPageTurnLock) {
            mIsPageTurnActive = turnNextPage(checkLocation);
            try {
                while(mIsPageTurnActive) {
                    mPageTurnLock.wait();
                }
            } catch (InterruptedException e) {
                // do nothing here just return
            }
        }
    }

    /**
     * Stopping here does not force the engine to stop, so a sentence already queued finishes, but
     * onSpeechComplete then sees speech off and starts no further sentence.
     */
    public void toggleTextSynthesis() {
        if(Helper.getInstance().isCurrentBookAccessibilityEnabled()) {
            if(isTtsOn()){
                stopTTS(false);
            } else {
                String location = mSynthLocation.getStartLocation();
                startTTS(location);
            }
        }
    }

    public boolean turnToNextPage(String checkLocation) {
        return turnNextPage(checkLocation);
    }

    public boolean turnToPrevPage(String checkLocation) {
        return turnPrevPage(checkLocation);
    }

    // private methods
    private void initializeScreenPositions() {
        // Initialize screen positions
        String screenStartLoc = ReaderApplication.getReaderEngineInterface().getScreenStart();
        String screenEndLoc = ReaderApplication.getReaderEngineInterface().getScreenEnd();

        if(screenStartLoc != null && screenEndLoc != null) {
            mScreenStartPos = ReaderApplication.getReaderEngineInterface().getPagePosition(screenStartLoc);
            mScreenEndPos = ReaderApplication.getReaderEngineInterface().getPagePosition(screenEndLoc);
            mSynthLocation.updateScreenLocations(screenStartLoc, screenEndLoc);
        }
    }

    private boolean isTtsOn() {
        return mTTSState == AccessibilityManager.TtsState.TTS_ON;
    }

    private boolean isTtsPaused() {
        return mTTSState == AccessibilityManager.TtsState.TTS_PAUSED;
    }

    /**
     * Only speech that is on becomes paused; from off or paused it returns false and changes
     * nothing.
     */
    private boolean pauseTTS() {
        boolean paused = false;
        if(mTTSState == AccessibilityManager.TtsState.TTS_ON) {
            stopTextSynthesis(true);
            mTTSState = AccessibilityManager.TtsState.TTS_PAUSED;
            paused = true;
        }
        return paused;
    }

    /**
     * getSentence fills locations with the start and end of the sentence at startLocation. The
     * range is stored and any page turn awaited before highlighting, so the boxes land on the new
     * page. When the engine is not ready, state and highlight still change but nothing is spoken;
     * QUEUE_ADD appends behind queued speech.
     */
    private void startTextSynthesis(String startLocation) {
        String[] locations = new String[2];
        ReaderApplication.getReaderEngineInterface().getSentence(startLocation, locations);
        String screenText = ReaderApplication.getReaderEngineInterface().getText(locations[0], locations[1]);
        mSynthLocation.updateLocations(locations[0], locations[1]);
        // check if we need to turn a page
        syncPageTurn(locations[0]);
        highlightSpeechText(locations[0], locations[1]);
        if(SpeechHelper.getInstance().isReady()){
            SpeechHelper.getInstance().getTts().speak(screenText, TextToSpeech.QUEUE_ADD, mReaderParameterMap);
        }
    }

    private void startTTS(String loc){
        mTTSState = AccessibilityManager.TtsState.TTS_ON;
        startTextSynthesis(loc);
    }

    /**
     * The engine is stopped only when force is set and it is ready; highlights are cleared on the
     * UI thread in every case.
     */
    private void stopTextSynthesis(boolean force) {
        if( force && SpeechHelper.getInstance().isReady()){
            SpeechHelper.getInstance().getTts().stop();
        }
        ReaderApplication.getActivity().runOnUiThread(new Runnable() {
            public void run() {
                ReaderApplication.getReaderMainViewIface().clearAllHighlightSelection();
            }
        });
    }
    private void stopTTS(boolean forceStop)
    {
        mTTSState = AccessibilityManager.TtsState.TTS_OFF;
        stopTextSynthesis(forceStop);
    }

    /**
     * Example: with the screen ending at position 0.40, a sentence starting at 0.42 clears the
     * highlight, sends the activity a message carrying the location and returns true; one starting
     * at 0.40 or earlier returns false.
     */
    private boolean turnNextPage(String location) {
        boolean turned = true;
        double sentenceStartPos = ReaderApplication.getReaderEngineInterface().getPagePosition(location);

        if (sentenceStartPos > mScreenEndPos)
        {
            ReaderApplication.getReaderMainViewIface().sendClearHighlightMsg();
            ReaderApplication.getActivity().sendMessage(13, 1, 0, location);
        } else {
            turned = false;
        }
        return turned;
    }

    /**
     * Mirror of turnNextPage against the screen start: a turn is requested only when the sentence
     * begins before it.
     */
    private boolean turnPrevPage(String location) {
        boolean turned = true;
        double sentenceStartPos = ReaderApplication.getReaderEngineInterface().getPagePosition(location);

        if (sentenceStartPos < mScreenStartPos)
        {
            ReaderApplication.getReaderMainViewIface().sendClearHighlightMsg();
            ReaderApplication.getActivity().sendMessage(13, 1, 0, location);
        } else {
            turned = false;
        }
        return turned;
    }
}
