package com.lorvoro.viewutils;

import android.text.TextPaint;
import android.text.style.ClickableSpan;

/**
 * Clickable span that replaces the base styling with no underline, so the base link colour is not
 * applied either.
 */
public abstract class NoUnderlineClickableSpan extends ClickableSpan {
    @Override
    public void updateDrawState(TextPaint ds) {
        ds.setUnderlineText(false);
    }
}
