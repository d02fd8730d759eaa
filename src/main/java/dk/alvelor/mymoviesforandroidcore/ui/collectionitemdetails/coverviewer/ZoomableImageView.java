/*
 * Shows a bitmap through one image matrix so the user can pinch to zoom between 1x and 3x of the
 * fitted size, drag to pan, and tap to click. onMeasure fits and centers the bitmap using the
 * sizes that setImageBitmap records, then derives the content size and pan limits that the scale
 * listener and the touch handler read and update. Every touch event goes to the
 * ScaleGestureDetector first, whose listener changes currentScale and the matrix, and then on to
 * the drag and tap logic, which keeps translations inside the pan limits and pushes the matrix
 * back to the view. After the first size change, onMeasure stops refitting until
 * setSizeChanged(false) is called. An optional ZoomListener can veto the start of a zoom and is
 * told whether the image is zoomed.
 */
package dk.alvelor.mymoviesforandroidcore.ui.collectionitemdetails.coverviewer;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.widget.ImageView;

import androidx.appcompat.widget.AppCompatImageView;

/**
 * Image view that lets the user zoom and pan images.
 */
public class ZoomableImageView
extends AppCompatImageView
{
    // =======================================================================
    // Inner classes
    // =======================================================================

    /**
     * Use this class to listen to zoom events.
     */
    public interface ZoomListener
    {
        /**
         * Triggered when a zoom starts.
         *
         * @param  pInstance  the {@code ZoomableImageView} instance on which the zoom starts.
         * @return {@code true} if the image is allowed to start zooming, {@code false} otherwise.
         */
        boolean canStartZoom( ZoomableImageView pInstance );

        /**
         * Triggered when the zoom scale changes.
         *
         * @param  pIsZooming true if the image is being zoomed (zoom scale > 1), false if the image
         *                    is not zoomed (zoom scale = 1)
         */
        void onZoomChanged( boolean pIsZooming );
    }

    /**
     * Applies pinch gestures to the shared matrix and scale fields; it is created once in init and
     * only sees events that handleTouch feeds to the detector.
     */
    private class ScaleListener
    extends ScaleGestureDetector.SimpleOnScaleGestureListener
    {
        @Override
        public boolean onScale( final ScaleGestureDetector pDetector )
        {
            float scaleFactor = pDetector.getScaleFactor();
            // The starting scale is kept so that, when a limit is hit below, the factor can be
            // recomputed to land exactly on that limit.
            final float origScale = currentScale;

            // Make sure each individual scaling event is no more that 5% in order to prevent
            // erratic growth/shrinking behaviour
            scaleFactor = Math.min(Math.max(1.0f - MAX_SCALING_EVENT_FACTOR, scaleFactor), 1.0f + MAX_SCALING_EVENT_FACTOR);

            currentScale *= scaleFactor;

            // Example: at currentScale 2.9, a factor of 1.05 gives 3.045, which is clamped to 3,
            // and scaleFactor becomes 3 / 2.9 ≈ 1.0345, so the matrix stops at exactly 3x.
            if (currentScale > maxScale) {
                currentScale = maxScale;
                scaleFactor = maxScale / origScale;
            }
            else if (currentScale < minScale) {
                // The scale never drops below the fitted size.
                currentScale = minScale;
                scaleFactor = minScale / origScale;
            }

            // Pre-compute panning max offets
            maxOffsetX = ((viewWidth * currentScale) - viewWidth) - 2 * offsetX * currentScale;
            // Example: viewHeight 1000 with offsetY 100 (content 800 tall) at scale 2 gives (2000
            // - 1000) - 400 = 600, which is how far the 1600-pixel content overhangs the view;
            // translation Y is kept between -600 and 0.
            maxOffsetY = ((viewHeight * currentScale) - viewHeight) - 2 * offsetY * currentScale;

            // While either scaled side still fits inside the view, scaling pivots on the view
            // centre rather than on the fingers, so the image stays centered on the axis that has
            // spare room.
            if (contentWidth * currentScale <= viewWidth || contentHeight * currentScale <= viewHeight) {
                imageMatrix.postScale(scaleFactor, scaleFactor, viewWidth / 2, viewHeight / 2);

                // Only shrinking can pull an edge inward past the view, so translations are
                // corrected only when scaleFactor is below 1.
                if (scaleFactor < 1) {
                    imageMatrix.getValues(matrixValues);
                    final float transX = matrixValues[Matrix.MTRANS_X];
                    final float transY = matrixValues[Matrix.MTRANS_Y];

                    if (scaleFactor < 1) {
                        // If the width is still narrower than the view, only Y is pulled back into
                        // [-maxOffsetY, 0]; otherwise only X is pulled back into [-maxOffsetX, 0].
                        if (Math.round(contentWidth * currentScale) < viewWidth) {
                            if (transY < -maxOffsetY) {
                                imageMatrix.postTranslate( 0, -(transY + maxOffsetY) );
                            }
                            else if (transY > 0) {
                                imageMatrix.postTranslate( 0, -transY );
                            }
                        }
                        else {
                            if (transX < -maxOffsetX) {
                                imageMatrix.postTranslate( -(transX + maxOffsetX), 0 );
                            }
                            else if (transX > 0) {
                                imageMatrix.postTranslate( -transX, 0 );
                            }
                        }
                    }
                }
            }
            else {
                // Once both sides overhang the view, scaling pivots on the gesture focus so the
                // spot between the fingers stays under them.
                imageMatrix.postScale(scaleFactor, scaleFactor, pDetector.getFocusX(), pDetector.getFocusY());
                imageMatrix.getValues(matrixValues);
                final float transX = matrixValues[Matrix.MTRANS_X];
                final float transY = matrixValues[Matrix.MTRANS_Y];

                // Panning: Adjust translation X and Y if scrolling beyond bounds
                if (scaleFactor < 1) {
                    // Shrinking about the focus can open a gap at an edge, so each axis is
                    // translated back into its range from minus the max offset to 0.
                    if (transX < -maxOffsetX) {
                        imageMatrix.postTranslate( -(transX + maxOffsetX), 0 );
                    }
                    else if (transX > 0) {
                        imageMatrix.postTranslate( -transX, 0 );
                    }

                    if (transY < -maxOffsetY) {
                        imageMatrix.postTranslate( 0, -(transY + maxOffsetY) );
                    }
                    else if (transY > 0) {
                        imageMatrix.postTranslate( 0, -transY );
                    }
                }
            }

            // Reports zoomed only above 1x, so a clamp at minScale tells the listener the image is
            // back at its fitted size.
            if (listener != null) {
                listener.onZoomChanged(currentScale > minScale);
            }

            // Returning true tells the detector the event was consumed, so the next scale factor
            // is measured from this event.
            return true;
        }

        @Override
        public boolean onScaleBegin( final ScaleGestureDetector detector )
        {
            // Give the listener a chance to reject the zoom request
            if (listener != null && !listener.canStartZoom(ZoomableImageView.this)) {
                return false;
            }

            // Zooming mode stops ACTION_MOVE from panning until the next ACTION_DOWN, so a pinch
            // is not also treated as a drag.
            touchMode = TOUCH_MODE_ZOOMING;
            return true;
        }
    }

    // =======================================================================
    // Class/static variables
    // =======================================================================

    private static final int TOUCH_MODE_NONE = 0;
    /**
     * handleTouch pans only in DRAGGING; ZOOMING is set by the scale listener, and NONE is set
     * when a finger lifts.
     */
    private static final int TOUCH_MODE_DRAGGING = 1;
    private static final int TOUCH_MODE_ZOOMING = 2;

    /**
     * Maximum change of the zoom scale allowed in a single scaling event
     */
    private static final float  MAX_SCALING_EVENT_FACTOR = 0.05f;

    // =======================================================================
    // Instance variables
    // =======================================================================

    private final float       minScale = 1;
    /**
     * Every scale and pan is posted onto this single matrix, which is then pushed to the view with
     * setImageMatrix.
     */
    private final Matrix      imageMatrix = new Matrix();
    /**
     * lastTouchPoint gives the per-move drag delta, and downPoint is where the gesture began and
     * is used for tap detection.
     */
    private final PointF      lastTouchPoint = new PointF();
    private final PointF      downPoint = new PointF();

    private ZoomListener      listener;

    private float             viewWidth, viewHeight;
    private float             imageWidth, imageHeight;
    /**
     * Relative to the fitted size, so 1 means fitted; it is kept between minScale and maxScale.
     */
    private float             currentScale = 1;
    private float             maxScale = 3;
    /**
     * offsetX and offsetY are the centering margins from onMeasure; contentWidth and contentHeight
     * are the fitted image size in view pixels at 1x.
     */
    private float             offsetX, offsetY;
    /**
     * How far the scaled content overhangs the view on each axis; translations are clamped to the
     * range from minus this value to 0.
     */
    private float             maxOffsetX, maxOffsetY;
    private float             contentWidth, contentHeight;
    private int               touchMode = TOUCH_MODE_NONE;
    /**
     * A 9-entry buffer reused for every matrix read, so no array is allocated per event.
     */
    private float[]           matrixValues = null;
    private ScaleGestureDetector     scaleDetector = null;
    /**
     * Set by onSizeChanged; while true, onMeasure leaves the matrix untouched.
     */
    private boolean           sizeChanged = false;

    // =======================================================================
    // Constructor
    // =======================================================================

    public ZoomableImageView( final Context pContext, final AttributeSet pAttrs )
    {
        super(pContext, pAttrs);
        // Runs after super so the view is fully constructed before the matrix and listener are
        // installed.
        init(pContext);
    }

    // =======================================================================
    // Private methods
    // =======================================================================

    private void init( final Context pContext )
    {
        // Taps found by handleTouch are delivered through performClick.
        super.setClickable(true);

        scaleDetector = new ScaleGestureDetector(pContext, new ScaleListener());

        // This starting matrix is replaced by setScale in onMeasure once the view is measured.
        imageMatrix.setTranslate(1f, 1f);
        matrixValues = new float[9];

        setImageMatrix(imageMatrix);
        // With MATRIX scale type the view draws through imageMatrix instead of fitting the bitmap
        // itself.
        setScaleType(ImageView.ScaleType.MATRIX);
        // All touches go through handleTouch, which feeds both the scale detector and the pan and
        // tap logic.
        setOnTouchListener((view, event) -> handleTouch(view, event));
    }

    private boolean handleTouch( final View pView, final MotionEvent pEvent )
    {
        // The detector sees each event first, so onScaleBegin can switch to zooming before the
        // switch below decides whether to pan.
        scaleDetector.onTouchEvent(pEvent);
        final PointF curTouchPoint = new PointF(pEvent.getX(), pEvent.getY());
        // Translations are read before this event's pan so the clamps compare against the current
        // position.
        imageMatrix.getValues(matrixValues);
        final float transX = matrixValues[Matrix.MTRANS_X];
        final float transY = matrixValues[Matrix.MTRANS_Y];

        switch (pEvent.getAction())
        {
            case MotionEvent.ACTION_DOWN: {
                lastTouchPoint.set(pEvent.getX(), pEvent.getY());
                downPoint.set(lastTouchPoint);
                touchMode = TOUCH_MODE_DRAGGING;
                break;
            }

            case MotionEvent.ACTION_MOVE: {
                if (touchMode == TOUCH_MODE_DRAGGING) {
                    float transDiffX = curTouchPoint.x - lastTouchPoint.x;
                    float transDiffY = curTouchPoint.y - lastTouchPoint.y;

                    final float newWidth = Math.round(contentWidth * currentScale);
                    final float newHeight = Math.round(contentHeight * currentScale);

                    // Example: content narrower than the view blocks horizontal pan; with transY
                    // -500, maxOffsetY 600 and a move of -150, -650 is below -600, so transDiffY
                    // becomes -(-500 + 600) = -100 and the image stops at -600.
                    if (newWidth < viewWidth) {
                        transDiffX = 0;

                        if (transY + transDiffY > 0) {
                            transDiffY = -transY;
                        }
                        else if (transY + transDiffY < -maxOffsetY) {
                            transDiffY = -(transY + maxOffsetY);
                        }
                    }
                    else if (newHeight < viewHeight) {
                        // Content shorter than the view: only horizontal panning is allowed,
                        // clamped the same way.
                        transDiffY = 0;

                        if (transX + transDiffX > 0) {
                            transDiffX = -transX;
                        }
                        else if (transX + transDiffX < -maxOffsetX) {
                            transDiffX = -(transX + maxOffsetX);
                        }
                    }
                    else {
                        // Content larger than the view on both axes: each axis is clamped on its
                        // own.
                        if (transX + transDiffX > 0) {
                            transDiffX = -transX;
                        }
                        else if (transX + transDiffX < -maxOffsetX) {
                            transDiffX = -(transX + maxOffsetX);
                        }

                        if (transY + transDiffY > 0) {
                            transDiffY = -transY;
                        }
                        else if (transY + transDiffY < -maxOffsetY) {
                            transDiffY = -(transY + maxOffsetY);
                        }
                    }

                    imageMatrix.postTranslate(transDiffX, transDiffY);
                    // The last point advances only while dragging, so each delta covers one move
                    // event.
                    lastTouchPoint.set(curTouchPoint.x, curTouchPoint.y);
                }
                break;
            }

            case MotionEvent.ACTION_UP: {
                // Only the distance between the down and up points counts, so a drag that ends
                // within 10 pixels of where it began still clicks.
                final int xDiff = (int)Math.abs(curTouchPoint.x - downPoint.x);
                final int yDiff = (int)Math.abs(curTouchPoint.y - downPoint.y);

                touchMode = TOUCH_MODE_NONE;

                if (xDiff < 10 && yDiff < 10) {
                    performClick();
                }

                break;
            }

            case MotionEvent.ACTION_POINTER_UP: {
                // No need for any calculations, we're just waiting for the next DOWN event

                touchMode = TOUCH_MODE_NONE;
                break;
            }
        }

        // The matrix is reapplied and the view redrawn after every event, including events that
        // did not change it.
        setImageMatrix(imageMatrix);
        invalidate();

        // Consuming every event keeps the full gesture stream coming to both the detector and this
        // handler.
        return true;
    }

    // =======================================================================
    // Protected methods
    // =======================================================================

    @Override
    protected void onMeasure( int pWidthMeasureSpec, int pHeightMeasureSpec )
    {
        super.onMeasure(pWidthMeasureSpec, pHeightMeasureSpec);

        // onSizeChanged runs during layout after the first measure, so later measure passes keep
        // the user's zoom and pan.
        if (sizeChanged) {
            // Once the size has changed, the image is not fitted and centered again
            // until setSizeChanged(false) is called.
            return;
        }

        // The raw spec sizes are used directly as the view size.
        viewWidth = MeasureSpec.getSize(pWidthMeasureSpec);
        viewHeight = MeasureSpec.getSize(pHeightMeasureSpec);

        // Fit the image to the view

        final float scaleX = viewWidth / imageWidth;
        final float scaleY = viewHeight / imageHeight;
        // Example: view 1080x1920 and image 500x750 give scaleX 2.16 and scaleY 2.56; the smaller,
        // 2.16, fits the whole image at 1080x1620.
        final float scale = Math.min(scaleX, scaleY);
        imageMatrix.setScale(scale, scale);
        setImageMatrix(imageMatrix);
        // The fitted scale counts as 1x, so later zoom factors are relative to this fit and not to
        // bitmap pixels.
        currentScale = minScale;

        if (listener != null) {
            listener.onZoomChanged(currentScale > minScale);
        }

        // Center the image

        final float redundantYSpace = viewHeight - (scale * imageHeight);
        final float redundantXSpace = viewWidth - (scale * imageWidth);
        // Continuing the example: 1920 - 1620 leaves 300, so offsetY is 150 and offsetX is 0.
        offsetY = redundantYSpace / 2;
        offsetX = redundantXSpace / 2;
        imageMatrix.postTranslate(offsetX, offsetY);

        // This is the fitted image size, 1080x1620 in the example.
        contentWidth = viewWidth - (2 * offsetX);
        contentHeight = viewHeight - (2 * offsetY);

        // At 1x these come to 0 on a filled axis and to minus twice the margin on the other (-300
        // for Y in the example).
        maxOffsetX = ((viewWidth * currentScale) - viewWidth) - 2 * offsetX * currentScale;
        maxOffsetY = ((viewHeight * currentScale) - viewHeight) - 2 * offsetY * currentScale;

        setImageMatrix(imageMatrix);
    }

    @Override
    protected void onSizeChanged( final int w, final int h, final int oldw, final int oldh )
    {
        super.onSizeChanged(w, h, oldw, oldh);
        // From here on, onMeasure skips refitting until setSizeChanged(false) is called.
        sizeChanged = true;
    }

    // =======================================================================
    // Public methods
    // =======================================================================

    @Override
    public void setImageBitmap( final Bitmap pBitmap )
    {
        super.setImageBitmap(pBitmap);

        // A null bitmap keeps the previous dimensions, and the next fit uses those.
        if (pBitmap != null) {
            imageWidth = pBitmap.getWidth();
            imageHeight = pBitmap.getHeight();
        }
    }

    /**
     * Before reusing this instance to show a new image you must reset the sizeChanged variable
     * in order to force the code that measures and centers (e.g. {@linkplain #onMeasure(int, int)})
     * the bitmap to run again.
     */
    public void setSizeChanged( final boolean pSizeChanged )
    {
        sizeChanged = pSizeChanged;
    }

    public void setListener( final ZoomListener pListener )
    {
        // Null removes the listener; every use of it is guarded by a null check.
        listener = pListener;
    }
}
