/*
 * Shows one list row per profile from a cursor, with the profile's first name. The row of the
 * current profile gets a visible, activated arrow, activated text and its own background. getView
 * replaces CursorAdapter's usual flow. It moves the cursor itself, inflates or reuses a row, and
 * then calls the private three-argument bindView. That method builds a Profile from the cursor and
 * the position. The framework's two-argument bindView is left empty.
 */
package com.lorvoro.lib.globalnav;

import android.content.Context;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.TextView;

import com.bn.nook.model.profile.Profile;
import com.bn.nook.model.profile.SmartProfileCursor;
import com.lorvoro.app.lib.R;

public class ProfilesListAdapter extends CursorAdapter {

    private LayoutInflater layoutInflater;

    private Context context;

    public ProfilesListAdapter(Context context, Cursor c) {
        // Passing false means the adapter does not re-query the cursor when its content changes.
        super(context, c, false);
        this.context = context;
        layoutInflater = LayoutInflater.from(context);
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        return layoutInflater.inflate(R.layout.profile_list_item, parent, false);
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        // Not Used.
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final Cursor cursor = getCursor();
        if (cursor != null) {
            // A position at or beyond the count does not move the cursor and does not throw, so
            // binding goes on with the cursor where it was.
            if (position < cursor.getCount()) {
                // Failing to reach a position that is within the count is treated as an
                // inconsistent cursor.
                if (!cursor.moveToPosition(position)) {
                    throw new IllegalStateException("couldn't move cursor to position " + position);
                }
            }
        }

        View v;
        if (convertView == null) {
            // newView only inflates the layout and never reads the cursor.
            v = newView(context, cursor, parent);
        } else {
            v = convertView;
        }
        bindView(v, cursor, position);
        return v;
    }

    private void bindView(View view, Cursor cursor, int position) {
        // The cursor must be a SmartProfileCursor, or this cast throws ClassCastException.
        Profile profile = new Profile((SmartProfileCursor) cursor, position);
        String name = profile.getFirstName();

        TextView profileNameTextView = (TextView) view.findViewById(R.id.profile_first_name);

        // The text colour is set on every bind because rows are reused through convertView.
        profileNameTextView.setTextColor(context.getResources().getColor(R.color.nook_ux_globalnav_listitem_text));
        profileNameTextView.setText(name);

        boolean isCurrentProfile = profile.isCurrentProfile();
        View arror = view.findViewById(R.id.profile_arrow);
        arror.setVisibility(isCurrentProfile ? View.VISIBLE : View.GONE);
        arror.setActivated(isCurrentProfile);
        profileNameTextView.setActivated(isCurrentProfile);
        // The background is set in both branches, so a reused row never keeps the other state's
        // background.
        if (isCurrentProfile) {
            view.setBackgroundResource(R.color.nook_ux_globalnav_profile_selector_background_activated);
        } else {
            view.setBackgroundResource(R.drawable.nook_ux_globalnav_profile_selector_background);
        }
    }
}
