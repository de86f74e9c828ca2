package com.lorvoro.app.share;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

/**
 * Shares a quote from a book: the quote ("message"), then the book's title and author, are sent
 * as text to the app the user picks. The book's EAN ("ean") goes along as the subject.
 */
public class QuoteOfTheDayActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        StringBuilder text = new StringBuilder("\"").append(intent.getStringExtra("message")).append("\"");
        String title = intent.getStringExtra("title");
        if (!TextUtils.isEmpty(title)) {
            text.append("\n").append(title);
        }
        String author = intent.getStringExtra("author");
        if (!TextUtils.isEmpty(author)) {
            text.append("\n").append(author);
        }
        Intent send = new Intent(Intent.ACTION_SEND);
        send.setType("text/plain");
        send.putExtra(Intent.EXTRA_SUBJECT, intent.getStringExtra("ean"));
        send.putExtra(Intent.EXTRA_TEXT, text.toString());
        startActivity(Intent.createChooser(send, null));
        finish();
    }
}
