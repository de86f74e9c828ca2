/*
 * Collects the details for a new profile and passes them to ProfileNetworkCreationActivity. The
 * form switches between an adult form and a child form, set by checkbox_type or, in OOBE, by the
 * profileType extra. checkAbleToProceed re-evaluates the Next button after every name edit,
 * agreement toggle, age choice and type change. For a child, the age field becomes clickable only
 * after the gender spinner reports a selection, which raises mLevel and rebuilds the listeners;
 * the age dialog then stores the year and month later sent as the birthday. Next hides the
 * keyboard, validates, packs a serialized create-profile request with type, import flag, birthday
 * and gender into an Intent, and hands off.
 */
package com.lorvoro.app.profiles;

import android.app.ActionBar;
import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.bn.gpb.profile.GpbProfile;
import com.bn.nook.model.profile.Profile;
import com.bn.nook.model.profile.ProfileUtils;
import com.bn.nook.platform.PlatformIface;
import com.bn.nook.util.LegalTerms;
import com.bn.nook.widget.PopOver;
import com.lorvoro.app.lib.R;
import com.lorvoro.app.oobe.OobeApplication;
import com.lorvoro.styleutils.NookStyle;
import com.lorvoro.viewutils.HideKeyboardHelper;
import com.lorvoro.viewutils.ViewUtils;

import java.util.Calendar;

public class ProfileCreateActivity extends Activity {

    /** Constants */
    private static final String TAG = ProfileCreateActivity.class.getSimpleName();

    /** Member variables */
    private TextView mAgeTextView;
    private EditText mFirstName;
    private CheckBox mImportCheckbox;
    private TextView mAgreeTextView;
    private CheckBox mAgreeCheckbox;
    private Button mNextButton;
    private ProfileBehavior mProfileBehavior;
    private int mProfileType;
    private boolean mIsChild;

    /**
     * Default birth year for the age picker is seven years before the current year; with mMonth
     * and day 1 the dialog first opens on the first of that month.
     */
    private int mYear = Calendar.getInstance().get(Calendar.YEAR) - 7 ;
    private int mMonth = 5; // June
    /**
     * Holds "M", "F" or null, set from the spinner's display text; it is null when the text
     * matches neither gender string.
     */
    private String mGender;
    /**
     * Stays 1 until the gender spinner reports a selection, then becomes 2; reinitLayout builds
     * the spinner only at level 1 and makes the age field clickable only at level 2.
     */
    private int mLevel = 1;

    private String mGenderStrFemale;
    private String mGenderStrMale;

    /**
     * Created once in setupAgeDialog and reused for every showing; its title is fixed just before
     * each show.
     */
    private MyDatePickerDialog mAgeDialog;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        NookStyle.apply(this);

        setContentView(R.layout.profile_normal_screen);

        mProfileBehavior =
            new ProfileBehavior(this, ProfileBehavior.ScreenType.FULL_SCREEN, R.layout.profile_create_layout);
        mProfileBehavior.switchToMainView();

        Intent intent = getIntent();
        // Only in OOBE does the caller choose the type, defaulting to 2, the value the type
        // checkbox uses for a child; otherwise the screen starts as type 1 and the user can switch
        // with checkbox_type.
        mProfileType = mProfileBehavior.inOobe() ?
            intent.getIntExtra("profileType", 2) :
            1;
        mIsChild = ProfileUtils.isChild(mProfileType);
        ProfileBehavior.throwIfMissingExtras(intent, "profileType");

        mNextButton = (Button)findViewById(R.id.middle_button);
        mNextButton.setText(R.string.next);
        mNextButton.setVisibility(View.VISIBLE);
        mNextButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Creation is deferred until the helper has hidden the soft keyboard and waited
                // 500 ms more, so validation and the screen change run inside this callback rather
                // than in the click itself.
                Runnable onHideKeyboard = new Runnable() {
                    @Override
                    public void run() {
                        finishProfileCreation();
                    }
                };
                new HideKeyboardHelper(ProfileCreateActivity.this, onHideKeyboard)
                    .setRunnableDelayAfterHide(500)
                    .hideKeyboard();
            }
        });
        // Starts disabled; only checkAbleToProceed turns it on, once the fields required for the
        // current type are filled.
        mNextButton.setEnabled(false);

        mFirstName = (EditText) findViewById(R.id.name_input);
        mFirstName.addTextChangedListener(new TextWatcher() {
                public void afterTextChanged(Editable s) {
                }

                public void beforeTextChanged(CharSequence s, int start, int count,
                        int after) {
                }

                // Re-evaluated on every edit, so deleting the last character of the name disables
                // Next again.
                public void onTextChanged(CharSequence s, int start, int before,
                        int count) {
                    checkAbleToProceed();
                }
        });

        CheckBox checkBox = (CheckBox)findViewById(R.id.checkbox_type);
        if (checkBox != null) {
            checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    mIsChild = isChecked;
                    // Checked means child type 2 and unchecked means adult type 1; the layout and
                    // the Next state are refreshed at once.
                    mProfileType = mIsChild ?
                        2 : 1;
                    updateLayoutByType();

                }
            });
        }
        // reinitLayout assigns mAgeTextView, and setupChildLegalText assigns mAgreeTextView and
        // mAgreeCheckbox; the age dialog's Done handler and checkAbleToProceed both read these
        // fields.
        reinitLayout();
        setupAgeDialog();
        setupChildLegalText();

        // must come after setup of age and legal text because layout updated depend on them
        // note that updateLayoutByType() must be called after the checkbox is created.
        updateLayoutByType();

        TextView headerText = (TextView)findViewById(R.id.profile_create_header);
        headerText.setBackgroundResource(R.drawable.bn_separator_2px_bottom);

        ActionBar ab = getActionBar();
        if (ab != null) {
            if (mProfileBehavior.inOobe()) {
                ab.hide();
            } else {
                ab.setDisplayHomeAsUpEnabled(true);
                ab.setTitle(R.string.add_new_profile);
            }
        }

        // Outside OOBE the adult/child selector is shown and replaces the static header.
        if (!mProfileBehavior.inOobe()) {
            View typeSelectionLayout = findViewById(R.id.type_selection_layout);
            typeSelectionLayout.setVisibility(View.VISIBLE);
            headerText.setVisibility(View.GONE);
        }

        // disable split screen for the profile create activity
        PlatformIface.disableMultiWindow(this);
    }

    /**
     * The action bar's Up arrow behaves like Back; every other item goes to the default handling.
     */
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean returnValue = true;
        int itemId = item.getItemId();
        if (itemId == android.R.id.home) {
            onBackPressed();
        } else {
            returnValue = super.onOptionsItemSelected(item);
        }
        return returnValue;
    }

    /**
     * Applies mIsChild to the form: child-specific hints, the child info and agreement sections
     * for a child, and a_layout only for an adult. It ends with checkAbleToProceed because the
     * required fields differ by type.
     */
    private void updateLayoutByType() {
        TextView headerText = (TextView)findViewById(R.id.profile_create_header);
        headerText.setHint(mIsChild ?
                R.string.profile_create_header_child_text : R.string.profile_create_header_text);
        mFirstName.setHint(mIsChild ?
                R.string.child_fname: R.string.fname);
        View childInfoLayout = findViewById(R.id.child_info_layout);
        childInfoLayout.setVisibility(mIsChild ?
                View.VISIBLE : View.GONE);

        View agreeLayout = findViewById(R.id.agree_layout);
        agreeLayout.setVisibility(mIsChild ?
                View.VISIBLE : View.GONE);

        View aLayout = findViewById(R.id.a_layout);
        aLayout.setVisibility(!mIsChild ?
                View.VISIBLE : View.GONE);
        checkAbleToProceed();
    }

    private void checkAbleToProceed() {
        // Next is enabled when the name is non-empty and, for a child, the age text no longer
        // equals the R.string.age placeholder and the agreement box is checked. Example: a child
        // named "Ann" with an age chosen but agreement unchecked keeps Next disabled; switching to
        // adult enables it, because both child conditions are skipped.
        if (mFirstName.length() > 0
            && !(mIsChild
            && mAgeTextView.getText().equals(getResources().getString(R.string.age)))
            && !(mIsChild
            && !mAgreeCheckbox.isChecked())) {
            mNextButton.setEnabled(true);
        } else {
            mNextButton.setEnabled(false);
        }
    }

    /**
     * Sets up the kids terms text with its links and the agreement and import checkboxes.
     */
    private void setupChildLegalText() {
        // Builds the kids terms text with clickable links from the legal-terms list supplied by
        // OobeApplication.
        mAgreeTextView = (TextView)findViewById(R.id.text_agree);
        LegalTerms.configureTextViewWithLinks(this, mAgreeTextView,
                R.string.agree_kids_terms_and_privacy,
                OobeApplication.createLegalTermsArray(this));
        mAgreeCheckbox = (CheckBox)findViewById(R.id.checkbox_agree);
        // Toggling agreement only refreshes the Next state here; validateUserInput reads the box
        // again at submit time.
        mAgreeCheckbox.setOnCheckedChangeListener(
                new CompoundButton.OnCheckedChangeListener() {

                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        checkAbleToProceed();
                    }
                });
        // No listener is set here; the box is read only when creating the profile, as the
        // importAllContent extra.
        mImportCheckbox = (CheckBox)findViewById(R.id.checkbox_import);

    }

    /**
     * Called once from onCreate at level 1, and again at level 2 after each spinner selection.
     */
    private void reinitLayout() {
        mGenderStrFemale = getString(R.string.a_girl);
        mGenderStrMale = getString(R.string.a_boy);

        // The spinner and its adapter are built only at level 1, so later calls keep the user's
        // current selection instead of replacing the adapter.
        if (mLevel < 2) {
            Spinner pGender = (Spinner) findViewById(R.id.nameone);
            ArrayAdapter<CharSequence> mAdapter = ArrayAdapter.createFromResource(
                    this, R.array.prose_choices_add_child_profile_field1, R.layout.profile_create_spinner_dropdown_item);
            pGender.setAdapter(mAdapter);
            mAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            AdapterView.OnItemSelectedListener spinnerListener = new myOnItemSelectedListener(this, mAdapter);
            pGender.setOnItemSelectedListener(spinnerListener);
        }

        mAgeTextView = (TextView) findViewById(R.id.namethree);

        // The age field gets its click listener only once a gender selection has moved mLevel to
        // 2; before that, tapping it does nothing.
        if (mLevel > 1) {
            mAgeTextView.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    showAgePopOver();
                }
            });
        }
    }

    /**
     * Maps the chosen spinner text back to a gender code by comparing it with the same resource
     * strings that reinitLayout loads.
     */
    public class myOnItemSelectedListener implements AdapterView.OnItemSelectedListener {

        Activity mLocalContext;
        ArrayAdapter<CharSequence> mLocalAdapter;

        public myOnItemSelectedListener(Activity context, ArrayAdapter<CharSequence> adapter) {
            mLocalContext = context;
            mLocalAdapter = adapter;
        }

        public void onItemSelected(AdapterView<?> parent, View v, int pos, long row) {
            String newValue = parent.getItemAtPosition(pos).toString();
            Log.d(TAG, "NEW VALUE IS " + newValue);

            if (mGenderStrMale.equals(newValue)) {
                mGender = "M";
            } else if (mGenderStrFemale.equals(newValue)) {
                mGender = "F";
            } else {
                // Any entry other than the two gender strings clears the gender, which later
                // selects the neutral dialog title and leaves out the gender extra.
                mGender = null;
            }

            // Every reported selection, including the first, unlocks the age field by rerunning
            // reinitLayout at level 2.
            mLevel = 2;
            reinitLayout();
        }

        public void onNothingSelected(AdapterView<?> parent) {
            // Do nothing.
        }
    }

    private boolean isFemale() {
        return "F".equals(mGender);
    }

    private boolean isMale() {
        return "M".equals(mGender);
    }

    private void setupAgeDialog() {
        // No date-set callback is passed; the Done button handler below reads the result straight
        // from the picker. The day is fixed at 1 because the day column is hidden.
        mAgeDialog = new MyDatePickerDialog(this, null, mYear, mMonth, 1);
        final DatePicker agePicker = mAgeDialog.getDatePicker();
        mAgeDialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.done_msg),
            new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Only year and month are kept, so the birthday used for the age and for the
                    // creation intent is always the first of that month.
                    mYear = agePicker.getYear();
                    mMonth = agePicker.getMonth();

                    Calendar c = Calendar.getInstance();
                    c.set(mYear, mMonth, 1);
                    int age = Profile.computeAge(c);
                    // The plural form is chosen by age and the count is formatted into it; for
                    // example, 1 picks the singular form and 8 the plural form.
                    String ageStr = String.format(getResources().getQuantityString(
                        R.plurals.age_value, age), age);
                    mAgeTextView.setText(ageStr);
                    mAgeDialog.dismiss();
                    // For an age of 13 or less, a tip popover is posted to the agreement text's
                    // message queue, so it runs after this handler and the dialog dismissal,
                    // anchored to that view.
                    if (age <= 13) {
                        mAgreeTextView.post(new Runnable() {
                            @Override
                            public void run() {
                                PopOver.showMessageOnlyVerticalPopOver(
                                        ProfileCreateActivity.this,
                                        PopOver.Type.TIP,
                                        R.string.kids_legal_msg,
                                        mAgreeTextView,
                                        2, getWindowManager().getDefaultDisplay().getHeight());
                            }
                        });
                    }
                    // Replacing the age placeholder may be the last missing condition for enabling
                    // Next.
                    checkAbleToProceed();
                }
            }
        );
        mAgeDialog.setMessage(getString(R.string.age_privacy));
        ViewUtils.hideDayFromPicker(agePicker);
        // The selectable range runs from 18 years ago up to now, so the computed age stays between
        // 0 and 18; roll on YEAR changes only the year field of today's date.
        agePicker.setMaxDate(System.currentTimeMillis());
        Calendar calendar18yearsAgo = Calendar.getInstance();
        calendar18yearsAgo.roll(Calendar.YEAR, -18);
        agePicker.setMinDate(calendar18yearsAgo.getTimeInMillis());
        agePicker.setCalendarViewShown(false);
    }

    /**
     * Shows the age dialog once the keyboard is hidden, after first fixing its title to a female,
     * male or neutral variant chosen from mGender.
     */
    private void showAgePopOver() {
        Runnable onHideKeyboard = new Runnable() {
            @Override public void run() {
                int resourceId;
                if (isFemale()) {
                    resourceId = R.string.age_titleF;
                } else if (isMale()) {
                    resourceId = R.string.age_titleM;
                } else {
                    resourceId = R.string.age_titleN;
                }
                mAgeDialog.setPermanentTitle(resourceId);
                mAgeDialog.show();
            }
        };

        new HideKeyboardHelper(this, onHideKeyboard)
            .setRunnableDelayAfterHide(500)
            .hideKeyboard();
    }

    /**
     * Checks the same conditions as the Next button, but reports the first failing one with an
     * error popover anchored to the offending field and returns false. For an adult, only the name
     * is required.
     */
    private boolean validateUserInput() {
        if (mIsChild) {
            String name = ((EditText)findViewById(R.id.name_input)).getText().toString();
            if (TextUtils.isEmpty(name)) {
                PopOver.showTitleOnlyVerticalPopOver(
                        this,
                        PopOver.Type.ERROR,
                        R.string.input_error_no_name,
                        findViewById(R.id.name_input));
                return false;
            }
            String age = mAgeTextView.getText().toString();
            // Empty text or the literal "Age" counts as no age chosen.
            if (TextUtils.isEmpty(age) || age.equals("Age")) {
                PopOver.showTitleOnlyVerticalPopOver(
                        this,
                        PopOver.Type.ERROR,
                        R.string.input_error_no_age,
                        mAgeTextView);
                return false;
            }
            if (!mAgreeCheckbox.isChecked()) {
                PopOver.showTitleOnlyVerticalPopOver(
                        this,
                        PopOver.Type.ERROR,
                        R.string.input_error_not_agreed,
                        mAgreeCheckbox);
                return false;
            }
        } else {
            String name = ((EditText)findViewById(R.id.name_input)).getText().toString();
            if (TextUtils.isEmpty(name)) {
                PopOver.showTitleOnlyVerticalPopOver(
                        this,
                        PopOver.Type.ERROR,
                        R.string.input_error_no_name,
                        findViewById(R.id.name_input));
                return false;
            }
        }
        return true;
    }

    private void finishProfileCreation() {
        // Stops with nothing sent; validateUserInput has already shown its error popover.
        if (validateUserInput() == false) {
            return;
        }
        String profileName = ((EditText) findViewById(R.id.name_input)).getText().toString();

        // setup gpb from global data.
        GpbProfile.CreateAccountProfileRequestV1 request = GpbProfile.CreateAccountProfileRequestV1.newBuilder()
                .setFirstName(profileName)
                .setLastName("")
                .setProfileType(mProfileType)
                .build();

        Intent successcreateprofileintent =
            mProfileBehavior.createTransitionActivityIntent(ProfileNetworkCreationActivity.class)
                .putExtra("createProfileGpbBytes", request.toByteArray())
                .putExtra("profileType", mProfileType)
                .putExtra("importAllContent", mImportCheckbox.isChecked());
        successcreateprofileintent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        // Add child profile extra information

        if (mIsChild) {
            // The birthday is the first of the chosen month at the current time of day, since only
            // year, month and date are set on a fresh Calendar.
            Calendar childBirthday = Calendar.getInstance();
            childBirthday.set(mYear, mMonth, 1);
            successcreateprofileintent.putExtra(
                    "profileBirthdayMillis",
                    childBirthday.getTimeInMillis());

            // True only when a gender was chosen, so the gender extra is left out in the neutral
            // case.
            boolean hasAge = !TextUtils.isEmpty(mGender);

            if (hasAge) {
                successcreateprofileintent.putExtra("profileGender", mGender);
            }
        }
        mProfileBehavior.startActivityAndFinishMyself(successcreateprofileintent);
    }

    /**
     * A date picker dialog whose title can only be set through setPermanentTitle.
     */
    public class MyDatePickerDialog extends DatePickerDialog {

        CharSequence permanentTitle;

        public MyDatePickerDialog(Context context, DatePickerDialog.OnDateSetListener callBack, int year,
                int monthOfYear, int dayOfMonth) {
            super(context, callBack, year, monthOfYear, dayOfMonth);
        }

        /**
         * Stores the resolved string, then goes through the overridden setTitle, which applies it.
         */
        public void setPermanentTitle(int resId) {
            permanentTitle = ProfileCreateActivity.this.getString(resId);
            setTitle(permanentTitle);
        }

        @Override
        public void setTitle(CharSequence title) {
            super.setTitle(permanentTitle);
        }
    }
}
