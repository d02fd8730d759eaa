/*
 * Draws a logo bitmap, picked to suit the screen density, next to a given rectangle on a Canvas,
 * scaled to 6 dp tall. On the right side it is drawn upright; on the left side it is drawn with
 * 270 in the argument where the right side passes 0. The asset and a color value are chosen once
 * in the constructor. The base overlay gets a width of 40 dp and an inset of 12 dp.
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

public class LogoOverlay extends Overlay {

  private final LogoImage logoImage;

  public LogoOverlay(Context context, boolean leftSide) {
    super(leftSide, DisplayUtil.dpToPx(context, 40), DisplayUtil.dpToPx(context, 12));
    logoImage = getLogoImage(context);
  }

  private LogoImage getLogoImage(Context context) {
    // Converting 2 dp picks the asset: above 6 px the largest file, 3 to 6 px the middle one, 2 px
    // or less the base file.
    int dpi = DisplayUtil.dpToPx(context, 2);

    String file;
    int color;

    if (dpi > 6) {
      file = "scandit_logo3x";
      color = 0xfdae8f45;
    } else if (dpi > 2) {
      file = "scandit_logo2x";
      color = 0xabd9502f;
    } else {
      file = "scandit_logo";
      color = 0xb473047b;
    }

    return new LogoImage(ResourceUtil.getResourceId(context, file, "raw"), color);
  }

  @Override
  public void draw(Context mContext, Canvas canvas, int width, int height, Rect rect) {
    Bitmap logo = logoImage.getBitmap(mContext);
    // Without a bitmap, nothing is drawn.
    if(logo == null) {
      return;
    }

    int targetLogoHeight = DisplayUtil.dpToPx(mContext, 6);
    // Multiplying before dividing keeps precision: a 300x50 bitmap at 12 px tall becomes 72 px
    // wide.
    int targetLogoWidth = logo.getWidth() * targetLogoHeight / logo.getHeight();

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
      // Right side: the x position ends the logo 2 dp plus the inset left of rect.right, and the y
      // position is rect.bottom less half the logo height.
      CanvasUtil.drawBitmap(
          canvas, logo,
          rect.right + DisplayUtil.dpToPx(mContext, -2) - inset - targetLogoWidth,
          rect.bottom - targetLogoHeight / 2, targetLogoWidth,
          targetLogoHeight, false, 0, 0);
    }

  }
}
