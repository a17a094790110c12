/*
 * Animates a view shut or open along one axis: width in portrait, height in landscape, judged from
 * the activity's current configuration. collapseView shrinks the view from its measured size to
 * zero and then hides it with GONE. expandView measures the full size, zeroes the layout size,
 * makes the view visible and grows it back. Both write the layout parameter and call requestLayout
 * on every frame. Both run for as many ms as the size has dp, so the speed stays near 1dp per ms.
 */
package com.lanroto.qave.common;

import android.app.Activity;
import android.content.res.Configuration;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Transformation;

public class Animation {

    private static int getScreenOrientation(Activity activity) {
        return activity.getResources().getConfiguration().orientation;
    }

    public static void collapseView(final View view, Activity activity) {
        if (view == null) return;
        final boolean orientationPortrait = getScreenOrientation(activity) == Configuration.ORIENTATION_PORTRAIT;
        // Uses the size from the last measure pass, so the view must already have been laid out;
        // it also needs layout params, since every frame writes them.
        final int initialSize = !orientationPortrait ? view.getMeasuredHeight() : view.getMeasuredWidth();

        android.view.animation.Animation anim = new android.view.animation.Animation() {
            @Override
            protected void applyTransformation(float interpolatedTime, Transformation t) {
                // On the last frame the view is hidden rather than sized to zero, and its width or
                // height param keeps the previous frame's value; expandView overwrites that param
                // before showing the view again.
                if (interpolatedTime == 1) {
                    view.setVisibility(View.GONE);
                } else {
                    if (!orientationPortrait) {
                        // Size shrinks linearly: with initialSize 200 and interpolatedTime 0.25
                        // the param becomes 200 - 50 = 150.
                        view.getLayoutParams().height = initialSize - (int) (initialSize * interpolatedTime);
                    } else {
                        view.getLayoutParams().width = initialSize - (int) (initialSize * interpolatedTime);
                    }
                    view.requestLayout();
                }
            }

            @Override
            public boolean willChangeBounds() {
                return true;
            }
        };

        // Collapse speed of 1dp/ms
        anim.setDuration((int) (initialSize / view.getContext().getResources().getDisplayMetrics().density));
        // Duration example: 300 px at density 2 is 150 dp, so 150 ms; a zero size gives a zero
        // duration.
        view.startAnimation(anim);
    }

    public static void expandView(final View view, Activity activity) {
        if (view == null) return;
        final boolean orientationPortrait = getScreenOrientation(activity) == Configuration.ORIENTATION_PORTRAIT;

        // Measure before zeroing the size below, so targetSize holds the full size along the
        // animated axis: the parent's size there, as MATCH_PARENT gives on the last frame, and the
        // content's size across it.
        View parent = (View) view.getParent();
        // The parent must be a View that has already been laid out, because its current width or
        // height sets the target size.
        int matchParent = View.MeasureSpec.makeMeasureSpec(orientationPortrait ? parent.getWidth() : parent.getHeight(), View.MeasureSpec.EXACTLY);
        int wrapContent = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
        view.measure(orientationPortrait ? matchParent : wrapContent,
                orientationPortrait ? wrapContent : matchParent);
        final int targetSize = !orientationPortrait ? view.getMeasuredHeight() : view.getMeasuredWidth();

        // Zeroing comes before VISIBLE so the view turns visible at zero size and grows from
        // there.
        if (!orientationPortrait) {
            view.getLayoutParams().height = 0;
        } else {
            view.getLayoutParams().width = 0;
        }
        view.setVisibility(View.VISIBLE);

        android.view.animation.Animation anim = new android.view.animation.Animation() {
            @Override
            protected void applyTransformation(float interpolatedTime, Transformation t) {
                if (!orientationPortrait) {
                    // The last frame hands the size back to MATCH_PARENT, so the view keeps
                    // filling the parent if the parent resizes; earlier frames scale targetSize,
                    // e.g. 400 at 0.5 gives 200.
                    view.getLayoutParams().height = interpolatedTime == 1 ? ViewGroup.LayoutParams.MATCH_PARENT : (int) (targetSize * interpolatedTime);
                } else {
                    view.getLayoutParams().width = interpolatedTime == 1 ? ViewGroup.LayoutParams.MATCH_PARENT : (int) (targetSize * interpolatedTime);
                }
                view.requestLayout();
            }

            @Override
            public boolean willChangeBounds() {
                return true;
            }
        };

        // Expansion speed of 1dp/ms
        anim.setDuration((int) (targetSize / view.getContext().getResources().getDisplayMetrics().density));
        view.startAnimation(anim);
    }

}
