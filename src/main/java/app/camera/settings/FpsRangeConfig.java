/*
 * Camera preset whose applyParameters sets the larger of getTargetFps() and maxPreviewFps as
 * target, then picks a preview fps range from the device's supported list, falling back to the
 * inherited applyFpsRange helper when no range ends at 30 fps.
 */
package app.camera.settings;

import android.content.Context;
import android.hardware.Camera;

public class FpsRangeConfig extends CameraParamsBase {

    private static ParamOptions createOptions() {
        ParamOptions r = new ParamOptions();
        r.fixedFocus = false;
        r.continuousFocus = true;
        r.macroFocus = false;
        r.targetFps = -1f;
        return r;
    }

    FpsRangeConfig(Context context) {
        super(context, createOptions());
    }

    @Override
    public void applyParameters(Camera.Parameters params, float maxPreviewFps) {
        float targetFps = Math.max(getTargetFps(), maxPreviewFps);
        applyTargetFps(params, targetFps);

        // Prefer exactly 7-30 fps, otherwise the range ending at 30 fps with the lowest minimum.
        for (int[] fpsRange : params.getSupportedPreviewFpsRange()) {
            if (fpsRange[0] == 1000 * 7 && fpsRange[1] == 1000 * 30) {
                params.setPreviewFpsRange(fpsRange[0], fpsRange[1]);
                return;
            }
        }

        // Values are fps times 1000, and the strict < skips a fixed 30000-30000 range: supported
        // {15000,30000}, {10000,30000}, {30000,30000} yield 10000-30000, while only {30000,30000}
        // leaves range null and triggers the fallback.
        int[] range = null;
        int rangeMin = 1000 * 30;
        for (int[] fpsRange : params.getSupportedPreviewFpsRange()) {
            if (fpsRange[0] < rangeMin && fpsRange[1] == 1000 * 30) {
                range = fpsRange;
                rangeMin = fpsRange[0];
            }
        }
        if (range != null) {
            params.setPreviewFpsRange(range[0], range[1]);
        } else {
            applyFpsRange(params, 1000 * 30, false);
        }
    }
}
