/*
 * Speaks the reader's accessibility announcements and plays its earcons through the speech helper
 * owned by AccessibilityManager. The constructor loads the mode and setting prompts from resources
 * into a keyed map and registers four earcon sounds. Mode and navigation text flushes the speech
 * queue, while general announcements and earcons are added behind it. Every speaking path first
 * checks that the speech engine is ready and silently does nothing if it is not.
 */
package com.bn.nook.reader.acc;

import android.content.Context;
import android.content.res.Resources;
import android.speech.tts.TextToSpeech;

import com.lorvoro.app.lib.R;
import com.bn.nook.reader.lib.util.ReaderApplication;

import java.util.HashMap;
import java.util.Map;

/**
 * Reader accessibility announcements.
 */
public class AnnouncementHelper {
    /* Sub-Classes and Enums */
    enum AnnoucementType {CONTINIOUS_VALUE_MENU, END_OF_MENU, GLOBAL_ACCESSIBILITY_SETTING, READER_ACCESSIBILITY_CONTINUING_MENU_MODE, READER_ACCESSIBILITY_MENU_MODE, READER_ACCESSIBILITY_MODE, SPEECH_RATE_CHANGE_PROMPT, STEP_VALUE_MENU};
    enum NavigationType {PAGE, SENTENCE, WORD};

    /**
     * Keeps only the hint text; the description argument is not stored.
     */
    private class Announcement {
        private String mHint;

        public Announcement(String hint, String description) {
            mHint = hint;
        }

        String getHint() {
            return mHint;
        }
    }

    private AccessibilityManager mAccessibilityManager;
    /**
     * Every utterance is sent with the same utterance id, "Announcement".
     */
    private HashMap<String, String> announcementParameterMap;

    private Map<String, Announcement> mAnnouncementMap;
    /**
     * Static, so each new AnnouncementHelper replaces the resources held for all instances.
     */
    private static Resources sAccessibilityResources;

    /**
     * The resources must be loaded before initGlobalAnnouncements reads strings from them, and the
     * AccessibilityManager passed in must already have its speech helper for initEarcons.
     */
    public AnnouncementHelper(AccessibilityManager accessibilityManager) {
        mAnnouncementMap = new HashMap<String, Announcement>(100);
        new HashMap<AnnoucementType, Announcement>(10);

        mAccessibilityManager = accessibilityManager;

        Context context = ReaderApplication.getContext();
        sAccessibilityResources = context.getResources();

        announcementParameterMap = new HashMap<>();
        announcementParameterMap.put(TextToSpeech.Engine.KEY_PARAM_UTTERANCE_ID, "Announcement");

        initGlobalAnnouncements();
        initEarcons();
    }

    /**
     * Uses QUEUE_ADD, so announcements play one after another after any current speech.
     */
    public void addAnnouncement(String announcement) {
        // If the speech engine is not ready, do nothing
        if(!mAccessibilityManager.getSpeechHelper().isReady())
            return;

        mAccessibilityManager.getSpeechHelper().getTts().speak(announcement, TextToSpeech.QUEUE_ADD, announcementParameterMap);
    }

    /**
     * PAGE plays "BookPageTurn" and every other type plays "KeyPressReturn"; both ids must match
     * names registered in initEarcons.
     */
    public void playNavigationEarcon(NavigationType navigationType) {
        String earconId = "KeyPressReturn";
        switch(navigationType) {
            case PAGE:
                earconId = "BookPageTurn";
                break;
            default:
                break;
        }

        // If the speech engine is not ready, do nothing
        if(!mAccessibilityManager.getSpeechHelper().isReady())
            return;

        mAccessibilityManager.getSpeechHelper().getTts().playEarcon(earconId, TextToSpeech.QUEUE_ADD, null);
    }

    /**
     * Always returns true; the types not listed in the switch produce no speech.
     */
    public boolean playSelection(AnnoucementType annoucementType) {
        switch(annoucementType) {
            case GLOBAL_ACCESSIBILITY_SETTING:
                announceGlobalAccessibilitySettings();
                break;
            case READER_ACCESSIBILITY_CONTINUING_MENU_MODE:
                announceAccessibilityContinuingMenuMode();
                break;
            case READER_ACCESSIBILITY_MENU_MODE:
                announceAccessibilityMenuMode();
                break;
            case READER_ACCESSIBILITY_MODE:
                announceAccessibilityMode();
                break;
            default:
                break;
        }

        return true;
    }

    /**
     * Always returns true; PAGE has no text to read and is ignored here.
     */
    public boolean readNavigationSelection(NavigationType navigationType, String text) {
        switch(navigationType) {
            case SENTENCE:
                readSelectedSentence(text);
                break;

            case WORD:
                readSelectedWord(text);
                break;

            default:
                break;
        }

        return true;
    }

    private void announceAccessibilityContinuingMenuMode() {
        // The key must match one stored by initGlobalAnnouncements, or getHint is called on null.
        Announcement announcement = mAnnouncementMap.get("ReaderAccessibilityContinuingMenuMode");
        String hint = announcement.getHint();

        // If the speech engine is not ready, do nothing
        if(!mAccessibilityManager.getSpeechHelper().isReady())
            return;

        mAccessibilityManager.getSpeechHelper().getTts().speak(hint, TextToSpeech.QUEUE_FLUSH, announcementParameterMap);
    }

    private void announceAccessibilityMenuMode() {
        Announcement announcement = mAnnouncementMap.get("ReaderAccessibilityMenuMode");
        String hint = announcement.getHint();

        // If the speech engine is not ready, do nothing
        if(!mAccessibilityManager.getSpeechHelper().isReady())
            return;

        mAccessibilityManager.getSpeechHelper().getTts().speak(hint, TextToSpeech.QUEUE_FLUSH, announcementParameterMap);
    }

    /**
     * Manual mode speaks the "ModeOn" prompt with a flush; any other state queues the "ModeOff"
     * prompt behind current speech.
     */
    private void announceAccessibilityMode() {
        String hint;
        Announcement announcement;

        if(mAccessibilityManager.isManualMode()) {
            announcement = mAnnouncementMap.get("ReaderAccessibilityModeOn");
            hint = announcement.getHint();

            // If the speech engine is not ready, do nothing
            if(!mAccessibilityManager.getSpeechHelper().isReady())
                return;

            mAccessibilityManager.getSpeechHelper().getTts().speak(hint, TextToSpeech.QUEUE_FLUSH, announcementParameterMap);
        }
        else {
            announcement = mAnnouncementMap.get("ReaderAccessibilityModeOff");
            hint = announcement.getHint();

            // If the speech engine is not ready, do nothing
            if(!mAccessibilityManager.getSpeechHelper().isReady())
                return;

            mAccessibilityManager.getSpeechHelper().getTts().speak(hint, TextToSpeech.QUEUE_ADD, announcementParameterMap);
        }
    }

    private void announceGlobalAccessibilitySettings() {
        String hint;
        Announcement announcement;

        // The prompt follows the flag set through AccessibilityManager.setAccessableContent.
        if(mAccessibilityManager.isAccessableContent()) {
            announcement = mAnnouncementMap.get("ReaderAccessibilitySettingOn");
            hint = announcement.getHint();
        }
        else {
            announcement = mAnnouncementMap.get("ReaderAccessibilitySettingOff");
            hint = announcement.getHint();
        }

        // If the speech engine is not ready, do nothing
        if(!mAccessibilityManager.getSpeechHelper().isReady())
            return;

        mAccessibilityManager.getSpeechHelper().getTts().speak(hint, TextToSpeech.QUEUE_FLUSH, announcementParameterMap);
    }

    /**
     * Registers nothing when the speech helper has no TextToSpeech instance, in which case the
     * earcon ids above are unknown to the engine.
     */
    private void initEarcons() {
        TextToSpeech tts = mAccessibilityManager.getSpeechHelper().getTts();
        if(null != tts) {
            tts.addEarcon("PixieDust", "com.bn.nook.reader.activities", R.raw.pixiedust);
            tts.addEarcon("CaffineSnake", "com.bn.nook.reader.activities", R.raw.caffeinesnake);
            tts.addEarcon("KeyPressReturn", "com.bn.nook.reader.activities", R.raw.keypressreturn);
            tts.addEarcon("BookPageTurn", "com.bn.nook.reader.activities", R.raw.pageturn);
        }
    }

    /**
     * Fills the map with one resource string per key, each built with no description.
     */
    private void initGlobalAnnouncements() {
        Announcement announcement = new Announcement(sAccessibilityResources.getString(R.string.accessibility_on), null);
        mAnnouncementMap.put("ReaderAccessibilitySettingOn", announcement);

        announcement = new Announcement(sAccessibilityResources.getString(R.string.accessibility_off), null);
        mAnnouncementMap.put("ReaderAccessibilitySettingOff", announcement);

        announcement = new Announcement(sAccessibilityResources.getString(R.string.accessibility_global_manual_mode), null);
        mAnnouncementMap.put("ReaderAccessibilityModeOn", announcement);

        announcement = new Announcement(sAccessibilityResources.getString(R.string.accessibility_global_auto_mode), null);
        mAnnouncementMap.put("ReaderAccessibilityModeOff", announcement);

        announcement = new Announcement(sAccessibilityResources.getString(R.string.accessibility_global_menu_mode), null);
        mAnnouncementMap.put("ReaderAccessibilityMenuMode", announcement);

        announcement = new Announcement(sAccessibilityResources.getString(R.string.accessibility_global_continuing_menu_mode), null);
        mAnnouncementMap.put("ReaderAccessibilityContinuingMenuMode", announcement);

        announcement = new Announcement(sAccessibilityResources.getString(R.string.accessibility_nav_curr_sentence), null);
        mAnnouncementMap.put("ReaderAccessibilityNavCurrSentence", announcement);

        announcement = new Announcement(sAccessibilityResources.getString(R.string.accessibility_nav_curr_word), null);
        mAnnouncementMap.put("ReaderAccessibilityNavCurrWord", announcement);

        announcement = new Announcement(sAccessibilityResources.getString(R.string.accessibility_nav_next_page), null);
        mAnnouncementMap.put("ReaderAccessibilityNavNextPage", announcement);

        announcement = new Announcement(sAccessibilityResources.getString(R.string.accessibility_nav_prev_page), null);
        mAnnouncementMap.put("ReaderAccessibilityNavPrevPage", announcement);

        announcement = new Announcement(sAccessibilityResources.getString(R.string.accessibility_nav_next_sentence), null);
        mAnnouncementMap.put("ReaderAccessibilityNavNextSentence", announcement);

        announcement = new Announcement(sAccessibilityResources.getString(R.string.accessibility_nav_prev_sentence), null);
        mAnnouncementMap.put("ReaderAccessibilityNavPrevSentence", announcement);

        announcement = new Announcement(sAccessibilityResources.getString(R.string.accessibility_nav_next_word), null);
        mAnnouncementMap.put("ReaderAccessibilityNavNextWord", announcement);

        announcement = new Announcement(sAccessibilityResources.getString(R.string.accessibility_nav_prev_word), null);
        mAnnouncementMap.put("ReaderAccessibilityNavPrevWord", announcement);
    }

    /**
     * Flushes the queue so the selected sentence replaces any speech in progress.
     */
    private void readSelectedSentence(String sentence) {
        // If the speech engine is not ready, do nothing
        if(!mAccessibilityManager.getSpeechHelper().isReady())
            return;

        mAccessibilityManager.getSpeechHelper().getTts().speak(sentence, TextToSpeech.QUEUE_FLUSH, announcementParameterMap);
    }

    /**
     * Flushes the queue like readSelectedSentence, so rapid word steps speak only the latest word.
     */
    private void readSelectedWord(String word) {
        // If the speech engine is not ready, do nothing
        if(!mAccessibilityManager.getSpeechHelper().isReady())
            return;

        mAccessibilityManager.getSpeechHelper().getTts().speak(word, TextToSpeech.QUEUE_FLUSH, announcementParameterMap);
    }
}
