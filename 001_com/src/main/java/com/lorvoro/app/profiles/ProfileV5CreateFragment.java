/*
 * Collects the details for a new reading profile, validates them, and hands them to the hosting
 * create activity as a bundle. The form covers name, avatar, adult or child type, and, for child
 * profiles, gender, birth month and year, and a consent checkbox. Each input listener feeds
 * checkAbleToProceed, which enables either the Next button or, in appliance mode, the options-menu
 * item through enableNextButton. The avatar id reaches the form through a view model scoped to the
 * activity, while age and gender live in fields that survive the layout being re-inflated on
 * configuration changes. Next hides the keyboard, then validates and packs a serialized create
 * request plus extras for the activity's stateComplete.
 */
package com.lorvoro.app.profiles;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.net.Uri;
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
import android.widget.EditText;
import android.widget.NumberPicker;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProviders;

import com.bn.gpb.profile.GpbProfile;
import com.bn.nook.app.NookApplication;
import com.bn.nook.cloud.iface.Log;
import com.bn.nook.model.profile.Profile;
import com.bn.nook.model.profile.ProfileUtils;
import com.bn.nook.util.LegalTerms;
import com.bn.nook.widget.PopOver;
import com.google.protobuf.AbstractMessageLite;
import com.lorvoro.app.lib.R;
import com.lorvoro.app.oobe.OobeApplication;
import com.lorvoro.lib.epdcommon.EpdUtils;
import com.lorvoro.styleutils.NookStyle;
import com.lorvoro.usage.LocalyticsUtils;
import android.app.AlertDialog;
import com.lorvoro.view.SubActionBar;
import com.lorvoro.viewutils.HideKeyboardHelper;

import java.util.Arrays;
import java.util.Calendar;

public class ProfileV5CreateFragment extends Fragment {
    private static final String TAG = ProfileV5CreateFragment.class.getSimpleName();

    private ProfileV5CreateBaseActivity mActivity;

    private TextView mAvatar;
    private EditText mFirstName;
    private TextView mAgeTextView;

    private CheckBox mAgreeCheckbox;
    private Button mNextButton;
    private CompoundButton mImportSwitch;
    private boolean mIsChild;
    private int mProfileType;
    /**
     * Initial birth year for the age picker, seven years before the current year; replaced by
     * whatever the user confirms in the age dialog.
     */
    private int mYear = Calendar.getInstance().get(Calendar.YEAR) - 7;
    /**
     * Zero-based month, as Calendar and the month picker use, so 5 is the sixth entry ("Jun") of
     * the picker's labels.
     */
    private int mMonth = 5;

    /**
     * Built-in avatar id; 0 means none has been chosen or delivered by the view model yet, which
     * gates the default-avatar setup, the redraw after re-inflation and the avatarId extra.
     */
    private int mAvatarId = 0;

    /**
     * Formatted age text from the last confirmed age dialog, reapplied to the age view when the
     * layout is rebuilt.
     */
    private String mAge;
    /**
     * "M", "F" or null, set from the gender spinner; sent as the profileGender extra only for
     * child profiles and only when non-empty.
     */
    private String mGender;

    private TextView mAgreeTextView;

    /**
     * cached translated gender strings, used to map spinner items to gender codes
     */
    private String mGenderStrFemale;
    private String mGenderStrMale;

    /**
     * Built once per layout by setupAgeDialog and reused; childAgeSelected dismisses it after the
     * Done button fires.
     */
    private AlertDialog mAgeDialog;

    /**
     * True when ProfileV5Utils reports the two-pane layout, where the in-fragment sub action bar
     * replaces the activity title.
     */
    private boolean mDualPane;

    private ProfileV5ViewModel mViewModel;

    /**
     * Leaves mProfileType at 0 and mIsChild false, so the form starts in adult mode.
     */
    public ProfileV5CreateFragment() {
    }

    /**
     * The child flag is derived from the type here, and the type/child switch later overwrites
     * both together.
     */
    public ProfileV5CreateFragment(int profileType) {
        mProfileType = profileType;
        mIsChild = ProfileUtils.isChild(mProfileType);
    }

    /**
     * Finishes setup once the activity exists: title placement, activity state, spinner and age
     * dialog, legal links, menu, and finally the avatar observer. The view model comes from the
     * activity scope, so other fragments of the same activity get the same instance.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        View view = getView();

        mDualPane = ProfileV5Utils.isDualPane(view);

        SubActionBar subActionBar = (SubActionBar) view.findViewById(R.id.sub_actionbar);
        // Single pane uses the activity title and hides the sub bar; dual pane titles the sub bar
        // and routes its back button to the activity's back handling.
        if (!mDualPane) {
            NookStyle.setTitle((AppCompatActivity) getActivity(), getString(R.string.add_new_profile));
            subActionBar.setVisibility(View.GONE);
        } else {
            subActionBar.setSubActionBarTitle(getString(R.string.add_new_profile));
            subActionBar.setBackButtonAction(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    getActivity().onBackPressed();
                }
            });
        }

        // Cast must succeed: later code calls setState, inOobe, getFragmentResId and stateComplete
        // on the host.
        mActivity = (ProfileV5CreateBaseActivity) getActivity();
        mActivity.setState(ProfileV5CreateBaseActivity.ProfileState.CREATE);

        reinitLayout(view);

        setupAgeDialog();

        LegalTerms.configureTextViewWithLinks(mActivity, mAgreeTextView, R.string.agree_kids_terms_and_privacy, OobeApplication.createLegalTermsArray());
        setupOobeForm(view);

        if (!mActivity.inOobe()) {
            setHasOptionsMenu(true);
            ActionBar bar = mActivity.getActionBar();
            if (bar != null) {
                bar.setHomeButtonEnabled(true);
                bar.setDisplayHomeAsUpEnabled(true);
                bar.setTitle(R.string.add_new_profile);
            }
        }

        mViewModel = ViewModelProviders.of(getActivity()).get(ProfileV5ViewModel.class);
        // With no avatar picked yet, seeds the shared view model with the default for the current
        // type; the observer registered next then draws it.
        if (mAvatarId == 0) {
            mViewModel.setCreateProfileAvatarId(Profile.getDefaultAvatarId(mProfileType));
        }

        observeAvatarId();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        LocalyticsUtils.getInstance().tagScreen(LocalyticsUtils.ScreenType.PROFILE_NEW);

        // Inflated without attaching; the Fragment framework attaches the returned view. Listeners
        // and field references are bound immediately so they exist before onActivityCreated.
        View view = getActivity().getLayoutInflater().inflate(R.layout.profile_v5_create_fragment, container, false);
        initAndAssignView(view);

        return view;
    }

    /**
     * Rebuilds the form for the new configuration inside the fragment's existing root view. The
     * typed name, age label and both checkboxes are read first because clearing and re-inflating
     * replaces every widget and its state.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        String userName = mFirstName.getText().toString();
        String userAge = mAgeTextView.getText().toString();

        boolean importAllContentChecked = mImportSwitch.isChecked();
        boolean agreeChecked = mAgreeCheckbox.isChecked();

        LayoutInflater inflater = LayoutInflater.from(mActivity);
        ViewGroup view = (ViewGroup)getView();
        if (view != null) {
            view.removeAllViewsInLayout();
        }

        // Passing the current root as parent attaches the new layout to it and returns that root,
        // so the same container now holds the fresh widgets.
        view = (ViewGroup) inflater.inflate(R.layout.profile_v5_create_fragment, (ViewGroup) getView());
        initAndAssignView(view);

        reinitLayout(view);
        setupAgeDialog();

        setupOobeForm(view);

        LegalTerms.configureTextViewWithLinks(mActivity, mAgreeTextView, R.string.agree_kids_terms_and_privacy, OobeApplication.createLegalTermsArray());

        // Restored after the listeners are attached, so the text watcher and checkbox listener
        // rerun checkAbleToProceed with the restored values.
        mFirstName.setText(userName);
        mAgeTextView.setText(userAge);
        mImportSwitch.setChecked(importAllContentChecked);
        mAgreeCheckbox.setChecked(agreeChecked);

        // The re-inflated avatar view has lost its image, so it is redrawn from the cached id and
        // its placeholder text cleared.
        if (mAvatarId != 0) {
            Uri avatarUri = Uri.parse(Profile.getBuiltInAvatarDrawableUri(mAvatarId));
            ProfileUtils.setCircleProfileBackground(getContext(), mAvatar, avatarUri, 1);
            mAvatar.setText("");
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Only appliance mode uses a menu action for Next; elsewhere the on-screen button is used
        // instead.
        if (EpdUtils.isApplianceMode()) {
            inflater.inflate(R.menu.profile_create_actions_menu, menu);
        } else {
            super.onCreateOptionsMenu(menu, inflater);
        }
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        if (EpdUtils.isApplianceMode()) {
            // Called again after each invalidateOptionsMenu from checkAbleToProceed, so the item
            // tracks the same rule as the button.
            menu.findItem(R.id.action_next_profile).setEnabled(enableNextButton());
        }
        super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == android.R.id.home) {
            mActivity.onBackPressed();
            return true;
        } else if (id == R.id.action_next_profile) {
            gotoNextStep();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Hands the destroyed fragment to the application's leak watcher.
        NookApplication.watchMemoryLeaks(this);
    }

    /**
     * Binds every widget field and listener for a freshly inflated layout; called both at creation
     * and after configuration re-inflation, so it must not depend on state only set in
     * onActivityCreated.
     */
    private void initAndAssignView(View initView) {
        mNextButton = (Button) initView.findViewById(R.id.middle_button);
        mNextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                gotoNextStep();
            }
        });
        // Starts disabled; updateLayoutByType below decides the real state once all fields are
        // bound.
        mNextButton.setEnabled(false);

        mFirstName = (EditText) initView.findViewById(R.id.name_input);
        mFirstName.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Rechecks on each edit so the Next control follows whether the name is empty.
                checkAbleToProceed();
            }
            @Override
            public void afterTextChanged(Editable s) {
                // NOTHING TO DO
            }
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                // NOTHING TO DO
            }

        });

        mAvatar = (TextView) initView.findViewById(R.id.create_avatar_image);
        mAvatar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                createAvatarDialog();
            }
        });

        CompoundButton childAdultSwitchButton = (CompoundButton) initView.findViewById(R.id.checkbox_type);
        childAdultSwitchButton.setChecked(mIsChild);
        if (childAdultSwitchButton != null) {
            childAdultSwitchButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    mIsChild = isChecked;
                    // Type code follows the switch: checked means child (2), unchecked means adult
                    // (1), and the layout is shown or hidden to match.
                    mProfileType = mIsChild ? 2 : 1;
                    updateLayoutByType(getView());
                }
            });
        }

        mGenderStrFemale = getString(R.string.a_girl);
        mGenderStrMale = getString(R.string.a_boy);

        mAgreeTextView = (TextView) initView.findViewById(R.id.text_agree);
        mAgreeCheckbox = (CheckBox) initView.findViewById(R.id.checkbox_agree);

        mAgreeCheckbox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                checkAbleToProceed();
            }
        });

        mAgeTextView = (TextView) initView.findViewById(R.id.namethree);
        mImportSwitch = (CompoundButton) initView.findViewById(R.id.checkbox_import);

        // Must run after mFirstName, mAgeTextView and mAgreeCheckbox are bound, because it ends in
        // checkAbleToProceed, which reads all three.
        updateLayoutByType(initView);

        if (EpdUtils.isApplianceMode()) {
            initView.findViewById(R.id.gender_title).setVisibility(View.GONE);
            initView.findViewById(R.id.age_title).setVisibility(View.GONE);
        }
    }

    /**
     * Tied to the view lifecycle so callbacks stop when the view is destroyed. Each new id is
     * cached in mAvatarId and drawn as a circular background; a positive id also clears the
     * placeholder text.
     */
    private void observeAvatarId() {
        mViewModel.getCreateProfileAvatarId().observe(getViewLifecycleOwner(), new Observer<Integer>() {
            @Override
            public void onChanged(Integer avatarId) {
                mAvatarId = avatarId;
                ProfileUtils.setCircleProfileBackground(
                        getContext(),
                        mAvatar,
                        Uri.parse(Profile.getBuiltInAvatarDrawableUri(avatarId)),
                        1);

                if (avatarId > 0) {
                    mAvatar.setText("");
                }
            }
        });
    }

    /**
     * Switches the form between child and adult: child shows the child-info and consent sections
     * and the child name hint, adult shows the a_layout section instead. A null parent is ignored.
     */
    private void updateLayoutByType(View parent) {
        if (parent == null) {
            return;
        }

        mFirstName.setHint(mIsChild ? R.string.child_fname : R.string.fname);

        parent.findViewById(R.id.child_info_layout).setVisibility(mIsChild ? View.VISIBLE : View.GONE);
        parent.findViewById(R.id.agree_layout).setVisibility(mIsChild ? View.VISIBLE : View.GONE);
        parent.findViewById(R.id.a_layout).setVisibility(mIsChild ? View.GONE : View.VISIBLE);
        checkAbleToProceed();
    }

    /**
     * Next is allowed when a name is typed and, for a child, the age text no longer equals the age
     * placeholder string and consent is checked. Example: child, name "Sam", age still the
     * placeholder, returns false; adult with name "Sam" returns true whatever the age or checkbox.
     */
    private boolean enableNextButton() {
        return mFirstName.length() > 0
                && !(mIsChild && mAgeTextView.getText().equals(getResources().getString(R.string.age)))
                && !(mIsChild && mAgreeCheckbox.isChecked() == false)
                ;
    }

    /**
     * Appliance mode invalidates the menu so onPrepareOptionsMenu re-evaluates; otherwise the
     * button is updated directly. mActivity is null until onActivityCreated, so early calls during
     * inflation skip the menu refresh.
     */
    private void checkAbleToProceed() {
        if (EpdUtils.isApplianceMode()) {
            if (mActivity != null) {
                // Refresh menu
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

    /**
     * Fills the gender spinner from the choices array and restores the previous selection by
     * matching the cached male or female label against each adapter item.
     */
    private void reinitLayout(View parent) {
        if (parent == null) {
            return;
        }
        Spinner gender = (Spinner) parent.findViewById(R.id.nameone);
        ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(
                mActivity, R.array.prose_choices_add_child_profile_field1,
                R.layout.profile_create_spinner_dropdown_item);
        gender.setAdapter(adapter);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        if (mGender != null) {
            String genderStr = (mGender == "M") ? mGenderStrMale : mGenderStrFemale;
            int genderMax = adapter.getCount();
            for (int i = 0; i < genderMax; i++) {
                if (genderStr.equals(adapter.getItem(i).toString())) {
                    gender.setSelection(i);
                    break;
                }
            }
        }

        // The listener is attached after the selection is restored.
        gender.setOnItemSelectedListener(new myOnItemSelectedListener(mActivity, adapter));
        if (mAge != null) {
            mAgeTextView.setText(mAge);
        }
        mAgeTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showAgePopOver();
            }
        });
    }

    /**
     * Outside the first-run setup flow the adult/child type selector is made visible.
     */
    private void setupOobeForm(View view) {
        boolean inOobe = mActivity.inOobe();
        TextView header = (TextView) view.findViewById(R.id.profile_create_header);

        if (!inOobe) {
            view.findViewById(R.id.type_selection_layout).setVisibility(View.VISIBLE);
        }
    }

    private boolean isFemale() {
        return ("F".equals(mGender));
    }

    private boolean isMale() {
        return ("M".equals(mGender));
    }

    /**
     * Opens avatar selection in place of this fragment inside the activity's fragment container,
     * passing the current type and avatar id as arguments; adding to the back stack lets back
     * return to this form.
     */
    private void createAvatarDialog() {
        Fragment fragment = new ProfileV5SelectAvatarFragment();
        Bundle args = new Bundle();
        args.putInt("create_profile_type", mProfileType);
        args.putInt("create_profile_avatar_id", mAvatarId);
        fragment.setArguments(args);

        FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();
        fragmentTransaction.replace(mActivity.getFragmentResId(), fragment, null);
        fragmentTransaction.addToBackStack(null);
        fragmentTransaction.commit();
    }

    /**
     * Converts the spinner's label into a gender code; any label that matches neither cached
     * string clears the gender to null.
     */
    public class myOnItemSelectedListener implements AdapterView.OnItemSelectedListener {

        public myOnItemSelectedListener(Activity activity, ArrayAdapter<CharSequence> adapter) {
        }

        public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
            String selectedLabel = parent.getItemAtPosition(pos).toString();
            Log.d(TAG, "NEW VALUE IS " + selectedLabel);
            if (mGenderStrMale.equals(selectedLabel)) {
                mGender = "M";
            }
            else if (mGenderStrFemale.equals(selectedLabel)) {
                mGender = "F";
            }
            else {
                mGender = null;
            }

            // Child 0 is the view showing the current selection; it is recoloured so a selected
            // value is drawn in the form's text colour.
            if (parent.getChildAt(0) != null) {
                int spinnerItemTextColor = getResources().getColor(R.color.nook_v5_copy_color_4);
                ((TextView) parent.getChildAt(0)).setTextColor(spinnerItemTextColor);
            }
        }

        public void onNothingSelected(AdapterView<?> parent) {}
    }

    /**
     * Builds the birth month/year picker dialog. Months are zero-based indices into the short
     * month names, and the year range ends at the current year.
     */
    private AlertDialog createAgeDialog(Context context) {
        Calendar c = Calendar.getInstance();
        final int currentMonth = c.get(Calendar.MONTH);
        LayoutInflater inflater = getActivity().getLayoutInflater();
        final ViewGroup view = (ViewGroup) inflater.inflate(R.layout.profile_age_picker_layout, null);
        final NumberPicker ageMonthPicker = (NumberPicker) view.findViewById(R.id.month);
        final NumberPicker ageYearPicker = (NumberPicker) view.findViewById(R.id.year);
        final String[] monthName = {
                "Jan", "Feb", "Mar", "Apr", "May", "Jun",
                "Jul", "Aug", "Sep", "Oct", "Nov", "Dec"
        };
        NumberPicker.OnValueChangeListener pickerListener = new NumberPicker.OnValueChangeListener() {
            @Override
            public void onValueChange(NumberPicker picker, int oldValue, int newValue) {
                // Month wrapping from Dec to Jan moves the year forward one, Jan back to Dec moves
                // it back, so the pair acts like a single date wheel.
                if(picker == ageMonthPicker) {
                    if (oldValue == 11 && newValue == 0) {
                        ageYearPicker.setValue(ageYearPicker.getValue() + 1);
                    } else if (oldValue == 0 && newValue == 11) {
                        ageYearPicker.setValue(ageYearPicker.getValue() - 1);
                    }
                } else if (picker == ageYearPicker) {
                    // At the newest year a month after the current one is pulled back to the
                    // current month; at the oldest year a month before it is pulled forward, so
                    // the date stays within the allowed range.
                    if (newValue == ageYearPicker.getMaxValue()) {
                        if (ageMonthPicker.getValue() > currentMonth) {
                            ageMonthPicker.setValue(currentMonth);
                        }
                    } else if (newValue == ageYearPicker.getMinValue()) {
                        if (ageMonthPicker.getValue() < currentMonth) {
                            ageMonthPicker.setValue(currentMonth);
                        }
                    }
                }
                // Narrows the month range at the range ends. Example: current month 3 (Apr) and
                // newest year selected with April gives months 0..3 (Jan-Apr) with wrapping off;
                // oldest year with April gives 3..11. Labels are cleared first so the old array is
                // not used while bounds change.
                if (ageYearPicker.getValue() == ageYearPicker.getMaxValue()
                        && ageMonthPicker.getValue() == currentMonth) {
                    ageMonthPicker.setDisplayedValues(null);
                    ageMonthPicker.setMinValue(0);
                    ageMonthPicker.setMaxValue(currentMonth);
                    ageMonthPicker.setWrapSelectorWheel(false);
                } else if (ageYearPicker.getValue() == ageYearPicker.getMinValue()
                        && ageMonthPicker.getValue() == currentMonth) {
                    ageMonthPicker.setDisplayedValues(null);
                    ageMonthPicker.setMinValue(currentMonth);
                    ageMonthPicker.setMaxValue(monthName.length - 1);
                    ageMonthPicker.setWrapSelectorWheel(false);
                } else {
                    ageMonthPicker.setDisplayedValues(null);
                    ageMonthPicker.setMinValue(0);
                    ageMonthPicker.setMaxValue(monthName.length - 1);
                    ageMonthPicker.setWrapSelectorWheel(true);
                }
                // Relabels with the slice of names for the new range, for example indices 0..3
                // giving Jan, Feb, Mar, Apr.
                String[] newMonthName = Arrays.copyOfRange(monthName,
                        ageMonthPicker.getMinValue(),ageMonthPicker.getMaxValue()+1);
                ageMonthPicker.setDisplayedValues(newMonthName);
            }
        };
        // the year picker covers the last 18 years
        ageMonthPicker.setMinValue(0);
        // Starts with the full twelve-month range and wrapping, positioned on the remembered
        // month.
        ageMonthPicker.setMaxValue(monthName.length - 1);
        ageMonthPicker.setDisplayedValues(monthName);
        ageMonthPicker.setWrapSelectorWheel(true);
        ageMonthPicker.setValue(mMonth);
        ageMonthPicker.setOnValueChangedListener(pickerListener);

        // Year range is the current year minus 18 through the current year, with no wrapping, so
        // scrolling stops at either end.
        int latest = c.get(Calendar.YEAR);
        ageYearPicker.setMinValue(latest - 18);
        ageYearPicker.setMaxValue(latest);
        ageYearPicker.setValue(mYear);
        ageYearPicker.setWrapSelectorWheel(false);
        ageYearPicker.setOnValueChangedListener(pickerListener);

        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setView(view);
        builder.setMessage(R.string.age_privacy);
        builder.setNegativeButton(R.string.button_cancel, null);
        builder.setPositiveButton(R.string.done_msg,
                (dialog, id) -> childAgeSelected(ageYearPicker.getValue(), ageMonthPicker.getValue()));
        return builder.create();
    }

    private void setupAgeDialog() {
        mAgeDialog = createAgeDialog(mActivity);
    }

    /**
     * Stores the picked month and year, computes the age from the first day of that month, and
     * shows it with the plural age string. Example: age 1 uses the singular form and age 9 the
     * plural form.
     */
    private void childAgeSelected(int year, int month) {
        mYear = year;
        mMonth = month;

        Calendar c = Calendar.getInstance();
        // only year and month are picked, use the first day of the month
        c.set(mYear, mMonth, 1);
        int age = Profile.computeAge(c);
        String ageMsg = String.format(getResources().getQuantityString(
                R.plurals.age_value, age), age);
        mAge = ageMsg;
        mAgeTextView.setText(ageMsg);
        mAgeDialog.dismiss();

        // Ages of 13 or below get a legal tip anchored to the consent text. It is posted so it
        // runs after the dialog dismissal is handled.
        if (age <= 13) {
            mAgreeTextView.post(new Runnable() {
                @Override
                public void run() {
                PopOver.showMessageOnlyVerticalPopOver(
                        mActivity,
                        PopOver.Type.TIP,
                        R.string.kids_legal_msg,
                        mAgreeTextView,
                        2,
                        mActivity.getWindowManager().getDefaultDisplay().getHeight());
                }
            });
        }
        // The age text has just changed from the placeholder, so the Next control is re-evaluated.
        checkAbleToProceed();
    }

    /**
     * Hides the soft keyboard first and opens the age dialog afterward, titled for girl, boy or
     * neutral from the current gender.
     */
    private void showAgePopOver() {
        HideKeyboardHelper helper = new HideKeyboardHelper(mActivity, new Runnable() {
                    @Override
                    public void run() {
                        mAgeDialog.setTitle(isFemale() ? R.string.age_titleF
                                : (isMale() ? R.string.age_titleM
                                        : R.string.age_titleN));
                        mAgeDialog.show();
                    }
                });
        helper.setRunnableDelayAfterHide(500);
        helper.hideKeyboard();
    }

    /**
     * Runs at submit time and shows an error pop-over on the first failing field. Children need a
     * name, an age that is neither empty nor the literal "Age", and consent; adults need only a
     * name.
     */
    private boolean validateUserInput() {
        if (mIsChild) {
            String userName = mFirstName.getText().toString();

            if (TextUtils.isEmpty(userName)) {
                PopOver.showTitleOnlyVerticalPopOver(mActivity, PopOver.Type.ERROR, R.string.input_error_no_name, getView().findViewById(R.id.name_input));
                return false;
            }

            String ageStr = mAgeTextView.getText().toString();
            if (TextUtils.isEmpty(ageStr) || ageStr.equals("Age")) {
                PopOver.showTitleOnlyVerticalPopOver(mActivity, PopOver.Type.ERROR, R.string.input_error_no_age, mAgeTextView);
                return false;
            }

            if (!mAgreeCheckbox.isChecked()) {
                PopOver.showTitleOnlyVerticalPopOver(mActivity, PopOver.Type.ERROR, R.string.input_error_not_agreed, mAgreeCheckbox);
                return false;
            }
        } else {
            String userName = mFirstName.getText().toString();
            if (TextUtils.isEmpty(userName)) {
                PopOver.showTitleOnlyVerticalPopOver(mActivity, PopOver.Type.ERROR, R.string.input_error_no_name, mFirstName);
                return false;
            }
        }
        return true;
    }

    /**
     * Hides the keyboard, then runs finishProfileCreation after the helper's 500 delay.
     */
    private void gotoNextStep() {
        Runnable completeAction = new Runnable() {
            @Override
            public void run() {
                finishProfileCreation();
            }
        };
        HideKeyboardHelper helper = new HideKeyboardHelper(mActivity, completeAction);
        helper.setRunnableDelayAfterHide(500);
        helper.hideKeyboard();
    }

    /**
     * Stops quietly if validation fails, since validateUserInput already showed the error. The
     * request carries the first name, an empty last name and the type; its serialized bytes go in
     * the bundle with the import flag.
     */
    private void finishProfileCreation() {
        if (!validateUserInput()) {
            return;
        }

        String userName = mFirstName.getText().toString();

        GpbProfile.CreateAccountProfileRequestV1.Builder builder = GpbProfile.CreateAccountProfileRequestV1.newBuilder();
        builder.setFirstName(userName);
        builder.setLastName("");
        builder.setProfileType(mProfileType);

        AbstractMessageLite profile = builder.build();

        Bundle extras = new Bundle();
        extras.putByteArray("createProfileGpbBytes", profile.toByteArray());
        extras.putBoolean("importAllContent", mImportSwitch.isChecked());

        // Only a real avatar choice is sent; id 0 leaves the avatarId key absent.
        if (mAvatarId != 0) {
            extras.putInt("avatarId", mAvatarId);
        }

        // Child profiles add a birthday as epoch millis for the first of the picked month, plus
        // the gender code when one was chosen.
        if (mIsChild) {
            Calendar c = Calendar.getInstance();
            c.set(mYear, mMonth, 1);
            extras.putLong("profileBirthdayMillis", c.getTimeInMillis());

            if (!TextUtils.isEmpty(mGender)) {
                extras.putString("profileGender", mGender);
            }
        }
        mActivity.stateComplete(extras);
    }
}
