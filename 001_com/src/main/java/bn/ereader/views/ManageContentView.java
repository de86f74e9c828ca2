/*
 * Hosts one profile list view, in a tablet or phone variant, filled from a profile provider query
 * sorted by type, with item clicks handled by a ManageContentClickListener built around the
 * caller's runnable. On tablets the width is capped at a max-width dimension; on phones it is the
 * screen width. The height follows the list's measured height, and layout stretches the list over
 * the whole view.
 */
package bn.ereader.views;

import android.content.Context;
import android.database.Cursor;
import android.util.DisplayMetrics;
import android.view.ViewGroup;
import android.widget.AdapterView;

import com.lorvoro.app.lib.R;
import bn.ereader.app.EReaderApp;
import bn.ereader.profile.ProfileListViewFactory;
import bn.ereader.profile.adapters.ProfileItemAdapter;
import bn.ereader.profile.adapters.ProfileListItemAdapter;
import bn.ereader.profile.providers.ProfileProvider;
import bn.ereader.util.DebugLog;

public class ManageContentView extends ViewGroup {
    private int maxWidth = getResources().getDimensionPixelSize(R.dimen.profiles_dialog_max_width);
	private AdapterView listAdapterView;


	public ManageContentView(Context context, Runnable selectProfileRunnable) {
		super(context);
        
        setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
        		ViewGroup.LayoutParams.WRAP_CONTENT));
	        
        listAdapterView = EReaderApp.isTablet 
        		? ProfileListViewFactory.createTabletListView(context) 
        		: ProfileListViewFactory.createPhoneListView(context);
        
        addView(listAdapterView);
        
		if(DebugLog.enabled)
			DebugLog.log("ManageContentView", "ManageContentView query");
	        
		// The query passes no selection and orders rows by the type column; the resulting cursor
		// goes to the adapter.
		Cursor cursor = context.getContentResolver()
	                .query(ProfileProvider.CONTENT_URI,
		                	ProfileListItemAdapter.PROJECTION,
			                null, null, "type");
		
		
        ProfileItemAdapter adapter = new ProfileItemAdapter(context, cursor, 0);
        
        // The adapter and click listener are attached only when the factory returned a list view.
        if (listAdapterView != null) {
	        listAdapterView.setAdapter(adapter);
	        listAdapterView.setOnItemClickListener(new ManageContentClickListener(this, selectProfileRunnable, context));
        }
	}
	
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		// The list fills the whole of this view.
		listAdapterView.layout(0, 0, r - l, b - t);
	}
	
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int height = MeasureSpec.getSize(heightMeasureSpec);
        int width = MeasureSpec.getSize(widthMeasureSpec);
        
        if (EReaderApp.isTablet) {
        	// Tablets take the smaller of the offered width and the maximum, e.g. 1000 offered
        	// with a 700 maximum gives 700.
        	width = Math.min(width, maxWidth); 
        } else { 
        	// Phones ignore the width spec and use the full display width from the application
        	// context's metrics.
        	DisplayMetrics dm = EReaderApp.appContext.getResources().getDisplayMetrics();
        	width = dm.widthPixels;
        }
        
        // AT_MOST lets the list choose a smaller size; its measured height then becomes this
        // view's height, while the width stays as computed above.
        listAdapterView.measure(
        		MeasureSpec.makeMeasureSpec(width, MeasureSpec.AT_MOST),
        		MeasureSpec.makeMeasureSpec(height, MeasureSpec.AT_MOST));
        
        setMeasuredDimension(width, listAdapterView.getMeasuredHeight());
        
	}

}
