// Stand-in for the camera barcode-scanner SDK (not served by Maven Central): a plain device
// stand-in. ScannerController.scanBarcode(code) hands the app's scan listeners a barcode given to it;
// nothing reads a camera.
package tracking;

import android.content.Context;
import android.view.View;

public class SecondaryTrackingOverlay extends TrackingOverlay {
    public SecondaryTrackingOverlay(Context context, View hostView, boolean animationsDisabled) {
        super(context, hostView, animationsDisabled);
    }
}
