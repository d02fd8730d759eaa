// Stand-in for the camera barcode-scanner SDK (not served by Maven Central): a plain device
// stand-in. ScannerController.scanBarcode(code) hands the app's scan listeners a barcode given to it;
// nothing reads a camera.
package camera;

import scanner.ScanResult;

public interface ScanListener {
    void onCameraStarted(FrameSource source);

    void onPreviewSizeChanged(FrameSource source, FrameSource.CameraInfo info, int width, int height);

    void onScanResult(ScanResult result);
}
