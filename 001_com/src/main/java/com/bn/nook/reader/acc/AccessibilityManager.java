/*
 * Runs the reader's accessibility mode: it moves a speech read point through the book by sentence
 * or word, speaks the result, and switches between manual, auto and menu states. Each navigation
 * method asks the reader engine for the next or previous range, then updates the speech add-on's
 * synth location, highlight and page together. Words reached by word navigation are kept in a
 * small clipboard, which the menu dialog's look-up and spell actions read. All speech goes through
 * the AnnouncementHelper, which reads the current mode and the speech helper back from this class.
 * Mini-tool changes are posted to the UI thread.
 */
package com.bn.nook.reader.acc;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Handler;
import android.text.TextUtils;
import android.widget.ArrayAdapter;
import android.widget.Toast;

import com.bn.nook.cloud.iface.Log;
import com.lorvoro.app.lib.R;
import com.bn.nook.reader.activities.ReaderActivity;
import com.bn.nook.reader.addons.AddOnManager;
import com.bn.nook.reader.addons.speech.AddOnSpeech;
import com.bn.nook.reader.addons.speech.SpeechHelper;
import com.bn.nook.reader.lib.model.Book;
import com.lorvoro.app.AlertDialog;

public class AccessibilityManager {
    //
    // ***********************************************************************
    // Constants
    // ***********************************************************************
    //
    private static final String TAG = AccessibilityManager.class.getSimpleName();

    /**
     * Toggling moves MENU_MODE and AUTO_MODE to MANUAL_MODE and MANUAL_MODE to AUTO_MODE;
     * MENU_MODE is entered only through setReaderAccessibilityMenuMode.
     */
    public enum AccessibilityState {
        AUTO_MODE, MANUAL_MODE, MENU_MODE
    }

    public enum TtsState {
        TTS_OFF, TTS_ON, TTS_PAUSED
    }

    //
    // ***********************************************************************
    // Members
    // ***********************************************************************
    //
    private boolean mIsAccessableContent;
    private AddOnManager mAddOnManager;
    private Handler mHandler;
    private AnnouncementHelper mAnnouncementHelper;
    private SpeechHelper mSpeechHelper;
    private ArrayAdapter<String> mAdapter;
    /**
     * Holds the word most recently reached by word navigation, so the menu can look it up or spell
     * it; the menu's dismiss listener resets it to null.
     */
    private Clipboard mClipboard;

    /**
     * The spell task waiting on mHandler, or null when none is pending; it is kept so a new spell
     * request or clear() can cancel it.
     */
    private Runnable mSpellWordRunnable;

    // AccessibilityState
    private AccessibilityState mState = AccessibilityState.MANUAL_MODE;

    //
    // ***********************************************************************
    // Classes
    // ***********************************************************************
    //
    private class Clipboard {
        /**
         * Null means no word yet; the menu then shows an error toast instead of looking up or
         * spelling.
         */
        private String mWord = null;

        public Clipboard() {
        }

        public String getWord() {
            return mWord;
        }

        public void updateWord(String word) {
            mWord = word;
        }

        @Override
        public String toString() {
            return "word: '" + mWord + "'";
        }
    }

    //
    // ***********************************************************************
    // Constructor
    // ***********************************************************************
    //
    public AccessibilityManager(AddOnManager addOnManager) {
        mAddOnManager = addOnManager;

        mIsAccessableContent = false;

        // The speech helper has to exist before the AnnouncementHelper is built at the end of this
        // constructor, because that constructor calls getSpeechHelper() to register earcons and
        // every announcement checks it.
        mSpeechHelper = new SpeechHelper();
        if (mSpeechHelper.getTts() != null) {
            mSpeechHelper.getTts().getEngines();
        }

        // Create a new handler within this instance
        mHandler = new Handler();

        // Create a clipboard for word clipboard
        mClipboard = new Clipboard();

        // Create the menu adapter
        mAdapter = new ArrayAdapter<String>(mAddOnManager.getReaderActivity(),
                android.R.layout.simple_list_item_1);
        // The click handler picks the action by matching the clicked text against these same
        // strings, so item 0 is look-up and item 1 is spell.
        mAdapter.add(mAddOnManager.getReaderActivity().getString(
                R.string.accessibility_menu_lookup));
        mAdapter.add(mAddOnManager.getReaderActivity().getString(
                R.string.accessibility_menu_spell));

        // Create the proxy class to Android TTS APIs for announcing items
        mAnnouncementHelper = new AnnouncementHelper(this);
    }

    //
    // ***********************************************************************
    // Public Methods
    // ***********************************************************************
    //
    public void announcePage() {
        // For page 12 of a 300-page book this queues "Page 12 of 300" behind whatever is already
        // being spoken.
        int currentPage = Book.getInstance().getCurrentPage();
        int totalPages = Book.getInstance().getTotalPageCount();

        String announcement = "Page " + currentPage + " of " + totalPages;
        mAnnouncementHelper.addAnnouncement(announcement);

        Log.d(TAG, "announcePage: " + announcement);
    }

    /**
     * Checks if Auto Read Mode is active
     *
     * @return the True if speech is effectively automatically moving the reader
     * activity read point.
     */
    public boolean isAutoMode() {
        return (mState == AccessibilityState.AUTO_MODE) ? true : false;
    }

    /**
     * Checks if manual mode is active
     *
     * @return True if manual mode is active
     */
    public boolean isManualMode() {
        return (mState == AccessibilityState.MANUAL_MODE) ? true : false;
    }

    /**
     * Checks if menu mode is active
     *
     * @return True if menu mode is active
     */
    public boolean isMenuMode() {
        return (mState == AccessibilityState.MENU_MODE) ? true : false;
    }

    /**
     * Each navigation method does nothing once the activity is gone or finishing, so the engine
     * and speech add-on are touched only while the reader is alive.
     */
    public void moveRPToNextSentence() {
        ReaderActivity activity = mAddOnManager.getReaderActivity();

        Log.d(TAG, "moveRPToNextSentence");

        if (null != activity && !activity.isFinishing()) {
            // The engine fills offsetRange[0] with the start and offsetRange[1] with the end of
            // the range it found, and those two values drive the location, highlight and page turn
            // below.
            String[] offsetRange = new String[2];
            // Forward navigation starts searching from the end of the range last spoken, so it
            // never returns the same sentence twice.
            String endLocation = ((AddOnSpeech) mAddOnManager.getAddOnSpeech()).getSynthLocation()
                    .getEndLocation();
            String newSentence = ReaderActivity.getReaderEngine().navNextSentence(endLocation, offsetRange);

            hideMiniTools();

            ((AddOnSpeech) mAddOnManager.getAddOnSpeech()).getSynthLocation()
                    .updateLocations(offsetRange[0], offsetRange[1]);

            ((AddOnSpeech) mAddOnManager.getAddOnSpeech()).highlightSpeechText(offsetRange[0], offsetRange[1]);

            ((AddOnSpeech) mAddOnManager.getAddOnSpeech()).turnToNextPage(offsetRange[0]);

            // Spoken with a queue flush, so the new sentence cuts off any speech still playing.
            mAnnouncementHelper.readNavigationSelection(AnnouncementHelper.NavigationType.SENTENCE,
                    newSentence);

            Log.d(TAG, "moveRPToNextSentence: Earlier read point = " + endLocation
                    + ", New read point = " + offsetRange[0] + ", txt = " + newSentence);

        }

    }

    /**
     * Same steps as moveRPToNextSentence but by word, and the word is also saved to the clipboard
     * for the menu; sentence navigation leaves the clipboard as it was.
     */
    public void moveRPToNextWord() {
        ReaderActivity activity = mAddOnManager.getReaderActivity();

        if (null != activity && !activity.isFinishing()) {
            String[] offsetRange = new String[2];
            String endLocation = ((AddOnSpeech) mAddOnManager.getAddOnSpeech()).getSynthLocation()
                    .getEndLocation();
            String newWord = ReaderActivity.getReaderEngine().navNextWord(endLocation, offsetRange);

            hideMiniTools();

            mClipboard.updateWord(newWord);

            ((AddOnSpeech) mAddOnManager.getAddOnSpeech()).getSynthLocation().updateLocations(offsetRange[0],
                    offsetRange[1]);

            ((AddOnSpeech) mAddOnManager.getAddOnSpeech()).highlightSpeechText(offsetRange[0], offsetRange[1]);

            ((AddOnSpeech) mAddOnManager.getAddOnSpeech()).turnToNextPage(offsetRange[0]);

            mAnnouncementHelper.readNavigationSelection(AnnouncementHelper.NavigationType.WORD,
                    newWord);

            Log.d(TAG, "moveRPToNextWord: Earlier read point = " + endLocation
                    + ", New read point = " + offsetRange[0] + ", txt = " + newWord);
        }

    }

    /**
     * Backward navigation searches from the start of the current range, and the page turn follows
     * the end offset rather than the start.
     */
    public void moveRPToPrevSentence() {
        ReaderActivity activity = mAddOnManager.getReaderActivity();

        if (null != activity && !activity.isFinishing()) {
            String[] offsetRange = new String[2];
            String startLocation = ((AddOnSpeech) mAddOnManager.getAddOnSpeech()).getSynthLocation()
                    .getStartLocation();
            String sentence = ReaderActivity.getReaderEngine().navPrevSentence(startLocation, offsetRange);

            hideMiniTools();

            ((AddOnSpeech) mAddOnManager.getAddOnSpeech()).getSynthLocation()
                    .updateLocations(offsetRange[0], offsetRange[1]);

            ((AddOnSpeech) mAddOnManager.getAddOnSpeech()).highlightSpeechText(offsetRange[0], offsetRange[1]);

            ((AddOnSpeech) mAddOnManager.getAddOnSpeech()).turnToPrevPage(offsetRange[1]);

            mAnnouncementHelper.readNavigationSelection(AnnouncementHelper.NavigationType.SENTENCE,
                    sentence);

            Log.d(TAG, "moveRPToPrevSentence: Earlier read point = " + startLocation
                    + ", New read point = " + offsetRange[0] + ", txt = " + sentence);

        }
    }

    /**
     * Mirrors moveRPToNextWord in reverse, also saving the word to the clipboard.
     */
    public void moveRPToPrevWord() {
        ReaderActivity activity = mAddOnManager.getReaderActivity();

        if (null != activity && !activity.isFinishing()) {
            String[] offsetRange = new String[2];
            String startLocation = ((AddOnSpeech) mAddOnManager.getAddOnSpeech()).getSynthLocation()
                    .getStartLocation();
            String word = ReaderActivity.getReaderEngine().navPrevWord(startLocation, offsetRange);

            hideMiniTools();

            mClipboard.updateWord(word);

            ((AddOnSpeech) mAddOnManager.getAddOnSpeech()).getSynthLocation().updateLocations(offsetRange[0],
                    offsetRange[1]);

            ((AddOnSpeech) mAddOnManager.getAddOnSpeech()).highlightSpeechText(offsetRange[0], offsetRange[1]);

            ((AddOnSpeech) mAddOnManager.getAddOnSpeech()).turnToPrevPage(offsetRange[1]);

            mAnnouncementHelper.readNavigationSelection(AnnouncementHelper.NavigationType.WORD,
                    word);

            Log.d(TAG, "moveRPToPrevWord: Earlier read point = " + startLocation
                    + ", New read point = " + offsetRange[0] + ", txt = " + word);

        }
    }

    public void playPageTurnEarcon() {
        mAnnouncementHelper.playNavigationEarcon(AnnouncementHelper.NavigationType.PAGE);

        Log.d(TAG, "playPageTurnEarcon");
    }

    /**
     * The mode announcement flushes the speech queue, and the page number is then queued after it,
     * so the user hears the mode first.
     */
    public void setManualMode() {
        mState = AccessibilityState.MANUAL_MODE;

        // Speak manual mode
        mAnnouncementHelper.playSelection(AnnouncementHelper.AnnoucementType.READER_ACCESSIBILITY_MODE);

        // Announce the present page
        announcePage();

        // Always show the mini tools upon switching modes
        showMiniTools();
    }

    public void setReaderAccessibilityMenuMode() {
        ReaderActivity activity = mAddOnManager.getReaderActivity();

        Log.d(TAG, "setReaderAccessibilityMenuMode: mState = " + mState);

        if (null != activity && !activity.isFinishing()) {
            // Prevents a second dialog from opening while the menu is already showing, since the
            // state stays MENU_MODE until the dialog is dismissed.
            if (this.mState != AccessibilityState.MENU_MODE) {
                this.mState = AccessibilityState.MENU_MODE;

                clearHighlights();

                AlertDialog.Builder b = new AlertDialog.Builder(activity);
                b.setCancelable(true);
                b.setTitle("Accessibility Options");
                // Runs when a menu item is chosen; both actions need a word in the clipboard from
                // a prior word navigation.
                b.setAdapter(mAdapter, (DialogInterface.OnClickListener) (di, which)-> {
                    final String item = mAdapter.getItem(which);
                    final String word = mClipboard.getWord();

                    Log.d(TAG, "onClick: " + item + ", mClipboard = " + mClipboard);

                    if (item.equals(activity.getString(R.string.accessibility_menu_lookup))) {
                        if (TextUtils.isEmpty(word)) {
                            Toast.makeText(activity,
                                    R.string.accessibility_error_no_word_define,
                                    Toast.LENGTH_LONG).show();
                        } else {
                            // The word and the prompt are queued for speech while the full
                            // definition is opened on the UI thread.
                            mAnnouncementHelper.addAnnouncement(word);
                            mAnnouncementHelper.addAnnouncement(activity
                                    .getString(R.string.accessibility_define_word_prompt));

                            activity.runOnUiThread(new Runnable() {
                                public void run() {
                                    activity.getReaderMainView().showFullDefinition(word);
                                }
                            });
                        }
                    } else if (item.equals(activity.getString(R.string.accessibility_menu_spell))) {
                        if (TextUtils.isEmpty(word)) {
                            Toast.makeText(activity,
                                    R.string.accessibility_error_no_word_spell,
                                    Toast.LENGTH_LONG).show();
                        } else {
                            // Cancels any earlier spell request that has not yet run, so at most
                            // one spelling is pending.
                            if (null != mSpellWordRunnable)
                                mHandler.removeCallbacks(mSpellWordRunnable);

                            mSpellWordRunnable = createSpellWordRunnable(word);
                            // The spelling starts 500 ms later rather than at once.
                            mHandler.postDelayed(mSpellWordRunnable, 500);
                        }
                    }


                });
                final Dialog menuDialog = b.create();
                // Dismissing the menu calls toggleReaderAccessibilityMode, which from MENU_MODE
                // returns to MANUAL_MODE, shows the mini tools and announces the page; the
                // clipboard word is then cleared.
                menuDialog.setOnDismissListener(di -> {
                    toggleReaderAccessibilityMode();
                    mClipboard.updateWord(null);
                });

                // Flushes the speech queue with the menu-mode prompt before the dialog appears.
                mAnnouncementHelper.playSelection(AnnouncementHelper.AnnoucementType.READER_ACCESSIBILITY_MENU_MODE);

                // Hide the minitools when showing the menu dialog to avoid having the two open at
                // the same time.
                hideMiniTools();

                menuDialog.show();
            }
        }
    }

    /**
     * Returns true in every case; the page is announced only when the new state is MANUAL_MODE.
     */
    public boolean toggleReaderAccessibilityMode() {
        Log.d(TAG, "toggleReaderAccessibilityMode");

        if (isMenuMode()) {
            mState = AccessibilityState.MANUAL_MODE;
            showMiniTools();
        } else if (isManualMode()) {
            mState = AccessibilityState.AUTO_MODE;
            hideMiniTools();
        } else {
            mState = AccessibilityState.MANUAL_MODE;
            showMiniTools();
        }

        // Speak the new mode
        mAnnouncementHelper.playSelection(AnnouncementHelper.AnnoucementType.READER_ACCESSIBILITY_MODE);

        // Announce the present page
        if (isManualMode())
            announcePage();

        return true;
    }

    //
    // ***********************************************************************
    // Private Methods
    // ***********************************************************************
    //
    private Runnable createSpellWordRunnable(final String word) {

        // For "cat" the queue receives "cat", "c", "a", "t", "cat", each added behind the last.
        return new Runnable() {
            @Override
            public void run() {
                mAnnouncementHelper.addAnnouncement(word);

                for (int i = 0; i < word.length(); i++) {
                    mAnnouncementHelper.addAnnouncement(word.substring(i, i + 1));
                }

                mAnnouncementHelper.addAnnouncement(word);

                // Clearing the field after running lets later callers see that no spell task is
                // pending.
                if (null != mSpellWordRunnable)
                    mSpellWordRunnable = null;
            }
        };
    }

    private void clearHighlights() {
        final ReaderActivity activity = mAddOnManager.getReaderActivity();

        if (null != activity && !activity.isFinishing()) {
            activity.runOnUiThread(new Runnable() {
                public void run() {
                    activity.getReaderMainView().clearAllHighlightSelection();
                }
            });
        }
    }

    /**
     * Posted with runOnUiThread so callers on any thread can use it; it is skipped once the
     * activity is finishing.
     */
    private void hideMiniTools() {
        final ReaderActivity activity = mAddOnManager.getReaderActivity();

        if (null != activity && !activity.isFinishing()) {
            activity.runOnUiThread(new Runnable() {
                public void run() {
                    activity.hideActionBar();
                    activity.getReaderMainView().hideMiniLookupView();
                    mAddOnManager.handleMessage(7);
                }
            });
        }
    }

    private void showMiniTools() {
        final ReaderActivity activity = mAddOnManager.getReaderActivity();

        if (null != activity && !activity.isFinishing()) {
            // Make sure the minitools are shown when mode is on
            activity.runOnUiThread(new Runnable() {
                public void run() {
                    activity.showActionBar();
                    mAddOnManager.handleMessage(18);
                }
            });
        }
    }

    public void setAccessableContent(boolean isAccessableContent) {
        mIsAccessableContent = isAccessableContent;
    }

    public boolean isAccessableContent() {
        return mIsAccessableContent;
    }

    public AnnouncementHelper getAnnouncementHelper() {
        return mAnnouncementHelper;
    }

    public SpeechHelper getSpeechHelper() {
        return mSpeechHelper;
    }

    /**
     * Cancels a pending spell task and drops the manager, adapter and announcement helper, so
     * methods that use them cannot be called afterwards.
     */
    public void clear() {
        if (null != mSpellWordRunnable)
            mHandler.removeCallbacks(mSpellWordRunnable);

        mAddOnManager = null;
        mAdapter = null;
        mAnnouncementHelper = null;
    }
}
