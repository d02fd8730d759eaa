/*
 * Draws a white rounded outline around a group of remote control buttons, in one of four shapes
 * chosen by an integer XML attribute. The constructor reads that attribute into screenLayout,
 * turns drawing on for the layout and prepares the stroke paint. Each onSizeChanged rebuilds the
 * shared path field for the new width and height, and onDraw strokes that path before the child
 * buttons are drawn over it. The three WMC outlines take their bottom edge from button dimension
 * resources rather than the view height and cut an upward notch between two long buttons, while
 * the Dune outline is a rounded rectangle filling the whole view; an undefined layout builds no
 * path, so nothing is drawn.
 */
package dk.alvelor.mymoviesforandroidcore.ui.remote;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.widget.LinearLayout;

import dk.alvelor.mymovies3forandroidfree.R;

public class RemoteControlButtonsGroupContainer extends LinearLayout {
	
	/**
	 * Outline shapes keyed by the integer stored in the layout XML attribute; the numbers must
	 * match the attribute values, since fromValue maps them back by equality.
	 */
	public enum ScreenLayout {
		UNDEFINED(-1),
		WMC_FIRST_SCREEN(0),
		WMC_SECOND_SCREEN(1),
		DUNE_SECOND_SCREEN(2),
		WMC_TABLET_NUM_PAD(3);
		
		private int	value;
		
		ScreenLayout(int value) {
			this.value = value;
		}
		
		public int getValue() {
			return value;
		}
		
		/**
		 * Scans every constant for a matching value, so 3 gives WMC_TABLET_NUM_PAD, while any
		 * unknown number such as 7 (or the default -1) gives UNDEFINED instead of throwing.
		 */
		public static ScreenLayout fromValue(int value) { 
			for (ScreenLayout v : values()) {
				if (v.getValue() == value) {
					return v;
				}
			}

			return ScreenLayout.UNDEFINED;
		} 		
	}
	
	/**
	 * Created once by initPaint in the constructor and reused for every draw.
	 */
	private Paint paint = null;
	/**
	 * Stays null until onSizeChanged builds a shape, then is reset and refilled in place on each
	 * later size change; onDraw skips drawing while it is null.
	 */
	private Path path = null;
	/**
	 * Selects which build method onSizeChanged runs; fixed after the constructor reads the XML
	 * attribute.
	 */
	private ScreenLayout screenLayout = ScreenLayout.UNDEFINED;

	public RemoteControlButtonsGroupContainer(Context context, AttributeSet attrs) {
		super(context, attrs) ;
		
        // A LinearLayout is a ViewGroup, which by default skips its own onDraw; without this call
        // the outline would never be painted.
        this.setWillNotDraw(false);
		
        {
        	// Reads the styleable declared for this class; index 0 holds the screen layout
        	// integer, and when that attribute is absent the current UNDEFINED value (-1) is kept.
        	TypedArray colorAttrs = getContext().obtainStyledAttributes(attrs, R.styleable.RemoteControlButtonsGroupContainer);
        	
        	if(colorAttrs != null) {
        		try {
            		screenLayout = ScreenLayout.fromValue(colorAttrs.getInt(0, screenLayout.getValue()));
        		}
        		finally {
        			// TypedArray instances are pooled, so recycling in finally returns it even if
        			// reading the value throws.
        			colorAttrs.recycle();
        		}
        	}
        }
		
		initPaint();
        
	}

	/**
	 * Two-pixel white stroke with round caps and anti-aliasing; STROKE style means only the
	 * outline is drawn and the inside stays see-through.
	 */
	private void initPaint() {
		paint = new Paint();
        paint.setStrokeWidth(2);
        paint.setPathEffect(null);
        paint.setAntiAlias(true);
        paint.setColor(Color.WHITE);

        paint.setStyle(Paint.Style.STROKE);

        paint.setStrokeCap(Paint.Cap.ROUND);
	}
	
	/**
	 * Builds a rounded rectangle that spans the full w by h, going clockwise from the top-left
	 * corner; each corner is a quadratic curve whose control point is the true corner, so with w
	 * 200, h 100 and cornerSize 16 the top edge runs from x 16 to 184 and bends into the right
	 * edge at y 16.
	 */
	private void buildDuneSecondScreenPath(int w, int h) {
        if (path == null) {
            path = new Path();
        } else {
            path.reset();
        }
		
		// The resource radius is doubled, so each curve starts and ends twice the radius away from
		// the corner point.
		float cornerSize = getContext().getResources().getDimension(R.dimen.remote_control_dune_second_screen_buttons_corner_radius) * 2f;

		float x = 0f;
		float y = 0f;

		x += cornerSize;
		path.moveTo(x, y);

		x = w - cornerSize;
		path.lineTo(x, y);

		path.quadTo(w, y, w, y + cornerSize);

		x = w;
		y = h - cornerSize;
		path.lineTo(x, y);

		path.quadTo(w, h, w - cornerSize, h);

		x = cornerSize;
		y = h; 
		path.lineTo(x, y);

		path.quadTo(0, h, 0, h - cornerSize);
		
		x = 0;
		y = cornerSize;
		path.lineTo(x, y);
		
		path.quadTo(0, 0, cornerSize, 0);
		
        path.close();
	}	
	
	/**
	 * Builds the outline for three rows of buttons: the right, bottom and left edges follow button
	 * sizes, not h, so the bottom sits at 3 × buttonHeight + 2 × buttonVMargin + 2 × padding (for
	 * example 3 × 40 + 2 × 10 + 2 × 5 = 150), whatever the view height. Between the two long
	 * buttons, each longButtonWidth wide and set in by padding from the sides, the bottom edge
	 * rises into a notch.
	 */
	private void buildWmcFirstScreenPath(int w, int h) {
        if (path == null) {
            path = new Path();
        } else {
            path.reset();
        }
        
		
		float longButtonWidth = getContext().getResources().getDimension(R.dimen.remote_control_wmc_first_screen_long_buttons_width);
		float buttonHeight = getContext().getResources().getDimension(R.dimen.remote_control_wmc_first_screen_buttons_height);
		float buttonVMargin = getContext().getResources().getDimension(R.dimen.remote_control_wmc_first_screen_buttons_vertical_margin);
		float buttonHMargin = getContext().getResources().getDimension(R.dimen.remote_control_wmc_first_screen_buttons_horizontal_margin);
		
		float padding = getContext().getResources().getDimension(R.dimen.remote_control_buttons_group_border_padding);
		float cornerSize = getContext().getResources().getDimension(R.dimen.remote_control_wmc_first_screen_buttons_corner_radius) * 2f;
		float two = getContext().getResources().getDimension(R.dimen.two);
		
		float x = 0f + cornerSize;
		float y = 0f;
		path.moveTo(x, y);

		x = w - cornerSize; 		
		path.lineTo(x, y);

		path.quadTo(w, y, w, y + cornerSize);

		x = w;
		y = (buttonHeight * 3f) + padding + (buttonVMargin * 2f) + padding - cornerSize;
		path.lineTo(x, y);

		path.quadTo(w, (buttonHeight * 3f) + padding + (buttonVMargin * 2f) + padding, w - cornerSize, (buttonHeight * 3f) + padding + (buttonVMargin * 2f) + padding);

		// The bottom edge goes right to left and stops cornerSize to the right of the right long
		// button's left edge, where the notch starts.
		x = (w - padding) - longButtonWidth + cornerSize;
		y = (buttonHeight * 3f) + padding + (buttonVMargin * 2f) + padding; 
		path.lineTo(x, y);

		// Notch in the bottom edge between the two long buttons
		path.quadTo((w - padding) - longButtonWidth - (buttonHMargin / 2f), (buttonHeight * 3f) + padding + (buttonVMargin * 2f) + padding, (w - padding) - longButtonWidth - (buttonHMargin / 2f), (buttonHeight * 3f) + padding + (buttonVMargin * 2f) + padding - (cornerSize / 2f));

		// The notch peaks at the horizontal centre, half a vertical margin above the top of the
		// bottom row, lowered by the two dimension so the curve sits a little lower.
		path.quadTo((w - padding) - longButtonWidth - (buttonHMargin / 2f), (buttonHeight * 3f) + padding + (buttonVMargin * 2f) - buttonHeight, w / 2, (buttonHeight * 3f) + padding + (buttonVMargin * 2f) - buttonHeight - (buttonVMargin / 2f) + two);

		// Mirrors the right side of the notch, coming back down beside the left long button's
		// right edge plus half the horizontal margin.
		path.quadTo((buttonHMargin / 2f) + (padding + longButtonWidth), (buttonHeight * 3f) + padding + (buttonVMargin * 2f) - buttonHeight, (buttonHMargin / 2f) + (padding + longButtonWidth), (buttonHeight * 3f) + padding + (buttonVMargin * 2f) + padding - (cornerSize / 2f));

		path.quadTo((buttonHMargin / 2f) + (padding + longButtonWidth), (buttonHeight * 3f) + padding + (buttonVMargin * 2f) + padding, (padding + longButtonWidth) - cornerSize, (buttonHeight * 3f) + padding + (buttonVMargin * 2f) + padding);

		y = (buttonHeight * 3f) + padding + (buttonVMargin * 2f) + padding; 

		x = cornerSize; 		
		path.lineTo(x, y);

		x = 0;
		path.quadTo(x, y, x, y - cornerSize);

		x = 0;
		y = cornerSize; 		
		path.lineTo(x, y);

		path.quadTo(0, 0, cornerSize, 0);
		
        path.close();
	}

	/**
	 * Same construction as the first screen but for five rows, so the bottom is at 5 ×
	 * buttonHeight + 4 × buttonVMargin + 2 × padding, and the notch uses the long buttons' own
	 * horizontal margin and peaks exactly half a margin above the bottom row, with no two offset.
	 */
	private void buildWmcSecondScreenPath(int w, int h) {
        if (path == null) {
            path = new Path();
        } else {
            path.reset();
        }
		
		
		float longButtonWidth = getContext().getResources().getDimension(R.dimen.remote_control_wmc_second_screen_long_buttons_width);
		float longButtonHMargin = getContext().getResources().getDimension(R.dimen.remote_control_wmc_second_screen_long_buttons_horizontal_margin);
		float buttonHeight = getContext().getResources().getDimension(R.dimen.remote_control_wmc_second_screen_buttons_height);
		float buttonVMargin = getContext().getResources().getDimension(R.dimen.remote_control_wmc_second_screen_buttons_vertical_margin);
		
		float padding = getContext().getResources().getDimension(R.dimen.remote_control_buttons_group_border_padding);
		float cornerSize = getContext().getResources().getDimension(R.dimen.remote_control_wmc_second_screen_buttons_corner_radius) * 2f;
		
		float x = 0f + cornerSize;
		float y = 0f;
		path.moveTo(x, y);

		x = w - cornerSize; 		
		path.lineTo(x, y);

		path.quadTo(w, y, w, y + cornerSize);

		x = w;
		y = (buttonHeight * 5f) + padding + (buttonVMargin * 4f) + padding - cornerSize;
		path.lineTo(x, y);

		path.quadTo(w, (buttonHeight * 5f) + padding + (buttonVMargin * 4f) + padding, w - cornerSize, (buttonHeight * 5f) + padding + (buttonVMargin * 4f) + padding);

		x = (w - padding) - longButtonWidth + cornerSize;
		y = (buttonHeight * 5f) + padding + (buttonVMargin * 4f) + padding; 
		path.lineTo(x, y);

		path.quadTo((w - padding) - longButtonWidth - (longButtonHMargin / 2f), (buttonHeight * 5f) + padding + (buttonVMargin * 4f) + padding, (w - padding) - longButtonWidth - (longButtonHMargin / 2f), (buttonHeight * 5f) + padding + (buttonVMargin * 4f) + padding - (cornerSize / 2f));

		path.quadTo((w - padding) - longButtonWidth - (longButtonHMargin / 2f), (buttonHeight * 5f) + padding + (buttonVMargin * 4f) - buttonHeight, w / 2, (buttonHeight * 5f) + padding + (buttonVMargin * 4f) - buttonHeight - (buttonVMargin / 2f));

		path.quadTo((longButtonHMargin / 2f) + (padding + longButtonWidth), (buttonHeight * 5f) + padding + (buttonVMargin * 4f) - buttonHeight, (longButtonHMargin / 2f) + (padding + longButtonWidth), (buttonHeight * 5f) + padding + (buttonVMargin * 4f) + padding - (cornerSize / 2f));

		path.quadTo((longButtonHMargin / 2f) + (padding + longButtonWidth), (buttonHeight * 5f) + padding + (buttonVMargin * 4f) + padding, (padding + longButtonWidth) - cornerSize, (buttonHeight * 5f) + padding + (buttonVMargin * 4f) + padding);

		y = (buttonHeight * 5f) + padding + (buttonVMargin * 4f) + padding; 

		x = cornerSize; 		
		path.lineTo(x, y);

		x = 0;
		path.quadTo(x, y, x, y - cornerSize);

		x = 0;
		y = cornerSize; 		
		path.lineTo(x, y);

		path.quadTo(0, 0, cornerSize, 0);
		
        path.close();
	}	

	/**
	 * Reuses the first screen's dimension resources and notch, but places the bottom edge at 3 ×
	 * buttonHeight + 2 × buttonVMargin + padding + cornerSize, so the bottom corners curve
	 * downward past the single-padding line rather than curving in above it.
	 */
	private void buildWmcTabletNumPadPath(int w, int h) {
        if (path == null) {
            path = new Path();
        } else {
            path.reset();
        }
        
		
		float longButtonWidth = getContext().getResources().getDimension(R.dimen.remote_control_wmc_first_screen_long_buttons_width);
		float buttonHeight = getContext().getResources().getDimension(R.dimen.remote_control_wmc_first_screen_buttons_height);
		float buttonVMargin = getContext().getResources().getDimension(R.dimen.remote_control_wmc_first_screen_buttons_vertical_margin);
		float buttonHMargin = getContext().getResources().getDimension(R.dimen.remote_control_wmc_first_screen_buttons_horizontal_margin);
		
		float padding = getContext().getResources().getDimension(R.dimen.remote_control_buttons_group_border_padding);
		float cornerSize = getContext().getResources().getDimension(R.dimen.remote_control_wmc_first_screen_buttons_corner_radius) * 2f;
		float two = getContext().getResources().getDimension(R.dimen.two);
		
		float x = 0f + cornerSize;
		float y = 0f;
		path.moveTo(x, y);

		x = w - cornerSize; 		
		path.lineTo(x, y);

		path.quadTo(w, y, w, y + cornerSize);

		x = w;
		// The right edge stops at the single-padding line, and the corner curve below it sets the
		// bottom edge cornerSize lower.
		y = (buttonHeight * 3f) + padding + (buttonVMargin * 2f);
		path.lineTo(x, y);

		path.quadTo(w, (buttonHeight * 3f) + padding + (buttonVMargin * 2f) + cornerSize, w - cornerSize, (buttonHeight * 3f) + padding + (buttonVMargin * 2f) + cornerSize);

		x = (w - padding) - longButtonWidth + cornerSize;
		y = (buttonHeight * 3f) + padding + (buttonVMargin * 2f) + cornerSize; 
		path.lineTo(x, y);

		path.quadTo((w - padding) - longButtonWidth - (buttonHMargin / 2f), (buttonHeight * 3f) + padding + (buttonVMargin * 2f) + cornerSize, (w - padding) - longButtonWidth - (buttonHMargin / 2f), (buttonHeight * 3f) + padding + (buttonVMargin * 2f));

		path.quadTo((w - padding) - longButtonWidth - (buttonHMargin / 2f), (buttonHeight * 3f) + padding + (buttonVMargin * 2f) - buttonHeight, w / 2, (buttonHeight * 3f) + padding + (buttonVMargin * 2f) - buttonHeight - (buttonVMargin / 2f) + two);

		path.quadTo((buttonHMargin / 2f) + (padding + longButtonWidth), (buttonHeight * 3f) + padding + (buttonVMargin * 2f) - buttonHeight, (buttonHMargin / 2f) + (padding + longButtonWidth), (buttonHeight * 3f) + padding + (buttonVMargin * 2f));

		path.quadTo((buttonHMargin / 2f) + (padding + longButtonWidth), (buttonHeight * 3f) + padding + (buttonVMargin * 2f) + cornerSize, (padding + longButtonWidth) - cornerSize, (buttonHeight * 3f) + padding + (buttonVMargin * 2f) + cornerSize);

		x = cornerSize; 		
		y = (buttonHeight * 3f) + padding + (buttonVMargin * 2f) + cornerSize; 
		path.lineTo(x, y);

		x = 0;
		path.quadTo(x, (buttonHeight * 3f) + padding + (buttonVMargin * 2f) + cornerSize, x, (buttonHeight * 3f) + padding + (buttonVMargin * 2f));

		x = 0;
		y = cornerSize; 		
		path.lineTo(x, y);

		path.quadTo(0, 0, cornerSize, 0);
		
        path.close();
	}	

	/**
	 * The parent draws its own background first, then the outline is stroked; the children are
	 * drawn later by the framework, so they appear on top of it.
	 */
	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		
		if (path != null) {
			canvas.drawPath(path, paint);
		}
	}

	/**
	 * Rebuilds the path here so the coordinates use the final w and h whenever the size changes;
	 * UNDEFINED falls through to default and leaves path as it was.
	 */
	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		
		switch(screenLayout)
		{
			case WMC_FIRST_SCREEN:
				buildWmcFirstScreenPath(w, h);
				break;
			case WMC_TABLET_NUM_PAD:
				buildWmcTabletNumPadPath(w, h);
				break;
			case WMC_SECOND_SCREEN:
				buildWmcSecondScreenPath(w, h);
				break;
			case DUNE_SECOND_SCREEN:
				buildDuneSecondScreenPath(w, h);
				break;
			default:
				break;
		}
		
		super.onSizeChanged(w, h, oldw, oldh);
	}
	
	

}
