/*
 * Shows a RecordSelectView list of voice recordings, either for playback or, in manage mode, for
 * choosing recordings to delete. The constructor only stores the context and mode. onCreate
 * inflates the layout, gives the list the reader activity, this dialog and the mode, and then sets
 * the title and buttons to match the mode. In manage mode, Delete asks for confirmation before the
 * list deletes its selection, and setDeleteEnabled switches that button on or off. The context
 * must be an EPub3ReaderActivity, because onCreate casts it to one.
 */
package com.bn.nook.reader.epub3.ui;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.bn.nook.reader.epub3.EPub3ReaderActivity;
import com.lorvoro.view.NookDialog;


import com.lorvoro.app.lib.R;

/**
 * Voice selection dialog, used for select/delete voice recording.
 */
public class RecordSelectDialog extends Dialog {
    /**
     * Kept because onCreate casts it to the reader activity and the confirmation dialog is built
     * on it.
     */
    private Context context;
    private boolean manageMode;
    private RecordSelectView recordSelectView;
    private TextView titleView;
    private Button deleteButton;
    private Button cancelButton;

    public RecordSelectDialog(final Context context, boolean manageMode) {
        super(context);
        this.context = context;
        this.manageMode = manageMode;
    }

    /**
     * Only the positive button does anything. Cancel is given a null listener, so it just closes
     * the confirmation and leaves this dialog open.
     */
    private void onDeleteClick(View v) {
        new NookDialog.Builder(context)
                .setIcon(android.R.drawable.ic_dialog_alert)
                .setTitle(R.string.record_menu_manage_confirm_title)
                .setMessage(R.string.record_menu_manage_confirm_msg)
                .setPositiveButton(android.R.string.ok, (dialog, id) -> {
                    // The checked narrators' recordings are deleted by the list that checks them.
                    recordSelectView.deleteSelected();
                })
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }

    private void onCancelClick(View v) {
        this.dismiss();
    }

    /**
     * deleteButton is assigned in onCreate, so this has an effect only once the dialog has been
     * created.
     */
    public void setDeleteEnabled(boolean isDeleteEnabled) {
        deleteButton.setEnabled(isDeleteEnabled);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        this.setContentView(R.layout.record_select_main);

        this.recordSelectView = (RecordSelectView) this.findViewById(R.id.record_select_view);
        // The list is set up before the title and buttons are looked up, and it is told whether it
        // is in manage mode.
        recordSelectView.show((EPub3ReaderActivity) context, this, manageMode);

        this.titleView = (TextView) findViewById(R.id.title);
        this.deleteButton = (Button) findViewById(R.id.button_delete);
        this.cancelButton = (Button) findViewById(R.id.button_cancel);
        
        // In play mode both buttons are GONE, so the dialog offers no delete or cancel button and
        // the list is the only interactive part.
        if (manageMode) {
            titleView.setText(R.string.sound_menu_manage_narrator_title);
            this.deleteButton.setVisibility(View.VISIBLE);
            this.deleteButton.setOnClickListener(v -> onDeleteClick(v));
            this.cancelButton.setVisibility(View.VISIBLE);
            this.cancelButton.setOnClickListener(v -> onCancelClick(v));
        } else {
            titleView.setText(R.string.sound_menu_play_narrator_title);
            deleteButton.setVisibility(View.GONE);
            cancelButton.setVisibility(View.GONE);
        }
    }

}
