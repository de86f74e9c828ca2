/*
 * Keeps one shared accessibility controller for the reader that switches between manual, auto and
 * menu states, moves the speech reading position by word or sentence, and drives a small dialog
 * that looks up or spells the last word reached. Each move asks the reader engine for the next or
 * previous range, starting from the current synthesis location, then stores the new start and end
 * back into that location, highlights them, turns the page if needed and speaks the text. Word
 * moves also save the word in an inner clipboard, which the dialog's lookup and spell items read
 * and which dismissing the dialog clears. State changes go through setManualMode,
 * setReaderAccessibilityMenuMode and toggleReaderAccessibilityMode, and each is spoken through
 * AnnouncementHelper, which reads the state back from this object, so the state is always assigned
 * before the announcement is played.
 */
package com.bn.nook.reader.lib.acc;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.os.Handler;
import android.text.TextUtils;
import android.widget.ArrayAdapter;
import android.widget.Toast;

import com.lorvoro.app.lib.R;
import com.bn.nook.reader.lib.addons.AddOnManager;
import com.bn.nook.reader.lib.addons.speech.AddOnSpeech;
import com.bn.nook.reader.lib.addons.speech.SpeechHelper;
import com.bn.nook.reader.lib.model.Book;
import com.bn.nook.reader.lib.util.Helper;
import com.bn.nook.reader.lib.util.ReaderApplication;

/**
 * this class mainly focus of controlling every aspect of reader
 * accessibility mode. Handles setting states, mange
 * tts while in menu/manual/auto modes.
 */
public class AccessibilityManager {

    // member variables
    private static final String TAG = AccessibilityManager.class.getSimpleName();

    // private member variables
    private static AccessibilityManager sInstance = null;
    /**
     * Current state; starts in manual mode and is changed only by setManualMode,
     * setReaderAccessibilityMenuMode and toggleReaderAccessibilityMode.
     */
    private AccessibilityState mState = AccessibilityState.MANUAL_MODE;

    /**
     * Pending spell-out task, kept so a second spell request can cancel one still waiting on
     * mHandler; the task sets it back to null once it has run.
     */
    private Runnable mSpellWordRunnable;
    /**
     * Created in the constructor with no looper argument, so it posts to the looper of whichever
     * thread first calls getInstance.
     */
    private Handler mHandler;
    
    /**
     * Items shown in the accessibility dialog, in order: lookup, then spell; the click handler
     * matches items by their label text.
     */
    private ArrayAdapter<String> mAdapter;
    /**
     * Holds the word most recently reached by word navigation, for the dialog's lookup and spell
     * actions.
     */
    private Clipboard mClipboard;
    
    // clip board
    private class Clipboard {
        /**
         * Null until a word move sets it, and set back to null whenever the menu dialog is
         * dismissed; sentence moves leave it unchanged.
         */
        private String mWord = null;
        
        Clipboard() {
        }

        public String getWord () {
            return mWord;
        }
        
        public void updateWord(String word) {
            mWord = word;
        }

        /** {@inheritDoc} */
        @Override
        public String toString() {
            // Gives text such as word: 'cat', or word: 'null' when no word is held.
            StringBuffer buffer = new StringBuffer();
            buffer.append("word: "  + "'" + mWord + "'");
            return buffer.toString();
        }
    }

    /**
     * Private constructor.
     */
    private AccessibilityManager() {
        if (SpeechHelper.getInstance().getTts() != null) {
            SpeechHelper.getInstance().getTts().getEngines();
        }

        // Resources and context come from the activity held by ReaderApplication, so that activity
        // must exist before the first getInstance call.
        final Resources res = ReaderApplication.getActivity().getResources();
        // A Handler made without a looper needs the constructing thread to have one, which in
        // practice means the first getInstance call must come from a looper thread such as the UI
        // thread.
        mHandler = new Handler();
        mClipboard = new Clipboard();
        // Uses the application context rather than the activity, with the platform's single-line
        // list item layout.
        mAdapter = new ArrayAdapter<String>(ReaderApplication.getActivity().getApplicationContext(),
                android.R.layout.simple_list_item_1);
        // The labels added here are the same strings the dialog click handler compares against, so
        // both must come from the same resources.
        mAdapter.add(res.getString(R.string.accessibility_menu_lookup));
        mAdapter.add(res.getString(R.string.accessibility_menu_spell));
    }

    /**
     * Gets the instance to the AccessibilityManager.
     */
    public static AccessibilityManager getInstance() {
        // Lazily built on the first call; every later call returns the same object, so the
        // clipboard, state and handler are shared by all callers.
        if (sInstance == null) {
            sInstance = new AccessibilityManager();
        }
        return sInstance;
    }
    
    /**
     * states of reader accessibility mode
     */
    public enum AccessibilityState {
        AUTO_MODE,
        MANUAL_MODE,
        MENU_MODE
    };

    /**
     * Queued with QUEUE_ADD, so it plays after any mode announcement already speaking; with
     * current page 5 of 120 it speaks "Page 5 of 120".
     */
    public void announcePage() {
        // Both numbers are read from the Book singleton at call time, so this reflects the page
        // after any turn made earlier in the same call.
        String pgStr = "Page " + Book.getInstance().getCurrentPage() + " of " + Book.getInstance().getTotalPageCount();
        AnnouncementHelper.getInstance().addAnnouncement(pgStr);
    }

    /**
     * @return true if accessibility state in auto
     */
    public boolean isAutoMode() {
        // Only one of isAutoMode, isManualMode and isMenuMode is true at a time, since they test
        // the same single field.
        return ((this.mState == AccessibilityState.AUTO_MODE) ? true : false);
    }

    /**
     * @return true if accessibility state in manual
     */
    public boolean isManualMode() {
        return ((this.mState == AccessibilityState.MANUAL_MODE) ? true : false);
    }

    /**
     * @return true if accessibility state in menu mode
     */
    public boolean isMenuMode() {
        return ((this.mState == AccessibilityState.MENU_MODE) ? true : false);
    }

    /**
     * moves reading position to next sentence.
     */
    public void moveRPToNextSentence() {
        // get currently active location
        String[] outLocs = new String[2];
        // Forward moves start from the end of the current range, so the engine finds the sentence
        // after it; the engine writes the new start into outLocs[0] and the end into outLocs[1].
        String location = ((AddOnSpeech) AddOnManager.getInstance().getAddOnSpeech()).getSynthLocation().getEndLocation();
        // The returned text is what gets spoken at the end of this method.
        String txt = ReaderApplication.getReaderEngineInterface().navNextSentence(location, outLocs);
        // Hides the action bar and mini tools before the highlight moves, so they do not cover the
        // new range.
        this.hideMiniTools();

        ((AddOnSpeech) AddOnManager.getInstance().getAddOnSpeech()).getSynthLocation().updateLocations(outLocs[0], outLocs[1]);
        ((AddOnSpeech) AddOnManager.getInstance().getAddOnSpeech()).highlightSpeechText(outLocs[0], outLocs[1]);
        ((AddOnSpeech) AddOnManager.getInstance().getAddOnSpeech()).turnToNextPage(outLocs[0]);
        // Sentence speech uses QUEUE_FLUSH, so it cuts off any earlier sentence still being read;
        // the page turn above uses the new start location, so the page follows the start of the
        // sentence.
        AnnouncementHelper.getInstance().readNavigationSelection(AnnouncementHelper.NavigationType.SENTENCE, txt);
    }

    /**
     * moves reading position to next word
     */
    public void moveRPToNextWord() {
        // get currently active location
        String[] outLocs = new String[2];
        // Same steps as the sentence move, but by word and starting from the end of the current
        // range.
        String location = ((AddOnSpeech) AddOnManager.getInstance().getAddOnSpeech()).getSynthLocation().getEndLocation();
        String txt = ReaderApplication.getReaderEngineInterface().navNextWord(location, outLocs);
        this.hideMiniTools();
        // Saving the word here is what lets the menu's lookup and spell items act on it; only word
        // moves do this.
        this.mClipboard.updateWord(txt);

        ((AddOnSpeech) AddOnManager.getInstance().getAddOnSpeech()).getSynthLocation().updateLocations(outLocs[0], outLocs[1]);
        ((AddOnSpeech) AddOnManager.getInstance().getAddOnSpeech()).highlightSpeechText(outLocs[0], outLocs[1]);
        ((AddOnSpeech) AddOnManager.getInstance().getAddOnSpeech()).turnToNextPage(outLocs[0]);
        AnnouncementHelper.getInstance().readNavigationSelection(AnnouncementHelper.NavigationType.WORD, txt);
    }

    /**
     * moves reading position to prev sentence.
     */
    public void moveRPToPrevSentence() {
        // get currently active locations
        String[] outLocs = new String[2];
        // Backward moves start from the start of the current range, so the engine finds the
        // sentence before it.
        String location = ((AddOnSpeech) AddOnManager.getInstance().getAddOnSpeech()).getSynthLocation().getStartLocation();
        String txt = ReaderApplication.getReaderEngineInterface().navPrevSentence(location, outLocs);
        this.hideMiniTools();

        ((AddOnSpeech) AddOnManager.getInstance().getAddOnSpeech()).getSynthLocation().updateLocations(outLocs[0], outLocs[1]);
        ((AddOnSpeech) AddOnManager.getInstance().getAddOnSpeech()).highlightSpeechText(outLocs[0], outLocs[1]);
        ((AddOnSpeech) AddOnManager.getInstance().getAddOnSpeech()).turnToPrevPage(outLocs[1]);
        AnnouncementHelper.getInstance().readNavigationSelection(AnnouncementHelper.NavigationType.SENTENCE, txt);
    }

    /**
     * moves reading position to prev word
     */
    public void moveRPToPrevWord() {
        // get currently active locations
        String[] outLocs = new String[2];
        String location = ((AddOnSpeech) AddOnManager.getInstance().getAddOnSpeech()).getSynthLocation().getStartLocation();
        String txt = ReaderApplication.getReaderEngineInterface().navPrevWord(location, outLocs);
        this.hideMiniTools();
        // Stores the word moved back to, replacing whatever word was held before.
        this.mClipboard.updateWord(txt);

        ((AddOnSpeech) AddOnManager.getInstance().getAddOnSpeech()).getSynthLocation().updateLocations(outLocs[0], outLocs[1]);
        ((AddOnSpeech) AddOnManager.getInstance().getAddOnSpeech()).highlightSpeechText(outLocs[0], outLocs[1]);
        ((AddOnSpeech) AddOnManager.getInstance().getAddOnSpeech()).turnToPrevPage(outLocs[1]);
        AnnouncementHelper.getInstance().readNavigationSelection(AnnouncementHelper.NavigationType.WORD, txt);
    }

    public void playPageTurnEarcon() {
        // Queues the page-turn sound after current speech; it does not turn the page itself.
        AnnouncementHelper.getInstance().playNavigationEarcon(AnnouncementHelper.NavigationType.PAGE);
    }

    /**
     * sets state to manual mode
     */
    public void setManualMode() {
        // The state is assigned first because the mode announcement below reads it to choose
        // between the manual and auto prompts.
        this.mState = AccessibilityState.MANUAL_MODE;
        // The manual prompt flushes pending speech, and the page number is then queued after it,
        // so the two are heard in that order.
        AnnouncementHelper.getInstance().playSelection(AnnouncementHelper.AnnoucementType.READER_ACCESSIBILITY_MODE);
        this.announcePage();
        this.showMiniTools();
    }
     /**
     * sets state to menu mode
     */
    public void setReaderAccessibilityMenuMode() {
        // Guards against opening a second dialog while one is already open for menu mode.
        if ( this.mState == AccessibilityState.MENU_MODE) {
            return;
        }
        // Entering menu mode clears text highlights on the UI thread before the dialog appears.
        this.mState = AccessibilityState.MENU_MODE;
        this.clearHighlights();

        // The dialog title is a fixed English string, while its items come from resources.
        AlertDialog dialog = new AlertDialog.Builder(ReaderApplication.getActivity(), AlertDialog.THEME_HOLO_LIGHT)
                .setCancelable(true).setTitle("Accessibility Options")
                .setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        // Leaving the dialog goes through toggle, which moves menu mode back to
                        // manual mode, restores the mini tools and speaks the mode and page.
                        AccessibilityManager.this.toggleReaderAccessibilityMode();
                        AccessibilityManager.this.mClipboard.updateWord(null);
                    }
                }).setAdapter(mAdapter, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // which is the position of the tapped item in mAdapter, so 0 is lookup and
                        // 1 is spell.
                        String selectedString = mAdapter.getItem(which);
                        final Resources res = ReaderApplication.getActivity().getResources();
                        // Read once when the item is tapped; a null or empty word leads to a toast
                        // instead of any speech.
                        final String word = mClipboard.getWord();

                        // Items are told apart by comparing label text, not by position.
                        if (selectedString.equals(res.getString(R.string.accessibility_menu_lookup))) {
                            // TextUtils.isEmpty is true for both null and an empty string, so a
                            // cleared clipboard takes this branch.
                            if (TextUtils.isEmpty(word)) {
                                Toast.makeText(ReaderApplication.getActivity(),
                                        R.string.accessibility_error_no_word_define,
                                        Toast.LENGTH_LONG).show();
                            } else {
                                // Speaks the word and then the define prompt, both queued in that
                                // order, before the definition view opens.
                                AnnouncementHelper.getInstance().addAnnouncement(word);
                                AnnouncementHelper.getInstance().addAnnouncement(res.getString(
                                        R.string.accessibility_define_word_prompt));
                                // The definition view is shown on the UI thread, since this click
                                // may be handled elsewhere.
                                ReaderApplication.getActivity().runOnUiThread(new Runnable() {
                                    public void run() {
                                        ReaderApplication.getReaderMainViewIface().showFullDefinition(word);
                                    }
                                });
                            }
                        } else if (selectedString.equals(res.getString(R.string.accessibility_menu_spell))) {
                            if (TextUtils.isEmpty(word)) {
                                Toast.makeText(ReaderApplication.getActivity(),
                                        R.string.accessibility_error_no_word_spell,
                                        Toast.LENGTH_LONG).show();
                            } else {
                                // Cancels a spell-out still waiting, so tapping spell twice within
                                // half a second spells the word only once.
                                if (mSpellWordRunnable != null) {
                                    mHandler.removeCallbacks(mSpellWordRunnable);
                                }
                                // A new task captures the current word, so a later clipboard
                                // change does not alter what this task spells.
                                mSpellWordRunnable = createSpellWordRunnable(word);
                                // The 500 ms delay lets the dialog tap settle before the spelling
                                // starts.
                                mHandler.postDelayed(mSpellWordRunnable, 500);
                            }
                        }
                    }
                }).create();

        // Sets the dismiss listener on the built dialog with the same steps as the one passed to
        // the builder, so dismissing always returns to manual mode and clears the word.
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                AccessibilityManager.this.toggleReaderAccessibilityMode();
                AccessibilityManager.this.mClipboard.updateWord(null);
            }
        });

        // The menu prompt flushes any speech still pending, so reading stops when the menu opens.
        AnnouncementHelper.getInstance().playSelection(AnnouncementHelper.AnnoucementType.READER_ACCESSIBILITY_MENU_MODE);
        this.hideMiniTools();
        dialog.show();
    }

    /**
     * Cycles the state: menu goes to manual, manual goes to auto, and auto goes back to manual; it
     * always returns true.
     */
    public boolean toggleReaderAccessibilityMode()  {
        boolean ret = true;

        // From menu mode the mini tools come back, because opening the menu hid them.
        if (this.isMenuMode() == true) {
            this.mState = AccessibilityState.MANUAL_MODE;
            this.showMiniTools();

        } else if (this.isManualMode() == true) {
            // Auto mode hides the mini tools and, through the announcement below, queues the auto
            // prompt instead of flushing.
            this.mState = AccessibilityState.AUTO_MODE;
            this.hideMiniTools();

        } else {
            // from auto mode back to manual mode
            this.mState = AccessibilityState.MANUAL_MODE;
            this.showMiniTools();
        }
        // The announcement runs after the new state is set, since AnnouncementHelper picks its
        // prompt from that state.
        AnnouncementHelper.getInstance().playSelection(AnnouncementHelper.AnnoucementType.READER_ACCESSIBILITY_MODE);
        // The page number is added only on entering manual mode; for example, toggling from auto
        // mode speaks the manual prompt and then "Page 5 of 120".
        if (this.isManualMode() == true) {
            this.announcePage();
        }
        return ret;
    }

    /**
     * The returned task queues the whole word, then each character on its own, then the whole word
     * again; for "cat" that is five announcements: cat, c, a, t, cat.
     */
    private Runnable createSpellWordRunnable(final String word) {
        return new Runnable() {
            @Override
            public void run() {
                AnnouncementHelper.getInstance().addAnnouncement(word);
                // substring(i, i + 1) takes one UTF-16 char at a time, so the loop runs
                // word.length() times.
                for (int i = 0; i < word.length(); i++) {
                    AnnouncementHelper.getInstance().addAnnouncement(word.substring(i, i + 1));
                }
                AnnouncementHelper.getInstance().addAnnouncement(word);
                // Clearing the field marks that no spell task is waiting, so the next spell
                // request has nothing to cancel.
                if (mSpellWordRunnable != null) {
                    mSpellWordRunnable = null;
                }
            }
        };
    }
    
    private void clearHighlights() {
        // Highlight clearing touches the reader view, so it is posted to the UI thread.
        ReaderApplication.getActivity().runOnUiThread(new Runnable() {

            @Override
            public void run() {
                ReaderApplication.getReaderMainViewIface().clearAllHighlightSelection();
            }
        });
    }
    
    /**
     * The action bar is hidden on the calling thread, while the add-on message and hiding the
     * lookup view are posted to the UI thread.
     */
    private void hideMiniTools() {
        Helper.getInstance().hideActionBar();
        ReaderApplication.getActivity().runOnUiThread(new Runnable() {
            public void run() {
                // The numeric message code is passed unchanged to AddOnManager.
                AddOnManager.getInstance().handleMessage(7);
                ReaderApplication.getReaderMainViewIface().hideMiniLookupView();
            }
        });
    }

    private void showMiniTools() {
        // Unlike hideMiniTools, both steps here run directly on the calling thread.
        Helper.getInstance().showActionBar();
        AddOnManager.getInstance().handleMessage(18);
    }

    /** enum details the state of tts in the reader */
    public enum TtsState {
        /**
         * Speech states for the reader.
         */
        TTS_OFF,
        TTS_ON,
        TTS_PAUSED
    };
}
