/*
 * Shows profiles from a cursor as a list of rows, then adds up to two extra "add profile" rows
 * when the cursor has one to five profiles, a current profile exists and adding is allowed. Extra
 * rows get negative item ids (-1 or -2), and the binding code uses the id's sign to choose between
 * a real profile and an add label. getView binds each row through the private four-argument
 * bindView. It also watches the row count so that, after a reload, rows from the selected position
 * onward fade in.
 */
package com.lorvoro.app.profiles;

import android.content.Context;
import android.content.res.ColorStateList;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.CursorAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bn.nook.app.NookApplication;
import com.bn.nook.model.profile.Profile;
import com.bn.nook.model.profile.SmartProfileCursor;
import com.lorvoro.app.lib.R;

public class ProfileSwitchAdapter extends CursorAdapter {
    private Context mContext;
    /**
     * Row count seen by the last getView call. It starts at 0, so the first fill of the list is
     * not treated as a reload.
     */
    private int mCurrentCount;
    /**
     * Set when the count changes after the first fill, and cleared once the last row has been
     * drawn with the fade-in.
     */
    private boolean mDeleteReloaded;
    private LayoutInflater mLayoutInflater;
    private ProfileAdapterInfo mProfileAdapterInfo;
    /**
     * -1 means nothing is selected. Since every position is at least -1, a reload then animates
     * all rows.
     */
    private int mSelectedItemPosition = -1;

    /**
     * The host supplies these answers. They are asked for while counting and binding rows, not
     * stored, so they may change between redraws.
     */
    public interface ProfileAdapterInfo {
        Profile getCurrentProfile();

        int getOverlayResources();

        boolean highlightSelected();

        boolean isPrimarySelectable();

        boolean isProfileAddable();
    }

    public ProfileSwitchAdapter(Context context, Cursor cursor, ProfileAdapterInfo profileAdapterInfo) {
        super(context, cursor, false);
        init(context);
        this.mProfileAdapterInfo = profileAdapterInfo;
    }

    public void init(Context context) {
        this.mContext = context;
        this.mLayoutInflater = LayoutInflater.from(context);
    }

    @Override
    public int getCount() {
        int count = super.getCount();
        // For 3 cursor rows, hasFeature(11) gives 5 rows, hasFeature(10) or hasFeature(9) alone
        // gives 4, and neither gives 3. An empty cursor, or one with 6 or more rows, gets no extra
        // rows.
        if (count > 0 && count < 6 && this.mProfileAdapterInfo.getCurrentProfile() != null && this.mProfileAdapterInfo.isProfileAddable()) {
            if (NookApplication.hasFeature(11)) {
                return count + 2;
            }
            if (NookApplication.hasFeature(10) || NookApplication.hasFeature(9)) {
                return count + 1;
            }
            return count;
        }
        return count;
    }

    // Positions past the cursor rows map to the "add profile" entries (-1 adult, -2 child).
    @Override
    public long getItemId(int position) {
        int count = super.getCount();
        if (position == count) {
            // The first extra row is the child entry (-2) when feature 9 is present, otherwise the
            // adult entry (-1).
            return NookApplication.hasFeature(9) ? -2L : -1L;
        } else if (position == count + 1) {
            return -2L;
        } else {
            return super.getItemId(position);
        }
    }

    public void setItemSelection(int position) {
        this.mSelectedItemPosition = position;
    }

    @Override
    public View getView(int position, View view, ViewGroup viewGroup) {
        // getCount() is recomputed here, so a change in cursor size or in the host's answers both
        // count as a reload.
        if (this.mCurrentCount != getCount()) {
            if (this.mCurrentCount != 0) {
                this.mDeleteReloaded = true;
            }
            this.mCurrentCount = getCount();
        }
        Cursor cursor = getCursor();
        // Positions past the cursor are the extra rows, so there is no cursor row to move to and
        // the move is skipped.
        if (cursor != null && position < cursor.getCount() && !cursor.moveToPosition(position)) {
            throw new IllegalStateException("couldn't move cursor to position " + position);
        }
        if (view == null) {
            view = newView(this.mContext, cursor, viewGroup);
        }
        bindView(view, this.mContext, cursor, position);
        // Rows before the selected position stay still. The flag clears only when the last row is
        // drawn, so scrolling that skips the last row keeps animating.
        if (this.mDeleteReloaded && position >= this.mSelectedItemPosition) {
            Animation animation = AnimationUtils.loadAnimation(this.mContext, R.anim.fadein_change);
            view.setAlpha(1.0f);
            view.startAnimation(animation);
            if (position == this.mCurrentCount - 1) {
                this.mDeleteReloaded = false;
            }
        }
        return view;
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup viewGroup) {
        return this.mLayoutInflater.inflate(R.layout.profile_grid_item_no_avatar, viewGroup, false);
    }

    private void bindView(View view, Context context, Cursor cursor, int position) {
        bindViewWithoutAvatar(view, context, cursor, position);
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        // Binding needs the row position to tell cursor rows from extra rows, so this
        // position-less form is refused.
        throw new UnsupportedOperationException();
    }

    private void bindViewWithoutAvatar(View view, Context context, Cursor cursor, int position) {
        Profile profile;
        String name;
        boolean isCurrent;
        boolean selectable;
        boolean isCursorItemId = isCursorItemId(getItemId(position));
        if (isCursorItemId) {
            // The cursor must be a SmartProfileCursor, and the Profile is read at this row's
            // position.
            profile = new Profile((SmartProfileCursor) cursor, position);
            Profile currentProfile = this.mProfileAdapterInfo.getCurrentProfile();
            name = profile.getFirstName().toUpperCase();
            isCurrent = currentProfile != null && profile.getProfileId() == currentProfile.getProfileId();
            selectable = profile.isPrimaryAdult() ? this.mProfileAdapterInfo.isPrimarySelectable() : true;
            // Feature flags can block children or non-primary adults even after the primary-adult
            // check allowed the row.
            if ((NookApplication.hasFeature(10) && profile.isChild()) || (NookApplication.hasFeature(9) && profile.isNonPrimaryAdult())) {
                selectable = false;
            }
        } else {
            name = context.getString(isAddAdultId(getItemId(position)) ? R.string.add_adult_profile : R.string.add_child_profile)
                    .toUpperCase();
            isCurrent = false;
            selectable = true;
        }
        ((ImageView) view.findViewById(R.id.icon_image)).setVisibility(isCursorItemId ? View.INVISIBLE : View.VISIBLE);
        // The divider is hidden under the last row, counting the extra rows.
        view.findViewById(R.id.profile_item_divider).setVisibility(position == getCount() + (-1) ? View.GONE : View.VISIBLE);
        TextView textView = (TextView) view.findViewById(R.id.profile_item_name);
        ((LinearLayout) view.findViewById(R.id.profile_overlay)).setBackgroundResource(this.mProfileAdapterInfo.getOverlayResources());
        // The row is activated for the tapped position when the host highlights selection,
        // otherwise for the current profile.
        view.setActivated(this.mProfileAdapterInfo.highlightSelected() ? position == this.mSelectedItemPosition : isCurrent);
        // An unselectable row is made clickable so it takes the touch itself and the list's item
        // click does not fire.
        view.setClickable(!selectable);
        textView.setText(name);
        ColorStateList textColors = textView.getTextColors();
        // Unselectable rows draw their text at alpha 102 of 255, about 40 percent.
        textView.setTextColor(textColors.withAlpha(selectable ? 255 : 102));
    }

    public boolean isCursorItemId(long itemId) {
        return itemId >= 0;
    }

    public boolean isAddAdultId(long itemId) {
        return itemId == -1;
    }

    public boolean isAddChildId(long itemId) {
        return itemId == -2;
    }
}
