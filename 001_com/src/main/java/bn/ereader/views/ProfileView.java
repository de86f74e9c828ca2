/*
 * Hosts the profile panel: it reads spacing dimensions and creates the ProfileContentView, which
 * builds the child views into this class's fields. set() then fills those views for one profile
 * id.
 */
package bn.ereader.views;

import android.content.Context;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lorvoro.app.lib.R;
import bn.ereader.profile.ProfileListViewFactory;
import bn.ereader.profile.model.ProfileInfo;
import bn.ereader.profile.adapters.ProfileAdapter;

public class ProfileView extends FrameLayout
{
    /**
     * Package-private views created and assigned by ProfileContentView's constructor; they are
     * null until that constructor runs.
     */
    ImageView avatar;
    TextView name;
    public Button switchProfile;
    public Button manageContent;
    public Button editPasscode;

    LinearLayout profile;
    LinearLayout buttons;
    int margin;
    int dividerMargin;
    int dividerWidth;

    private static final int MAX_NAME_LENGTH = 18;

    public ProfileView(Context context)
    {
        super(context);
        setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        // These spacing values must be read before ProfileContentView is constructed, because its
        // constructor passes margin to each button.
        margin = getResources().getDimensionPixelSize(R.dimen.settings_content_padding);
        dividerMargin = getResources().getDimensionPixelSize(R.dimen.profile_view_divider_margin);
        dividerWidth = getResources().getDimensionPixelSize(R.dimen.profile_divider_width);
        addView(new ProfileContentView(this, context));
    }

    /**
     * Requires the constructor to have finished, since it writes to the avatar, name and button
     * fields.
     */
    public void set(long profileId)
    {
        ProfileInfo profileInfo = ProfileAdapter.getProfile(profileId);
        int colorIndex = ProfileAdapter.getColorIndex(profileId);
        avatar.setImageResource(ProfileListViewFactory.getAvatarResource(profileInfo.avatar, colorIndex));
        String cutName = profileInfo.name;
        // Long names are cut to fit the limit including the ellipsis: a 20-character name keeps
        // its first 15 characters plus "...", 18 in all.
        if (profileInfo.name.length() > MAX_NAME_LENGTH)
            cutName = cutName.substring(0, MAX_NAME_LENGTH - 3) + "...";
        name.setText(String.format(getResources().getString(R.string.profile_possessive_normal), cutName));
        boolean isGuest = ProfileAdapter.isGuest(profileId);
        // Guests get neither the manage-content nor the edit-passcode button; the passcode button
        // is also hidden when the profile count is zero.
        manageContent.setVisibility(isGuest ? GONE : VISIBLE);
        editPasscode
   .setVisibility((isGuest || ProfileAdapter.getProfileCount() == 0) ? GONE : VISIBLE);
    }
}
