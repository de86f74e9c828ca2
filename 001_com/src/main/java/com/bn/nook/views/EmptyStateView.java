package com.bn.nook.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;

import androidx.appcompat.widget.AppCompatTextView;

import com.lorvoro.app.lib.R;

/**
 * What a screen shows in place of an empty list: a line that names what the list would hold, set
 * by the list's category.
 */
public class EmptyStateView extends AppCompatTextView {

    public enum EmptyStateCategory {
        MESSAGES(R.string.profile_tab_messages);

        final int mTitleRes;

        EmptyStateCategory(int titleRes) {
            mTitleRes = titleRes;
        }
    }

    public EmptyStateView(Context context) {
        super(context);
        setGravity(Gravity.CENTER);
    }

    public EmptyStateView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setGravity(Gravity.CENTER);
    }

    public void setCategory(EmptyStateCategory category) {
        setText(category.mTitleRes);
    }
}
