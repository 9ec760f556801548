/*
 * Attaches an ObjectAnimator to the shared AnimationHolder base. Unlike the value holder, setting
 * the animator here registers no listeners on it.
 */
package cz.calrafen.unlockcircleview.animation;

import android.animation.ObjectAnimator;

public class ObjectAnimatorHolder extends AnimationHolder {

    private ObjectAnimator objectAnimator;
    
    public ObjectAnimator getObjectAnimator() {
        return objectAnimator;
    }

    public void setObjectAnimator(final ObjectAnimator objectAnimator) {
        this.objectAnimator = objectAnimator;
    }
}
