// Stand-in for the camera barcode-scanner SDK (not served by Maven Central): a plain device
// stand-in. ScannerController.scanBarcode(code) hands the app's scan listeners a barcode given to it;
// nothing reads a camera.
package scanner;

import java.util.ArrayList;
import java.util.List;

import barcode.BarcodeResultSource;

/** What one processed frame found. */
public class ScanResult {
    private final List<BarcodeResultSource> barcodes;
    private final int imageWidth;
    private final int imageHeight;
    private final int orientation;

    public ScanResult(List<BarcodeResultSource> barcodes, int imageWidth, int imageHeight, int orientation) {
        this.barcodes = new ArrayList<>(barcodes);
        this.imageWidth = imageWidth;
        this.imageHeight = imageHeight;
        this.orientation = orientation;
    }

    public List<BarcodeResultSource> getBarcodes() {
        return barcodes;
    }

    /** Milliseconds until the next frame; the stand-in delivers frames on demand. */
    public int getRefreshInterval() {
        return 0;
    }

    public int getOrientation() {
        return orientation;
    }

    public boolean hasBarcodeFocus() {
        return false;
    }

    public boolean hasTracking() {
        return false;
    }

    public int getImageWidth() {
        return imageWidth;
    }

    public int getImageHeight() {
        return imageHeight;
    }
}
