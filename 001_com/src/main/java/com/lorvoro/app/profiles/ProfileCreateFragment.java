/*
 * Runs a profile creation form inside a ProfileActivity: the user enters a first name, may pick a
 * built-in avatar and can switch between a child and a non-child profile. Child profiles also take
 * a gender from a spinner, a birth month and year from a dialog, and an agreement checkbox. Each
 * input change calls checkAbleToProceed, which enables either the on-screen Next button or, in
 * appliance mode, a menu action. Next hides the keyboard, validates the form, and packs a
 * serialized create-profile request plus avatar, import, birthday and gender extras into a Bundle
 * for the activity's stateComplete. Form state is kept in fields so onConfigurationChanged can
 * re-inflate the layout and put it back.
 */
package com.lorvoro.app.profiles;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.NumberPicker;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.bn.gpb.profile.GpbProfile;
import com.bn.nook.cloud.iface.Log;
import com.bn.nook.model.profile.Profile;
import com.bn.nook.model.profile.ProfileUtils;
import com.bn.nook.util.LegalTerms;
import com.bn.nook.widget.PopOver;
import com.lorvoro.app.lib.R;
import com.lorvoro.app.oobe.OobeApplication;
import com.lorvoro.lib.epdcommon.EpdUtils;
import com.lorvoro.util.CircleImageDrawInfo;
import com.lorvoro.util.CircleImageUtil;
import com.lorvoro.viewutils.HideKeyboardHelper;
import com.lorvoro.viewutils.ViewUtils;

import java.util.Arrays;
import java.util.Calendar;

public class ProfileCreateFragment extends Fragment {
    private static final String TAG = ProfileCreateFragment.class.getSimpleName();

    // Must store all transient data into obj variables.
    private String mGender;
    /**
     * Both seed the age pickers and change only in childAgeSelected; Calendar months are 0-based,
     * and finishProfileCreation turns this pair into a birthday on the first of that month.
     */
    private int mYear = Calendar.getInstance().get(Calendar.YEAR) - 7;
    private int mMonth = 5; // June
    private EditText mFirstName;
    private TextView mAvatar;
    private TextView mAgeTextView;
    private CheckBox mImportCheckbox;
    private CheckBox mAgreeCheckbox;
    private TextView mAgreeTextView;
    private Button mNextButton;

    /**
     * Zero means no avatar was chosen, and then no avatarId is sent; a grid pick gives position +
     * 1, and reset gives the default id for the profile type.
     */
    private int mAvatarId = 0;
    private String mGenderStrFemale;
    private String mGenderStrMale;
    /**
     * Passed to ProfileUtils.isChild and into the request; the type checkbox rewrites it as 2 for
     * a child and 1 otherwise, and it alone survives recreation via "profileType".
     */
    private int mProfileType;
    private boolean mIsChild;
    private ProfileActivity mActivity;
    /**
     * Built by setupAgeDialog and rebuilt on every configuration change; showAgePopOver shows it
     * and childAgeSelected dismisses it.
     */
    private AlertDialog mAgeDialog;

    /**
     * Used when the system recreates the fragment; the profile type then comes from the saved
     * bundle in onCreate and stays 0 if absent.
     */
    public ProfileCreateFragment() {
        super();
    }

    public ProfileCreateFragment(int profileType) {
        super();
        mProfileType = profileType;
        mIsChild = ProfileUtils.isChild(mProfileType);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Restores the type saved by onSaveInstanceState, recomputing mIsChild so the checkbox and
        // layout match it.
        if (savedInstanceState != null && savedInstanceState.containsKey("profileType")) {
            mProfileType = savedInstanceState.getInt("profileType");
            mIsChild = ProfileUtils.isChild(mProfileType);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt("profileType", mProfileType);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // mActivity must be set first, because reinitLayout, setupAgeDialog, setupOobeForm and the
        // link setup all use it; the view already exists since onCreateView ran before this
        // callback.
        mActivity = (ProfileActivity) getActivity();
        reinitLayout(getView());
        setupAgeDialog();
        LegalTerms.configureTextViewWithLinks(mActivity, mAgreeTextView, R.string.agree_kids_terms_and_privacy,
                OobeApplication.createLegalTermsArray());
        setupOobeForm(getView());

        // Outside the in-OOBE flow the fragment gets an options menu and Up navigation, which
        // onOptionsItemSelected maps to onBackPressed.
        if (!mActivity.inOobe()) {
            final ActionBar ab = mActivity.getActionBar();
            if (ab != null) {
                setHasOptionsMenu(true);
                ab.setHomeButtonEnabled(true);
                ab.setDisplayHomeAsUpEnabled(true);
                ab.setTitle(R.string.add_new_profile);
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        LayoutInflater myLayout = this.getActivity().getLayoutInflater();
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        View v = myLayout.inflate(R.layout.profile_create_layout, container, false);
        initAndAssignView(v);
        return v;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // The old views are thrown away below, so their values are read first; without this the
        // new layout would start blank.
        super.onConfigurationChanged(newConfig);

        // cache the states
        String firstName = mFirstName.getText().toString();
        String age = mAgeTextView.getText().toString();
        boolean importContent = mImportCheckbox.isChecked();
        boolean agree = mAgreeCheckbox.isChecked();

        LayoutInflater inflater = LayoutInflater.from(mActivity);
        ViewGroup viewGroup = (ViewGroup) getView();
        if (viewGroup != null) {
            // Clears the fragment's root so the new layout can be inflated into the same
            // container; because a root is given, inflate attaches to it and returns that root.
            viewGroup.removeAllViewsInLayout();
        }

        View v = inflater.inflate(R.layout.profile_create_layout, viewGroup);
        // Repeats the first-creation setup on the new views; the age dialog is rebuilt too, and
        // reinitLayout reselects the gender from mGender.
        initAndAssignView(v);
        reinitLayout(v);
        setupAgeDialog();
        setupOobeForm(v);
        LegalTerms.configureTextViewWithLinks(mActivity, mAgreeTextView, R.string.agree_kids_terms_and_privacy,
                OobeApplication.createLegalTermsArray());

        // restore the states
        mFirstName.setText(firstName);
        mAgeTextView.setText(age);
        mImportCheckbox.setChecked(importContent);
        mAgreeCheckbox.setChecked(agree);
        // The new avatar view starts with its default background, so a chosen built-in avatar is
        // drawn again from the id kept in the field.
        if (mAvatarId != 0) {
            mAvatar.setBackground(new BitmapDrawable(getResources(), CircleImageUtil.getCircleBitmap(
                    Uri.parse(Profile.getBuiltInAvatarDrawableUri(mAvatarId)), new CircleImageDrawInfo())));
            mAvatar.setText("");
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // In appliance mode the button bar is hidden, so Next is offered as a menu action instead.
        if (EpdUtils.isApplianceMode()) {
            inflater.inflate(R.menu.profile_create_actions_menu, menu);
        } else {
            super.onCreateOptionsMenu(menu, inflater);
        }
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        if (EpdUtils.isApplianceMode()) {
            // Runs each time checkAbleToProceed invalidates the menu, so the action follows the
            // same rule as the button.
            MenuItem next = menu.findItem(R.id.action_next_profile);
            next.setEnabled(enableNextButton());
        }

        super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Home and Next count as handled; any other item is left to the superclass.
        boolean handled = true;
        final int itemId = item.getItemId();
        if (itemId == android.R.id.home) {
            mActivity.onBackPressed();
        } else if (itemId == R.id.action_next_profile) {
            gotoNextStep();
        } else {
            handled = super.onOptionsItemSelected(item);
        }

        return handled;
    }

    private void initAndAssignView(View v) {
        // In appliance mode mNextButton stays null; checkAbleToProceed tests the same mode first
        // and only touches the button in the other branch.
        if (EpdUtils.isApplianceMode()) {
            v.findViewById(R.id.button_bar).setVisibility(View.GONE);
            v.findViewById(R.id.button_bar_divider).setVisibility(View.GONE);
        } else {
            mNextButton = (Button) v.findViewById(R.id.middle_button);
            mNextButton.setText(R.string.next);
            mNextButton.setVisibility(View.VISIBLE);
            mNextButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    gotoNextStep();
                }
            });
            // Starts disabled because the name field is empty at this point.
            mNextButton.setEnabled(false);
        }

        mFirstName = (EditText) v.findViewById(R.id.name_input);
        // Every keystroke re-evaluates whether Next may be enabled.
        mFirstName.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int start, int before, int count) {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
                checkAbleToProceed();
            }

            @Override
            public void afterTextChanged(Editable editable) {
            }
        });

        mAvatar = (TextView) v.findViewById(R.id.create_avatar_image);
        mAvatar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                createAvatarDialog();
            }
        });

        // Toggling rewrites mIsChild and mProfileType and re-shows the matching sections; getView
        // may be null during first inflation, which updateLayoutByType tolerates.
        CheckBox type = (CheckBox) v.findViewById(R.id.checkbox_type);
        type.setChecked(mIsChild);
        if (type != null) {
            type.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                    mIsChild = isChecked;
                    mProfileType = mIsChild ? 2 : 1;
                    updateLayoutByType(getView());
                }
            });
        }

        // Kept so the spinner listener and reinitLayout can map between displayed labels and the
        // codes "M" and "F".
        mGenderStrFemale = getString(R.string.a_girl);
        mGenderStrMale = getString(R.string.a_boy);

        mAgreeTextView = (TextView) v.findViewById(R.id.text_agree);
        mAgreeCheckbox = (CheckBox) v.findViewById(R.id.checkbox_agree);
        mAgreeCheckbox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                checkAbleToProceed();
            }
        });

        mAgeTextView = (TextView) v.findViewById(R.id.namethree);
        mImportCheckbox = (CheckBox) v.findViewById(R.id.checkbox_import);

        // Applied with v directly because getView does not return this view yet during
        // onCreateView.
        updateLayoutByType(v);
    }

    /**
     * For a child, child_info_layout and agree_layout are shown and a_layout hidden; otherwise the
     * reverse, then Next is rechecked because the rules differ by type.
     */
    private void updateLayoutByType(View v) {
        if (v != null) {
            // update contents
            TextView title = (TextView) v.findViewById(R.id.profile_create_header);
            title.setHint(mIsChild ? R.string.profile_create_header_child_text : R.string.profile_create_header_text);
            mFirstName.setHint(mIsChild ? R.string.child_fname : R.string.fname);

            // update visibility
            v.findViewById(R.id.child_info_layout).setVisibility(mIsChild ? View.VISIBLE : View.GONE);
            v.findViewById(R.id.agree_layout).setVisibility(mIsChild ? View.VISIBLE : View.GONE);
            v.findViewById(R.id.a_layout).setVisibility(mIsChild ? View.GONE : View.VISIBLE);

            // reset mNextButton
            checkAbleToProceed();
        }
    }

    private boolean enableNextButton() {
        // A name is always needed; a child also needs the age text changed from the R.string.age
        // placeholder (only childAgeSelected changes it) and the agreement checked. Example: child
        // named "Ann" with the placeholder still shown gives false.
        boolean enabled = (mFirstName.length() > 0)
                && !(mIsChild && mAgeTextView.getText().equals(getResources().getString(R.string.age)))
                && !(mIsChild && !mAgreeCheckbox.isChecked());
        return enabled;
    }

    private void checkAbleToProceed() {
        if (EpdUtils.isApplianceMode()) {
            // mActivity is null until onActivityCreated, while listeners can fire during the first
            // inflation.
            if (mActivity != null) {
                mActivity.invalidateOptionsMenu();
            }
        } else {
            if (enableNextButton()) {
                mNextButton.setEnabled(true);
            } else {
                mNextButton.setEnabled(false);
            }
        }
    }

    private void reinitLayout(View v) {
        if (v != null) {
            Spinner genderSpinner = (Spinner) v.findViewById(R.id.nameone);
            // The adapter is created anew for each layout; the dropdown items use the platform's
            // simple spinner layout.
            ArrayAdapter<CharSequence> mAdapter = ArrayAdapter.createFromResource(mActivity,
                    R.array.prose_choices_add_child_profile_field1, R.layout.profile_create_spinner_dropdown_item);
            genderSpinner.setAdapter(mAdapter);
            mAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

            if (mGender != null) {
                String gender = (mGender == "M") ? mGenderStrMale : mGenderStrFemale;
                // Linear search for the label matching the stored gender; if none matches, the
                // spinner keeps its default selection.
                for (int i = 0; i < mAdapter.getCount(); i++) {
                    if (gender.equals(mAdapter.getItem(i).toString())) {
                        genderSpinner.setSelection(i);
                        break;
                    }
                }
            }

            myOnItemSelectedListener spinnerListener = new myOnItemSelectedListener(mActivity, mAdapter);
            genderSpinner.setOnItemSelectedListener(spinnerListener);

            // Tapping the age field opens the age dialog rather than accepting typed input.
            mAgeTextView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showAgePopOver();
                }
            });
        }
    }

    /**
     * Outside OOBE the type selection row is shown and the header hidden; inside OOBE the layout
     * stays as inflated.
     */
    private void setupOobeForm(View view) {
        TextView title = (TextView) view.findViewById(R.id.profile_create_header);
        if (!mActivity.inOobe()) {
            view.findViewById(R.id.type_selection_layout).setVisibility(View.VISIBLE);
            title.setVisibility(View.GONE);
        }
    }

    /**
     * Used only to pick the age dialog title; a null gender makes both false, giving the neutral
     * title.
     */
    private boolean isFemale() {
        return "F".equals(mGender);
    }

    private boolean isMale() {
        return "M".equals(mGender);
    }

    /**
     * Maps the selected label to "M" or "F", and to null for any other label, so mGender always
     * mirrors the spinner.
     */
    public class myOnItemSelectedListener implements AdapterView.OnItemSelectedListener {
        Activity mLocalContext;
        ArrayAdapter<CharSequence> mLocalAdapter;

        public myOnItemSelectedListener(Activity activity, ArrayAdapter<CharSequence> adapter) {
            mLocalContext = activity;
            mLocalAdapter = adapter;
        }

        public void onItemSelected(AdapterView<?> parent,
                                   View v, int pos, long row) {
            String newValue = parent.getItemAtPosition(pos).toString();
            Log.d(TAG, "NEW VALUE IS " + newValue);
            if (mGenderStrMale.equals(newValue)) {
                mGender = "M";
            } else if (mGenderStrFemale.equals(newValue)) {
                mGender = "F";
            } else {
                mGender = null;
            }
        }

        public void onNothingSelected(AdapterView<?> parent) {

        }
    }

    /**
     * The reset entry is offered only after a built-in avatar has been picked (id above 0).
     */
    private void createAvatarDialog() {
        View content = View.inflate(getActivity(), R.layout.profile_avatar_picker_layout, null);
        TextView resetAvatar = (TextView) content.findViewById(R.id.reset_avatar);
        if (mAvatarId > 0) {
            resetAvatar.setVisibility(View.VISIBLE);
        } else {
            resetAvatar.setVisibility(View.GONE);
        }

        GridView gridView = (GridView) content.findViewById(R.id.avatar_grid);
        gridView.setAdapter(new ProfileAvatarAdapter(getActivity(),
                Profile.findBuiltinAvatarResIds(getActivity())));

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        builder.setTitle(R.string.menu_manage_change_profile_avatar);
        builder.setView(content);
        builder.setCancelable(true);

        final AlertDialog dialog = builder.create();
        dialog.show();

        // The listeners are attached after show; both reference the final dialog so they can
        // dismiss it.
        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                dialog.dismiss();
                // avatar ids are 1-based
                mAvatarId = position + 1;

                // Example: grid position 0 gives id 1, whose drawable URI is cropped to a circle;
                // the placeholder text is cleared so only the image shows.
                mAvatar.setBackground(new BitmapDrawable(getResources(),
                        CircleImageUtil.getCircleBitmap(Uri.parse(Profile.getBuiltInAvatarDrawableUri(mAvatarId)), new CircleImageDrawInfo())));
                mAvatar.setText("");
            }
        });

        resetAvatar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
                // After reset, finishProfileCreation sends this default id whenever it is
                // non-zero.
                mAvatarId = Profile.getDefaultAvatarId(mProfileType);
                mAvatar.setBackground(new BitmapDrawable(getResources(), CircleImageUtil.getCircleBitmap(
                                Uri.parse(Profile.getDefaultAvatarUriFromDrawable(mProfileType)), new CircleImageDrawInfo())));

            }
        });
    }

    /**
     * Builds a month and year picker covering the month 18 years ago up to the current month.
     * Example: in March, the maximum year allows Jan to Mar and the minimum year allows Mar to
     * Dec.
     */
    private AlertDialog createAgeDialog(Context context) {
        final Calendar current = Calendar.getInstance();
        final int currentMonth = current.get(Calendar.MONTH);

        final ViewGroup view = (ViewGroup) getActivity().getLayoutInflater().
                inflate(R.layout.profile_age_picker_layout, null);
        final NumberPicker month = (NumberPicker) view.findViewById(R.id.month);
        final NumberPicker year = (NumberPicker) view.findViewById(R.id.year);

        final String[] values = new String[] {
                "Jan", "Feb", "Mar", "Apr", "May", "Jun", "Jul", "Aug", "Sep", "Oct", "Nov", "Dec"
        };

        final NumberPicker.OnValueChangeListener valueChangeListener = new NumberPicker.OnValueChangeListener() {
            @Override
            public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
                if (picker == month) {
                    // With the month wheel wrapping, Dec to Jan steps the year up and Jan to Dec
                    // steps it down, so scrolling moves through months continuously.
                    if (oldVal == 11 && newVal == 0) {
                        year.setValue(year.getValue() + 1);
                    } else if (oldVal == 0 && newVal == 11) {
                        year.setValue(year.getValue() - 1);
                    }
                } else if (picker == year) {
                    // Moving onto a boundary year pulls the month back to the current month if it
                    // would fall outside the allowed range.
                    if (newVal == year.getMaxValue()) {
                        if (month.getValue() > currentMonth) {
                            month.setValue(currentMonth);
                        }
                    } else if (newVal == year.getMinValue()) {
                        if (month.getValue() < currentMonth) {
                            month.setValue(currentMonth);
                        }
                    }
                }

                // The month range narrows only when a boundary year is paired with the current
                // month; displayed values are cleared first so the old label array is not applied
                // to the new range.
                if (year.getValue() == year.getMaxValue() && month.getValue() == currentMonth) {
                    month.setDisplayedValues(null);
                    month.setMinValue(0);
                    month.setMaxValue(currentMonth);
                    month.setWrapSelectorWheel(false);
                } else if (year.getValue() == year.getMinValue() && month.getValue() == currentMonth) {
                    month.setDisplayedValues(null);
                    month.setMinValue(currentMonth);
                    month.setMaxValue(values.length - 1);
                    month.setWrapSelectorWheel(false);
                } else {
                    month.setDisplayedValues(null);
                    month.setMinValue(0);
                    month.setMaxValue(values.length - 1);
                    month.setWrapSelectorWheel(true);
                }

                // Labels are sliced to the active range; example: min 2 and max 11 give "Mar"
                // through "Dec", the first label standing for value 2.
                String[] displayedValues = Arrays.copyOfRange(values, month.getMinValue(),
                    month.getMaxValue() + 1);
                month.setDisplayedValues(displayedValues);
            }
        };

        month.setMinValue(0);
        month.setMaxValue(values.length - 1);
        month.setDisplayedValues(values);
        month.setWrapSelectorWheel(true);
        month.setValue(mMonth);
        month.setOnValueChangedListener(valueChangeListener);

        // The year wheel does not wrap, so the value stays within the 18-year window; the default
        // mYear, seven years back, falls inside it.
        int yearValue = current.get(Calendar.YEAR);
        year.setMinValue(yearValue - 18);
        year.setMaxValue(yearValue);
        year.setValue(mYear);
        year.setWrapSelectorWheel(false);
        year.setOnValueChangedListener(valueChangeListener);

        // Cancel just dismisses; Done passes the raw picker values, with the month 0-based as the
        // month wheel uses.
        AlertDialog.Builder builder = new com.lorvoro.app.AlertDialog.Builder(context);
        builder.setView(view)
                .setMessage(R.string.age_privacy)
                .setNegativeButton(R.string.button_cancel, null)
                .setPositiveButton(R.string.done_msg, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        childAgeSelected(year.getValue(), month.getValue());
                    }
                });
        return builder.create();
    }

    private void setupAgeDialog() {
        // From Android N on, the custom pickers are used; older versions use a platform
        // DatePickerDialog with the day hidden and dates clamped.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.M) {
            mAgeDialog = createAgeDialog(mActivity);
        } else {
            // No date-set listener is given; the positive button below reads the picker directly.
            DatePickerDialog ageDialog = new DatePickerDialog(mActivity, null, mYear, mMonth, 1);
            mAgeDialog = ageDialog;
            final DatePicker agePicker = ageDialog.getDatePicker();
            ageDialog.setButton(DialogInterface.BUTTON_POSITIVE,
                    getString(R.string.done_msg), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            childAgeSelected(agePicker.getYear(), agePicker.getMonth());
                        }
                    }
            );

            ageDialog.setMessage(getString(R.string.age_privacy));
            ViewUtils.hideDayFromPicker(agePicker);
            agePicker.setMaxDate(System.currentTimeMillis());
            final Calendar calendar18yearsAgo = Calendar.getInstance();
            // roll changes only the year field, so the minimum date is today's date 18 years back.
            calendar18yearsAgo.roll(Calendar.YEAR, -18);
            agePicker.setMinDate(calendar18yearsAgo.getTimeInMillis());
            agePicker.setCalendarViewShown(false);
        }
    }

    /**
     * Stores the selection, computes the age with Profile.computeAge on the first of the month,
     * and shows it through a plural string; example: age 7 uses the quantity for 7 formatted with
     * 7.
     */
    private void childAgeSelected(int year, int month) {
        mYear = year;
        mMonth = month;
        Calendar c = Calendar.getInstance();
        c.set(mYear, mMonth, 1);
        int age = Profile.computeAge(c);
        String ageValue = String.format(getResources().getQuantityString(R.plurals.age_value, age), age);
        mAgeTextView.setText(ageValue);
        mAgeDialog.dismiss();
        // At 13 or younger a legal tip is shown at the agreement text; post defers it until the
        // dismissed dialog and updated text have been processed.
        if (age <= 13) {
            mAgreeTextView.post(new Runnable() {
                @Override
                public void run() {
                    PopOver.showMessageOnlyVerticalPopOver(
                            mActivity, PopOver.Type.TIP,
                                    R.string.kids_legal_msg, mAgreeTextView, 2,
                                    mActivity.getWindowManager().getDefaultDisplay().getHeight());
                }
            });
        }

        // The age text has changed, so Next may now be enabled.
        checkAbleToProceed();
    }

    /**
     * The keyboard is hidden first and the dialog shown 500 ms later; the title is chosen from the
     * current gender each time.
     */
    private void showAgePopOver() {
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                mAgeDialog.setTitle(isFemale() ? R.string.age_titleF :
                        (isMale() ? R.string.age_titleM :  R.string.age_titleN));
                mAgeDialog.show();
            }
        };
        new HideKeyboardHelper(mActivity, runnable).setRunnableDelayAfterHide(500).hideKeyboard();
    }

    /**
     * Checks fields in order and stops at the first failure, showing an error popover at the
     * offending view and returning false.
     */
    private boolean validateUserInput() {
        boolean valid = false;
        if (mIsChild) {
            String firstName = mFirstName.getText().toString();
            if (TextUtils.isEmpty(firstName)) {
                PopOver.showTitleOnlyVerticalPopOver(mActivity, PopOver.Type.ERROR,
                        R.string.input_error_no_name, getView().findViewById(R.id.name_input));
                return valid;
            }

            String age = mAgeTextView.getText().toString();
            // The age counts as missing when empty or still the literal "Age".
            if (TextUtils.isEmpty(age) || age.equals("Age")) {
                PopOver.showTitleOnlyVerticalPopOver(mActivity, PopOver.Type.ERROR,
                        R.string.input_error_no_age, mAgeTextView);
                return valid;
            }

            if (!mAgreeCheckbox.isChecked()) {
                PopOver.showTitleOnlyVerticalPopOver(mActivity, PopOver.Type.ERROR,
                        R.string.input_error_not_agreed, mAgreeCheckbox);
                return valid;
            }
        } else {
            String firstName = mFirstName.getText().toString();
            if (TextUtils.isEmpty(firstName)) {
                PopOver.showTitleOnlyVerticalPopOver(mActivity, PopOver.Type.ERROR,
                        R.string.input_error_no_name, mFirstName);
                return valid;
            }
        }

        return true;
    }

    /**
     * Like the age dialog, submission waits until the keyboard is hidden and 500 ms have passed.
     */
    private void gotoNextStep() {
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                finishProfileCreation();
            }
        };
        new HideKeyboardHelper(mActivity, runnable).setRunnableDelayAfterHide(500).hideKeyboard();
    }

    private void finishProfileCreation() {
        if (validateUserInput()) {
            String firstName = mFirstName.getText().toString();
            // The last name is always sent empty; the profile type is whatever the checkbox or
            // constructor last set.
            GpbProfile.CreateAccountProfileRequestV1 profileRequest = GpbProfile.CreateAccountProfileRequestV1.newBuilder()
                    .setFirstName(firstName)
                    .setLastName("")
                    .setProfileType(mProfileType)
                    .build();

            Bundle bundle = new Bundle();
            bundle.putByteArray("createProfileGpbBytes", profileRequest.toByteArray());
            bundle.putBoolean("importAllContent", mImportCheckbox.isChecked());
            if (mAvatarId != 0) {
                bundle.putInt("avatarId", mAvatarId);
            }

            // Birthday and gender are sent only for a child; Calendar.set keeps the current time
            // of day, so the millis are the first of the month at that time.
            if (mIsChild) {
                Calendar calendar = Calendar.getInstance();
                calendar.set(mYear, mMonth, 1);
                bundle.putLong("profileBirthdayMillis", calendar.getTimeInMillis());
                if (!TextUtils.isEmpty(mGender)) {
                    bundle.putString("profileGender", mGender);
                }
            }

            // Hands the bundle to the activity, which owns the next step of the flow.
            mActivity.stateComplete(bundle);
        }
    }

}
