/*
 * Registers this device with the cloud while a wait screen shows, and reports the outcome to
 * OobeApplication. onCreate starts one registration; its callback is moved to the main thread,
 * where handleStatus sorts the result into success, a transport problem or a fatal error. The
 * first transport problem opens the wifi picker, whose return as request 990 starts registration
 * again. A second transport problem is reported as a repeated network failure instead.
 */
package com.lorvoro.app.oobe.o;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.widget.TextView;

import com.bn.authentication.AuthenticationManager;
import com.bn.authentication.AuthenticationRequestStatus;
import com.bn.authentication.IAuthenticationCallbackHandler;
import com.bn.nook.cloud.iface.Log;
import com.bn.nook.platform.PlatformIface;
import com.lorvoro.app.lib.R;
import com.lorvoro.app.oobe.AuthError;
import com.lorvoro.app.oobe.OobeApplication;
import com.lorvoro.app.oobe.OobeWorkflowError;
import com.lorvoro.styleutils.NookStyle;

/**
 * Registers the device with the cloud behind a wait screen, started for result, and reports each
 * outcome to OobeApplication.
 */
public class ORegisterDevice extends Activity {

    /**
     * Allows only one trip to the wifi picker; a second transport failure ends the attempt.
     */
    private boolean networkFailureAlreadyOccurredAndStartedWifiPicker;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        NookStyle.apply(this);
        super.onCreate(savedInstanceState);

        if (OobeApplication.isOobePortraitModeOnly(this)) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
        }

        setContentView(R.layout.o_wait_generic);
        ((TextView) findViewById(R.id.title)).setText(R.string.oobe_register_device_title);

        // Registration starts on every creation, including a recreated instance, since
        // savedInstanceState is not checked.
        registerDevice();
        PlatformIface.disableMultiWindow(this);
    }

    private void registerDevice() {
        // Each attempt builds a new manager and handler; the one-trip flag lives in the activity,
        // so it survives retries.
        new AuthenticationManager(this).registerDevice(new DeviceRegistrationCallbackHandler());
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // retry once the wifi picker returns
        if (requestCode == 990) {
            // The result code is not checked, so a cancelled picker also starts another attempt.
            registerDevice();
        }
    }

    @Override
    public void onBackPressed() {
        //prevent back button
    }

    /**
     * Runs on the main thread, reached only through DeviceRegistrationCallbackHandler.
     */
    private void handleStatus(AuthenticationRequestStatus status) {
        // A device registered earlier counts as success.
        if (status.isOk() || "E_ALREADY_REGISTERED".equals(status.errorCode())) {
            Log.d("Oobe", "ORegisterDevice: device registered");
            OobeApplication.getInstance().reportDeviceRegistrationSuccess(this);
            return;
        }
        // The error is built before branching because its own classification decides between the
        // picker and the fatal path.
        OobeWorkflowError owe = new OobeWorkflowError(
                OobeWorkflowError.Source.DEVICE_REGISTRATION__REMOTE_PROBLEM, new AuthError(status));
        if (owe.isPossiblyRecoverableTransportProblem()) {
            // The flag is set before the picker opens. First transport failure: picker, then
            // retry. Second transport failure: the repeated-network report below, with no further
            // retry.
            if (!networkFailureAlreadyOccurredAndStartedWifiPicker) {
                networkFailureAlreadyOccurredAndStartedWifiPicker = true;
                Log.d("Oobe", "ORegisterDevice: device registration failed due to network problem");
                OobeApplication.getInstance().startWifiPickerActivityForResult(this);
            } else {
                OobeApplication.getInstance().reportDeviceRegistrationFailedDueToRepeatedNetworkProblem(this);
            }
        } else {
            Log.d("Oobe", "ORegisterDevice: device registration failed due to unexpected problem");
            // Any failure that is not a possibly recoverable transport problem ends the run as
            // fatal, tagged as a remote registration problem.
            OobeApplication.getInstance().reportFatalError(this, owe);
        }
    }

    /**
     * The result may arrive on another thread; it is handled on the main thread.
     */
    private class DeviceRegistrationCallbackHandler implements IAuthenticationCallbackHandler {
        @Override
        public void handle(final AuthenticationRequestStatus status) {
            // Marshals the status to the main thread before any UI or OobeApplication call.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    handleStatus(status);
                }
            });
        }
    }
}
