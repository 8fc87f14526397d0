/*
 * Animates a view's height between zero and its natural size over 200 ms by rewriting its layout
 * params on every frame. At the end it restores WRAP_CONTENT and sets the final visibility. expand
 * measures first, so the view needs a parent that already has a width. nestedScrollTo posts the
 * scroll, so it runs after the layout already queued.
 */
package renz.javacodez.openvpn.util;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.view.View;
import android.view.ViewGroup;

import androidx.core.widget.NestedScrollView;

public class ViewAnimation {

    public interface AnimListener {
        void onFinish();
    }

    /** Grows the view from no height to its measured height, then calls the listener. */
    public static void expand(final View v, final AnimListener listener) {
        // Width exactly the parent's and height unconstrained give the full content height to grow
        // to.
        v.measure(View.MeasureSpec.makeMeasureSpec(((View) v.getParent()).getWidth(), View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        animateHeight(v, 0, v.getMeasuredHeight(), View.VISIBLE, listener);
    }

    /** Shrinks the view to no height, then hides it. */
    public static void collapse(final View v) {
        animateHeight(v, v.getHeight(), 0, View.GONE, null);
    }

    private static void animateHeight(final View v, int from, int to, final int endVisibility,
                                      final AnimListener listener) {
        // Made visible in both directions, so a collapsing view stays drawn until the animation
        // ends.
        v.setVisibility(View.VISIBLE);
        ValueAnimator animator = ValueAnimator.ofInt(from, to).setDuration(200);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                v.getLayoutParams().height = (int) animation.getAnimatedValue();
                v.requestLayout();
            }
        });
        animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                // Resets to WRAP_CONTENT so later content changes still resize the view. collapse
                // then hides it with GONE, and expand leaves it VISIBLE.
                v.getLayoutParams().height = ViewGroup.LayoutParams.WRAP_CONTENT;
                v.setVisibility(endVisibility);
                if (listener != null) listener.onFinish();
            }
        });
        animator.start();
    }

    public static void nestedScrollTo(final NestedScrollView scrollView, final View target) {
        scrollView.post(new Runnable() {
            @Override
            public void run() {
                scrollView.scrollTo(0, target.getBottom());
            }
        });
    }
}
