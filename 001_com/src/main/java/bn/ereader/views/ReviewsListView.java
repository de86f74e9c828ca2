/*
 * Configures a full-width list with a white background, a drawable divider between rows and a
 * white selector, so a selected row looks the same as the background. The list can take focus in
 * touch mode.
 */
package bn.ereader.views;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.lorvoro.app.lib.R;

public class ReviewsListView extends ListView
{
    public ReviewsListView(Context context)
    {
        super(context);

        LinearLayout.LayoutParams layoutParams =
                new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT);
        setLayoutParams(layoutParams);

        setBackgroundColor(Color.WHITE);
        setDivider(getResources().getDrawable(R.drawable.divider1x2));
        setSelector(new ColorDrawable(Color.WHITE));
        setFocusableInTouchMode(true);
    }
}
