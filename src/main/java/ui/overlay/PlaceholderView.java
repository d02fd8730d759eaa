/*
 * A RotatedLogoButton built with no context, no size listener and rotation 0.
 */
package ui.overlay;

import android.annotation.SuppressLint;
import app.logo.RotatedLogoButton;

@SuppressLint("ViewConstructor")
public class PlaceholderView extends RotatedLogoButton {

  protected PlaceholderView() {
    super(null, null, 0);
  }
}
