/*
 * Screen for writing, viewing or editing the note on one highlight. onCreate picks the mode from
 * whichever intent extra is present, reads the book's ean, a book DNA number and the annotation
 * parcel, and restores unsaved text. init then shows the highlight text on its color and wires up
 * the editor. Saving or deleting writes the annotation back through the NookCoreContext
 * annotations storage and broadcasts HIGHLIGHT_UPDATED before finishing. A viewed note becomes an
 * edited one as soon as the editor gets focus, and the menu is then rebuilt.
 */
package com.bn.nook.reader.lib.ui.highlight;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import com.lorvoro.app.lib.R;
import com.bn.nook.reader.lib.ugc.UGCAnnotation;
import com.lorvoro.lib.nookinterfaces.NookCoreContext;
import com.lorvoro.styleutils.NookStyle;

public class AddEditNoteActivity extends Activity {

    private static final String TAG = AddEditNoteActivity.class.getSimpleName();
    private enum Actions {NEW_NOTE, VIEW_NOTE, EDIT_NOTE}

    private NookCoreContext mCoreContext;
    private EditText mEditNoteContent;
    private TextView mRemark;
    private UGCAnnotation mAnnotation;

    private String mEan;
    private int mBookDna;
    private String mNoteText;
    private String mHighlightText;
    private String mTimestamp;
    private String mHighlightColor;

    private MenuItem mSaveItem;

    private Actions mAction;

    @Override
    public void onCreate(Bundle saveInstanceState) {
        super.onCreate(saveInstanceState);
        NookStyle.apply(this);
        setContentView(R.layout.note_activity_layout);
        // The application must implement NookCoreContext.Getter; otherwise the screen fails at
        // creation rather than later, when storage is needed.
        if (!(getApplication() instanceof NookCoreContext.Getter)) {
            throw new IllegalArgumentException("Application should implement NookCoreContext.Getter");
        }
        mCoreContext = ((NookCoreContext.Getter) getApplication()).getNookCoreContext();

        ActionBar actionBar = getActionBar();
        Intent intent = getIntent();

        actionBar.setDisplayHomeAsUpEnabled(true);
        // Extras are checked in the order new, edit, view, so the first one present wins.
        if (intent.hasExtra("extra_new_note")) {
            mAction = Actions.NEW_NOTE;
        } else if (intent.hasExtra("extra_edit_note")) {
            mAction = Actions.EDIT_NOTE;
        } else if (intent.hasExtra("extra_view_note")) {
            mAction = Actions.VIEW_NOTE;
        }
        mEan = intent.getStringExtra("ean");
        // The DNA value defaults to 1 when the extra is absent and is passed unchanged to storage.
        mBookDna = intent.getIntExtra("extra_bookdna", 1);
        mAnnotation = (UGCAnnotation) intent.getParcelableExtra("extra_ugc_annotation");
        if (mAnnotation != null) {
            mHighlightText = mAnnotation.getHighlightText();
            mHighlightColor = mAnnotation.getColor();
            mNoteText = mAnnotation.getNote();
            mTimestamp = mAnnotation.getTimestampString();
        }
        // Saved text, when present, takes the place of the annotation's own note.
        if (saveInstanceState != null && saveInstanceState.containsKey("extra_note_text")) {
            mNoteText = saveInstanceState.getString("extra_note_text", "");
        }

        setTitle(mAction == Actions.NEW_NOTE ? R.string.note_title_new : R.string.note_title);
        init();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.reader_note_actions, menu);
        return true;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // The editor's current text is saved so that, after recreation, onCreate uses it in place
        // of the annotation's note.
        mNoteText = mEditNoteContent.getText().toString();
        outState.putString("extra_note_text", mNoteText);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        mSaveItem = menu.findItem(R.id.action_save_note);
        // New and edit modes hide delete, and view mode hides save. Save starts disabled when
        // there is no note text, and the text watcher in init enables it once text is typed.
        switch (mAction) {
            case NEW_NOTE:
            case EDIT_NOTE:
                MenuItem delete = menu.findItem(R.id.action_delete_note);
                delete.setVisible(false);
                break;
            case VIEW_NOTE:
                mSaveItem.setVisible(false);
                break;
            default: break;
        }

        if (TextUtils.isEmpty(mNoteText)) {
            mSaveItem.setEnabled(false);
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = true;
        int id = item.getItemId();
        if (id == android.R.id.home) {
            hideKeyboard();
            onBackPressed();
        } else if (id == R.id.action_save_note) {
            String noteText = mEditNoteContent.getText().toString();
            // The same storage add call serves both new and edited notes. hasNote follows whether
            // the text is empty.
            mAnnotation.setTimeStamp(System.currentTimeMillis());
            mAnnotation.setHasNote(!TextUtils.isEmpty(noteText));
            mAnnotation.setNote(noteText);
            mCoreContext.getAnnotationsStorage().add(mEan, mAnnotation, mBookDna);
            // The broadcast carries the book's ean and the highlight, so listeners can reload or update it.
            sendHightlightUpdatedBoradcast();
            hideKeyboard();
            finish();
        } else if (id == R.id.action_delete_note) {
            // Deleting asks for confirmation first; cancel only closes the dialog.
            AlertDialog deleteDialog = new AlertDialog.Builder(this).create();
            deleteDialog.setTitle(R.string.remove_note_popup_title);
            deleteDialog.setMessage(getResources().getString(R.string.remove_note_popup_confirmation_text));
            deleteDialog.setButton(AlertDialog.BUTTON_NEGATIVE, getResources().getString(android.R.string.cancel),
                    new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
            deleteDialog.setButton(AlertDialog.BUTTON_POSITIVE, getResources().getString(R.string.note_dialog_delete_lable),
                    new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            // Deleting keeps the highlight: the annotation is stored again with no
                            // note and empty note text, and the same broadcast is sent.
                            mAnnotation.setHasNote(false);
                            mAnnotation.setNote("");
                            mCoreContext.getAnnotationsStorage().add(mEan, mAnnotation, mBookDna);
                            sendHightlightUpdatedBoradcast();
                            finish();
                        }
                    });
            deleteDialog.show();
        } else {
            result = super.onOptionsItemSelected(item);
        }
        return result;
    }

    private void init() {
        TextView noteTitle = (TextView) findViewById(R.id.add_note_title);
        mEditNoteContent = (EditText) findViewById(R.id.add_note_edit_text);
        mRemark = (TextView) findViewById(R.id.bottom_remark);

        noteTitle.setText(mHighlightText);

        String bkgColor;
        // An empty color, or one whose length is not 8, falls back to the fixed string with its
        // first two characters replaced by #. An 8-character color without # keeps its last six
        // characters, so 0xffe0a4 becomes #ffe0a4, which Color.parseColor reads as opaque.
        if (TextUtils.isEmpty(mHighlightColor)
                || (!TextUtils.isEmpty(mHighlightColor) && mHighlightColor.length() != 8)) {

            bkgColor = "#" + "0xa6e0a4".substring(2);
        } else {
            if (mHighlightColor.startsWith("#")) {
                bkgColor = mHighlightColor;
            } else {
                // replace the two-character prefix with "#"
                bkgColor = "#" + mHighlightColor.substring(2);
            }
        }
        noteTitle.setBackgroundColor(Color.parseColor(bkgColor));
        // The cursor goes to the end of any existing note text.
        if (!TextUtils.isEmpty(mNoteText)) {
            mEditNoteContent.setText(mNoteText);
            mEditNoteContent.setSelection(mNoteText.length());
        }

        mEditNoteContent.addTextChangedListener(new TextWatcher() {

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                // nop
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Every edit refreshes the remaining-characters count and keeps save enabled only
                // while the text is non-empty. mSaveItem stays null until the menu has been
                // prepared.
                mRemark.setText(getValidNoteLength());
                if (mSaveItem != null) {
                    if (TextUtils.isEmpty(s)) {
                        if (mSaveItem.isEnabled()) {
                            mSaveItem.setEnabled(false);
                        }
                    } else {
                        if (!mSaveItem.isEnabled()) {
                            mSaveItem.setEnabled(true);
                        }
                    }
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
                // nop
            }
        });
        mEditNoteContent.setOnFocusChangeListener(new View.OnFocusChangeListener() {

            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                // Only the first focus in view mode switches to edit mode. The remark then changes
                // from the timestamp to the remaining count, and invalidateOptionsMenu re-runs
                // onPrepareOptionsMenu for edit mode.
                if (hasFocus && mAction == Actions.VIEW_NOTE) {
                    mAction = Actions.EDIT_NOTE;
                    mRemark.setText(getValidNoteLength());
                    invalidateOptionsMenu();
                }
            }
        });

        // New notes take focus at once. The remark shows the timestamp in view mode and the
        // remaining count otherwise.
        if (mAction == Actions.NEW_NOTE) {
            mEditNoteContent.requestFocus();
        }
        mRemark.setText(mAction == Actions.VIEW_NOTE ? mTimestamp : getValidNoteLength());
    }

    private String getValidNoteLength() {
        // Returns the remaining characters as text: the note_max_length resource minus the current
        // length. For example, a limit of 500 with 120 characters typed gives "380".
        final int maxLength = getResources().getInteger(R.integer.note_max_length);
        int noteLength = mEditNoteContent.length();
        String newLength = String.valueOf(maxLength - noteLength);
        return newLength;
    }

    private void hideKeyboard() {
        // The editor is assigned in init, so this guard covers calls made before that.
        if (mEditNoteContent != null) {
            InputMethodManager inputManager = (InputMethodManager)
                    getSystemService(Context.INPUT_METHOD_SERVICE);
            inputManager.hideSoftInputFromWindow(mEditNoteContent.getWindowToken(), 0);
        }
    }

    private void sendHightlightUpdatedBoradcast() {
        Intent intent = new Intent("com.bn.nook.highlightnotes.action.HIGHLIGHT_UPDATED");
        intent.putExtra("ean", mEan);
        intent.putExtra("extra_ugc_annotation", mAnnotation);
        sendBroadcast(intent);
    }
}
