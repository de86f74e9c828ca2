/*
 * Extends AlertDialog with two helpers, a red positive button and a non-cancellable mode, and a
 * Builder that gathers dialog settings from resource ids or text and applies them in create. The
 * builder keeps ids and text in separate fields; create applies the ids first and the text after,
 * so text set directly wins when both are given for the title, the message or the positive or
 * negative button. A list from setAdapter becomes the dialog's view unless setView also supplied
 * one, which replaces it. show is create followed by showing the dialog.
 */
package com.lorvoro.view;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;

import androidx.appcompat.app.AlertDialog;

/**
 * The app's message dialog: a title, a message and up to two buttons, with listeners for a cancel
 * and a dismiss, made by its {@link Builder}.
 */
public class NookDialog extends AlertDialog {

    protected NookDialog(Context context) {
        super(context);
    }

    protected NookDialog(Context context, int themeResId) {
        super(context, themeResId);
    }

    /** Shows the positive button, which deletes for good, in red. */
    public void updateButtonsColorForPermanentlyDelete() {
        // getButton returns the button only once the dialog's views exist, so the colour is set
        // when the dialog is shown; this replaces any show listener set before.
        setOnShowListener(dialog -> getButton(BUTTON_POSITIVE).setTextColor(Color.RED));
    }

    /** Neither the back key nor a touch outside closes it. */
    public void setNonCancellable() {
        setCancelable(false);
        setCanceledOnTouchOutside(false);
    }

    /**
     * Id fields use 0 for unset and the text, adapter and view fields use null; create skips unset
     * values. Resource ids are resolved only in create, through the builder's context.
     */
    public static class Builder {
        private final Context context;
        /**
         * 0 means the dialog gets AlertDialog's default theme for the context.
         */
        private final int themeResId;
        private int titleId;
        private int iconId;
        private int messageId;
        private int positiveId;
        private DialogInterface.OnClickListener positiveListener;
        private int negativeId;
        private DialogInterface.OnClickListener negativeListener;
        private int neutralId;
        private DialogInterface.OnClickListener neutralListener;
        private DialogInterface.OnCancelListener cancelListener;
        private DialogInterface.OnDismissListener dismissListener;
        private CharSequence title;
        private CharSequence message;
        private android.widget.ListAdapter adapter;
        private CharSequence positiveText;
        private CharSequence negativeText;
        /**
         * True unless setCancelable(false) is called; create always applies it.
         */
        private boolean cancelable = true;
        private android.view.View view;
        private DialogInterface.OnClickListener itemListener;

        public Builder(Context context) {
            this(context, 0);
        }

        public Builder(Context context, int themeResId) {
            this.context = context;
            this.themeResId = themeResId;
        }

        public Builder setIcon(int iconId) {
            this.iconId = iconId;
            return this;
        }

        public Builder setTitle(int titleId) {
            this.titleId = titleId;
            return this;
        }

        /**
         * Same as setTitle(int); setTitleRes and setMessageRes only forward to the id setters.
         */
        public Builder setTitleRes(int titleId) {
            return setTitle(titleId);
        }

        public Builder setMessageRes(int messageId) {
            return setMessage(messageId);
        }

        public Builder setPositiveButtonText(CharSequence text, DialogInterface.OnClickListener listener) {
            return setPositiveButton(text, listener);
        }

        public Builder setNeutralButton(int textId, DialogInterface.OnClickListener listener) {
            neutralId = textId;
            neutralListener = listener;
            return this;
        }

        public Builder setTitle(CharSequence title) {
            this.title = title;
            return this;
        }

        public Builder setMessage(CharSequence message) {
            this.message = message;
            return this;
        }

        /** A list of choices; a tap on one hands its position to the listener. */
        public Builder setAdapter(android.widget.ListAdapter adapter, DialogInterface.OnClickListener listener) {
            this.adapter = adapter;
            itemListener = listener;
            return this;
        }

        public Builder setMessage(int messageId) {
            this.messageId = messageId;
            return this;
        }

        public Builder setPositiveButton(int textId, DialogInterface.OnClickListener listener) {
            positiveId = textId;
            positiveListener = listener;
            return this;
        }

        public Builder setNegativeButton(int textId, DialogInterface.OnClickListener listener) {
            negativeId = textId;
            negativeListener = listener;
            return this;
        }

        public Builder setPositiveButton(CharSequence text, DialogInterface.OnClickListener listener) {
            positiveText = text;
            positiveListener = listener;
            return this;
        }

        public Builder setNegativeButton(CharSequence text, DialogInterface.OnClickListener listener) {
            negativeText = text;
            negativeListener = listener;
            return this;
        }

        public Builder setView(android.view.View view) {
            this.view = view;
            return this;
        }

        public Builder setCancelable(boolean cancelable) {
            this.cancelable = cancelable;
            return this;
        }

        /** Creates the dialog and shows it. */
        public NookDialog show() {
            NookDialog dialog = create();
            dialog.show();
            return dialog;
        }

        public Builder setOnCancelListener(DialogInterface.OnCancelListener listener) {
            cancelListener = listener;
            return this;
        }

        public Builder setOnDismissListener(DialogInterface.OnDismissListener listener) {
            dismissListener = listener;
            return this;
        }

        public NookDialog create() {
            // Only a nonzero theme is passed on; 0 uses the constructor without a theme.
            NookDialog dialog = themeResId != 0 ? new NookDialog(context, themeResId) : new NookDialog(context);
            if (iconId != 0) dialog.setIcon(iconId);
            if (titleId != 0) dialog.setTitle(titleId);
            // The message id is turned into a string here, while the title id goes to
            // setTitle(int) as it is.
            if (messageId != 0) dialog.setMessage(context.getString(messageId));
            // Set after the id, so a text title replaces one from setTitle(int); the same holds
            // for the message.
            if (title != null) dialog.setTitle(title);
            if (message != null) dialog.setMessage(message);
            if (adapter != null) {
                android.widget.ListView list = new android.widget.ListView(context);
                list.setAdapter(adapter);
                // The listener gets the dialog and the tapped row's position, e.g. 2 for the third
                // row; the tap does not close the dialog by itself.
                list.setOnItemClickListener((parent, view, position, id) -> itemListener.onClick(dialog, position));
                dialog.setView(list);
            }
            // Set after the list, so a view from setView takes the list's place.
            if (view != null) dialog.setView(view);
            if (positiveId != 0) dialog.setButton(BUTTON_POSITIVE, context.getString(positiveId), positiveListener);
            if (negativeId != 0) dialog.setButton(BUTTON_NEGATIVE, context.getString(negativeId), negativeListener);
            // The neutral button has no text overload in this builder, so it comes only from an
            // id.
            if (neutralId != 0) dialog.setButton(BUTTON_NEUTRAL, context.getString(neutralId), neutralListener);

            // Text buttons are set after the id buttons, so for the positive or negative button
            // the text replaces the id's label, while one listener field serves both.
            if (positiveText != null) dialog.setButton(BUTTON_POSITIVE, positiveText, positiveListener);
            if (negativeText != null) dialog.setButton(BUTTON_NEGATIVE, negativeText, negativeListener);
            dialog.setCancelable(cancelable);
            // Both listeners are applied even when unset, passing null.
            dialog.setOnCancelListener(cancelListener);
            dialog.setOnDismissListener(dismissListener);
            return dialog;
        }
    }
}
