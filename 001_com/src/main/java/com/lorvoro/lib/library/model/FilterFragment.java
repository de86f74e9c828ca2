/*
 * A slide-in filter panel with a dimmed backdrop, driven by a view model's show/hide flag.
 * onCreateView inflates the layout and wires the backdrop tap and the panel's back button to clear
 * that flag. onActivityCreated then obtains the view model from the subclass, observes the flag to
 * animate both views, and calls the subclass hook for further observers. Subclasses provide the
 * view model, extra view setup and extra observers.
 */
package com.lorvoro.lib.library.model;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.bn.nook.app.NookApplication;
import com.lorvoro.app.lib.R;
import com.lorvoro.lib.epdcommon.EpdUtils;
import com.lorvoro.lib.widget.FilterSettingsView;

public abstract class FilterFragment extends Fragment {
    protected LibraryBaseViewModel mViewModel;
    protected FilterSettingsView mFilterSettingsView;
    protected View mDimArea;

    public FilterFragment() {
        // Required empty public constructor
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.library_filter_layout, container, false);
        // The backdrop is optional in the layout, so every use of it is null-checked.
        mDimArea = view.findViewById(R.id.dim_area);
        if (null != mDimArea) {
            mDimArea.setOnClickListener(v -> {
                // mViewModel is only assigned in onActivityCreated, so this listener depends on
                // taps arriving after that callback.
                mViewModel.setShowFilterView(false);
            });
        }
        mFilterSettingsView = view.findViewById(R.id.area);
        mFilterSettingsView.setTitleText(getString(R.string.library_filter_titles));
        mFilterSettingsView.setOnBackClickListener((view1) -> {
            mViewModel.setShowFilterView(false);
        });
        // Subclass setup runs after the panel title and back listener are set, so it can override
        // them.
        setupView(view);
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // createViewModel must return a non-null model here, because the observer and both click
        // listeners dereference it.
        mViewModel = createViewModel();
        mViewModel.getIsFilterView().observe(this, isShow -> {
            boolean show = null != isShow && isShow;
            // A hide request while the panel is already invisible is skipped, so an initial false
            // value does not play a needless hide animation.
            if (!show && mFilterSettingsView.getVisibility() == View.INVISIBLE) {
                return;
            }
            if (null != mDimArea) {
                // The backdrop fades to full opacity when showing and to transparent when hiding,
                // with zero duration in appliance mode so the change is immediate.
                mDimArea.animate().alpha(show ? 1.0f : 0).setDuration(EpdUtils.isApplianceMode() ? 0 : 150)
                        .setListener(new AnimatorListenerAdapter() {
                            @Override
                            public void onAnimationStart(Animator animator) {
                                // The view is made visible at the start even when hiding, so the
                                // fade-out can be seen.
                                mDimArea.setVisibility(View.VISIBLE);
                            }

                            @Override
                            public void onAnimationEnd(Animator animation) {
                                mDimArea.setVisibility(show ? View.VISIBLE : View.INVISIBLE);
                            }
                        });
            }
            // Showing moves the panel from an offset of its own width back to 0, and hiding moves
            // it from 0 to its width. With a width of 400 px, showing animates translationX from
            // 400 to 0.
            ObjectAnimator anim = ObjectAnimator.ofFloat(mFilterSettingsView, "translationX", show ? mFilterSettingsView.getWidth() : 0,
                    !show ? mFilterSettingsView.getWidth() : 0);
            anim.setDuration(EpdUtils.isApplianceMode() ? 0 : 150);
            anim.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationStart(Animator animator) {
                    // The panel must be visible while it slides in either direction, and it is
                    // made invisible only after the hide finishes.
                    mFilterSettingsView.setVisibility(View.VISIBLE);
                }

                @Override
                public void onAnimationEnd(Animator animation) {
                    mFilterSettingsView.setVisibility(show ? View.VISIBLE : View.INVISIBLE);
                }
            });
            anim.start();
        });
        setupViewModelObserve();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        NookApplication.watchMemoryLeaks(this);
    }

    public abstract LibraryBaseViewModel createViewModel();

    public abstract void setupView(View view);

    public abstract void setupViewModelObserve();
}
