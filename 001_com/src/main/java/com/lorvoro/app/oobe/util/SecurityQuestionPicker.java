/*
 * A text view that shows the chosen security question and, when clicked, opens a single-choice
 * dialog over the model. Selection is kept as a position into the model, -1 for none, and every
 * change sets the text and notifies the listener with whether nothing is chosen. A new model
 * clears the selection.
 */
package com.lorvoro.app.oobe.util;

import android.app.AlertDialog;
import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

import com.lorvoro.app.oobe.SecurityQuestion;

/**
 * The security question chooser of the e-paper account form: shows the chosen question, and a
 * click (after any click listener has run) opens the list to choose from. Nothing is chosen at
 * first.
 */
public class SecurityQuestionPicker extends TextView {

    public interface OnSelectedListener {
        void onSecurityQuestionSelected(boolean isNone);
    }

    /**
     * Starts empty, so a click before setModel opens an empty list and reading the id gives -1.
     */
    private SecurityQuestion[] model = new SecurityQuestion[0];
    private int selectedPosition = -1;
    private OnSelectedListener listener;

    public SecurityQuestionPicker(Context context) {
        super(context);
    }

    public SecurityQuestionPicker(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setModel(SecurityQuestion[] questions) {
        model = questions;
        // A new model always clears the choice, and the listener hears isNone as true.
        setSelectedSecurityQuestionPosition(-1);
    }

    public void setOnSecurityQuestionSelectedListener(OnSelectedListener listener) {
        this.listener = listener;
    }

    public int getSelectedSecurityQuestionPosition() {
        return selectedPosition;
    }

    /**
     * A position outside the model means no question is chosen.
     */
    public void setSelectedSecurityQuestionPosition(int position) {
        // With three questions, positions 0 to 2 are kept; 3 or -5 both become -1 and the text is
        // cleared.
        selectedPosition = position >= 0 && position < model.length ? position : -1;
        setText(selectedPosition == -1 ? "" : model[selectedPosition].text);
        if (listener != null) {
            // Called on every set, even when the position did not change.
            listener.onSecurityQuestionSelected(selectedPosition == -1);
        }
    }

    public int getSelectedSecurityQuestionIdOrMinus1() {
        // Returns the question's id from the model, not its position.
        return selectedPosition == -1 ? -1 : model[selectedPosition].id;
    }

    @Override
    public boolean performClick() {
        // Runs any click listener before the dialog opens.
        super.performClick();
        String[] texts = new String[model.length];
        for (int i = 0; i < model.length; i++) {
            texts[i] = model[i].text;
        }
        new AlertDialog.Builder(getContext())
                .setSingleChoiceItems(texts, selectedPosition, (dialog, which) -> {
                    setSelectedSecurityQuestionPosition(which);
                    dialog.dismiss();
                })
                .show();
        // Reports the click as handled in every case.
        return true;
    }
}
