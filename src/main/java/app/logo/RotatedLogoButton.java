/*
 * Logo button drawn turned by a fixed angle in degrees. When the angle is non-zero, the measured
 * width and height are swapped to fit the turned image.
 */
package app.logo;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;

import geometry.LogoListener;

@SuppressLint("ViewConstructor")
public class RotatedLogoButton extends LogoButton {
    private int rotation;

    public RotatedLogoButton(Context context, LogoListener callback, int rotation) {
        super(context, callback);
        this.rotation = rotation;
    }

    @Override
    public void draw(Canvas canvas) {
        if(rotation!=0) {
            canvas.save();
            // Shifts down by the width, then rotates about the origin: with -90, a point (x, y)
            // lands at (y, width - x), inside the swapped box.
            canvas.translate(0, getWidth());
            canvas.rotate(rotation, 0, 0);
        }
        super.draw(canvas);
        if(rotation!=0) {
            canvas.restore();
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        if(rotation!=0) {
            setMeasuredDimension(getMeasuredHeight(), getMeasuredWidth());
        }
    }
}
