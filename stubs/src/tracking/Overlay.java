// Stand-in for the camera barcode-scanner SDK (not served by Maven Central): a plain device
// stand-in. ScannerController.scanBarcode(code) hands the app's scan listeners a barcode given to it;
// nothing reads a camera.
package tracking;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;

/** Marks the location of a recognized barcode on the scan view. */
public class Overlay {
    protected boolean visible = true;
    protected boolean detecting = true;
    protected RectF location;
    protected final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public Overlay() {
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(4f);
        paint.setColor(Color.GREEN);
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    public void setLocation(RectF location) {
        this.location = location;
    }

    public void setColor(int color) {
        paint.setColor(color);
    }

    public void setDetecting(boolean detecting) {
        this.detecting = detecting;
    }

    public void draw(Canvas canvas) {
        if (visible && detecting && location != null) {
            canvas.drawRect(location, paint);
        }
    }
}
