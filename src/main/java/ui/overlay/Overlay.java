/*
 * Abstract base for overlays drawn onto a Canvas. It holds a side flag plus a width and an inset
 * that subclasses pass in as pixels and read in draw.
 */
package ui.overlay;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;

public abstract class Overlay {

  protected final boolean leftSide;
  protected final int width, inset;

  public Overlay(boolean leftSide, int width, int inset) {
    this.leftSide = leftSide;
    this.width = width;
    this.inset = inset;
  }

  public int getWidth() {
    return width;
  }

  public int getInset() {
    return inset;
  }

  /**
   * Inside draw, width means the parameter; the field of the same name is reached as this.width or
   * getWidth().
   */
  public abstract void draw(
      Context mContext,
      Canvas canvas,
      int width,
      int height,
      Rect rect
  );
}
