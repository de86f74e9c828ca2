package com.lorvoro.lib.library;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import cloudapi.CloudApiServer;

import com.bn.cloud.BnCloudRequestSvc;
import com.bn.nook.app.NookApplication;
import com.bn.nook.cloud.iface.CloudUtils;
import com.bn.nook.cloud.impl.ProductSyncAdapter;
import com.bn.nook.cloud.service.CloudService;
import com.bn.nook.model.PurchaseDownloadInstallManager;
import com.bn.nook.downloads.provider.DownloadService;
import com.lorvoro.app.lib.R;
import com.lorvoro.app.oobe.OobeApplication;
import com.lorvoro.app.oobe.o.OCreditCardAddActivity;
import com.lorvoro.app.oobe.o.OCreditCardAddMasterData;
import com.lorvoro.app.oobe.o.ORegisterDevice;
import com.lorvoro.app.oobe.o.ORegisterUserLogin;

import org.junit.rules.ExternalResource;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;

/**
 * Signs in to the cloud API stand-in the way first-run setup does and runs the program until the
 * library home is open; then runs the main looper and the started cloud service for the tests.
 */
public class LibrarySession {
    public final CloudApiServer server;
    public final NookApplication app;
    private CloudService cloudService;
    private int serviceStarts;

    /** A cloud stand-in of its own for each test. */
    public static class Cloud extends ExternalResource {
        public CloudApiServer server;

        @Override
        protected void before() throws Exception {
            server = new CloudApiServer().start(0);
        }

        @Override
        protected void after() {
            server.stop();
        }
    }

    public LibrarySession(CloudApiServer server) {
        this.server = server;
        // no provider of an earlier test's application: a thread of that test (a page's task, a search)
        // that asked for one after its test ended had Robolectric make it on that application, with
        // that test's data (its master profile, its signed-in user)
        java.util.Map<String, ContentProvider> providers = ReflectionHelpers.getStaticField(ShadowContentResolver.class, "providers");
        providers.values().removeIf(provider -> provider.getContext() instanceof Application
                && provider.getContext() != RuntimeEnvironment.getApplication());
        // a new process: no answers of an earlier setup, no signed-in session or notes of an earlier test
        OobeApplication.getInstance().reset();
        for (String[] singleton : new String[][] {{"com.bn.cloud.Authentication", "s_instance"}, {"com.bn.cloud.Marshaling", "s_authV1"},
                {"com.bn.nook.cloud.sync.SyncManager", "sInstance"}, {"com.bn.nook.cloud.sync.SideloadRpSyncWorker", "sManager"},
                {"com.lorvoro.lib.nookcore.provider.AnnotationsProvider$AnnotationsDbHelper", "instance"}}) {
            ReflectionHelpers.setStaticField(ReflectionHelpers.loadClass(getClass().getClassLoader(), singleton[0]), singleton[1], null);
        }
        ReflectionHelpers.setStaticField(ProductSyncAdapter.class, "m_isInitialSync", true);
        // no download states yet, and the download state tracker listens on this test's application
        PurchaseDownloadInstallManager downloadStates = PurchaseDownloadInstallManager.getInstance();
        ReflectionHelpers.setField(downloadStates, "mRegistered", false);
        ((java.util.Map<?, ?>) ReflectionHelpers.getField(downloadStates, "mEanStateCache")).clear();
        app = (NookApplication) RuntimeEnvironment.getApplication();
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("BNCLOUD_URL", server.url())
                .putString("BNDOCS_URL", server.documentsUrl())
                .putString("BNAUTOSUGGEST_URL", server.popularSearchesUrl()).commit();
        BnCloudRequestSvc service = Robolectric.setupService(BnCloudRequestSvc.class);
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, BnCloudRequestSvc.class), service.onBind(null));
        DownloadService downloads = Robolectric.setupService(DownloadService.class);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(app, DownloadService.class),
                new ComponentName(app, DownloadService.class), downloads.onBind(null));
    }

    /** Signs in with the account and goes through first-run setup to the library home. */
    public LibraryV2Activity signIn(String email, String password) throws Exception {
        ORegisterUserLogin login = Robolectric.buildActivity(ORegisterUserLogin.class).setup().get();
        ((EditText) login.findViewById(R.id.email)).setText(email);
        ((EditText) login.findViewById(R.id.password)).setText(password);
        login.findViewById(R.id.btnSignin).performClick();
        Activity a = login;
        for (int i = 0; i < 12 && !(a instanceof LibraryV2Activity); i++) {
            if (a instanceof OCreditCardAddActivity) {
                // an account without a card skips adding one, as the screen's skip does
                OobeApplication.getInstance().reportCreditCardHasBeenHandled(a);
            }
            a = next(a);
        }
        return (LibraryV2Activity) a;
    }

    /** Robolectric only records started services: the cloud service gets its start commands here. */
    public void runStartedServices() {
        Intent started;
        while ((started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
            if (started.getComponent() != null && CloudService.class.getName().equals(started.getComponent().getClassName())) {
                if (cloudService == null) {
                    cloudService = Robolectric.buildService(CloudService.class, started).create().get();
                }
                cloudService.onStartCommand(started, 0, ++serviceStarts);
            }
        }
    }

    /** A condition a test waits for. */
    public interface Condition {
        boolean holds() throws Exception;
    }

    /** Runs the main looper and the started services until the condition holds (30 s at most). */
    public boolean waitFor(Condition condition) throws Exception {
        for (int i = 0; i < 1500; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            runStartedServices();
            if (condition.holds()) {
                return true;
            }
            Thread.sleep(20);
        }
        return false;
    }

    /**
     * Runs until the running sync is through, as the program lets it run on: a test that ended
     * before would leave its late writes to the next test's library.
     */
    public boolean waitForSyncEnd() throws Exception {
        return waitFor(() -> !CloudUtils.getSyncManager().isSyncing());
    }

    /** The texts that the activity's window shows, in view order. */
    public static List<String> shownTexts(Activity activity) {
        List<String> texts = new ArrayList<>();
        // the layout pass of the next frame (the test's clock does not run on to it by itself)
        View decor = activity.getWindow().getDecorView();
        decor.measure(View.MeasureSpec.makeMeasureSpec(decor.getWidth(), View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(decor.getHeight(), View.MeasureSpec.EXACTLY));
        decor.layout(0, 0, decor.getWidth(), decor.getHeight());
        collectTexts(decor, texts);
        return texts;
    }

    /** A finger's tap at the point, in the view's coordinates. */
    public static void tap(View view, float x, float y) {
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
    }

    private static void collectTexts(View view, List<String> texts) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collectTexts(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }

    /**
     * Runs until the activity starts the next one, and opens that one. The screens that setup
     * starts for a result run until they finish and hand their result back; then it goes on.
     */
    public Activity next(Activity from) throws Exception {
        while (true) {
            Intent[] next = new Intent[1];
            waitFor(() -> (next[0] = shadowOf(from).getNextStartedActivity()) != null);
            assertNotNull(from.getClass().getSimpleName() + " started nothing", next[0]);
            ActivityInfo info = from.getPackageManager().resolveActivity(next[0], 0).activityInfo;
            String name = info.targetActivity != null ? info.targetActivity : info.name;
            Activity started = Robolectric.buildActivity(Class.forName(name).asSubclass(Activity.class), next[0]).setup().get();
            if (!(started instanceof ORegisterDevice || started instanceof OCreditCardAddMasterData)) {
                return started;
            }
            waitFor(started::isFinishing);
            shadowOf(from).receiveResult(next[0], shadowOf(started).getResultCode(), shadowOf(started).getResultIntent());
        }
    }
}
