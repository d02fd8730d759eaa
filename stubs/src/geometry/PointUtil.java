// Stand-in for the camera barcode-scanner SDK (not served by Maven Central): a plain device
// stand-in. ScannerController.scanBarcode(code) hands the app's scan listeners a barcode given to it;
// nothing reads a camera.
package geometry;

import android.graphics.PointF;

public final class PointUtil {
    private PointUtil() {}

    /** The point moved by offset; a null point stays null. */
    public static PointF translate(PointF point, PointF offset) {
        if (point == null) return null;
        if (offset == null) return new PointF(point.x, point.y);
        return new PointF(point.x + offset.x, point.y + offset.y);
    }
}
