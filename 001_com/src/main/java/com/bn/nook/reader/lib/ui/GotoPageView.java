/*
 * Shows a go-to-page field over a reader. Pressing Go on the keyboard, or Enter as a key press,
 * runs jump, which checks the typed number against the navigator's page count. A valid number
 * pushes the current position to the scrubber's history, if one is set, then asks the navigator
 * for the page and hides the field. An invalid number clears the field, shows the range hint again
 * and a toast, and leaves the field open.
 */
package com.bn.nook.reader.lib.ui;

import android.content.Context;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.lorvoro.app.lib.R;

import navigation.PageNavigator;
import navigation.ScrubberDelegate;

/**
 * The go-to-page field of a reader that its helpers see as a PageNavigator: a 1-based page number
 * typed in (from 1 to the reader's page count) sends the reader there, keeping the page left in
 * the scrubber's history; another number is refused with a hint of the range.
 */
public class GotoPageView extends RelativeLayout {

    private final PageNavigator navigator;
    private final EditText pageField;
    private ScrubberDelegate chapterView;

    public GotoPageView(Context context, PageNavigator navigator) {
        super(context);
        this.navigator = navigator;
        inflate(context, R.layout.goto_page_layout, this);
        pageField = findViewById(R.id.search_field);
        findViewById(R.id.close_btn).setOnClickListener(v -> hide());
        // Returns true for every editor action, so the keyboard's other actions are consumed too;
        // only Go jumps.
        pageField.setOnEditorActionListener((field, actionId, event) -> {
            if (actionId == EditorInfo.IME_ACTION_GO) {
                jump();
            }
            return true;
        });
        // Only the key-down of Enter jumps, so one press does not jump twice on its key-up.
        pageField.setOnKeyListener((v, keyCode, event) -> {
            if (event.getAction() == KeyEvent.ACTION_DOWN
                    && (keyCode == KeyEvent.KEYCODE_ENTER || keyCode == KeyEvent.KEYCODE_NUMPAD_ENTER)) {
                jump();
                return true;
            }
            return false;
        });
    }

    public void setChapterView(ScrubberDelegate chapterView) {
        this.chapterView = chapterView;
    }

    public void show() {
        // Each opening starts empty, with the hint naming the page count as it is now.
        pageField.setText("");
        pageField.setHint(getContext().getString(R.string.enter_page_number_hint, navigator.getPageCount()));
        setVisibility(View.VISIBLE);
        pageField.requestFocus();
    }

    public void hide() {
        setVisibility(View.GONE);
    }

    private void jump() {
        String text = pageField.getText().toString();
        // TextUtils.isDigitsOnly is true for an empty string, hence the empty check. At most 9
        // digits always fit in an int, so parseInt cannot overflow. "0" parses to 0 and "" becomes
        // -1, and both are refused below.
        int page = TextUtils.isDigitsOnly(text) && !text.isEmpty() && text.length() < 10 ? Integer.parseInt(text) : -1;
        if (page < 1 || page > navigator.getPageCount()) {
            pageField.setText("");
            pageField.setHint(getContext().getString(R.string.enter_page_number_hint, navigator.getPageCount()));
            Toast.makeText(getContext(), R.string.invalid_page_number, Toast.LENGTH_SHORT).show();
            return;
        }
        if (chapterView != null) {
            // History takes the current page zero-based: page 12 is pushed as 11, along with the
            // current page id.
            chapterView.pushHistory(navigator.getCurrentPageId(), navigator.getCurrentPageNumber() - 1);
        }
        navigator.goToPage(page, this);
        hide();
    }
}
