/*
 * Full-screen tutorial that pages through its content with horizontal flings and closes with a
 * dismiss button. A TutorialController is created on the first resume, shows the pages and gathers
 * usage data seeded from intent extras. That data is reported when the activity is destroyed, and
 * dismissing marks the tutorial as shown and changes the app label.
 */
package com.lorvoro.lib.library;

import android.os.Bundle;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.bn.nook.util.ActivityHelper;
import com.bn.nook.util.DisplayModeHelper;
import com.lorvoro.usage.AnalyticsManager;
import fonts.FontLoader;
import com.lorvoro.app.lib.R;
import tutorial.TutorialController;

public class TutorialActivity extends AppCompatActivity
{
    private TutorialController controller;
    private View contentView;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        // Fonts and the custom title are set up before super.onCreate and setContentView, since a
        // window feature must be requested before content is set.
        FontLoader.load(this);
        ActivityHelper.requestWindowFeature(this, Window.FEATURE_CUSTOM_TITLE);

        super.onCreate(savedInstanceState);
        setContentView(R.layout.tutorial_library);
        DisplayModeHelper.setFullScreen(this, false);

        contentView = findViewById(R.id.contentview);
        ((TextView)findViewById(R.id.all_item_text)).setText(getIntent().getStringExtra("tutorial_extra_filter_text"));
        findViewById(R.id.dismiss).setOnClickListener(this::onDismissClicked);

        GestureDetector gestureDetector = new GestureDetector(new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onFling(MotionEvent event1, MotionEvent event2, float velocityX, float velocityY) {
                super.onFling(event1, event2, velocityX, velocityY);
                // Flings that happen before onResume has created the controller are ignored.
                if (controller == null)
                    return false;
                // A start point left of the end point goes to the previous page; every other
                // fling, including an equal or purely vertical one, goes to the next page.
                if(event1.getX() < event2.getX()){
                    controller.showPrevious();
                }

                else {
                    controller.showNext();
                }
                return true;
            }

            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                return true;
            }
        });

        contentView.setOnTouchListener((v, event) -> {
            gestureDetector.onTouchEvent(event);
            // Returning true for every event, including the first down, keeps the gesture detector
            // receiving the whole touch sequence.
            return true;
        });
    }

    private void onDismissClicked(View v)
    {
        ActivityHelper.setTutorialShown(this, true);
        ActivityHelper.updateAppLabel(this, getString(R.string.app_label_nook));
        finish();
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        if (controller != null)
            AnalyticsManager.reportTutorialViewed(controller.getUsageData().genData());
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        if (getActionBar() != null) {
            getActionBar().hide();
        }
        // The controller is created once, so later resumes keep the current page and usage data.
        if (controller != null)
            return;

        controller = new TutorialController(this, contentView);
        controller.show();

        // Usage data is filled from intent extras after show; the view opportunity defaults to 0
        // when the extra is missing.
        controller.getUsageData().setViewOpportunity(getIntent().getIntExtra("tutorial_extra_view_opportunity", 0));
        controller.getUsageData().setActiveTab(getIntent().getStringExtra("tutorial_extra_active_component"));
    }
}
