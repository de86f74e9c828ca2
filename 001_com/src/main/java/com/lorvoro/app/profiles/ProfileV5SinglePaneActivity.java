package com.lorvoro.app.profiles;

import android.os.Bundle;

import androidx.fragment.app.Fragment;

import com.bn.nook.model.profile.Profile;
import com.lorvoro.app.lib.R;
import com.lorvoro.styleutils.NookStyle;

/**
 * One item of the profile menu on its own screen, where the profile screen has no room for a
 * second pane: "fragment_type" is the menu item (ProfileV5MainFragment's modes), "profile_info"
 * the profile whose avatar is chosen.
 */
public class ProfileV5SinglePaneActivity extends ProfileV5CreateBaseActivity {
    private static final int MODE_MANAGE_PROFILE = 1;
    private static final int MODE_AVATAR_SELECTION = 8;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        NookStyle.apply(this);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.profile_v5_single_pane_activity);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
        if (savedInstanceState == null) {
            Profile.ProfileInfo info = getIntent().getParcelableExtra("profile_info");
            int type = getIntent().getIntExtra("fragment_type", info != null ? MODE_AVATAR_SELECTION : MODE_MANAGE_PROFILE);
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.fragment_container, ProfileV5MainFragment.getFragmentFromTypeId(type, info))
                    .commit();
        }
    }

    /** Shows the current screen again, with what changed since it was built. */
    public void refreshCurrentPage() {
        Fragment current = getSupportFragmentManager().findFragmentById(R.id.fragment_container);
        if (current != null) {
            getSupportFragmentManager().beginTransaction().detach(current).attach(current).commitAllowingStateLoss();
        }
    }

    @Override
    public boolean onSupportNavigateUp() {
        onBackPressed();
        return true;
    }
}
