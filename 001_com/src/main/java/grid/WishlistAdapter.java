/*
 * Lists account states in the item-type filter row layout: the base adapter inflates or recycles
 * each row, then the row's text view shows the state's display name.
 */
package grid;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.lorvoro.app.lib.R;

import java.util.List;

import app.model.ProfileHelper;

/**
 * The rows of the wishlists that the shop offers, one a profile, each under the profile's name.
 */
public class WishlistAdapter extends ArrayAdapter<ProfileHelper.AccountState> {

    public WishlistAdapter(Context context, List<ProfileHelper.AccountState> wishlists) {
        // The text view id tells the base adapter which view in the layout to fill.
        super(context, R.layout.item_type_filter_layout, R.id.itemtype_textview, wishlists);
    }

    @NonNull
    @Override
    public View getView(int position, View convertView, @NonNull ViewGroup parent) {
        // The base adapter first writes each item's toString text into the text view; the next
        // line overwrites it.
        View row = super.getView(position, convertView, parent);
        ((TextView) row.findViewById(R.id.itemtype_textview)).setText(getItem(position).getDisplayName());
        return row;
    }
}
