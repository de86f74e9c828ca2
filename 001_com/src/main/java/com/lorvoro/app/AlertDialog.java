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

/**
 * Dialog whose content is drawn by this package's AlertController rather than the platform one;
 * the setters below forward to mAlert.
 */
public class AlertDialog extends android.app.AlertDialog implements DialogInterface {
    private AlertController mAlert;
    /**
     * The caller's own context, used only to resolve icon attributes.
     */
    private Context mContext;

    AlertDialog(Context context, boolean createThemeContextWrapper) {
        // Always uses R.style.AlertDialogTheme; the context's own theme does not choose the dialog
        // style.
        super(context, R.style.AlertDialogTheme);
        mContext = context;
        // Created here so every setter can forward to mAlert before onCreate; it gets the themed
        // getContext(), while mContext keeps the caller's context.
        mAlert = new AlertController(getContext(), this, getWindow());
    }

	/**
	 * Gets one of the buttons used in the dialog.
	 * <p>
	 * If a button does not exist in the dialog, null will be returned.
	 * @param whichButton The identifier of the button that should be returned.
	 * For example, this can be {@link DialogInterface#BUTTON_POSITIVE}.
	 * @return The button from the dialog, or null if a button does not exist.
	 */
	@Override
	public Button getButton(int whichButton) {
	    // Forwards to this controller, so the buttons returned are its own, not the platform
	    // dialog's.
	    return mAlert.getButton(whichButton);
	}

	@Override
	public ListView getListView() {
	    return mAlert.getListView();
	}

	@Override
	public void setTitle(CharSequence title) {
	    // Sets both the platform dialog's title and this controller's, so the two stay the same.
	    super.setTitle(title);
	    mAlert.setTitle(title);
	}

	/**
	 * @see AlertDialog.Builder#setCustomTitle(View)
	 */
	@Override
	public void setCustomTitle(View customTitleView) {
	    // Only the controller is updated; unlike setTitle, super is not called.
	    mAlert.setCustomTitle(customTitleView);
	}

	@Override
	public void setMessage(CharSequence message) {
	    mAlert.setMessage(message);
	}

	/**
	 * Set the view to display in that dialog.
	 */
	@Override
	public void setView(View view) {
			mAlert.setView(view);
	}

	/**
	 * Set the view to display in that dialog, specifying the spacing to appear around that
	 * view.
	 *
	 * @param view The view to show in the content area of the dialog
	 * @param viewSpacingLeft Spacing between the left edge of the view and the dialog frame
	 * @param viewSpacingTop Spacing between the top edge of the view and the dialog frame
	 * @param viewSpacingRight Spacing between the right edge of the view and the dialog frame
	 * @param viewSpacingBottom Spacing between the bottom edge of the view and the dialog frame
	 */
	@Override
	public void setView(View view, int viewSpacingLeft, int viewSpacingTop,
			int viewSpacingRight, int viewSpacingBottom) {
			mAlert.setView(view, viewSpacingLeft, viewSpacingTop, viewSpacingRight,
					viewSpacingBottom);

	}

	/**
	 * Sets a click listener or a message to be sent when the button is clicked.
	 * You only need to pass one of {@code listener} or {@code msg}.
	 * @param whichButton Which button, can be one of
	 *        {@link DialogInterface#BUTTON_POSITIVE}, 
	 *        {@link DialogInterface#BUTTON_NEGATIVE}, or
	 *        {@link DialogInterface#BUTTON_NEUTRAL}
	 * @param text The text to display in positive button.
	 * @param msg The {@link Message} to be sent when clicked.
	 */
	@Override
	public void setButton(int whichButton, CharSequence text, Message msg) {
	    // The listener slot is null here; the Message is the only click action passed.
	    mAlert.setButton(whichButton, text, null, msg);
	}

	/**
	 * Sets a click listener or a message to be sent when the button is clicked.
	 * You only need to pass one of {@code listener} or {@code msg}.
	 * @param whichButton Which button, can be one of
	 *        {@link DialogInterface#BUTTON_POSITIVE}, 
	 *        {@link DialogInterface#BUTTON_NEGATIVE}, or
	 *        {@link DialogInterface#BUTTON_NEUTRAL}
	 * @param text The text to display in positive button.
	 * @param listener The {@link DialogInterface.OnClickListener} to use.
	 */
	@Override
	public void setButton(int whichButton, CharSequence text, OnClickListener listener) {
	    // The Message slot is null here; the listener is the only click action passed.
	    mAlert.setButton(whichButton, text, listener, null);

	}

	/**
	 * @deprecated Use {@link #BUTTON_POSITIVE}
	 */
	@Deprecated
	public void setButton(CharSequence text, Message msg) {
	    setButton(BUTTON_POSITIVE, text, msg);
	}

	/**
	 * @deprecated Use {@link #BUTTON_NEGATIVE}
	 */
	@Deprecated
	public void setButton2(CharSequence text, Message msg) {
	    setButton(BUTTON_NEGATIVE, text, msg);
	}

	/**
	 * @deprecated Use {@link #BUTTON_NEUTRAL}
	 */
	@Deprecated
	public void setButton3(CharSequence text, Message msg) {
	    setButton(BUTTON_NEUTRAL, text, msg);
	}

	/**
	 * @deprecated Use {@link #BUTTON_POSITIVE}
	 */
	@Deprecated
	public void setButton(CharSequence text, final OnClickListener listener) {
	    setButton(BUTTON_POSITIVE, text, listener);
	}

	/**
	 * @deprecated Use {@link #BUTTON_NEGATIVE}
	 */
	@Deprecated
	public void setButton2(CharSequence text, final OnClickListener listener) {
	    setButton(BUTTON_NEGATIVE, text, listener);
	}

	/**
	 * @deprecated Use {@link #BUTTON_NEUTRAL}
	 */
	@Deprecated
	public void setButton3(CharSequence text, final OnClickListener listener) {
	    setButton(BUTTON_NEUTRAL, text, listener);
	}


	@Override
	public void setIcon(int resId) {
	    mAlert.setIcon(resId);
	}

	@Override
	public void setIcon(Drawable icon) {
	    mAlert.setIcon(icon);
	}

	/**
	 * @param attrId the attributeId of the theme-specific drawable
	 *               to resolve the resourceId for.
	 *
	 */
	@Override
	public void setIconAttribute(int attrId) {
	    // Resolved against mContext's theme, not the dialog's themed context.
	    TypedValue out = new TypedValue();
	    mContext.getTheme().resolveAttribute(attrId, out, true);
	    // An unresolved attribute leaves resourceId at 0, and 0 is what gets passed on.
	    mAlert.setIcon(out.resourceId);
	}

	@Override
	public void setInverseBackgroundForced(boolean forceInverseBackground) {
	    mAlert.setInverseBackgroundForced(forceInverseBackground);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
	    // Must follow super.onCreate: this controller's content is installed last, so it is the
	    // layout shown.
	    mAlert.installContent();
	}

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The controller sees keys first; only keys it leaves unhandled reach the default dialog
        // handling.
        if (mAlert.onKeyDown(keyCode, event))
         return true;
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        if (mAlert.onKeyUp(keyCode, event))
            return true;
         return super.onKeyUp(keyCode, event);
    }

	@Override
	public void setCanceledOnTouchOutside(boolean cancel){
		// Both are set: super decides whether a touch outside cancels, and the controller keeps
		// its own copy in step.
		super.setCanceledOnTouchOutside(cancel);
		mAlert.setCancelOnTouchOutside(cancel);
	}

	@Override
	public void onAttachedToWindow() {
		super.onAttachedToWindow();
		// The refresh listener is registered only in appliance mode; onDetachedFromWindow applies
		// the same check to remove it.
		if (EpdUtils.isApplianceMode()) {
			mAlert.addRefreshListener();
		}
	}

	@Override
	public void onDetachedFromWindow() {
		// Removed before super.onDetachedFromWindow, the reverse of the attach order.
		if (EpdUtils.isApplianceMode()) {
			mAlert.removeRefreshListener();
		}
		super.onDetachedFromWindow();
	}

	/**
	 * Builder class for {@link AlertDialog} objects.
	 * <p>
	 * In appliance mode the settings are kept here and applied to this package's
	 * {@link AlertDialog}; otherwise the platform builder is used.
	 */
	public static class Builder extends android.app.AlertDialog.Builder {
		/**
		 * Holds every setting in appliance mode. Each setter checks the mode on every call, so
		 * values set in one mode are not seen by create() in the other.
		 */
		private final AlertController.AlertParams P;

		/**
		 * Constructor using a context for this builder and the {@link AlertDialog} it creates.
		 */
		public Builder(Context context) {
			// The theme only reaches the platform builder; a dialog built in appliance mode always
			// takes R.style.AlertDialogTheme.
			super(context, THEME_DEVICE_DEFAULT_LIGHT);
			// P gets the context passed in; create() and the resource lookups below use it.
			P = new AlertController.AlertParams(context);
		}

		public Builder(Context context, int theme) {
			// As above, the theme affects only the platform builder path.
			super(context, theme);
			P = new AlertController.AlertParams(context);
		}

		/**
		 * Returns a {@link Context} with the appropriate theme for dialogs created by this Builder.
		 * Applications should use this Context for obtaining LayoutInflaters for inflating views
		 * that will be used in the resulting dialogs, as it will cause views to be inflated with
		 * the correct theme.
		 *
		 * @return A Context for built Dialogs.
		 */
		public Context getContext() {
			if (!EpdUtils.isApplianceMode()) {
				return super.getContext();
			}
			// Returns the context held in P rather than the platform builder's themed context.
			return P.mContext;
		}

		/**
		 * Set the title using the given resource id.
		 *
		 * @return This Builder object to allow for chaining of calls to set methods
		 */
		public Builder setTitle(int titleId) {
			if (!EpdUtils.isApplianceMode()) {
				super.setTitle(titleId);
			} else {
				// The resource text is looked up now, so P holds the text rather than the id.
				P.mTitle = P.mContext.getText(titleId);
			}
			// Returns this subclass even after the platform call, so chained calls keep reaching
			// these overrides.
			return this;
		}

		/**
		 * Set the title displayed in the {@link Dialog}.
		 *
		 * @return This Builder object to allow for chaining of calls to set methods
		 */
		public Builder setTitle(CharSequence title) {
			if (!EpdUtils.isApplianceMode()) {
				super.setTitle(title);
			} else {
				P.mTitle = title;
			}
			return this;
		}

		/**
		 * Set the title using a custom view for the dialog.
		 * <p>
		 * The methods {@link Builder#setTitle(int)} and {@link Builder#setIcon(int)}
		 * should be sufficient for most titles, but this is provided if the title
		 * needs more customization. Using this will replace the title and icon 
		 * set via the other methods.
		 * </p>
		 * <p>
		 * <strong>Note:</strong> To ensure consistent styling, the custom view should
		 * be inflated or constructed using the alert dialog's themed context.</p>
		 *
		 * @param customTitleView The custom view to use as the title.
		 * @return This Builder object to allow for chaining of calls to set methods
		 */
		public Builder setCustomTitle(View customTitleView) {
			if (!EpdUtils.isApplianceMode()) {
				super.setCustomTitle(customTitleView);
			} else {
				P.mCustomTitleView = customTitleView;
			}
			return this;
		}

		/**
		 * Set the message to display.
		 *
		 * @return This Builder object to allow for chaining of calls to set methods
		 */
		public Builder setMessage(int messageId) {
			if (!EpdUtils.isApplianceMode()) {
				super.setMessage(messageId);
			} else {
				// Like setTitle(int), the text is resolved from P's context at call time.
				P.mMessage = P.mContext.getText(messageId);
			}
			return this;
		}

		/**
		 * Set the message to display.
		 *
		 * @return This Builder object to allow for chaining of calls to set methods
		 */
		public Builder setMessage(CharSequence message) {
			if (!EpdUtils.isApplianceMode()) {
				super.setMessage(message);
			} else {
				P.mMessage = message;
			}
			return this;
		}

		/**
		 * Set the resource id of the {@link Drawable} to be used in the title.
		 * 
		 * @return This Builder object to allow for chaining of calls to set methods
		 */
		public Builder setIcon(int iconId) {
			if (!EpdUtils.isApplianceMode()) {
				super.setIcon(iconId);
			} else {
				// setIcon(int) and setIconAttribute both write mIconId, so the later call wins.
				P.mIconId = iconId;
			}
			return this;
		}

		/**
		 * Set the {@link Drawable} to be used in the title.
		 *
		 * @return This Builder object to allow for chaining of calls to set methods
		 */
		public Builder setIcon(Drawable icon) {
			if (!EpdUtils.isApplianceMode()) {
				super.setIcon(icon);
			} else {
				P.mIcon = icon;
			}
			return this;
		}

		/**
		 * @param attrId the attributeId of the theme-specific drawable
		 * to resolve the resourceId for.
		 *
		 * @return This Builder object to allow for chaining of calls to set methods
		 */
		public Builder setIconAttribute(int attrId) {
			if (!EpdUtils.isApplianceMode()) {
				super.setIconAttribute(attrId);
			} else {
				TypedValue out = new TypedValue();
				P.mContext.getTheme().resolveAttribute(attrId, out, true);
				// Resolved against P's context theme; an unresolved attribute leaves resourceId at
				// 0, which is stored.
				P.mIconId = out.resourceId;
			}
			return this;
		}

		/**
		 * Set a listener to be invoked when the positive button of the dialog is pressed.
		 *
		 * @param textId The resource id of the text to display in the positive button
		 * @param listener The {@link DialogInterface.OnClickListener} to use.
		 *
		 * @return This Builder object to allow for chaining of calls to set methods
		 */
		public Builder setPositiveButton(int textId, final OnClickListener listener) {
			if (!EpdUtils.isApplianceMode()) {
				super.setPositiveButton(textId, listener);
			} else {
				// Each button is held as text plus listener; a later call for the same button
				// replaces both.
				P.mPositiveButtonText = P.mContext.getText(textId);
				P.mPositiveButtonListener = listener;
			}
			return this;
		}

		/**
		 * Set a listener to be invoked when the positive button of the dialog is pressed.
		 *
		 * @param text The text to display in the positive button
		 * @param listener The {@link DialogInterface.OnClickListener} to use.
		 *
		 * @return This Builder object to allow for chaining of calls to set methods
		 */
		public Builder setPositiveButton(CharSequence text, final OnClickListener listener) {
			if (!EpdUtils.isApplianceMode()) {
				super.setPositiveButton(text, listener);
			} else {
				P.mPositiveButtonText = text;
				P.mPositiveButtonListener = listener;
			}
			return this;
		}

		/**
		 * Set a listener to be invoked when the negative button of the dialog is pressed.
		 *
		 * @param textId The resource id of the text to display in the negative button
		 * @param listener The {@link DialogInterface.OnClickListener} to use.
		 *
		 * @return This Builder object to allow for chaining of calls to set methods
		 */
		public Builder setNegativeButton(int textId, final OnClickListener listener) {
			if (!EpdUtils.isApplianceMode()) {
				super.setNegativeButton(textId, listener);
			} else {
				P.mNegativeButtonText = P.mContext.getText(textId);
				P.mNegativeButtonListener = listener;
			}
			return this;
		}

		/**
		 * Set a listener to be invoked when the negative button of the dialog is pressed.
		 *
		 * @param text The text to display in the negative button
		 * @param listener The {@link DialogInterface.OnClickListener} to use.
		 *
		 * @return This Builder object to allow for chaining of calls to set methods
		 */
		public Builder setNegativeButton(CharSequence text, final OnClickListener listener) {
			if (!EpdUtils.isApplianceMode()) {
				super.setNegativeButton(text, listener);
			} else {
				P.mNegativeButtonText = text;
				P.mNegativeButtonListener = listener;
			}
			return this;
		}

		/**
		 * Set a listener to be invoked when the neutral button of the dialog is pressed.
		 *
		 * @param textId The resource id of the text to display in the neutral button
		 * @param listener The {@link DialogInterface.OnClickListener} to use.
		 *
		 * @return This Builder object to allow for chaining of calls to set methods
		 */
		public Builder setNeutralButton(int textId, final OnClickListener listener) {
			if (!EpdUtils.isApplianceMode()) {
				super.setNeutralButton(textId, listener);
			} else {
				P.mNeutralButtonText = P.mContext.getText(textId);
				P.mNeutralButtonListener = listener;
			}
			return this;
		}

		/**
		 * Set a listener to be invoked when the neutral button of the dialog is pressed.
		 *
		 * @param text The text to display in the neutral button
		 * @param listener The {@link DialogInterface.OnClickListener} to use.
		 *
		 * @return This Builder object to allow for chaining of calls to set methods
		 */
		public Builder setNeutralButton(CharSequence text, final OnClickListener listener) {
			if (!EpdUtils.isApplianceMode()) {
				super.setNeutralButton(text, listener);
			} else {
				P.mNeutralButtonText = text;
				P.mNeutralButtonListener = listener;
			}
			return this;
		}

		/**
		 * Sets whether the dialog is cancelable or not.
		 *
		 * @return This Builder object to allow for chaining of calls to set methods
		 */
		public Builder setCancelable(boolean cancelable) {
			if (!EpdUtils.isApplianceMode()) {
				super.setCancelable(cancelable);
			} else {
				// Read again in create(), which also turns on cancel-on-touch-outside when this is
				// true.
				P.mCancelable = cancelable;
			}
			return this;
		}

		/**
		 * Sets the callback that will be called if the dialog is canceled.
		 *
		 * @return This Builder object to allow for chaining of calls to set methods
		 */
		public Builder setOnCancelListener(OnCancelListener onCancelListener) {
			if (!EpdUtils.isApplianceMode()) {
				super.setOnCancelListener(onCancelListener);
			} else {
				// Stored only; create() hands it to the dialog even when it is null.
				P.mOnCancelListener = onCancelListener;
			}
			return this;
		}

		/**
		 * Sets the callback that will be called when the dialog is dismissed for any reason.
		 * 
		 * @return This Builder object to allow for chaining of calls to set methods
		 */
		public Builder setOnDismissListener(OnDismissListener onDismissListener) {
			if (!EpdUtils.isApplianceMode()) {
				super.setOnDismissListener(onDismissListener);
			} else {
				P.mOnDismissListener = onDismissListener;
			}
			return this;
		}

		/**
		 * Sets the callback that will be called if a key is dispatched to the
		 * dialog.
		 *
		 * @return This Builder object to allow for chaining of calls to set methods
		 */
		public Builder setOnKeyListener(OnKeyListener onKeyListener) {
			if (!EpdUtils.isApplianceMode()) {
				super.setOnKeyListener(onKeyListener);
			} else {
				// Stored only; create() sets it on the dialog only when it is not null.
				P.mOnKeyListener = onKeyListener;
			}
			return this;
		}

		/**
		 * Set a list of items to be displayed in the dialog as the content.
		 * You will be notified of the selected item via the supplied listener. This
		 * should be an array type e.g. <code>R.array.foo</code>.
		 *
		 * @param itemsId the resource id of an array i.e. R.array.foo
		 * @param listener notified when an item on the list is clicked.
		 *
		 * @return This Builder object to allow for chaining of calls to set methods
		 */
		public Builder setItems(int itemsId, final OnClickListener listener) {
			if (!EpdUtils.isApplianceMode()) {
				super.setItems(itemsId, listener);
			} else {
				P.mItems = P.mContext.getResources().getTextArray(itemsId);
				// mOnClickListener is shared by setItems, setAdapter, setCursor and the
				// single-choice setters; the last call's listener is kept.
				P.mOnClickListener = listener;
			}
			return this;
		}

		/**
		 * Set a list of items to be displayed in the dialog as the content,
		 * you will be notified of the selected item via the supplied listener.
		 *
		 * @param items an array of strings to be displayed as choices
		 * @param listener  notified when an item on the list is clicked.
		 *
		 * @return This Builder object to allow for chaining of calls to set methods
		 */
		public Builder setItems(CharSequence[] items, final OnClickListener listener) {
			if (!EpdUtils.isApplianceMode()) {
				super.setItems(items, listener);
			} else {
				P.mItems = items;
				P.mOnClickListener = listener;
			}
			return this;
		}

		/**
		 * Set a list of items, which are supplied by the given {@link ListAdapter}, to be
		 * displayed in the dialog as the content, you will be notified of the
		 * selected item via the supplied listener.
		 *
		 * @param adapter the {@link ListAdapter} to supply the list of items
		 * @param listener  notified when an item on the list is clicked.
		 *
		 * @return This Builder object to allow for chaining of calls to set methods
		 */
		public Builder setAdapter(final ListAdapter adapter, final OnClickListener listener) {
			if (!EpdUtils.isApplianceMode()) {
				super.setAdapter(adapter, listener);
			} else {
				P.mAdapter = adapter;
				P.mOnClickListener = listener;
			}
			return this;
		}

		/**
		 * Set a list of items, which are supplied by the given {@link Cursor}, to be
		 * displayed in the dialog as the content, you will be notified of the
		 * selected item via the supplied listener.
		 *
		 * @param cursor the {@link Cursor} to supply the list of items
		 * @param listener The listener that will be called when an item is clicked.
		 * @param labelColumn The column name on the cursor containing the string to display
		 *          in the label.
		 *
		 * @return This Builder object to allow for chaining of calls to set methods
		 */
		public Builder setCursor(final Cursor cursor, final OnClickListener listener,
				String labelColumn) {
			if (!EpdUtils.isApplianceMode()) {
				super.setCursor(cursor, listener, labelColumn);
			} else {
				// Setting a cursor does not clear mItems or mAdapter from earlier calls; all are
				// kept in P.
				P.mCursor = cursor;
				P.mLabelColumn = labelColumn;
				P.mOnClickListener = listener;
			}
			return this;
		}

		/**
		 * Set a list of multi-choice items, loaded from an array resource, to be displayed
		 * in the dialog as the content.
		 *
		 * @param itemsId the resource id of an array i.e. R.array.foo
		 * @param checkedItems specifies which items are checked.
		 * @param listener notified when an item on the list is clicked.
		 *
		 * @return This Builder object to allow for chaining of calls to set methods
		 */
		public Builder setMultiChoiceItems(int itemsId, boolean[] checkedItems,
				final OnMultiChoiceClickListener listener) {
			if (!EpdUtils.isApplianceMode()) {
				super.setMultiChoiceItems(itemsId, checkedItems, listener);
			} else {
				P.mItems = P.mContext.getResources().getTextArray(itemsId);
				P.mOnCheckboxClickListener = listener;
				// The array is kept by reference, not copied, so the caller's array and P share
				// state.
				P.mCheckedItems = checkedItems;
				// No setter in this builder clears mIsMultiChoice or mIsSingleChoice once set.
				P.mIsMultiChoice = true;
			}
			return this;
		}

		/**
		 * Set a list of multi-choice items to be displayed in the dialog as the content.
		 *
		 * @param items the text of the items to be displayed in the list.
		 * @param checkedItems specifies which items are checked.
		 * @param listener notified when an item on the list is clicked.
		 *
		 * @return This Builder object to allow for chaining of calls to set methods
		 */
		public Builder setMultiChoiceItems(CharSequence[] items, boolean[] checkedItems,
				final OnMultiChoiceClickListener listener) {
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

		/**
		 * Set a list of multi-choice items, supplied by a cursor, to be displayed in the
		 * dialog as the content.
		 *
		 * @param cursor the cursor used to provide the items.
		 * @param isCheckedColumn specifies the column name on the cursor to use to determine
		 *        whether a checkbox is checked or not.
		 * @param labelColumn The column name on the cursor containing the string to display in the
		 *        label.
		 * @param listener notified when an item on the list is clicked.
		 *
		 * @return This Builder object to allow for chaining of calls to set methods
		 */
		public Builder setMultiChoiceItems(Cursor cursor, String isCheckedColumn, String labelColumn,
				final OnMultiChoiceClickListener listener) {
			if (!EpdUtils.isApplianceMode()) {
				super.setMultiChoiceItems(cursor, isCheckedColumn, labelColumn, listener);
			} else {
				P.mCursor = cursor;
				P.mOnCheckboxClickListener = listener;
				P.mIsCheckedColumn = isCheckedColumn;
				P.mLabelColumn = labelColumn;
				P.mIsMultiChoice = true;
			}
			return this;
		}

		/**
		 * Set a list of single-choice items, loaded from an array resource, to be displayed
		 * in the dialog as the content.
		 *
		 * @param itemsId the resource id of an array i.e. R.array.foo
		 * @param checkedItem specifies which item is checked.
		 * @param listener notified when an item on the list is clicked.
		 *
		 * @return This Builder object to allow for chaining of calls to set methods
		 */
		public Builder setSingleChoiceItems(int itemsId, int checkedItem, final OnClickListener listener) {
			if (!EpdUtils.isApplianceMode()) {
				super.setSingleChoiceItems(itemsId, checkedItem, listener);
			} else {
				P.mItems = P.mContext.getResources().getTextArray(itemsId);
				P.mOnClickListener = listener;
				// Stored as given; no range check against the item count is made here.
				P.mCheckedItem = checkedItem;
				P.mIsSingleChoice = true;
			}
			return this;
		}

		/**
		 * Set a list of single-choice items, supplied by a cursor, to be displayed in the
		 * dialog as the content.
		 *
		 * @param cursor the cursor to retrieve the items from.
		 * @param checkedItem specifies which item is checked.
		 * @param labelColumn The column name on the cursor containing the string to display in the
		 *        label.
		 * @param listener notified when an item on the list is clicked.
		 *
		 * @return This Builder object to allow for chaining of calls to set methods
		 */
		public Builder setSingleChoiceItems(Cursor cursor, int checkedItem, String labelColumn,
				final OnClickListener listener) {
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

		/**
		 * Set a list of single-choice items to be displayed in the dialog as the content.
		 *
		 * @param items the items to be displayed.
		 * @param checkedItem specifies which item is checked.
		 * @param listener notified when an item on the list is clicked.
		 *
		 * @return This Builder object to allow for chaining of calls to set methods
		 */
		public Builder setSingleChoiceItems(CharSequence[] items, int checkedItem,
				final OnClickListener listener) {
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

		/**
		 * Set a list of single-choice items, supplied by an adapter, to be displayed in the
		 * dialog as the content.
		 *
		 * @param adapter The {@link ListAdapter} to supply the list of items
		 * @param checkedItem specifies which item is checked.
		 * @param listener notified when an item on the list is clicked.
		 *
		 * @return This Builder object to allow for chaining of calls to set methods
		 */
		public Builder setSingleChoiceItems(ListAdapter adapter, int checkedItem, final OnClickListener listener) {
			if (!EpdUtils.isApplianceMode()) {
				super.setSingleChoiceItems(adapter, checkedItem, listener);
			} else {
				// An adapter and items may both be set in P; this setter does not clear mItems.
				P.mAdapter = adapter;
				P.mOnClickListener = listener;
				P.mCheckedItem = checkedItem;
				P.mIsSingleChoice = true;
			}
			return this;
		}

		/**
		 * Sets a listener to be invoked when an item in the list is selected.
		 *
		 * @param listener The listener to be invoked when an item in the list is selected.
		 * @return This Builder object to allow for chaining of calls to set methods
		 */
		public Builder setOnItemSelectedListener (final AdapterView.OnItemSelectedListener listener) {
			if (!EpdUtils.isApplianceMode()) {
				super.setOnItemSelectedListener(listener);
			} else {
				P.mOnItemSelectedListener = listener;
			}
			return this;
		}

		/**
		 * Set a custom view to be the contents of the Dialog.
		 *
		 * @param view The view to use as the contents of the Dialog.
		 *
		 * @return This Builder object to allow for chaining of calls to set methods
		 */
		public Builder setView(View view) {
			if (!EpdUtils.isApplianceMode()) {
				super.setView(view);
			} else {
				P.mView = view;
				// This builder has no spacing variant of setView, so the flag is always cleared.
				P.mViewSpacingSpecified = false;
			}
			return this;
		}

		/**
		 * Set whether the background should always be an inverse background.
		 *
		 * @param useInverseBackground Whether to always use an inverse background.
		 * @return this
		 */
		public Builder setInverseBackgroundForced(boolean useInverseBackground) {
			if (!EpdUtils.isApplianceMode()) {
				super.setInverseBackgroundForced(useInverseBackground);
			} else {
				P.mForceInverseBackground = useInverseBackground;
			}
			return this;
		}

		/**
		 * Creates an {@link AlertDialog} with the arguments supplied to this builder.
		 * <p>
		 * Calling this method does not display the dialog. If no additional
		 * processing is needed, {@link #show()} may be called instead to both
		 * create and display the dialog.
		 */
		public android.app.AlertDialog create() {
			// Outside appliance mode the platform builder creates a platform dialog, not this
			// package's AlertDialog.
			if (!EpdUtils.isApplianceMode()) {
				return super.create();
			}
			// Built on P's context; the dialog applies its own theme regardless of the builder's.
			final AlertDialog dialog = new AlertDialog(P.mContext, false);
			// Must come before show(): onCreate installs the controller's content from the
			// settings applied here.
			P.apply(dialog.mAlert);
			dialog.setCancelable(P.mCancelable);
			if (P.mCancelable) {
				// Only turned on for cancelable dialogs; otherwise the dialog's default stays.
				dialog.setCanceledOnTouchOutside(true);
			}
			// Cancel and dismiss listeners are set even when null, while the key listener is only
			// set when present.
			dialog.setOnCancelListener(P.mOnCancelListener);
			dialog.setOnDismissListener(P.mOnDismissListener);
			if (P.mOnKeyListener != null) {
				dialog.setOnKeyListener(P.mOnKeyListener);
			}
			return dialog;
		}

		/**
		 * Creates an {@link AlertDialog} with the arguments supplied to this builder and
		 * {@link Dialog#show()}'s the dialog.
		 */
		public android.app.AlertDialog show() {
			// Works in either mode because create() picks the path.
			android.app.AlertDialog dialog = create();
			dialog.show();
			return dialog;
		}
	}
}
