/*
 * Speaks accessibility prompts, navigation text and earcons through the shared TTS engine held by
 * SpeechHelper. The single instance loads localized prompt strings into a keyed map and registers
 * named earcon sounds once, when it is first built, and every later call looks prompts up by key
 * and speaks them with one shared utterance id. Each speaking method does nothing unless
 * SpeechHelper reports it is ready. Most mode and navigation speech uses QUEUE_FLUSH to cut off
 * whatever is pending, while plain announcements and earcons use QUEUE_ADD to play after it, so a
 * caller that plays a flushing mode prompt and then adds a page number hears both, in that order.
 */
package com.bn.nook.reader.lib.acc;

import android.content.res.Resources;
import android.speech.tts.TextToSpeech;

import com.lorvoro.app.lib.R;
import com.bn.nook.reader.lib.addons.speech.SpeechHelper;
import com.bn.nook.reader.lib.util.Helper;
import com.bn.nook.reader.lib.util.ReaderApplication;

import java.util.HashMap;
import java.util.Map;

/**
 * This class queues accessibility specific announcements and earcons
 * and reads navigation selections through the tts engine.
 */
public class AnnouncementHelper {

    // member variables
    private static Resources sAccessibilityResources;
    /**
     * Lazily built on the first getInstance call and then shared.
     */
    private static AnnouncementHelper sInstance = null;

    // private member variable
    private Map<String, Announcement> mAnnouncementMap = new HashMap<String, Announcement>(100);
    private Map<String, String> errAnnouncementMap = new HashMap<String, String>(10);
    /**
     * Passed to every speak call, giving each utterance from this class the same id,
     * "Announcement".
     */
    private HashMap<String, String>announcementParameterMap;
    
    /**
     * Gets the instance to the AnnouncementHelper.
     */
    public static AnnouncementHelper getInstance() {
        // The first call builds the prompt map and registers earcons, so it needs the reader
        // activity and, for earcons, a TTS engine to exist already.
        if (sInstance == null) {
            sInstance = new AnnouncementHelper();
        }
        return sInstance;
    }

    /**
     * Private constructor.
     */
    private AnnouncementHelper() {
        // Resources come from the activity held by ReaderApplication at construction time.
        sAccessibilityResources
         = ReaderApplication.getActivity().getResources();
        // Made once and reused for all speak calls.
        announcementParameterMap = new HashMap<String, String>();
        announcementParameterMap.put(
                            TextToSpeech.Engine.KEY_PARAM_UTTERANCE_ID,
                            "Announcement");

        // Prompts load before earcons; the mode and setting lookups elsewhere depend on the keys
        // this step puts in the map.
        this.initGlobalAnnouncements();

        // set up ear cons
        this.initEarcons();
    }

    /**
     * Given an announcement string, it is queued and played by
     * the tts engine.
     *
     * @param annStr the announcement to queue in the tts
     * engine;
     *
     */
    public void addAnnouncement(String annStr) {
        // Queued with QUEUE_ADD, so several calls in a row play in call order; when the engine is
        // not ready the text is dropped, not saved for later.
        if (SpeechHelper.getInstance().isReady() == true) {
            SpeechHelper.getInstance().getTts().speak(annStr, TextToSpeech.QUEUE_ADD,
                    announcementParameterMap);
        }
    }

    /** queues the earcon that belongs to the given navigation type */
    public void playNavigationEarcon(final NavigationType type) {
        // The names chosen here must match keys registered in initEarcons; only PAGE gets its own
        // sound, and SENTENCE and WORD share the key press sound.
        String earcon = "KeyPressReturn";
        // A null type would throw here, since a switch on an enum reads its ordinal.
        switch (type) {
            case PAGE:
                earcon = "BookPageTurn";
                break;
            case SENTENCE:
                earcon = "KeyPressReturn";
                break;

            case WORD:
                earcon = "KeyPressReturn";
                break;
        }
        // The earcon plays only if the engine is ready and the sound was registered when this
        // object was built.
        if (SpeechHelper.getInstance().isReady() == true) {
            SpeechHelper.getInstance().getTts().playEarcon(earcon, TextToSpeech.QUEUE_ADD,
                    null);
        }
    }


    /** queues correct announcement for the reader based on annSel */
    public boolean playSelection(final AnnoucementType annSel) {
        // Four of the types lead to speech; the rest reach the default branch and do nothing.
        switch (annSel) {
            case GLOBAL_ACCESSIBILITY_SETTING:
                this.announceGlobalAccessibilitySettings();
                break;

            case READER_ACCESSIBILITY_MODE:
                this.announceAccessibilityMode();
                break;

            case READER_ACCESSIBILITY_MENU_MODE:
                this.announceAccessibilityMenuMode();
                break;

            case READER_ACCESSIBILITY_CONTINUING_MENU_MODE:
                this.announceAccessibilityContinuingMenuMode();
                break;

            // CONTINIOUS_VALUE_MENU, END_OF_MENU, SPEECH_RATE_CHANGE_PROMPT and STEP_VALUE_MENU
            // end up here.
            default:
                break;
        }

        // Returns true whether or not anything was spoken.
        return true;
    }

    /** reads appropriate selection based on NavigationType */
    public boolean readNavigationSelection(final NavigationType navSel, String selText) {
        // SENTENCE and WORD speak the given text, flushing earlier speech.
        switch(navSel) {
            case SENTENCE: {
                this.readSelectedSentence(selText);
                break;
            }

            case WORD: {
                this.readSelectedWord(selText);
                break;
            }

            // PAGE reaches here and speaks nothing; page earcons go through playNavigationEarcon.
            default:
                break;
        }

        return true;
    }

    private void announceAccessibilityContinuingMenuMode() {
        // The key must be present in mAnnouncementMap, or getHint would be called on null.
        String annString = this.mAnnouncementMap.get(
                        "ReaderAccessibilityContinuingMenuMode").getHint();
        if (SpeechHelper.getInstance().isReady() == true) {
            SpeechHelper.getInstance().getTts().speak(annString, TextToSpeech.QUEUE_FLUSH,
                    announcementParameterMap);
        }
    }

    private void announceAccessibilityMenuMode() {
        String annString = this.mAnnouncementMap.get("ReaderAccessibilityMenuMode").getHint();
        if (SpeechHelper.getInstance().isReady() == true) {
            SpeechHelper.getInstance().getTts().speak(annString, TextToSpeech.QUEUE_FLUSH,
                    announcementParameterMap);
        }
    }

    private void announceAccessibilityMode() {
        // The prompt depends on the current AccessibilityManager state, so callers set that state
        // before calling; manual mode gets the manual prompt.
        if (AccessibilityManager.getInstance().isManualMode() == true) {
            String annString = this.mAnnouncementMap.get("ReaderAccessibilityModeOn").getHint();
            if (SpeechHelper.getInstance().isReady() == true) {
                SpeechHelper.getInstance().getTts().speak(annString, TextToSpeech.QUEUE_FLUSH,
                        announcementParameterMap);
            }

        } else {
            // Auto mode and menu mode both reach this branch, which queues the auto prompt with
            // QUEUE_ADD instead of flushing.
            String annString = this.mAnnouncementMap.get("ReaderAccessibilityModeOff").getHint();
            if (SpeechHelper.getInstance().isReady() == true) {
                SpeechHelper.getInstance().getTts().speak(annString, TextToSpeech.QUEUE_ADD,
                        announcementParameterMap);
            }
        }
    }

    private void announceGlobalAccessibilitySettings() {
        String annString;
        // Picks the on or off prompt from whether the current book has accessibility enabled.
        if (Helper.getInstance().isCurrentBookAccessibilityEnabled() == true) {
            annString = this.mAnnouncementMap.get("ReaderAccessibilitySettingOn").getHint();
        } else {
            annString = this.mAnnouncementMap.get("ReaderAccessibilitySettingOff").getHint();
        }
        if (SpeechHelper.getInstance().isReady() == true) {
            SpeechHelper.getInstance().getTts().speak(annString, TextToSpeech.QUEUE_FLUSH,
                    announcementParameterMap);
        }
    }

    /** Earcons played by tts engine. */
    private void initEarcons() {
        // Earcons are registered only here, which runs once from the constructor; if the engine is
        // null at that moment, none are added.
        TextToSpeech tts = SpeechHelper.getInstance().getTts();
        // Each earcon name maps to a raw sound resource inside the given package.
        if (tts != null) {
            tts.addEarcon("PixieDust",
                    "com.bn.nook.reader.activities", R.raw.pixiedust);

            tts.addEarcon("CaffineSnake",
                    "com.bn.nook.reader.activities", R.raw.caffeinesnake);

            // sentence and word navigation earcon
            tts.addEarcon("KeyPressReturn",
                    "com.bn.nook.reader.activities", R.raw.keypressreturn);

            // page turn earcon
            tts.addEarcon("BookPageTurn",
                    "com.bn.nook.reader.activities", R.raw.pageturn);
        }
    }

    /**
     * Initializes the global parameters for
     * the accessbility mode.
     */
    private void initGlobalAnnouncements() {
        // Each entry stores a localized prompt under a fixed key; the keys must match the lookups
        // in the announce methods.
        Announcement ann = new Announcement (
                        this.sAccessibilityResources.getString(R.string.accessibility_on),
                        null);
        this.mAnnouncementMap.put("ReaderAccessibilitySettingOn", ann);

        ann = new Announcement (
                        this.sAccessibilityResources.getString(R.string.accessibility_off),
                        null);
        this.mAnnouncementMap.put("ReaderAccessibilitySettingOff", ann);

        ann = new Announcement (
                        this.sAccessibilityResources.getString(
                                        R.string.accessibility_global_manual_mode),
                                        null);
        this.mAnnouncementMap.put("ReaderAccessibilityModeOn", ann);

        ann = new Announcement (
                        this.sAccessibilityResources.getString(
                                        R.string.accessibility_global_auto_mode), null);
        this.mAnnouncementMap.put("ReaderAccessibilityModeOff", ann);

        ann = new Announcement (
                        this.sAccessibilityResources.getString(
                                        R.string.accessibility_global_menu_mode), null);
        this.mAnnouncementMap.put("ReaderAccessibilityMenuMode", ann);

        ann = new Announcement (
                        this.sAccessibilityResources.getString(
                                        R.string.accessibility_global_continuing_menu_mode), null);
        this.mAnnouncementMap.put("ReaderAccessibilityContinuingMenuMode", ann);

        ann = new Announcement (
                        this.sAccessibilityResources.getString(
                                        R.string.accessibility_nav_curr_sentence), null);
        this.mAnnouncementMap.put("ReaderAccessibilityNavCurrSentence", ann);
        ann = new Announcement (
                        this.sAccessibilityResources.getString(
                                        R.string.accessibility_nav_curr_word), null);
        this.mAnnouncementMap.put("ReaderAccessibilityNavCurrWord", ann);

        ann = new Announcement (
                        this.sAccessibilityResources.getString(
                                        R.string.accessibility_nav_next_page), null);
        this.mAnnouncementMap.put("ReaderAccessibilityNavNextPage", ann);

        ann = new Announcement (
                        this.sAccessibilityResources.getString(
                                        R.string.accessibility_nav_prev_page), null);
        this.mAnnouncementMap.put("ReaderAccessibilityNavPrevPage", ann);

        ann = new Announcement (
                        this.sAccessibilityResources.getString(
                                        R.string.accessibility_nav_next_sentence), null);
        this.mAnnouncementMap.put("ReaderAccessibilityNavNextSentence", ann);

        ann = new Announcement (this.sAccessibilityResources.getString(
                        R.string.accessibility_nav_prev_sentence), null);
        this.mAnnouncementMap.put("ReaderAccessibilityNavPrevSentence", ann);

        ann = new Announcement (
                        this.sAccessibilityResources.getString(
                                        R.string.accessibility_nav_next_word), null);
        this.mAnnouncementMap.put("ReaderAccessibilityNavNextWord", ann);

        ann = new Announcement (
                        this.sAccessibilityResources.getString(
                                        R.string.accessibility_nav_prev_word), null);
        this.mAnnouncementMap.put("ReaderAccessibilityNavPrevWord", ann);
    }

    /**
     * Flushing makes a new sentence interrupt the previous one, so quick repeated moves speak only
     * the latest.
     */
    private void readSelectedSentence(String txt) {
        if (SpeechHelper.getInstance().isReady() == true) {
            SpeechHelper.getInstance().getTts().speak(txt, TextToSpeech.QUEUE_FLUSH,
                    announcementParameterMap);
        }
    }

    /**
     * Same as sentence reading: QUEUE_FLUSH replaces pending speech with the new word.
     */
    private void readSelectedWord(String txt) {
        if (SpeechHelper.getInstance().isReady() == true) {
            SpeechHelper.getInstance().getTts().speak(txt, TextToSpeech.QUEUE_FLUSH,
                    announcementParameterMap);
        }
    }

    /** class detailing annoucement */
    private class Announcement {        
        /**
         * The text spoken for this prompt.
         */
        private String mHint;

        /**
         * Only the hint is stored; the earcon argument is not kept.
         */
        public Announcement(String hint, String earcon) {
            this.mHint = hint;
        }

        String getHint() {
            return this.mHint;
        }
    }

    /** annoucements for accessiblity mode */
    enum AnnoucementType {
        /**
         * Kinds of prompt that playSelection accepts.
         */
        CONTINIOUS_VALUE_MENU,
        END_OF_MENU,
        GLOBAL_ACCESSIBILITY_SETTING,
        READER_ACCESSIBILITY_CONTINUING_MENU_MODE,
        READER_ACCESSIBILITY_MENU_MODE,
        READER_ACCESSIBILITY_MODE,
        SPEECH_RATE_CHANGE_PROMPT,
        STEP_VALUE_MENU,
    }

    /** navigation types with specific earcons */
    enum NavigationType {
        /**
         * PAGE selects the page-turn earcon; SENTENCE and WORD select both the key press earcon
         * and spoken text.
         */
        PAGE,
        SENTENCE,
        WORD,
    }
}
