// Stand-in for the camera barcode-scanner SDK (not served by Maven Central): a plain device
// stand-in. ScannerController.scanBarcode(code) hands the app's scan listeners a barcode given to it;
// nothing reads a camera.
package drawing;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;

public final class CanvasUtil {
    private CanvasUtil() {}

    /**
     * Draws bitmap scaled to width x height at (x, y), optionally mirrored, rotated by rotation
     * degrees about (x, y) and with the given alpha offset (0 keeps it opaque).
     */
    public static void drawBitmap(Canvas canvas, Bitmap bitmap, int x, int y, int width, int height,
            boolean mirror, int rotation, int alphaOffset) {
        if (canvas == null || bitmap == null || bitmap.getWidth() == 0 || bitmap.getHeight() == 0) return;
        Matrix matrix = new Matrix();
        matrix.postScale((float) width / bitmap.getWidth() * (mirror ? -1 : 1), (float) height / bitmap.getHeight());
        if (mirror) matrix.postTranslate(width, 0);
        matrix.postRotate(rotation);
        matrix.postTranslate(x, y);
        Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
        paint.setAlpha(Math.max(0, 255 - alphaOffset));
        canvas.drawBitmap(bitmap, matrix, paint);
    }
}
