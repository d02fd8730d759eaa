// Stand-in for the camera barcode-scanner SDK (not served by Maven Central): a plain device
// stand-in. ScannerController.scanBarcode(code) hands the app's scan listeners a barcode given to it;
// nothing reads a camera.
package camera;

import java.util.ArrayList;
import java.util.List;

import callback.PairCallback;

/** The preview source; reports its preview size to the registered callbacks. */
public class FrameSource {

    /** Facing and orientation of the camera the frames come from. */
    public static class CameraInfo {
        public final int facing;
        public final int orientation;

        public CameraInfo(int facing, int orientation) {
            this.facing = facing;
            this.orientation = orientation;
        }
    }

    private final List<PairCallback<Integer>> callbacks = new ArrayList<>();
    private int width;
    private int height;

    public void setCallback(PairCallback<Integer> callback) {
        callbacks.clear();
        addCallback(callback);
    }

    public void addCallback(PairCallback<Integer> callback) {
        if (callback != null && !callbacks.contains(callback)) callbacks.add(callback);
    }

    public void setPreviewSize(int width, int height) {
        this.width = width;
        this.height = height;
        for (PairCallback<Integer> callback : new ArrayList<>(callbacks)) callback.onChanged(width, height);
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }
}
