/*
 * A RelativeLayout whose background is a coloured quarter-circle wedge, so four of them can form a
 * round direction pad. The constructor reads a colour and a direction from XML attributes, then
 * applyArcBackground turns the direction into the wedge's start angle and sets the shape as the
 * background.
 */
package dk.alvelor.mymoviesforandroidcore.ui.remote;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.ArcShape;
import android.util.AttributeSet;
import android.widget.RelativeLayout;
import dk.alvelor.mymovies3forandroidfree.R;


public class RemoteControlDirectionButton extends RelativeLayout {
	
	/**
	 * Directions keyed by the integer in the XML attribute; fromValue returns UNDEFINED for any
	 * number with no match.
	 */
	public enum Direction {
		UNDEFINED(-1),
		UP(0),
		RIGHT(1),
		DOWN(2),
		LEFT(3);
		
		private int	value;
		
		Direction(int value) {
			this.value = value;
		}
		
		public int getValue() {
			return value;
		}
		
		public static Direction fromValue(int value) { 
			for (Direction v : values()) {
				if (v.getValue() == value) {
					return v;
				}
			}

			return Direction.UNDEFINED;
		} 		
	}
	
	private Direction direction = Direction.UNDEFINED;
	private int color = Color.TRANSPARENT;

	public RemoteControlDirectionButton(Context context, AttributeSet attrs) {
		super(context, attrs) ;
		
		
        {
        	TypedArray colorAttrs = getContext().obtainStyledAttributes(attrs, R.styleable.RemoteControlDirectionButton);
        	
        	if(colorAttrs != null) {
        		try {
        			// Index 1 of the styleable holds the direction and index 0 the colour; a
        			// missing colour leaves the wedge transparent.
        			direction = Direction.fromValue(colorAttrs.getInt(1, direction.getValue()));
        			color = colorAttrs.getColor(0, Color.TRANSPARENT);
        		}
        		finally {
        			colorAttrs.recycle();
        		}
        	}
        }
        
        applyArcBackground();
	}

	/**
	 * Each wedge sweeps 90 degrees clockwise from its start angle, with 0 pointing right as on an
	 * Android canvas, so UP covers 225 to 315 degrees, the top quarter, and RIGHT covers 315 to
	 * 45, the right quarter. UNDEFINED matches no case and keeps 0, giving the lower-right quarter
	 * from 0 to 90.
	 */
	private void applyArcBackground() {
		float startAngle = 0f;
		
		switch(direction)
		{
		case UP : 
			startAngle = 225f;
			break;
		case RIGHT :
			startAngle = 315f;
			break;
		case DOWN : 
			startAngle = 45f;
			break;			
		case LEFT :
			startAngle = 135f;
			break;
		}
		
		ArcShape shape = new ArcShape(startAngle, 90f) ;
	    ShapeDrawable shapeDrawable = new ShapeDrawable(shape) ;
	    shapeDrawable.getPaint().setColor(color);
	    setBackground(shapeDrawable);		
	}

}
