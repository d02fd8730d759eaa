/*
 * Converts density-independent pixels to pixels and reads the display's rotation in degrees, both
 * through the given context.
 */
package app.util;

import android.content.Context;
import android.view.Surface;
import android.view.WindowManager;

/**
 * Screen measures for the scanner's overlays.
 */
public class DisplayUtil {

    /**
     * Rounds to the nearest pixel, so with density 2.75, 10 dp gives 27.5 and returns 28.
     */
    public static int dpToPx(Context context, int dp) {
        return Math.round(dp * context.getResources().getDisplayMetrics().density);
    }

    /** The display's rotation in degrees (0, 90, 180 or 270). */
    public static int getRotation(Context context) {
        WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        switch (windowManager.getDefaultDisplay().getRotation()) {
            case Surface.ROTATION_90:
                return 90;
            case Surface.ROTATION_180:
                return 180;
            case Surface.ROTATION_270:
                return 270;
            // Any other value, including ROTATION_0, maps to 0.
            default:
                return 0;
        }
    }
}
