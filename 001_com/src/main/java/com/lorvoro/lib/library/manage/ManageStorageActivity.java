/*
 * Runs the manage screen in storage mode. The pager always receives a storage-action intent, and
 * an action extra may preselect a tab.
 */
package com.lorvoro.lib.library.manage;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import androidx.annotation.Nullable;

import com.bn.nook.widget.NookTabLayout;

/**
 * Activity contains tabbed fragments for the Storage Management interface.
 * 
 */
public class ManageStorageActivity extends ManageContentActivity {
    
    @Override
    protected Intent getLaunchIntent() {
        // Any other launch action is replaced, for the pager only, by a new storage intent.
        if (!"com.lorvoro.library.MANAGE_STORAGE".equals(getIntent().getAction())) {
            return new Intent("com.lorvoro.library.MANAGE_STORAGE");
        } else {
            return super.getLaunchIntent();
        }
    }

    @Override
    protected void setupTabs(NookTabLayout tabLayout) {
        String action = getIntent().getStringExtra("action");
        if (!TextUtils.isEmpty(action)) {
            int index = 0;
            if ("com.lorvoro.library.MOVE_TO_SD".equals(action)) {
                // Storage -> SD
                index = 1;
            } else if ("com.lorvoro.library.MOVE_FROM_SD".equals(action)) {
                // SD -> Storage
                index = 2;
            }
            // Unknown actions leave the index at 0, and an index past the tab count is ignored, so
            // the default tab stays selected.
            if ((index > 0) && (index < tabLayout.getTabCount())) {
                tabLayout.getTabAt(index).select();
            }
        }
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // viewModel exists only after super.onCreate, so it is registered as a lifecycle observer
        // here.
        getLifecycle().addObserver(viewModel);
    }
}
