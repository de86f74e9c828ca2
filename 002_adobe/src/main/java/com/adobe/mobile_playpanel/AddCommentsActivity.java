/*
 * The submit button starts a SubmitTask with the trimmed comment and the rating as a string. The
 * task sends the rating and then the comment on a background thread. Back on the main thread, it
 * either closes the screen with a slide-out animation or shows a not-connected toast.
 */
package com.adobe.mobile_playpanel;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.RatingBar;
import android.widget.Toast;

import com.adobe.core.exception.ConnectionException;
import com.adobe.core.webapis.CommentService;
import com.adobe.core.webapis.GamesService;
import com.adobe.mobile_playpanel.util.PanelLog;

/**
 * Lets the signed-in user rate the game given in the "gameId" extra and comment on it. Both are
 * sent to the web API; the screen closes once they are accepted.
 */
public class AddCommentsActivity extends Activity {
    private String mGameId;
    private EditText mCommentText;
    private RatingBar mRating;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_comments);
        mGameId = getIntent().getStringExtra("gameId");
        mCommentText = (EditText) findViewById(R.id.add_comments_text);
        mRating = (RatingBar) findViewById(R.id.add_comments_rating);
        findViewById(R.id.add_comments_submit).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Parameter order matters: params[0] is the comment and params[1] the rating.
                // String.valueOf turns 3.5f into "3.5", which doInBackground parses back.
                new SubmitTask().execute(mCommentText.getText().toString().trim(), String.valueOf(mRating.getRating()));
            }
        });
    }

    @Override
    public void finish() {
        super.finish();
        // Set after super.finish so that every close of this screen, including after a successful
        // submit, slides out to the right.
        overridePendingTransition(R.anim.in_from_left, R.anim.out_to_right);
    }

    private class SubmitTask extends AsyncTask<String, Void, Boolean> {
        @Override
        protected Boolean doInBackground(String... params) {
            try {
                // A rating of 0 means the user gave none; an empty comment is not sent.
                boolean rated = Float.parseFloat(params[1]) == 0f || GamesService.setGameRating(mGameId, params[1]);
                // The comment is sent even when setGameRating returned false; only an exception
                // stops it. With rating 0 and an empty comment, no request is made and the result
                // is true.
                boolean commented = params[0].isEmpty() || CommentService.add(mGameId, params[0]);
                return rated && commented;
            } catch (ConnectionException e) {
                // Either request failing to connect ends the task, and a comment not yet sent is
                // skipped.
                PanelLog.printStackTrace(e);
                return false;
            }
        }

        @Override
        protected void onPostExecute(Boolean sent) {
            // A false from either service shows the same not-connected toast, even when the server
            // answered but refused.
            if (sent) {
                finish();
            } else {
                Toast.makeText(AddCommentsActivity.this, R.string.playpanel_net_unconnected, Toast.LENGTH_SHORT).show();
            }
        }
    }
}
