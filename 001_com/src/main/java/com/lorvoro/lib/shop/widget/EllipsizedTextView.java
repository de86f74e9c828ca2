/*
 * Caps a text view at a set number of lines, ending in an ellipsis, unless it is expanded, and
 * after each layout works out whether the text is cut. Both listener lists hear only changes in
 * that result, plus the first result after setFullText, which forgets the previous one.
 * setEllipsizedLineCount and setExpanded both go through applyMaxLines, so either may be called
 * first.
 */
package com.lorvoro.lib.shop.widget;

import android.content.Context;
import android.text.Layout;
import android.text.TextUtils;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;

import java.util.ArrayList;
import java.util.List;

/**
 * A text view of the product details page (synopsis, reviews) that shows at most
 * {@link #setEllipsizedLineCount} lines with an ellipsis until it is expanded, and tells its
 * listeners after each layout whether the text is cut.
 */
public class EllipsizedTextView extends AppCompatTextView {

    public interface EllipsizeListener {
        void onEllipsizeChanged(boolean ellipsized);
    }

    public interface OnEllipsizedChangeListener {
        void onEllipsizedChange(boolean ellipsized);
    }

    private final List<EllipsizeListener> ellipsizeListeners = new ArrayList<>();
    private final List<OnEllipsizedChangeListener> changeListeners = new ArrayList<>();
    /**
     * MAX_VALUE means no cap until a count is set.
     */
    private int ellipsizedLineCount = Integer.MAX_VALUE;
    private boolean expanded;
    /**
     * Null means there is no result yet, so the next layout reports whatever it finds.
     */
    private Boolean ellipsized;

    public EllipsizedTextView(Context context) {
        this(context, null);
    }

    public EllipsizedTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setEllipsize(TextUtils.TruncateAt.END);
    }

    public void addEllipsizeListener(EllipsizeListener listener) {
        ellipsizeListeners.add(listener);
    }

    public void addOnEllipsizedChangeListener(OnEllipsizedChangeListener listener) {
        changeListeners.add(listener);
    }

    /**
     * Replaces every change listener with this one; the EllipsizeListener list is kept.
     */
    public void setEllipsizeChangedListener(OnEllipsizedChangeListener listener) {
        changeListeners.clear();
        addOnEllipsizedChangeListener(listener);
    }

    public int getEllipsizedLineCount() {
        return ellipsizedLineCount;
    }

    public void setEllipsizedLineCount(int lines) {
        ellipsizedLineCount = lines;
        applyMaxLines();
    }

    public boolean isExpanded() {
        return expanded;
    }

    public void setExpanded(boolean expanded) {
        this.expanded = expanded;
        applyMaxLines();
    }

    public void setFullText(CharSequence text) {
        // Forgetting the last result makes listeners hear about the new text even if it is cut
        // just as the old text was.
        ellipsized = null;
        setText(text);
    }

    private void applyMaxLines() {
        setMaxLines(expanded ? Integer.MAX_VALUE : ellipsizedLineCount);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        // While expanded nothing is measured or reported, and the last result stays.
        if (expanded) {
            return;
        }
        Layout layout = getLayout();
        boolean cut = false;
        if (layout != null && layout.getLineCount() > 0) {
            int last = layout.getLineCount() - 1;
            cut = layout.getEllipsisCount(last) > 0 || layout.getLineEnd(last) < getText().length();
        }
        if (ellipsized == null || ellipsized != cut) {
            ellipsized = cut;
            // Iterating over copies lets a listener add listeners during the call without breaking
            // the loop.
            for (EllipsizeListener l : new ArrayList<>(ellipsizeListeners)) {
                l.onEllipsizeChanged(cut);
            }
            for (OnEllipsizedChangeListener l : new ArrayList<>(changeListeners)) {
                l.onEllipsizedChange(cut);
            }
        }
    }
}
