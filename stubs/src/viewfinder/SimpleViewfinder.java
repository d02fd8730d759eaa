// Stand-in for the camera barcode-scanner SDK (not served by Maven Central): a plain device
// stand-in. ScannerController.scanBarcode(code) hands the app's scan listeners a barcode given to it;
// nothing reads a camera.
package viewfinder;

import android.content.Context;

/** A plain frame that keeps the corners and size of the viewfinder it replaces. */
public class SimpleViewfinder extends Viewfinder {
    public SimpleViewfinder(Context context, boolean legacyCamera, Viewfinder previous, int state) {
        super();
        if (previous != null) {
            setFirstPoint(previous.getFirstPoint());
            setSecondPoint(previous.getSecondPoint());
            setSize(previous.width, previous.height);
        }
    }
}
