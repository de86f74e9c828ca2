package com.bn.nook.downloads;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.EditText;

import cloudapi.CloudApiServer;

import com.bn.cloud.BnCloudRequestSvc;
import com.bn.nook.app.NookApplication;
import com.bn.nook.cloud.service.CloudService;
import com.bn.nook.downloads.provider.DownloadService;
import com.lorvoro.app.lib.R;
import com.lorvoro.app.oobe.o.ORegisterDevice;
import com.lorvoro.app.oobe.o.ORegisterUserLogin;
import com.lorvoro.lib.library.LibraryV2Activity;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

/**
 * A device signed in to the cloud API stand-in as a new user would be, from the sign-in screen to
 * the library home; the services that the app starts and binds run as they would on a device.
 */
public class SignedInCloud {
    public final CloudApiServer server;
    public final NookApplication app;
    private final Map<String, Service> services = new HashMap<>();
    private int starts;

    public SignedInCloud(CloudApiServer server) {
        this.server = server;
        app = (NookApplication) RuntimeEnvironment.getApplication();
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("BNCLOUD_URL", server.url()).commit();
        Service requests = Robolectric.setupService(BnCloudRequestSvc.class);
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, BnCloudRequestSvc.class), requests.onBind(null));
        Service downloads = Robolectric.setupService(DownloadService.class);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(app, DownloadService.class),
                new ComponentName(app, DownloadService.class), downloads.onBind(null));
    }

    /** Robolectric only records started services: the cloud service gets its start commands here. */
    public void runStartedServices() {
        Intent started;
        while ((started = shadowOf(app).getNextStartedService()) != null) {
            if (started.getComponent() != null && CloudService.class.getName().equals(started.getComponent().getClassName())) {
                Service service = services.computeIfAbsent(CloudService.class.getName(),
                        n -> Robolectric.setupService(CloudService.class));
                service.onStartCommand(started, 0, ++starts);
            }
        }
    }

    /** Runs the main looper and the started services until the condition holds (10 s at most). */
    public boolean await(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 500; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            runStartedServices();
            if (condition.getAsBoolean()) {
                return true;
            }
            Thread.sleep(20);
        }
        return false;
    }

    private Activity next(Activity from) throws Exception {
        Intent[] next = new Intent[1];
        await(() -> (next[0] = shadowOf(from).getNextStartedActivity()) != null);
        assertNotNull(from.getClass().getSimpleName() + " started nothing", next[0]);
        ActivityInfo info = from.getPackageManager().resolveActivity(next[0], 0).activityInfo;
        String name = info.targetActivity != null ? info.targetActivity : info.name;
        return Robolectric.buildActivity(Class.forName(name).asSubclass(Activity.class), next[0]).setup().get();
    }

    /** Signs in and goes through first-run setup to the library home, which it returns. */
    public Activity signIn(String email, String password) throws Exception {
        Activity login = Robolectric.buildActivity(ORegisterUserLogin.class).setup().get();
        ((EditText) login.findViewById(R.id.email)).setText(email);
        ((EditText) login.findViewById(R.id.password)).setText(password);
        login.findViewById(R.id.btnSignin).performClick();
        // device registration runs for a result; the other steps start each other
        Activity a = login;
        for (int i = 0; i < 12 && !(a instanceof LibraryV2Activity); i++) {
            Intent[] started = new Intent[1];
            Activity from = a;
            await(() -> (started[0] = shadowOf(from).peekNextStartedActivity()) != null);
            a = next(from);
            if (a instanceof ORegisterDevice) {
                Activity device = a;
                await(device::isFinishing);
                shadowOf(from).receiveResult(started[0], shadowOf(device).getResultCode(), shadowOf(device).getResultIntent());
                a = from;
            }
        }
        return a;
    }
}
