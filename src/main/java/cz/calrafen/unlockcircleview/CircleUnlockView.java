/*
 * A circular swipe-out control: a drag handle starts at the centre and must be pulled to the rim
 * of a larger circle. Three DrawView shapes are drawn, all centred in a square view. onTouchEvent
 * moves from idle to down (a press on the handle) to dragging (moved past the touch slop), and
 * while dragging the handle follows the finger but stops at the rim. On release, stopDrag pins the
 * handle to the rim and notifies the OnSwipeOutListener after a fast horizontal fling or a release
 * beyond the rim; otherwise it animates the handle back to the centre.
 */
package cz.calrafen.unlockcircleview;

import android.animation.AnimatorSet;
import android.animation.ValueAnimator;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;

import cz.calrafen.unlockcircleview.animation.ValueAnimatorHolder;

public class CircleUnlockView extends View {

	private final static int TOUCH_MODE_IDLE = 0;
	private final static int TOUCH_MODE_DOWN = 1;
	private final static int TOUCH_MODE_DRAGGING = 2;
    
	/**
	 * Records every touch event; stopDrag reads the horizontal velocity from it, and a release
	 * that was not a drag clears it.
	 */
	private VelocityTracker mVelocityTracker = VelocityTracker.obtain();

	private MainCircle mMainCircle;
	private InnerCircle mInnerCircle;
	private DragView mDragView;

	/**
	 * Side of the square view in px, kept by requestViewSize as 2*main + 2*inner radius; radii of
	 * 200 and 60 give 520, with every circle centred at (260, 260).
	 */
	private float viewSize;

	private OnSwipeOutListener mOnSwipeOutListener;

	private AnimatorSet mSet;

	private int mTouchMode;
	private int mTouchSlop;
	private int mMinFlingVelocity;
	private float mTouchX;
	private float mTouchY;

	private float mMainRadius;
	private float mInnerRadius;

	public static final String CircleAnimation = "circleAnimation";
	public static final String CircleAnimation2 = "circleAnimation2";
	public static final String ArcAnimation = "ArcAnimation";

	public CircleUnlockView(Context context) {
		super(context);
		initCircleUnlockView(context, null);
	}

	public CircleUnlockView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initCircleUnlockView(context, attrs);
	}

	public CircleUnlockView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initCircleUnlockView(context, attrs);
	}

	private void initCircleUnlockView(Context context, AttributeSet attrs) {

		if (attrs != null) {
			TypedArray typedArray = context.obtainStyledAttributes(attrs,
					R.styleable.CircleUnlockView, 0, 0);

			// Attribute indices 0 and 1 are read as the main and inner radius, defaulting to 200
			// and 60 px.
			mMainRadius = typedArray.getDimensionPixelSize(0, 200);
			mInnerRadius = typedArray.getDimensionPixelSize(1, 60);
			typedArray.recycle();
		}
		else {
			mMainRadius = 200;
			mInnerRadius = 60;
		}

		// Runs before any circle exists, so here it only sets viewSize and requests layout; the
		// null checks in requestViewSize skip the circles.
		requestViewSize();

		ViewConfiguration config = ViewConfiguration.get(context);
		mTouchSlop = config.getScaledTouchSlop();
		mMinFlingVelocity = config.getScaledMinimumFlingVelocity();

		// Each circle is created before its radius setter runs, because those setters dereference
		// it.
		mMainCircle = new MainCircle(context);
		setMainRadius(mMainRadius);

		// Arc sweep from 0 to 360 over one second, started once each time the handle is pressed.
		ValueAnimator valueAnimator1 = ValueAnimator.ofFloat(0, 360);
		valueAnimator1.setDuration(1000);

		ValueAnimatorHolder animation1 = new ValueAnimatorHolder();
		animation1.setValueAnimator(valueAnimator1);
		animation1.setTag(ArcAnimation);
		animation1.setView(this);

		// Pulse from the inner to the main radius every 2.5 s, forever; both ends are read now, so
		// later radius setters leave this range unchanged.
		ValueAnimator valueAnimator2 = ValueAnimator.ofFloat(mInnerRadius,
				mMainRadius);
		valueAnimator2.setDuration(2500);
		valueAnimator2.setRepeatMode(ValueAnimator.RESTART);
		valueAnimator2.setRepeatCount(ValueAnimator.INFINITE);

		ValueAnimatorHolder animation2 = new ValueAnimatorHolder();
		animation2.setValueAnimator(valueAnimator2);
		animation2.setTag(CircleAnimation);
		animation2.setView(this);

		ValueAnimator valueAnimator3 = ValueAnimator.ofFloat(mInnerRadius,
				mMainRadius);
		// Same pulse delayed by 1.3 s, so the two pulses run about half a period apart.
		valueAnimator3.setStartDelay(1300);
		valueAnimator3.setDuration(2500);
		valueAnimator3.setRepeatMode(ValueAnimator.RESTART);
		valueAnimator3.setRepeatCount(ValueAnimator.INFINITE);

		ValueAnimatorHolder animation2_1 = new ValueAnimatorHolder();
		animation2_1.setValueAnimator(valueAnimator3);
		animation2_1.setTag(CircleAnimation2);
		animation2_1.setView(this);

		ValueAnimatorHolder[] animations = { animation1, animation2,
				animation2_1 };

		mMainCircle.setValueAnimator(animations);

		mDragView = new DragView(context);
		setInnerRadius(mInnerRadius);

		mInnerCircle = new InnerCircle(context);
		setInnerCircleRadius(mInnerRadius);

		mMainCircle.startValueAnimation(CircleAnimation);
		mMainCircle.startValueAnimation(CircleAnimation2);
	}

	public void setMainRadius(float radius) {
		mMainRadius = radius;
		mMainCircle.setRadius(radius);
		requestViewSize();
	}

	public void setInnerRadius(float radius) {

		mInnerRadius = radius;
		mDragView.setRadius(radius);

		requestViewSize();
	}

	public void setInnerCircleRadius(float radius) {

		mInnerCircle.setRadius(radius);
		mInnerCircle.setXY(viewSize / 2, viewSize / 2);
	}

	private void requestViewSize() {
		viewSize = (mMainRadius * 2) + (mInnerRadius * 2);
		// Every circle is centred in the view, so a new size moves them all.
		for (DrawView circle : new DrawView[] { mMainCircle, mInnerCircle, mDragView }) {
			// Null during the first call from initCircleUnlockView, before the circles are
			// created.
			if (circle != null) {
				circle.setXY(viewSize / 2, viewSize / 2);
			}
		}
		requestLayout();
	}

	public void setOnSwipeOutListener(OnSwipeOutListener onSwipeOutListener) {
		this.mOnSwipeOutListener = onSwipeOutListener;
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right,
			int bottom) {
		super.onLayout(changed, left, top, right, bottom);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);

		mMainCircle.draw(canvas);
		mInnerCircle.draw(canvas);
		mDragView.draw(canvas);

	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {

		// Recorded before the action is inspected, so the velocity that stopDrag computes includes
		// the final event.
		mVelocityTracker.addMovement(ev);

		final int action = ev.getActionMasked();
		switch (action) {
		case MotionEvent.ACTION_DOWN:

			final float xD = ev.getX();
			final float yD = ev.getY();

			// A press off the handle falls through to View's own handling; returning true here
			// keeps the later events of the gesture coming to this view.
			if (hitDrag(xD, yD)) {

				mTouchMode = TOUCH_MODE_DOWN;
				mTouchX = xD;
				mTouchY = yD;
				mMainCircle.resetRadius();
				mMainCircle.stopValueAniamtion(CircleAnimation);
				mMainCircle.stopValueAniamtion(CircleAnimation2);
				mMainCircle.startValueAnimation(ArcAnimation);
				return true;
			}
			break;
		case MotionEvent.ACTION_CANCEL:
		case MotionEvent.ACTION_UP:

			// A release that was not a drag (a tap, or a cancel before the slop was passed) brings
			// back the idle pulse.
			if(mTouchMode == TOUCH_MODE_DRAGGING) {
				stopDrag(ev);
				return true;
			}

			mMainCircle.stopValueAniamtion(ArcAnimation);
			mMainCircle.startValueAnimation(CircleAnimation);
			mMainCircle.startValueAnimation(CircleAnimation2);

			mTouchMode = TOUCH_MODE_IDLE;
			mVelocityTracker.clear();
			break;

		case MotionEvent.ACTION_MOVE:
			switch (mTouchMode) {
			case TOUCH_MODE_IDLE:
				break;

			case TOUCH_MODE_DOWN:
				final float xM = ev.getX();
				final float yM = ev.getY();
				// Movement past the slop on either axis starts a drag; with a slop of 8 px, a 9 px
				// horizontal move is enough.
				if (Math.abs(xM - mTouchX) > mTouchSlop
						|| Math.abs(yM - mTouchY) > mTouchSlop) {

					mTouchMode = TOUCH_MODE_DRAGGING;

					// Stops the parent, such as a pager, from taking over the gesture once the
					// handle is being dragged.
					getParent().requestDisallowInterceptTouchEvent(true);
					mTouchX = xM;
					mTouchY = yM;
					return true;
				}
				break;

			case TOUCH_MODE_DRAGGING:
				
				// Beyond the rim, the handle is pinned to the rim on the line towards the finger,
				// and the listener is not called.
				if (isDragViewOutsideOfInnerCircle(ev)) {
					snapToCircle(ev, false);
				} else {
					mDragView.setXY(ev.getX(), ev.getY());
				}
				invalidate();
				return true;
			}
			break;
		}
		return super.onTouchEvent(ev);
	}

	private boolean isDragViewOutsideOfInnerCircle(MotionEvent ev) {

		// True when the touch lies farther from the main centre than the main radius minus the
		// handle radius: with 200 and 60, a touch 150 px away gives 22500 - 19600 > 0.
		return (Math.pow((ev.getX() - mMainCircle.getX()), 2)
				+ Math.pow((ev.getY() - mMainCircle.getY()), 2) 
				- Math.pow(mMainCircle.getRadius() - mDragView.getRadius(), 2) > 0);
	}

	private double getCurrentAngle(MotionEvent ev) {
		return Math.atan2(mMainCircle.getY() - ev.getY(),
				mMainCircle.getX() - ev.getX());
	}

	private float getXSnapPoint(double angle) {
		// Subtracting moves from the centre towards the touch: a touch 100 px right of centre
		// gives an angle of pi and a cosine of -1, so x = centre + radius.
		return mMainCircle.getX() - (float) (Math.cos(angle) * mMainCircle.getRadius());
	}

	private float getYSnapPoint(double angle) {
		return mMainCircle.getY() - (float) (Math.sin(angle) * mMainCircle.getRadius());
	}

	private void snapToCircle(MotionEvent ev, boolean callListener) {

		double angle = getCurrentAngle(ev);
		mDragView.setXY(getXSnapPoint(angle), getYSnapPoint(angle));

		invalidate();

		if (callListener && mOnSwipeOutListener != null) {
			mOnSwipeOutListener.onSwipeOut(this);
		}
	}

	private void snapToCenter(MotionEvent ev) {
		// The arguments are fromX, toX, fromY, toY; the centre's y serves as toX because
		// requestViewSize gives the centre equal x and y.
		animateDragDrawable(100, ev.getX(), mMainCircle.getY(), ev.getY(), mMainCircle.getY());
	}

	private boolean hitDrag(float x, float y) {

		// The handle's bounding square grows by the touch slop on each side, so a press just
		// outside the circle still counts.
		int slop = mTouchSlop;

		int top = (int) (mDragView.getTop() - slop);
		int left = (int) (mDragView.getLeft() - slop);
		int right = (int) (mDragView.getRight() + slop);
		int bottom = (int) (mDragView.getBottom() + slop);

		return (x > left && x < right && y > top && y < bottom);
	}

	private void cancelSuperTouch(MotionEvent ev) {
		// A copy carries the cancel so the caller's event stays unchanged; the copy is recycled
		// once View has handled it.
		MotionEvent cancel = MotionEvent.obtain(ev);
		cancel.setAction(MotionEvent.ACTION_CANCEL);
		super.onTouchEvent(cancel);
		cancel.recycle();
	}

	private void stopDrag(MotionEvent ev) {
		boolean commitChange = false;
		mMainCircle.stopValueAniamtion(ArcAnimation);

		mTouchMode = TOUCH_MODE_IDLE;

		// Only an ACTION_UP on an enabled view can commit; a cancel just resets the mode and stops
		// the arc.
		if (ev.getAction() == MotionEvent.ACTION_UP && isEnabled()) {
			commitChange = true;
		}

		cancelSuperTouch(ev);

		if (commitChange) {
			// Units of 1000 give pixels per second, the same units as mMinFlingVelocity.
			mVelocityTracker.computeCurrentVelocity(1000);
			float xvel = mVelocityTracker.getXVelocity();

			// A fast horizontal fling commits even while the handle is still inside the rim.
			if (Math.abs(xvel) > mMinFlingVelocity) {
				snapToCircle(ev, true);
			} else if (isDragViewOutsideOfInnerCircle(ev)) {
				snapToCircle(ev, true);
			} else {
				mMainCircle.startValueAnimation(CircleAnimation);
				mMainCircle.startValueAnimation(CircleAnimation2);
				
				snapToCenter(ev);
			}
		}
	}

	@SuppressLint("NewApi")
	private void animateDragDrawable(int duration, float fromX, float toX,
			float fromY, float toY) {

		// An earlier return animation is cancelled so it stops moving the handle before the new
		// one starts.
		if (mSet != null) {
			mSet.cancel();
		}

		ValueAnimator mAnimX = ValueAnimator.ofFloat(fromX, toX);
		mAnimX.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {

			public void onAnimationUpdate(ValueAnimator animation) {
				Float value = (Float) animation.getAnimatedValue();
				mDragView.setX(value);
				invalidate();
			}
		});

		ValueAnimator mAnimY = ValueAnimator.ofFloat(fromY, toY);
		mAnimY.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {

			public void onAnimationUpdate(ValueAnimator animation) {
				Float value = (Float) animation.getAnimatedValue();
				mDragView.setY(value);
				invalidate();
			}
		});

		mSet = new AnimatorSet();
		mSet.setDuration(duration);

		mSet.playTogether(mAnimX, mAnimY);
		mSet.start();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

		super.onMeasure(widthMeasureSpec, heightMeasureSpec);

		// The measure specs are ignored: the view always takes a viewSize square, truncated to
		// int.
		setMeasuredDimension((int) viewSize, (int) viewSize);
		
	}

	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		if(mMainCircle != null) {
			mMainCircle.stopAllAniamtions();
		}
	}

	private final Rect mTempRect = new Rect();

}
