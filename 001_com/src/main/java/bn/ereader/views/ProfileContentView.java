/*
 * Builds and positions the profile panel's child views: an avatar-and-name column, a thin divider
 * and a column of three buttons. The views are stored in fields of the owning ProfileView so that
 * class can fill and wire them later. onMeasure sizes the two columns, forces the buttons to one
 * shared width and sizes the divider to span the content; onLayout then reads those measured sizes
 * to place the pieces. Both methods pick the arrangement the same way, from the display's width
 * and height: stacked top to bottom when the display is taller than wide, side by side otherwise.
 * On non-tablets the panel claims the whole display and content is lifted toward the top.
 */
package bn.ereader.views;

import android.content.Context;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lorvoro.app.lib.R;
import bn.ereader.app.EReaderApp;

public class ProfileContentView extends ViewGroup
{
    /**
     * Owner whose fields receive the child views created here, and whose margin, dividerMargin and
     * dividerWidth drive sizing and placement.
     */
    final ProfileView profileView;
    /**
     * Filled with a solid color and given its exact size in onMeasure, so it draws as a line
     * between the two columns.
     */
    private ImageView divider;

    public ProfileContentView(ProfileView pv, Context context)
    {
        super(context);
        profileView = pv;

        // Avatar and name are stacked in this vertical column, which is measured and laid out as
        // one unit.
        profileView.profile = new LinearLayout(context);
        profileView.profile.setOrientation(LinearLayout.VERTICAL);

        profileView.avatar = new ImageView(context);
        profileView.avatar.setScaleType(ImageView.ScaleType.FIT_CENTER);
        int avatarWidth = getResources().getDimensionPixelSize(R.dimen.profile_avatar_size);
        LinearLayout.LayoutParams avatarParams =
                new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT);
        // Makes the avatar square: both sides use the same dimension, overriding the WRAP_CONTENT
        // passed above.
        avatarParams.width = avatarWidth;
        avatarParams.height = avatarWidth;
        avatarParams.gravity = Gravity.CENTER_HORIZONTAL;
        profileView.avatar.setLayoutParams(avatarParams);
        profileView.profile.addView(profileView.avatar);

        profileView.name = new TextView(context);
        profileView.name.setTextColor(getResources().getColor(R.color.profile_name));
        profileView.name.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimensionPixelSize(
                R.dimen.profile_font_size));
        LinearLayout.LayoutParams nameParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        nameParams.gravity = Gravity.CENTER_HORIZONTAL;
        profileView.name.setLayoutParams(nameParams);
        profileView.profile.addView(profileView.name);
        addView(profileView.profile);

        divider = new ImageView(context);
        divider.setBackgroundColor(getResources().getColor(R.color.profile_divider));
        addView(divider);

        profileView.buttons = new LinearLayout(context);
        profileView.buttons.setOrientation(LinearLayout.VERTICAL);

        int fontSize = getResources().getDimensionPixelSize(R.dimen.profile_buttons_font_size);

        // The first two buttons get profileView.margin as bottom spacing; the last gets none, so
        // no gap trails the column.
        profileView.switchProfile = createButton(R.string.switch_profile, fontSize, profileView.margin);
        profileView.buttons.addView(profileView.switchProfile);

        profileView.manageContent = createButton(R.string.manage_content, fontSize, profileView.margin);
        profileView.buttons.addView(profileView.manageContent);

        profileView.editPasscode = createButton(R.string.edit_child_passcode, fontSize, 0);
        profileView.buttons.addView(profileView.editPasscode);

        addView(profileView.buttons);

    }

    /**
     * Builds one styled button with horizontal padding of profileView.margin, a single line of
     * text and a fixed height from resources. bottomMargin sets the gap below it inside the
     * buttons column, and its width is later overridden by onMeasure.
     */
    private Button createButton(int stringId, int fontSize, int bottomMargin)
    {
        Button button = new Button(EReaderApp.appContext);
        button.setBackgroundResource(R.drawable.dialog_button);
        button.setPadding(profileView.margin, 0, profileView.margin, 0);
        button.setSingleLine(true);
        button.setText(getResources().getString(stringId));
        button.setTextColor(getResources().getColor(R.color.white));
        button.setTypeface(EReaderApp.defaultTypeface);
        button.setTextSize(TypedValue.COMPLEX_UNIT_PX, fontSize);
        LinearLayout.LayoutParams buttonParams =
                new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT);
        buttonParams.height = getResources().getDimensionPixelSize(R.dimen.profile_buttons_height);
        buttonParams.gravity = Gravity.CENTER_HORIZONTAL;
        buttonParams.setMargins(0, 0, 0, bottomMargin);
        button.setLayoutParams(buttonParams);
        return button;
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b)
    {
        int width = r - l;
        int height = b - t;
        // Orientation comes from the display metrics, not this view's bounds, and matches the test
        // in onMeasure, so the divider's size and position agree.
        boolean isVertical = false;
        DisplayMetrics metrics = getResources().getDisplayMetrics();
        if (metrics.widthPixels < metrics.heightPixels)
            isVertical = true;

        int profileWidth = profileView.profile.getMeasuredWidth();
        int profileHeight = profileView.profile.getMeasuredHeight();
        int buttonsWidth = profileView.buttons.getMeasuredWidth();
        int buttonsHeight = profileView.buttons.getMeasuredHeight();

        int profileLeft;
        // When stacked, only the profile column is centered; side by side, the whole row is
        // centered. For example, width 800, profile 200, buttons 300 and dividerMargin 20 give
        // (800 - 200 - 300 - 40) / 2 = 130.
        if (isVertical)
            profileLeft = (width - profileWidth) / 2;
        else
            profileLeft = (width - profileWidth - buttonsWidth - profileView.dividerMargin * 2) / 2;

        int contentHeight = Math.max(profileHeight, buttonsHeight);
        int profileTop;
        // Stacked, the block of profile, both divider margins and buttons is centered vertically.
        // Side by side, the profile is centered within the taller column's band, which amounts to
        // centering it in the height.
        if (isVertical)
            profileTop = (height - profileHeight - buttonsHeight - profileView.dividerMargin * 2) / 2;
        else
            profileTop = (height - contentHeight) / 2 + (contentHeight - profileHeight) / 2;

        // On phones the top offset shrinks to two thirds, which lifts the content toward the top;
        // for example, 205 becomes 136.
        if (!EReaderApp.isTablet)
            profileTop = (profileTop * 2) / 3;

        profileView.profile.layout(profileLeft, profileTop, profileLeft + profileWidth,
                profileTop + profileHeight);

        int dividerLeft;
        if (isVertical)
        {
            int contentWidth = Math.max(profileWidth, buttonsWidth);
            // Stacked, the divider is a horizontal line as wide as the wider column plus a
            // dividerMargin on each side, centered on the width.
            dividerLeft = (width - contentWidth - profileView.dividerMargin * 2) / 2;
        }
        else
        {
            // Side by side, the divider follows the profile column after one dividerMargin. With
            // the example above it sits at 130 + 200 + 20 = 350, and the buttons start at 370.
            dividerLeft = profileLeft + profileWidth + profileView.dividerMargin;
        }

        int dividerTop;
        if (isVertical)
            dividerTop = profileTop + profileHeight + profileView.dividerMargin;
        else
            dividerTop = (height - divider.getMeasuredHeight()) / 3;
        divider.layout(dividerLeft, dividerTop, dividerLeft + divider.getMeasuredWidth(), dividerTop
                + divider.getMeasuredHeight());

        int buttonsLeft;
        if (isVertical)
            buttonsLeft = (width - buttonsWidth) / 2;
        else
            buttonsLeft = dividerLeft + profileView.dividerMargin;

        // By default the buttons column is centered in the height. When stacked, this is replaced
        // by the spot one dividerMargin below the divider, which already carries the phone
        // adjustment from profileTop.
        int buttonsTop = (height - contentHeight) / 2 + (contentHeight - buttonsHeight) / 2;
        if (isVertical)
            buttonsTop = dividerTop + profileView.dividerMargin;
        else
            if (!EReaderApp.isTablet)
                buttonsTop = (buttonsTop * 2) / 3;
        profileView.buttons.layout(buttonsLeft, buttonsTop, buttonsLeft + buttonsWidth, buttonsTop
                + buttonsHeight);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
    {
        // A first pass with no constraints gives each button its natural width.
        profileView.profile.measure(MeasureSpec.UNSPECIFIED, MeasureSpec.UNSPECIFIED);
        profileView.buttons.measure(MeasureSpec.UNSPECIFIED, MeasureSpec.UNSPECIFIED);

        int buttonMinWidth = getResources().getDimensionPixelSize(R.dimen.profile_buttons_min_width);
        // The shared width is the largest of the resource minimum and the three natural button
        // widths, so all buttons line up and none clips its label.
        buttonMinWidth = Math.max(buttonMinWidth, profileView.switchProfile.getMeasuredWidth());
        buttonMinWidth = Math.max(buttonMinWidth, profileView.manageContent.getMeasuredWidth());
        buttonMinWidth = Math.max(buttonMinWidth, profileView.editPasscode.getMeasuredWidth());
        int buttonWidthSpec = MeasureSpec.makeMeasureSpec(buttonMinWidth, MeasureSpec.EXACTLY);
        // Remeasures the column at that exact width; each button is then measured at the same
        // width and the fixed resource height.
        profileView.buttons.measure(buttonWidthSpec, MeasureSpec.UNSPECIFIED);

        int buttonHeight = getResources().getDimensionPixelSize(R.dimen.profile_buttons_height);
        int buttonHeightSpec = MeasureSpec.makeMeasureSpec(buttonHeight, MeasureSpec.EXACTLY);

        profileView.switchProfile.measure(buttonWidthSpec, buttonHeightSpec);
        profileView.manageContent.measure(buttonWidthSpec, buttonHeightSpec);
        profileView.editPasscode.measure(buttonWidthSpec, buttonHeightSpec);

        int profileWidth = profileView.profile.getMeasuredWidth();
        int profileHeight = profileView.profile.getMeasuredHeight();
        int buttonsWidth = profileView.buttons.getMeasuredWidth();
        int buttonsHeight = profileView.buttons.getMeasuredHeight();

        DisplayMetrics metrics = getResources().getDisplayMetrics();
        boolean isVertical = false;
        if (metrics.widthPixels < metrics.heightPixels)
            isVertical = true;

        int dividerWidth;
        // Stacked, the divider is a horizontal line whose thickness is dividerWidth. Side by side
        // it turns vertical: dividerWidth wide and as tall as the taller column plus two margins.
        if (isVertical)
            dividerWidth = Math.max(profileWidth, buttonsWidth) + profileView.dividerMargin * 2;
        else
            dividerWidth = profileView.dividerWidth;
        int dividerHeight;
        if (isVertical)
            dividerHeight = profileView.dividerWidth;
        else
            dividerHeight = Math.max(profileHeight, buttonsHeight) + profileView.dividerMargin * 2;

        int dividerWidthSpec = MeasureSpec.makeMeasureSpec(dividerWidth, MeasureSpec.EXACTLY);
        int dividerHeightSpec = MeasureSpec.makeMeasureSpec(dividerHeight, MeasureSpec.EXACTLY);
        divider.measure(dividerWidthSpec, dividerHeightSpec);

        // The desired size is both columns plus an outer margin and a dividerMargin on each side.
        // Columns add up along the stacking direction and take the larger value across it.
        int width = profileView.margin * 2 + profileView.dividerMargin * 2;
        int height = profileView.margin * 2 + profileView.dividerMargin * 2;
        if (isVertical)
        {
            width += Math.max(profileWidth, buttonsWidth);
            height += profileHeight + buttonsHeight;
        }
        else
        {
            width += profileWidth + buttonsWidth;
            height += Math.max(profileHeight, buttonsHeight);
        }
        // Phones ignore the computed size and take the full display dimensions.
        if (!EReaderApp.isTablet)
        {
            width = metrics.widthPixels;
            height = metrics.heightPixels;
        }
        setMeasuredDimension(width, height);
    }
}
