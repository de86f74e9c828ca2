/*
 * Adapts a profile cursor into a list of named profile rows, followed by up to two extra "add
 * profile" rows that have no cursor data. getCount adds the extra rows and getItemId gives them
 * the negative ids -1 and -2, while real profiles keep non-negative cursor ids. getView positions
 * the cursor only for real rows, binds through populateItem, and fades in rows from
 * animationStartPosition onward after the item count changes. ProfileGridCallbacks supplies the
 * current profile, the selection mode and the permissions that decide which rows are enabled.
 */
package com.lorvoro.app.profiles;

import android.content.Context;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.CursorAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.model.ProfileHelper;

import com.bn.nook.app.NookApplication;

import com.lorvoro.app.lib.R;

public class ProfileGridAdapter extends CursorAdapter {
    public interface ProfileGridCallbacks {
        ProfileHelper getCurrentProfile();
        boolean isSelectionEnabled();
        boolean canSwitchProfile();
        boolean canAddProfile();
        int getOverlayResource();
    }

    private Context context;
    private LayoutInflater inflater;
    /**
     * Count seen on the previous getView call, used to detect added rows.
     */
    private int lastItemCount;
    private ProfileGridCallbacks callbacks;
    private boolean animateNewItems;
    /**
     * Row to highlight in selection mode and first row to fade in; at -1 every row fades in.
     */
    private int animationStartPosition = -1;

    public ProfileGridAdapter(Context context, Cursor c, ProfileGridCallbacks callbacks) {
        super(context, c, false);
        init(context);
        this.callbacks = callbacks;
    }

    private void bindItem(View view, Context context, Cursor cursor, int position) {
        populateItem(view, context, cursor, position);
    }

    private void populateItem(View view, Context context, Cursor cursor, int position) {
        long profileId = getItemId(position);
        String name = null;
        // Real profiles clear this so their lock overlay is hidden; add rows keep it and show the
        // overlay.
        boolean showLocked = true;
        if (isProfileId(profileId)) {
            showLocked = false;
            ProfileHelper profile = ProfileHelper.fromCursor(cursor, position);
            ProfileHelper currentProfile = callbacks.getCurrentProfile();
            name = profile.getName().toUpperCase();
            boolean currentProfileChecked = currentProfile != null &&
                    profile.getProfileId() == currentProfile.getProfileId();

            // A restricted profile is enabled only if switching is allowed, and feature flags 7
            // and 6 then disable child or adult profiles regardless.
            boolean enabled = !profile.isRestricted() || callbacks.canSwitchProfile();
            if ((NookApplication.hasFeature(7) && profile.isChild())
                    || (NookApplication.hasFeature(6) && profile.isAdult())) {
                enabled = false;
            }

            View overlay = view.findViewById(R.id.icon_image);
            overlay.setVisibility((showLocked ? View.VISIBLE : View.INVISIBLE));

            View divider = view.findViewById(R.id.profile_item_divider);
            // The last row, which may be an add row, has no divider below it.
            divider.setVisibility(position == (getCount() - 1) ? View.GONE : View.VISIBLE);

            TextView nameView = view.findViewById(R.id.profile_item_name);

            LinearLayout layout = view.findViewById(R.id.profile_overlay);
            layout.setBackgroundResource(callbacks.getOverlayResource());

            if (callbacks.isSelectionEnabled()) {
                // In selection mode the highlight follows animationStartPosition instead of the
                // current profile.
                currentProfileChecked = position == animationStartPosition;
            }
            view.setActivated(currentProfileChecked);
            // Disabled rows are marked clickable and enabled rows are not.
            view.setClickable(!enabled);

            nameView.setText(name);
            // Disabled names are drawn at alpha 0x66, roughly 40% opacity.
            nameView.setTextColor(nameView.getTextColors().withAlpha(enabled ? 0xff : 0x66));
        } else {
            name = context.getString(isAddChildId(profileId) ? R.string.add_adult_profile : R.string.add_child_profile
            ).toUpperCase();

            View overlay = view.findViewById(R.id.icon_image);
            overlay.setVisibility((showLocked ? View.VISIBLE : View.INVISIBLE));

            View divider = view.findViewById(R.id.profile_item_divider);
            divider.setVisibility(position == (getCount() - 1) ? View.GONE : View.VISIBLE);

            TextView nameView = view.findViewById(R.id.profile_item_name);

            LinearLayout layout = view.findViewById(R.id.profile_overlay);
            layout.setBackgroundResource(callbacks.getOverlayResource());
            view.setActivated(callbacks.isSelectionEnabled() && position == animationStartPosition);
            view.setClickable(false);
            nameView.setText(name);
            nameView.setTextColor(nameView.getTextColors().withAlpha(0xff));
        }
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        // Binding goes through populateItem from getView, which never calls this, so any other
        // call is rejected.
        throw new UnsupportedOperationException();
    }

    public void init(Context context) {
        this.context = context;
        this.inflater = LayoutInflater.from(context);
    }

    /**
     * Negative ids mark the extra rows, so they can never collide with real profile ids, which are
     * zero or more.
     */
    public boolean isAddChildId(long profileId) {
        return profileId == -1;
    }

    public boolean isAddAdultId(long profileId) {
        return profileId == -2;
    }

    public boolean isProfileId(long profileId) {
        return profileId >= 0;
    }

    public void setAnimationStartPosition(int position) {
        animationStartPosition = position;
    }

    /**
     * Add rows appear only with 1 to 5 cursor rows, a current profile, and canAddProfile true. For
     * example, 3 profiles with feature 8 give 5 rows, and with feature 7 or 6 alone give 4.
     */
    @Override
    public int getCount() {
        int count = super.getCount();
        if (count > 0 && count < 6 &&
                callbacks.getCurrentProfile() != null) {
            if (callbacks.canAddProfile()) {
                if (NookApplication.hasFeature(8)) {
                    count += 2;
                } else if (NookApplication.hasFeature(7) ||
                        NookApplication.hasFeature(6)) {
                    count += 1;
                }
            }
        }
        return count;
    }

    @Override
    public long getItemId(int position) {
        // The extra rows follow the cursor rows. With 3 profiles, position 3 gets -2 if feature 6
        // is present, otherwise -1, and position 4 gets -2.
        int count = super.getCount();
        if (position == count) {
            return NookApplication.hasFeature(6) ? -2 : -1;
        } else if (position == (count + 1)) {
            return -2;
        } else {
            return super.getItemId(position);
        }
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Only a change from a non-zero count starts the fade, so the first fill of the list is
        // not animated.
        if (lastItemCount != getCount()) {
            if (lastItemCount != 0) {
                animateNewItems = true;
            }
            lastItemCount = getCount();
        }

        Cursor cursor = getCursor();

        // ensure cursor is positioned
        if (cursor != null && position < cursor.getCount() && !cursor.moveToPosition(position)) {
            throw new IllegalStateException("couldn't move cursor to position " + position);
        }

        if (convertView == null) {
            // create a view if none was passed in
            convertView = newView(context, cursor, parent);
        }
        // bind the view in a generic way
        bindItem(convertView, context, cursor, position);

        if (animateNewItems && position >= animationStartPosition) {
            Animation fadeIn = AnimationUtils.loadAnimation(context, R.anim.fadein_change);
            convertView.setAlpha(1.0f);
            convertView.startAnimation(fadeIn);
            // Animation stops once the last row has been handed out, so later redraws do not fade
            // again.
            if (position == lastItemCount - 1) {
                animateNewItems = false;
            }
        }
        return convertView;
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        return inflater.inflate(R.layout.profile_grid_item_no_avatar, parent, false);
    }
}
