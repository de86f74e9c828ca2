/*
 * A dialog that lists read-aloud narrators in a RecordSelectView and runs in one of two modes
 * fixed at construction. Manage mode shows a delete button and a cancel button, and deleting
 * happens only after the user confirms in an alert. Play mode hides both buttons. The dialog
 * passes itself to the view so that the view can enable or disable the delete button through
 * setEnableDeleteButton. The context must be an EPub3ReaderActivity, because onCreate casts it to
 * that type.
 */
package com.bn.nook.reader.epub3.ui;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.bn.nook.reader.epub3.EPub3ReaderActivity;
import com.lorvoro.app.lib.R;
import com.lorvoro.view.AlertDialog;

/** 
 * Show read aloud narrators 
 */
public class SelectNarratorDialog extends Dialog{
    RecordSelectView mRecordSelectView;
    private Context mContext;
    private boolean mIsManage;
    private TextView mTitle;
    private Button mCancelButton;
    private Button mDeleteButton;
    
    /**
     * The mode flag is only stored here and is read in onCreate, so changing it after the dialog
     * is created has no effect on the layout.
     */
    public SelectNarratorDialog(Context context,boolean isManage) {
        super(context);
        mContext = context;
        mIsManage = isManage;
    }
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Android requires window features to be requested before setContentView, otherwise it
        // throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.record_select_main);
        
        mRecordSelectView = (RecordSelectView) findViewById(R.id.record_select_view);
        // The dialog passes itself so the view can reach back into it, for example to toggle the
        // delete button as the selection changes.
        mRecordSelectView.initialize(((EPub3ReaderActivity)mContext),this, mIsManage);
        
        mTitle = (TextView)findViewById(R.id.title);
        mDeleteButton = (Button)findViewById(R.id.button_delete);
        mCancelButton = (Button) findViewById(R.id.button_cancel);
        
        if (mIsManage) {
        	mTitle.setText(R.string.sound_menu_manage_narrator_title);
            mDeleteButton.setVisibility(View.VISIBLE);
            mDeleteButton.setOnClickListener((View v) -> {
                    AlertDialog.Builder confirmDialog = new AlertDialog.Builder(mContext);
                    confirmDialog.setIcon(android.R.drawable.ic_dialog_alert);
                    confirmDialog.setTitle(R.string.record_menu_manage_confirm_title);
                    confirmDialog.setMessage(R.string.record_menu_manage_confirm_msg);
                    confirmDialog.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                // The selected entries are removed only on OK; the negative button
                                // has a null listener, so it just closes the alert.
                                mRecordSelectView.deleteSelected();
                            }
                        });
                    confirmDialog.setNegativeButton(android.R.string.cancel, null);
                    confirmDialog.show();
            });
            mCancelButton.setVisibility(View.VISIBLE);
            mCancelButton.setOnClickListener((View v) ->{
                     dismiss();
            });
        }
        else {
        	// In play mode the buttons are hidden and get no listeners.
        	mTitle.setText(R.string.sound_menu_play_narrator_title);
            mDeleteButton.setVisibility(View.GONE);
            mCancelButton.setVisibility(View.GONE);
        }
    }
    
    /**
     * mDeleteButton is assigned in onCreate, so calling this before the dialog has been created
     * throws a NullPointerException.
     */
    public void setEnableDeleteButton(boolean enable) {
        mDeleteButton.setEnabled(enable);
    }
}
