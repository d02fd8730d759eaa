// Stand-in for the camera barcode-scanner SDK (not served by Maven Central): a plain device
// stand-in. ScannerController.scanBarcode(code) hands the app's scan listeners a barcode given to it;
// nothing reads a camera.
package callback;

/** Receives a pair of values, such as a preview width and height. */
public interface PairCallback<T> {
    void onChanged(T first, T second);
}
