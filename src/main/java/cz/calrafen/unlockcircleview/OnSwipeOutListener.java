/*
 * A single-method callback that hands the listener a View on a swipe out.
 */
package cz.calrafen.unlockcircleview;

import android.view.View;

public interface OnSwipeOutListener {
    public void onSwipeOut(final View view);
}
