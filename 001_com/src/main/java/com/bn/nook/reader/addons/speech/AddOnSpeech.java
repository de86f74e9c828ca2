/*
 * Reads an ebook aloud one sentence at a time. startTextSynthesis asks the reader engine for the
 * sentence at a location and stores its bounds in mSynthLocation. If the sentence lies past the
 * screen end it turns the page, then highlights the sentence and queues it on the shared
 * TextToSpeech engine. When an utterance finishes, onSpeechComplete starts again from the stored
 * end, so reading chains for as long as mTTSState is TTS_ON. Taps and flings pause reading and
 * invalidate the location, and doOnPage restarts from the new screen start. syncPageTurn blocks
 * the speaking thread on mPageTurnLock until doOnPage reports that the page turn has arrived.
 */
package com.bn.nook.reader.addons.speech;

import static com.bn.nook.reader.lib.util.Constants.DBG;

import android.os.Message;
import android.speech.tts.TextToSpeech;

import com.bn.nook.cloud.iface.Log;
import com.bn.nook.reader.acc.AccessibilityManager.TtsState;
import com.bn.nook.reader.addons.AddOnInterface;
import com.bn.nook.reader.addons.AddOnManager;

import java.util.HashMap;

public class AddOnSpeech implements AddOnInterface, SpeechHelper.ReaderSpeechUtterance {
	/**********************************************************************
	 *  Inner Classes
	 **********************************************************************/
	public class SynthesisLocation {
		/**
		 * Bounds of the sentence being spoken, set by updateLocations.
		 */
		private String mStartLocation;
		private String mEndLocation;
		/**
		 * True from updateLocations until invalidateLocation. While false, both getters fall back
		 * to the screen start.
		 */
		private boolean mIsLocValid;
		private String mScreenStart;
		private String mScreenEnd;
		/**
		 * Stays false until updateScreenLocations runs, and until then both getters return null.
		 */
		private boolean mIsScreenLocValid;

		public SynthesisLocation(String startLoc, String endLoc) {
			mStartLocation = startLoc;
			mEndLocation = endLoc;
			mIsLocValid = false;
			mIsScreenLocValid = false;
		}

		/**
		 * After a tap or fling has invalidated the sentence, this returns mScreenStart rather than
		 * the screen end. A completion arriving then restarts at the top of the current screen.
		 */
		public String getEndLocation() {
			String loc = null;
			if (mIsScreenLocValid) {
				loc = mIsLocValid ? mEndLocation : mScreenStart;
			}
			if (DBG) Log.d(TAG, " [READER][TTS]                            [ADD ON SPEECH] [SYNTHESIS LOCATON][END] : " + loc);

			return loc;
		}

		/**
		 * Returns null until screen bounds are known. Once the sentence is invalid, it returns the
		 * start of the visible screen.
		 */
		public String getStartLocation() {
			String loc = null;
			if (mIsScreenLocValid) {
				loc = mIsLocValid ? mStartLocation : mScreenStart;
			}
			if (DBG) Log.d(TAG, " [READER][TTS]                            [ADD ON SPEECH] [SYNTHESIS LOCATON][START] : " + loc);

			return loc;
		}

		/**
		 * Keeps the stored strings and only makes the getters and isValid ignore them.
		 */
		public void invalidateLocation() {
			mIsLocValid = false;
		}

		private boolean isInitialized() {
			return mStartLocation != null && mEndLocation != null;
		}

		/**
		 * False before the first sentence and after any tap or fling; doOnUpdate relies on this to
		 * do nothing.
		 */
		public boolean isValid() {
			return isInitialized() && mIsLocValid;
		}

		@Override
		public String toString() {
			StringBuilder buf = new StringBuilder("Start = ").append(mStartLocation)
					.append(", End = ").append(mEndLocation).append(", Location Valid = ").append(mIsLocValid)
					.append(", Screen start = ").append(mScreenStart).append(", Screen end = ").append(mScreenEnd)
					.append(", screenLocValid = ").append(mIsScreenLocValid);
			return buf.toString();
		}

		public void updateLocations(String startLoc, String endLoc) {
			mStartLocation = startLoc;
			mEndLocation = endLoc;
			mIsLocValid = true;
		}

		public void updateScreenLocations(String screenStart, String screenEnd) {
			mScreenStart = screenStart;
			mScreenEnd = screenEnd;
			mIsScreenLocValid = true;
		}
	}

	/**********************************************************************
	 *  Private Member Fields
	 **********************************************************************/
	private static final String TAG = AddOnSpeech.class.getSimpleName();
	private AddOnManager mManager;

	/**
	 * Passed to every speak call, so each sentence carries the utterance id "Reader" that
	 * onSpeechComplete later receives.
	 */
	private HashMap<String, String> mReaderParameterMap;
	/**
	 * Set by syncPageTurn while it waits for a page turn and cleared by doOnPage. Read and written
	 * only under mPageTurnLock.
	 */
	private boolean mIsPageTurnActive;
	private SynthesisLocation mSynthLocation;

	/**
	 * Page positions of the screen bounds compared with sentence positions in turnNextPage and
	 * turnPrevPage. They stay 0.0 until initializeScreenPositions succeeds.
	 */
	private double mScreenEndPos = 0.0;
	private double mScreenStartPos = 0.0;
	private Object mPageTurnLock = new Object();
	private TtsState mTTSState = TtsState.TTS_OFF;

	//used for auto annoucing the page turn.
	private boolean mIsAnnouncePage;

	/**
	 * Gets called when the Ebook is closed.
	 */
	public void doOnClose() {
		if (DBG) Log.d(TAG, " [READER][TTS]                             [ADD ON SPEECH] [ON_CLOSE]");
	}

	/**
	 * Called once the ebook is read and ready to be displayed.
	 */
	public void doOnCreate() {
		// Arms the one-time page announcement and registers this object so that finished
		// utterances reach onSpeechComplete.
		if (DBG) Log.d(TAG, " [READER][TTS]                             [ADD ON SPEECH] [ON_CREATE]");
		mIsAnnouncePage = true;

		//Set the speech utterance - required to follow the
		//read content on page turn and call/cache subsequent
		//pages using this.
		mManager.getReaderActivity().getAccessibilityManager().getSpeechHelper().setReaderSpeechUtterence(this);
	}

	/**
	 * Called when fling triggered next page
	 */
	public void doOnFlingNextPage() {
		// Pausing first stops the engine and sets TTS_PAUSED, so doOnPage restarts speech on the
		// new page. If reading was off, the state stays off and nothing restarts.
		pauseTTS();
		mSynthLocation.invalidateLocation();
		mManager.getReaderActivity().getReaderMainView().sendClearHighlightMsg();
	}

	/**
	 * Called when fling triggered prev page
	 */
	public void doOnFlingPreviousPage() {
		pauseTTS();
		mSynthLocation.invalidateLocation();
		mManager.getReaderActivity().getReaderMainView().sendClearHighlightMsg();
	}

	/**
	 * Called on page turn using page arrows, swipe gestures.
	 *
	 * @param page
	 */
	public void doOnPage(int page) {
		if (DBG) Log.d(TAG, " [READER][TTS]                             [ADD ON SPEECH] [ON_PAGE], isTtsPaused = " + isTtsPaused());

		// Wakes a syncPageTurn waiting in startTextSynthesis; notify is sent only when a wait has
		// been marked active.
		synchronized(mPageTurnLock) {
			if (mIsPageTurnActive) {
				mIsPageTurnActive = false;
				mPageTurnLock.notify();
			}
		}
		// Screen bounds must be refreshed before the restart below, so that getStartLocation
		// yields the new screen start and later page checks use the new positions.
		initializeScreenPositions();
		// Only the first page shown after doOnCreate is announced for accessible content; every
		// later page plays the earcon.
		if (mManager.getReaderActivity().isAccessibleContent() && mIsAnnouncePage) {
			mIsAnnouncePage = false;
			mManager.getReaderActivity().getAccessibilityManager().announcePage();
		} else {
			mManager.getReaderActivity().getAccessibilityManager().playPageTurnEarcon();
		}

		// Only a pause caused by a tap or fling resumes here. Because the location was
		// invalidated, reading restarts at the new screen start.
		if (isTtsPaused()) {
			if (DBG) Log.d(TAG, " [READER][TTS]                             [ADD ON SPEECH] [START_TEXT_SYNTHESIS]");
			startTTS(mSynthLocation.getStartLocation());
		}
	}

	/**
	 * Called on Unpausing the Activity.
	 */
	public void doOnResume() {
		if (DBG) Log.d(TAG, " [READER][TTS]      [ADD ON SPEECH] [ON_RESUME]");
		mManager.getReaderActivity().sendMessage(23, 0, 0, null);
	}

	/**
	 * Gets called when the activity is not active.
	 */
	public void doOnStop() {
		if (DBG) Log.d(TAG, " [READER][TTS]                             [ADD ON SPEECH] [ON_STOP]");
		// Stopping with the engine halted sets TTS_OFF first, so a completion arriving afterwards
		// does not chain to the next sentence.
		mManager.getReaderActivity().getAccessibilityManager().setManualMode();
		//Stop TTS - stops the sound, but does not kill TTS engine
		stopTTS(true);
	}

	/**
	 * Called when tap triggered next page
	 */
	public void doOnTapNextPage() {
		pauseTTS();
		mSynthLocation.invalidateLocation();
		mManager.getReaderActivity().getReaderMainView().sendClearHighlightMsg();
	}

	/**
	 * Called when tap triggered prev page
	 */
	public void doOnTapPreviousPage() {
		pauseTTS();
		mSynthLocation.invalidateLocation();
		mManager.getReaderActivity().getReaderMainView().sendClearHighlightMsg();
	}

	/**
	 * Called when the view dimensions change or other state which might require a recalculation of the boundaries
	 *
	 * @param page
	 */
	public void doOnUpdate(int page) {
		if (DBG) Log.d(TAG, " [READER][TTS]                             [ADD ON SPEECH] [DO_ON_UPDATE]");
		// Bounds are valid only while a sentence is being read and no tap or fling has invalidated
		// it.
		if (!mSynthLocation.isValid()) {
			//TTS is not active... Do nothing
			return;
		}
		initializeScreenPositions();
		mManager.getReaderActivity().getReaderMainView().sendClearHighlightMsg();
		// After the layout changes, the page turns only if the current sentence now starts past
		// the new screen end; then the sentence is highlighted again.
		turnNextPage(mSynthLocation.getStartLocation());
		highlightSpeechText(mSynthLocation.getStartLocation(), mSynthLocation.getEndLocation());
	}

	/**
	 * Gets called when the Activity is killed.
	 */
	private void doOnDestroy() {
		if (DBG) Log.d(TAG, " [READER][TTS]      [ADD ON SPEECH] [ON_DESTROY]");
		// Shuts down the shared engine and clears the singleton, so any later use needs a new
		// SpeechHelper.
		SpeechHelper.destroy();
	}

	public SynthesisLocation getSynthLocation() {
		return mSynthLocation;
	}

	/**
	 * We messages from ReaderActivity to track events that occur while the app is being used.
	 *
	 * @param msg
	 */
	@Override
	public void handleMessage(Message msg) {
		int action = msg.what;

		//only create, resume and destroy are handled for content that is not accessible
		if (action != 2 && action != 13 && action != 24 && !mManager.getReaderActivity().isAccessibleContent()) {
			Log.i(TAG, "Not an accessibile content ignore this message: " + action);
			return;
		}

		// Codes not listed fall to default and are ignored.
		switch(action) {
			//fling actions - do manual update
			case 5:
				doOnFlingNextPage();
				break;
			case 6:
				doOnFlingPreviousPage();
				break;
			//Specifically used for ttsSpeech
			case 20:
				doOnTapNextPage();
				break;
			case 21:
				doOnTapPreviousPage();
				break;
			case 22:
				doOnUpdate(msg.arg1);
				break;
			//Stop the activity
			case 19:
				doOnStop();
				break;
			case 10:
				doOnPage(msg.arg1);
				break;
			case 2:
				doOnCreate();
				break;
			case 13:
				doOnResume();
				break;
			case 0:
				doOnClose();
				break;
			case 24:
				doOnDestroy();
				break;
			default:
				break;
		}
	}

	public void highlightSpeechText(String startLoc, String endLoc) {
		if (DBG) Log.d(TAG, " [READER][TTS]                 [ADD ON SPEECH] [HIGHLIGHT SPEECH TEXT] start loc = " + startLoc + ", endloc = " + endLoc);
		// If no boxes come back, no message is sent and the previous highlight is left as it was.
		double[] selections = mManager.getReaderActivity().getReaderEngine().getBoundingBoxes(startLoc, endLoc);
		if (selections != null) {
			mManager.getReaderActivity().getReaderMainView().sendHighlightSelectionMsg(selections);
			if (DBG) Log.d(TAG, " [READER][TTS]             [ADD ON SPEECH] [HIGHLIGHT SPEECH TEXT] highlight selection msg sent!!");
		}
	}

	@Override
	public void onSpeechComplete(String utteranceId) {
		if (DBG) Log.d(TAG, " [READER][TTS]                             [ADD ON SPEECH] [ON_SPEECH_COMPLETE], utterance = " + utteranceId + ", isTtsOn = " + isTtsOn());
		// Announcement utterances never chain into reading.
		if (utteranceId.equalsIgnoreCase("Announcement")) {
			return;
		}
		// In the paused or off state a completion ends the chain. Only TTS_ON continues, starting
		// from the recorded sentence end.
		if (isTtsOn()) {
			//start the sentence from last text read.
			startTTS(mSynthLocation.getEndLocation());
		}
	}

	/**
	 * Block until current UI initiated animations are compleated.
	 *
	 * @param endLoc
	 */
	public void syncPageTurn(String endLoc) {
		// turnNextPage returns true only when it sent a page turn, and only then does this thread
		// wait. The loop re-checks the flag after each wake-up. An interrupt ends the wait early
		// and leaves the flag for doOnPage to clear.
		synchronized(mPageTurnLock) {
			mIsPageTurnActive = turnNextPage(endLoc);
			while (mIsPageTurnActive) {
				try {
					mPageTurnLock.wait();
				} catch (InterruptedException e) {
					if (DBG) e.printStackTrace();
					break;
				}
			}
		}
	}

	/**
	 * From TTS_PAUSED, isTtsOn is false, so toggling starts reading at the start location instead
	 * of stopping.
	 */
	public void toggleTextSynthesis() {
		if (DBG) Log.d(TAG, " [READER][TTS]                             [ADD ON SPEECH] [TOGGLE_TEXT_SYNTHESIS], ttsState = " + mTTSState);
		if (!mManager.getReaderActivity().isAccessibleContent()) {
			if (DBG) Log.d(TAG, " [READER][TTS]                             [ADD ON SPEECH] [TOGGLE_TEXT_SYNTHESIS] - Do nothing accessibility off");
			return;
		} else {
			if (isTtsOn()) {
				stopTTS(false);
				if (DBG) Log.d(TAG, " [READER][TTS]                             [ADD ON SPEECH] [MANUAL MODE]");
			} else {
				startTTS(mSynthLocation.getStartLocation());
				if (DBG) Log.d(TAG, " [READER][TTS]                             [ADD ON SPEECH] [AUTO READ MODE]");
			}
		}
	}

	public boolean turnToNextPage(String lastRead) {
		return turnNextPage(lastRead);
	}

	public boolean turnToPrevPage(String firstRead) {
		return turnPrevPage(firstRead);
	}
	/**********************************************************************
	 *  Private Methods
	 **********************************************************************/
	public AddOnSpeech(AddOnManager manager) {
		// The location starts with null bounds, so isValid is false until the first sentence.
		mManager = manager;
		mReaderParameterMap = new HashMap<String, String>();
		// needed for text to tts
		mReaderParameterMap.put(TextToSpeech.Engine.KEY_PARAM_UTTERANCE_ID, "Reader"); //text to ttsSpeech
		mSynthLocation = new SynthesisLocation(null, null);
	}

	private void initializeScreenPositions() {
		// Both bounds are needed; if either is null, the previous positions and screen locations
		// stay in place.
		String screenStart = mManager.getReaderActivity().getReaderEngine().getScreenStart();
		String screenEnd = mManager.getReaderActivity().getReaderEngine().getScreenEnd();
		if (screenStart != null && screenEnd != null) {
			mScreenStartPos = mManager.getReaderActivity().getReaderEngine().getPagePosition(screenStart);
			mScreenEndPos = mManager.getReaderActivity().getReaderEngine().getPagePosition(screenEnd);
			mSynthLocation.updateScreenLocations(screenStart, screenEnd);
		}
	}

	private boolean isTtsOn() {
		return mTTSState == TtsState.TTS_ON;
	}

	private boolean isTtsPaused() {
		return mTTSState == TtsState.TTS_PAUSED;
	}

	/**
	 * This only acts from TTS_ON and returns whether it paused. The engine is stopped, so the
	 * current sentence ends at once and no completion of it chains to the next.
	 */
	private boolean pauseTTS() {
		// From TTS_OFF or TTS_PAUSED this does nothing and returns false.
		if (mTTSState  == TtsState.TTS_ON)	{
			stopTextSynthesis(true);
			mTTSState = TtsState.TTS_PAUSED;
			return true;
		}
		return false;
	}

	private void startTextSynthesis(String currentLoc) {
		if (DBG) Log.d(TAG, " [READER][TTS]                             [ADD ON SPEECH] [START_TEXT_SYNTHESIS] ");
        // getSentence fills index 0 with the sentence start and index 1 with its end.
        String start_end[] = new String[2];
        mManager.getReaderActivity().getReaderEngine().getSentence(currentLoc, start_end);
        String text = mManager.getReaderActivity().getReaderEngine().getText(start_end[0], start_end[1]);
        // Bounds are recorded before the page turn, so doOnUpdate and later completions see the
        // sentence now being read.
        mSynthLocation.updateLocations(start_end[0], start_end[1]);
        //sync with ui thread
        syncPageTurn(start_end[0]);
        //sync highlighting with ui thread
        highlightSpeechText(start_end[0], start_end[1]);
		if (DBG) Log.d(TAG, " [READER][TTS]                             [ADD ON SPEECH] [START_TEXT_SYNTHESIS]: Text = " + text);
		// If the engine is not ready, nothing is spoken and no completion arrives, so the chain
		// stops even though the state stays TTS_ON.
		if (mManager.getReaderActivity().getAccessibilityManager().getSpeechHelper().isReady()) {
			// QUEUE_ADD appends the sentence after anything already queued instead of flushing it.
			mManager.getReaderActivity().getAccessibilityManager().getSpeechHelper().getTts().speak(text, TextToSpeech.QUEUE_ADD, mReaderParameterMap);
		}
	}

	private void startTTS(String currentLoc) {
		// The state is set before synthesis so that the completion of this sentence finds TTS_ON
		// and chains.
		mTTSState = TtsState.TTS_ON;
		startTextSynthesis(currentLoc);
	}

	private void stopTextSynthesis(boolean stopEngine) {
		if (DBG) Log.d(TAG, " [READER][TTS]                             [ADD ON SPEECH] [STOP_TEXT_SYNTHESIS]");
		if (stopEngine) {
			if (mManager.getReaderActivity().getAccessibilityManager().getSpeechHelper().isReady()) {
				mManager.getReaderActivity().getAccessibilityManager().getSpeechHelper().getTts().stop();
			}
		}
		// The highlight is cleared in a Runnable posted to the UI thread, so it may run after this
		// method returns.
		mManager.getReaderActivity().runOnUiThread(new Runnable() {

			@Override
			public void run() {
				mManager.getReaderActivity().getReaderMainView().clearAllHighlightSelection();
			}
		});
	}

	private void stopTTS(boolean stopEngine) {
		// With stopEngine false, the current sentence finishes playing. Its completion then sees
		// TTS_OFF and does not chain.
		mTTSState  = TtsState.TTS_OFF;
		stopTextSynthesis(stopEngine);
	}

	/**
	 * Compares page positions. For example, with a screen end of 0.42 and a sentence at 0.45, it
	 * clears the highlight, sends a turn request carrying the location, and returns true. At 0.40
	 * it returns false and does nothing.
	 */
	private boolean turnNextPage(String currentLoc) {
		boolean retval = false;
		double currentPos = mManager.getReaderActivity().getReaderEngine().getPagePosition(currentLoc);
		if (currentPos > mScreenEndPos) {
			mManager.getReaderActivity().getReaderMainView().sendClearHighlightMsg();
			mManager.getReaderActivity().sendMessage(9, 1, 0, currentLoc);
			retval = true;
		}
		return retval;
	}

	/**
	 * Mirror of turnNextPage: a turn is requested only when the location lies before the screen
	 * start position.
	 */
	private boolean turnPrevPage(String currentLoc) {
		boolean retval = false;
		double currentPos = mManager.getReaderActivity().getReaderEngine().getPagePosition(currentLoc);
		if (currentPos < mScreenStartPos) {
			mManager.getReaderActivity().getReaderMainView().sendClearHighlightMsg();
			mManager.getReaderActivity().sendMessage(9, 1, 0, currentLoc);
			retval = true;
		}
		return retval;
	}

}
