package app.camera.settings;

import android.content.Context;
import android.content.pm.PackageManager;
import android.hardware.Camera;

import java.util.List;

/**
 * Base of the camera configurations: applies focus mode and frame rate to Camera.Parameters, and
 * tells which cameras the device has for the camera switch button.
 */
public abstract class CameraParamsBase {

    protected final Context context;
    protected final ParamOptions options;

    protected CameraParamsBase(Context context, ParamOptions options) {
        this.context = context;
        this.options = options;
    }

    public abstract void applyParameters(Camera.Parameters params, float maxPreviewFps);

    /** True when the focus is triggered once as the camera starts. */
    public boolean usesInitialTrigger() {
        return options.triggerFocusOnStart;
    }

    public float getTargetFps() {
        return options.targetFps;
    }

    /** The camera switch button is offered when the device has a front camera. */
    public boolean getCameraSwitchVisibility() {
        return hasFrontCamera();
    }

    public boolean hasFrontCamera() {
        return context != null && context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_FRONT);
    }

    public boolean hasBackCamera() {
        return context != null && context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA);
    }

    /** Picks the focus mode the options ask for among those the camera supports. */
    protected void applyFocusMode(Camera.Parameters params) {
        List<String> modes = params.getSupportedFocusModes();
        if (modes == null) return;
        if (options.fixedFocus && modes.contains(Camera.Parameters.FOCUS_MODE_FIXED)) {
            params.setFocusMode(Camera.Parameters.FOCUS_MODE_FIXED);
        } else if (options.continuousFocus && modes.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)) {
            params.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
        } else if (options.macroFocus && modes.contains(Camera.Parameters.FOCUS_MODE_MACRO)) {
            params.setFocusMode(Camera.Parameters.FOCUS_MODE_MACRO);
        } else if (modes.contains(Camera.Parameters.FOCUS_MODE_AUTO)) {
            params.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
        }
    }

    /** Sets the preview frame rate when a positive target is given. */
    protected void applyTargetFps(Camera.Parameters params, float targetFps) {
        applyFocusMode(params);
        if (targetFps > 0) {
            params.setPreviewFrameRate((int) targetFps);
        }
    }

    /**
     * Chooses the supported fps range whose maximum is closest to maxFps (in 1/1000 fps); with
     * preferFixed, a range with equal bounds wins among those.
     */
    protected void applyFpsRange(Camera.Parameters params, int maxFps, boolean preferFixed) {
        List<int[]> ranges = params.getSupportedPreviewFpsRange();
        if (ranges == null || ranges.isEmpty()) return;
        int[] best = null;
        for (int[] range : ranges) {
            if (best == null) {
                best = range;
                continue;
            }
            int distance = Math.abs(range[1] - maxFps);
            int bestDistance = Math.abs(best[1] - maxFps);
            boolean fixed = range[0] == range[1];
            if (distance < bestDistance || (distance == bestDistance && (preferFixed ? fixed : range[0] < best[0]))) {
                best = range;
            }
        }
        params.setPreviewFpsRange(best[0], best[1]);
    }

    /** Sets min and max of the preview fps range to fps when the camera supports that range. */
    protected void applyFixedFpsRange(Camera.Parameters params, int fps) {
        List<int[]> ranges = params.getSupportedPreviewFpsRange();
        if (ranges != null) {
            for (int[] range : ranges) {
                if (range[0] == fps && range[1] == fps) {
                    params.setPreviewFpsRange(fps, fps);
                    return;
                }
            }
        }
        applyFpsRange(params, fps, true);
    }
}
