/*
 * Hosts a CategoriesOrderingView between Save and Cancel buttons and reports the user's choice to
 * the caller through the activity result. Save writes the new order through saveOrdering, then
 * sets RESULT_OK and finishes; Cancel sets RESULT_CANCELED and finishes without writing anything,
 * so any order dragged on screen is lost.
 */
package com.lorvoro.lib.library.view;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import com.bn.nook.cloud.iface.Log;
import com.lorvoro.app.lib.R;
import com.lorvoro.lib.library.LibraryConstants;
import com.lorvoro.styleutils.NookStyle;

public class CategoriesOrderingActivity extends Activity {

    private final static String TAG = "Lib_" + CategoriesOrderingActivity.class.getSimpleName();

    private CategoriesOrderingView categoriesOrderingView;
    private Button btnSave;
    private Button btnCancel;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (LibraryConstants.D_2) Log.d(TAG, "onCreate");

        // Applied before setContentView, so it runs ahead of inflating the layout.
        NookStyle.apply(this);

        setContentView(R.layout.cv_act_categories_ordering);

        categoriesOrderingView = (CategoriesOrderingView) findViewById(R.id.categories_ordering);
        btnSave = (Button) findViewById(R.id.btn_categories_ordering_save);
        btnCancel = (Button) findViewById(R.id.btn_categories_ordering_cancel);
        setupListeners();
    }

    /**
     * Both buttons end the activity; only Save persists.
     */
    private void setupListeners() {

        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (LibraryConstants.D_2) Log.d(TAG, "Cancelled out of Categories Ordering");
                CategoriesOrderingActivity.this.setResult(RESULT_CANCELED);
                finish();
            }
        });

        btnSave.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (LibraryConstants.D_2) Log.d(TAG, "Saved Categories Ordering");
                // Preferences are written before setResult and finish, so the caller already sees
                // the new order when it receives RESULT_OK.
                categoriesOrderingView.saveOrdering();
                CategoriesOrderingActivity.this.setResult(RESULT_OK);
                finish();
            }
        });
    }
}
