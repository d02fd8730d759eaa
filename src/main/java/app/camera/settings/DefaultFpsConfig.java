/*
 * Camera preset with continuous and macro focus and a zero target fps option. applyParameters
 * applies the larger of getTargetFps() and the caller's maxPreviewFps, then passes 30000 (30 fps
 * times 1000, the Camera.Parameters range scale) to the inherited applyFpsRange helper.
 */
package app.camera.settings;

import android.content.Context;
import android.hardware.Camera;

public class DefaultFpsConfig extends CameraParamsBase {

    private static ParamOptions createOptions() {
        ParamOptions r = new ParamOptions();
        r.fixedFocus = false;
        r.continuousFocus = true;
        r.macroFocus = true;
        r.targetFps = 0.0f;
        return r;
    }

    DefaultFpsConfig(Context context) {
        super(context, createOptions());
    }

    @Override
    public void applyParameters(Camera.Parameters params, float maxPreviewFps) {
        float targetFps = Math.max(getTargetFps(), maxPreviewFps);
        applyTargetFps(params, targetFps);
        applyFpsRange(params, 1000 * 30, false);
    }
}
