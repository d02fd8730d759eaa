package app.camera.settings;

/**
 * Focus and frame-rate choices a camera configuration starts from.
 */
public class ParamOptions {
    public boolean fixedFocus = false;
    public boolean continuousFocus = true;
    public boolean macroFocus = false;
    public boolean triggerFocusOnStart = false;
    public boolean videoStabilization = false;
    public float targetFps = 0.0f;
}
