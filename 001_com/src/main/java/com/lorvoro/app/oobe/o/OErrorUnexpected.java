package com.lorvoro.app.oobe.o;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.bn.nook.platform.PlatformIface;
import com.lorvoro.app.lib.R;
import com.lorvoro.app.oobe.OobeApplication;
import com.lorvoro.app.oobe.OobeWorkflowError;
import com.lorvoro.styleutils.NookStyle;

/**
 * The fatal error screen of OOBE. It shows the user code of the workflow error that OobeApplication
 * recorded, and its one button skips setup. The profile screens open it with the FATAL_ERROR
 * action, whose extras carry the error source and code, or ask to hide them.
 */
public class OErrorUnexpected extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        NookStyle.apply(this);
        super.onCreate(savedInstanceState);

        if (OobeApplication.isOobePortraitModeOnly(this)) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
        }

        setContentView(R.layout.o_error_unexpected);
        String code;
        if ("com.lorvoro.app.oobe.FATAL_ERROR".equals(getIntent().getAction())) {
            code = getIntent().getBooleanExtra("oobe_error_hideFromUser", false) ? ""
                    : getIntent().getStringExtra("oobe_error_source") + "-" + getIntent().getStringExtra("oobe_error_code");
        } else {
            OobeWorkflowError error = OobeApplication.getInstance().getWorkflowError();
            code = error == null ? "" : error.getUserCode();
        }
        ((TextView) findViewById(R.id.error_code)).setText(getString(R.string.oobe_error_unexpected_code, code));

        findViewById(R.id.btnSkip).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                OobeApplication.getInstance().reportUserTappedSkipFromErrorUnexpected(OErrorUnexpected.this);
            }
        });

        PlatformIface.disableMultiWindow(this);
    }

    @Override
    public void onBackPressed() {
        //prevent back button
    }
}
