/*
 * ViewPager that pages on swipes and treats a plain tap as a click on an attached Spinner. A
 * page-change listener installed at construction marks the gesture as scrolled once a page shifts
 * by more than 3 px, and passes every callback on to an optional outside listener. onTouchEvent
 * clears that mark on ACTION_DOWN and checks it on ACTION_UP, and it always hands the event on to
 * ViewPager.
 */
package cz.calrafen.findyourphone.view;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.Spinner;

public class InterceptViewPager extends ViewPager {

    private Spinner mSpinner;
    private OnPageChangeListener mOnPageChangeListener;

    /**
     * True once the current gesture has shifted a page by more than 3 px; reset at each
     * ACTION_DOWN.
     */
    private boolean isScrolled;

    public InterceptViewPager(Context context) {
        super(context);
        init();
    }

    public InterceptViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        // This forwarder fills the pager's own page-change slot, so outside listeners go through
        // setForwardedOnPageChangeListener. Replacing it would stop the scroll tracking.
        setOnPageChangeListener(new OnPageChangeListener() {

            @Override
            public void onPageSelected(int position) {
                if(mOnPageChangeListener != null) {
                    mOnPageChangeListener.onPageSelected(position);
                }
            }

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                // Small offsets count as jitter: a 2 px shift keeps the gesture a tap, while 4 px
                // makes it a scroll.
                if(positionOffsetPixels > 3) {
                    isScrolled = true;
                }

                if(mOnPageChangeListener != null) {
                    mOnPageChangeListener.onPageScrolled(position, positionOffset, positionOffsetPixels);
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {
                if(mOnPageChangeListener != null) {
                    mOnPageChangeListener.onPageScrollStateChanged(state);
                }
            }
        });
    }

    /**
     * Must be set before the first tap ends, since ACTION_UP calls mSpinner without a null check.
     */
    public void setSpinner(Spinner spinner) {
        mSpinner = spinner;
    }


    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        int action = ev.getAction();

        if(action == MotionEvent.ACTION_DOWN) {
            isScrolled = false;
        }

        // a tap without scrolling opens the spinner
        if(action == MotionEvent.ACTION_UP) {
            if(!isScrolled) {
                mSpinner.performClick();
            }
        }
        return super.onTouchEvent(ev);
    }

    public void setForwardedOnPageChangeListener(OnPageChangeListener onPageChangeListener) {
        this.mOnPageChangeListener = onPageChangeListener;
    }

}
