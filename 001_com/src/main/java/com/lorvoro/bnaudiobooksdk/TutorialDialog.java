/*
 * Builds a full-screen tutorial Dialog that opens on an intro layout. After Start is pressed it
 * pages through four tutorial layouts, showing the highlight view that matches the current page.
 * create makes a fresh instance, shows the dialog, makes its window fill the screen with a
 * transparent background, and then wires the buttons, the pager, the swipe listener and the
 * indicator. The next and previous buttons and forward and backward swipes all go through nextPage
 * and previousPage. These wrap around at either end and call showPage to move the pager and the
 * highlight together.
 */
package com.lorvoro.bnaudiobooksdk;

import com.lorvoro.app.lib.R;
import android.app.Dialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;

import androidx.annotation.NonNull;
import androidx.viewpager.widget.PagerAdapter;

import com.lorvoro.bnaudiobooksdk.contentsui.SwipeViewPager;

public class TutorialDialog {

    private static void dismissOnSkip(Dialog dialog, View v) {
        dialog.dismiss();
    }

    private void onNextClicked(SwipeViewPager pager, Dialog dialog, View v) {
        nextPage(pager, dialog);
    }

    private void onPreviousClicked(SwipeViewPager pager, Dialog dialog, View v) {
        previousPage(pager, dialog);
    }

    private static void dismissOnClose(Dialog dialog, View v) {
        dialog.dismiss();
    }

    /**
     * Swaps the intro layout for the pager layout and highlights page 0, so the highlight matches
     * the pager's first item.
     */
    private void onStartClicked(View layoutStart, View layoutPager, Dialog dialog, View v) {
        hideViews(layoutStart);
        showViews(layoutPager);
        highlightPage(dialog, 0);
    }

    /**
     * Runs after setContentView so that the ids looked up here resolve within the dialog's
     * content. The buttons, pager and indicator found here are used directly.
     */
    private void setUpTutorial(Dialog dialog) {
        View layoutStart = dialog.findViewById(R.id.tutorial_layout_start);
        View layoutPager = dialog.findViewById(R.id.tutorial_layout_pager);

        View startButton = dialog.findViewById(R.id.tutorial_button_start);
        startButton.setOnClickListener(v ->
                onStartClicked(layoutStart, layoutPager, dialog, v));

        // initialize tutorial close button
        dialog.findViewById(R.id.tutorial_button_skip)
                .setOnClickListener(v ->
                        dismissOnSkip(dialog, v));

        SwipeViewPager pager = dialog.findViewById(R.id.tutorial_pager);
        View previousPage = dialog.findViewById(R.id.previous_page_button);
        View nextPage = dialog.findViewById(R.id.next_page_button);
        previousPage.setOnClickListener(v ->
                onPreviousClicked(pager, dialog, v));
        nextPage.setOnClickListener(v ->
                onNextClicked(pager, dialog, v));

        // initialize content
        PagerAdapter adapter = new TutorialPagerAdapter(dialog.getContext());
        pager.setAdapter(adapter);

        // initialize slide indicator
        CircleIndicator indicator = dialog.findViewById(R.id.tutorial_pager_indicator);
        // The dimension, AnimRes and drawable ids are passed to the indicator before n receives
        // the pager.
        indicator.l(R.dimen.tutorial_indicator_width,
                R.dimen.tutorial_indicator_height,
                R.dimen.tutorial_indicator_margin,
                AnimRes.tutorial_indicator,
                R.drawable.tutorial_indicator_bg_default,
                R.drawable.tutorial_indicator_bg_selected);
        indicator.n(pager);
        // Only forward and backward swipes act; the start and end callbacks are empty. The
        // anonymous class passes the outer instance as TutorialDialog.this to the static helpers.
        pager.setOnSwipeListener(new SwipeViewPager.SwipeListener() {
            @Override public void onSwipeStart() {
            }

            @Override public void onSwipeForward() {
                goNext(TutorialDialog.this, pager, dialog);
            }

            @Override public void onSwipeEnd() {

            }

            @Override public void onSwipeBackward() {
                goPrevious(TutorialDialog.this, pager, dialog);
            }
        });

        // The observer returned by k is registered on the adapter, so it is told whenever the
        // adapter's data set changes.
        adapter.registerDataSetObserver(indicator.k());

        // initialize tutorial-complete confirm button
        dialog.findViewById(R.id.tutorial_button_dismiss)
                .setOnClickListener(v ->
                        dismissOnClose(dialog, v));
    }

    private static class TutorialPagerAdapter extends PagerAdapter {

        /**
         * Page order must match highlightIds, because page i shows highlightIds[i]. Both arrays
         * list speed, sleep, bookmark and contents, four entries each.
         */
        private static final int[] layoutIds = {
                R.layout.tutorial_layout_speed,
                R.layout.tutorial_layout_sleep,
                R.layout.tutorial_layout_bookmark,
                R.layout.tutorial_layout_contents
        };

        private LayoutInflater inflater;

        TutorialPagerAdapter(Context context) {
            this.inflater = LayoutInflater.from(context);
        }

        @Override public int getCount() {
            return layoutIds.length;
        }

        @Override public boolean isViewFromObject(@NonNull View view, @NonNull Object object) {
            return view == object;
        }

        /**
         * Inflates the layout without attaching it, adds it to the container, and returns the view
         * itself as the page key. That is why isViewFromObject compares by identity and
         * destroyItem removes that same object.
         */
        @Override public @NonNull Object instantiateItem(@NonNull ViewGroup container,
                                                         int position) {
            View layout = inflater.inflate(layoutIds[position], container, false);
            container.addView(layout);
            return layout;
        }

        @Override public void destroyItem(@NonNull ViewGroup container,
                                          int position,
                                          @NonNull Object object) {
            if (object instanceof View) {
                container.removeView((View) object);
            }
        }
    }

    private static final int[] highlightIds = {
            R.id.highlight_speed,
            R.id.highlight_sleep,
            R.id.highlight_bookmark,
            R.id.highlight_contents
    };

    /**
     * Shows the view at index and hides the other three; an index of -1 or 4 would hide all four.
     * Ids not found in the dialog give null, which showViews and hideViews skip.
     */
    private void highlightPage(Dialog dialog, int index) {
        for (int i = 0; i < highlightIds.length; i++) {
            View view = dialog.findViewById(highlightIds[i]);
            if (i == index) {
                showViews(view);
            } else {
                hideViews(view);
            }
        }
    }

    private void showViews(View... views) {
        for (View view : views) {
            if (view != null) {
                view.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Uses INVISIBLE rather than GONE, so hidden views keep their space in the layout.
     */
    private void hideViews(View... views) {
        for (View view : views) {
            if (view != null) {
                view.setVisibility(View.INVISIBLE);
            }
        }
    }

    /**
     * Wraps past the last page. With four pages, item 3 gives delta 4, which is not below
     * getCount, so page 0 is shown.
     */
    private void nextPage(SwipeViewPager pager, Dialog dialog) {
        if (pager == null) {
            return;
        }
        int delta = pager.getCurrentItem() + 1;
        if (pager.getAdapter() == null) {
            return;
        }
        showPage(pager,
                delta >= pager.getAdapter().getCount() ? 0 : delta,
                dialog);
    }

    /**
     * Wraps before the first page. From item 0 delta is -1, so the last page, getCount() - 1 = 3,
     * is shown.
     */
    private void previousPage(SwipeViewPager pager, Dialog dialog) {
        if (pager == null) {
            return;
        }
        int delta = pager.getCurrentItem() - 1;
        if (pager.getAdapter() == null) {
            return;
        }
        showPage(pager,
                delta < 0 ? pager.getAdapter().getCount() - 1 : delta,
                dialog);
    }

    private void showPage(SwipeViewPager pager, int page, Dialog dialog) {
        if (pager == null) {
            return;
        }
        pager.setCurrentItem(page, false);
        highlightPage(dialog, page);
    }

    private Dialog buildDialog(Context context) {
        Dialog dialog = new Dialog(context);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.tutorial_dialog);
        dialog.show();

        Window window = dialog.getWindow();
        if (window != null) {
            window.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);
            window.setBackgroundDrawableResource((android.R.color.transparent));
        }

        setUpTutorial(dialog);
        return dialog;
    }

    public static Dialog create(Context context) {
        return new TutorialDialog().buildDialog(context);
    }

    /**
     * Static bridges that take the instance explicitly. The swipe listener calls these rather than
     * calling nextPage and previousPage directly.
     */
    static void goNext(TutorialDialog tutorial, SwipeViewPager pager, Dialog dialog) {
        tutorial.nextPage(pager, dialog);
    }

    static void goPrevious(TutorialDialog tutorial, SwipeViewPager pager, Dialog dialog) {
        tutorial.previousPage(pager, dialog);
    }
}
