/*
 * Builds a vertical list of three tappable rows, for the licence agreement, the terms of service
 * and the privacy policy, each preceded by a one-pixel divider; phones also get a closing divider.
 * Each row shows a title, a smaller grey web address under it and an arrow. The rows are exposed
 * as public fields, and setUrls fills their address lines from the stored country code.
 */
package bn.ereader.views;

import android.content.Context;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lorvoro.app.lib.R;
import bn.ereader.app.EReaderApp;
import bn.ereader.util.Preferences;

public class TermsConditionsListView extends LinearLayout {

	public View eula;

	public View conditions;

	public View privacy;

	public TermsConditionsListView(Context context, int fontSize, int padding) {
		super(context);
		setOrientation(LinearLayout.VERTICAL);
		
		// One LayoutParams instance is shared by all the dividers and another by all the rows, so
		// changing either one affects every view that uses it.
		LayoutParams divider = new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
		// The divider is 1 px tall with half the padding below it; a padding of 20 gives 10 px.
		divider.height = 1;
		divider.setMargins(0, 0, 0, padding / 2);
		
		LayoutParams item = new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
		item.setMargins(0, 0, 0, padding / 2);

		ImageView i = createDivider(context);
		i.setLayoutParams(divider);
		addView(i);
		
		eula = createListItemView(context, R.string.terms_conditions_eula, fontSize);
		eula.setLayoutParams(item);
		addView(eula);

		i = createDivider(context);
		i.setLayoutParams(divider);		
		addView(i);
		
		conditions = createListItemView(context, R.string.terms_conditions_terms_of_service, fontSize);
		conditions.setLayoutParams(item);
		addView(conditions);
		
		i = createDivider(context);
		i.setLayoutParams(divider);		
		addView(i);
		
		privacy = createListItemView(context, R.string.terms_conditions_privacy, fontSize);
		privacy.setLayoutParams(item);
		addView(privacy);
		
		setUrls();
		
		if (!EReaderApp.isTablet)
		{
			i = createDivider(context);
			i.setLayoutParams(divider);		
			addView(i);
		}
		
	}

	private ImageView createDivider(Context context) {
		ImageView i = new ImageView(context);
		i.setBackgroundColor(context.getResources().getColor(R.color.globalsettings_divider));
		return i;
	}

	private View createListItemView(Context context, int title, int fontSize) {
		LinearLayout layout = new LinearLayout(context);
		layout.setLayoutParams(new LayoutParams(LayoutParams.FILL_PARENT,
				LayoutParams.WRAP_CONTENT));
		layout.setOrientation(LinearLayout.HORIZONTAL);
		
		LinearLayout textLayout = new LinearLayout(context);
		LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
				LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
		// Weight 1 lets the text column take the width the arrow leaves free.
		layoutParams.weight = 1;
		textLayout.setLayoutParams(layoutParams);
		textLayout.setOrientation(LinearLayout.VERTICAL);
		
		TextView tv = new TextView(context);
		tv.setText(title);
		tv.setGravity(Gravity.CENTER_VERTICAL);
		tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, fontSize);
		tv.setTextColor(Color.BLACK);
		tv.setTypeface(EReaderApp.sansTypeface);
		textLayout.addView(tv);
		
		tv = new TextView(context);
		tv.setId(R.id.terms_url);
		tv.setGravity(Gravity.CENTER_VERTICAL);
		// The address text is 80% of the title size in integer arithmetic: 25 px gives 20, and 19
		// px gives 15.
		tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, fontSize * 8 / 10);
		tv.setTextColor(Color.GRAY);
		tv.setTypeface(EReaderApp.sansTypeface);
		textLayout.addView(tv);	
		layout.addView(textLayout);
		
		ImageButton button = new ImageButton(context);
		// Duplicating the parent's state gives the arrow the row's pressed and focused look.
		button.setDuplicateParentStateEnabled(true);
		// Taps on the arrow go to the row, whose click listener opens the terms.
		button.setClickable(false);
		// The title doubles as the content description, so accessibility services announce the
		// row's name.
		button.setContentDescription(context.getString(title));
		button.setBackgroundResource(R.drawable.round_arrow_right);
		LinearLayout.LayoutParams buttonParams = new LinearLayout.LayoutParams(
				LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		buttonParams.gravity = Gravity.CENTER_VERTICAL;
		button.setLayoutParams(buttonParams);
		button.setFocusable(true);
		layout.addView(button);
		
		return layout;
	}
	
	/**
	 * Chooses "uk" when countryCode equals GB in any letter case, and "www" otherwise, including
	 * when no country code is stored.
	 */
	private String getUrlPrefix() {
		return Preferences.getString("countryCode", "").equalsIgnoreCase("GB") ? "uk" : "www";
	}
	
	/**
	 * Can be called again to refresh the addresses after the country code changes; each row holds
	 * one view with the terms_url id, which findViewById finds.
	 */
	public void setUrls() {
		TextView tv = (TextView)eula.findViewById(R.id.terms_url);
		if (tv != null) {
			tv.setText(getUrlPrefix() + ".ereader.example/legal/app-terms");
		}
		
		tv = (TextView)conditions.findViewById(R.id.terms_url);
		if (tv != null) {
			tv.setText(getUrlPrefix() + ".ereader.example/legal/store-terms");
		}
		
		tv = (TextView)privacy.findViewById(R.id.terms_url);
		if (tv != null) {
			tv.setText(getUrlPrefix() + ".ereader.example/legal/privacy");
		}
	}	
}
