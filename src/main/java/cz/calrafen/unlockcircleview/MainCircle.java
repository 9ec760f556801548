/*
 * Draws the unlock circle in one of three modes, chosen from the animation state of holders
 * fetched with getValueAnimatorHolder. While the arc animation runs, it draws only a stroked arc.
 * Otherwise it draws two concentric fill-and-stroke rings: at the fixed radius when idle, or at
 * animated, fading radii while the circle animation runs. onAnimationSet attaches an update
 * listener to each of the three animators. Each listener writes the new frame values into fields
 * and invalidates the holder's view, so the next draw reads them.
 */
package cz.calrafen.unlockcircleview;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;

import cz.calrafen.unlockcircleview.animation.ValueAnimatorHolder;

public class MainCircle extends DrawView {

    private Paint paintFill = new Paint(Paint.ANTI_ALIAS_FLAG);
    private Paint paintStroke = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Arc angles in degrees, written by the arc animation listener and read only in the arc branch
     * of draw.
     */
    private float sweepAngle;
    private float startAngle;
    private RectF rectF;

    /**
     * Latest radii reported by the two circle animations; alpha and alpha2 are derived from them
     * in the same listeners.
     */
    private float tempRadius;
    private float tempRadius2;

    private int alpha;
    private int alpha2;

    public MainCircle(Context context) {
        paintFill.setColor(context.getResources().getColor(android.R.color.white));
        paintFill.setStyle(Paint.Style.FILL);

        paintStroke.setColor(context.getResources().getColor(android.R.color.white));
        paintStroke.setStyle(Paint.Style.STROKE);
        paintStroke.setStrokeWidth(5f);

        rectF = new RectF();
    }

    @Override
    public void draw(Canvas canvas) {
        // The arc branch takes precedence, so no circles are drawn while the arc animation is
        // running.
        if(!getValueAnimatorHolder(CircleUnlockView.ArcAnimation).isAnimationInProgress()) {
            final boolean isCircleAnimationInProgress = getValueAnimatorHolder(CircleUnlockView.CircleAnimation).isAnimationInProgress();
            // Outside the circle animation, fill is fully transparent and the stroke has alpha
            // 160, so both rings collapse into a single outline at radius.
            paintFill.setAlpha(isCircleAnimationInProgress ? alpha : 0);
            paintStroke.setAlpha(isCircleAnimationInProgress ? alpha : 160);
            canvas.drawCircle(x, y, isCircleAnimationInProgress ? tempRadius : radius, paintFill);
            canvas.drawCircle(x, y, isCircleAnimationInProgress ? tempRadius : radius, paintStroke);


            // The second ring uses tempRadius2 and alpha2 but is switched by the first circle
            // animation's progress flag, as is the first ring.
            paintFill.setAlpha(isCircleAnimationInProgress ? alpha2 : 0);
            paintStroke.setAlpha(isCircleAnimationInProgress ? alpha2 : 160);
            canvas.drawCircle(x, y, isCircleAnimationInProgress ? tempRadius2 : radius, paintFill);
            canvas.drawCircle(x, y, isCircleAnimationInProgress ? tempRadius2 : radius, paintStroke);
        } else {
            paintFill.setAlpha(70);
            paintStroke.setAlpha(160);
            // The arc's oval comes from the element's left, top, right and bottom, not from x, y
            // and radius.
            rectF.set(getLeft(), getTop(), getRight(), getBottom());
            canvas.drawArc(rectF, startAngle, sweepAngle, false, paintStroke);
        }
    }

    public void setSweepAngle(float sweep) {
        this.sweepAngle = sweep;
    }

    public float getSweepAngle() {
        return sweepAngle;
    }

    public void setStartAngle(float angle) {
        this.startAngle = angle;
    }

    public float getStartAngle() {
        return startAngle;
    }

    @Override
    protected void onAnimationSet() {
        ValueAnimatorHolder arcAnimation = getValueAnimatorHolder(CircleUnlockView.ArcAnimation);
        arcAnimation.setAnimatorUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(final ValueAnimator animation) {
                final Float sweep = (Float) animation.getAnimatedValue();
                setSweepAngle(sweep);
                // Puts the start after the sweep, e.g. sweep 90 gives (360-90)/2+90 = 225, so the
                // arc spans 225 to 315 degrees.
                setStartAngle(((360f - sweep)/2)+sweep);
                // Redraws the holder's view so draw picks up the new angles on the next frame.
                getValueAnimatorHolder(CircleUnlockView.ArcAnimation).getView().invalidate();
            }
        });

        ValueAnimatorHolder circleAnimation = getValueAnimatorHolder(CircleUnlockView.CircleAnimation);
        circleAnimation.setAnimatorUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(final ValueAnimator animation) {
                final Float radius = (Float) animation.getAnimatedValue();
                tempRadius = radius;
                // Fades as the ring grows, e.g. radius 50 gives alpha 170, and radius 220 or more
                // clamps to 0; intValue drops the fraction first.
                final int al = 220 - radius.intValue();
                alpha = al < 0 ? 0 : al;
                getValueAnimatorHolder(CircleUnlockView.CircleAnimation).getView().invalidate();
            }
        });

        ValueAnimatorHolder circleAnimation2 = getValueAnimatorHolder(CircleUnlockView.CircleAnimation2);
        circleAnimation2.setAnimatorUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(final ValueAnimator animation) {
                final Float radius2 = (Float) animation.getAnimatedValue();
                tempRadius2 = radius2;
                final int al2 = 220 - radius2.intValue();
                alpha2 = al2 < 0 ? 0 : al2;
                getValueAnimatorHolder(CircleUnlockView.CircleAnimation2).getView().invalidate();
            }
        });
    }

    /**
     * Zeroes only the animated radii; the fixed radius used outside the circle animation is
     * untouched.
     */
    public void resetRadius() {
        tempRadius = 0;
        tempRadius2 = 0;
    }


}
