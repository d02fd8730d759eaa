// Stand-in for the camera barcode-scanner SDK (not served by Maven Central): a plain device
// stand-in. ScannerController.scanBarcode(code) hands the app's scan listeners a barcode given to it;
// nothing reads a camera.
package scanner;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.PointF;
import android.widget.RelativeLayout;

import config.ScanSettings;

/** The view a scanner draws its preview state on; the app's ScanView fills in the parts. */
public abstract class ScanBaseView extends RelativeLayout {

    public ScanBaseView(Context context) {
        super(context);
    }

    public abstract void setZoomLevel(int level);

    public abstract void setState(int state);

    public abstract void setPreviewRect(int left, int top, int right, int bottom);

    public abstract void setTorchVisible(boolean visible);

    public abstract void setTorchOffIcons(Bitmap icon, Bitmap pressed);

    public abstract void setTorchOnIcons(Bitmap icon, Bitmap pressed);

    public abstract void setOffset(int x, int y);

    public abstract void setDetecting(boolean detecting);

    public abstract void setFocusPoint(PointF point);

    public abstract void applySettings(ScanSettings settings);

    public abstract void setMessage(String message);

    public abstract void setSoundEnabled(boolean enabled);

    public abstract void setVibrationEnabled(boolean enabled);

    public abstract void setTapToFocusEnabled(boolean enabled);

    public abstract String getCameraErrorMessage();
}
