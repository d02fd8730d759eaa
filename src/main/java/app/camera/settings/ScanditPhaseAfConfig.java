/*
 * Camera preset that requests focus triggering on start, turns off continuous focus, and writes
 * phase-af and dynamic-range-control as raw parameters before applying target fps and a 30000
 * range. The trigger string given at construction decides usesInitialTrigger, and the protected
 * three-argument constructor and createOptions let subclasses supply their own options.
 */
package app.camera.settings;

import android.content.Context;
import android.hardware.Camera;

public class ScanditPhaseAfConfig extends CameraParamsBase {
    protected final String trigger;

    ScanditPhaseAfConfig(Context context, String trigger, ParamOptions options) {
        super(context, options);
        this.trigger = trigger;
    }

    protected static ParamOptions createOptions() {
        ParamOptions r = new ParamOptions();
        r.fixedFocus = false;
        r.continuousFocus = false;
        r.macroFocus = true;
        r.targetFps = 0.0f;
        r.triggerFocusOnStart = true;
        return r;
    }

    ScanditPhaseAfConfig(Context context, String trigger) {
        this(context, trigger, createOptions());
    }

    @Override
    public boolean usesInitialTrigger() {
        // Calling equals on the literal makes a null trigger return false.
        return ("scandit-phase_af-initial_trigger".equals(trigger));
    }

    @Override
    public void applyParameters(Camera.Parameters params, float maxPreviewFps) {
        params.set("phase-af", "on");
        params.set("dynamic-range-control", "on");
        float targetFps = Math.max(getTargetFps(), maxPreviewFps);
        applyTargetFps(params, targetFps);
        applyFpsRange(params, 1000 * 30, false);
    }
}
