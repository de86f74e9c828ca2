/*
 * Intro screen of the setup flow that offers create-account, sign-in and skip buttons and hands
 * each tap to OobeApplication. It also feeds the shared LocalyticsUtils welcome data: onStart
 * clears it and stamps a start time, and the button handlers and Back record an action. onStop
 * reports the data, marking it ABANDONED if the action is still "NA". On start it warns when
 * storage is low. A hidden gesture, taps while volume-up is held, opens DiagnosticActivity.
 */
package com.lorvoro.app.oobe.o;

import android.app.Activity;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Paint;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.bn.nook.app.NookApplication;
import com.bn.nook.platform.PlatformIface;
import com.bn.nook.util.DeviceUtils;
import com.bn.nook.util.LegalTerms;
import com.bn.nook.util.SystemUtils;
import com.lorvoro.app.lib.R;
import com.lorvoro.app.oobe.OobeApplication;
import com.lorvoro.app.util.DiagnosticActivity;
import com.lorvoro.cloudcall.CloudCallActivityUtils;
import com.lorvoro.styleutils.NookStyle;
import com.lorvoro.usage.LocalyticsUtils;
import com.lorvoro.viewutils.KeyHeldHelper;
import com.lorvoro.viewutils.MultiClickListener;

public class OIntro extends Activity {
	
	/**
	 * Tap counter for the diagnostics gesture; onTouchEvent launches diagnostics only when its
	 * onClick returns true.
	 */
	private MultiClickListener diagnosticMCListener = new MultiClickListener(3);
    /**
     * Receives every key event from dispatchKeyEvent; it is created in onCreate, so it is null
     * before then.
     */
    private KeyHeldHelper diagnosticKeyHeldHelper;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

    	NookStyle.apply(this);
        super.onCreate(savedInstanceState);

        // lock orientation to portrait when OOBE is portrait-only
        if ( OobeApplication.isOobePortraitModeOnly(this) ) {
            setRequestedOrientation( ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT );
        }
    	
        // Created before the layout is set so any key event after that finds a helper.
        diagnosticKeyHeldHelper = new KeyHeldHelper();
        setContentView(R.layout.o_intro);
        setupUI();
        // disable multi window mode when intro view displays
        PlatformIface.disableMultiWindow(this);
    }

    @Override
    protected void onActivityResult( int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only a RESULT_OK for request code 970 repeats the create-account report; other results
        // are ignored.
        if ((requestCode == 970) && (resultCode == Activity.RESULT_OK)) {
            OobeApplication.getInstance().reportUserTappedCreateAccountFromIntroScreen(OIntro.this);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        LocalyticsUtils.getInstance().tagScreen(LocalyticsUtils.ScreenType.OOBE);

        //reset data object for new welcome screen data.
        LocalyticsUtils.getInstance().welcomeViewedData.clear();
        // The start time is stamped after clear, so each onStart begins a fresh record.
        LocalyticsUtils.getInstance().welcomeViewedData.setStartTime();

        // The flag is static, so "Welcome Start" is reported once per process even if this screen
        // is recreated or restarted.
        if(!LocalyticsUtils.isWelcomeStartEventReported) {
            LocalyticsUtils.getInstance().reportEvent("Welcome Start");
            LocalyticsUtils.isWelcomeStartEventReported = true;
        }

        if(DeviceUtils.isAvailableStorageNotEnough()) {
            // The required figure is a fixed 10000000 bytes, and the available figure is formatted
            // by the same helper for the message.
            String requiredStorage = DeviceUtils.humanReadableByteCount(10000000L, true);
            String availableStorage = DeviceUtils.humanReadableByteCount(DeviceUtils.getAvailableStorageDataDirectory(), true);
            CloudCallActivityUtils.showGenericErrorDialog(this, getString(R.string.not_enough_storage, requiredStorage, availableStorage), new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    // Dismissing the dialog in any way counts as acknowledging the storage limit.
                    OobeApplication.getInstance().reportUserAcknowledgedSpaceLimitation(OIntro.this);
                }
            });
        }
    }

    @Override
    public void onBackPressed() {
        // Back exits only when feature 5 is absent or the device was provisioned through deferred
        // sign-in; otherwise Back is swallowed.
        if(!NookApplication.hasFeature(5) || SystemUtils.isProvisionedDueToDeferredSignIn(this)) {
            finishAffinity();
            // Setting ABANDONED here means onStop reports it directly rather than converting "NA".
            LocalyticsUtils.getInstance().welcomeViewedData.mAction = "ABANDONED";
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Paired with pause in onPause so the analytics session follows the screen's foreground
        // state.
        LocalyticsUtils.getInstance().resume();
    }

    @Override
    public void onPause() {
        super.onPause();
        LocalyticsUtils.getInstance().pause();
    }

    @Override
    public void onStop() {
        super.onStop();
        //leaving without sign-in or skip counts as abandoned.
        if(LocalyticsUtils.getInstance().welcomeViewedData.mAction.equals("NA")) {
            LocalyticsUtils.getInstance().welcomeViewedData.mAction = "ABANDONED";
        }
        LocalyticsUtils.getInstance().reportWelcomeViewed();
    }

    private void setupUI() {
        final TextView btnSignUp = (TextView) findViewById(R.id.btnSignup);
        btnSignUp.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                OobeApplication.getInstance().reportUserTappedCreateAccountFromIntroScreen(OIntro.this);
            }
        });

        final TextView btnSignIn = (TextView) findViewById(R.id.btnSignin);
        // Sign-in is forced visible whatever the layout's default is.
        btnSignIn.setVisibility(View.VISIBLE);
        btnSignIn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                OobeApplication.getInstance().reportUserTappedLoginFromIntroScreen(OIntro.this);
                LocalyticsUtils.getInstance().welcomeViewedData.mAction = "SIGNIN";
            }
        });

        final TextView btnSkip = (TextView) findViewById(R.id.btnSkip);
        if(!NookApplication.hasFeature(20)) {
            // The skip label is replaced only when feature 20 is absent; otherwise the layout's
            // text stays.
            btnSkip.setText(R.string.skip);
        }
        // The OR keeps the existing paint flags and adds underlining.
        btnSkip.setPaintFlags(btnSkip.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
        btnSkip.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                OobeApplication.getInstance().reportUserTappedSkipButtonFromIntroOrRegistrationScreen(OIntro.this);
                // This label is what onStop later reports for a skip.
                LocalyticsUtils.getInstance().welcomeViewedData.mAction = "DEFER";
            }
        });

        LegalTerms.configureTextViewWithLinks(this
                , (TextView) findViewById(R.id.legal_link_text_view)
                , R.string.legal_blurb_template_login
                , OobeApplication.createLegalTermsArray());
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Every key event updates the held-key state before normal dispatch, and the helper's
        // result is ignored.
        diagnosticKeyHeldHelper.dispatchKeyEvent(event);
        return super.dispatchKeyEvent(event);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // We just care about down events
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            // If the user is holding down the volume up key and clicks, open the device diagnostics
            if (diagnosticKeyHeldHelper.isBeingHeld(KeyEvent.KEYCODE_VOLUME_UP)
                    && diagnosticMCListener.onClick()) {
                // Reached only on a down event while volume-up is held and the tap counter reports
                // completion.
                startActivity(new Intent().setComponent(new ComponentName(this, DiagnosticActivity.class)));
            }
        }

        // The touch still goes to the default handling whether or not diagnostics opened.
        return super.onTouchEvent(event);
    }
}
