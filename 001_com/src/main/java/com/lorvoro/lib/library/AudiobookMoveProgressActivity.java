/*
 * Shows a progress dialog that cannot be cancelled while an audiobook is moved between internal
 * storage and the SD card, and is driven only by broadcasts. onCreate reads the move direction and
 * title from the launching intent, shows the dialog fragment, and then registers two receivers.
 * One receiver handles move progress, completion and error actions; the other handles media mount
 * and removal. Progress updates the dialog's bar and chapter message. Completion, an error (which
 * first opens an error dialog activity) or any media event finishes the activity. The receivers
 * are dropped in onPause and registered again in onResume, and receiversRegistered stops onResume
 * from registering a second time right after onCreate.
 */
package com.lorvoro.lib.library;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.lorvoro.app.lib.R;
import com.lorvoro.app.NookProgressDialog;
import com.lorvoro.lib.settings.AudiobookErrorDialogActivity;

public class AudiobookMoveProgressActivity extends AppCompatActivity {
    /**
     * The setters for direction and title must run before the dialog is shown, because
     * onCreateDialog reads them. setMax, setProgress and showChapterProgress use the dialog built
     * in onCreateDialog, so they need that method to have run first.
     */
    public static class MoveProgressDialog extends DialogFragment
    {
        boolean moveToSdcard;
        NookProgressDialog dialog;
        String title;

        public void setMoveToSdcard(boolean flag)
        {
            moveToSdcard = flag;
        }

        public void setMax(int i)
        {
            dialog.setMax(i);
        }

        public void setProgress(int i)
        {
            dialog.setProgress(i);
        }

        @Override
        public void onCreate(Bundle bundle)
        {
            super.onCreate(bundle);
            // Turns off dismissal by back press or an outside touch, so the dialog stays until the
            // activity finishes.
            setCancelable(false);
        }

        @Override
        public Dialog onCreateDialog(Bundle bundle)
        {
            dialog = new NookProgressDialog(getActivity());
            dialog.setProgressStyle(1);
            if(title == null)
                title = getString(R.string.move_content_default_title);
            // The direction picks the format string, and the title (or its default) fills its
            // single argument.
            if(moveToSdcard)
                dialog.setTitle(getString(R.string.moving_audiobook_to_sdcard, new Object[] {
                    title
                }));
            else
                dialog.setTitle(getString(R.string.moving_audiobook_to_internal, new Object[] {
                    title
                }));
            // Determinate mode, so the bar shows progress against the max set by each progress
            // broadcast.
            dialog.setIndeterminate(false);
            return dialog;
        }

        public void setTitle(String s)
        {
            // A null title falls back to the generic default string when the dialog is created.
            title = s;
        }

        /**
         * i is the number of whole chapters done and j is the total chapter count, both passed as
         * format arguments.
         */
        public void showChapterProgress(int i, int j)
        {
            String s = getString(R.string.move_chapter_progress_message, new Object[] {
                Integer.valueOf(i), Integer.valueOf(j)
            });
            dialog.setMessage(s);
        }
    }


    private BroadcastReceiver mediaReceiver;
    private BroadcastReceiver progressReceiver;
    private boolean moveToSdcard;
    private MoveProgressDialog progressDialog;
    private boolean receiversRegistered;

    private void registerMediaReceiver()
    {
        IntentFilter intentfilter = new IntentFilter();
        intentfilter.addAction("android.intent.action.MEDIA_MOUNTED");
        intentfilter.addAction("android.intent.action.MEDIA_REMOVED");
        intentfilter.addAction("android.intent.action.MEDIA_BAD_REMOVAL");
        // Media broadcasts carry a file: data URI, and a filter with no data scheme would not
        // match intents that carry data.
        intentfilter.addDataScheme("file");
        // The one instance is reused, so the same object that was registered is the one
        // unregistered in onPause.
        if(mediaReceiver == null)
            mediaReceiver = new BroadcastReceiver() {

                @Override
                public void onReceive(Context context, Intent intent)
                {
                    // Any mount, removal or bad-removal event ends the activity at once, with no
                    // error shown.
                    finish();
                }
            };
        registerReceiver(mediaReceiver, intentfilter);
    }

    private void registerProgressReceiver()
    {
        IntentFilter intentfilter = new IntentFilter("com.lorvoro.bnaudiobooksdk.intent.move.progress");
        intentfilter.addAction("com.lorvoro.bnaudiobooksdk.intent.move.complete");
        intentfilter.addAction("com.lorvoro.bnaudiobooksdk.intent.move.error");
        if(progressReceiver == null)
            progressReceiver = new BroadcastReceiver() {

                @Override
                public void onReceive(Context context, Intent intent)
                {
                    String s = intent.getAction();
                    if(s.equals("com.lorvoro.bnaudiobooksdk.intent.move.progress"))
                    {
                        // A missing extra reads as 0, and so does a missing chapter count, which
                        // leaves a max of 0.
                        int i = intent.getIntExtra("com.lorvoro.bnaudiobooksdk.extra.download.progress", 0);
                        int j = intent.getIntExtra("com.lorvoro.bnaudiobooksdk.extra.chapter.count", 0);
                        // progress counts hundredths of a chapter
                        progressDialog.setMax(100 * j);
                        progressDialog.setProgress(i);
                        // For example, with j = 5 and i = 250 the max is 500, the bar is half
                        // full, and integer division makes the message report chapter 2 of 5.
                        progressDialog.showChapterProgress(i / 100, j);
                    } else
                    if(s.equals("com.lorvoro.bnaudiobooksdk.intent.move.complete"))
                        finish();
                    else
                    if(s.equals("com.lorvoro.bnaudiobooksdk.intent.move.error"))
                    {
                        // The localized error title and message go to the error activity, and
                        // finishing afterwards leaves only that error dialog on screen.
                        Intent intent1 = new Intent(AudiobookMoveProgressActivity.this, AudiobookErrorDialogActivity.class);
                        intent1.putExtra("title", getString(R.string.move_content_error_title)).putExtra("message", getString(R.string.move_content_error_msg));
                        startActivity(intent1);
                        finish();
                    }
                }
            };
        registerReceiver(progressReceiver, intentfilter);
    }

    void showProgressDialog(String s)
    {
        // Any fragment still tagged "dialog", such as one restored after recreation, is removed in
        // the same transaction, so only the new dialog stays attached.
        FragmentTransaction fragmenttransaction = getSupportFragmentManager().beginTransaction();
        Fragment fragment = getSupportFragmentManager().findFragmentByTag("dialog");
        if(fragment != null)
            fragmenttransaction.remove(fragment);
        progressDialog = new MoveProgressDialog();
        progressDialog.setMoveToSdcard(moveToSdcard);
        progressDialog.setCancelable(false);
        progressDialog.setTitle(s);
        progressDialog.show(fragmenttransaction, "dialog");
    }

    @Override
    protected void onCreate(Bundle bundle)
    {
        super.onCreate(bundle);
        // The move is treated as going to the SD card when the extra is absent.
        moveToSdcard = getIntent().getBooleanExtra("com.lorvoro.bnaudiobooksdk.extra.audiobook.move.to.sdcard", true);
        String s = getIntent().getStringExtra("title");
        // The dialog is shown only when this instance has not built one yet.
        if(progressDialog == null)
            showProgressDialog(s);
        registerProgressReceiver();
        registerMediaReceiver();
        // Set so that the onResume following onCreate does not register the receivers again.
        receiversRegistered = true;
    }

    @Override
    protected void onPause()
    {
        if(progressReceiver != null)
            unregisterReceiver(progressReceiver);
        if(mediaReceiver != null)
            unregisterReceiver(mediaReceiver);
        // Cleared so that the next onResume registers both receivers again, which lets progress
        // arriving after a resume reach the dialog.
        receiversRegistered = false;
        super.onPause();
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        if(!receiversRegistered)
        {
            registerProgressReceiver();
            registerMediaReceiver();
        }
        receiversRegistered = true;
    }
}
