package com.lorvoro.lib.settings;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import androidx.preference.Preference;

import com.bn.nook.app.BaseSettingsFragment;
import com.bn.nook.util.CommonLaunchUtils;
import com.bn.nook.util.ConfigFlags;
import com.bn.nook.util.DeviceUtils;
import com.lorvoro.app.lib.R;

/**
 * The feedback kinds of the settings: each sends an email with the app's diagnostic report to the
 * feedback address. A report on books or series first has the user pick them in the library; the
 * picked titles go into the email. A "feedbackType" argument sends that kind at once.
 */
public class SettingsFeedbackFragment extends BaseSettingsFragment implements Preference.OnPreferenceClickListener {
    private static final String[] TYPES = {"feedbackQuestions", "feedbackSuggestions", "feedbackBugs", "feedbackBooks", "feedbackSeries"};
    private static final String[] REPORT_TYPES = {"QUESTION", "SUGGESTION", "BUG", "BOOK", "SERIES"};

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        setPreferencesFromResource(R.xml.feedback_settings, rootKey);
        for (String type : TYPES) {
            findPreference(type).setOnPreferenceClickListener(this);
        }
        Bundle args = getArguments();
        if (savedInstanceState == null && args != null && args.getString("feedbackType") != null) {
            sendFeedback(args.getString("feedbackType"));
        }
    }

    @Override
    public String getFragmentTitle() {
        return getString(R.string.nook_app_feedback_title);
    }

    @Override
    public boolean onPreferenceClick(Preference preference) {
        sendFeedback(preference.getKey());
        return true;
    }

    private void sendFeedback(String type) {
        int index = java.util.Arrays.asList(TYPES).indexOf(type);
        if (index < 0) {
            return;
        }
        if (index >= 3) {
            // the books or series to report on are picked first; the result comes back as text
            Intent pick = new Intent().setClassName(requireContext(), index == 3
                    ? "com.lorvoro.lib.settings.SettingsFeedbackCategoryProblems"
                    : "com.lorvoro.lib.settings.SettingsFeedbackSeriesProblems");
            startActivityForResult(pick, index);
        } else {
            report(index, null);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == Activity.RESULT_OK && data != null && requestCode >= 3 && requestCode < TYPES.length) {
            report(requestCode, data.getStringExtra("BookData"));
        }
    }

    private void report(int index, String picked) {
        String title = findPreference(TYPES[index]).getTitle().toString();
        boolean bug = index == 2;
        CommonLaunchUtils.writeFileWithAttachmentDialog(requireActivity(),
                getString(bug ? R.string.feedback_dialog_message_bugs : R.string.feedback_dialog_message),
                new String[] { getString(R.string.feedback_email_address) },
                ConfigFlags.getFeedbackSubject(requireContext()) + title,
                bug ? getString(R.string.feedback_email_text_bugs) : "",
                REPORT_TYPES[index], picked, DeviceUtils.getModelName());
    }
}
