// Stand-in for the camera barcode-scanner SDK (not served by Maven Central): a plain device
// stand-in. ScannerController.scanBarcode(code) hands the app's scan listeners a barcode given to it;
// nothing reads a camera.
package geometry;

/** Position (x, y) and size (width, height) of an on-screen logo or button. */
public class LogoListener {
    public final float x;
    public final float y;
    public final int width;
    public final int height;

    public LogoListener(float x, float y, int width, int height) {
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
    }
}
