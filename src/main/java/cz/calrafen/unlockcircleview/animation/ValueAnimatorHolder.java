/*
 * Attaches a ValueAnimator to the AnimationHolder base and subscribes the holder to that
 * animator's lifecycle and per-frame events.
 */
package cz.calrafen.unlockcircleview.animation;

import android.animation.ValueAnimator;

public class ValueAnimatorHolder extends AnimationHolder {

    private ValueAnimator valueAnimator;

    public ValueAnimator getValueAnimator() {
        return valueAnimator;
    }

    public void setValueAnimator(final ValueAnimator valueAnimator) {
        this.valueAnimator = valueAnimator;
        // Each call adds this holder as a listener to the newly given animator, and a null
        // animator fails here.
        this.valueAnimator.addListener(this);
        this.valueAnimator.addUpdateListener(this);
    }
}
