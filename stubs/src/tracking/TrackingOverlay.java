// Stand-in for the camera barcode-scanner SDK (not served by Maven Central): a plain device
// stand-in. ScannerController.scanBarcode(code) hands the app's scan listeners a barcode given to it;
// nothing reads a camera.
package tracking;

import android.content.Context;
import android.view.View;

import java.util.HashMap;
import java.util.Map;

/** Overlay that follows tracked barcodes; colours are keyed by tracking state. */
public class TrackingOverlay extends Overlay {
    protected final View hostView;
    protected final boolean animationsDisabled;
    protected final Map<Integer, Integer> colors = new HashMap<>();

    public TrackingOverlay(Context context, View hostView, boolean animationsDisabled) {
        super();
        this.hostView = hostView;
        this.animationsDisabled = animationsDisabled;
    }

    public void setColors(Map<Integer, Integer> colors) {
        this.colors.clear();
        this.colors.putAll(colors);
    }
}
