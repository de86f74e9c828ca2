/*
 * Checks that the EPUB3 first-run tips view appears once per profile and turns pages by whole
 * spreads. A proxied reader on page 5 in two-page mode feeds a TipsController and records the
 * calls it makes into one shared list. Next and previous therefore land on pages 7 and 3. A tap on
 * the centre area then removes the view and reports onOobeDone. A second controller for the same
 * profile id adds nothing.
 */
package com.bn.nook.reader.epub3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.FrameLayout;

import com.bn.nook.model.profile.Profile;
import com.bn.nook.reader.lib.interfaces.CommonReaderInterface;
import com.bn.nook.reader.lib.ui.EPubOobeView;
import com.lorvoro.app.lib.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

/**
 * The EPUB3 reader's first-run tips: shown once per profile, and their page turns step by the pages on screen.
 */
@RunWith(RobolectricTestRunner.class)
public class TipsControllerTest {
    /**
     * Calls are appended in order, so index 2 below holds only because exactly two page turns come
     * first.
     */
    private final List<String> calls = new ArrayList<>();

    /** A two-page reader on page 5 that records the calls that the tips make. */
    private CommonReaderInterface reader() {
        Profile.ProfileInfo profile = new Profile.ProfileInfo();
        profile.id = 7;
        // Each call to reader() builds a new proxy and a new ProfileInfo, but always with id 7, so
        // the later controller sees the same profile. Methods not named in the switch return null.
        return (CommonReaderInterface) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] {CommonReaderInterface.class}, (proxy, method, args) -> {
                    switch (method.getName()) {
                        case "getCurrentProfileInfo": return profile;
                        case "getProductID": return "9780000000001";
                        // With page 5 and a two-page spread, next is 5 + 2 = 7 and previous is 5 -
                        // 2 = 3, which is what the assertion expects.
                        case "getCurrentPageNumber": return 5;
                        case "isShowingTwoPage": return true;
                        case "gotoPage": calls.add("gotoPage " + args[0]); return null;
                        case "onOobeDone": calls.add("onOobeDone"); return null;
                        default: return null;
                    }
                });
    }

    @Test
    public void tutorialShowsOnceAndTurnsBySpread() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        FrameLayout root = new FrameLayout(activity);
        TipsController tips = new TipsController(activity, reader());
        tips.onInit(root, false, true);
        assertEquals(1, root.getChildCount());
        assertTrue(root.getChildAt(0) instanceof EPubOobeView);

        tips.gotoNextScreen(true);
        tips.gotoPreviousScreen(true);
        assertEquals(List.of("gotoPage 7", "gotoPage 3"), calls);

        // The tap is made inside the tips view itself, found as the root's only child.
        root.getChildAt(0).findViewById(R.id.reader_oobe_center_tap_area).performClick();
        assertEquals(0, root.getChildCount());
        assertEquals("onOobeDone", calls.get(2));

        // The profile has seen the tutorial: the next book opened shows none.
        new TipsController(activity, reader()).onInit(root, false, true);
        assertEquals(0, root.getChildCount());
    }
}
