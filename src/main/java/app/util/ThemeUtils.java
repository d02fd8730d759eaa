/*
 * Builds a packed color from float components and reads one theme attribute (a color, a drawable
 * or a resource id) from one of two styles chosen by the app-wide theme setting. The three lookups
 * share a pattern. Each wraps the attribute in a one-element array and uses the WHITE style, or
 * the black style for any other theme. It then reads index 0 with a fallback and recycles the
 * array.
 */
package app.util;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Build;

import dk.alvelor.mymovies3forandroidfree.R;

import app.core.AppSettings;

public class ThemeUtils
{
	public static Integer toColor(float r, float g, float b, float a)
	{
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
			return Color.argb(r, g ,b ,a);
		else
		{
			String rhex, ghex, bhex, ahex;
			int colorVal;
			
			// Below API 26, each component is scaled by 256 and floored, and 1.0 and above is
			// clamped to 255. For example, 0.5 gives 128, which formats as 80.
			colorVal = (int)Math.floor(r >= 1.0 ? 255.0 : 256.0 * r);
			rhex = String.format("%02X", colorVal);

			colorVal = (int)Math.floor(g >= 1.0 ? 255.0 : 256.0 * g);
			ghex = String.format("%02X", colorVal);

			colorVal = (int)Math.floor(b >= 1.0 ? 255.0 : 256.0 * b);
			bhex = String.format("%02X", colorVal);

			colorVal = (int)Math.floor(a >= 1.0 ? 255.0 : 256.0 * a);
			ahex = String.format("%02X", colorVal);
			
			return Color.parseColor("#" + rhex + ghex + bhex + ahex);
		}
	}
	
	public static int getThemeColor(Context context, int id)
	{
		int[] attrs = new int[] { id };
		// Black is returned when the chosen style gives the attribute no color.
		int background = Color.BLACK;

		TypedArray array = null;
		switch (AppSettings.getInstance().getApplicationTheme())
		{
			case WHITE:
				array = context.obtainStyledAttributes(R.style.ThemeWhite, attrs);
				break;
			default:
				array = context.obtainStyledAttributes(R.style.ThemeBlack, attrs);
				break;
		}
		if (array != null)
		{ 
			background = array.getColor(0, Color.BLACK);
			// Recycling hands the TypedArray back for reuse, so it must come after the read.
			array.recycle();
		}
		
		return background;
	}

	public static Drawable getThemeDrawable(Context context, int id)
	{
		int[] attrs = new int[] { id };
		Drawable background = null;

		TypedArray array = null;
		switch (AppSettings.getInstance().getApplicationTheme())
		{
			case WHITE:
				array = context.obtainStyledAttributes(R.style.ThemeWhite, attrs);
				break;
			default:
				array = context.obtainStyledAttributes(R.style.ThemeBlack, attrs);
				break;
		}
		if (array != null)
		{ 
			background = array.getDrawable(0);
			array.recycle();
		}
		
		return background;
	}
	
	public static Integer getThemeResourceId(Context context, int id)
	{
		int[] attrs = new int[] { id };
		Integer resourceId = -1;

		TypedArray array = null;
		switch (AppSettings.getInstance().getApplicationTheme())
		{
			case WHITE:
				array = context.obtainStyledAttributes(R.style.ThemeWhite, attrs);
				break;
			default:
				array = context.obtainStyledAttributes(R.style.ThemeBlack, attrs);
				break;
		}
		if (array != null)
		{ 
			resourceId = array.getResourceId(0, -1);
			array.recycle();
		}
		
		return resourceId;
	}

}
