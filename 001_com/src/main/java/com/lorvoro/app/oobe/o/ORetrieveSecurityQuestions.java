/*
 * Fetches the security questions that account creation offers, behind a wait screen, and reports
 * them to OobeApplication. onCreate binds the cloud request service with this activity as
 * listener; the connection callback sends the request, and its response is handled on the main
 * thread. handleResponse turns a failed status or an error payload into a cloud error code and
 * classifies it: a first transport problem opens the wifi picker and request 990 resends, a
 * repeated one is reported as such, and any other is fatal. A missing, unreadable or empty
 * question list is fatal too; otherwise the questions are reported in server order.
 */
package com.lorvoro.app.oobe.o;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.widget.TextView;

import com.bn.cloud.BnCloudRequest;
import com.bn.cloud.BnCloudRequestStatus;
import com.bn.cloud.BnCloudRequestSvcManager;
import com.bn.cloud.IBnCloudCallbackHandler;
import com.bn.cloud.ServiceUnavailableException;
import com.bn.gpb.GpbCommons;
import com.bn.gpb.account.GpbAccount;
import com.bn.nook.cloud.iface.Log;
import com.bn.nook.platform.PlatformIface;
import com.lorvoro.app.lib.R;
import com.lorvoro.app.oobe.OobeApplication;
import com.lorvoro.app.oobe.OobeWorkflowError;
import com.lorvoro.app.oobe.SecurityQuestion;
import com.lorvoro.cloudcall.CloudClassifiableError;
import com.lorvoro.styleutils.NookStyle;
import com.google.protobuf.InvalidProtocolBufferException;

/**
 * Fetches the security questions that account creation offers, behind a wait screen started for
 * result 970, and reports them to OobeApplication.
 */
public class ORetrieveSecurityQuestions extends Activity implements BnCloudRequestSvcManager.ServiceStatus {

    /**
     * Set when the service connects, and cleared on disconnect and in onDestroy after shutdown.
     */
    private BnCloudRequestSvcManager mCloudRequestManager;
    /**
     * Allows only one trip to the wifi picker; a second transport failure ends the fetch.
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
        ((TextView) findViewById(R.id.title)).setText(R.string.oobe_intro_loading);

        // The request cannot go out yet; it is sent once the service connects.
        connect();
        PlatformIface.disableMultiWindow(this);
    }

    @Override
    protected void onDestroy() {
        if (mCloudRequestManager != null) {
            mCloudRequestManager.shutdown();
            mCloudRequestManager = null;
        }
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        //prevent back button
    }

    private void connect() {
        try {
            // Passes this activity as the listener, so onServiceConnectedBnCloudRequestSvc below
            // receives the manager.
            BnCloudRequestSvcManager.getRequestHandler(this, this);
        } catch (ServiceUnavailableException e) {
            Log.e("Oobe", "ORetrieveSecurityQuestions: no cloud request service", e);
            OobeApplication.getInstance().reportFatalError(this,
                    new OobeWorkflowError(OobeWorkflowError.Source.RETRIEVE_SECURITY_QUESTIONS__NO_LOCAL_SERVICE));
        }
    }

    @Override
    public void onServiceConnectedBnCloudRequestSvc(BnCloudRequestSvcManager handler) {
        mCloudRequestManager = handler;
        // Every connection, including a reconnection, sends a new request.
        sendRequest();
    }

    @Override
    public void onServiceDisconnectedBnCloudRequestSvc() {
        mCloudRequestManager = null;
    }

    private void sendRequest() {
        // The request body is an empty SecurityQuestionRequestV1; the call is named
        // GetSecurityQuestion, version "1", with high priority.
        BnCloudRequest request = new BnCloudRequest(BnCloudRequest.Protocol.GPB, "GetSecurityQuestion", "1",
                GpbAccount.SecurityQuestionRequestV1.newBuilder().build().toByteArray(), 30L, BnCloudRequest.Priority.HIGH);
        try {
            mCloudRequestManager.execute(request, new IBnCloudCallbackHandler() {
                @Override
                public void handle(final BnCloudRequestStatus status, final byte[] payload, final byte[] error) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // Moves the response to the main thread, where handleResponse may
                            // report to OobeApplication.
                            handleResponse(status, payload, error);
                        }
                    });
                }
            });
        } catch (ServiceUnavailableException e) {
            Log.e("Oobe", "ORetrieveSecurityQuestions: request failed", e);
            OobeApplication.getInstance().reportFatalError(this,
                    new OobeWorkflowError(OobeWorkflowError.Source.RETRIEVE_SECURITY_QUESTIONS__NO_LOCAL_SERVICE));
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // retry once the wifi picker returns
        if (requestCode == 990 && mCloudRequestManager != null) {
            sendRequest();
        }
    }

    private void handleResponse(BnCloudRequestStatus status, byte[] payload, byte[] error) {
        // A response that reaches a finishing activity is dropped, so it reports nothing.
        if (isFinishing()) {
            return;
        }
        String cloudErrorCode = null;
        if (!status.isOk()) {
            // A failed status yields its numeric code as a string.
            cloudErrorCode = Integer.toString(status.errorCode());
        } else if (error != null) {
            try {
                // An OK status can still carry an error payload, whose code is read from the GPB
                // error message.
                cloudErrorCode = GpbCommons.Error.parseFrom(error).getErrorCode();
            } catch (InvalidProtocolBufferException e) {
                // An unreadable error payload still counts as an error, because the code is no
                // longer null.
                cloudErrorCode = "";
            }
        }
        if (cloudErrorCode != null) {
            final String code = cloudErrorCode;
            // The code is wrapped so OobeWorkflowError can classify it like any other cloud error.
            OobeWorkflowError owe = new OobeWorkflowError(OobeWorkflowError.Source.RETRIEVE_SECURITY_QUESTIONS__CRE,
                    new CloudClassifiableError() {
                        @Override
                        public String getCloudErrorCodeOrNull() {
                            return code;
                        }
                    });
            // Same rule as the other screens: a non-transport error is fatal, the first transport
            // error opens the picker, and a second one is reported as repeated.
            if (!owe.isPossiblyRecoverableTransportProblem()) {
                OobeApplication.getInstance().reportFatalError(this, owe);
            } else if (!networkFailureAlreadyOccurredAndStartedWifiPicker) {
                networkFailureAlreadyOccurredAndStartedWifiPicker = true;
                OobeApplication.getInstance().startWifiPickerActivityForResult(this);
            } else {
                OobeApplication.getInstance().reportSecurityQuestionsRetrievalFailedDueToRepeatedNetworkProblem(this);
            }
            return;
        }

        GpbAccount.SecurityQuestionResponseV1 response;
        try {
            // A missing payload and an unreadable one both end as the null-list error below.
            response = payload == null ? null : GpbAccount.SecurityQuestionResponseV1.parseFrom(payload);
        } catch (InvalidProtocolBufferException e) {
            response = null;
        }
        if (response == null) {
            OobeApplication.getInstance().reportFatalError(this,
                    new OobeWorkflowError(OobeWorkflowError.Source.RETRIEVE_SECURITY_QUESTIONS__NULL_LIST));
            return;
        }
        // An empty list has its own error source, separate from a missing one.
        if (response.getQuestionCount() == 0) {
            OobeApplication.getInstance().reportFatalError(this,
                    new OobeWorkflowError(OobeWorkflowError.Source.RETRIEVE_SECURITY_QUESTIONS__EMPTY_LIST));
            return;
        }
        SecurityQuestion[] questions = new SecurityQuestion[response.getQuestionCount()];
        // Copies id and text in the server's order, so position i here matches question i of the
        // response.
        for (int i = 0; i < questions.length; i++) {
            GpbAccount.SecurityQuestionV1 question = response.getQuestion(i);
            questions[i] = new SecurityQuestion(question.getId(), question.getQuestion());
        }
        OobeApplication.getInstance().reportSecurityQuestionsRetrieved(this, questions);
    }
}
