/*
 * Hosts a preference screen as a child fragment and lets the user page through it with a page
 * footer, page keys and, on EPD devices, vertical flings. onCreateView reuses a restored child or
 * creates one through getContentFragment, hands it the "selected_preference" argument and adds it
 * once. onResume binds the footer and the list's touch handling, and onPause unbinds the footer.
 * The content fragment must implement PageFooter.IPageContent, because both onResume and the fling
 * handler cast it to that type.
 */
package com.lorvoro.lib.settings;

import android.os.Bundle;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.preference.PreferenceFragmentCompat;

import com.bn.nook.util.CrashTracker;
import com.lorvoro.lib.epdcommon.view.PageFooter;
import com.lorvoro.usage.AnalyticsManager;
import com.lorvoro.usage.AnalyticsTypes;

import com.lorvoro.lib.epdcommon.EpdPageKeyEventInterface;

import com.lorvoro.app.lib.R;

public class SettingsEpdFragment extends Fragment implements EpdPageKeyEventInterface {
    private static final String TAG = "SettingsEpdFragment";

    /**
     * Created on the first getContentFragment call and returned on every call after that, unless
     * onCreateView replaces it with a restored child.
     */
    protected Fragment mFragment;
    /**
     * Exists only between onResume and onPause, so page keys and updateFooter do nothing outside
     * that window.
     */
    private PageFooter mPageFooter;

    protected Fragment getContentFragment() {
        if (mFragment == null) {
            mFragment = new EpdPreferenceFragment();
        }

        return mFragment;
    }

    protected int getTitleResourceId() {
        return R.string.settings_title;
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View myFrag = inflater.inflate(R.layout.settings_epd, container, false);

        CrashTracker.leaveBreadcrumb("Add EpdPreferenceFragment");
        // After recreation the child manager already holds the fragment, so it is reused rather
        // than a second copy being added.
        Fragment restored = getChildFragmentManager().findFragmentById(R.id.settings_fragment);
        if (restored != null) {
            mFragment = restored;
        }
        Fragment fragment = getContentFragment();

        String selectedPreference = null;
        Bundle passedIn = getArguments();
        if (passedIn != null) {
            selectedPreference = passedIn.getString("selected_preference");
        }
        // Clearing its own arguments consumes the selection once; a later onCreateView passes a
        // null selected_preference.
        setArguments(null);
        Bundle args = new Bundle();
        args.putString("selected_preference", selectedPreference);
        fragment.setArguments(args);

        FragmentTransaction ft = getChildFragmentManager().beginTransaction();
        // Adds the child only when the container does not already hold this exact instance.
        if (getChildFragmentManager().findFragmentById(R.id.settings_fragment) != fragment) {
            ft.add(R.id.settings_fragment, fragment).commit();
        }

        // The detector is rebuilt each time the view is created; handleTouch feeds it events from
        // the list.
        mGestureDetector = new GestureDetector(getActivity(), new FlingGestureListener());

        return myFrag;
    }

    @Override
    public void onNextPageKeyEvent(KeyEvent event) {
        // Only ACTION_DOWN turns a page, so the matching key-up does not turn a second one.
        if ((mPageFooter != null) && (event.getAction() == KeyEvent.ACTION_DOWN) && (mPageFooter != null)) {
            mPageFooter.onClickNext();
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        if (mPageFooter != null) {
            // The footer is detached from the content before the reference is dropped.
            mPageFooter.setContent(null);
        }
        mPageFooter = null;
    }

    @Override
    public void onPreviousPageKeyEvent(KeyEvent event) {
        if ((mPageFooter != null) && (event.getAction() == KeyEvent.ACTION_DOWN) && (mPageFooter != null)) {
            mPageFooter.onClickPrevious();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        AnalyticsManager.getInstance().resume(getActivity(), AnalyticsTypes.ScreenType.PROFILE_SETTINGS);

        // The title we'll always desire while the SettingsEpdFragment is reported as visible
        if (getActivity() instanceof AppCompatActivity) {
            getActivity().setTitle(getTitleResourceId());
        }

        View view = getView();
        // The footer is looked up again on each resume, because onPause cleared it.
        mPageFooter = view == null ? null : (PageFooter) view.findViewById(R.id.settings_footer);
        if (mPageFooter != null) {
            mPageFooter.setContent((PageFooter.IPageContent) getContentFragment());
        }
        // When this layout has no android.R.id.list, it falls back to the preference fragment's
        // own list view.
        View listView = view == null ? null : view.findViewById(android.R.id.list);
        if (listView == null) {
            Fragment prefsFrag = getContentFragment();
            if (prefsFrag instanceof PreferenceFragmentCompat) {
                listView = ((PreferenceFragmentCompat) prefsFrag).getListView();
            }
        }

        if (listView != null) {
            listView.setOnTouchListener((v, e) -> handleTouch(v, e));
        }
    }

    /**
     * Static accessor that the inner fling listener uses to reach the current footer.
     */
    static PageFooter getPageFooter(SettingsEpdFragment settingsEpdFragment) {
        return settingsEpdFragment.mPageFooter;
    }

    public void updateFooter() {
        if (mPageFooter != null) {
            mPageFooter.updatePageNum();
        }
    }

    private GestureDetector mGestureDetector;

    /**
     * On EPD devices it consumes events the detector handles and every ACTION_MOVE, so the list
     * does not scroll on its own. Elsewhere it returns false and normal scrolling applies.
     */
    private boolean handleTouch (View v, MotionEvent event) {
        if (com.lorvoro.lib.epdcommon.EpdUtils.isEpdDevice()) {
            if (mGestureDetector.onTouchEvent(event)) {
                return true; //the gestureDetector will do the rest
            }
            else {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_MOVE:
                        return true;
                }
            }
        }
        return false;
    }

    private class FlingGestureListener extends GestureDetector.SimpleOnGestureListener {
        @Override
        public boolean onDown(MotionEvent e) {
            // Returning true from onDown lets GestureDetector keep tracking the gesture, so it can
            // report the fling.
            return true;
        }

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            // With no start event, y stays 0. Trace: start y 100 and end y 300 move down, so the
            // previous page is shown; end y 40 moves up and turns to the next page.
            float y = 0;
            if (e1 != null) {
                y = e1.getY();
            }

            if (y >= 0) {
                // A downward fling goes back a page, an upward one goes forward
                if (e2.getY() > y) {
                    ((PageFooter.IPageContent) getContentFragment()).onPrevPage();
                } else {
                    ((PageFooter.IPageContent) getContentFragment()).onNextPage();
                }
                if (getPageFooter(SettingsEpdFragment.this) != null) {
                    getPageFooter(SettingsEpdFragment.this).updatePageNum();
                }
            }
            return true;
        }

        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
            // Consuming scrolls keeps the list from scrolling, so only flings change the page.
            return true;
        }
    }

    /**
     * Forwards the key only when the content is an EpdPreferenceFragment; any other content
     * ignores it.
     */
    public void clickPreference(String key)
    {
        Fragment fragment = getContentFragment();
        if (fragment instanceof EpdPreferenceFragment) {
            ((EpdPreferenceFragment)fragment).clickPreference(key);
        }
    }
}
