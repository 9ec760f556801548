package cz.calrafen.unlockcircleview.animation;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.view.View;

/**
 * Base of the animator holders: a tag to find the animation by, the view it redraws, and whether
 * it runs (from its start until it ends or is cancelled). Each frame goes on to the update
 * listener.
 */
public class AnimationHolder implements Animator.AnimatorListener,
        ValueAnimator.AnimatorUpdateListener {

    private Object tag;
    private View view;
    private ValueAnimator.AnimatorUpdateListener animatorUpdateListener;
    private boolean animationInProgress;

    public Object getTag() {
        return tag;
    }

    public void setTag(final Object tag) {
        this.tag = tag;
    }

    public View getView() {
        return view;
    }

    public void setView(final View view) {
        this.view = view;
    }

    public void setAnimatorUpdateListener(
            final ValueAnimator.AnimatorUpdateListener animatorUpdateListener) {
        this.animatorUpdateListener = animatorUpdateListener;
    }

    public boolean isAnimationInProgress() {
        return animationInProgress;
    }

    @Override
    public void onAnimationStart(final Animator animation) {
        animationInProgress = true;
    }

    @Override
    public void onAnimationEnd(final Animator animation) {
        animationInProgress = false;
    }

    @Override
    public void onAnimationCancel(final Animator animation) {
        animationInProgress = false;
    }

    @Override
    public void onAnimationRepeat(final Animator animation) {
    }

    @Override
    public void onAnimationUpdate(final ValueAnimator animation) {
        if (animatorUpdateListener != null) {
            animatorUpdateListener.onAnimationUpdate(animation);
        }
    }
}
