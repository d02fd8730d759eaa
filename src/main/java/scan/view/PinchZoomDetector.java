/*
 * Turns two-finger pinch gestures into zoom values between 0 and 1 and passes them to the scanner
 * controller. Touches reach the gesture detector only while enabled is true.
 */
package scan.view;

import android.content.Context;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;

import scanner.ScannerController;

public class PinchZoomDetector implements ScaleGestureDetector.OnScaleGestureListener {
    final ScaleGestureDetector detector;
    final ScannerController scanner;
    float zoomScale = 1.0F;
    float baseZoom = 0.0F;
    boolean enabled = true;

    PinchZoomDetector(Context context, ScannerController scanner) {
        this.detector = new ScaleGestureDetector(context, this);
        this.scanner = scanner;
    }

    public void handleTouch(MotionEvent event) {
        if (this.enabled) {
            this.detector.onTouchEvent(event);
        }

    }

    @Override
    public boolean onScale(ScaleGestureDetector detector) {
        this.zoomScale = this.zoomScale * this.detector.getScaleFactor();
        // Treats the pinch ratio as a relative change from the zoom at gesture start, then clamps
        // the result. With baseZoom 0.2 and a scale of 1.5 the zoom is 0.2 + 1.2 × 0.5 = 0.8; a
        // scale of 0.5 gives -0.4, which clamps to 0.
        float zoom = Math.max(0.0F, Math.min(1.0F, this.baseZoom + (this.baseZoom + 1.0F) * (this.zoomScale - 1.0F)));
        this.scanner.setZoom(zoom);
        return true;
    }

    @Override
    public boolean onScaleBegin(ScaleGestureDetector detector) {
        // Each gesture starts from the scanner's current zoom, and the accumulated scale resets so
        // an earlier pinch does not carry over.
        this.baseZoom = this.scanner.getZoom();
        this.zoomScale = 1.0F;
        return true;
    }

    @Override
    public void onScaleEnd(ScaleGestureDetector detector) {
    }
}
