/*
 * An alert dialog and its builder that behave in one of two ways, picked by
 * EpdUtils.isApplianceMode() each time a method runs. Outside appliance mode every Builder call
 * goes straight to the AppCompat AlertDialog.Builder it extends. In appliance mode the calls are
 * stored in an AlertController.AlertParams, and create() builds an AppCompatAlertDialog and
 * applies them to that dialog's own AlertController. That dialog sends its setters, key events and
 * content setup to the controller, and ties a refresh listener to its time on a window. Settings
 * stored in one mode are only used by a create() that runs in the same mode.
 */
package com.lorvoro.app;

import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Message;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.lorvoro.lib.epdcommon.EpdUtils;
import com.lorvoro.app.lib.R;

public class AppCompatAlertDialog extends androidx.appcompat.app.AlertDialog implements DialogInterface {
    /**
     * Controller that owns this dialog's title, message, buttons, list and custom view; most
     * overrides below write only here, not to the superclass.
     */
    private AlertController mAlert;
    /**
     * The context passed to the constructor, kept apart from the dialog's themed getContext();
     * setIconAttribute resolves attributes against its theme.
     */
    private Context mContext;

    // In appliance mode the parameters are collected here and applied to an AppCompatAlertDialog.
    public static class Builder extends androidx.appcompat.app.AlertDialog.Builder {
        /**
         * Holds every parameter stored in appliance mode until create() copies it into the
         * dialog's controller; outside that mode it stays unused.
         */
        private final AlertController.AlertParams P;

        public Builder(Context context) {
            super(context, R.style.AppCompatAlertDialogStyle);
            // P gets the context as passed, while the superclass gets the same context paired with
            // R.style.AppCompatAlertDialogStyle.
            P = new AlertController.AlertParams(context);
        }

        @Override
        public Context getContext() {
            // In appliance mode this returns the context held in P, the one used for text and
            // resource lookups in the setters below.
            return !EpdUtils.isApplianceMode() ? super.getContext() : P.mContext;
        }

        @Override
        public Builder setTitle(int titleId) {
            if (!EpdUtils.isApplianceMode()) {
                super.setTitle(titleId);
            } else {
                // The resource id is resolved to text at once, so the stored title does not change
                // if resources change later.
                P.mTitle = P.mContext.getText(titleId);
            }
            return this;
        }

        @Override
        public Builder setTitle(CharSequence title) {
            if (!EpdUtils.isApplianceMode()) {
                super.setTitle(title);
            } else {
                P.mTitle = title;
            }
            return this;
        }

        @Override
        public Builder setCustomTitle(View customTitleView) {
            if (!EpdUtils.isApplianceMode()) {
                super.setCustomTitle(customTitleView);
            } else {
                P.mCustomTitleView = customTitleView;
            }
            return this;
        }

        @Override
        public Builder setMessage(int messageId) {
            if (!EpdUtils.isApplianceMode()) {
                super.setMessage(messageId);
            } else {
                P.mMessage = P.mContext.getText(messageId);
            }
            return this;
        }

        @Override
        public Builder setMessage(CharSequence message) {
            if (!EpdUtils.isApplianceMode()) {
                super.setMessage(message);
            } else {
                P.mMessage = message;
            }
            return this;
        }

        @Override
        public Builder setIcon(int iconId) {
            if (!EpdUtils.isApplianceMode()) {
                super.setIcon(iconId);
            } else {
                // Sets only the resource id; a drawable passed to setIcon(Drawable) is kept in a
                // separate field, so both can end up set.
                P.mIconId = iconId;
            }
            return this;
        }

        @Override
        public Builder setIcon(Drawable icon) {
            if (!EpdUtils.isApplianceMode()) {
                super.setIcon(icon);
            } else {
                P.mIcon = icon;
            }
            return this;
        }

        @Override
        public Builder setIconAttribute(int attrId) {
            if (!EpdUtils.isApplianceMode()) {
                super.setIconAttribute(attrId);
            } else {
                // resolveAttribute follows references because of the true flag; if the attribute
                // is missing from the theme, out.resourceId keeps its default of 0 and that
                // becomes the icon id.
                TypedValue out = new TypedValue();
                P.mContext.getTheme().resolveAttribute(attrId, out, true);
                P.mIconId = out.resourceId;
            }
            return this;
        }

        @Override
        public Builder setPositiveButton(int textId, final OnClickListener listener) {
            if (!EpdUtils.isApplianceMode()) {
                super.setPositiveButton(textId, listener);
            } else {
                P.mPositiveButtonText = P.mContext.getText(textId);
                // The listener may be null, and it is stored as given; the same pattern holds for
                // the negative and neutral buttons.
                P.mPositiveButtonListener = listener;
            }
            return this;
        }

        @Override
        public Builder setPositiveButton(CharSequence text, final OnClickListener listener) {
            if (!EpdUtils.isApplianceMode()) {
                super.setPositiveButton(text, listener);
            } else {
                P.mPositiveButtonText = text;
                P.mPositiveButtonListener = listener;
            }
            return this;
        }

        @Override
        public Builder setNegativeButton(int textId, final OnClickListener listener) {
            if (!EpdUtils.isApplianceMode()) {
                super.setNegativeButton(textId, listener);
            } else {
                P.mNegativeButtonText = P.mContext.getText(textId);
                P.mNegativeButtonListener = listener;
            }
            return this;
        }

        @Override
        public Builder setNegativeButton(CharSequence text, final OnClickListener listener) {
            if (!EpdUtils.isApplianceMode()) {
                super.setNegativeButton(text, listener);
            } else {
                P.mNegativeButtonText = text;
                P.mNegativeButtonListener = listener;
            }
            return this;
        }

        @Override
        public Builder setNeutralButton(int textId, final OnClickListener listener) {
            if (!EpdUtils.isApplianceMode()) {
                super.setNeutralButton(textId, listener);
            } else {
                P.mNeutralButtonText = P.mContext.getText(textId);
                P.mNeutralButtonListener = listener;
            }
            return this;
        }

        @Override
        public Builder setNeutralButton(CharSequence text, final OnClickListener listener) {
            if (!EpdUtils.isApplianceMode()) {
                super.setNeutralButton(text, listener);
            } else {
                P.mNeutralButtonText = text;
                P.mNeutralButtonListener = listener;
            }
            return this;
        }

        @Override
        public Builder setCancelable(boolean cancelable) {
            if (!EpdUtils.isApplianceMode()) {
                super.setCancelable(cancelable);
            } else {
                P.mCancelable = cancelable;
            }
            return this;
        }

        @Override
        public Builder setOnCancelListener(OnCancelListener onCancelListener) {
            if (!EpdUtils.isApplianceMode()) {
                super.setOnCancelListener(onCancelListener);
            } else {
                P.mOnCancelListener = onCancelListener;
            }
            return this;
        }

        @Override
        public Builder setOnDismissListener(OnDismissListener onDismissListener) {
            if (!EpdUtils.isApplianceMode()) {
                super.setOnDismissListener(onDismissListener);
            } else {
                // A null here replaces any listener stored before; create() passes this value on
                // even when it is null.
                P.mOnDismissListener = onDismissListener;
            }
            return this;
        }

        @Override
        public Builder setOnKeyListener(OnKeyListener onKeyListener) {
            if (!EpdUtils.isApplianceMode()) {
                super.setOnKeyListener(onKeyListener);
            } else {
                // create() installs this listener only when it is not null.
                P.mOnKeyListener = onKeyListener;
            }
            return this;
        }

        @Override
        public Builder setItems(int itemsId, final OnClickListener listener) {
            if (!EpdUtils.isApplianceMode()) {
                super.setItems(itemsId, listener);
            } else {
                // getTextArray throws Resources.NotFoundException if itemsId does not name a text
                // array.
                P.mItems = P.mContext.getResources().getTextArray(itemsId);
                // setItems, setAdapter, setCursor and the single-choice setters all write the same
                // mOnClickListener, so the last of them called decides which listener the list
                // uses.
                P.mOnClickListener = listener;
            }
            return this;
        }

        @Override
        public Builder setItems(CharSequence[] items, final OnClickListener listener) {
            if (!EpdUtils.isApplianceMode()) {
                super.setItems(items, listener);
            } else {
                P.mItems = items;
                P.mOnClickListener = listener;
            }
            return this;
        }

        @Override
        public Builder setAdapter(final ListAdapter adapter, final OnClickListener listener) {
            if (!EpdUtils.isApplianceMode()) {
                super.setAdapter(adapter, listener);
            } else {
                P.mAdapter = adapter;
                P.mOnClickListener = listener;
            }
            return this;
        }

        @Override
        public Builder setCursor(final Cursor cursor, final OnClickListener listener, String labelColumn) {
            if (!EpdUtils.isApplianceMode()) {
                super.setCursor(cursor, listener, labelColumn);
            } else {
                P.mCursor = cursor;
                P.mLabelColumn = labelColumn;
                P.mOnClickListener = listener;
            }
            return this;
        }

        @Override
        public Builder setMultiChoiceItems(int itemsId, boolean[] checkedItems, final OnMultiChoiceClickListener listener) {
            if (!EpdUtils.isApplianceMode()) {
                super.setMultiChoiceItems(itemsId, checkedItems, listener);
            } else {
                P.mItems = P.mContext.getResources().getTextArray(itemsId);
                P.mOnCheckboxClickListener = listener;
                // The caller's array itself is stored, not a copy, so changes the caller makes
                // before create() are still seen.
                P.mCheckedItems = checkedItems;
                // Multi-choice setters use mOnCheckboxClickListener, not mOnClickListener, so a
                // listener set earlier by setItems stays in place.
                P.mIsMultiChoice = true;
            }
            return this;
        }

        @Override
        public Builder setMultiChoiceItems(CharSequence[] items, boolean[] checkedItems, final OnMultiChoiceClickListener listener) {
            if (!EpdUtils.isApplianceMode()) {
                super.setMultiChoiceItems(items, checkedItems, listener);
            } else {
                P.mItems = items;
                P.mOnCheckboxClickListener = listener;
                P.mCheckedItems = checkedItems;
                P.mIsMultiChoice = true;
            }
            return this;
        }

        @Override
        public Builder setMultiChoiceItems(Cursor cursor, String isCheckedColumn, String labelColumn, final OnMultiChoiceClickListener listener) {
            if (!EpdUtils.isApplianceMode()) {
                super.setMultiChoiceItems(cursor, isCheckedColumn, labelColumn, listener);
            } else {
                P.mCursor = cursor;
                P.mOnCheckboxClickListener = listener;
                // The checked state and the label are read from two named cursor columns rather
                // than from an array.
                P.mIsCheckedColumn = isCheckedColumn;
                P.mLabelColumn = labelColumn;
                P.mIsMultiChoice = true;
            }
            return this;
        }

        @Override
        public Builder setSingleChoiceItems(int itemsId, int checkedItem, final OnClickListener listener) {
            if (!EpdUtils.isApplianceMode()) {
                super.setSingleChoiceItems(itemsId, checkedItem, listener);
            } else {
                P.mItems = P.mContext.getResources().getTextArray(itemsId);
                P.mOnClickListener = listener;
                // checkedItem is an index into the items; it is stored without any range check.
                P.mCheckedItem = checkedItem;
                P.mIsSingleChoice = true;
            }
            return this;
        }

        @Override
        public Builder setSingleChoiceItems(Cursor cursor, int checkedItem, String labelColumn, final OnClickListener listener) {
            if (!EpdUtils.isApplianceMode()) {
                super.setSingleChoiceItems(cursor, checkedItem, labelColumn, listener);
            } else {
                P.mCursor = cursor;
                P.mOnClickListener = listener;
                P.mCheckedItem = checkedItem;
                P.mLabelColumn = labelColumn;
                P.mIsSingleChoice = true;
            }
            return this;
        }

        @Override
        public Builder setSingleChoiceItems(CharSequence[] items, int checkedItem, final OnClickListener listener) {
            if (!EpdUtils.isApplianceMode()) {
                super.setSingleChoiceItems(items, checkedItem, listener);
            } else {
                P.mItems = items;
                P.mOnClickListener = listener;
                P.mCheckedItem = checkedItem;
                P.mIsSingleChoice = true;
            }
            return this;
        }

        @Override
        public Builder setSingleChoiceItems(ListAdapter adapter, int checkedItem, final OnClickListener listener) {
            if (!EpdUtils.isApplianceMode()) {
                super.setSingleChoiceItems(adapter, checkedItem, listener);
            } else {
                P.mAdapter = adapter;
                P.mOnClickListener = listener;
                P.mCheckedItem = checkedItem;
                P.mIsSingleChoice = true;
            }
            return this;
        }

        @Override
        public Builder setOnItemSelectedListener(final AdapterView.OnItemSelectedListener listener) {
            if (!EpdUtils.isApplianceMode()) {
                super.setOnItemSelectedListener(listener);
            } else {
                P.mOnItemSelectedListener = listener;
            }
            return this;
        }

        @Override
        public Builder setView(View view) {
            if (!EpdUtils.isApplianceMode()) {
                super.setView(view);
            } else {
                P.mView = view;
                // Clears the spacing flag, so the view carries no explicit spacing of its own.
                P.mViewSpacingSpecified = false;
            }
            return this;
        }

        @Override
        public Builder setInverseBackgroundForced(boolean useInverseBackground) {
            if (!EpdUtils.isApplianceMode()) {
                super.setInverseBackgroundForced(useInverseBackground);
            } else {
                P.mForceInverseBackground = useInverseBackground;
            }
            return this;
        }

        /**
         * Outside appliance mode the superclass builds a stock AppCompat dialog. Otherwise an
         * AppCompatAlertDialog is made from P's context, the stored parameters are applied to its
         * controller, and the cancel, dismiss and key settings are copied over.
         */
        @Override
        public androidx.appcompat.app.AlertDialog create() {
            androidx.appcompat.app.AlertDialog dialog;
            if (!EpdUtils.isApplianceMode()) {
                dialog = super.create();
            } else {
                // The second argument is not read anywhere in the constructor.
                final AppCompatAlertDialog appDialog = new AppCompatAlertDialog(P.mContext, false);
                dialog = appDialog;
                // The nested Builder may read the outer class's private mAlert; apply fills that
                // controller before the dialog is ever shown.
                P.apply(appDialog.mAlert);
                appDialog.setCancelable(P.mCancelable);
                if (P.mCancelable) {
                    // Only a cancelable dialog is also made cancelable by touches outside it; when
                    // mCancelable is false this call is skipped and the dialog keeps its default.
                    // Through this class's override the value also reaches mAlert.
                    appDialog.setCanceledOnTouchOutside(true);
                }
                // The cancel and dismiss listeners are set even when null, while the key listener
                // below is set only when not null.
                appDialog.setOnCancelListener(P.mOnCancelListener);
                appDialog.setOnDismissListener(P.mOnDismissListener);
                if (P.mOnKeyListener != null) {
                    appDialog.setOnKeyListener(P.mOnKeyListener);
                }
            }
            return dialog;
        }

        @Override
        public androidx.appcompat.app.AlertDialog show() {
            // Calls this class's create(), so show() follows the same mode choice and returns the
            // dialog after showing it.
            androidx.appcompat.app.AlertDialog dialog = create();
            dialog.show();
            return dialog;
        }
    }

    /**
     * Creates the dialog with the AppCompat alert style and then builds its own AlertController.
     * getContext() and getWindow() are only valid after the super call, so mAlert must be made
     * here, after it.
     */
    AppCompatAlertDialog(Context context, boolean createThemeContextWrapper) {
        super(context, R.style.AppCompatAlertDialogStyle);
        mContext = context;
        mAlert = new AlertController(getContext(), this, getWindow());
    }

    @Override
    public Button getButton(int whichButton) {
        // Buttons come from mAlert's views, not from the superclass's controller, because content
        // is set through mAlert.
        return mAlert.getButton(whichButton);
    }

    @Override
    public ListView getListView() {
        return mAlert.getListView();
    }

    @Override
    public void setTitle(CharSequence title) {
        super.setTitle(title);
        // The title goes to the superclass as well as to mAlert, unlike the other setters, which
        // write only to mAlert.
        mAlert.setTitle(title);
    }

    @Override
    public void setCustomTitle(View customTitleView) {
        mAlert.setCustomTitle(customTitleView);
    }

    @Override
    public void setMessage(CharSequence message) {
        mAlert.setMessage(message);
    }

    @Override
    public void setView(View view) {
        mAlert.setView(view);
    }

    @Override
    public void setView(View view, int viewSpacingLeft, int viewSpacingTop, int viewSpacingRight, int viewSpacingBottom) {
        mAlert.setView(view, viewSpacingLeft, viewSpacingTop, viewSpacingRight, viewSpacingBottom);
    }

    @Override
    public void setButton(int whichButton, CharSequence text, Message msg) {
        // Of the listener and Message, each overload passes one and leaves the other null, so a
        // button is set up either by callback or by Message.
        mAlert.setButton(whichButton, text, null, msg);
    }

    @Override
    public void setButton(int whichButton, CharSequence text, OnClickListener listener) {
        mAlert.setButton(whichButton, text, listener, null);
    }

    @Override
    public void setIcon(int resId) {
        mAlert.setIcon(resId);
    }

    @Override
    public void setIcon(Drawable icon) {
        mAlert.setIcon(icon);
    }

    @Override
    public void setIconAttribute(int attrId) {
        TypedValue out = new TypedValue();
        // Uses mContext, the constructor's context, instead of the dialog's themed context; a
        // missing attribute gives a resource id of 0.
        mContext.getTheme().resolveAttribute(attrId, out, true);
        mAlert.setIcon(out.resourceId);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Runs after the superclass's onCreate, so the content mAlert installs is set up last.
        mAlert.installContent();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // mAlert sees each key first; only keys it does not consume reach the superclass's
        // handling, such as the default back-key behaviour.
        if (mAlert.onKeyDown(keyCode, event)) return true;
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        if (mAlert.onKeyUp(keyCode, event)) return true;
        return super.onKeyUp(keyCode, event);
    }

    @Override
    public void setCanceledOnTouchOutside(boolean cancel) {
        // The flag is set both in the superclass and in mAlert, so the two agree on touch-outside
        // cancelling.
        super.setCanceledOnTouchOutside(cancel);
        mAlert.setCancelOnTouchOutside(cancel);
    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (EpdUtils.isApplianceMode()) {
           // The refresh listener is added only in appliance mode, and onDetachedFromWindow
           // removes it under the same check; the two calls stay paired only if the mode is the
           // same at attach and detach.
           mAlert.addRefreshListener();
        }
    }

    @Override
    public void onDetachedFromWindow() {
        if (EpdUtils.isApplianceMode()) {
           // Removed before the superclass detaches, so the listener is gone before the window
           // goes away.
           mAlert.removeRefreshListener();
        }
        super.onDetachedFromWindow();
    }
}
