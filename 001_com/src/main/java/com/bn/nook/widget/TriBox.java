package com.bn.nook.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.CheckBox;

/**
 * A check box for "select all" with a third, middle state for when only some items are
 * selected. A click moves a middle box to checked.
 */
public class TriBox extends CheckBox {

    public enum State {
        UNCHECKED,
        MIDDLE,
        CHECKED
    }

    /**
     * The states that product tiles and the manage screens hand a box; ENABLED and DISABLED tell
     * a select-all box whether there is anything to select.
     */
    public enum CheckState {
        UNCHECKED,
        MIDDLE,
        CHECKED,
        ENABLED,
        DISABLED
    }

    private State mState = State.UNCHECKED;

    public TriBox(Context context) {
        super(context);
    }

    public TriBox(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setState(State state) {
        mState = state;
        super.setChecked(state == State.CHECKED);
        setAlpha(state == State.MIDDLE ? 0.5f : 1f);
        refreshDrawableState();
    }

    public void setState(CheckState state) {
        setState(state == CheckState.CHECKED ? State.CHECKED
                : state == CheckState.MIDDLE ? State.MIDDLE : State.UNCHECKED);
    }

    public State getState() {
        return mState;
    }

    @Override
    public void setChecked(boolean checked) {
        setState(checked ? State.CHECKED : State.UNCHECKED);
    }

    @Override
    public void toggle() {
        setChecked(mState != State.CHECKED);
    }

    /** The box of a list with some of its items selected: none, some or all (an empty list is none). */
    public static State getStateByCount(int selected, int total) {
        return selected <= 0 ? State.UNCHECKED : selected >= total ? State.CHECKED : State.MIDDLE;
    }
}
