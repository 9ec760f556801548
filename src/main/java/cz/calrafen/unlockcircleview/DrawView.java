/*
 * Base for the shapes drawn by CircleUnlockView: each holds a centre point and a radius, derives a
 * bounding square from them, and keeps an array of tagged ValueAnimatorHolder objects.
 * setValueAnimator stores that array and calls the subclass hook onAnimationSet. The start, stop
 * and lookup methods then find a holder by comparing its tag with equals.
 */
package cz.calrafen.unlockcircleview;

import android.graphics.Rect;

import cz.calrafen.unlockcircleview.animation.ValueAnimatorHolder;
import cz.calrafen.unlockcircleview.impl.IDraw;

public abstract class DrawView implements IDraw {

	protected float x;
	protected float y;
	protected float radius;

	protected boolean isAnimated;

	public float getRadius() {
		return radius;
	}

	public void setRadius(float radius) {
		this.radius = radius;
	}

	public float getX() {
		return x;
	}

	public float getY() {
		return y;
	}

	public void setXY(float x, float y) {
		this.y = y;
		this.x = x;
	}
	
	public void setX(float x) {
		this.x = x;
	}
	
	public void setY(float y) {
		this.y = y;
	}

	/**
	 * This flag is only stored; the animation methods shown here never change it.
	 */
	public void setAniamtionProgress(boolean isAnimated) {
		this.isAnimated = isAnimated;
	}

	public boolean isAnimationInProgress() {
		return isAnimated;
	}
	
	public float getHeight() {
		return radius * 2;
	}
	
	public float getWidth() {
		return radius * 2;
	}
	
	/**
	 * Edges of the bounding square: a centre at (260, 260) with radius 60 gives top 200, left 200,
	 * right 320 and bottom 320.
	 */
	public float getTop() {
		return y - radius;
	}
	
	public float getLeft() {
		return x - radius;
	}
	
	public float getRight() {
		return x + radius;
	}
	
	public float getBottom() {
		return y + radius;
	}

	private ValueAnimatorHolder[] mValueAnimatorList;

	protected abstract void onAnimationSet();

	public void setValueAnimator(ValueAnimatorHolder[] list) {
		mValueAnimatorList = list;

		onAnimationSet();
	}

	public ValueAnimatorHolder getValueAnimatorHolder(Object tag) {

		if (mValueAnimatorList != null) {
			for (ValueAnimatorHolder valueAnimatorHolder : mValueAnimatorList) {
				// Only the first holder with a matching tag is used; with no array or no match,
				// the lookup returns null and the start method returns false.
				if (valueAnimatorHolder.getTag().equals(tag)) {
					return valueAnimatorHolder;
				}
			}
		}
		return null;
	}

	public boolean startValueAnimation(Object tag) {

		if (mValueAnimatorList != null) {
			for (ValueAnimatorHolder valueAnimatorHolder : mValueAnimatorList) {
				if (valueAnimatorHolder.getTag().equals(tag)) {
					valueAnimatorHolder.getValueAnimator().start();
					return true;
				}
			}
		}

		return false;
	}

	public void stopValueAniamtion(Object tag) {

		if (mValueAnimatorList != null) {
			for (ValueAnimatorHolder valueAnimatorHolder : mValueAnimatorList) {
				if (valueAnimatorHolder.getTag().equals(tag)) {
					valueAnimatorHolder.getValueAnimator().cancel();
					return;
				}
			}
		}
	}
	
	public void stopAllAniamtions() {
		
		if (mValueAnimatorList != null) {
			for (ValueAnimatorHolder valueAnimatorHolder : mValueAnimatorList) {
				
					valueAnimatorHolder.getValueAnimator().cancel();

			}
		}	
	}

	public boolean getPadding(Rect padding) {
		// Always reports zero padding and returns false.
		padding.set(0, 0, 0, 0);
		return false;
	}
}
