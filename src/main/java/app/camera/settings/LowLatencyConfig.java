/*
 * Camera preset that takes its target fps from the constructor and turns off video stabilization.
 * applyParameters writes several raw string parameters, then applies getTargetFps() as is,
 * ignoring maxPreviewFps, and requests a 30000 upper range with the helper's flag set to true.
 */
package app.camera.settings;

import android.content.Context;
import android.hardware.Camera;

public class LowLatencyConfig extends CameraParamsBase {

    private static ParamOptions createOptions(int targetFps) {
        ParamOptions r = new ParamOptions();
        r.fixedFocus = false;
        r.continuousFocus = true;
        r.macroFocus = true;
        r.targetFps = targetFps;
        r.videoStabilization = false;
        return r;
    }

    LowLatencyConfig(Context context, int targetFps) {
        super(context, createOptions(targetFps));
    }

    @Override
    public void applyParameters(Camera.Parameters params, float maxPreviewFps) {
        params.set("slow_ae", "off");
        params.set("sw-vdis", "off");
        params.set("dynamic-range-control", "on");
        params.set("phase-af", "on");
        applyTargetFps(params, getTargetFps());
        applyFpsRange(params, 1000 * 30, true);
    }

}
