/*
 * Runs a four-digit passcode prompt as a small state machine. set() picks the mode and the first
 * step, update() retitles the pad and empties the entry, and the OK button calls
 * validatePasscode(), which moves through the steps. A flow ends by storing or clearing the
 * passcode and its on flag in Preferences and then running the done callback. The cancel button
 * only runs the cancel callback. The stored passcode is read from Preferences again at each check.
 */
package com.bn.nook.widget;

import android.content.Context;
import android.text.InputFilter;
import android.text.InputType;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bn.nook.model.preferences.Preferences;
import com.lorvoro.app.lib.R;

/**
 * The profile passcode pad that PasscodeDialog shows: a title, the four-digit entry and the cancel
 * and OK buttons. set() picks what it does: enter the stored passcode, set a new one (entered
 * twice, after the old one when there is one) or turn it off.
 */
public class PasscodeView extends LinearLayout {
    public static final int VIEW_TYPE_ENTER = 0;
    public static final int VIEW_TYPE_SET = 1;
    public static final int VIEW_TYPE_DISABLE = 2;

    /**
     * These are the steps of one flow: check the stored passcode, take a new one, then take the
     * new one again to confirm it.
     */
    private static final int STEP_ENTER = 0;
    private static final int STEP_ENTER_NEW = 1;
    private static final int STEP_CONFIRM_NEW = 2;

    /**
     * The entry's length filter stops input at this length, and validatePasscode ignores anything
     * shorter, so only exactly four digits are ever checked.
     */
    private static final int PASS_CODE_LENGTH = 4;
    private static final String KEY_PASSCODE = "childProfilePasscode";
    private static final String KEY_PASSCODE_ON = "childPasscodeOn";

    private final TextView title;
    private final TextView message;
    private final EditText entry;
    private int viewType;
    private int step;
    /**
     * This holds the first entry of a new passcode until the confirm step compares the second
     * entry against it.
     */
    private String newPassCode = "";
    private Runnable done;
    private Runnable cancel;

    public PasscodeView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        setGravity(Gravity.CENTER_HORIZONTAL);
        title = new TextView(context);
        title.setTextAppearance(context, android.R.style.TextAppearance_Large);
        addView(title);
        message = new TextView(context);
        addView(message);
        entry = new EditText(context);
        entry.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD);
        entry.setFilters(new InputFilter[] {new InputFilter.LengthFilter(PASS_CODE_LENGTH)});
        entry.setGravity(Gravity.CENTER);
        addView(entry, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        LinearLayout buttons = new LinearLayout(context);
        Button cancelButton = new Button(context);
        cancelButton.setText(R.string.cancel);
        cancelButton.setOnClickListener(v -> {
            if (cancel != null) {
                cancel.run();
            }
        });
        buttons.addView(cancelButton, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f));
        Button okButton = new Button(context);
        okButton.setText(R.string.ok);
        okButton.setOnClickListener(v -> validatePasscode());
        buttons.addView(okButton, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f));
        addView(buttons, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
    }

    /**
     * @param type VIEW_TYPE_ENTER, VIEW_TYPE_SET or VIEW_TYPE_DISABLE
     * @param done runs once the passcode was entered, set or turned off
     * @param cancel runs when the user cancels
     */
    public void set(int type, Runnable done, Runnable cancel) {
        this.viewType = type;
        this.done = done;
        this.cancel = cancel;
        boolean hasPasscode = storedPasscode().length() > 0;
        // A set flow with no stored passcode skips the old-passcode check. For example,
        // set(VIEW_TYPE_SET, ...) with an empty stored value starts at STEP_ENTER_NEW, but with
        // "1234" stored it starts at STEP_ENTER.
        step = type == VIEW_TYPE_SET && !hasPasscode ? STEP_ENTER_NEW : STEP_ENTER;
        // This clears any error message left from an earlier use of the pad.
        message.setText("");
        update();
    }

    private String storedPasscode() {
        return Preferences.getString(getContext(), KEY_PASSCODE, "");
    }

    private void update() {
        int res = R.string.enter_your_passcode;
        // A disable flow keeps its own title at every step; in the other flows the step picks the
        // title.
        if (viewType == VIEW_TYPE_DISABLE) {
            res = R.string.disable_passcode;
        } else if (step == STEP_ENTER_NEW) {
            res = R.string.set_passcode;
        } else if (step == STEP_CONFIRM_NEW) {
            res = R.string.confirm_passcode;
        }
        title.setText(res);
        // Emptying the entry here makes every step start from blank input.
        entry.setText("");
    }

    private void validatePasscode() {
        String passCode = entry.getText().toString();
        if (passCode.length() < PASS_CODE_LENGTH) {
            return;
        }
        if (step == STEP_ENTER) {
            if (!passCode.equals(storedPasscode())) {
                // On a wrong passcode the step stays at STEP_ENTER, so the user can simply try
                // again.
                message.setText(R.string.passcode_error);
                entry.setText("");
            } else if (viewType == VIEW_TYPE_SET) {
                message.setText("");
                step = STEP_ENTER_NEW;
                update();
            } else {
                // A plain enter flow only runs done, while a disable flow first clears the stored
                // passcode and turns its flag off.
                if (viewType == VIEW_TYPE_DISABLE) {
                    Preferences.put(getContext(), KEY_PASSCODE, "");
                    Preferences.put(getContext(), KEY_PASSCODE_ON, false);
                }
                finishDone();
            }
        } else if (step == STEP_ENTER_NEW) {
            newPassCode = passCode;
            message.setText("");
            step = STEP_CONFIRM_NEW;
            update();
        } else if (passCode.equals(newPassCode)) {
            Preferences.put(getContext(), KEY_PASSCODE, newPassCode);
            Preferences.put(getContext(), KEY_PASSCODE_ON, true);
            finishDone();
        } else {
            // A mismatch goes back to STEP_ENTER_NEW rather than to the confirm step. update()
            // leaves this error on screen until the next new entry clears it.
            message.setText(R.string.passcode_validation_error);
            step = STEP_ENTER_NEW;
            update();
        }
    }

    private void finishDone() {
        if (done != null) {
            done.run();
        }
    }
}
