/*
 * Draws the drag handle as a translucent white disc with a 5 px black outline and a black centre
 * dot a quarter of its radius across.
 */
package cz.calrafen.unlockcircleview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;

public class DragView extends DrawView {
	
	private Paint paintFill = new Paint(Paint.ANTI_ALIAS_FLAG);
	private Paint paintStroke = new Paint(Paint.ANTI_ALIAS_FLAG);
	
	private Paint paintInner = new Paint(Paint.ANTI_ALIAS_FLAG);
	
	private float innerRadius;
	
	public DragView(Context context) {
		
		paintFill.setColor(context.getResources().getColor(android.R.color.white));
		paintFill.setStyle(Paint.Style.FILL);
		// Alpha 160 out of 255 leaves the fill partly see-through.
		paintFill.setAlpha(160);
		
		paintStroke.setColor(context.getResources().getColor(android.R.color.black));
		paintStroke.setStyle(Paint.Style.STROKE);
		paintStroke.setStrokeWidth(5f);
		
		paintInner.setColor(context.getResources().getColor(android.R.color.black));
		paintInner.setStyle(Paint.Style.FILL);
	}

	@Override
	public void draw(Canvas canvas) {
		canvas.drawCircle(x, y, radius, paintFill);
		canvas.drawCircle(x, y, radius, paintStroke);
		canvas.drawCircle(x, y, innerRadius, paintInner);
	}

	@Override
	protected void onAnimationSet() { }
	
	@Override
	public void setRadius(float radius) {
		super.setRadius(radius);
		
		// Kept in step with the radius: a 60 px handle gets a 15 px dot.
		innerRadius = radius * 0.25f;
	}

}
