/*
 * Draws a tracking logo 9 dp tall onto a Canvas, picked to suit the screen density. In normal mode
 * its position depends only on the canvas size: near the right edge and 110 dp above the bottom.
 * In compact mode it sits beside the given rectangle, placed as the plain logo overlay does it.
 * The constructor passes false as the side flag and sets a width of 120 dp and an inset of 12 dp.
 */
package ui.overlay;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import drawing.CanvasUtil;
import app.logo.LogoImage;
import app.util.DisplayUtil;
import app.util.ResourceUtil;

public class TrackingLogoOverlay extends Overlay {

  private final LogoImage logoImage;
  private final boolean compact;

  public TrackingLogoOverlay(Context context, boolean compactMode) {
    super(false, DisplayUtil.dpToPx(context, 120), DisplayUtil.dpToPx(context, 12));
    this.logoImage = getLogoImage(context);
    this.compact = compactMode;
  }


  private LogoImage getLogoImage(Context context) {
    int dpi = DisplayUtil.dpToPx(context, 2);

    String file;

    // Same thresholds as the plain logo: above 6 px for 2 dp picks the largest file, 3 to 6 px the
    // middle one, and 2 px or less the base file.
    if (dpi > 6) {
      file = "scandit_tracking_logo3x";
    } else if (dpi > 2) {
      file = "scandit_tracking_logo2x";
    } else {
      file = "scandit_tracking_logo";
    }

    // Built without the color value that the plain logo overlay passes.
    return new LogoImage(ResourceUtil.getResourceId(context, file, "raw"));
  }

  @Override
  public void draw(Context mContext, Canvas canvas, int width, int height, Rect rect) {
    Bitmap logo = logoImage.getBitmap(mContext);
    if(logo == null) {
      return;
    }

    int targetLogoHeight = DisplayUtil.dpToPx(mContext, 9);
    // Keeps the bitmap's aspect ratio: a 400x40 bitmap at 18 px tall yields 180 px wide.
    int targetLogoWidth = logo.getWidth() * targetLogoHeight / logo.getHeight();

    if(!this.compact) {
      // Example: a width of 1080 gives (int)(0.95 * 1080) = 1026, from which 2 dp, the inset and
      // the logo width are subtracted. The rect is not used in this mode.
      CanvasUtil.drawBitmap(
          canvas,
          logo,
          (int)(0.95 * width) + DisplayUtil.dpToPx(mContext, -2) - inset - targetLogoWidth,
          height - DisplayUtil.dpToPx(mContext, 110),
          targetLogoWidth,
          targetLogoHeight,
          false,
          0, 0);
    } else {
      if (leftSide) {
        CanvasUtil.drawBitmap(
            canvas,
            logo,
            rect.right + DisplayUtil.dpToPx(mContext, 5),
            height - rect.bottom + targetLogoWidth,
            targetLogoWidth,
            targetLogoHeight,
            false,
            270, 0);

      } else {
        // Same right-side placement as the plain logo: the logo ends 2 dp plus the inset left of
        // rect.right, with y set to rect.bottom less half the logo height.
        CanvasUtil.drawBitmap(
            canvas, logo,
            rect.right + DisplayUtil.dpToPx(mContext, -2) - inset - targetLogoWidth,
            rect.bottom - targetLogoHeight / 2, targetLogoWidth,
            targetLogoHeight, false, 0, 0);
      }
    }

  }
}
