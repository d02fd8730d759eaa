/*
 * A rotatable camera-switch icon button. It sizes and places itself in a RelativeLayout, shows or
 * hides itself from a numeric visibility state, and keeps its accessibility description in step
 * with a numeric state. initIcons runs from the constructor and registers the normal and pressed
 * icons, both size sources and the two descriptions. placeOnScreen reads whichever size source is
 * active: a custom one whose x and y are fractions of the screen, or the callback one whose x and
 * y are dp values.
 */
package ui.overlay;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import geometry.LogoListener;
import app.logo.RotatedLogoButton;
import app.util.DisplayUtil;
import app.util.ResourceUtil;

@SuppressLint("ViewConstructor")
public class CameraSwitchButton extends RotatedLogoButton {
  private String normalDescription;
  private String pressedDescription;

  /**
   * 0 selects the normal description, and any other value selects the pressed one.
   */
  public int state = 0;

  private final boolean showOnFront;
  private final boolean visibleWhenActive;

  /**
   * Starts at 0, which leaves the button gone; updateVisibility gives the meaning of 1 and 2.
   */
  private int visibilityState = 0;

  /**
   * True only between setCustomSize and the next setCallback; it decides which size source
   * placeOnScreen uses.
   */
  private boolean customSizeSet = false;
  private LogoListener customSize;

  private final boolean leftSide;

  public CameraSwitchButton(Context context, boolean leftSide, boolean showOnFront, boolean visibleWhenActive) {
    // Right-side buttons get rotation 0 and left-side ones get 270.
    super(context, new LogoListener(.05f, .01f, 40, 40), leftSide ? 270 : 0);
    this.leftSide = leftSide;
    this.showOnFront = showOnFront;
    this.visibleWhenActive = visibleWhenActive;

    setScaleType(ImageView.ScaleType.CENTER_INSIDE);
    setBackgroundColor(Color.TRANSPARENT);
    initIcons(context);
  }

  private void updateVisibility() {
    // If visibleWhenActive is false the button is always gone. Otherwise state 2 shows it, state 1
    // shows it only when showOnFront is set, and any other value hides it.
    if (visibilityState == 2 && visibleWhenActive) {
      setVisibility(View.VISIBLE);
    } else if (visibilityState == 1 && visibleWhenActive) {
      setVisibility(showOnFront ? View.VISIBLE : View.GONE);
    } else {
      setVisibility(View.GONE);
    }
  }

  @Override
  public void setCallback(LogoListener callback) {
    super.setCallback(callback);
    customSizeSet = false;
  }

  public void placeOnScreen(
                            int screenWidth,
                            int screenHeight) {
    int x, y;
    LogoListener logoSize;
    // Example: a custom size of (.05, .01) on a 1080x1920 screen gives x = 54 px and y = 19 px.
    // With the callback (15, 15), both become 15 dp converted to pixels.
    if (customSizeSet) {
      logoSize = customSize;
      x = (int) (screenWidth * logoSize.x);
      y = (int) (screenHeight * logoSize.y);
    } else {
      logoSize = callback;
      x = DisplayUtil.dpToPx(getContext(), (int) logoSize.x);
      y = DisplayUtil.dpToPx(getContext(), (int) logoSize.y);
    }

    int logoHeight = DisplayUtil.dpToPx(getContext(), logoSize.height);
    // The width keeps the size source's width/height ratio, so a 40x40 source makes it equal to
    // logoHeight.
    int logoWidth = (int) (((float) logoSize.width / logoSize.height) * logoHeight);
    RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(logoWidth, logoHeight);
    if (leftSide) {
      lp.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
      lp.addRule(RelativeLayout.ALIGN_PARENT_TOP);
      // On the left side x and y swap roles: y becomes the left margin and x the top margin.
      lp.leftMargin = y;
      lp.topMargin = x;
    } else {
      lp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
      lp.addRule(RelativeLayout.ALIGN_PARENT_TOP);
      lp.topMargin = y;
      lp.rightMargin = x;
    }
    setPadding(0, 0, 0, 0);
    setLayoutParams(lp);
  }

  public void initIcons(Context context) {
    this.setLogoResId("normal", ResourceUtil.getResourceId(context, "camera_swap_icon", "raw"));
    this.setLogoResId(
        "pressed", ResourceUtil.getResourceId(context, "camera_swap_icon_pressed", "raw"));

    // setCallback runs after setCustomSize and clears customSizeSet, so after init placeOnScreen
    // uses the 15/15 dp callback values.
    setCustomSize(new LogoListener(.05f, .01f, 40, 40));
    setCallback(new LogoListener(15, 15, 40, 40));
    showLogo("normal");
    // state is still 0 at this point, so the normal text becomes the content description right
    // away.
    setNormalDescription("Camera Switch (Currently back-facing)");
    setPressedDescription("Camera Switch (Currently front-facing)");
  }

  public void setState(int state) {
    this.state = state;
    if (state == 0) {
      setContentDescription(normalDescription);
    } else {
      setContentDescription(pressedDescription);
    }
  }

  public void setNormalDescription(String normalDescription) {
    this.normalDescription = normalDescription;
    if (state == 0) {
      setContentDescription(normalDescription);
    }
  }

  public void setPressedDescription(String pressedDescription) {
    this.pressedDescription = pressedDescription;
    // Only state 1 applies the new text at once; other non-zero states get it on the next
    // setState.
    if (state == 1) {
      setContentDescription(pressedDescription);
    }
  }

  public void setCustomSize(LogoListener customSize) {
    this.customSize = customSize;
    customSizeSet = true;
  }

  public void setVisibilityState(int visibilityState) {
    this.visibilityState = visibilityState;
    updateVisibility();
  }

  @Override
  public void setEnabled(boolean enabled) {
    super.setEnabled(enabled);
    // Disabling shows the pressed icon, and enabling restores the normal one.
    showLogo(enabled ? "normal" : "pressed");
  }
}
