/*
 * Builds a bottom banner from one of two custom layouts, chosen by banner type, and lets callers
 * fill in title and body text and attach click behaviour through chained setters. make must run
 * first: it inflates the layout, records the type in a static field and sets the duration. setText
 * later reads that field to decide whether to add a refresh icon. The content callback does
 * nothing, so any animation comes from the base bar alone.
 */
package com.lorvoro.lib.library.widget;

import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.material.snackbar.BaseTransientBottomBar;
import com.lorvoro.app.lib.R;
import com.lorvoro.lib.epdcommon.EpdUtils;
import com.lorvoro.styleutils.NookStyle;

public class NookSnackBar extends BaseTransientBottomBar<NookSnackBar> {

    /**
     * Shared by all instances and overwritten by each make call, so setText sees the type of the
     * most recently made banner, not necessarily this one's.
     */
    private static Type mSnackType;

    /**
     * Both animation hooks are empty, so the inflated content gets no animation of its own when
     * shown or hidden.
     */
    private static class ContentViewCallback implements BaseTransientBottomBar.ContentViewCallback {

        public ContentViewCallback(View content) {
        }

        @Override
        public void animateContentIn(int delay, int duration) {
            // do nothing.
        }

        @Override
        public void animateContentOut(int delay, int duration) {
            // do nothing.
        }
    }

    public enum Type {
        UNARCHIVED_BANNER,
        PULL_TO_REFRESH_BANNER,
        LONG_PRESS_BANNER
    }

    protected NookSnackBar(ViewGroup parent, View content, NookSnackBar.ContentViewCallback contentViewCallback) {
        super(parent, content, contentViewCallback);
    }

    public static NookSnackBar make(ViewGroup parent, int duration, Type snackType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        View content = null;
        // We need different Snack Bar Type as we are using different layout
        if(!(snackType.equals(Type.PULL_TO_REFRESH_BANNER)) && !(snackType.equals(Type.LONG_PRESS_BANNER)))
            content = inflater.inflate(R.layout.archived_banner_layout, parent, false);
        else
            content = inflater.inflate(R.layout.tips_tricks_banner_layout, parent, false);

        mSnackType = snackType;
        final ContentViewCallback contentViewCallback = new ContentViewCallback(content);
        // We create and return the SnackBar
        final NookSnackBar nookSnackBar = new NookSnackBar(parent, content, contentViewCallback);
        // Clears the base bar's padding so the inflated layout fills the bar edge to edge.
        nookSnackBar.getView().setPadding(0, 0, 0, 0);
        nookSnackBar.setDuration(duration);
        return nookSnackBar;
    }

    public NookSnackBar setText(CharSequence text) {
        TextView textView = getView().findViewById(R.id.snackbar_body);
        Typeface myLatoFont = NookStyle.createTypeface("lato", Typeface.NORMAL);
        textView.setTypeface(myLatoFont);
        TextView buttonTextView = getView().findViewById(R.id.snackbar_btn);
        Typeface myLatoFontBold = NookStyle.createTypeface("lato", Typeface.BOLD);
        buttonTextView.setTypeface(myLatoFontBold);
        //Set refresh icon for Appliance Mode
        if(EpdUtils.isApplianceMode() && (mSnackType.equals(Type.PULL_TO_REFRESH_BANNER))) {
            textView.setCompoundDrawablesRelativeWithIntrinsicBounds(null, null,
                    getContext().getResources().getDrawable(R.drawable.ic_ab_sync), null);
        }
        textView.setText(text);

        return this;
    }

    public NookSnackBar setTitle(CharSequence text) {
        TextView textView = getView().findViewById(R.id.snackbar_title);
        Typeface myLatoFont = NookStyle.createTypeface("lato", Typeface.BOLD);
        textView.setTypeface(myLatoFont);
        textView.setText(text);

        return this;
    }

    public NookSnackBar setAction(View.OnClickListener listener) {
        final LinearLayout layout = getView().findViewById(R.id.snack_content);
        // Tapping anywhere in the content runs the caller's listener first and then dismisses the
        // banner.
        layout.setOnClickListener(view -> {
            listener.onClick(view);
            dismiss();
        });

        return this;
    }

    public NookSnackBar setDissmissAction() {
        final TextView layout = getView().findViewById(R.id.snackbar_btn);
        layout.setOnClickListener(view -> {
            dismiss();
        });

        return this;
    }
}
