/*
 * Draws a fixed closed outline made of three quadratic curves starting at the view's top-left
 * corner, stroked black three pixels wide; the shape is built once in initPaint and does not
 * depend on the view's size.
 */
package dk.alvelor.mymoviesforandroidcore.ui.remote;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.View;

public class RemoteControlComplexShapeButton extends View {

	private Paint paint = null;
	private Path path = null;

	public RemoteControlComplexShapeButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		initPaint();
	}
	
	private void initPaint() {
        paint = new Paint();
        paint.setColor(0xFFFF0000);
        paint.setStrokeWidth(3);
        paint.setPathEffect(null);
        paint.setColor(0xFF000000);
        paint.setStyle(Paint.Style.STROKE);
        
        
        path = new Path();

        // Coordinates are in pixels from the view origin; for example the first curve uses control
        // point (25, 5) and ends at (50, 70).
        int y = 0, x = 0;
        path.moveTo(x, y);
        x += 25;
        y += 5;
        path.quadTo(x, y, x+25, y+65);
        x += 20;
        y += 60;
        path.quadTo(x, y, x-5, y-5);
        x -= 40;
        y -= 40;
        path.quadTo(x, y, x-5, y-25);
        
        // Closing adds a straight line from the last curve end back to the origin.
        path.close();
        
	}
	
	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		
		canvas.drawPath(path, paint);
	}

}
