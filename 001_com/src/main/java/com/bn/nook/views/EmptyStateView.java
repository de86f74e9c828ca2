package com.bn.nook.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lorvoro.app.lib.R;

/**
 * What a screen shows in place of an empty list: a message of the list's category, a description
 * and a button to act on it (try again, go to the shop).
 */
public class EmptyStateView extends LinearLayout {

    /** Why the list is empty; each gives the message and the button's word (0: no button). */
    public enum EmptyStateCategory {
        MESSAGES(R.string.profile_tab_messages, 0),
        GENERAL_ERROR(R.string.empty_state_general_error, R.string.try_again),
        NO_INTERNET(R.string.no_internet_error, R.string.try_again),
        EMPTY_SEARCH(R.string.empty_state_search, R.string.empty_state_browse_shop),
        EMPTY_WISHLIST(R.string.empty_state_wishlist, R.string.empty_state_browse_shop),
        EMPTY_SEARCH_WISHLIST_NOT_FOUND(R.string.empty_state_search_wishlist, R.string.empty_state_browse_shop),
        ALL_ITEMS(R.string.empty_state_all_items, R.string.empty_state_browse_shop),
        RECENT(R.string.empty_state_recent, R.string.empty_state_browse_shop),
        SHELVES(R.string.empty_state_shelves, 0),
        AUTHOR(R.string.empty_state_author, 0);

        final int message;
        final int button;

        EmptyStateCategory(int message, int button) {
            this.message = message;
            this.button = button;
        }
    }

    /** Told when the button is pressed. */
    public interface OnEmptyStateClickListener {
        void onEmptyStateClick();
    }

    private final TextView mMessage;
    private final TextView mDescription;
    private final Button mButton;
    private EmptyStateCategory mCategory;

    public EmptyStateView(Context context) {
        this(context, null);
    }

    public EmptyStateView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        setGravity(Gravity.CENTER);
        mMessage = new TextView(context);
        mMessage.setId(R.id.empty_state_message);
        mMessage.setGravity(Gravity.CENTER);
        addView(mMessage);
        mDescription = new TextView(context);
        mDescription.setId(R.id.empty_state_description);
        mDescription.setGravity(Gravity.CENTER);
        mDescription.setVisibility(GONE);
        addView(mDescription);
        mButton = new Button(context);
        mButton.setId(R.id.button_browse);
        addView(mButton, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        setCategory(EmptyStateCategory.GENERAL_ERROR);
    }

    public void setCategory(EmptyStateCategory category) {
        mCategory = category;
        mMessage.setText(category.message);
        if (category.button != 0) {
            mButton.setText(category.button);
        }
        mButton.setVisibility(category.button != 0 ? VISIBLE : GONE);
    }

    /**
     * A state of the screen's own: the title (null: the message alone), the message, and a button
     * with its word and action (a null word: no button). The icon is not drawn here.
     */
    public void setCustomized(int iconId, CharSequence title, CharSequence message, CharSequence buttonText,
                              OnClickListener listener) {
        mCategory = null;
        mMessage.setText(title != null ? title : message);
        setEmptyDescription(title != null ? message : null);
        mButton.setText(buttonText);
        mButton.setOnClickListener(listener);
        mButton.setVisibility(buttonText != null ? VISIBLE : GONE);
    }

    public EmptyStateCategory getCategory() {
        return mCategory;
    }

    /** A line under the message; null hides it. */
    public void setEmptyDescription(CharSequence description) {
        mDescription.setText(description);
        mDescription.setVisibility(description != null ? VISIBLE : GONE);
    }

    public void setOnEmptyStateClickListener(final OnEmptyStateClickListener listener) {
        mButton.setOnClickListener(v -> listener.onEmptyStateClick());
    }
}
