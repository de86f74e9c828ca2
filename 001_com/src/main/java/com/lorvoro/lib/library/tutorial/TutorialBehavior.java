/*
 * Builds the animation steps of an in-app tutorial that moves a highlight box over a mock library
 * screen held in one content view. The constructor caches the focus box, body and inner views and
 * the display metrics. Each step method then assembles ObjectAnimators, ValueAnimators and
 * AnimatorSets that move, resize and restyle those views, and returns one Animator for a caller to
 * start. Most steps animate from the current translations, margins, backgrounds and text colours,
 * so each depends on where earlier steps left the views. Side effects such as swapping the library
 * body's content or recolouring tab text are attached to the start or end of an animator through
 * setupCallback.
 */
package com.lorvoro.lib.library.tutorial;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RoundRectShape;
import android.os.Build;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.TranslateAnimation;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.lorvoro.app.lib.R;

/**
 * Abstract base for the tutorial; subclasses supply getTopMargin and onInnerViewLayoutChange, and
 * nothing in this class starts an animator itself.
 */
public abstract class TutorialBehavior {
    /**
     * Length in milliseconds of most steps. It is public, static and not final, and it is read
     * when each animator is built, so a change affects only animators created afterwards. pressTap
     * uses half of it for its tap mark, 250 ms at the default 500.
     */
    public static int ANIMATION_DURATION = 500;

    /**
     * Root view that every findViewById in this class searches.
     */
    private View mContentView;
    private Context mContext;
    private Resources mResources;
    /**
     * Filled once in the constructor from the default display; setupFlipper uses its widthPixels
     * as the slide distance between pages.
     */
    private DisplayMetrics mMetrics = new DisplayMetrics();
    /**
     * Highlight box (purple_focus) that most steps move, resize and restyle.
     */
    private View mFocusView;
    private View mBody;
    /**
     * View whose top margin moveFocusToTab and moveBackToBottom animate between 0 and
     * getTopMargin().
     */
    private View mInnerView;

    /**
     * Looks up the focus, body and inner views once, so contentView must already contain those
     * ids; all other views are looked up again each time a step is built.
     */
    public TutorialBehavior(Context context, View contentView) {
        mContentView = contentView;
        mContext = context;
        mResources = context.getResources();
        mFocusView = mContentView.findViewById(R.id.purple_focus);
        mBody = mContentView.findViewById(R.id.body);
        mInnerView = mContentView.findViewById(R.id.inner);
        WindowManager windowManager = (WindowManager) mContext.getSystemService(
                Context.WINDOW_SERVICE);
        // getMetrics fills mMetrics in place with the default display's size and density.
        Display display = windowManager.getDefaultDisplay();
        display.getMetrics(mMetrics);
    }

    /**
     * Slide in the tip  and move back to the bottom
     */
    protected Animator moveBackToBottom() {
        // Runs in two phases: first the top text slides out to the right, then the bottom text,
        // inner margin, focus box, border and underline all animate together.
        AnimatorSet animatorSet = new AnimatorSet();
        // With a single target value, ObjectAnimator starts from the property's current value, so
        // the bottom text returns to translationX 0 from wherever moveFocusToTab pushed it.
        final ObjectAnimator slideBottomTextAnimator = ObjectAnimator.ofFloat(
                getBottomText(), "translationX", 0);
        // Moves the top text right by the full content width, for example 1080 px on a
        // 1080-px-wide content view, which takes it off screen.
        final ObjectAnimator slideTopTextAnimator = ObjectAnimator.ofFloat(
                mContentView.findViewById(R.id.top_text), "translationX", mContentView.getWidth());

        AnimatorSet set = new AnimatorSet();

        // Brings translationY back to 0, undoing the negative offset that moveFocusToTab applies,
        // so the focus box returns to its laid-out position.
        final ObjectAnimator moveFocusViewToBottom = ObjectAnimator
                .ofFloat(mFocusView, "translationY", 0);

        // Grows the inner view's top margin from 0 to the subclass's getTopMargin(). The listener
        // rewrites the layout params on every frame so the layout reflows, and those params must
        // be FrameLayout.LayoutParams or the cast fails.
        ValueAnimator valueAnimator = ValueAnimator.ofInt(0, getTopMargin());
        valueAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                FrameLayout.LayoutParams layoutParams
                        = (FrameLayout.LayoutParams) mInnerView.getLayoutParams();
                layoutParams.topMargin = (int) (((Integer) (animation.getAnimatedValue())));
                mInnerView.setLayoutParams(layoutParams);
            }
        });

        final ObjectAnimator underLineMove = ObjectAnimator
                .ofFloat(getUnderLineFocus(), "translationX", 0);
        // Fades the underline out while underLineMove slides it back to translationX 0.
        final ObjectAnimator underLineAlpha = ObjectAnimator.ofFloat(getUnderLineFocus(), "alpha", 0);

        // Fades the focus box's border stroke in from transparent to opaque.
        Animator borderRadiusAnimator = getAlphaBorderAnimator(mFocusView);

        setupDurarion(ANIMATION_DURATION,
                slideTopTextAnimator,
                moveFocusViewToBottom,
                valueAnimator,
                borderRadiusAnimator,
                underLineAlpha);

        set.playTogether(slideBottomTextAnimator,
                valueAnimator,
                moveFocusViewToBottom,
                borderRadiusAnimator,
                underLineMove,
                underLineAlpha);

        // playSequentially makes the grouped set wait until the top-text slide has finished.
        animatorSet.playSequentially(slideTopTextAnimator, set);

        // At start, resets the underline to one third of the body width, which is one tab wide,
        // for example 300 px for a 900-px body. This casts the underline to ViewGroup and its
        // params to FrameLayout.LayoutParams.
        setupCallback(animatorSet, new Callback() {
            @Override
            public void callback(Animator animation) {
                // Restore underline width
                ViewGroup v = (ViewGroup) getUnderLineFocus();
                FrameLayout.LayoutParams layoutParams
                        = (FrameLayout.LayoutParams) v.getLayoutParams();
                layoutParams.width = mBody.getMeasuredWidth() / 3;
                v.setLayoutParams(layoutParams);
            }
        }, new Callback() {
            // At end, gives the top tab its transparent border background and rebuilds the library
            // body as ALL_TITLES.
            @Override
            public void callback(Animator animation) {
                ((View) mContentView.findViewById(R.id.top_tab))
                        .setBackgroundResource(R.drawable.tutorial_transparent_border);
                setContentType(TutorialContentView.TutorialContentType.ALL_TITLES);
            }
        });
        return animatorSet;
    }

    protected Animator moveFocusToTab() {
        // Works as the reverse of moveBackToBottom. The bottom text slides off to the left, then
        // the focus box climbs to the tab row while the inner margin collapses to 0 and the tip
        // text is swapped.
        AnimatorSet animatorSet = new AnimatorSet();

        // Move tip to Top from left sliding.
        View tipText = getBottomText();
        // Upward travel of the focus box: body height minus its own height minus the top tab
        // height, for example 1000 - 100 - 120 = 780 px, applied as translationY -780. Measured
        // sizes are 0 before layout, so this step must be built after the views are measured.
        int distance = mBody.getMeasuredHeight() - mFocusView.getMeasuredHeight()
                - mResources.getDimensionPixelSize(R.dimen.tutorial_top_tab_height);

        // Slides the bottom text left by the focus box's width.
        final ObjectAnimator moveTextAnimator = ObjectAnimator
                .ofFloat(tipText, "translationX", mFocusView.getWidth() * -1);

        // With duration 0, and no duration set on the inner set, the tip changes to
        // explore_different and its translationX jumps from the right edge to 0 as soon as the
        // second phase starts.
        Animator changeTipAnimator = getChangeTextAndSlideInAnimator(
                R.string.explore_different, true);
        changeTipAnimator.setDuration(0);

        AnimatorSet set = new AnimatorSet();

        final ObjectAnimator moveFocusViewAnimator = ObjectAnimator
                .ofFloat(mFocusView, "translationY", distance * -1);

        // Starts from whatever top margin the inner view has now, not from a fixed value.
        ValueAnimator topMarginValueAnimator
                = ValueAnimator.ofInt(
                ((FrameLayout.LayoutParams) mInnerView.getLayoutParams()).topMargin, 0);
        topMarginValueAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                FrameLayout.LayoutParams layoutParams
                        = (FrameLayout.LayoutParams) mInnerView.getLayoutParams();
                layoutParams.topMargin = (int) (((Integer) (animation.getAnimatedValue())));
                mInnerView.setLayoutParams(layoutParams);
            }
        });


        Animator borderRadiusAnimator = getAlphaBorderAnimator(mFocusView);

        setupDurarion(ANIMATION_DURATION,
                moveTextAnimator,
                moveFocusViewAnimator,
                topMarginValueAnimator,
                borderRadiusAnimator);

        set.playTogether(topMarginValueAnimator,
                moveFocusViewAnimator,
                borderRadiusAnimator,
                changeTipAnimator);

        animatorSet.playSequentially(moveTextAnimator, set);

        // Resets the underline width at start, as in moveBackToBottom; at end the top tab's
        // background is cleared.
        setupCallback(animatorSet, new Callback() {
            @Override
            public void callback(Animator animation) {
                // Restore underline width
                ViewGroup v = (ViewGroup) getUnderLineFocus();
                FrameLayout.LayoutParams layoutParams
                        = (FrameLayout.LayoutParams) v.getLayoutParams();
                layoutParams.width = mBody.getMeasuredWidth() / 3;
                v.setLayoutParams(layoutParams);
            }
        }, new Callback() {
            @Override
            public void callback(Animator animation) {
                ((View) mContentView.findViewById(R.id.top_tab)).setBackground(null);
            }
        });

        return animatorSet;
    }

    protected Animator focusOnRecentTab() {
        // Fades the underline in and rebuilds the library body as RECENT while fading it in.
        // setDuration on the set gives both children ANIMATION_DURATION.
        AnimatorSet animatorSet = new AnimatorSet();
        final Animator fadeRecentTextAnimator
                = getBodyAlphaAnimator(TutorialContentView.TutorialContentType.RECENT);
        Animator underlineFadeOutAnimator
                = ObjectAnimator.ofFloat(getUnderLineFocus(), "alpha", 0, 1);
        animatorSet.playTogether(underlineFadeOutAnimator, fadeRecentTextAnimator);
        animatorSet.setDuration(ANIMATION_DURATION);
        // There is no start callback. At end, all tab texts get the default colour first, so the
        // previous highlight is cleared before text_recent receives the focus colour.
        setupCallback(animatorSet, null, new Callback() {
            @Override
            public void callback(Animator animation) {
                setTabTextDefaultColor();
                TextView textView = (TextView) getContentView().findViewById(R.id.text_recent);
                textView.setTextColor(mResources.getColor(R.color.tutorial_tab_text_color_focus));
            }
        });
        return animatorSet;
    }

    protected Animator pressTap(float distance, TutorialContentView.TutorialContentType type,
            int resId, final int id) {
        // distance is an absolute translationX for the underline, not an offset from its current
        // position.
        final ObjectAnimator underLineMove = ObjectAnimator
                .ofFloat(getUnderLineFocus(), "translationX", distance);

        // Drives the tap mark on the ImageView resId: baseLength runs from 0 to 100, and each
        // frame builds a new rounded square of that size.
        ValueAnimator valueAnimator = ValueAnimator.ofInt(0, 100);
        final ImageView tab = ((ImageView)(mContentView.findViewById(resId)));
        valueAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                int baseLength = (int) animation.getAnimatedValue();
                RoundRectShape rect = new RoundRectShape(
                        new float[] { baseLength, baseLength, baseLength, baseLength,
                        baseLength, baseLength, baseLength, baseLength }, null, null);
                rect.resize(baseLength, baseLength);

                ShapeDrawable shapeDrawable = new ShapeDrawable(rect);
                shapeDrawable.getPaint().setColor(mResources.getColor(R.color.borderColor));
                shapeDrawable.setIntrinsicHeight(baseLength);
                shapeDrawable.setIntrinsicWidth(baseLength);
                // Alpha falls as the mark grows: baseLength 0 gives 255, 50 gives 127 and 100
                // gives 0, so the mark ends invisible.
                shapeDrawable.setAlpha((int) ((((float) (100 - baseLength) / 100.0f) * 255)));

                // Replacing the drawable on every frame is what makes the size change visible; the
                // last frame leaves a fully transparent drawable on the tab.
                tab.setImageDrawable(shapeDrawable);
            }
        });

        // Rebuilds the body as type when the fade starts.
        Animator animator = getBodyAlphaAnimator(type);

        AnimatorSet set = new AnimatorSet();
        set.playTogether(animator, underLineMove);

        // 250 ms at the default duration. finalSet gets no duration of its own, so this value
        // stands.
        valueAnimator.setDuration(ANIMATION_DURATION / 2);

        AnimatorSet finalSet = new AnimatorSet();
        // The tap mark plays first, then the underline move and the body fade run together.
        finalSet.playSequentially(valueAnimator, set);
        // Because set is in this list, it imposes ANIMATION_DURATION on both of its children as
        // well.
        setupDurarion(ANIMATION_DURATION, underLineMove, animator, set);

        // At end, clears every tab's highlight, then gives the TextView id the focus colour.
        setupCallback(finalSet, null, new Callback() {
            @Override
            public void callback(Animator animation) {
                setTabTextDefaultColor();
                TextView textView = (TextView) getContentView().findViewById(id);
                textView.setTextColor(mResources.getColor(R.color.tutorial_tab_text_color_focus));
            }
        });
        return finalSet;
    }

    /**
     * Swaps the library body's content to type at the moment the fade starts, then fades the body
     * from alpha 0 to 1. No duration is set here; callers set it directly or through a parent set.
     */
    protected Animator getBodyAlphaAnimator(
            final TutorialContentView.TutorialContentType type) {
        ObjectAnimator animator = ObjectAnimator.ofFloat(getLibraryBody(), "alpha", 0, 1);
        setupCallback(animator, new Callback() {
            @Override
            public void callback(Animator animation) {
                setContentType(type);
            }
        }, null);
        return animator;
    }


    protected Animator pressAllTitles() {
        // Targets the second tab: the underline moves one third of the body width, for example 300
        // px for a 900-px body.
        float distance = mBody.getMeasuredWidth() / 3.0f;
        return pressTap(distance,
                TutorialContentView.TutorialContentType.ALL_TITLES,
                R.id.title_tab, R.id.text_title);
    }

    protected Animator pressShelfs() {
        // Targets the third tab: two thirds of the body width less the page padding, for example
        // 600 - 30 = 570 px for a 900-px body with 30 px of padding.
        float distance = mBody.getMeasuredWidth() / 3.0f * 2.0f
                - mResources.getDimensionPixelOffset(R.dimen.tutorial_page_padding);
        return pressTap(distance,
                TutorialContentView.TutorialContentType.SHELVES,
                R.id.shelve_tab, R.id.text_shelves);
    }

    protected Animator moveFocusFromFilterToTab() {
        // Takes the focus from the filter row back up to the tab row. It shifts all_item_text from
        // the focus colour to the normal colour, slides the tip text in from the left, and
        // rebuilds the body as ALL_TITLES when done.
        final View filter = mContentView.findViewById(R.id.library_filter);
        final TextView textView = ((TextView) mContentView.findViewById(R.id.all_item_text));
        ValueAnimator valueAnimator = ValueAnimator.ofInt(mFocusView.getMeasuredHeight(),
                filter.getMeasuredHeight());
        valueAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                FrameLayout.LayoutParams layoutParams
                        = (FrameLayout.LayoutParams) mFocusView.getLayoutParams();
                layoutParams.height = (int) (((Integer) (animation.getAnimatedValue())));
                mFocusView.setLayoutParams(layoutParams);

            }
        });

        Animator fadeTextAnimator = null;
        // ValueAnimator.ofArgb needs API 21. On older versions the text instead fades in from
        // alpha 0, and its colour is set to the normal colour when that fade starts.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            fadeTextAnimator = ValueAnimator.ofArgb(mResources.getColor(R.color.tutorial_tab_text_color_focus),
                mResources.getColor(R.color.tutorial_tab_text_color));
            ((ValueAnimator) fadeTextAnimator).addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                    public void onAnimationUpdate(ValueAnimator animation) {
                        textView.setTextColor((int) animation.getAnimatedValue());
                    }
                });
        } else {
            fadeTextAnimator =  ObjectAnimator.ofFloat(textView, "alpha", 0 , 1);
            setupCallback(fadeTextAnimator , new Callback() {
                @Override
                public void callback(Animator animation) {
                    textView.setTextColor(mResources.getColor(R.color.tutorial_tab_text_color));
                }
            }, null);
        }

        // Same upward travel as in moveFocusToTab, so the focus box lands on the tab row.
        int distance = mBody.getMeasuredHeight() - mFocusView.getMeasuredHeight()
                - mResources.getDimensionPixelSize(R.dimen.tutorial_top_tab_height);

        final ObjectAnimator moveFocusViewToBottom = ObjectAnimator
                .ofFloat(mFocusView, "translationY", distance * -1);

        Animator borderRadiusAnimator = getAlphaBorderAnimator(mFocusView);

        AnimatorSet tempSet = new AnimatorSet();
        // tempSet is in this list, so every animator it plays runs for ANIMATION_DURATION,
        // including the tip slide-in.
        setupDurarion(ANIMATION_DURATION,
                valueAnimator,
                moveFocusViewToBottom,
                borderRadiusAnimator,
                fadeTextAnimator,
                tempSet);

        tempSet.playTogether(moveFocusViewToBottom,
                borderRadiusAnimator,
                fadeTextAnimator,
                getChangeTextAndSlideInAnimator(R.string.explore_different, false));

        setupCallback(tempSet, null, new Callback() {
            @Override
            public void callback(Animator animation) {
                setContentType(TutorialContentView.TutorialContentType.ALL_TITLES);
            }
        });

        return tempSet;
    }


    protected Animator focusOnFilter() {
        // Moves the focus box to the filter row, fades the underline out, shifts all_item_text to
        // the focus colour and slides in the filter_and_sort tip from the right.
        final View filter = mContentView.findViewById(R.id.library_filter);
        final TextView textView = ((TextView) mContentView.findViewById(R.id.all_item_text));

        ValueAnimator valueAnimator = ValueAnimator.ofInt(mFocusView.getMeasuredHeight(),
                filter.getMeasuredHeight());
        valueAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                FrameLayout.LayoutParams layoutParams
                        = (FrameLayout.LayoutParams) mFocusView.getLayoutParams();
                layoutParams.height = (int) (((Integer) (animation.getAnimatedValue())));
                mFocusView.setLayoutParams(layoutParams);
            }
        });

        final Animator underlineFadeOutAnimator
                = ObjectAnimator.ofFloat(getUnderLineFocus(), "alpha", 1, 0);

        Animator fadeTextAnimator = null;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            fadeTextAnimator = ValueAnimator.ofArgb(mResources.getColor(R.color.tutorial_tab_text_color),
                mResources.getColor(R.color.tutorial_tab_text_color_focus));
            ((ValueAnimator) fadeTextAnimator).addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                    public void onAnimationUpdate(ValueAnimator animation) {
                        textView.setTextColor((int) animation.getAnimatedValue());
                    }
                });
        } else {
            fadeTextAnimator =  ObjectAnimator.ofFloat(textView, "alpha", 0 , 1);
            setupCallback(fadeTextAnimator , new Callback() {
                @Override
                public void callback(Animator animation) {
                    textView.setTextColor(mResources.getColor(R.color.tutorial_tab_text_color_focus));
                }
            }, null);
        }


        // Subtracts the focus height twice, so the box stops one focus height lower than the
        // tab-row position, for example 1000 - 200 - 120 = 680 px up instead of 780.
        int distance = mBody.getMeasuredHeight() - mFocusView.getMeasuredHeight() * 2
                - mResources.getDimensionPixelSize(R.dimen.tutorial_top_tab_height);

        final ObjectAnimator moveFocusViewToBottom
                = ObjectAnimator.ofFloat(mFocusView, "translationY", distance * -1);

        Animator borderRadiusAnimator = getAlphaBorderAnimator(mFocusView);
        AnimatorSet tempSet = new AnimatorSet();
        setupDurarion(ANIMATION_DURATION,
                valueAnimator,
                moveFocusViewToBottom,
                borderRadiusAnimator,
                fadeTextAnimator,
                tempSet);

        tempSet.playTogether(moveFocusViewToBottom,
                underlineFadeOutAnimator,
                fadeTextAnimator,
                borderRadiusAnimator,
                getChangeTextAndSlideInAnimator(R.string.filter_and_sort, true));
        // At end: ALL_TITLES content, underline translationX reset to 0 so it sits under the first
        // tab again, and every tab text back to the default colour.
        setupCallback(tempSet, null, new Callback() {
            @Override
            public void callback(Animator animation) {
                setContentType(TutorialContentView.TutorialContentType.ALL_TITLES);
                // Reset underline position
                getUnderLineFocus().setTranslationX(0);
                setTabTextDefaultColor();
            }
        });
        return tempSet;
    }

    protected Animator changeFocusFromGridToFilter() {
        // These locals shadow the fields but hold the same views, read through the getters.
        View mContentView = getContentView();
        View mFocusView = getFocusView();
        View mBody = getBody();

        // Widens the focus box from the display-type button to the filter row and squares its
        // corners. It also fades the button out, fades all_item_text in, and scales the body back
        // to 1.
        final View displayChangeButton = mContentView.findViewById(R.id.display_type);
        final TextView textView = ((TextView) mContentView.findViewById(R.id.all_item_text));

        // reverse true animates the corner radius from display_type_radius down to 0.
        Animator borderAnimator = getRadiusBorderAnimator(mFocusView, true);

        final ValueAnimator buttonAlphaAnimator = ValueAnimator.ofFloat(1, 0);
        buttonAlphaAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                float alpha = (float)animation.getAnimatedValue();
                displayChangeButton.setAlpha(alpha);
            }
        });

        final ValueAnimator textAlphaAnimator = ValueAnimator.ofFloat(0, 1);
        textAlphaAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                float alpha = (float)animation.getAnimatedValue();
                textView.setAlpha(alpha);
            }
        });

        ViewGroup filter = (ViewGroup) mContentView.findViewById(R.id.library_filter);

        // Width runs from the button's width to the filter's width less padding on both sides, for
        // example 1000 - 2 * 30 = 940 px. Each frame also pins the height to the filter's measured
        // height.
        final ValueAnimator widthAnimator = ValueAnimator.ofInt(displayChangeButton.getWidth(),
                filter.getMeasuredWidth() -
                        mResources.getDimensionPixelOffset(R.dimen.tutorial_page_padding) * 2);
        widthAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                FrameLayout.LayoutParams layoutParams
                        = (FrameLayout.LayoutParams) mFocusView.getLayoutParams();
                layoutParams.width = (int) (((Integer) (animation.getAnimatedValue())));
                layoutParams.height = filter.getMeasuredHeight();
                mFocusView.setLayoutParams(layoutParams);
            }
        });
        final int margin = getContext().getResources()
                .getDimensionPixelOffset(R.dimen.focus_margin);

        // Right margin and right padding move together from -2 to focus_margin pixels.
        final ValueAnimator rightAnimator = ValueAnimator.ofInt(-2, margin);
        rightAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                FrameLayout.LayoutParams layoutParams
                        = (FrameLayout.LayoutParams) mFocusView.getLayoutParams();
                layoutParams.rightMargin = (int) (((Integer) (animation.getAnimatedValue())));
                mFocusView.setLayoutParams(layoutParams);
                mFocusView.setPadding(mFocusView.getPaddingLeft(), 0,
                        (int) (((Integer) (animation.getAnimatedValue()))), 0);

            }
        });

        // Scales to 1 from the current value, so a body enlarged by focusOnListAndGrid returns to
        // normal size. The pivot x is set from mBody.getRight() and the pivot y to 0 when the
        // scale starts.
        final Animator scalePanelAnimatorX
                = genFloatObjectAnimator(mBody, "scaleX", new Callback() {
            @Override
            public void callback(Animator animation) {
                mBody.setPivotX(mBody.getRight());
            }
        }, null,1);

        final Animator scalePanelAnimatorY
                = genFloatObjectAnimator(mBody, "scaleY", new Callback() {
            @Override
            public void callback(Animator animation) {
                mBody.setPivotY(0);
            }
        }, null,1);

        AnimatorSet animatorSet1 = new AnimatorSet();
        // animatorSet1 is in this list, so every child it plays runs for ANIMATION_DURATION. That
        // includes buttonAlphaAnimator and the body and tip animators, which get no duration of
        // their own.
        setupDurarion(ANIMATION_DURATION,
                borderAnimator,
                widthAnimator,
                scalePanelAnimatorX,
                scalePanelAnimatorY,
                textAlphaAnimator,
                rightAnimator,
                animatorSet1);

        animatorSet1.playTogether(borderAnimator,
                buttonAlphaAnimator,
                widthAnimator,
                scalePanelAnimatorX,
                scalePanelAnimatorY,
                textAlphaAnimator,
                rightAnimator,
                getBodyAlphaAnimator(TutorialContentView.TutorialContentType.ALL_TITLES),
                getChangeTextAndSlideInAnimator(R.string.filter_and_sort, false));
        // Sets the focus colour on all_item_text at start, while that text's alpha is still fading
        // in from 0.
        setupCallback(animatorSet1, new Callback() {
            @Override
            public void callback(Animator animation) {
                textView.setTextColor(
                        mResources.getColor(R.color.tutorial_tab_text_color_focus));
            }
        }, null);
        return  animatorSet1;
    }

    protected Animator focusOnListAndGrid() {
        // Reverses changeFocusFromGridToFilter. The corner radius grows with the thicker list_grid
        // stroke, the display-type button fades in and all_item_text fades out. The body scales up
        // to 1.2 about the pivot set at start and is rebuilt as LIST.
        View mFocusView = getFocusView();

        final View displayChangeButton = mContentView.findViewById(R.id.display_type);
        final TextView textView = ((TextView) mContentView.findViewById(R.id.all_item_text));

        // reverse false grows the radius from 0 to display_type_radius; listGrid true picks
        // list_grid_stroke_width.
        Animator borderAnimator = getRadiusBorderAnimator(mFocusView, false, true);

        final ValueAnimator buttonAlphaAnimator = ValueAnimator.ofFloat(0, 1);
        buttonAlphaAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                float alpha = (float)animation.getAnimatedValue();
                displayChangeButton.setAlpha(alpha);
            }
        });

        final ValueAnimator textAlphaAnimator = ValueAnimator.ofFloat(1, 0);
        textAlphaAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                float alpha = (float)animation.getAnimatedValue();
                textView.setAlpha(alpha);
            }
        });

        final Animator scalePanelAnimatorX
            = genFloatObjectAnimator(mBody, "scaleX", new Callback() {
            @Override
            public void callback(Animator animation) {
                mBody.setPivotX(mBody.getRight());
            }
        }, null,1.2f);

        final Animator scalePanelAnimatorY
            = genFloatObjectAnimator(mBody, "scaleY", new Callback() {
            @Override
            public void callback(Animator animation) {
                mBody.setPivotY(0);
            }
        }, null,1.2f);

        final Animator animator = getBodyAlphaAnimator(TutorialContentView
                .TutorialContentType.LIST);
        // Start delay of 1000 ms at the default duration. AnimatorSet.setDuration changes child
        // durations but not start delays, so the LIST content fades in after the 500-ms scaling
        // has finished.
        animator.setStartDelay(ANIMATION_DURATION * 2);

        // Right margin and right padding shrink from focus_margin to -1.
        final ValueAnimator rightAnimator = ValueAnimator.ofInt(getContext().getResources()
                .getDimensionPixelOffset(R.dimen.focus_margin), -1);
        rightAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                FrameLayout.LayoutParams layoutParams
                        = (FrameLayout.LayoutParams) mFocusView.getLayoutParams();
                layoutParams.rightMargin = (int) (((Integer) (animation.getAnimatedValue())));
                mFocusView.setLayoutParams(layoutParams);
                mFocusView.setPadding(mFocusView.getPaddingLeft(), 0,
                        (int) (((Integer) (animation.getAnimatedValue()))), 0);
            }
        });

        AnimatorSet animatorSet1 = new AnimatorSet();

        setupDurarion(ANIMATION_DURATION,
                borderAnimator,
                buttonAlphaAnimator,
                scalePanelAnimatorX,
                scalePanelAnimatorY,
                textAlphaAnimator,
                animator,
                animatorSet1,
                rightAnimator);

        animatorSet1.playTogether(borderAnimator,
                buttonAlphaAnimator,
                scalePanelAnimatorX,
                scalePanelAnimatorY,
                textAlphaAnimator,
                animator,
                rightAnimator,
                getChangeTextAndSlideInAnimator(R.string.change_layout, true));
        return  animatorSet1;
    }

    /**
     * Flips to the next page with a horizontal slide.
     */
    public Animator moveToPage(boolean left) {
        // The flipper's own view animations do the slide. left only picks the direction, and
        // showNext always advances to the next child.
        setupFlipper(left);
        // This 0-to-1 ValueAnimator has no update listener and keeps the default duration; it only
        // acts as a trigger, since showNext runs when it starts.
        ValueAnimator valueAnimator = ValueAnimator.ofInt(0, 1);
        setupCallback(valueAnimator, new Callback() {
            @Override
            public void callback(Animator animation) {
                ((ViewFlipper)(mContentView.findViewById(R.id.flipper))).showNext();
            }
        }, null);
        return valueAnimator;
    }

    /**
     * Fades the border stroke in from alpha 0 to 1 at a fixed border_radius corner, replacing
     * target's background with a new drawable on every frame.
     */
    private Animator getAlphaBorderAnimator(final View target) {
        ValueAnimator valueAnimator = ValueAnimator.ofFloat(0, 1);
        valueAnimator.setDuration(ANIMATION_DURATION);

        final float radius = mResources.getDimensionPixelSize(R.dimen.border_radius);

        valueAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    float alpha = (float) animation.getAnimatedValue();
                    GradientDrawable drawable = getBorderDrawable(alpha, radius);
                    target.setBackground(drawable);
                }
            }
        );

        return valueAnimator;
    }

    protected Animator getRadiusBorderAnimator(final View target, boolean reverse) {
        return getRadiusBorderAnimator(target, reverse, false);
    }

    /**
     * Animates the corner radius while the stroke stays fully opaque. reverse swaps the ends: true
     * runs from radius to 0, false from 0 to radius.
     */
    protected Animator getRadiusBorderAnimator(final View target, boolean reverse,
            final boolean listGrid) {
        float radiusPixels = mResources.getDimensionPixelSize(R.dimen.display_type_radius);
        ValueAnimator valueAnimator = ValueAnimator.ofFloat((reverse ? radiusPixels : 0),
                (reverse ? 0 : radiusPixels));
        valueAnimator.setDuration(ANIMATION_DURATION);
        valueAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                float radius = (float) animation.getAnimatedValue();
                GradientDrawable drawable = getBorderDrawable(1, radius, listGrid);
                target.setBackground(drawable);
            }
        });
        return valueAnimator;
    }

    private GradientDrawable getBorderDrawable(float alpha, float radius) {
        return getBorderDrawable(alpha, radius, false);
    }

    /**
     * Builds the fill, corner and stroke drawable used by both border animators. The fill colour
     * is fixed; only the stroke's alpha, width and the corner radius vary.
     */
    private GradientDrawable getBorderDrawable(float alpha, float radius, boolean listGrid) {
        // Alpha becomes a two-digit hex byte placed before the fixed RGB digits: 1.0 gives 255 =
        // ff, 0.5 gives 127 = 7f, and 0.02 gives 5, padded to 05. Input must lie in 0..1, since
        // 255 is the largest value that fits in two hex digits.
        String alphaStr = Integer.toHexString((int) (255 * alpha));
        if (alphaStr.length() == 1) {
            alphaStr = "0" + alphaStr;
        }
        int strokeWidth = 0;
        if (listGrid) {
            strokeWidth = mResources.getDimensionPixelSize(R.dimen.list_grid_stroke_width);
        } else {
            strokeWidth = mResources.getDimensionPixelSize(R.dimen.stroke_width);
        }
        int strokeColor = Color.parseColor("#" + alphaStr + "60719d");
        int gradientColor = Color.parseColor("#E3E6EF");

        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(gradientColor);
        drawable.setCornerRadius(radius);
        drawable.setStroke(strokeWidth, strokeColor);
        return drawable;
    }

    /**
     * Sets top_tip's text to resId when the slide starts, then moves the top text's translationX
     * to 0. left true starts it just past the right edge, at content width minus its left, for
     * example 1080 - 40 = 1040 px. left false starts it one content width to the left, at -1080
     * px. No duration is set here.
     */
    protected Animator getChangeTextAndSlideInAnimator(final int resId, boolean left) {
        View topText = getTopText();
        float start = left ? mContentView.getWidth() - topText.getLeft() : mContentView.getWidth() * -1;
        float end = 0;
        return genFloatObjectAnimator(topText, "translationX", new Callback() {
            @Override
            public void callback(Animator animation) {
                ((TextView) mContentView.findViewById(R.id.top_tip)).setText(resId);
            }
        }, null, start, end);
    }

    /**
     * The incoming page slides from one screen width away to 0, and the outgoing page slides to
     * the opposite side. With left true and a 1080-px screen, the page comes in from -1080 to 0
     * and the old one goes out from 0 to 1080.
     */
    private void setupFlipper(final boolean left) {
        ViewFlipper flipper = ((ViewFlipper) mContentView.findViewById(R.id.flipper));
        TranslateAnimation animation1 = new TranslateAnimation(
                left ? mMetrics.widthPixels * -1 : mMetrics.widthPixels, 0, 0, 0);
        TranslateAnimation animation2 = new TranslateAnimation(0,
                left ? mMetrics.widthPixels : mMetrics.widthPixels * -1, 0, 0);
        animation1.setDuration(ANIMATION_DURATION);
        animation2.setDuration(ANIMATION_DURATION);
        flipper.setInAnimation(animation1);
        flipper.setOutAnimation(animation2);
    }

    /**
     * With one value, the animator starts from the property's current value; with two or more, the
     * values are explicit keyframes.
     */
    protected Animator genFloatObjectAnimator(View target, String propertyName, Callback start,
            Callback end, float... value) {
        ObjectAnimator animator = ObjectAnimator.ofFloat(target, propertyName, value);
        setupCallback(animator, start, end);
        return animator;
    }

    /**
     * Attaches optional start and end callbacks; null entries are skipped, and cancel and repeat
     * are ignored. The framework calls onAnimationEnd after onAnimationCancel, so an end callback
     * also runs when the animator is cancelled. Returns the same animator for chaining.
     */
    protected Animator setupCallback(Animator animator, final Callback start, final Callback end) {
        animator.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
                if (null != start) {
                    start.callback(animation);
                }
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                if (null != end) {
                    end.callback(animation);
                }
            }

            @Override
            public void onAnimationCancel(Animator animation) {

            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }
        });
        return animator;
    }

    protected View getTopText() {
        return mContentView.findViewById(R.id.top_text);
    }

    private View getBottomText() {
        return mContentView.findViewById(R.id.bottom_text);
    }

    private ViewGroup getLibraryBody() {
        return ((ViewGroup) mContentView.findViewById(R.id.library_body));
    }

    private View getUnderLineFocus() {
        return mContentView.findViewById(R.id.under_line_focus);
    }

    protected View getBottomArea() {
        return mContentView.findViewById(R.id.bottom_area);
    }

    /**
     * Sets the same duration on each animator. An AnimatorSet in the list imposes that duration on
     * every child it plays.
     */
    protected void setupDurarion(int duration, android.animation.Animator... animators) {
        for(Animator animator : animators) {
            animator.setDuration(duration);
        }
    }

    protected View getContentView() {
        return mContentView;
    }

    protected View getInnerView() {
        return mInnerView;
    }

    protected View getFocusView() {
        return mFocusView;
    }

    protected View getBody() {
        return mBody;
    }

    /**
     * Replaces the library body's content with a new TutorialContentView of the given type. For
     * LIST, 2 columns replace the tutorial_column resource value.
     */
    public void setContentType(TutorialContentView.TutorialContentType type) {
        int column = mResources.getInteger(R.integer.tutorial_column);
        if (type == TutorialContentView.TutorialContentType.LIST) {
            column = 2;
        }
        TutorialContentView
                contentView = new TutorialContentView(mContext, type, column, 4, 20);
        // Removes children one at a time from index 0 until none remain, so afterwards the body
        // holds only the new view.
        while (getLibraryBody().getChildCount() > 0) {
            getLibraryBody().removeViewAt(0);
        }
        getLibraryBody().addView(contentView, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT));
    }

    public Context getContext() {
        return mContext;
    }

    public DisplayMetrics getMetrics() {
        return mMetrics;
    }

    protected void setTabTextDefaultColor() {
        // Casts each child of top_tab to TextView, so that container must hold only TextViews.
        ViewGroup tabs = ((ViewGroup)mContentView.findViewById(R.id.top_tab));
        for (int i = 0; i < tabs.getChildCount(); i++) {
            TextView textView = (TextView) tabs.getChildAt(i);
            textView.setTextColor(mResources.getColor(R.color.tutorial_tab_text_color));
        }
    }

    protected int getInnerHeight() {
        // Sum of the measured heights of the top text, body and bottom text; any view not yet
        // measured adds 0.
        int innerViewHeight = getTopText().getMeasuredHeight() + getBody().getMeasuredHeight() +
                getContentView().findViewById(R.id.bottom_text).getMeasuredHeight();
        return innerViewHeight;
    }

    /**
     * Final top margin of the inner view when moveBackToBottom brings the focus back down.
     */
    public abstract int getTopMargin();

    /**
     * Parameters mirror View.OnLayoutChangeListener.onLayoutChange; no code in this class calls
     * it.
     */
    public abstract void onInnerViewLayoutChange(View v, int left, int top, int right, int bottom,
                                                 int oldLeft, int oldTop, int oldRight, int oldBottom);


    /**
     * Hook that setupCallback runs with the animator that started or ended.
     */
    interface Callback {
        void callback(Animator animation);
    }
}
