/*
 * Draws a single white outline circle, 5 px wide at alpha 125, at the stored centre and radius; it
 * has nothing to do when animators are set.
 */
package cz.calrafen.unlockcircleview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

public class InnerCircle extends DrawView {

	private Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	
	public InnerCircle(Context context) {
		
		paint.setColor(Color.WHITE);
		paint.setAlpha(125);
		paint.setStyle(Paint.Style.STROKE);
		paint.setStrokeWidth(5f);
	}

	@Override
	public void draw(Canvas canvas) {
		canvas.drawCircle(x, y, radius, paint);
	}

	@Override
	protected void onAnimationSet() {
		
	}
}
