/*
 * Collects a title, message, custom view, up to three buttons, cancelability and a dismiss
 * listener in a Builder, then applies them to a new DialogBuilder, which is a NookDialog, in
 * create. Values left null are skipped, so the dialog shows only what was set; show is create
 * followed by showing the dialog, and build is the same as create. Each setter returns the builder
 * so calls can be chained, and a later call of the same setter replaces the earlier value.
 */
package com.lorvoro.view;

import android.content.Context;
import android.content.DialogInterface;
import android.view.View;

import androidx.appcompat.app.AlertDialog;

/**
 * The app's alert dialog: a title, a message or a view of its own, and up to three buttons, made by
 * its {@link Builder}.
 */
public class DialogBuilder extends NookDialog {

    protected DialogBuilder(Context context) {
        super(context);
    }

    /**
     * Holds the chosen values until create; the int overloads look up their text from the context
     * right away and store only the text.
     */
    public static class Builder {
        private final Context context;
        private CharSequence title;
        private CharSequence message;
        private View view;
        private CharSequence positiveText;
        private DialogInterface.OnClickListener positiveListener;
        private CharSequence negativeText;
        private DialogInterface.OnClickListener negativeListener;
        private CharSequence neutralText;
        private DialogInterface.OnClickListener neutralListener;
        /**
         * True unless setCancelable(false) is called, so by default the back key can close the
         * dialog.
         */
        private boolean cancelable = true;
        private DialogInterface.OnDismissListener dismissListener;

        public Builder(Context context) {
            this.context = context;
        }

        public Builder setTitle(CharSequence title) {
            this.title = title;
            return this;
        }

        public Builder setTitle(int titleId) {
            return setTitle(context.getText(titleId));
        }

        public Builder setMessage(CharSequence message) {
            this.message = message;
            return this;
        }

        public Builder setMessage(int messageId) {
            return setMessage(context.getText(messageId));
        }

        public Builder setView(View view) {
            this.view = view;
            return this;
        }

        public Builder setPositiveButton(CharSequence text, DialogInterface.OnClickListener listener) {
            positiveText = text;
            positiveListener = listener;
            return this;
        }

        public Builder setPositiveButton(int textId, DialogInterface.OnClickListener listener) {
            return setPositiveButton(context.getText(textId), listener);
        }

        public Builder setNegativeButton(CharSequence text, DialogInterface.OnClickListener listener) {
            negativeText = text;
            negativeListener = listener;
            return this;
        }

        public Builder setNegativeButton(int textId, DialogInterface.OnClickListener listener) {
            return setNegativeButton(context.getText(textId), listener);
        }

        public Builder setNeutralButton(CharSequence text, DialogInterface.OnClickListener listener) {
            neutralText = text;
            neutralListener = listener;
            return this;
        }

        public Builder setCancelable(boolean cancelable) {
            this.cancelable = cancelable;
            return this;
        }

        public Builder setOnDismissListener(DialogInterface.OnDismissListener listener) {
            dismissListener = listener;
            return this;
        }

        /** Creates the dialog and shows it. */
        public DialogBuilder show() {
            // show adds no settings beyond create; the dialog it returns is already on screen.
            DialogBuilder dialog = create();
            dialog.show();
            return dialog;
        }

        public DialogBuilder create() {
            DialogBuilder dialog = new DialogBuilder(context);
            if (title != null) dialog.setTitle(title);
            if (message != null) dialog.setMessage(message);
            if (view != null) dialog.setView(view);
            // A button appears only if its text was set; its listener may be null, and then a tap
            // on the button only closes the dialog.
            if (positiveText != null) dialog.setButton(BUTTON_POSITIVE, positiveText, positiveListener);
            if (negativeText != null) dialog.setButton(BUTTON_NEGATIVE, negativeText, negativeListener);
            if (neutralText != null) dialog.setButton(BUTTON_NEUTRAL, neutralText, neutralListener);
            // Always applied, so the default true is set even if setCancelable was never called.
            dialog.setCancelable(cancelable);
            // Applied even when no listener was set, in which case null is passed.
            dialog.setOnDismissListener(dismissListener);
            return dialog;
        }

        /**
         * Same as create: the dialog is not shown.
         */
        public DialogBuilder build() {
            return create();
        }
    }
}
