/*
 * Runs the manual account-creation form, which collects first and last name, email, password with
 * confirmation, and a security question and answer, then asks AuthenticationManager to create the
 * user. When the layout has a ViewFlipper the form is split into two pages: text watchers keep the
 * Next button tied to the name and email fields, and the Submit button tied to the password,
 * answer and question. Submit shows a terms dialog until the user accepts it once, then hands off
 * to the parent's proceedWithSubmit. A failed result is matched against CreateAccountError to show
 * a field-specific dialog whose dismissal refocuses that field and flips to its page; unmatched
 * failures become a retry dialog or a fatal OOBE error. EPD devices use a SecurityQuestionPicker
 * and window full-refresh handling, while other devices use a Spinner, inline TextInputLayout
 * errors and social sign-in buttons.
 */
package com.lorvoro.app.oobe.o;

import android.content.DialogInterface;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.ViewFlipper;

import androidx.appcompat.app.ActionBar;
import androidx.core.content.ContextCompat;

import com.bn.authentication.AuthenticationManager;
import com.bn.authentication.AuthenticationRequestStatus;
import com.bn.nook.app.NookApplication;
import com.bn.nook.cloud.iface.Log;
import com.bn.nook.util.ActivityHelper;
import com.bn.nook.util.LaunchUtils;
import com.bn.nook.util.DeviceUtils;
import com.bn.nook.util.LegalTerms;
import com.google.android.material.textfield.TextInputLayout;
import com.lorvoro.app.oobe.RegisterUserInputActivity;
import com.lorvoro.app.AlertDialog;
import com.lorvoro.app.oobe.AuthError;
import com.lorvoro.app.oobe.NeedHelpDialog;
import com.lorvoro.app.oobe.OobeApplication;
import com.lorvoro.app.oobe.OobeUtils;
import com.lorvoro.app.oobe.OobeWorkflowError;
import com.lorvoro.app.oobe.RegistrationUtils;
import com.lorvoro.app.oobe.SecurityQuestion;
import com.lorvoro.app.oobe.util.SecurityQuestionPicker;
import com.lorvoro.app.oobe.util.ViewFocusDismissListener;
import com.lorvoro.lib.epdcommon.EpdUtils;
import com.lorvoro.usage.AnalyticsManager;
import com.lorvoro.usage.AnalyticsTypes;
import com.lorvoro.styleutils.NookStyle;
import com.lorvoro.viewutils.ViewUtils;
import com.lorvoro.cloudcall.CloudCallActivityUtils;

import network.UrlFactory;

import java.util.ArrayList;
import java.util.List;

import com.lorvoro.app.lib.R;

/**
 * Screen used to manually create a new account.
 */
public class ORegisterUserCreate extends RegisterUserInputActivity implements View.OnFocusChangeListener {

    /**
     * Compared as plain text against passwordField, both for the inline mismatch error and for
     * enabling Submit.
     */
    private EditText passwordConfirmField;

    /**
     * Stays null when the layout has no btnNext view; updateSubmitButton reads that null to tell a
     * single-page form from a two-page one.
     */
    private View nextButton;
    /**
     * Enabled only while updateSubmitButton finds every required field filled and valid; clicking
     * it goes through onSubmitRequested.
     */
    private View submitButton;
    private EditText emailField;
    private EditText firstNameField;
    private EditText lastNameField;
    private EditText securityAnswerField;
    private EditText passwordField;

    /**
     * Null on layouts without view_flipper, which also leaves both page runnables and
     * firstPageWatcher null. Child 0 holds the name and email fields and child 1 holds the rest.
     */
    private ViewFlipper viewFlipper;

    /**
     * Social sign-in buttons, looked up and wired only on non-EPD devices.
     */
    FrameLayout facebookButton;
    FrameLayout googleButton;
    FrameLayout appleButton;

    /**
     * The first-name, last-name and answer layouts are looked up in onResume, and the other three
     * in initViews. On EPD devices all of them except passwordConfirmLayout stay null.
     */
    TextInputLayout firstNameLayout;
    TextInputLayout lastNameLayout;
    TextInputLayout emailLayout;
    TextInputLayout passwordLayout;
    TextInputLayout passwordConfirmLayout;
    TextInputLayout securityAnswerLayout;

    /**
     * Handle of the EPD focus-refresh listener. OobeUtils and EpdUtils calls return a replacement
     * each time, and onPause and onResume remove it and add it back.
     */
    private EpdUtils.EpdOnWindowFocusChangeListener dialogHandle;
    /**
     * Built lazily by showLegalDialog and then reused for every later submit.
     */
    private android.app.AlertDialog legalDialog;

    private ScrollView scrollView;
    private int pendingState = 0;

    /**
     * Bundle key under which the selected question position is saved and restored.
     */
    private final String securityQuestionKey = "EXTRA__SECURITY_QUESTION_ITEM";

    /**
     * Becomes true when the terms are accepted and is never cleared, so later submits in the same
     * activity skip the terms dialog.
     */
    private boolean legalAccepted;
    /**
     * Read from the OOBE_FAKE_SUBMIT extra; makes submitForm return false before any request is
     * sent.
     */
    private boolean fakeSubmit;
    /**
     * Read from the OOBE_DONT_VALIDATE extra; makes validateInput report no error at all.
     */
    private boolean dontValidate;

    /**
     * Set by onPause when it removed a live dialogHandle, so onResume knows it must install a new
     * one.
     */
    private boolean restoreDialog = false;
    private SecurityQuestionSpinnerListener questionListener;

    /**
     * Only one of picker and spinner is assigned: the picker on EPD devices and the spinner
     * elsewhere. Code that reads them branches the same way.
     */
    private SecurityQuestionPicker securityQuestionPicker;

    private Spinner securityQuestionSpinner;
    /**
     * Always "O". It is passed to onAccountCreated when the server reports success.
     */
    private String signupSource;

    /**
     * Passed to ViewFocusDismissListener instances so that closing an error dialog returns to the
     * page that holds the offending field.
     */
    private Runnable showFirstPageRunnable;
    private Runnable showSecondPageRunnable;
    /**
     * Rechecks only the Next button. It is attached to the name and email fields when the form has
     * two pages.
     */
    private TextWatcher firstPageWatcher;
    /**
     * Rechecks the Submit button. It is attached to the password, confirmation and answer fields,
     * and on single-page layouts to the name and email fields as well.
     */
    private TextWatcher fieldWatcher;

    /**
     * Maps a failed AuthenticationRequestStatus to the form field it concerns by looking for a
     * fixed substring in errorCode(). Each constant supplies either a customer message and a
     * dismiss listener, or a complete dialog. The listener focuses the field and runs the runnable
     * for that field's page.
     */
    protected enum CreateAccountError {
        EMAIL_IN_USE {
            protected boolean identify(AuthenticationRequestStatus authResult) {
                // This constant overrides only getAlertDialogOrNull, so its
                // getCustomerMessageOrNull stays null. The log line in reportErrorResult therefore
                // shows null for it.
                return authResult.errorCode().contains("AD1142");
            }

            public android.app.AlertDialog getAlertDialogOrNull(final ORegisterUserCreate context, String customerMessage) {
                // reportErrorResult passes the server's errorDesc in as customerMessage. When that
                // is empty, the local text is used instead, filled with the trimmed email.
                if (TextUtils.isEmpty(customerMessage)) {
                    customerMessage = context.getString(R.string.error__create_account__ad1142__email_in_use, context.getEmailTrimmed());
                }
                android.app.AlertDialog dialog = new AlertDialog.Builder(context)
                        .setTitle(R.string.podcast_generic_error_title)
                        .setMessage(customerMessage)
                        .setPositiveButton(R.string.ok, (dialog1, which) -> dialog1.dismiss())
                        .create();

                // Dismissing this dialog puts focus back on the email field and shows the first
                // page. showFirstPageRunnable is null when the layout has no ViewFlipper.
                dialog.setOnDismissListener(new ViewFocusDismissListener(context.emailField, context.showFirstPageRunnable));

                return dialog;
            }
        },
        EMAIL_BAD {
            protected boolean identify(AuthenticationRequestStatus authResult) {
                return authResult.errorCode().contains("AD1101");
            }

            public String getCustomerMessageOrNull(ORegisterUserCreate context, AuthenticationRequestStatus authResult) {
                // Unlike most constants, this one ignores the server text and builds its message
                // locally around the trimmed email.
                return context.getString(R.string.error__create_account__ad1101__email_bad, context.getEmailTrimmed());
            }

            public DialogInterface.OnDismissListener getDismissListenerOrNull(ORegisterUserCreate context) {
                return new ViewFocusDismissListener(context.emailField, context.showFirstPageRunnable);
            }
        },
        EMAIL_TOO_LONG {
            protected boolean identify(AuthenticationRequestStatus authResult) {
                return authResult.errorCode().contains("AD1143");
            }

            public String getCustomerMessageOrNull(ORegisterUserCreate context, AuthenticationRequestStatus authResult) {
                // Passes the server's own description through unchanged, as do all the remaining
                // constants except the two name-bad cases.
                return authResult.errorDesc();
            }

            public DialogInterface.OnDismissListener getDismissListenerOrNull(ORegisterUserCreate context) {
                return new ViewFocusDismissListener(context.emailField, context.showFirstPageRunnable);
            }
        },
        FIRST_NAME_BAD {
            protected boolean identify(AuthenticationRequestStatus authResult) {
                return authResult.errorCode().contains("AD1110");
            }

            public String getCustomerMessageOrNull(ORegisterUserCreate context, AuthenticationRequestStatus authResult) {
                // Uses a local message that quotes the first name exactly as typed, without
                // trimming.
                return context.getString(R.string.error__create_account__ad1110__first_name_bad, context.getFirstNameText());
            }

            public DialogInterface.OnDismissListener getDismissListenerOrNull(ORegisterUserCreate context) {
                return new ViewFocusDismissListener(context.firstNameField, context.showFirstPageRunnable);
            }
        },
        FIRST_NAME_TOO_LONG {
            protected boolean identify(AuthenticationRequestStatus authResult) {
                return authResult.errorCode().contains("AD1098");
            }

            public String getCustomerMessageOrNull(ORegisterUserCreate context, AuthenticationRequestStatus authResult) {
                return authResult.errorDesc();
            }

            public DialogInterface.OnDismissListener getDismissListenerOrNull(ORegisterUserCreate context) {
                return new ViewFocusDismissListener(context.firstNameField, context.showFirstPageRunnable);
            }
        },
        LAST_NAME_BAD {
            protected boolean identify(AuthenticationRequestStatus authResult) {
                return authResult.errorCode().contains("AD1111");
            }

            public String getCustomerMessageOrNull(ORegisterUserCreate context, AuthenticationRequestStatus authResult) {
                // Uses a local message that quotes the last name exactly as typed.
                return context.getString(R.string.error__create_account__ad1111__last_name_bad, context.getLastNameText());
            }

            public DialogInterface.OnDismissListener getDismissListenerOrNull(ORegisterUserCreate context) {
                return new ViewFocusDismissListener(context.lastNameField, context.showFirstPageRunnable);
            }
        },
        LAST_NAME_TOO_LONG {
            protected boolean identify(AuthenticationRequestStatus authResult) {
                return authResult.errorCode().contains("AD1099");
            }

            public String getCustomerMessageOrNull(ORegisterUserCreate context, AuthenticationRequestStatus authResult) {
                return authResult.errorDesc();
            }

            public DialogInterface.OnDismissListener getDismissListenerOrNull(ORegisterUserCreate context) {
                return new ViewFocusDismissListener(context.lastNameField, context.showFirstPageRunnable);
            }
        },
        PASSWORD_BAD {
            protected boolean identify(AuthenticationRequestStatus authResult) {
                return authResult.errorCode().contains("AD1102");
            }

            public String getCustomerMessageOrNull(ORegisterUserCreate context, AuthenticationRequestStatus authResult) {
                return authResult.errorDesc();
            }

            public DialogInterface.OnDismissListener getDismissListenerOrNull(ORegisterUserCreate context) {
                // Sends the user back to the first page, even though the password checks in
                // isSecondPageIncomplete belong to page 1.
                return new ViewFocusDismissListener(context.passwordField, context.showFirstPageRunnable);
            }
        },
        PASSWORD_LENGTH {
            protected boolean identify(AuthenticationRequestStatus authResult) {
                return authResult.errorCode().contains("AD1112");
            }

            public String getCustomerMessageOrNull(ORegisterUserCreate context, AuthenticationRequestStatus authResult) {
                return authResult.errorDesc();
            }

            public DialogInterface.OnDismissListener getDismissListenerOrNull(ORegisterUserCreate context) {
                // Sends the user to the second page after focusing the password field.
                return new ViewFocusDismissListener(context.passwordField, context.showSecondPageRunnable);
            }
        },
        SECURITY_ANSWER_LENGTH {
            protected boolean identify(AuthenticationRequestStatus authResult) {
                return authResult.errorCode().contains("AD1113");
            }

            public String getCustomerMessageOrNull(ORegisterUserCreate context, AuthenticationRequestStatus authResult) {
                return authResult.errorDesc();
            }

            public DialogInterface.OnDismissListener getDismissListenerOrNull(ORegisterUserCreate context) {
                // This constant and the three after it all focus the security answer field and
                // show the second page.
                return new ViewFocusDismissListener(context.securityAnswerField, context.showSecondPageRunnable);
            }
        },
        SECURITY_CHALLENGE_INCORRECT {
            protected boolean identify(AuthenticationRequestStatus authResult) {
                return authResult.errorCode().contains("AD1106");
            }

            public String getCustomerMessageOrNull(ORegisterUserCreate context, AuthenticationRequestStatus authResult) {
                return authResult.errorDesc();
            }

            public DialogInterface.OnDismissListener getDismissListenerOrNull(ORegisterUserCreate context) {
                return new ViewFocusDismissListener(context.securityAnswerField, context.showSecondPageRunnable);
            }
        },
        SECURITY_BAD_ACCOUNT {
            protected boolean identify(AuthenticationRequestStatus authResult) {
                return authResult.errorCode().contains("AD1006");
            }

            public String getCustomerMessageOrNull(ORegisterUserCreate context, AuthenticationRequestStatus authResult) {
                return authResult.errorDesc();
            }

            public DialogInterface.OnDismissListener getDismissListenerOrNull(ORegisterUserCreate context) {
                return new ViewFocusDismissListener(context.securityAnswerField, context.showSecondPageRunnable);
            }
        },
        SECURITY_SYSTEM__UNKNOWN {
            protected boolean identify(AuthenticationRequestStatus authResult) {
                return authResult.errorCode().contains("ESYS_UNKNOWN");
            }

            public String getCustomerMessageOrNull(ORegisterUserCreate context, AuthenticationRequestStatus authResult) {
                return authResult.errorDesc();
            }

            public DialogInterface.OnDismissListener getDismissListenerOrNull(ORegisterUserCreate context) {
                return new ViewFocusDismissListener(context.securityAnswerField, context.showSecondPageRunnable);
            }
        },
        PASSWORD_TOO_COMMON {
            protected boolean identify(AuthenticationRequestStatus authResult) {
                return authResult.errorCode().contains("AD1174");
            }

            public String getCustomerMessageOrNull(ORegisterUserCreate context, AuthenticationRequestStatus authResult) {
                return authResult.errorDesc();
            }

            public DialogInterface.OnDismissListener getDismissListenerOrNull(ORegisterUserCreate context) {
                // This constant and PASSWORD_SAME_AS_EMAIL focus the password field and show the
                // first page.
                return new ViewFocusDismissListener(context.passwordField, context.showFirstPageRunnable);
            }
        },
        PASSWORD_SAME_AS_EMAIL {
            protected boolean identify(AuthenticationRequestStatus authResult) {
                return authResult.errorCode().contains("AD1175");
            }

            public String getCustomerMessageOrNull(ORegisterUserCreate context, AuthenticationRequestStatus authResult) {
                return authResult.errorDesc();
            }

            public DialogInterface.OnDismissListener getDismissListenerOrNull(ORegisterUserCreate context) {
                return new ViewFocusDismissListener(context.passwordField, context.showFirstPageRunnable);
            }
        };

        /**
         * Tests the constants in declaration order and returns the first whose substring occurs in
         * the error code. It returns null when none matches, and reportErrorResult then falls back
         * to handleCreateAccountFailure.
         */
        public static CreateAccountError identifyFromArs(AuthenticationRequestStatus authResult) {
            for (CreateAccountError error : values()) {
                if (error.identify(authResult)) {
                    return error;
                }
            }

            return null;
        }

        /**
         * Default used by every constant except EMAIL_IN_USE. A null result makes
         * reportErrorResult build a generic error dialog from the message and dismiss listener
         * instead.
         */
        public android.app.AlertDialog getAlertDialogOrNull(ORegisterUserCreate context, String message) {
            return null;
        }

        /**
         * Default null message. All constants except EMAIL_IN_USE override it, either with local
         * text or with the server's errorDesc.
         */
        public String getCustomerMessageOrNull(ORegisterUserCreate context, AuthenticationRequestStatus authResult) {
            return null;
        }

        /**
         * Default null listener. All constants except EMAIL_IN_USE override it to refocus a field
         * and run a page runnable.
         */
        public DialogInterface.OnDismissListener getDismissListenerOrNull(ORegisterUserCreate context) {
            return null;
        }

        protected abstract boolean identify(AuthenticationRequestStatus authResult);
    }


    /**
     * Spinner listener that moves focus to the answer field when an entry past position 0 is
     * chosen. Choosing position 0 leaves focus where it is.
     */
    public class SecurityQuestionSpinnerListener implements AdapterView.OnItemSelectedListener {
        @Override
        public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
            if (pos > 0) {
                ORegisterUserCreate.this.securityAnswerField.requestFocus();
            }
        }

        @Override
        public void onNothingSelected(AdapterView<?> parent) {
        }
    }

    @Override
    public void onNeedHelpAction(String id) {
        // The id matches the calledFrom value that showNeedHelp puts into the NeedHelpDialog
        // arguments, so only that dialog's action opens the FAQ.
        if ("need_help_dialog".equals(id)) {
            LegalTerms.launchLegalTerms(this, LegalTerms.FAQ);
        }
    }

    @Override
    protected void dismissDialogs() {
        // Keeps the handle returned by showInteractScreenInOobe, so that onPause can later remove
        // that same listener. It is the counterpart of showCreditCardDialog.
        this.dialogHandle = OobeUtils.showInteractScreenInOobe(this, this.dialogHandle);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The style is applied before super.onCreate, so the theme is in place before any view is
        // created.
        NookStyle.apply(this);
        super.onCreate(savedInstanceState);
        // Tablets and other devices get different layout modes; only tablets set a soft-input mode
        // at this point.
        if (DeviceUtils.isTablet()) {
            ActivityHelper.setLayoutMode(this, 7);
            getWindow().setSoftInputMode(18);
        } else {
            ActivityHelper.setLayoutMode(this, 14);
        }

        // Only non-EPD devices running UPSIDE_DOWN_CAKE or earlier get the drawn status bar
        // colored with the login background.
        if (Build.VERSION.SDK_INT<= Build.VERSION_CODES.UPSIDE_DOWN_CAKE && !EpdUtils.isEpdDevice()) {
            getWindow().getDecorView().setSystemUiVisibility(1280);
            getWindow().addFlags(Integer.MIN_VALUE);
            getWindow().setStatusBarColor(ContextCompat.getColor(this, R.color.color_login_background));
        }

        // This runs after the tablet branch, so on an EPD tablet this soft-input mode replaces the
        // earlier one.
        if (EpdUtils.isEpdDevice()) {
            getWindow().setSoftInputMode(53);
        }

        // Without questions the account form cannot be filled, so the activity closes before any
        // view is inflated. The check reads OobeApplication even when OOBE_MOCK_QUESTIONS is set.
        if (!hasSecurityQuestions()) {
            // The return also skips setContentView and initViews, so no field is ever touched.
            finish();
            return;
        }

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayShowHomeEnabled(true);
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setDisplayShowTitleEnabled(true);
            actionBar.setTitle(R.string.register_user_create_title);
        }

        setContentView(R.layout.o_register_user_create);
        if (!EpdUtils.isEpdDevice()) {
            NookStyle.applyCenterActionBar(this);
        }
        UrlFactory.initialize(this);

        // Must follow setContentView, because initViews looks up every field by id and fails
        // without the inflated layout.
        initViews();

        // Runs last, after the views exist, and stores the handle it gets back in dialogHandle.
        dismissDialogs();
    }

    private void initViews() {
        // The page runnables and firstPageWatcher are created only when the flipper exists.
        // Everything later that uses them is written to cope with them being null.
        if ((viewFlipper = (ViewFlipper) findViewById(R.id.view_flipper)) != null) {
            showFirstPageRunnable = new Runnable() {
                @Override
                public void run() {
                    showFirstPage();
                }
            };

            showSecondPageRunnable = new Runnable() {
                @Override
                public void run() {
                    showSecondPage();
                }
            };

            firstPageWatcher = new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                }

                @Override
                public void afterTextChanged(Editable s) {
                    updateNextButton();
                }
            };
        }

        fieldWatcher = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                updateSubmitButton();
            }
        };

        signupSource = "O";
        // The name, email and password fields are assigned before loadSecurityQuestions runs. Its
        // setup code calls updateNextButton and updateSubmitButton, and both read these fields.
        this.emailField = (EditText) findViewById(R.id.idCreateAccountEmail);
        this.firstNameField = (EditText) findViewById(R.id.idCreateAccountFirstName);
        this.lastNameField = (EditText) findViewById(R.id.idCreateAccountLastName);

        this.passwordField = (EditText) findViewById(R.id.idCreateAccountPassword);
        this.passwordConfirmField = (EditText) findViewById(R.id.idCreateAccountPasswordConfirm);

        scrollView = (ScrollView) findViewById(R.id.scroll_view);
        // Without a ScrollView, neither the scroll listener nor scrollToField is used;
        // onFocusChange checks for null before it scrolls.
        if (scrollView!= null) {
            scrollView.requestFocus();
            scrollView.setOnScrollChangeListener(new View.OnScrollChangeListener() {
                @Override
                public void onScrollChange(View v, int scrollX, int scrollY, int oldScrollX, int oldScrollY) {
                    handleScrollEvent(oldScrollY);
                }
            });
        }

        this.fakeSubmit = getIntent().getBooleanExtra("OOBE_FAKE_SUBMIT", false);
        this.dontValidate = getIntent().getBooleanExtra("OOBE_DONT_VALIDATE", false);



        // Must run before the focus listener is set on securityAnswerField, because
        // setupSecurityQuestions is what assigns that field and the buttons.
        loadSecurityQuestions();

        if (!EpdUtils.isEpdDevice()) {
            emailLayout = findViewById(R.id.idCreateAccountEmailLayout);
            passwordLayout = findViewById(R.id.idCreateAccountPasswordLayout);
            passwordConfirmLayout = findViewById(R.id.idCreateAccountPasswordConfirmLayout);

            emailField.setOnFocusChangeListener(this);
            passwordField.setOnFocusChangeListener(this);
            passwordConfirmField.setOnFocusChangeListener(this);
            securityAnswerField.setOnFocusChangeListener(this);
            facebookButton = findViewById(R.id.facebook_text_view);
            googleButton = findViewById(R.id.google_text_view);
            appleButton = findViewById(R.id.apple_text_view);
            View needHelpLink = findViewById(R.id.need_help_link);
            View noSocialButtonsLink = findViewById(R.id.social_login_disabled_link);
            // When NookApplication reports feature 52, the social buttons and the help link are
            // wired. Otherwise they are hidden and the link explaining that social login is
            // disabled is shown.
            if (NookApplication.hasFeature(52)) {
                facebookButton.setOnClickListener(view -> signInWithFacebook());
                googleButton.setOnClickListener(view -> signInWithGoogle());
                appleButton.setOnClickListener(view -> signInWithApple());

                needHelpLink.setOnClickListener(view ->
                        showNeedHelp()
                );
            } else {
                facebookButton.setVisibility(View.GONE);
                googleButton.setVisibility(View.GONE);
                appleButton.setVisibility(View.GONE);
                needHelpLink.setVisibility(View.GONE);
                noSocialButtonsLink.setVisibility(View.VISIBLE);
                noSocialButtonsLink.setOnClickListener(view ->
                                showSocialLoginDisabled()
                );
            }
        }

        // Runs on every device type. On non-EPD devices it repeats the lookup and listener set a
        // few lines above; on EPD devices it is the only place the confirmation field gets them.
        this.passwordConfirmLayout = findViewById(R.id.idCreateAccountPasswordConfirmLayout);
        this.passwordConfirmField.setOnFocusChangeListener(this);
        this.passwordConfirmField.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // For editor action 5, the question picker or spinner is opened next. Returning
                // false leaves the event unconsumed, so the keyboard's default handling still
                // runs.
                if (actionId == 5) {
                    if (EpdUtils.isEpdDevice()) {
                        securityQuestionPicker.performClick();
                    } else {
                        securityQuestionSpinner.performClick();
                    }
                }
                return false;
            }
        });

        // On a two-page form, editing a name or the email only recomputes Next; on a single-page
        // form it recomputes Submit.
        if (firstPageWatcher != null) {
            emailField.addTextChangedListener(firstPageWatcher);
            firstNameField.addTextChangedListener(firstPageWatcher);
            lastNameField.addTextChangedListener(firstPageWatcher);
        } else {
            emailField.addTextChangedListener(fieldWatcher);
            firstNameField.addTextChangedListener(fieldWatcher);
            lastNameField.addTextChangedListener(fieldWatcher);
        }
        passwordField.addTextChangedListener(fieldWatcher);
        passwordConfirmField.addTextChangedListener(fieldWatcher);
        securityAnswerField.addTextChangedListener(fieldWatcher);
    }

    /**
     * Scrolls so that a chosen view sits 5 pixels below the top. Email and password scroll to the
     * email layout, confirmation to the password layout, and the answer to the question control.
     * For example, a target at y=420 scrolls to 415. Any other id does nothing.
     */
    private void scrollToField(int viewId) {
        View viewToScroll = null;
        if (viewId == R.id.idCreateAccountEmail) {
            viewToScroll = emailLayout;
        } else  if (viewId == R.id.idCreateAccountPassword) {
            viewToScroll = emailLayout;
        } else  if (viewId == R.id.idCreateAccountPasswordConfirm) {
            viewToScroll = passwordLayout;
        } else  if (viewId == R.id.security_answer) {
            viewToScroll = EpdUtils.isEpdDevice() ? securityQuestionPicker : securityQuestionSpinner;
        }
        if (viewToScroll != null) {
             scrollView.smoothScrollTo(0, (int) viewToScroll.getY() - 5);
        }
    }

    /**
     * A valid format clears the error whatever the focus. An invalid one shows the restriction
     * message only once focus is lost, so typing never raises it. An invalid field gaining focus
     * keeps whatever error it already showed.
     */
    private void validatePasswordField(boolean hasFocus, TextView field, TextInputLayout layout) {
        if (RegistrationUtils.validatePasswordFormat(field.getText().toString())) {
            layout.setErrorEnabled(false);
        } else if (!hasFocus) {
            // The message text comes from the password restrictions held by OobeApplication, so it
            // matches whatever rule validatePasswordFormat enforces there.
            layout.setError(OobeApplication.getInstance().getPasswordRestrictions().mMessage);
            layout.setErrorEnabled(true);
            layout.setErrorTextAppearance(R.style.EditTextErrorStyle);
        }
    }

    /**
     * The mismatch error appears only while the confirmation field is unfocused. Gaining focus
     * always clears it, even if the two texts still differ.
     */
    private void validatePasswordConfirm(boolean hasFocus, TextView password, TextView passwordConfirm, TextInputLayout layout) {
        if (!hasFocus && !password.getText().toString().equals(passwordConfirm.getText().toString())) {
            layout.setError(getResources().getString(R.string.password_note_hint2));
            layout.setErrorEnabled(true);
        } else {
            layout.setError(null);
            layout.setErrorEnabled(false);
        }
    }

    @Override
    public void onFocusChange(View v, boolean hasFocus) {
        int vId = v.getId();
        // Email focus is handled by the parent's onFieldFocusChanged; the password and
        // confirmation fields use the validators defined here.
        if (vId == R.id.idCreateAccountEmail) {
            onFieldFocusChanged(hasFocus, emailField, emailLayout);
        } else if (vId == R.id.idCreateAccountPassword) {
            validatePasswordField(hasFocus, passwordField, passwordLayout);
        } else if (vId == R.id.idCreateAccountPasswordConfirm) {
            validatePasswordConfirm(hasFocus, passwordField, passwordConfirmField, passwordConfirmLayout);
        }
        // Scrolling happens only on gaining focus and only when a ScrollView exists.
        if (hasFocus && scrollView != null) {
            scrollToField(v.getId());
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Tagged in onStart, so each time the screen becomes visible again it is reported once
        // more.
        AnalyticsManager.getInstance().tagScreen(this, AnalyticsTypes.ScreenType.NEW_ACCOUNT);
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (EpdUtils.isEpdDevice()) {
            // A terms dialog still showing after resume triggers a full refresh of the activity
            // window.
            if (isLegalDialogShowing()) {
                EpdUtils.fullRefresh(getWindow().getDecorView(), true);
            }

            // Reinstalls the focus-refresh listener only if onPause removed one and nothing has
            // replaced it since.
            if (restoreDialog && dialogHandle == null) {
                dialogHandle = EpdUtils.addWindowOnFocusFullRefresh(this);
                restoreDialog = false;
            }
        } else {
            // On non-EPD devices, placeholder text is cleared on every resume. The three layouts
            // not found in initViews are looked up here first, so they stay null until the first
            // resume.
            firstNameLayout = findViewById(R.id.idCreateAccountFirstNameLayout);
            if (firstNameLayout.getPlaceholderText() != null)
                firstNameLayout.setPlaceholderText(null);

            lastNameLayout = findViewById(R.id.idCreateAccountLastNameLayout);
            if (lastNameLayout.getPlaceholderText() != null)
                lastNameLayout.setPlaceholderText(null);

            securityAnswerLayout = findViewById(R.id.idCreateAccountSecurityAnswerLayout);
            if (securityAnswerLayout.getPlaceholderText() != null)
                securityAnswerLayout.setPlaceholderText(null);

            if (emailLayout.getPlaceholderText() != null)
                emailLayout.setPlaceholderText(null);

            if (passwordLayout.getPlaceholderText() != null)
                passwordLayout.setPlaceholderText(null);

            if (passwordConfirmLayout.getPlaceholderText() != null)
                passwordConfirmLayout.setPlaceholderText(null);
        }
    }

    @Override
    protected void onPause() {
        if (EpdUtils.isEpdDevice()) {
            // The listener is removed before super.onPause. restoreDialog is set only when a
            // handle actually existed.
            if (this.dialogHandle != null) {
                EpdUtils.removeWindowOnFocusFullRefresh(this, this.dialogHandle);
                this.dialogHandle = null;
                this.restoreDialog = true;
            }
        }
        super.onPause();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // The same key holds either the picker's position or the spinner's, matching which control
        // this device uses.
        if (securityQuestionPicker != null) {
            outState.putInt(this.securityQuestionKey, securityQuestionPicker.getSelectedSecurityQuestionPosition());
        } else {
            outState.putInt(this.securityQuestionKey, this.securityQuestionSpinner.getSelectedItemPosition());
        }
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        if (securityQuestionPicker != null) {
            // A missing key yields -1, which is handed straight to the picker or spinner.
            this.securityQuestionPicker.setSelectedSecurityQuestionPosition(savedInstanceState.getInt(this.securityQuestionKey, -1));
        } else {
            this.securityQuestionSpinner.setSelection(savedInstanceState.getInt(this.securityQuestionKey, -1));
        }
        // The super call restores the views' saved text and focus. The validators below therefore
        // run afterwards, so the inline errors match the restored state.
        super.onRestoreInstanceState(savedInstanceState);

        if (!EpdUtils.isEpdDevice() && savedInstanceState!= null) {
            onFieldFocusChanged(emailField.hasFocus(), emailField, emailLayout);
            validatePasswordField(passwordField.hasFocus(), passwordField, passwordLayout);
            validatePasswordConfirm(passwordConfirmField.hasFocus(), passwordField, passwordConfirmField, passwordConfirmLayout);
        }
    }

    /**
     * The OOBE_MOCK_QUESTIONS extra swaps in the fixed local list for OobeApplication's questions.
     */
    protected void loadSecurityQuestions() {
        SecurityQuestion[] questions = null;
        if (getIntent().getBooleanExtra("OOBE_MOCK_QUESTIONS", false)) {
            questions = mockSecurityQuestions();
        } else {
            questions = OobeApplication.getInstance().getSecurityQuestions();
        }
        // Both sources end in setupSecurityQuestions, which also wires Next, Submit and Cancel;
        // the buttons therefore depend on this call.
        setupSecurityQuestions(questions);
    }

    private SecurityQuestion[] mockSecurityQuestions() {
        // A fixed list of eight questions with ids 10 to 17, used only when the
        // OOBE_MOCK_QUESTIONS extra is true.
        return new SecurityQuestion[]{new SecurityQuestion(10, "Must they always know everything?"),
                new SecurityQuestion(11, "Have you told anyone at headquarters about this?"),
                new SecurityQuestion(12, "Is this your first time doing this?"),
                new SecurityQuestion(13, "How long before they find out?"),
                new SecurityQuestion(14, "Will he arrive before the trap is set?"),
                new SecurityQuestion(15, "What is the likelihood of this entire thing going wrong?"),
                new SecurityQuestion(16, "Who ordered them to give the greenlight?"),
                new SecurityQuestion(17, "Can we go back to the way things were?")};
    }

    protected boolean hasSecurityQuestions() {
        SecurityQuestion[] questions = OobeApplication.getInstance().getSecurityQuestions();
        // Both a null array and a zero-length one count as having no questions, which makes
        // onCreate finish the activity.
        return questions != null && questions.length != 0;
    }

    protected boolean isLegalDialogShowing() {
        // False until showLegalDialog has built the dialog at least once.
        return this.legalDialog == null ? false : this.legalDialog.isShowing();
    }

    /**
     * Returns the flipper's child index, 0 or 1, or -1 when the layout has no flipper.
     * onBackPressed compares this to 1.
     */
    protected int getDisplayedPage() {
        if (viewFlipper != null) {
            return viewFlipper.getDisplayedChild();
        }
        return -1;
    }

    protected void showFirstPage() {
        if (viewFlipper != null) {
            // After flipping, the Next button is recomputed even when no flipper exists;
            // updateNextButton itself returns early without a Next button.
            viewFlipper.setDisplayedChild(0);
            EpdUtils.fullRefresh(viewFlipper, true);
        }
        updateNextButton();
    }

    protected void showSecondPage() {
        if (viewFlipper != null) {
            // Switching to page 1 recomputes Submit, so its state reflects the fields that are now
            // visible.
            viewFlipper.setDisplayedChild(1);
            EpdUtils.fullRefresh(viewFlipper, true);
        }
        updateSubmitButton();
    }

    private void updateNextButton() {
        if (nextButton == null) {
            return;
        }
        // Next is enabled exactly when both names are non-empty and the trimmed email is non-empty
        // and passes the format check.
        boolean enabled = !isFirstPageIncomplete();
        nextButton.setEnabled(enabled);
    }

    private void updateSubmitButton() {
        if (submitButton == null) {
            return;
        }
        // With a Next button, page 0 is not rechecked here. Without one, page 0 must be complete
        // too. For example, a single-page form with an empty last name keeps Submit disabled.
        boolean enabled = nextButton != null || !isFirstPageIncomplete();
        if (enabled) {
            enabled = !isSecondPageIncomplete();
        }
        // Reached only when the password is valid and matches its confirmation, so both validators
        // clear any stale inline error rather than set one.
        if (!EpdUtils.isEpdDevice() && enabled) {
            validatePasswordField(false, passwordField, passwordLayout);
            validatePasswordConfirm(false, passwordField, passwordConfirmField, passwordConfirmLayout);
        }
        submitButton.setEnabled(enabled);
    }

    private void onLegalDialogResult(DialogInterface dialog, int which) {
        // Only the positive button records acceptance and continues; Cancel just lets the dialog
        // close, and the next submit shows it again.
        switch (which) {
            case DialogInterface.BUTTON_POSITIVE: {
                legalAccepted = true;
                proceedWithSubmit();
                break;
            }
            default: {
                break;
            }
        }
    }

    private void showLegalDialog() {
        // The dialog is inflated and configured only once. It cannot be cancelled, so one of its
        // two buttons must be chosen.
        if (legalDialog == null) {
            View view = LayoutInflater.from(this).inflate(R.layout.o_register_user_create_legal, null);

            TextView messageView = view.findViewById(android.R.id.message);
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            DialogInterface.OnClickListener listener = this::onLegalDialogResult;

            messageView.setHighlightColor(ContextCompat.getColor(this, android.R.color.white));

            // Fills the message view with the create-account legal template, with links to the
            // terms listed by OobeApplication.
            LegalTerms.configureTextViewWithLinks(this, messageView, R.string.legal_blurb_template_create, OobeApplication.createLegalTermsArray());

            builder.setTitle(R.string.terms_of_service_title);
            builder.setPositiveButton(R.string.accept, listener);
            builder.setNegativeButton(R.string.cancel_label, listener);
            builder.setCancelable(false);
            builder.setView(view);
            this.legalDialog = builder.create();

            Window dialogWindow = this.legalDialog.getWindow();
            dialogWindow.setSoftInputMode(5);
        }
        this.legalDialog.show();

        // The width is applied after show() on every call, with the height left to wrap the
        // content.
        this.legalDialog.getWindow().setLayout(getResources().getDimensionPixelSize(R.dimen.oobe_register_create_legal_dialog_width), ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    private void handleScrollEvent(int oldScrollY) {
        // Acts only when the previous scroll position was 0, that is, when a scroll starts from
        // the very top. It then re-scrolls to the confirmation or answer field if either one is
        // focused.
        if (oldScrollY == 0) {
            int focusedViewId = 0;
            if (passwordConfirmField.hasFocus()) {
                focusedViewId = passwordConfirmField.getId();
            } else if (securityAnswerField.hasFocus()) {
                focusedViewId = securityAnswerField.getId();
            }
            if (focusedViewId != 0) {
                scrollToField(focusedViewId);
            }
        }
    }

    private void onSubmitRequested() {
        // The first submit opens the terms dialog. After acceptance, later submits go straight to
        // the parent's proceedWithSubmit.
        if (!legalAccepted) {
            showLegalDialog();
        } else {
            proceedWithSubmit();
        }
    }

    @Override
    protected void handleAuthResultCallback(AuthenticationRequestStatus result) {
        // Success finishes through onAccountCreated with signupSource; any other status goes to
        // reportErrorResult.
        if (result.isOk()) {
            onAccountCreated(signupSource);
        } else {
            reportErrorResult(result);
        }
    }

    private void handleCreateAccountFailure(AuthenticationRequestStatus result) {
        OobeWorkflowError error = new OobeWorkflowError(OobeWorkflowError.Source.USER_REGISTRATION__ACCOUNT_CREATE_REMOTE_PROBLEM, new AuthError(result));
        // Problems classed as possibly recoverable transport failures open an error dialog
        // activity for result, with request code 1000. The error code is parsed as an integer for
        // that intent. Everything else is reported to OobeApplication as fatal.
        if (error.isPossiblyRecoverableTransportProblem()) {
            Log.d("Oobe", "ORegisterUserCreate: Account creation failed due to network problem");
            OobeUtils.startActivityForResult(this, false, LaunchUtils.buildErrorDialogIntent(null, null, Integer.parseInt(result.errorCode()), result.errorCode(), null), 1000);
        } else {
            Log.d("Oobe", "ORegisterUserCreate: Account creation failed due to unexpected problem");
            AnalyticsManager.getSigninData().signupStatus = "FAILED";
            OobeApplication.getInstance().reportFatalError(this, error);
        }
    }

    protected void reportErrorResult(AuthenticationRequestStatus result) {
        // Failures under a Facebook or Google identity provider are counted as login failures; all
        // others are counted as signup failures.
        if (LaunchUtils.getIdentityProvider(NookApplication.getContext()).equals("Facebook") || LaunchUtils.getIdentityProvider(NookApplication.getContext()).equals("Google")) {
            AnalyticsManager.getSigninData().loginStatus = "FAILED";
        } else {
            AnalyticsManager.getSigninData().signupStatus = "FAILED";
        }
        CreateAccountError errorType = CreateAccountError.identifyFromArs(result);
        if (errorType != null) {
            // The server's errorDesc is offered as the message, but only EMAIL_IN_USE builds a
            // dialog from it. Every other match takes the generic-dialog branch.
            android.app.AlertDialog dialogBuilder = errorType.getAlertDialogOrNull(this, result.errorDesc());
            Log.d("Oobe", "reportErrorResult: Account creation error, " + result.errorCode() + ", " + errorType.getCustomerMessageOrNull(this, result));
            if (dialogBuilder != null) {
                ViewUtils.showDialogHideSystemBarIfActivityDoes(this, dialogBuilder);
            } else {
                CloudCallActivityUtils.showErrorDialog(this, null, errorType.getCustomerMessageOrNull(this, result), result.errorCode(), errorType.getDismissListenerOrNull(this));
            }
            // dismissDialogs runs after either dialog is shown, and the method returns so matched
            // errors never reach handleCreateAccountFailure.
            dismissDialogs();
            return;
        }

        handleCreateAccountFailure(result);
    }

    protected void onAccountCreated(String userId) {
        // Facebook and Google results finish as an existing-account login. Only the other path
        // marks signup success and reports it.
        if (LaunchUtils.getIdentityProvider(NookApplication.getContext()).equals("Facebook") || LaunchUtils.getIdentityProvider(NookApplication.getContext()).equals("Google")) {
            finishWithOutcome(OobeApplication.LoginResolution.SUCCESS_LOGGED_IN_TO_EXISTING_ACCOUNT);
        } else {
            AnalyticsManager.getSigninData().signupStatus = "SUCCESS";
            AnalyticsManager.reportSignin();
            finishWithOutcome(OobeApplication.LoginResolution.SUCCESS_ACCOUNT_CREATED);
        }
    }

    @Override
    protected void showCreditCardDialog() {
        // Stores the handle returned with the credit-card title, so dismissDialogs can later
        // restore the interactive screen.
        dialogHandle = OobeUtils.hideInteractScreenInOobe(this, getString(R.string.title_credit_card_A), dialogHandle);
    }


    protected void setupSecurityQuestions(SecurityQuestion[] securityQuestions) {
        // Assigned first, because the picker's click listener, the spinner listener and
        // updateSubmitButton below all read it.
        this.securityAnswerField = (EditText) findViewById(R.id.security_answer);
        if (EpdUtils.isEpdDevice()) {
            this.securityQuestionPicker = (SecurityQuestionPicker) findViewById(R.id.spinner_security_question);
            this.securityQuestionPicker.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ORegisterUserCreate.this.securityAnswerField.requestFocus();
                }
            });
            // On EPD devices, choosing a question rechecks Submit directly through the picker's
            // callback.
            this.securityQuestionPicker.setModel(securityQuestions);
            this.securityQuestionPicker.setOnSecurityQuestionSelectedListener(new SecurityQuestionPicker.OnSelectedListener() {
                @Override
                public void onSecurityQuestionSelected(boolean isNone) {
                    updateSubmitButton();
                }
            });
        } else {
            this.securityQuestionSpinner = (Spinner) findViewById(R.id.spinner_security_question);
            List<String> questions = new ArrayList<>();
            // Question texts are added in array order, so a spinner position is also an index into
            // the question array.
            for (int i = 0; i < securityQuestions.length; i++) {
                questions.add(securityQuestions[i].text);
            }
            // Every drop-down row is recoloured. The closed spinner view is recoloured only for
            // positions above 0, so position 0 keeps the item layout's own colour.
            ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, R.layout.security_question_spinner_item, questions) {
                @Override
                public View getDropDownView(int position, View convertView, ViewGroup parent) {
                    View view = super.getDropDownView(position, convertView, parent);
                    Log.e("####", "getDropDownView ");
                    TextView textView = (TextView) view;
                    textView.setTextColor(ContextCompat.getColor(ORegisterUserCreate.this, R.color.color_text_focus));
                    return view;
                }

                @Override
                public View getView(final int position, final View convertView, final ViewGroup parent) {
                    View view = super.getView(position, convertView, parent);
                    Log.e("####", "getView ");
                    if (position > 0) {
                        TextView textView = (TextView) view;
                        textView.setTextColor(ContextCompat.getColor(ORegisterUserCreate.this, R.color.color_text_focus));
                    }
                    return view;
                }
            };
            this.securityQuestionSpinner.setAdapter(adapter);
            this.securityQuestionSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(final AdapterView<?> adapterView, final View view, final int pos, final long id) {
                    TextView t = (TextView) adapterView.getChildAt(0);
                    t.setTextColor(ContextCompat.getColor(ORegisterUserCreate.this, R.color.color_text_focus));
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {

                }
            });

            // Installed after the colouring listener above, so this is the listener the spinner
            // keeps.
            this.questionListener = new SecurityQuestionSpinnerListener();
            this.securityQuestionSpinner.setOnItemSelectedListener(this.questionListener);
        }

        // Each button's initial enabled state is computed before its click listener is attached.
        nextButton = findViewById(R.id.btnNext);
        if (nextButton != null) {
            updateNextButton();
            nextButton.setOnClickListener((view) ->
                onNextClicked(view));
        }

        submitButton = findViewById(R.id.btnSubmit);
        if (submitButton != null) {
            updateSubmitButton();
            submitButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onSubmitRequested();
                }
            });
        }

        // Cancel shares onBackPressed's flow, including the confirmation dialog on non-EPD
        // devices.
        View cancelButton = findViewById(R.id.btnCancel);
        if (cancelButton != null) {
            cancelButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onBackPressed();
                }
            });
        }
    }

    @Override
    protected boolean submitForm() {
        // All values are read before the fakeSubmit check. A fake submit returns false without
        // sending a request or counting an attempt.
        String firstName = getFirstNameText();
        String lastName = getLastNameText();
        String email = getEmailTrimmed();
        String password = getPassword();
        int questionId = getSelectedQuestionId();
        String securityAnswer = getSecurityAnswer();
        if (this.fakeSubmit) {
            return false;
        }
        submitRegistration(new SignupRequest(), firstName, lastName, email, password, questionId, securityAnswer);
        // Counted only after a real request has been started.
        AnalyticsManager.getSigninData().signupAttempts++;

        return true;
    }

    private String getEmailTrimmed() {
        // Leading and trailing whitespace is removed before the address is checked for
        // completeness, validated, quoted in messages or submitted.
        return emailField.getText().toString().trim();
    }

    protected void submitRegistration(SignupRequest signupRequest,
                                      String firstName,
                                      String lastName,
                                      String email,
                                      String password,
                                      int securityQuestionId,
                                      String securityAnswer) {
        // Starts account creation through a new AuthenticationManager bound to this activity.
        // Nothing is returned to submitForm.
        AuthenticationManager authenticationManager = new AuthenticationManager(this);
        SignupRequest request = new SignupRequest();
        authenticationManager.createUser(request, firstName, lastName, email, password, securityQuestionId, securityAnswer);
    }

    private boolean isFirstPageIncomplete() {
        if (TextUtils.isEmpty(getFirstNameText())) {
            return true;
        }

        if (TextUtils.isEmpty(getLastNameText())) {
            return true;
        }

        // An empty trimmed email counts as incomplete, as does one that RegistrationUtils flags as
        // erroneous.
        return TextUtils.isEmpty(getEmailTrimmed()) || isEmailInvalid();
    }

    private boolean isSecondPageIncomplete() {
        // Returns true at the first gap, checked in order: password, confirmation, password
        // format, answer, match, and finally question id -1.
        if (TextUtils.isEmpty(getPassword())) {
            return true;
        }

        if (TextUtils.isEmpty(getPasswordConfirm())) {
            return true;
        }

        if (!isPasswordValid()) {
            return true;
        }

        if (TextUtils.isEmpty(getSecurityAnswer())) {
            return true;
        }

        if (!passwordsMatch()) {
            return true;
        }

        // -1 comes only from the picker's no-selection value; the spinner path always returns an
        // id from the array.
        return getSelectedQuestionId() == -1;
    }

    private boolean isEmailInvalid() {
        return RegistrationUtils.isErrorOrNullEmail(getEmailTrimmed());
    }

    private boolean isPasswordValid() {
        return RegistrationUtils.validatePasswordFormat(getPassword());
    }

    private boolean passwordsMatch() {
        return getPassword().equals(getPasswordConfirm());
    }

    private String getPasswordConfirm() {
        return passwordConfirmField.getText().toString();
    }

    private String getFirstNameText() {
        return firstNameField.getText().toString();
    }

    private String getLastNameText() {
        return lastNameField.getText().toString();
    }

    private String getPassword() {
        return passwordField.getText().toString();
    }

    private String getSecurityAnswer() {
        return securityAnswerField.getText().toString();
    }

    private int getSelectedQuestionId() {
        if (EpdUtils.isEpdDevice()) {
            // On EPD devices the picker supplies the id directly, or -1 when no question is
            // chosen.
            return securityQuestionPicker.getSelectedSecurityQuestionIdOrMinus1();
        } else {
            int pos = securityQuestionSpinner.getSelectedItemPosition();
            // The spinner position is used directly as an index into OobeApplication's question array,
            // so the adapter must list the questions in that same order.
            return OobeApplication.getInstance().getSecurityQuestions()[pos].id;
        }
    }

    private void onNextClicked(View view) {
        // Next rechecks the email format before flipping. A bad address shows a generic dialog
        // whose dismissal refocuses the email field on the first page.
        if (RegistrationUtils.isErrorOrNullEmail(emailField.getText().toString())) {
            CloudCallActivityUtils.showGenericErrorDialog(this, null, this.getResources().getString(R.string.user_name_note_hint),
                                new ViewFocusDismissListener(emailField, showFirstPageRunnable));
        } else {
            showSecondPage();
        }
    }

    private void showNeedHelp() {
        // The dialog's content comes entirely from its arguments. The calledFrom value routes its
        // action back to onNeedHelpAction.
        NeedHelpDialog dialog = new NeedHelpDialog();

        Bundle arguments = new Bundle();
        arguments.putString("title", this.getResources().getString(R.string.need_help_title));
        arguments.putString("message", this.getResources().getString(R.string.create_account_help_message));
        arguments.putString("pos_cta_button", "OK");
        arguments.putString("neg_cta_button", "View FAQs");
        arguments.putString("calledFrom", "need_help_dialog");

        dialog.setArguments(arguments);
        dialog.setCancelable(false);
        dialog.show(getFragmentManager(), "AlertDialog");
    }

    @Override
    protected String validateInput() {
        // Checks run in a fixed order and the first error is returned. Before returning, the page
        // holding the field is shown and the field is focused. Null means every check passed, or
        // validation is switched off.
        if (this.dontValidate) {
            return null;
        }

        String error = RegistrationUtils.getErrorOrNullFirstName(this, getFirstNameText());
        if (error != null) {
            showFirstPage();
            firstNameField.requestFocus();
            return error;
        }

        error = RegistrationUtils.getErrorOrNullLastName(this, getLastNameText());
        if (error != null) {
            showFirstPage();
            lastNameField.requestFocus();
            return error;
        }

        // Email and password are checked together, and any error from that pair is reported at the
        // email field on the first page.
        error = RegistrationUtils.getErrorOrNullEmailAndPassword(this, getEmailTrimmed(), getPassword());
        if (error != null) {
            showFirstPage();
            emailField.requestFocus();
            return error;
        }

        error = RegistrationUtils.getErrorOrNullPasswordAndPasswordConfirm(this, getPassword(), getPasswordConfirm());
        if (error != null) {
            showSecondPage();
            passwordField.requestFocus();
            return error;
        }

        // A question-id error focuses the answer field, since it is the focusable field on that
        // part of the page.
        error = RegistrationUtils.getErrorOrNullSecurityQuestionId(this, getSelectedQuestionId());
        if (error != null) {
            showSecondPage();
            securityAnswerField.requestFocus();
            return error;
        }

        error = RegistrationUtils.getErrorOrNullSecurityAnswerLength(this, getSecurityAnswer());
        if (error != null) {
            showSecondPage();
            securityAnswerField.requestFocus();
            return error;
        }

        return null;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int menuItemId = item.getItemId();
        // The action bar's home arrow follows the same path as the back key.
        if (menuItemId == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        // On EPD devices, back from page 1 returns to page 0. From page 0, or with no flipper
        // (page -1), it reports leaving registration.
        if (EpdUtils.isEpdDevice()) {
            if (getDisplayedPage() == 1) {
                showFirstPage();
            } else {
                OobeApplication.getInstance().reportBackedOutOfUserRegistration(this);
            }
        } else {
            // Other devices always ask for confirmation. Only "yes" reports leaving registration,
            // and super.onBackPressed is never called here.
            AlertDialog.Builder builder = new AlertDialog.Builder(this)
                    .setTitle(R.string.cancel_create_title)
                    .setMessage(R.string.cancel_create_message)
                    .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            OobeApplication.getInstance().reportBackedOutOfUserRegistration(ORegisterUserCreate.this);
                        }
                    })
                    .setNegativeButton(android.R.string.no, null);
            android.app.AlertDialog alertDialog = builder.create();
            alertDialog.show();
        }
    }


}
