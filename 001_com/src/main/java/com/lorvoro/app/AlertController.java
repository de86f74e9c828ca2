/*
 * Lays out an alert dialog from values that a builder collects. AlertParams holds the builder's
 * values, and apply() passes them to the controller through its setters; createListView() builds
 * the list and stores it straight into the controller. installContent() then builds the whole view
 * tree from the stored state and sets it as the window's content, so apply() has to run first.
 * Before install, setTitle, setMessage and setIcon only store their value; after install they also
 * update the views that install created. Key events go to the message's scroll view, and an
 * optional layout listener asks the e-paper display for a full refresh.
 */
package com.lorvoro.app;

import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Message;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import com.lorvoro.lib.epdcommon.EpdUtils;

/**
 * Lays out the content of this package's alert dialogs in appliance mode: an icon and title (or a
 * custom title view), a scrolling message, a list of items, a custom view and up to three buttons.
 * Parts without content are left out.
 */
class AlertController {
    private final Context mContext;
    /**
     * Handed to every button and list listener, and dismissed after a button click or a click in a
     * plain list.
     */
    private final DialogInterface mDialogInterface;
    private final Window mWindow;

    private CharSequence mTitle;
    private View mCustomTitleView;
    private CharSequence mMessage;
    private View mView;
    /**
     * Padding is applied only when the five-argument setView set this flag; the one-argument
     * setView clears it, so spacing from an earlier call is not reused.
     */
    private boolean mViewSpacingSpecified;
    private int mViewSpacingLeft;
    private int mViewSpacingTop;
    private int mViewSpacingRight;
    private int mViewSpacingBottom;
    /**
     * mIconId and mIcon never both hold an icon: each setIcon clears the other one, and
     * installContent checks the drawable first.
     */
    private int mIconId;
    private Drawable mIcon;
    private boolean mForceInverseBackground;
    private boolean mCancelOnTouchOutside;

    /**
     * These three parallel arrays and mButtons are indexed by slot(). mButtons is filled only by
     * installContent, and an entry stays null when its text is empty.
     */
    private final CharSequence[] mButtonTexts = new CharSequence[3];
    private final DialogInterface.OnClickListener[] mButtonListeners = new DialogInterface.OnClickListener[3];
    private final Message[] mButtonMessages = new Message[3];
    private final Button[] mButtons = new Button[3];

    /**
     * Set by AlertParams.createListView rather than by the controller; installContent only adds it
     * to the layout.
     */
    private ListView mListView;
    /**
     * The four views below are created by installContent and stay null until then, which is why
     * the setters and key handlers check them for null.
     */
    private ScrollView mScrollView;
    private TextView mTitleView;
    private TextView mMessageView;
    private ImageView mIconView;

    /**
     * Non-null only while the listener is registered. addRefreshListener checks it so that it
     * never adds a second listener.
     */
    private ViewTreeObserver.OnGlobalLayoutListener mRefreshListener;

    AlertController(Context context, DialogInterface dialogInterface, Window window) {
        mContext = context;
        mDialogInterface = dialogInterface;
        mWindow = window;
    }

    /** DialogInterface.BUTTON_POSITIVE (-1), BUTTON_NEGATIVE (-2) and BUTTON_NEUTRAL (-3) as 0, 1, 2. */
    private static int slot(int whichButton) {
        switch (whichButton) {
            case DialogInterface.BUTTON_POSITIVE:
                return 0;
            case DialogInterface.BUTTON_NEGATIVE:
                return 1;
            case DialogInterface.BUTTON_NEUTRAL:
                return 2;
            default:
                throw new IllegalArgumentException("Button does not exist: " + whichButton);
        }
    }

    /**
     * A title view exists only if a title or an icon was present at install. If the dialog was
     * installed with neither, a title set later is stored but never shown.
     */
    public void setTitle(CharSequence title) {
        mTitle = title;
        if (mTitleView != null) {
            mTitleView.setText(title);
        }
    }

    /**
     * Takes effect only at install, where it replaces the built title row and ignores the title
     * and icon.
     */
    public void setCustomTitle(View customTitleView) {
        mCustomTitleView = customTitleView;
    }

    public void setMessage(CharSequence message) {
        mMessage = message;
        if (mMessageView != null) {
            mMessageView.setText(message);
        }
    }

    public void setView(View view) {
        mView = view;
        mViewSpacingSpecified = false;
    }

    public void setView(View view, int viewSpacingLeft, int viewSpacingTop, int viewSpacingRight, int viewSpacingBottom) {
        mView = view;
        mViewSpacingSpecified = true;
        mViewSpacingLeft = viewSpacingLeft;
        mViewSpacingTop = viewSpacingTop;
        mViewSpacingRight = viewSpacingRight;
        mViewSpacingBottom = viewSpacingBottom;
    }

    /** A click runs the listener, or else sends a copy of the message, then dismisses the dialog. */
    public void setButton(int whichButton, CharSequence text, DialogInterface.OnClickListener listener, Message msg) {
        // slot() throws for any value other than the three button constants before any array is
        // touched.
        int slot = slot(whichButton);
        mButtonTexts[slot] = text;
        mButtonListeners[slot] = listener;
        mButtonMessages[slot] = msg;
    }

    public void setIcon(int resId) {
        mIconId = resId;
        mIcon = null;
        if (mIconView != null) {
            mIconView.setImageResource(resId);
            // A resource id of 0 hides the icon view instead of showing an empty image.
            mIconView.setVisibility(resId != 0 ? View.VISIBLE : View.GONE);
        }
    }

    public void setIcon(Drawable icon) {
        mIcon = icon;
        mIconId = 0;
        if (mIconView != null) {
            mIconView.setImageDrawable(icon);
            mIconView.setVisibility(icon != null ? View.VISIBLE : View.GONE);
        }
    }

    public void setInverseBackgroundForced(boolean forceInverseBackground) {
        mForceInverseBackground = forceInverseBackground;
    }

    public void setCancelOnTouchOutside(boolean cancel) {
        mCancelOnTouchOutside = cancel;
    }

    /**
     * Gives null before installContent and for a slot whose text was empty. An unknown id throws.
     */
    public Button getButton(int whichButton) {
        return mButtons[slot(whichButton)];
    }

    public ListView getListView() {
        return mListView;
    }

    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Returns false when there is no message, so the caller can handle the key itself. The key
        // code is ignored and only the event is passed on.
        return mScrollView != null && mScrollView.executeKeyEvent(event);
    }

    public boolean onKeyUp(int keyCode, KeyEvent event) {
        return mScrollView != null && mScrollView.executeKeyEvent(event);
    }

    /** On the e-paper display each new layout of the dialog gets a full refresh. */
    public void addRefreshListener() {
        if (mRefreshListener != null) {
            return;
        }
        final View decorView = mWindow.getDecorView();
        // The lambda keeps the decor view it was created for, so every later layout of that view
        // triggers a full refresh.
        mRefreshListener = () -> EpdUtils.fullRefresh(decorView);
        decorView.getViewTreeObserver().addOnGlobalLayoutListener(mRefreshListener);
    }

    public void removeRefreshListener() {
        if (mRefreshListener != null) {
            mWindow.getDecorView().getViewTreeObserver().removeOnGlobalLayoutListener(mRefreshListener);
            // Clearing the field lets addRefreshListener register again later.
            mRefreshListener = null;
        }
    }

    private int dp(int value) {
        // Converts dp to pixels and rounds to the nearest pixel: at density 1.5, dp(16) =
        // round(24.0) = 24, and at density 2.0 it is 32.
        return Math.round(value * mContext.getResources().getDisplayMetrics().density);
    }

    public void installContent() {
        // A forced inverse background means white text on black; otherwise the dialog is black
        // text on white.
        final int textColor = mForceInverseBackground ? Color.WHITE : Color.BLACK;
        LinearLayout root = new LinearLayout(mContext);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setBackgroundColor(mForceInverseBackground ? Color.BLACK : Color.WHITE);
        root.setPadding(dp(16), dp(16), dp(16), dp(8));

        if (mCustomTitleView != null) {
            root.addView(mCustomTitleView);
        } else if (!TextUtils.isEmpty(mTitle) || mIcon != null || mIconId != 0) {
            LinearLayout titleRow = new LinearLayout(mContext);
            titleRow.setOrientation(LinearLayout.HORIZONTAL);
            titleRow.setGravity(Gravity.CENTER_VERTICAL);
            mIconView = new ImageView(mContext);
            if (mIcon != null) {
                mIconView.setImageDrawable(mIcon);
            } else if (mIconId != 0) {
                mIconView.setImageResource(mIconId);
            } else {
                mIconView.setVisibility(View.GONE);
            }
            mIconView.setPadding(0, 0, dp(8), 0);
            titleRow.addView(mIconView);
            mTitleView = new TextView(mContext);
            mTitleView.setText(mTitle);
            mTitleView.setTextColor(textColor);
            mTitleView.setTextSize(20);
            titleRow.addView(mTitleView);
            root.addView(titleRow);
        }

        if (!TextUtils.isEmpty(mMessage)) {
            mScrollView = new ScrollView(mContext);
            mMessageView = new TextView(mContext);
            mMessageView.setText(mMessage);
            mMessageView.setTextColor(textColor);
            mMessageView.setPadding(0, dp(8), 0, dp(8));
            mScrollView.addView(mMessageView);
            // Height 0 with weight 1 lets the message and the list share the space left over, so
            // when both are present each gets half of it.
            root.addView(mScrollView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f));
        }

        if (mListView != null) {
            root.addView(mListView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f));
        }

        if (mView != null) {
            FrameLayout custom = new FrameLayout(mContext);
            if (mViewSpacingSpecified) {
                custom.setPadding(mViewSpacingLeft, mViewSpacingTop, mViewSpacingRight, mViewSpacingBottom);
            }
            // A view can have only one parent, and addView throws IllegalStateException if the
            // view is still attached, for example when installContent runs again.
            if (mView.getParent() instanceof ViewGroup) {
                ((ViewGroup) mView.getParent()).removeView(mView);
            }
            custom.addView(mView);
            root.addView(custom, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        }

        LinearLayout buttonBar = new LinearLayout(mContext);
        buttonBar.setOrientation(LinearLayout.HORIZONTAL);
        buttonBar.setGravity(Gravity.END);
        // Neutral on the left, then negative, then positive
        for (int slot : new int[]{2, 1, 0}) {
            if (TextUtils.isEmpty(mButtonTexts[slot])) {
                // Clearing the slot keeps getButton from returning a stale button from an earlier
                // install.
                mButtons[slot] = null;
                continue;
            }
            // Turns the slot back into its DialogInterface constant so the listener is told which
            // button was clicked.
            final int which = slot == 0 ? DialogInterface.BUTTON_POSITIVE
                    : slot == 1 ? DialogInterface.BUTTON_NEGATIVE : DialogInterface.BUTTON_NEUTRAL;
            Button button = new Button(mContext);
            button.setText(mButtonTexts[slot]);
            button.setOnClickListener(v -> {
                // A listener takes precedence over a message. Message.obtain sends a copy, so the
                // stored message stays usable for the next click. The dialog is dismissed in both
                // cases.
                if (mButtonListeners[slot] != null) {
                    mButtonListeners[slot].onClick(mDialogInterface, which);
                } else if (mButtonMessages[slot] != null) {
                    Message.obtain(mButtonMessages[slot]).sendToTarget();
                }
                mDialogInterface.dismiss();
            });
            buttonBar.addView(button);
            mButtons[slot] = button;
        }
        // The bar is added only if at least one button has text.
        if (buttonBar.getChildCount() > 0) {
            root.addView(buttonBar, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        }

        // Replaces any earlier content of the window, so a second call rebuilds every view from
        // the stored state.
        mWindow.setContentView(root);
    }

    /** What a builder collects in appliance mode, applied to the controller of the dialog it creates. */
    public static class AlertParams {
        public final Context mContext;
        public CharSequence mTitle;
        public View mCustomTitleView;
        public CharSequence mMessage;
        public int mIconId;
        public Drawable mIcon;
        public CharSequence mPositiveButtonText;
        public DialogInterface.OnClickListener mPositiveButtonListener;
        public CharSequence mNegativeButtonText;
        public DialogInterface.OnClickListener mNegativeButtonListener;
        public CharSequence mNeutralButtonText;
        public DialogInterface.OnClickListener mNeutralButtonListener;
        public boolean mCancelable = true;
        public DialogInterface.OnCancelListener mOnCancelListener;
        public DialogInterface.OnDismissListener mOnDismissListener;
        public DialogInterface.OnKeyListener mOnKeyListener;
        public CharSequence[] mItems;
        public ListAdapter mAdapter;
        public DialogInterface.OnClickListener mOnClickListener;
        public Cursor mCursor;
        public String mLabelColumn;
        public String mIsCheckedColumn;
        public boolean[] mCheckedItems;
        /**
         * -1 means no item is preselected; createListView checks it only in single-choice mode.
         */
        public int mCheckedItem = -1;
        public boolean mIsMultiChoice;
        public boolean mIsSingleChoice;
        public DialogInterface.OnMultiChoiceClickListener mOnCheckboxClickListener;
        public AdapterView.OnItemSelectedListener mOnItemSelectedListener;
        public View mView;
        public boolean mViewSpacingSpecified;
        public boolean mForceInverseBackground;

        public AlertParams(Context context) {
            mContext = context;
        }

        public void apply(AlertController dialog) {
            // A custom title wins, and the title and icon are then not passed on at all.
            if (mCustomTitleView != null) {
                dialog.setCustomTitle(mCustomTitleView);
            } else {
                if (mTitle != null) {
                    dialog.setTitle(mTitle);
                }
                if (mIcon != null) {
                    dialog.setIcon(mIcon);
                }
                // If both an icon drawable and an id are set, the id is applied last and
                // setIcon(int) clears the drawable, so the id wins.
                if (mIconId != 0) {
                    dialog.setIcon(mIconId);
                }
            }
            if (mMessage != null) {
                dialog.setMessage(mMessage);
            }
            // A button is set only when it has text, and always with a null message, so clicks run
            // the listener.
            if (mPositiveButtonText != null) {
                dialog.setButton(DialogInterface.BUTTON_POSITIVE, mPositiveButtonText, mPositiveButtonListener, null);
            }
            if (mNegativeButtonText != null) {
                dialog.setButton(DialogInterface.BUTTON_NEGATIVE, mNegativeButtonText, mNegativeButtonListener, null);
            }
            if (mNeutralButtonText != null) {
                dialog.setButton(DialogInterface.BUTTON_NEUTRAL, mNeutralButtonText, mNeutralButtonListener, null);
            }
            if (mForceInverseBackground) {
                dialog.setInverseBackgroundForced(true);
            }
            // Any one of the three sources is enough. createListView prefers the adapter, then the
            // cursor, then the items.
            if (mItems != null || mCursor != null || mAdapter != null) {
                createListView(dialog);
            }
            if (mView != null) {
                // The one-argument form is used, so the custom view gets no spacing.
                dialog.setView(mView);
            }
        }

        private void createListView(final AlertController dialog) {
            final ListView listView = new ListView(mContext);
            // Multi-choice takes precedence over single-choice if both flags are set; with
            // neither, the plain item layout is used.
            final int layout = mIsMultiChoice ? android.R.layout.select_dialog_multichoice
                    : mIsSingleChoice ? android.R.layout.select_dialog_singlechoice : android.R.layout.select_dialog_item;
            final ListAdapter adapter;
            if (mAdapter != null) {
                adapter = mAdapter;
            } else if (mCursor != null) {
                // Only mLabelColumn is shown, bound to text1, with flags 0.
                adapter = new SimpleCursorAdapter(mContext, layout, mCursor, new String[]{mLabelColumn}, new int[]{android.R.id.text1}, 0);
            } else {
                adapter = new ArrayAdapter<>(mContext, layout, android.R.id.text1, mItems);
            }
            listView.setAdapter(adapter);

            if (mIsMultiChoice) {
                listView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
                if (mCursor != null && mIsCheckedColumn != null) {
                    // Throws IllegalArgumentException when the column is missing. The loop stops
                    // once moveToPosition fails past the last row, and a value of exactly 1 means
                    // checked.
                    final int column = mCursor.getColumnIndexOrThrow(mIsCheckedColumn);
                    for (int i = 0; mCursor.moveToPosition(i); i++) {
                        listView.setItemChecked(i, mCursor.getInt(column) == 1);
                    }
                } else if (mCheckedItems != null) {
                    // The array may be longer or shorter than the list; its entries are applied by
                    // position as given.
                    for (int i = 0; i < mCheckedItems.length; i++) {
                        listView.setItemChecked(i, mCheckedItems[i]);
                    }
                }
                listView.setOnItemClickListener((parent, view, position, id) -> {
                    // In CHOICE_MODE_MULTIPLE the list has already toggled the item when this
                    // runs, so this is the new state. It is copied into mCheckedItems only within
                    // the array's bounds.
                    boolean checked = listView.isItemChecked(position);
                    if (mCheckedItems != null && position < mCheckedItems.length) {
                        mCheckedItems[position] = checked;
                    }
                    if (mOnCheckboxClickListener != null) {
                        mOnCheckboxClickListener.onClick(dialog.mDialogInterface, position, checked);
                    }
                });
            } else {
                if (mIsSingleChoice) {
                    listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
                    if (mCheckedItem > -1) {
                        // The item is checked, and setSelection also scrolls it into view.
                        listView.setItemChecked(mCheckedItem, true);
                        listView.setSelection(mCheckedItem);
                    }
                }
                // A plain list closes on a click; a single-choice list stays open for its buttons
                listView.setOnItemClickListener((parent, view, position, id) -> {
                    if (mOnClickListener != null) {
                        mOnClickListener.onClick(dialog.mDialogInterface, position);
                    }
                    // A single-choice dialog stays open so the choice can be confirmed with its
                    // buttons; a plain list dismisses after the listener runs.
                    if (!mIsSingleChoice) {
                        dialog.mDialogInterface.dismiss();
                    }
                });
            }
            if (mOnItemSelectedListener != null) {
                listView.setOnItemSelectedListener(mOnItemSelectedListener);
            }
            // Assigned straight into the controller's field, so installContent must run after
            // apply to include the list.
            dialog.mListView = listView;
        }
    }
}
