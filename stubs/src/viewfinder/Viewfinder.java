// Stand-in for the camera barcode-scanner SDK (not served by Maven Central): a plain device
// stand-in. ScannerController.scanBarcode(code) hands the app's scan listeners a barcode given to it;
// nothing reads a camera.
package viewfinder;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PointF;

import java.util.Map;

/** The frame drawn in the middle of the scan view, between a first and a second corner point. */
public class Viewfinder {
    protected boolean visible = true;
    protected boolean torchEnabled = true;
    protected boolean detecting = true;
    protected int width;
    protected int height;
    protected PointF firstPoint = new PointF(0.1f, 0.35f);
    protected PointF secondPoint = new PointF(0.9f, 0.65f);
    protected final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public Viewfinder() {
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(3f);
        paint.setColor(Color.WHITE);
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    public void setTorchEnabled(boolean torchEnabled) {
        this.torchEnabled = torchEnabled;
    }

    public void setSize(int width, int height) {
        this.width = width;
        this.height = height;
    }

    /** The first colour of the map, if any, becomes the frame colour. */
    public void setColors(Map<?, Integer> colors) {
        for (Integer color : colors.values()) {
            if (color != null) {
                paint.setColor(color);
                break;
            }
        }
    }

    public void setDetecting(boolean detecting) {
        this.detecting = detecting;
    }

    public PointF getFirstPoint() {
        return firstPoint;
    }

    public void setFirstPoint(PointF firstPoint) {
        if (firstPoint != null) this.firstPoint = firstPoint;
    }

    public PointF getSecondPoint() {
        return secondPoint;
    }

    public void setSecondPoint(PointF secondPoint) {
        if (secondPoint != null) this.secondPoint = secondPoint;
    }

    public void draw(Canvas canvas) {
        if (!visible || !detecting || width == 0 || height == 0) return;
        canvas.drawRect(firstPoint.x * width, firstPoint.y * height, secondPoint.x * width, secondPoint.y * height, paint);
    }
}
