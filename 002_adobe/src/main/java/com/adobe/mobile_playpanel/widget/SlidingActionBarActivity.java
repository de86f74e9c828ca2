package com.adobe.mobile_playpanel.widget;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;

import com.adobe.mobile_playpanel.BaseActionBarActivity;

/**
 * An action bar activity whose content lies on a SlidingMenu, with the menu's view behind it.
 * Only the content slides; the action bar stays in place, so setSlidingActionBarEnabled records
 * the choice and only false, the app's choice, is honoured.
 */
public class SlidingActionBarActivity extends BaseActionBarActivity implements SlidingActivityBase {
    private SlidingMenu mSlidingMenu;
    private boolean mSlidingActionBarEnabled;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mSlidingMenu = new SlidingMenu(this);
    }

    @Override
    public void setContentView(int layoutResID) {
        setContentView(getLayoutInflater().inflate(layoutResID, null));
    }

    @Override
    public void setContentView(View view) {
        mSlidingMenu.setContent(view);
        if (mSlidingMenu.getParent() == null) {
            super.setContentView(mSlidingMenu);
        }
    }

    @Override
    public void setContentView(View view, ViewGroup.LayoutParams params) {
        view.setLayoutParams(params);
        setContentView(view);
    }

    @Override
    public void setBehindContentView(View view, ViewGroup.LayoutParams layoutParams) {
        view.setLayoutParams(layoutParams);
        mSlidingMenu.setMenu(view);
    }

    @Override
    public void setBehindContentView(View v) {
        mSlidingMenu.setMenu(v);
    }

    @Override
    public void setBehindContentView(int id) {
        mSlidingMenu.setMenu(getLayoutInflater().inflate(id, null));
    }

    @Override
    public SlidingMenu getSlidingMenu() {
        return mSlidingMenu;
    }

    @Override
    public void toggle() {
        mSlidingMenu.toggle();
    }

    @Override
    public void showContent() {
        mSlidingMenu.showContent();
    }

    @Override
    public void showMenu() {
        mSlidingMenu.showMenu();
    }

    /** There is only the menu on the left, so the secondary menu is that one. */
    @Override
    public void showSecondaryMenu() {
        mSlidingMenu.showMenu();
    }

    @Override
    public void setSlidingActionBarEnabled(boolean enabled) {
        mSlidingActionBarEnabled = enabled;
    }
}
