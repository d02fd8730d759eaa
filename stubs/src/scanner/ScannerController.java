// Stand-in for the camera barcode-scanner SDK (not served by Maven Central): a plain device
// stand-in. ScannerController.scanBarcode(code) hands the app's scan listeners a barcode given to it;
// nothing reads a camera.
package scanner;

import android.graphics.PointF;
import android.graphics.RectF;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import barcode.BarcodeResultSource;
import camera.FrameSource;
import camera.ScanListener;
import tracking.TrackingOverlay;

/**
 * The scanner device. start() reports a started camera with a 1280x720 preview to the listeners;
 * scanBarcode(code) hands them a frame holding that barcode. Torch, facing and zoom are plain
 * state.
 */
public class ScannerController {
    public static final int FACING_BACK = 0;
    public static final int FACING_FRONT = 1;
    public static final int TORCH_UNAVAILABLE = 0;
    public static final int TORCH_OFF = 1;
    public static final int TORCH_ON = 2;

    private static final int PREVIEW_WIDTH = 1280;
    private static final int PREVIEW_HEIGHT = 720;

    private final List<ScanListener> listeners = new ArrayList<>();
    private final List<TrackingOverlay> trackingOverlays = new ArrayList<>();
    private final FrameSource frameSource = new FrameSource();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private boolean torchOn = false;
    private boolean started = false;
    private int cameraFacing = FACING_BACK;
    private float zoom = 0f;
    private PointF focusPoint;

    public void addScanListener(ScanListener listener) {
        if (listener != null && !listeners.contains(listener)) listeners.add(listener);
    }

    public void removeScanListener(ScanListener listener) {
        listeners.remove(listener);
    }

    public void start() {
        started = true;
        for (ScanListener listener : new ArrayList<>(listeners)) {
            listener.onCameraStarted(frameSource);
            listener.onPreviewSizeChanged(frameSource, new FrameSource.CameraInfo(cameraFacing, 90), PREVIEW_WIDTH, PREVIEW_HEIGHT);
        }
        frameSource.setPreviewSize(PREVIEW_WIDTH, PREVIEW_HEIGHT);
    }

    public void stop() {
        started = false;
    }

    public boolean isStarted() {
        return started;
    }

    /** Hands the listeners a frame with this barcode, on the main thread. */
    public void scanBarcode(final String code, final String symbology) {
        final BarcodeResultSource barcode = new BarcodeResultSource(code, symbology,
                new RectF(PREVIEW_WIDTH * 0.25f, PREVIEW_HEIGHT * 0.4f, PREVIEW_WIDTH * 0.75f, PREVIEW_HEIGHT * 0.6f), true);
        final ScanResult result = new ScanResult(Collections.singletonList(barcode), PREVIEW_WIDTH, PREVIEW_HEIGHT, 90);
        mainHandler.post(() -> {
            for (ScanListener listener : new ArrayList<>(listeners)) listener.onScanResult(result);
        });
    }

    /** The stand-in device has a torch. */
    public Boolean hasTorch() {
        return Boolean.TRUE;
    }

    public int getTorchState() {
        return torchOn ? TORCH_ON : TORCH_OFF;
    }

    public void setTorchOn(boolean on) {
        torchOn = on;
    }

    public int getCameraFacing() {
        return cameraFacing;
    }

    public void setCameraFacing(int facing) {
        cameraFacing = facing;
        if (started) start();
    }

    public float getZoom() {
        return zoom;
    }

    public void setZoom(float zoom) {
        this.zoom = Math.max(0f, Math.min(1f, zoom));
    }

    public void focusAt(PointF point) {
        focusPoint = point;
    }

    public PointF getFocusPoint() {
        return focusPoint;
    }

    public void addTrackingOverlay(TrackingOverlay overlay) {
        if (!trackingOverlays.contains(overlay)) trackingOverlays.add(overlay);
    }

    public void removeTrackingOverlay(TrackingOverlay overlay) {
        trackingOverlays.remove(overlay);
    }

    /** The stand-in works offline with no licence server. */
    public boolean requiresInternetConnection() {
        return false;
    }

    public boolean isOfflineWithTestLicense() {
        return false;
    }
}
