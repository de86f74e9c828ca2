/*
 * Bundles a note dialog's text field, activity, annotation, title and callback so one listener
 * object can serve every button of that dialog.
 */
package com.bn.nook.reader.util;

import android.app.Activity;
import android.content.DialogInterface;
import android.widget.EditText;

import app.lrp.Annotation;

/**
 * Holds the note dialog state and forwards every button click, with which button was pressed, to
 * ReaderHelper.onSaveNoteClicked.
 */
public final class DialogClickListener implements DialogInterface.OnClickListener{

    public final String title;
    public final EditText editText;
    public final Annotation store;
    public final Activity activity;
    public final ReaderHelper.NoteActionListener callback;

    public DialogClickListener(final EditText editText, final Activity context, final Annotation store,
                               String title, ReaderHelper.NoteActionListener callback){
        this.editText = editText;
        this.activity = context;
        this.store = store;
        this.title = title;
        this.callback = callback;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        // which is the DialogInterface button constant, e.g. BUTTON_POSITIVE, so ReaderHelper
        // decides what each button does; this class does nothing else with the click.
        ReaderHelper.onSaveNoteClicked(editText, activity, store, title, callback, dialog, which);
    }

}
