package com.lorvoro.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Rect;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import cloudapi.CloudApiServer;

import com.lorvoro.app.lib.R;
import com.lorvoro.app.oobe.o.ORegisterUserLogin;
import com.lorvoro.lib.library.LibrarySession;
import com.lorvoro.lib.library.LibraryV2Activity;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowPausedSystemClock;
import org.robolectric.shadows.ShadowSystemClock;

import java.time.Duration;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

/**
 * Tests that run the app against the cloud API stand-in: the server runs on a free local port, the
 * app's cloud URL points at it and the request service is bound. The helpers sign in the way a user
 * does and follow the screens that the app starts.
 */
@Config(shadows = CloudTestBase.ShadowSleepingSystemClock.class)
public abstract class CloudTestBase {
    protected static CloudApiServer server;
    protected LibrarySession session;

    /**
     * SystemClock.sleep on a worker thread passes in wall-clock time, as on a device, instead of
     * moving the clock of every looper forward (which would fire the app's timeouts early).
     */
    @Implements(value = SystemClock.class, isInAndroidSdk = false)
    public static class ShadowSleepingSystemClock extends ShadowPausedSystemClock {
        @Implementation
        protected static void sleep(long millis) {
            if (Looper.myLooper() == Looper.getMainLooper()) {
                ShadowSystemClock.advanceBy(millis, TimeUnit.MILLISECONDS);
                return;
            }
            try {
                Thread.sleep(millis);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
    }

    @BeforeClass
    public static void startCloud() throws Exception {
        server = new CloudApiServer().start(0);
    }

    @AfterClass
    public static void stopCloud() {
        server.stop();
    }

    @Before
    public void pointAtCloud() {
        session = new LibrarySession(server);
    }

    protected static ORegisterUserLogin signIn(String email, String password) throws InterruptedException {
        ORegisterUserLogin login = Robolectric.buildActivity(ORegisterUserLogin.class).setup().get();
        ((EditText) login.findViewById(R.id.email)).setText(email);
        ((EditText) login.findViewById(R.id.password)).setText(password);
        login.findViewById(R.id.btnSignin).performClick();
        // The request runs on worker threads that hand their steps to the main looper.
        TextView error = login.findViewById(R.id.login_error);
        for (int i = 0; i < 500 && error.getVisibility() != View.VISIBLE && shadowOf(login).peekNextStartedActivity() == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        return login;
    }

    /** Signs in and follows first-run setup to the library home. */
    protected LibraryV2Activity signInToLibrary(String email, String password) throws Exception {
        return session.signIn(email, password);
    }

    /** Robolectric only records started services: the cloud service gets its start commands here. */
    protected void runStartedServices() {
        session.runStartedServices();
    }

    /** Runs the main looper (with its delayed steps) and the started services until the condition holds. */
    protected void waitFor(String what, BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            runStartedServices();
            Thread.sleep(20);
        }
        if (!condition.getAsBoolean()) {
            throw new AssertionError("timed out waiting for " + what);
        }
    }

    /** Runs the main looper and the started services until the activity starts the next one, and opens that one. */
    protected Activity next(Activity from) throws Exception {
        Intent next = null;
        for (int i = 0; i < 500 && (next = shadowOf(from).getNextStartedActivity()) == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            runStartedServices();
            Thread.sleep(20);
        }
        assertNotNull(from.getClass().getSimpleName() + " started nothing", next);
        ActivityInfo info = from.getPackageManager().resolveActivity(next, 0).activityInfo;
        String name = info.targetActivity != null ? info.targetActivity : info.name;
        return Robolectric.buildActivity(Class.forName(name).asSubclass(Activity.class), next).setup().get();
    }

    /**
     * Whether the view, laid out in the activity's window and scrolled to where it stands in a
     * scroll, shows some pixels of its own inside the window.
     */
    protected static boolean hasRoom(Activity activity, View view) {
        LibrarySession.shownTexts(activity);
        view.requestRectangleOnScreen(new Rect(0, 0, view.getWidth(), view.getHeight()), true);
        LibrarySession.shownTexts(activity);
        Rect shown = new Rect();
        return view.isShown() && view.getGlobalVisibleRect(shown) && shown.height() > 0
                && shown.bottom <= activity.getWindow().getDecorView().getHeight();
    }

    /** Opens the screen that the activity starts for a result, and hands that result back once it finishes. */
    protected void runForResult(Activity parent) throws Exception {
        Intent toChild = shadowOf(parent).peekNextStartedActivity();
        Activity child = next(parent);
        for (int i = 0; i < 500 && !child.isFinishing(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        assertEquals(child.getClass().getSimpleName() + " succeeded", Activity.RESULT_OK, shadowOf(child).getResultCode());
        shadowOf(parent).receiveResult(toChild, shadowOf(child).getResultCode(), shadowOf(child).getResultIntent());
    }
}
