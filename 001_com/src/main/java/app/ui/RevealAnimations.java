/*
 * Plays a circular reveal on a view and forwards the animator's start, end and cancel events to a
 * RevealListener. It needs the view to be laid out, because the centre and radius come from its
 * current width and height.
 */
package app.ui;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.annotation.TargetApi;
import android.os.Build;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewAnimationUtils;

public abstract class RevealAnimations {
    public static int duration = 400;

    /**
     * ViewAnimationUtils.createCircularReveal exists only from API 21, so callers must check the
     * version first.
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public static void startReveal(final View revealableView, final RevealListener listener) {

        // The centre sits 24dp in from the right edge at half the height: a 360x100 px view at
        // density 2 gives cx 312, cy 50 and a final radius of 360.
        int cx = revealableView.getWidth() - (int) TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP, 24f, revealableView.getResources().getDisplayMetrics());
        int cy = revealableView.getHeight() / 2;

        int initialRadius = 0;
        int finalRadius = Math.max(revealableView.getWidth(), revealableView.getHeight());
        Animator anim =
                ViewAnimationUtils.createCircularReveal(revealableView, cx, cy, initialRadius, finalRadius);

        revealableView.setVisibility(View.VISIBLE);
        AnimatorListenerAdapter listenerAdapter = new AnimatorListenerAdapter() {
            @Override
            public void onAnimationRepeat(Animator animation) {

            }

            @Override
            public void onAnimationCancel(Animator animation) {
                // Animator also calls onAnimationEnd after a cancel, so the listener receives both
                // events.
                listener.onAnimationCancel(revealableView);
            }

            @Override
            public void onAnimationStart(Animator animation) {
                listener.onAnimationStart(revealableView);
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                listener.onAnimationEnd(revealableView);
            }
        };
        anim.addListener(listenerAdapter);
        anim.start();
    }

    /**
     * startReveal ignores the boolean each callback returns.
     */
    public interface RevealListener {
        boolean onAnimationStart(View view);

        boolean onAnimationEnd(View view);

        boolean onAnimationCancel(View view);
    }

}
