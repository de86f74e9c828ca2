/*
 * Lays out a profile chooser with a list of profiles from the profile provider on top and a
 * centred row of cancel and save buttons below it. The constructor builds both children and binds
 * the list's adapter and click listener. onMeasure gives the list whatever height is left after
 * the buttons and margins, and onLayout pins the list to the top-left and the buttons to the
 * bottom. Tablets and phones differ in list style, width and bottom margin.
 */
package bn.ereader.views;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CursorAdapter;
import android.widget.LinearLayout;

import com.lorvoro.app.lib.R;
import bn.ereader.app.EReaderApp;
import bn.ereader.profile.ProfileListViewFactory;
import bn.ereader.profile.adapters.ProfileAdapter;
import bn.ereader.profile.adapters.ProfileItemAdapter;
import bn.ereader.profile.adapters.ProfileListItemAdapter;
import bn.ereader.profile.providers.ProfileProvider;

public class SwitchProfileView extends ViewGroup {

	private LinearLayout buttons;
	private int margin;
	/**
	 * Gap kept under the buttons: zero on tablets, the dialog padding on phones.
	 */
	private int bottomMargin;
	private int maxWidth;
	private AdapterView listAdapterView;
	public ProfileItemAdapter adapter;

	public SwitchProfileView(final Context context, Runnable saveClickRun, Runnable cancelClickRun) {
		super(context);
		margin = getResources().getDimensionPixelSize(
				R.dimen.dialog_padding);
		maxWidth = getResources().getDimensionPixelSize(R.dimen.profiles_dialog_max_width);

		// dimension information for positioning
		bottomMargin = EReaderApp.isTablet ? 0 : margin;

		setLayoutParams(new LayoutParams(
				LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));

		// add adapter view to hold list items
		listAdapterView = EReaderApp.isTablet ? ProfileListViewFactory
				.createListView(context) : ProfileListViewFactory
				.createCompactListView(context);
		addView(listAdapterView);

		// create the list data adapter and bind to list view
        ContentResolver rs = context.getContentResolver();
    			// Rows come sorted by the "type" column; FLAG_AUTO_REQUERY has the adapter requery
    			// when the provider's data changes.
    			Cursor cursor = rs.query(ProfileProvider.CONTENT_URI, 
    					ProfileListItemAdapter.PROJECTION, null, null, "type");
    			
    			adapter = new ProfileItemAdapter(context, cursor,
                        CursorAdapter.FLAG_AUTO_REQUERY);
    			
    			// add the default profile to the list
        adapter.items.add(ProfileAdapter.createDefaultItem());

		if (null != listAdapterView) {
			listAdapterView.setAdapter(adapter);
			listAdapterView
					.setOnItemClickListener(new ProfileItemClickListener(this));
		}

		// add cancel/save buttons
		buttons = new LinearLayout(context);
		buttons.setOrientation(LinearLayout.HORIZONTAL);
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		lp.gravity = Gravity.CENTER;
		buttons.setLayoutParams(lp);

		// cancel button
		int padding = getResources().getDimensionPixelSize(
				R.dimen.dialog_padding);
		Button button = ProfileListViewFactory.createButton(context,
				padding, R.string.button_cancel,
				R.drawable.dialog_button_secondary,
				R.color.settings_header_gray);
		
		// Each listener gets this view and the caller's Runnable.
		button.setOnClickListener(new CancelClickListener(this, cancelClickRun));
		
		buttons.addView(button);

		// save button
		button = ProfileListViewFactory.createButton(context, 0,
				R.string.save, R.drawable.dialog_button,
				R.color.white);
		button.setOnClickListener(new SaveClickListener(this, saveClickRun));
		buttons.addView(button);

		addView(buttons);
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		int height = b - t;
		listAdapterView.layout(0, 0, listAdapterView.getMeasuredWidth(),
				listAdapterView.getMeasuredHeight());

		final int buttonsWidth = buttons.getMeasuredWidth();
		final int buttonsHeight = buttons.getMeasuredHeight();
		// The buttons are centred horizontally: a 400 px wide view with 200 px of buttons places
		// them at x 100.
		final int buttonsX = ((r - l) - buttonsWidth) / 2;
		// The buttons' bottom edge sits bottomMargin above the bottom of the view.
		final int buttonsY = height - buttonsHeight - bottomMargin;
		buttons.layout(buttonsX, buttonsY, buttonsX
				+ buttonsWidth, buttonsY + buttonsHeight);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int height = MeasureSpec.getSize(heightMeasureSpec);
		int maxLayoutWidth = MeasureSpec.getSize(widthMeasureSpec);
		int targetWidth;

		// choose target width
		if (EReaderApp.isTablet) {
			// Tablets cap the width at profiles_dialog_max_width; phones use the full screen width
			// whatever the spec says.
			targetWidth = Math.min(maxLayoutWidth, maxWidth);
		} else {
			targetWidth = EReaderApp.appContext.getResources()
					.getDisplayMetrics().widthPixels;
		}

		// shave off height for buttons
		int widthSpec = MeasureSpec.makeMeasureSpec(targetWidth,
				MeasureSpec.AT_MOST);
		int buttonHeight = getResources().getDimensionPixelSize(
				R.dimen.profiles_button_height);
		// A width spec of 0 is UNSPECIFIED, so the buttons take their natural width; their height
		// is fixed at profiles_button_height.
		buttons.measure(0, MeasureSpec
				.makeMeasureSpec(buttonHeight, MeasureSpec.EXACTLY));

		// allocate some margin for the positioning of
		// list and buttons
		height -= buttons.getMeasuredHeight() + margin + bottomMargin;

		// layout list
		int heightSpec = MeasureSpec.makeMeasureSpec(height,
				MeasureSpec.AT_MOST);
		listAdapterView.measure(widthSpec, heightSpec);

		// get actual height - we need it to position the buttons
		int totalHeight = listAdapterView.getMeasuredHeight();
		// Tablets wrap to the list plus the buttons and margins; phones take the whole spec
		// height, which pushes the buttons to the bottom.
		if (EReaderApp.isTablet)
			totalHeight += buttons.getMeasuredHeight() + margin + bottomMargin;
		else
			totalHeight = MeasureSpec.getSize(heightMeasureSpec);

		setMeasuredDimension(targetWidth, totalHeight);
	}
}
