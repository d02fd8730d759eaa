// Stand-in for the camera barcode-scanner SDK (not served by Maven Central): a plain device
// stand-in. ScannerController.scanBarcode(code) hands the app's scan listeners a barcode given to it;
// nothing reads a camera.
package barcode;

import android.graphics.RectF;

/** One barcode found in a frame: its text, symbology and location in the image. */
public class BarcodeResultSource {
    private final String data;
    private final String symbology;
    private final RectF location;
    private final boolean recognized;

    public BarcodeResultSource(String data, String symbology, RectF location, boolean recognized) {
        this.data = data;
        this.symbology = symbology;
        this.location = location;
        this.recognized = recognized;
    }

    public String getData() {
        return data;
    }

    public String getSymbology() {
        return symbology;
    }

    public RectF getLocation() {
        return location;
    }

    public boolean isRecognized() {
        return recognized;
    }
}
