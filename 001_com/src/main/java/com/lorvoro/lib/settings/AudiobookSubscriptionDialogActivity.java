package com.lorvoro.lib.settings;

import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.lorvoro.app.lib.R;
import com.lorvoro.view.NookDialog;

/**
 * The audiobook subscription dialog. Its purchasing info (extra "...purchasing.info") either
 * carries a dialog type, and the dialog tells that the subscription is active with its credits,
 * or a term to buy (EAN, price, credits, caller: the audiobook_confirmation_dialog action), and
 * the dialog asks to confirm it and hands the purchasing info back as its result. The screen
 * closes with the dialog.
 */
public class AudiobookSubscriptionDialogActivity extends AppCompatActivity {
    private static final String EXTRA_INFO = "com.lorvoro.lib.settings.extra.purchasing.info";
    private static final String EXTRA_DIALOG_TYPE = "com.lorvoro.lib.settings.extra.dialog.type";
    private static final String EXTRA_CREDITS = "com.lorvoro.lib.settings.extra.number.of.credits";
    private static final String EXTRA_PRICE = "com.lorvoro.lib.settings.extra.subscription.price";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle info = getIntent().getBundleExtra(EXTRA_INFO);
        final Bundle purchasingInfo = info != null ? info : new Bundle();
        int credits = purchasingInfo.getInt(EXTRA_CREDITS);
        NookDialog.Builder builder = new NookDialog.Builder(this);
        if (purchasingInfo.containsKey(EXTRA_DIALOG_TYPE)) {
            builder.setMessage(getString(R.string.audiobook_subscription_changed, credits))
                    .setPositiveButton(R.string.button_ok, null);
        } else {
            builder.setMessage(getString(R.string.audiobook_subscription_option, credits, purchasingInfo.getFloat(EXTRA_PRICE)))
                    .setPositiveButton(R.string.audiobook_subscribe, (dialog, which) ->
                            setResult(RESULT_OK, new Intent().putExtra(EXTRA_INFO, purchasingInfo)))
                    .setNegativeButton(R.string.btn_cancel, null);
        }
        builder.setOnDismissListener(dialog -> finish());
        builder.show();
    }
}
