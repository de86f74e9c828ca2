/*
 * Drives the device's out-of-box setup flow through one shared instance. Each screen reports its
 * outcome to a report or start method, which stores the result in an OobeData holder and opens the
 * next activity through OobeUtils. The service fetches for security questions, password
 * restrictions and device registration run as child activities started for result. The entry
 * methods start a fetch only while its data is still null, so calling them again after the child
 * finishes goes one step further. After user registration, getAccountLoaderState names the step
 * still open (promo, credit card or none). The run ends by bringing ORoot back with an extra that
 * says whether setup was completed or skipped.
 */
package com.lorvoro.app.oobe;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;

import com.bn.authentication.AuthenticationManager;
import com.bn.nook.app.InStoreNetworkListener;
import com.bn.nook.app.NookApplication;
import com.bn.nook.cloud.iface.Log;
import com.bn.nook.util.DeviceUtils;
import com.bn.nook.util.LegalTerms;
import com.bn.nook.util.SystemUtils;
import com.lorvoro.app.oobe.o.OConfirmAccountLoader;
import com.lorvoro.app.oobe.o.OCreditCardAddActivity;
import com.lorvoro.app.oobe.o.OErrorUnexpected;
import com.lorvoro.app.oobe.o.OFirst;
import com.lorvoro.app.oobe.o.OIntro;
import com.lorvoro.app.oobe.o.OIntroLoader;
import com.lorvoro.app.oobe.o.OPromo;
import com.lorvoro.app.oobe.o.ORegisterDevice;
import com.lorvoro.app.oobe.o.ORegisterUserCreate;
import com.lorvoro.app.oobe.o.ORegisterUserLogin;
import com.lorvoro.app.oobe.o.ORetrievePasswordRestrictions;
import com.lorvoro.app.oobe.o.ORetrieveSecurityQuestions;
import com.lorvoro.app.oobe.o.ORoot;
import com.lorvoro.app.profiles.ProfileActivity;
import com.lorvoro.external.AppsFlyerUtils;
import com.lorvoro.lib.epdcommon.EpdUtils;
import com.lorvoro.lib.shop.common.util.ShopPreferences;
import com.lorvoro.usage.LocalyticsUtils;
import com.lorvoro.util.AndroidUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds the state of one setup run. Both getInstance and the constructor write sInstance, so the
 * most recently built object is the shared one.
 */
public class OobeApplication {

	/**
	 * Tells how user registration ended. Only three of these values trigger a sign-in analytics
	 * report, and getAccountLoaderState treats SUCCESS_ACCOUNT_CREATED differently when choosing a
	 * credit-card step.
	 */
	public enum LoginResolution {
		SUCCESS_LOGGED_IN_TO_EXISTING_ACCOUNT,
		SUCCESS_LOGGED_IN_TO_EXISTING_ACCOUNT_SECONDARY,
		SUCCESS_ACCOUNT_CREATED,
		SUCCESS_PREREGISTERED,
		SUCCESS_ALREADY_LOGGED_IN_LOCALLY;
	}

    /**
     * The next account step returned by getAccountLoaderState. DEFAULT means no promo or
     * credit-card step is open, or the passthru debug flag is set.
     */
    public enum AccountLoaderState {
        DEFAULT,
        PROMO_LOADER,
        CREDIT_CARD_RETRIEVE,
        CREDIT_CARD_MASTER_DATA;
    }

	private static OobeApplication sInstance;

	/**
	 * Created once per instance on the first startMeUp, and connected again on every later call.
	 */
	private InStoreNetworkListener mNetworkListener;

	/**
	 * Read from the launching intent in startMeUp and handed to the login screen as prefilled
	 * credentials.
	 */
	private String debug_loginCredentialsOrNull;
	/**
	 * When true, the fetch steps are skipped and getAccountLoaderState returns DEFAULT at once.
	 */
	private boolean debug_passthru;
    /**
     * Set by gotoFatalError just before OErrorUnexpected starts, read back through
     * getWorkflowError, and cleared by reset.
     */
    public OobeWorkflowError workflowError;

    /**
     * Replaced as a whole by reset, so no result from an earlier run survives.
     */
    private OobeData oobeData;

    /**
     * Results gathered during one run. A null fetch field means that fetch has not yet succeeded,
     * and the entry methods test for null to decide whether to start it.
     */
    private static class OobeData {

        private PasswordRestrictions passwordRestrictions;
        private SecurityQuestion[] securityQuestions;
        /**
         * Set only by reportDeviceRegistrationSuccess. Once true,
         * startDeviceRegistrationActivityForResultIfNecessary no longer queries the registration
         * status.
         */
        private boolean deviceRegistrationOrPrepareSecondaryUserSucceeded;
        private LoginResolution loginResolution;
        /**
         * Allocated in the constructor, so it is never null; its resolved flag gates the
         * PROMO_LOADER state.
         */
        private PromoLoadResolution promoLoadResolution;
        private boolean creditCardResolved;
        /**
         * Set by reportNoValidCreditCardAttachedToAccount, and checked ahead of loginResolution in
         * getAccountLoaderState.
         */
        private boolean invalidCreditCard = false;
        /**
         * Passed on to the profile screen as profileGender, but only when it is not null.
         */
        private String accountCreationSex;

        public OobeData() {
            promoLoadResolution = new PromoLoadResolution();
        }

    }


    /**
     * Separates a loader that finished with no promo (resolved true, description null) from a
     * loader that has not reported yet (resolved false).
     */
    private static class PromoLoadResolution {
        private boolean resolved;
        private PromoDescription promoDescriptionOrNull;
    }

    /**
     * Built from a promo JSON object. The bitmap is not part of the JSON and is attached later
     * through setBitmap.
     */
    public static class PromoDescription {
        public final String text1;
        public final String text2;
        public final String imageUrl;
        public final String buttonName;
        public Bitmap bitmap;

        /**
         * Throws JSONException when title, note, image or buttons is absent, or when the buttons
         * array is empty. Only the caption of the first button is kept.
         */
        public PromoDescription(JSONObject jsonObject) throws JSONException {
            this.text1 = jsonObject.getString("title");
            this.text2 = jsonObject.getString("note");
            this.imageUrl = jsonObject.getString("image");
            this.buttonName = jsonObject.getJSONArray("buttons").getJSONObject(0).getString("caption");
        }

        public void setBitmap(Bitmap bitmap) {
            this.bitmap = bitmap;
        }

    }

    /**
     * Creates the shared instance on the first call. Later calls return whichever instance was
     * constructed last, since the constructor also writes sInstance.
     */
    public static OobeApplication getInstance() {
		if (sInstance == null) {
			sInstance = new OobeApplication();
		}
		return sInstance;
	}

	public OobeApplication() {
		sInstance = this;
        oobeData = new OobeData();
	}

	/**
	 * Starts the run over: discards the OobeData gathered so far and any workflow error.
	 */
	public void reset() {
        oobeData = new OobeData();
        workflowError = null;
	}

	/**
	 * Entry point from ORoot. In appliance mode, an unregistered user goes straight to login,
	 * while a registered one is reported as SUCCESS_ALREADY_LOGGED_IN_LOCALLY without finishing
	 * ORoot. Otherwise OFirst starts on top of ORoot, which stays open.
	 */
	public void startMeUp(ORoot activity) {
		if (mNetworkListener == null) {
			mNetworkListener = new InStoreNetworkListener(NookApplication.getContext());
		}
		mNetworkListener.connect();
		
		Intent intent = activity.getIntent();
		debug_loginCredentialsOrNull = intent.getStringExtra("OOBE_LOGIN_CREDENTIALS");
		debug_passthru = intent.getBooleanExtra("OOBE_PASSTHRU", false);

        intent.getBooleanExtra("OOBE_WAIT_ON_INTRO", false);

        if (EpdUtils.isApplianceMode()) {
            if (!new AuthenticationManager(activity).getUserRegistrationStatus().isRegistered()) {
                Log.d("Oobe", "user reg status: not registered");
                startRegistrationLoginActivity(activity, false, debug_loginCredentialsOrNull);
            } else {
                Log.d("Oobe", "user reg status: already registered");
                getInstance().reportUserRegistrationSuccess(activity, LoginResolution.SUCCESS_ALREADY_LOGGED_IN_LOCALLY, false);
            }
        } else {
            OobeUtils.startActivity(activity, false, OFirst.class);
        }
	}

	/**
	 * Returns null both before the promo loader reports and after it reports that there is no
	 * promo.
	 */
	public PromoDescription getPromoDescriptionOrNull() {
		return oobeData.promoLoadResolution.promoDescriptionOrNull;
	}

	public OobeWorkflowError getWorkflowError() {
		return workflowError;
	}

    /**
     * Appliance mode bypasses the intro screens and heads for login. Otherwise OIntroLoader
     * replaces the current activity.
     */
    public void startIntro(Activity currentActivity) {
        if (EpdUtils.isApplianceMode()) {
            skipIntroToLogin(currentActivity);
        } else {
            startIntroLoader(currentActivity);
        }
    }

    /**
     * While password restrictions are missing, starts their fetch for result (request 1010) and
     * leaves the caller open. Only a later call, after they are stored, opens the login screen,
     * and debug_passthru skips the fetch entirely.
     */
    private void skipIntroToLogin(Activity currentActivity) {
        //- before going straight to login, do all other service fetches first
        if (!debug_passthru) {
            if (oobeData.passwordRestrictions == null) {
                OobeUtils.startActivityForResult(
                        currentActivity,
                        false,
                        ORetrievePasswordRestrictions.class,
                        null,
                        1010
                );
                return;
            }
        }

        startRegistrationLoginActivity(currentActivity, true, debug_loginCredentialsOrNull);
    }

    private void startIntroLoader(Activity currentActivity) {
        OobeUtils.startActivity(currentActivity, true, OIntroLoader.class);
    }

    /**
     * Ends the whole setup instead of letting the user continue.
     */
    public void reportUserAcknowledgedSpaceLimitation(Activity currentActivity) {
		// abort everything
		abortOobe(currentActivity);
	}

	/**
	 * Clears application data first. Outside appliance mode the skip is also recorded (provision
	 * flag off, analytics) before abortOobe ends the activities.
	 */
	public void reportUserTappedSkipFromErrorUnexpected(Activity currentActivity) {
		NookApplication.clearApplicationData();

		if (!EpdUtils.isApplianceMode()) {
			reportSkipOobe(currentActivity);
		}

		// abort everything
		abortOobe(currentActivity);
	}

	/**
	 * finishAffinity closes this activity and the activities below it in the task that share its
	 * affinity, before selbstmord runs.
	 */
	private void abortOobe(Activity currentActivity) {
		currentActivity.finishAffinity();
		SystemUtils.selbstmord(null);
	}

	/**
	 * Records the skip, then restarts ORoot with OOBE_SKIPPED.
	 */
	public void reportUserTappedSkipButtonFromIntroOrRegistrationScreen(Activity currentActivity) {
		skipOobe(currentActivity);
	}

    /**
     * Gated the same way as skipIntroToLogin: the restriction fetch runs over the intro, which
     * stays open. The intro is finished only when the login screen is finally opened.
     */
    public void reportUserTappedLoginFromIntroScreen(Activity currentActivity) {

        // do all other service fetches first, before going straight to login
        if (!debug_passthru) {
            if (oobeData.passwordRestrictions == null) {
                OobeUtils.startActivityForResult(
                        currentActivity,
                        false,
                        ORetrievePasswordRestrictions.class,
                        null,
                        1010
                );
                return;
            }
        }

        startRegistrationLoginActivity(currentActivity, true, debug_loginCredentialsOrNull);
	}

	/**
	 * Needs two fetches, done one per call: security questions first (request 970), then password
	 * restrictions (1010). Each call starts at most one fetch and returns, so with both fetches
	 * succeeding the account form opens on the third call.
	 */
	public void reportUserTappedCreateAccountFromIntroScreen(Activity currentActivity) {

		// do all other service fetches first, before moving on
		// to the steps of account creation

		if (!debug_passthru) {
			if (oobeData.securityQuestions == null) {
				OobeUtils.startActivityForResult(
						currentActivity, 
						false,
						ORetrieveSecurityQuestions.class, 
						null,
						970
						);
				return;
			}
			if (oobeData.passwordRestrictions == null) {
				OobeUtils.startActivityForResult(
						currentActivity, 
						false,
						ORetrievePasswordRestrictions.class, 
						null,
						1010
						);
				return;
			}
		}

        OobeUtils.startActivity(currentActivity, true, ORegisterUserCreate.class, null);
	}

	/**
	 * Stores the questions, then finishes the fetch activity so the activity that started it
	 * receives RESULT_OK.
	 */
	public void reportSecurityQuestionsRetrieved(Activity currentActivity, SecurityQuestion[] securityQuestions) {
		oobeData.securityQuestions = securityQuestions;
		
		OobeUtils.finishChildActivityNoTransition(currentActivity, Activity.RESULT_OK);
	}

	/**
	 * Leaves securityQuestions null, so the next create-account tap starts the fetch again.
	 */
	public void reportSecurityQuestionsRetrievalFailedDueToRepeatedNetworkProblem(Activity currentActivity) {
		OobeUtils.finishChildActivityNoTransition(currentActivity, Activity.RESULT_CANCELED);
	}

	/**
	 * Once stored, later entry calls no longer start ORetrievePasswordRestrictions.
	 */
	public void reportPasswordRestrictionsRetrieved(Activity currentActivity, PasswordRestrictions passwordRestrictions) {
		oobeData.passwordRestrictions = passwordRestrictions;
		OobeUtils.finishChildActivityNoTransition(currentActivity, Activity.RESULT_OK);
	}

	/**
	 * Returns true when it has started ORegisterDevice for result with the caller's request code.
	 * Returns false when this run already registered the device or the authentication manager
	 * reports it as registered.
	 */
	public boolean startDeviceRegistrationActivityForResultIfNecessary(Activity currentActivity, int requestCode) {
		boolean result;
		
		if (!oobeData.deviceRegistrationOrPrepareSecondaryUserSucceeded
				&& !new AuthenticationManager(currentActivity).getDeviceRegistrationStatus().isRegistered()) {
			Log.d("Oobe", "device reg status: not registered");
			OobeUtils.startActivityForResult(currentActivity, false, ORegisterDevice.class, null, requestCode);
			result = true;
		} else {
			Log.d("Oobe", "device reg status: registered");
			result = false;
		}
		
		return result;
	}
	
	/**
	 * Returns true when it has started the restriction fetch (request 1010), meaning the caller
	 * must wait for its result. Returns false when restrictions are already stored or
	 * debug_passthru is set.
	 */
	public boolean startRetrivePasswordRestrictionActivityForResultIfNecessary(Activity currentActivity) {
		if (!debug_passthru && oobeData.passwordRestrictions == null) {
			OobeUtils.startActivityForResult(
					currentActivity, 
					false,
					ORetrievePasswordRestrictions.class, 
					null,
					1010
					);
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Marks the device as registered for this run, so later checks skip the status query.
	 */
	public void reportDeviceRegistrationSuccess(Activity currentActivity) {
		oobeData.deviceRegistrationOrPrepareSecondaryUserSucceeded = true;
		OobeUtils.finishChildActivityNoTransition(currentActivity, Activity.RESULT_OK);
	}

	/**
	 * Does not set the registration flag, so the next check starts registration again unless the
	 * status query reports the device as registered.
	 */
	public void reportDeviceRegistrationFailedDueToRepeatedNetworkProblem(ORegisterDevice deviceRegisterActivity) {
		OobeUtils.finishChildActivityNoTransition(deviceRegisterActivity, Activity.RESULT_CANCELED);
	}

	/**
	 * Replaces the current registration screen with the intro.
	 */
	public void reportBackedOutOfUserRegistration(Activity currentActivity) {
        OobeUtils.startActivity(currentActivity, true, OIntro.class);
	}

	/**
	 * Opens the login screen prefilled with what the user typed, and finishes the create screen.
	 */
	public void reportChooseLoginInsteadOfCreate(Activity currentActivity, String possibleUserEntry) {
		startRegistrationLoginActivity(currentActivity, true, possibleUserEntry);
	}

	public void reportAccountCreationSex(String sex) {
		oobeData.accountCreationSex = sex;
	}

	/**
	 * Finishes the current activity by default.
	 */
	public void reportUserRegistrationSuccess(Activity currentActivity, LoginResolution loginResolution) {
		reportUserRegistrationSuccess(currentActivity, loginResolution, true);
	}
	/**
	 * Resets the analytics customer id and reports a sign-in only for resolutions that involved a
	 * server login or account creation. Preregistered accounts get purchase password protection.
	 * The resolution is stored before OConfirmAccountLoader starts, because getAccountLoaderState
	 * reads it to choose between CREDIT_CARD_MASTER_DATA and CREDIT_CARD_RETRIEVE.
	 */
	public void reportUserRegistrationSuccess(Activity currentActivity, LoginResolution loginResolution, boolean finishActivity) {
        Context appContext = currentActivity.getApplicationContext();
        AppsFlyerUtils.resetCustomerId(appContext);

        if (loginResolution == LoginResolution.SUCCESS_LOGGED_IN_TO_EXISTING_ACCOUNT ||
                loginResolution == LoginResolution.SUCCESS_ACCOUNT_CREATED ||
                loginResolution == LoginResolution.SUCCESS_PREREGISTERED) {
            LocalyticsUtils.getInstance().signinData.mLoginStatus = LocalyticsUtils.StatusType.SUCCESS;
            LocalyticsUtils.reportSignin();
        }

        if (loginResolution == LoginResolution.SUCCESS_PREREGISTERED) {
            ShopPreferences.setPurchasePasswordProtection(true);
        }

        // Only newly created accounts turn on deferred sample import; every other resolution is
        // tracked as a sign-in event.
        if (loginResolution == LoginResolution.SUCCESS_ACCOUNT_CREATED) {
            SystemUtils.setImportDeferredSamples(currentActivity, true);
            AppsFlyerUtils.trackEventAccountCreated(appContext);
        } else {
            AppsFlyerUtils.trackEventSignin(appContext);
        }

        oobeData.loginResolution = loginResolution;

		AndroidUtils.sendBroadcastForO(
				currentActivity,
				new Intent("com.lorvoro.action.USER_REGISTRATION_SUCCESS")
				);

        startMainSuccessorActivity(currentActivity, finishActivity);
	}

	/**
	 * Marks the promo step done even when the description is null, so PROMO_LOADER is not returned
	 * again.
	 */
	public void reportPromoLoaderCompleted(PromoDescription promoDescriptionOrNull) {
		oobeData.promoLoadResolution.resolved = true;
		oobeData.promoLoadResolution.promoDescriptionOrNull = promoDescriptionOrNull;
	}

	/**
	 * Records the promo as above, then goes on to the next account step.
	 */
	public void reportPromoLoaderCompleted(Activity currentActivity, PromoDescription promoDescriptionOrNull) {
		reportPromoLoaderCompleted(promoDescriptionOrNull);
		startMainSuccessorActivity(currentActivity, true);
	}

	/**
	 * Sets the provision flag. OPromo is shown only when a promo was loaded and the device is not
	 * in appliance mode; otherwise setup finishes at once.
	 */
	public void doProvision(Activity currentActivity) {
        Log.d("Oobe", "provision");
		SystemUtils.setProvision(currentActivity, true);
		if (oobeData.promoLoadResolution.promoDescriptionOrNull == null ||
                EpdUtils.isApplianceMode()
                ) {
			reportPromoHasBeenHandled(currentActivity);
		} else {
            OobeUtils.startActivity(currentActivity, true, OPromo.class);
        }
	}

	public void reportPromoHasBeenHandled(Activity currentActivity) {
        finishOobeNormally(currentActivity);
	}

	/**
	 * Hands the raw card bytes to OCreditCardAddActivity as the cc_master_data extra, and finishes
	 * the caller.
	 */
	public void reportCreditCardMasterData(Activity currentActivity, byte[] cardMasterData) {
		OobeUtils.startActivity(
				currentActivity, 
				true,
				new Intent()
					.setComponent(new ComponentName(currentActivity, OCreditCardAddActivity.class))
					.putExtra("cc_master_data", cardMasterData)
				);
	}

	/**
	 * Records the state and goes on: getAccountLoaderState then returns CREDIT_CARD_MASTER_DATA
	 * ahead of any other credit-card choice.
	 */
	public void reportNoValidCreditCardAttachedToAccount(Activity currentActivity) {
		//go to Master Data Activity if credit card info is invalid
		oobeData.invalidCreditCard = true;
		startMainSuccessorActivity(currentActivity, true);
	}

	/**
	 * Marks credit cards as done, so getAccountLoaderState no longer returns a credit-card state,
	 * then moves on to the profile screen.
	 */
	public void reportCreditCardHasBeenHandled(Activity currentActivity) {
		oobeData.creditCardResolved = true;
		startProfileActivity(currentActivity);
	}

	public void reportFatalError(Activity currentActivity, OobeWorkflowError error) {
		gotoFatalError(currentActivity, error);
	}

	/**
	 * Uses the picker variant that also asks the system to advance once a network connects.
	 */
	public void startWifiPickerActivityForResult(Activity currentActivity) {
		startWifiPickerActivityForResult(currentActivity, true);
	}
	
	/**
	 * Starts the system wifi picker for result (request 990) without finishing the caller, then
	 * calls showInteractScreenInOobe for the appliance-mode screen handling.
	 */
	public void startWifiPickerActivityForResult(Activity currentActivity, boolean withEnable) {
		OobeUtils.startActivityForResult(
				currentActivity,
				false,
                withEnable? createExternalWifiPickerIntent() : createExternalWifiPickerIntentWithoutEnableWifi(),
				990
				);
		OobeUtils.showInteractScreenInOobe(currentActivity, null);
	}

	public SecurityQuestion[] getSecurityQuestions() {
		return oobeData.securityQuestions;
	}

	public PasswordRestrictions getPasswordRestrictions() {
		return oobeData.passwordRestrictions;
	}

	/**
	 * Always returns three entries in this order: app or device terms (depending on
	 * hasFeature(18)), store terms, then the privacy policy.
	 */
	public static LegalTerms[] createLegalTermsArray() {
        List<LegalTerms> legalTermsList = new ArrayList<LegalTerms>();

        legalTermsList.add(NookApplication.hasFeature(18)? LegalTerms.AppTerms : LegalTerms.DeviceTerms);
		legalTermsList.add(LegalTerms.StoreTerms);
		legalTermsList.add(LegalTerms.PrivacyPolicy);

        LegalTerms[] tmp = new LegalTerms[legalTermsList.size()];

		return legalTermsList.toArray(tmp);
	}

	/**
	 * The extras ask the system picker to show its button bar and to move on once a network
	 * connects; the variant below sets only the first of these.
	 */
	private Intent createExternalWifiPickerIntent() {
		Intent intent = new Intent("android.net.wifi.PICK_WIFI_NETWORK");
		intent.putExtra("extra_prefs_show_button_bar", true);
		intent.putExtra("wifi_enable_next_on_connect", true);
		return intent;
	}
	

	private Intent createExternalWifiPickerIntentWithoutEnableWifi() {
		Intent intent = new Intent("android.net.wifi.PICK_WIFI_NETWORK");
		intent.putExtra("extra_prefs_show_button_bar", true);
		return intent;
	}
	
	private void finishOobeNormally(Activity activity) {
		Log.d("Oobe", "finish oobe normally");
		restartORootToExitOrSkip(activity, "OOBE_COMPLETED");
	}

	/**
	 * Records a skip without leaving setup: clears the provision flag and sends analytics. Both
	 * skipOobe and the error-skip path call it.
	 */
	private void reportSkipOobe(Activity activity) {
        SystemUtils.setProvision(activity, false);

        LocalyticsUtils.getInstance().signinData.mDeferredLoginSelected = true;
        LocalyticsUtils.reportSignin();

        Context appContext = activity.getApplicationContext();

        LocalyticsUtils.setCustomDimensionProfileIDANDProfileType(appContext);

        AppsFlyerUtils.trackEventExploreApp(appContext);
	}
	
	private void skipOobe(Activity activity) {
        reportSkipOobe(activity);

        Log.d("Oobe", "skip oobe");

		restartORootToExitOrSkip(activity, "OOBE_SKIPPED");
	}

	/**
	 * Starts ORoot with CLEAR_TOP, which closes the activities above it in the task, and finishes
	 * the caller. The NEW_INTENT_SIGNAL extra carries OOBE_COMPLETED or OOBE_SKIPPED.
	 */
	private void restartORootToExitOrSkip(Activity activity, String signalExtra) {
		OobeUtils.startActivity(
                activity,
                true,
                new Intent()
                .setComponent(new ComponentName(activity.getApplicationContext(), ORoot.class.getName()))
                .setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                .putExtra("NEW_INTENT_SIGNAL", signalExtra)
		);
	}

    /**
     * Checks the steps in order and returns the first open one. For example, with the promo
     * resolved and a US resident whose account was just created, it returns
     * CREDIT_CARD_MASTER_DATA; after an existing-account login it returns CREDIT_CARD_RETRIEVE;
     * for a non-US resident it returns DEFAULT.
     */
    public AccountLoaderState getAccountLoaderState(Activity currentActivity) {
        do {
            if (!debug_passthru && !oobeData.promoLoadResolution.resolved) {
                return AccountLoaderState.PROMO_LOADER;
            }

            if (!debug_passthru && !oobeData.creditCardResolved && DeviceUtils.isCountryOfResidenceUS(currentActivity)) {
                if(oobeData.invalidCreditCard){
                    return AccountLoaderState.CREDIT_CARD_MASTER_DATA;
                }
                if (oobeData.loginResolution == LoginResolution.SUCCESS_ACCOUNT_CREATED) {
                    return AccountLoaderState.CREDIT_CARD_MASTER_DATA;
                } else {
                    return AccountLoaderState.CREDIT_CARD_RETRIEVE;
                }
            }
        } while (false);

        return AccountLoaderState.DEFAULT;
    }

    /**
     * Registration success, promo completion and the invalid-card report all lead back to
     * OConfirmAccountLoader.
     */
    private void startMainSuccessorActivity(Activity currentActivity, boolean finishActivity) {
        OobeUtils.startActivity(currentActivity, finishActivity, OConfirmAccountLoader.class);
    }

    /**
     * Tells the profile screen it runs inside setup, and passes the gender only when the create
     * form reported one.
     */
    private void startProfileActivity(Activity currentActivity) {
        Intent intent = new Intent();
        intent.setComponent(new ComponentName(currentActivity, ProfileActivity.class));
        intent.putExtra("inOobe", true);
        if (oobeData.accountCreationSex != null) {
            intent.putExtra("profileGender", oobeData.accountCreationSex);
        }

        OobeUtils.startActivity(currentActivity, true, intent);
    }

    private void startRegistrationLoginActivity(Activity currentActivity, boolean finishRequested, String debug_possibleUserEntry) {
        startRegistrationLoginActivity(currentActivity, finishRequested, debug_possibleUserEntry, null, null);
    }

    /**
     * The user entry reaches ORegisterUserLogin as credentialsPrepopulate; a null entry is stored
     * as a null value.
     */
    private void startRegistrationLoginActivity(Activity currentActivity, boolean finishRequested, String possibleUserEntry, String possibleEmailEntry, String possiblePasswordEntry) {
        Bundle intentExtras = new Bundle();
        intentExtras.putString("credentialsPrepopulate", possibleUserEntry);
        OobeUtils.startActivity(currentActivity, finishRequested, ORegisterUserLogin.class, intentExtras);
    }

    /**
     * Stores the error so OErrorUnexpected can read it through getWorkflowError, then starts that
     * screen. error must not be null, since toString is called for the log.
     */
    private void gotoFatalError(Activity currentActivity, OobeWorkflowError error) {
        Log.d("Oobe", error.toString());

        workflowError = error;
        OobeUtils.startActivity(currentActivity, true, OErrorUnexpected.class);
    }

	public static boolean isOobePortraitModeOnly(Context context) {
		return DeviceUtils.isPortraitOnly(context);
	}

}//OobeApplication
