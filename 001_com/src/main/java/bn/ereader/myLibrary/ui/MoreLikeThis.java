/*
 * An activity that runs the app's setup when it is still needed, then shows a single text view
 * with a fixed label.
 */
package bn.ereader.myLibrary.ui;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

import bn.ereader.util.AppUtils;

public class MoreLikeThis extends Activity {
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        // Setup uses the application context, not this activity.
        if(AppUtils.needsSetup(getApplicationContext())) {
            AppUtils.setup(getApplicationContext());
        }
		TextView mv = new TextView(MoreLikeThis.this);
		mv.setText("More Like This tab");
		setContentView(mv);
	}
}
