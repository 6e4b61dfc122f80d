/*
 * Fades a view in or out with an alpha animation. The visibility is set to the target state before
 * the animation starts, so the animation only changes how the view looks while the state is
 * already final.
 */
package com.belnelix.suhayl.belnelix.Public;

import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;

public class AnimationUtils {

    public static void setViewVisibleAnimated(final View view, AnimationState state, long duration) {
        // Does nothing when the view is already in the requested state; a GONE view matches
        // neither check, so it always goes through the animation.
        if (view.getVisibility() == View.VISIBLE && state == AnimationState.STATE_SHOW) return;
        if (view.getVisibility() == View.INVISIBLE && state == AnimationState.STATE_HIDDEN) return;

        float alphaFrom = 0;
        float alphaTo = 0;

        if (state == AnimationState.STATE_SHOW) {
            view.setVisibility(View.VISIBLE);
            alphaFrom = 0;
            alphaTo = 1;
        } else if (state == AnimationState.STATE_HIDDEN) {
            view.setVisibility(View.INVISIBLE);
            alphaFrom = 1;
            alphaTo = 0;
        }

        AlphaAnimation animation = new AlphaAnimation(alphaFrom, alphaTo);

        animation.setDuration(duration);
        animation.setFillAfter(true);
        animation.setAnimationListener(new Animation.AnimationListener() {

            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // Clearing the animation at the end drops the kept final alpha, so the view is
                // drawn by its own visibility and alpha again.
                view.clearAnimation();
            }
        });
        view.setAnimation(animation);
        animation.start();
    }

    public enum AnimationState {
        STATE_SHOW,
        STATE_HIDDEN,
    }
}
