/*
 * A contract for a drawable element with a position, radius, rectangular bounds and an
 * animation-progress flag. Implementers paint themselves in draw using these values; setXY sets
 * both coordinates in one call.
 */
package cz.calrafen.unlockcircleview.impl;

import android.graphics.Canvas;

public interface IDraw {

    public boolean isAnimationInProgress();

    public float getX();
    public void setX(final float x);

    public float getY();
    public void setY(final float y);

    public void setXY(final float x, final float y);


    public void setRadius(final float radius);
    public float getRadius();

    public void setAniamtionProgress(final boolean isInProgress);

    public float getWidth();
    public float getHeight();

    public float getTop();
    public float getBottom();

    public float getLeft();
    public float getRight();

    public void draw(final Canvas canvas);
}
