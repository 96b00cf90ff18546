/*
 * Keeps an editable ARGB_8888 copy of a snapshot plus a live Path for the stroke under the finger.
 * Touch events extend the path. Lifting the finger draws the path into the copy and clears it.
 * onDraw paints the copy first, then any unfinished stroke on top. init must be called before the
 * first finished stroke, because strokes are drawn through the canvas that init creates.
 */
package cn.com.alvevan.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * Drawing sheet over a report: shows a snapshot of the page, and a finger draws red strokes on
 * its own copy of that snapshot.
 */
public class HandWriteView extends View {
	private Bitmap bitmap;
	private Canvas bitmapCanvas;
	private Path path = new Path();
	private Paint paint = new Paint();

	public HandWriteView(Context context, AttributeSet attrs) {
		super(context, attrs);
		paint.setColor(Color.RED);
		paint.setStyle(Paint.Style.STROKE);
		paint.setStrokeWidth(5 * getResources().getDisplayMetrics().density);
		paint.setStrokeCap(Paint.Cap.ROUND);
		paint.setStrokeJoin(Paint.Join.ROUND);
		paint.setAntiAlias(true);
	}

	public void init(Bitmap snapshot) {
		// copy with mutable set to true makes a new bitmap that a Canvas can draw into, so strokes
		// land on this copy rather than on the bitmap passed in.
		bitmap = snapshot.copy(Bitmap.Config.ARGB_8888, true);
		bitmapCanvas = new Canvas(bitmap);
		// Clears a stroke left from before, so a new snapshot starts without a half-drawn line.
		path.reset();
		invalidate();
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		float x = event.getX();
		float y = event.getY();
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			path.moveTo(x, y);
			break;
		case MotionEvent.ACTION_MOVE:
			path.lineTo(x, y);
			break;
		case MotionEvent.ACTION_UP:
			path.lineTo(x, y);
			// The finished stroke goes onto the bitmap.
			bitmapCanvas.drawPath(path, paint);
			path.reset();
			break;
		}
		invalidate();
		// Returning true for every action keeps the gesture with this view, so the MOVE and UP
		// events of the same stroke arrive here.
		return true;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		if (bitmap != null) {
			canvas.drawBitmap(bitmap, 0, 0, null);
		}
		canvas.drawPath(path, paint);
	}
}
