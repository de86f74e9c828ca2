package com.lorvoro.app.ua;

import android.app.Activity;
import android.os.Bundle;

/**
 * Shows the inbox message whose id the intent carries, as UaUtils.launchMessageActivity opens it.
 */
public class MessageActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState == null) {
            String messageId = getIntent().getStringExtra("bn.ereader.pushnotif.inbox.EXTRA_MESSAGE_ID_KEY");
            getFragmentManager().beginTransaction()
                    .add(android.R.id.content, MessageFragment.newInstance(messageId))
                    .commit();
        }
    }
}
