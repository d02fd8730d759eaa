/*
 * Draws a viewfinder plus recognition and tracking overlays over the camera preview, and hosts the
 * torch and camera-switch buttons. Scanner callbacks such as onScanResult, onCameraStarted and
 * onPreviewSizeChanged do not change view state directly. Instead they post numbered messages to a
 * MessageHandler, which updates image size, orientation and transform on the handler's thread and
 * then redraws. previewMatrix maps image pixels to view pixels for drawing overlays, and
 * inversePreviewMatrix maps touches back. Both must be rebuilt through updateTransform whenever
 * image size, view size, orientation, offsets, mirroring or preview section change. setState swaps
 * the viewfinder and overlays for the numbered overlay modes, and touches become focus requests
 * or, through PinchZoomDetector, zoom changes.
 */
package scan.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.RectF;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Toast;

import app.camera.settings.CameraParamsBase;
import barcode.BarcodeResultSource;
import callback.PairCallback;
import camera.FrameSource;
import camera.ScanListener;
import config.ScanSettings;
import config.StatusListener;
import geometry.LogoListener;
import geometry.PointUtil;
import scanner.ScanBaseView;
import scanner.ScanResult;
import scanner.ScannerController;
import tracking.DefaultOverlay;
import tracking.Overlay;
import tracking.SecondaryTrackingOverlay;
import tracking.TrackingOverlay;
import ui.overlay.CameraSwitchButton;
import ui.overlay.StatusIndicator;
import ui.overlay.TorchButton;
import app.util.DisplayUtil;
import viewfinder.DefaultViewfinder;
import viewfinder.SimpleViewfinder;
import viewfinder.Viewfinder;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

@SuppressLint("ViewConstructor")
public class ScanView extends ScanBaseView implements ScanListener {

    /**
     * Keys for stateColors; only RECOGNIZED is read here, to color the recognized overlay.
     */
    public enum OverlayState {DEFAULT, RECOGNIZED}

    private final TorchButton torchButton;
    private final CameraSwitchButton modeButton;
    private final ScannerController scanner;
    /**
     * Applied to the canvas in onDraw, so overlays can draw in camera image coordinates.
     */
    protected final Matrix previewMatrix = new Matrix();
    /**
     * Maps view touch points back into the unit square before they are sent to the scanner as
     * focus points.
     */
    private final Matrix inversePreviewMatrix = new Matrix();
    private final Handler handler;

    private boolean mirrorHorizontal = false;
    private boolean mirrorVertically = false;
    private boolean disableTrackingAnimations = false;

    private int imageWidth = 0;
    private int imageHeight = 0;

    /**
     * Starts at -1, so the first scan result reports a differing orientation and triggers a
     * transform rebuild through message 8.
     */
    private int orientation = -1;

    /**
     * Normalized portion of the camera image that is shown; the default covers the whole image.
     */
    private RectF previewSection = new RectF(0.0F, 0.0F, 1.0F, 1.0F);
    private boolean overlayVisible = true;
    /**
     * Starts at 0, so a first setState(0) is ignored and the viewfinder and overlays created in
     * the constructor stay in place.
     */
    private int currentState;
    private final boolean legacyCamera;

    private final ScanFeedback feedback;
    private final PinchZoomDetector pinchZoomDetector;

    protected Overlay recognizedOverlay;
    private Overlay secondaryOverlay;
    private boolean secondaryEnabled = false;
    private Viewfinder viewfinder;

    private final Map<OverlayState, Integer> stateColors;
    private final Map<Integer, Integer> overlayColors;
    /**
     * Null means no torch change is waiting; applyPendingTorch clears it once the scanner can say
     * whether a torch exists.
     */
    private Boolean pendingTorchState = null;
    private boolean torchEnabled = true;
    private int offsetY = 0;
    private int offsetX = 0;
    private int zoomLevel = 0;
    private int lastWidth = 0;
    private int lastHeight = 0;
    private boolean tapToFocusEnabled = true;
    private PairCallback<Integer> viewportCallback;

    private String cameraErrorMessage = "The Barcode Picker was unable to access the device's camera.\n\nGo to the App's Settings check that it has permission to use the camera.";

    public ScanView(Context context, ScannerController scanner, CameraParamsBase settings,
            final boolean legacyCamera, ScanSettings scanSettings) {
        super(context);

        // Holds the view only weakly, so frame sources that keep this callback do not keep the
        // view alive.
        this.viewportCallback = new ViewportCallback(this);
        this.previewSection = readPreviewSection(scanSettings);
        this.mirrorVertically = scanSettings.getIntProperty("mirror_preview_vertically") > 0;
        this.disableTrackingAnimations = readDisableTrackingAnimations(scanSettings);

        this.handler = new MessageHandler(this);
        this.scanner = scanner;
        this.legacyCamera = legacyCamera;

        this.stateColors = new HashMap();
        this.overlayColors = new HashMap();

        this.recognizedOverlay = new DefaultOverlay(context);
        this.secondaryOverlay = new DefaultOverlay(context);
        this.viewfinder = new DefaultViewfinder(context, legacyCamera, 0);
        recognizedOverlay.setVisible(false);
        secondaryOverlay.setVisible(false);
        // From here on, scan results arrive through the ScanListener methods below, which only
        // post handler messages.
        scanner.addScanListener(this);
        torchButton = new TorchButton(context, legacyCamera);
        torchButton.setOnClickListener(new ModeClickListener());
        // Width and height are still zero during construction; onLayout places the buttons again
        // once the size differs from lastWidth and lastHeight.
        torchButton.placeOnScreen(getWidth(), getHeight());
        addView(torchButton);
        modeButton = new CameraSwitchButton(context, legacyCamera, settings.getCameraSwitchVisibility(),
                settings.hasFrontCamera() && settings.hasBackCamera());
        modeButton.setOnClickListener(new TorchClickListener());
        modeButton.placeOnScreen(getWidth(), getHeight());
        addView(modeButton);

        new StatusListener() {
            @Override
            public void onStatusChanged(int status, int code) {
                switch (status) {
                    default:
                        break;
                    case 2:
                        Log.i("ScanditSDK", String.format("send message OCR state: %d", code));
                        handler.sendMessage(handler.obtainMessage(9, code, 0));
                        break;
                }

            }
        };
        // Lets onDraw run; without this a container view would skip its own drawing and no
        // viewfinder or overlay would appear.
        this.setWillNotDraw(false);

        this.feedback = new ScanFeedback(context);

        this.pinchZoomDetector = new PinchZoomDetector(context, scanner);
    }

    /**
     * Runs on every frame message. While hasTorch returns null, the pending state is kept for a
     * later frame. On a device without a torch, torchEnabled falls back to true regardless of the
     * request.
     */
    private void applyPendingTorch() {
        if (this.pendingTorchState != null && this.scanner != null) {
            Boolean hasTorch = this.scanner.hasTorch();
            if (hasTorch != null) {
                if (hasTorch) {
                    this.torchEnabled = this.pendingTorchState;
                } else {
                    this.torchEnabled = true;
                }

                this.viewfinder.setTorchEnabled(this.torchEnabled);
                this.pendingTorchState = null;
            }
        }

    }

    /**
     * The stored value must be a RectF, otherwise the cast throws; a missing key yields the full
     * unit rectangle.
     */
    private RectF readPreviewSection(ScanSettings settings) {
        if (!settings.getProperties().containsKey("preview_section")) {
            return new RectF(0.0F, 0.0F, 1.0F, 1.0F);
        } else {
            return (RectF) settings.getProperties().get("preview_section");
        }
    }

    /**
     * Target of delayed message 1: hides the recognition highlight again and brings the viewfinder
     * back, unless the state is 4.
     */
    private void refreshOverlay() {
        recognizedOverlay.setVisible(false);
        this.viewfinder.setVisible(this.overlayVisible && this.currentState != 4);
        this.viewfinder.setTorchEnabled(torchEnabled);
        invalidate();
    }

    /**
     * The value under this key must be a non-null Boolean, or the cast or unboxing fails.
     */
    private boolean readDisableTrackingAnimations(ScanSettings settings) {
        Map<String, Object> kMap = settings.getProperties();
        return kMap.containsKey("disable_tracking_animations") &&
                (Boolean) kMap.get("disable_tracking_animations");
    }

    /**
     * Re-measures at the current measured size and lays out at the current bounds, so children
     * such as the torch button pick up changes without waiting for a parent layout pass.
     */
    private void remeasure() {
        measure(MeasureSpec.makeMeasureSpec(getMeasuredWidth(), 1073741824),
                MeasureSpec.makeMeasureSpec(getMeasuredHeight(), 1073741824));
        layout(getLeft(), getTop(), getRight(), getBottom());
    }

    /**
     * Static and given the view explicitly, so the handler can call it through its weak reference.
     */
    private static void showLicenseNote(ScanView view) {
        if (view.scanner == null) return;
        if (view.scanner.requiresInternetConnection()) {
            Toast.makeText(view.getContext(), "Note: The scanner needs an Internet connection to continue working. Please re-connect your device to the Internet as soon as possible.", Toast.LENGTH_LONG).show();
        } else if (view.scanner.isOfflineWithTestLicense()) {
            Toast.makeText(view.getContext(), "Note: Scandit Test License will not work if device is offline.", Toast.LENGTH_LONG).show();
        }
    }

    // Maps image coordinates to view coordinates, and the inverse matrix maps touches back.
    private void updateTransform(int rotation, int viewWidth, int viewHeight, int imageW, int imageH) {
        // Both matrices fall back to identity while the image size is unknown, so overlays draw
        // untransformed and touches pass through unchanged.
        previewMatrix.reset();
        inversePreviewMatrix.reset();
        if (imageW != 0 && imageH != 0) {
            float scaleOutX = (float) (viewWidth - offsetX * 2);
            float scaleOutY = (float) (viewHeight - offsetY * 2);
            // The chain is: normalize to the unit square, mirror and rotate about its center,
            // scale to the view minus twice the offsets, then translate. With zero offsets, the
            // center of a 640×480 image goes to (0.5, 0.5), stays there through the rotation, and
            // lands at (540, 960) in a 1080×1920 view.
            previewMatrix.postScale(1.0F / (float) imageW, 1.0F / (float) imageH);
            // Horizontal mirroring is set in message 3 when the camera facing is 1.
            if (mirrorHorizontal) previewMatrix.postScale(-1.0F, 1.0F, 0.5F, 0.5F);
            previewMatrix.postRotate((float) rotation, 0.5F, 0.5F);
            previewMatrix.postScale(scaleOutX, scaleOutY);
            // A cropped preview section is shifted up by its top edge instead of being inset by
            // offsetY. For example, a top of 0.25 with scaleOutY 1920 moves everything up by 480
            // pixels.
            if (previewSection.height() < 1.0F) {
                Log.i("CASE_SCAN_OVERLAY", "Scan overlay transformation, mPreviewSection = " + previewSection);
                previewMatrix.postTranslate((float) offsetX, -scaleOutY * previewSection.top);
            } else {
                previewMatrix.postTranslate((float) offsetX, (float) offsetY);
            }
            // Flipping y moves points to negative values, so the view height is added to bring
            // them back into the range 0 to viewHeight.
            if (mirrorVertically) {
                previewMatrix.postScale(1.0F, -1.0F);
                previewMatrix.postTranslate(0.0F, (float) viewHeight);
            }
            // Undoes the offset, the output scale and the rotation in reverse order, so a touch
            // comes out in unit-square coordinates rather than image pixels.
            inversePreviewMatrix.postTranslate((float) (-offsetX), (float) (-offsetY));
            inversePreviewMatrix.postScale(1.0F / scaleOutX, 1.0F / scaleOutY);
            inversePreviewMatrix.postRotate((float) (360 - rotation), 0.5F, 0.5F);
        }
    }

    /**
     * Called on the handler thread for each frame message, after the transform and torch state
     * have been brought up to date.
     */
    protected void applyFrameResult(ScanView.FrameResult result) {
        // Recognition feedback is given only when the frame has no barcode focus. Tracking
        // feedback needs both focus and tracking.
        if (!result.hasBarcodeFocus && result.firstItem != null && result.firstItem.isRecognized()) {
            this.feedback.onRecognized();
        } else if (result.hasBarcodeFocus && result.hasTracking) {
            this.feedback.onTracked();
        }

        // State 1 always shows the viewfinder, and state 3 always shows the tracking overlay.
        // Other states show the highlight only when the first barcode is recognized.
        if (this.overlayVisible) {
            if (this.currentState == 1) {
                this.viewfinder.setVisible(true);
                this.recognizedOverlay.setVisible(false);
            } else {
                if (this.currentState == 3) {
                    this.viewfinder.setVisible(false);
                    this.recognizedOverlay.setVisible(true);
                } else if (result.firstItem != null && result.firstItem.isRecognized()) {
                    this.viewfinder.setVisible(false);
                    viewfinder.setTorchEnabled(torchEnabled && currentState == 4);
                    String deviceModel = Build.MODEL;
                    // On these two device models the viewfinder is still hidden and the hide timer
                    // still runs, but no highlight is drawn.
                    if (!deviceModel.equals("Glass 2 (OEM)") && !deviceModel.equals("S1000")) {
                        this.recognizedOverlay.setVisible(true);
                        this.recognizedOverlay.setLocation(result.firstItem.getLocation());
                    }
                    // hide the recognition overlay again after a second
                    this.handler.removeMessages(1);
                    // Pending hide messages are cleared just above, so repeated recognitions keep
                    // pushing the single hide back by another second.
                    this.handler.sendEmptyMessageDelayed(1, 1000L);
                }

            }

            this.invalidate();
        }
    }

    @Override
    public void onCameraStarted(FrameSource source) {
        // Message 4 redraws and starts scan feedback on the handler thread.
        this.handler.sendEmptyMessage(4);
        source.setCallback(viewportCallback);
    }

    @Override
    public void onPreviewSizeChanged(FrameSource source, FrameSource.CameraInfo info, int width, int height) {
        // The preview size travels as message arguments; message 3 uses it directly when mirroring
        // changes.
        this.handler.sendMessage(this.handler.obtainMessage(3, width, height));
        source.addCallback(viewportCallback);
    }

    @Override
    public void setZoomLevel(int level) {
        // This device model always gets zoom level 0.
        if (Build.MODEL.equals("GT-P1000")) {
            level = 0;
        }

        zoomLevel = level;
        modeButton.setVisibilityState(level);
        remeasure();
        invalidate();
    }

    @Override
    public void setState(int state) {
        // Setting the current state again does nothing.
        if (this.currentState != state) {
            this.handler.removeMessages(1);
            // Tracking overlays are unregistered from the scanner before being replaced, so the
            // scanner does not keep feeding overlays that are no longer drawn.
            if (recognizedOverlay instanceof TrackingOverlay) {
                scanner.removeTrackingOverlay((TrackingOverlay) recognizedOverlay);
            }

            if (secondaryOverlay instanceof TrackingOverlay) {
                scanner.removeTrackingOverlay((TrackingOverlay) secondaryOverlay);
            }

            this.currentState = state;
            // Each new viewfinder receives the previous one. States 1, 2 and 4 keep whatever
            // overlays already exist, and values outside 0 to 4 keep the current viewfinder.
            if (state == 1) {
                viewfinder = new SimpleViewfinder(getContext(), legacyCamera, viewfinder, state);
                viewfinder.setVisible(true);
                overlayVisible = true;
            } else if (state == 0) {
                viewfinder = new DefaultViewfinder(getContext(), legacyCamera, viewfinder, state);

                // Only state 0 resets both overlays to plain default ones.
                recognizedOverlay = new DefaultOverlay(getContext());
                secondaryOverlay = new DefaultOverlay(getContext());
                viewfinder.setVisible(true);
                overlayVisible = true;
            } else if (state == 2) {
                viewfinder = new DefaultViewfinder(getContext(), legacyCamera, viewfinder, state);
                overlayVisible = false;
                viewfinder.setVisible(false);
            } else if (state == 3) {
                viewfinder = new DefaultViewfinder(getContext(), legacyCamera, viewfinder, state);

                // State 3 registers both tracking overlays with the scanner. Only the primary one
                // gets overlayColors.
                TrackingOverlay recognizedOverlay = new TrackingOverlay(getContext(), this, disableTrackingAnimations);

                recognizedOverlay.setColors(this.overlayColors);
                scanner.addTrackingOverlay(recognizedOverlay);
                this.recognizedOverlay = recognizedOverlay;

                SecondaryTrackingOverlay secondaryOverlay = new SecondaryTrackingOverlay(getContext(), this, disableTrackingAnimations);

                scanner.addTrackingOverlay(secondaryOverlay);
                this.secondaryOverlay = secondaryOverlay;

                viewfinder.setVisible(false);
                overlayVisible = true;
            } else if (state == 4) {
                viewfinder = new DefaultViewfinder(getContext(), legacyCamera, viewfinder, state);
                overlayVisible = true;
                viewfinder.setVisible(false);
            }

            // Size, torch and colors are applied to whichever viewfinder is now current, since a
            // new one may have replaced it.
            viewfinder.setSize(this.getWidth(), getHeight());
            viewfinder.setTorchEnabled(torchEnabled);
            viewfinder.setColors(this.stateColors);
            if (this.stateColors.containsKey(ScanView.OverlayState.RECOGNIZED)) {
                this.recognizedOverlay.setColor(this.stateColors.get(ScanView.OverlayState.RECOGNIZED).intValue());
            }

            // The secondary overlay is shown only when secondaryEnabled is set.
            this.recognizedOverlay.setVisible(true);
            this.secondaryOverlay.setVisible(this.secondaryEnabled);
            this.invalidate();
        }
    }

    @Override
    public void setPreviewRect(int left, int top, int right, int bottom) {
        // The listener is given the preview rectangle; the buttons are then placed again and the
        // layout refreshed.
        torchButton.setCallback(new LogoListener(left, top, right, bottom));
        torchButton.placeOnScreen(getWidth(), getHeight());
        remeasure();
    }

    @Override
    public void setTorchVisible(boolean visible) {
        torchButton.setVisibleFlag(visible);
        remeasure();
    }

    @Override
    public void setTorchOffIcons(Bitmap icon, Bitmap pressed) {
        torchButton.setLogo("off", icon);
        torchButton.setLogo("off_pressed", pressed);
    }

    @Override
    public void setTorchOnIcons(Bitmap icon, Bitmap pressed) {
        torchButton.setLogo("on", icon);
        torchButton.setLogo("on_pressed", pressed);
    }

    @Override
    public void onScanResult(ScanResult result) {
        List<BarcodeResultSource> barcodeList = result.getBarcodes();
        if (!barcodeList.isEmpty()) {
            handler.sendMessage(handler.obtainMessage(2, barcodeList));
        }

        result.getRefreshInterval();
        // An orientation change is posted before the frame message, so the handler rebuilds the
        // transform before drawing this frame.
        if (result.getOrientation() != orientation) {
            handler.sendMessage(handler.obtainMessage(8, result.getOrientation(), 0));
        }

        FrameResult updateResult = new FrameResult(
                barcodeList,
                result.hasBarcodeFocus(), result.hasTracking()
        );

        // Image size travels in the message arguments; message 0 rebuilds the transform only when
        // it differs from the stored size.
        handler.sendMessage(handler.obtainMessage(0, result.getImageWidth(), result.getImageHeight(), updateResult));
    }

    @Override
    public void setOffset(int x, int y) {
        this.offsetX = x;
        this.offsetY = y;
        // Unlike the message handlers, this runs on the calling thread.
        this.updateTransform(this.orientation, this.getWidth(), this.getHeight(), this.imageWidth, this.imageHeight);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // The viewfinder draws in view coordinates; the overlays between save and restore draw in
        // image coordinates through previewMatrix.
        this.viewfinder.draw(canvas);
        canvas.save();
        canvas.concat(this.previewMatrix);
        this.recognizedOverlay.draw(canvas);
        this.secondaryOverlay.draw(canvas);
        canvas.restore();
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        modeButton.setVisibilityState(zoomLevel);
        // Buttons are placed again only when the size has actually changed since the last layout.
        if (lastHeight != getHeight() || lastWidth != getWidth()) {
            lastWidth = getWidth();
            lastHeight = getHeight();
            torchButton.placeOnScreen(getWidth(), getHeight());
            modeButton.placeOnScreen(getWidth(), getHeight());
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        this.viewfinder.setSize(w, h);
        // Here the rotation comes from the display, while messages 0, 8 and 12 use the orientation
        // reported by the scanner.
        this.updateTransform(DisplayUtil.getRotation(this.getContext()), w, h, this.imageWidth, this.imageHeight);
        this.invalidate();
    }

    @Override
    public boolean performClick() {
        super.performClick();
        return true;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // The touch is mapped before the tap check, so focusAt receives unit-square coordinates.
        float[] point = new float[]{event.getX(), event.getY()};
        inversePreviewMatrix.mapPoints(point);
        // A tap is an ACTION_UP less than 100 ms after the press. Longer presses and multi-touch
        // events only reach the pinch detector.
        if (tapToFocusEnabled && event.getAction() == MotionEvent.ACTION_UP && event.getEventTime() - event.getDownTime() < 100L) {
            scanner.focusAt(new PointF(point[0], point[1]));
            performClick();
        }

        // Returning true keeps the rest of the gesture coming to this view, which the pinch
        // detector needs.
        pinchZoomDetector.handleTouch(event);
        return true;
    }

    @Override
    public void setDetecting(boolean detecting) {
        // Calls from other threads are posted as message 7. The handler then calls this method
        // again on its own thread.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            viewfinder.setDetecting(detecting);
            recognizedOverlay.setDetecting(detecting);
            secondaryOverlay.setDetecting(detecting);
            invalidate();
        } else {
            handler.sendMessage(handler.obtainMessage(7, detecting));
        }
    }

    @Override
    public void setFocusPoint(PointF point) {
        // Both viewfinder points are replaced by PointUtil.translate of the old point and the
        // given point, then redrawn.
        viewfinder.setFirstPoint(PointUtil.translate(viewfinder.getFirstPoint(), point));
        viewfinder.setSecondPoint(PointUtil.translate(viewfinder.getSecondPoint(), point));
        invalidate();
    }

    @Override
    public void applySettings(ScanSettings settings) {
        // The values are stored here, but the matrices are rebuilt later by message 12 on the
        // handler thread.
        mirrorVertically = settings.getIntProperty("mirror_preview_vertically") > 0;
        previewSection = readPreviewSection(settings);
        handler.sendMessage(handler.obtainMessage(12));
    }

    static StatusIndicator getStatusIndicator(ScanView view) {
        Objects.requireNonNull(view);
        return null;
    }

    @Override
    public void setMessage(String message) {
    }

    @Override
    public void setSoundEnabled(boolean enabled) {
        feedback.setSoundEnabled(enabled);
    }

    @Override
    public void setVibrationEnabled(boolean enabled) {
        feedback.setVibrationEnabled(enabled);
    }

    @Override
    public void setTapToFocusEnabled(boolean enabled) {
        tapToFocusEnabled = enabled;
    }

    @Override
    public String getCameraErrorMessage() {
        return this.cameraErrorMessage;
    }

    /**
     * Carries one frame's outcome from onScanResult to applyFrameResult through message 0.
     */
    class FrameResult {
        private BarcodeResultSource firstItem;
        private boolean hasBarcodeFocus;
        private boolean hasTracking;

        FrameResult(List<BarcodeResultSource> result, boolean hasBarcodeFocus, boolean hasTracking) {
            // Only the first barcode is kept; an empty list leaves firstItem null, which
            // applyFrameResult checks.
            this.firstItem = result.isEmpty() ? null : result.get(0);
            this.hasBarcodeFocus = hasBarcodeFocus;
            this.hasTracking = hasTracking;
        }
    }

    private static final class MessageHandler extends Handler {
        /**
         * A weak reference lets pending messages outlive the view without keeping it in memory;
         * once the view is collected, messages are dropped.
         */
        WeakReference<ScanView> viewRef;

        MessageHandler(ScanView view) {
            this.viewRef = new WeakReference<>(view);
        }

        @Override
        public void handleMessage(Message message) {
            ScanView scanView = viewRef.get();
            if (scanView != null) {
                switch (message.what) {
                    case 0:
                        // The transform is rebuilt only when the image size changes, not on every
                        // frame.
                        if (message.arg1 != scanView.imageWidth || message.arg2 != scanView.imageHeight) {
                            scanView.imageWidth = message.arg1;
                            scanView.imageHeight = message.arg2;
                            scanView.updateTransform(scanView.orientation,
                                    scanView.getWidth(),
                                    scanView.getHeight(),
                                    scanView.imageWidth,
                                    scanView.imageHeight);
                        }

                        scanView.applyPendingTorch();
                        scanView.applyFrameResult((ScanView.FrameResult) message.obj);
                        break;
                    case 1:
                        scanView.refreshOverlay();
                        break;
                    case 3:
                        showLicenseNote(scanView);
                        scanView.modeButton.setEnabled(true);
                        scanView.modeButton.setState(scanView.scanner.getCameraFacing());
                        // Facing 1 mirrors the preview horizontally. The transform uses the new
                        // preview size from the message arguments.
                        boolean mirrorHorizontal = scanView.scanner.getCameraFacing() == 1;
                        if (mirrorHorizontal != scanView.mirrorHorizontal) {
                            scanView.mirrorHorizontal = mirrorHorizontal;
                            scanView.updateTransform(scanView.orientation,
                                    scanView.getWidth(),
                                    scanView.getHeight(),
                                    message.arg1,
                                    message.arg2);
                        }

                        // Also re-enables the camera switch button that TorchClickListener
                        // disabled, and syncs its icon with the new facing.
                        scanView.feedback.init(scanView.getContext());
                        scanView.invalidate();
                        break;
                    case 4:
                        scanView.invalidate();
                        scanView.feedback.onStart();
                        break;
                    case 6:
                        scanView.invalidate();
                        break;
                    case 7:
                        // Re-enters setDetecting, which now takes the main-thread branch when this
                        // handler runs on the main looper.
                        scanView.setDetecting((Boolean) message.obj);
                        break;
                    case 8:
                        scanView.orientation = message.arg1;
                        scanView.updateTransform(scanView.orientation,
                                scanView.getWidth(),
                                scanView.getHeight(),
                                scanView.imageWidth,
                                scanView.imageHeight);
                        break;
                    case 9:
                        Log.i("ScanditSDK", String.format("UPDATE_OCR_STATE: %d", message.arg1));
                        getStatusIndicator(scanView);
                        break;
                    case 10:
                        scanView.feedback.onRecognized();
                        break;
                    case 11:
                        // The torch button gets the message's second argument, which
                        // ViewportCallback fills with the height it receives.
                        scanView.torchButton.setTorchState(message.arg2);
                        scanView.remeasure();
                        break;
                    case 12:
                        scanView.updateTransform(scanView.orientation,
                                scanView.getWidth(),
                                scanView.getHeight(),
                                scanView.imageWidth,
                                scanView.imageHeight);
                        break;
                    default:
                        break;
                }
            }

        }
    }

    /**
     * Forwards frame source size changes to the handler as message 11; does nothing once the view
     * is gone.
     */
    private static class ViewportCallback implements PairCallback<Integer> {
        private WeakReference<ScanView> viewRef;

        ViewportCallback(ScanView view) {
            this.viewRef = new WeakReference<>(view);
        }

        @Override
        public void onChanged(Integer width, Integer height) {
            ScanView scanView = this.viewRef.get();
            if (scanView != null) {
                scanView.handler.sendMessage(scanView.handler.obtainMessage(11, width.intValue(), height.intValue()));
            }

        }
    }

    private final class ModeClickListener implements OnClickListener {
        @Override
        public void onClick(View v) {
            // Torch state 1 turns the torch on and 2 turns it off. Any other state leaves both
            // button and torch unchanged.
            int torchState = scanner.getTorchState();
            if (torchState == 1) {
                torchButton.turnOn();
                scanner.setTorchOn(true);
            } else if (torchState == 2) {
                torchButton.turnOff();
                scanner.setTorchOn(false);
            }
        }
    }

    private final class TorchClickListener implements OnClickListener {
        @Override
        public void onClick(View v) {
            // Switches between facing 1 and 0. The button stays disabled until message 3 reports
            // the new preview size.
            if (scanner.getCameraFacing() == 1) {
                modeButton.setEnabled(false);
                scanner.setCameraFacing(0);
            } else {
                modeButton.setEnabled(false);
                scanner.setCameraFacing(1);
            }

        }
    }
}
