package app.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.widget.ImageView;

/**
 * Fits a bitmap to the view on first layout, then allows drag and pinch zoom between minScale and
 * maxScale, where scale 1 is the fitted size.
 */
public class ZoomableBackCoverView	extends 	ImageView
			
{
	public interface ZoomListener
	{
		boolean onZoomStart(ZoomableBackCoverView view);
		void onZoomStateChanged(boolean zoomOut);
	}
	
	private enum TouchMode { NONE, DRAG, ZOOM };

	private final int clickSlop = 3;
	private final Matrix imageMatrix = new Matrix();
	private TouchMode touchMode = TouchMode.NONE;
	private ZoomListener zoomListener = null;
	
	// Remember some things for zooming
	private final PointF lastTouch = new PointF();
	private final PointF startTouch = new PointF();
	private float minScale = 1f;
	private float maxScale = 3f;
	private float viewWidth = 0f;
	private float viewHeight = 0f;
	private float currentScale = 1;
	private float minTransX;
	private float minTransY;
	private float offsetX;
	private float offsetY;
	private float contentWidth;
	private float contentHeight;

	private final ScaleGestureDetector scaleDetector;

	private float imageWidth = 0f;
	private float imageHeight = 0f;
	private boolean sizeInitialized = false;
	private final float[] matrixValues;

	public ZoomableBackCoverView(Context context)
	{
		super(context);
		// Clickable so that performClick on a short tap has an effect; the touch listener consumes
		// every event.
		super.setClickable(true);
		scaleDetector = new ScaleGestureDetector(context, new ScaleListener());
		imageMatrix.setTranslate(1f, 1f);
		matrixValues = new float[9];
		setImageMatrix(imageMatrix);
		setScaleType(ScaleType.MATRIX);
		
		setOnTouchListener(new OnTouchListener()
		{
			public boolean onTouch(View v, MotionEvent motionEvent)
			{
				// Fed first on every event so onScaleBegin can switch to ZOOM before the drag
				// branch checks touchMode; while zooming, moves do not drag.
				scaleDetector.onTouchEvent(motionEvent);
				// Get the current matrix, the translation of which is used later (DRAG-mode) 
				imageMatrix.getValues(matrixValues);
				float currentTranslateX = matrixValues[Matrix.MTRANS_X];
				float currentTranslateY = matrixValues[Matrix.MTRANS_Y];
				
				// Read the location of the touch and log it for later use
				PointF currentTouch = new PointF(motionEvent.getX(), motionEvent.getY());
				
				switch (motionEvent.getAction())
				{
					case MotionEvent.ACTION_DOWN:
						// As long as only one finger touches the screen, the intent is to drag the image around
						lastTouch.set(motionEvent.getX(), motionEvent.getY());
						startTouch.set(lastTouch);
						touchMode = TouchMode.DRAG;
						break;
					case MotionEvent.ACTION_MOVE:
						if (touchMode == TouchMode.DRAG)
						{
							// x and y hold the relative change of the current location
							float x = currentTouch.x - lastTouch.x;
							float y = currentTouch.y - lastTouch.y;
							float scaledImageWidth = Math.round(contentWidth * currentScale); 
							float scaledImageHeight = Math.round(contentHeight * currentScale); 
							// Translation is kept within [-minTransX, 0] and [-minTransY, 0]; an
							// axis whose scaled content is narrower than the view is locked.
							if (scaledImageWidth < viewWidth)
							{ // Image is less wide than view, adjust vertically
								x = 0;
								if (currentTranslateY + y > 0)
								{ // Do not allow dragging beyond top border
									y = -currentTranslateY;
								} else if (currentTranslateY + y < -minTransY)
								{ // Do not allow dragging beyond bottom border
									y = -(currentTranslateY + minTransY);
								}
							} else if (scaledImageHeight < viewHeight)
							{ // Image is less high than view, adjust horizontally
								y = 0;
								if (currentTranslateX + x > 0)
								{ // Do not allow dragging beyond left border
									x = -currentTranslateX;
								} else if (currentTranslateX + x < -minTransX)
								{ // Do not allow dragging beyond right border
									x = -(currentTranslateX + minTransX);
								}
							} else
							{
								if (currentTranslateX + x > 0)
								{ // Do not allow dragging beyond left border
									x = -currentTranslateX;
								} else if (currentTranslateX + x < -minTransX)
								{ // Do not allow dragging beyond right border
									x = -(currentTranslateX + minTransX);
								}
								if (currentTranslateY + y > 0)
								{ // Do not allow dragging beyond top border
									y = -currentTranslateY;
								} else if (currentTranslateY + y < -minTransY)
								{ // Do not allow dragging beyond bottom border
									y = -(currentTranslateY + minTransY);
								}
							}
							imageMatrix.postTranslate(x, y);
							// Stored after moving, because each move is measured from the previous
							// finger position.
							lastTouch.set(currentTouch.x, currentTouch.y);
						}
						break;
					case MotionEvent.ACTION_UP:
						touchMode = TouchMode.NONE;
						// A tap counts only if the finger ends less than clickSlop (3 px) from
						// where it went down on both axes: 2 px clicks, 3 px does not.
						int xDiff = (int)Math.abs(currentTouch.x - startTouch.x);
						int yDiff = (int)Math.abs(currentTouch.y - startTouch.y);
						// We only want to perform a click if the finger didn't move to much
						if (xDiff < clickSlop && yDiff < clickSlop)
						{
							performClick();
						}
						break;
					case MotionEvent.ACTION_POINTER_UP:
						// Ends the gesture; later moves do nothing until the next ACTION_DOWN.
						touchMode = TouchMode.NONE;
						break;
				}
				setImageMatrix(imageMatrix);
				invalidate();

				return true; // Handled
			}
		});
	}

	/**
	 * Fits only once; after onSizeChanged sets sizeInitialized, later measures keep the user's
	 * zoom, and setSizeInitialized(false) forces a new fit. imageWidth and imageHeight come from
	 * setImageBitmap and must be set before this runs.
	 */
	@Override 
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
	{
		// Let the base class do the first resize
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		
		if (sizeInitialized) return; // Nothing to do in here (after first resize)
		
		// Now get the sizes handed to us
		viewWidth = MeasureSpec.getSize(widthMeasureSpec);
		viewHeight = MeasureSpec.getSize(heightMeasureSpec);
		
		// calculate how to scale the image down and set the image matrix
		float scaleX = 1f;
		float scaleY = 1f;

		// Landscape images fit the width and portrait images fit the height; square images fit the
		// view's shorter side.
		if (imageWidth != imageHeight)
		{ // Rectangular image
			if (imageWidth > imageHeight)
			{ // Landscape image
				scaleX = viewWidth / imageWidth;
				scaleY = scaleX;
			} else
			{ // Portrait image
				scaleY = viewHeight / imageHeight;
				scaleX = scaleY;
			}
		} else if (viewWidth < viewHeight)
		{ // Square image, layout portrait
			scaleX = viewWidth / imageWidth;
			scaleY = scaleX;
		} else
		{ // Square image, layout landscape
			scaleY = viewHeight / imageHeight;
			scaleX = scaleY;
		}
		imageMatrix.setScale(scaleX, scaleY);
		setImageMatrix(imageMatrix);
		// Scale is relative to the fit, so the listener is told the view is not zoomed.
		currentScale = 1;
		if (zoomListener != null) zoomListener.onZoomStateChanged(false);
		
		// Center the image on screen
		float scaledImageHeight = imageHeight * scaleY;
		float scaledImageWidth = imageWidth * scaleX;
		// E.g. a 2000x1000 image in a 1000x1500 view: scale 0.5, scaled size 1000x500, offsetY
		// 500, offsetX 0.
		offsetY = (viewHeight - scaledImageHeight) / 2f;
		offsetX = (viewWidth - scaledImageWidth) / 2f;
		
		imageMatrix.postTranslate(offsetX, offsetY);
		// The fitted image size at scale 1.
		contentWidth = viewWidth - 2 * offsetX;
		contentHeight = viewHeight - 2 * offsetY;
		// Define the offset allowance
		minTransX = currentScale * viewWidth - viewWidth - 2 * offsetX * currentScale;
		minTransY = currentScale * viewHeight - viewHeight - 2 * offsetY * currentScale;
		setImageMatrix(imageMatrix);
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh)
	{
		super.onSizeChanged(w, h, oldw, oldh);
		sizeInitialized = true;
	}
	
	@Override
	public void setImageBitmap(Bitmap bitmap)
	{
		super.setImageBitmap(bitmap);
		if (bitmap != null)
		{
			imageWidth = bitmap.getWidth();
			imageHeight = bitmap.getHeight();
		}
	}
	
	public void setSizeInitialized(boolean sizeInitialized)
	{
		this.sizeInitialized = sizeInitialized;
	}
	
	/**
	 * Applied only on the next scale step; a current scale above a lowered maximum stays until
	 * then.
	 */
	public void setMaxScale(float maxScale)
	{
		this.maxScale = maxScale;
	}

	/////////////////////////////////////////////////////
	// class ScaleListener                         //
	/////////////////////////////////////////////////////
	private class ScaleListener extends ScaleGestureDetector.SimpleOnScaleGestureListener
	{
		@Override
		public boolean onScale(ScaleGestureDetector scaleGestureDetector)
		{
			// Limit the maximum growth per step ("onScale" event) to 5% 
			float scaleFactor = (float)Math.min(Math.max(.95f, scaleGestureDetector.getScaleFactor()), 1.05);

			// We might need to recalculate the scale factor at the borders
			float oldScale = currentScale;
			currentScale *= scaleFactor;
			
			if (currentScale > maxScale)
			{
				currentScale = maxScale;
				// The factor is recomputed so the matrix lands exactly on the limit: at 2.9 with
				// factor 1.05, 3.045 exceeds 3, so the factor becomes 3 / 2.9, about 1.034.
				scaleFactor = maxScale / oldScale;
			} else if (currentScale < minScale)
			{
				currentScale = minScale;
				scaleFactor = minScale / oldScale;
			}
			
			// Recalculate offset allowance and translation limits
			minTransX = currentScale * viewWidth - viewWidth - 2 * offsetX * currentScale;
			minTransY = currentScale * viewHeight - viewHeight - 2 * offsetY * currentScale;
			
			// While either fitted side still fits within the view, scale about the view center;
			// otherwise about the pinch focus.
			if (contentWidth * currentScale <= viewWidth || contentHeight * currentScale <= viewHeight)
			{ // The image content will
				// after the scaling fit into the current screen when zooming
				imageMatrix.postScale(scaleFactor, scaleFactor, viewWidth / 2, viewHeight / 2);
				if (scaleFactor < 1)
				{ // When zooming out, the image should not have to be scrolled 
					imageMatrix.getValues(matrixValues);
					float transX = matrixValues[Matrix.MTRANS_X];
					float transY = matrixValues[Matrix.MTRANS_Y];
					
					if (scaleFactor < 1)
					{
						float scaledImageWidth = Math.round(contentWidth * currentScale); 
						if (scaledImageWidth < viewWidth)
						{
							if (transY < -minTransY)
								imageMatrix.postTranslate(0, -(transY + minTransY));
							else if (transY > 0)
								imageMatrix.postTranslate(0, -transY);
						} else
						{
							if (transX < -minTransX)
								imageMatrix.postTranslate(-(transX + minTransX), 0);
							else if (transX > 0)
								imageMatrix.postTranslate(-transX, 0);
						}
					}
				}
			} else
			{ // The image content will
				//	after the scaling still be larger than the current screen
				imageMatrix.postScale(scaleFactor, scaleFactor, scaleGestureDetector.getFocusX(), scaleGestureDetector.getFocusY());
				imageMatrix.getValues(matrixValues);
				float transX = matrixValues[Matrix.MTRANS_X];
				float transY = matrixValues[Matrix.MTRANS_Y];
				
				if (scaleFactor < 1)
				{ // When zooming out, the image should not have to be scrolled
					if (transX < -minTransX)
						imageMatrix.postTranslate(-(transX + minTransX), 0);
					else if (transX > 0)
						imageMatrix.postTranslate(-transX, 0);
					
					if (transY < -minTransY)
						imageMatrix.postTranslate(0, -(transY + minTransY));
					else if (transY > 0)
						imageMatrix.postTranslate(0, -transY);
				}
			}

			// Sent on every scale step, not only when the state changes.
			if (zoomListener != null) zoomListener.onZoomStateChanged(currentScale > 1);
			
			return true;
		}

		@Override
		public boolean onScaleBegin(ScaleGestureDetector scaleGestureDetector)
		{
			// The listener may veto a pinch; returning false makes the detector ignore the rest of
			// that gesture.
			if (zoomListener == null || zoomListener.onZoomStart(ZoomableBackCoverView.this))
			{
				touchMode = TouchMode.ZOOM;
				return true;
			}
			return false;
		}
	}
}
