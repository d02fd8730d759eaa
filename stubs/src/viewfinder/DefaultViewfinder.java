// Stand-in for the camera barcode-scanner SDK (not served by Maven Central): a plain device
// stand-in. ScannerController.scanBarcode(code) hands the app's scan listeners a barcode given to it;
// nothing reads a camera.
package viewfinder;

import android.content.Context;

public class DefaultViewfinder extends Viewfinder {
    protected final boolean legacyCamera;

    public DefaultViewfinder(Context context, boolean legacyCamera, int style) {
        super();
        this.legacyCamera = legacyCamera;
    }

    /** A frame for the given scanner state that keeps the corners and size of the previous one. */
    public DefaultViewfinder(Context context, boolean legacyCamera, Viewfinder previous, int state) {
        this(context, legacyCamera, state);
        if (previous != null) {
            setFirstPoint(previous.getFirstPoint());
            setSecondPoint(previous.getSecondPoint());
            setSize(previous.width, previous.height);
        }
    }
}
