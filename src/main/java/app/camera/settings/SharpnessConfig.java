/*
 * Camera preset whose options add an enabled flag that chooses between a fixed 30 fps range and
 * the regular range helper. applyParameters also writes sharpness 0 when the device's advertised
 * sharpness bounds are missing, unparseable or include zero.
 */
package app.camera.settings;

import android.content.Context;
import android.hardware.Camera;

class SharpnessConfig extends CameraParamsBase {

    public static class SharpnessOptions extends ParamOptions {
        public boolean enabled = false;
    }

    private boolean sharpnessEnabled;

    SharpnessConfig(Context context, SharpnessOptions options) {
        super(context, options);
        sharpnessEnabled = options.enabled;
    }

    private void applySharpness(Camera.Parameters params) {
        Integer min = parseIntOrNull(params.get("min-sharpness"));
        Integer max = parseIntOrNull(params.get("max-sharpness"));
        // For example, min -2 and max 2 set sharpness to 0, while min 1 and max 5 leave it
        // untouched.
        if (min == null || max == null || (min <= 0 && max >= 0)) {
            params.set("sharpness", "0");
        }
    }

    @Override
    public void applyParameters(Camera.Parameters params, float maxPreviewFps) {
        // A positive target is capped by the preview limit, so target 60 with max 30 gives 30;
        // zero or negative uses maxPreviewFps.
        float targetFps = getTargetFps() > 0 ? Math.min(getTargetFps(), maxPreviewFps) : maxPreviewFps;
        applyTargetFps(params, targetFps);
        applySharpness(params);
        if (sharpnessEnabled)
            applyFixedFpsRange(params, 1000 * 30);
        else
            applyFpsRange(params, 1000 * 30, false);
    }

    private Integer parseIntOrNull(String value) {
        if (value == null) {
            return null;
        }
        try {
            return Integer.parseInt(value);
        } catch (NumberFormatException e) {
            return null;
        }
    }
}
