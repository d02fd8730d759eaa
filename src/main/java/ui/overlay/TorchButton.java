/*
 * A rotatable torch icon button whose icon, enabled flag, visibility and accessibility text follow
 * a numeric torch state. setTorchState and setVisibleFlag both lead to updateVisibility. It hides
 * the button for state 0 or a cleared flag; otherwise it shows the button and calls updateTorch.
 * updateTorch maps the state to the on or off icon and the enabled flag, and the showLogo override
 * picks the matching description from the current icon key. Placement works as in the camera
 * switch button, but anchors bottom-left on the left side and top-left otherwise.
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
public class TorchButton extends RotatedLogoButton {

  /**
   * Starts at 0, so the button stays gone until a non-zero state is set.
   */
  private int torchState = 0;
  private String offDescription;
  private String onDescription;
  private boolean visibleFlag = true;
  private boolean customSizeSet = false;
  private final boolean leftSide;
  private LogoListener customSize;

  public TorchButton(Context context, boolean leftSide) {
    super(context, new LogoListener(15, 15, 40, 40), leftSide ? 270 : 0);
    this.leftSide = leftSide;
    setScaleType(ImageView.ScaleType.CENTER_INSIDE);
    setBackgroundColor(Color.TRANSPARENT);
    initIcons(context);
  }

  private void updateVisibility() {

    // The torch icon is refreshed only while the button is being shown.
    if (this.torchState != 0 && this.visibleFlag) {
      setVisibility(View.VISIBLE);
      updateTorch(torchState);
    } else {
      setVisibility(View.GONE);
    }
  }

  @Override
  public void setCallback(LogoListener callback) {
    super.setCallback(callback);
    customSizeSet = false;
  }

  @Override
  public void showLogo(String key) {
    super.showLogo(key);
    // The keys off and off_pressed use the off text; any other key, on_pressed included, uses the
    // on text.
    if (getCurrentKey().equals("off") || getCurrentKey().equals("off_pressed")) {
      setContentDescription(offDescription);
    } else {
      setContentDescription(onDescription);
    }
  }

  public void placeOnScreen(
      int screenWidth,
      int screenHeight) {
    int x, y;
    LogoListener logoSize;
    if (customSizeSet) {
      logoSize = customSize;
      // Example: (.05, .01) on a 1080x1920 screen gives x = 54 px and y = 19 px; the callback path
      // turns its dp values into pixels instead.
      x = (int) (screenWidth * logoSize.x);
      y = (int) (screenHeight * logoSize.y);
    } else {
      logoSize = callback;
      x = DisplayUtil.dpToPx(getContext(), (int) logoSize.x);
      y = DisplayUtil.dpToPx(getContext(), (int) logoSize.y);
    }

    int logoHeight = DisplayUtil.dpToPx(getContext(), logoSize.height);
    int logoWidth = (int) (((float) logoSize.width / logoSize.height) * logoHeight);
    RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(logoWidth, logoHeight);
    if (leftSide) {
      lp.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
      lp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
      // Left side: y is the left margin and x the bottom margin. The other side measures top and
      // left margins from the top-left corner.
      lp.leftMargin = y;
      lp.bottomMargin = x;
    } else {
      lp.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
      lp.addRule(RelativeLayout.ALIGN_PARENT_TOP);
      lp.topMargin = y;
      lp.leftMargin = x;
    }
    setPadding(0, 0, 0, 0);
    setLayoutParams(lp);
  }

  public void initIcons(Context context) {
    this.setLogoResId("off", ResourceUtil.getResourceId(context, "flashlight_turn_on_icon", "raw"));
    this.setLogoResId(
        "off_pressed", ResourceUtil.getResourceId(context, "flashlight_turn_on_icon_pressed", "raw"));
    this.setLogoResId("on", ResourceUtil.getResourceId(context, "flashlight_turn_off_icon", "raw"));
    this.setLogoResId(
        "on_pressed", ResourceUtil.getResourceId(context, "flashlight_turn_off_icon_pressed", "raw"));

    setCustomSize(new LogoListener(.05f, .01f, 40, 40));
    // This setCallback clears the customSizeSet flag that setCustomSize set just before, so
    // placement uses the 15/15 dp callback values.
    setCallback(new LogoListener(15, 15, 40, 40));

    // offDescription is still null at this point, so showLogo sets a null description.
    // setOffDescription below replaces it because the key is off.
    showLogo("off");
    setOffDescription("Torch Switch (Currently Off)");
    setOnDescription("Torch Switch (Currently On)");
  }

  public void setOffDescription(String offDescription) {
    this.offDescription = offDescription;
    if (getCurrentKey().equals("off") || getCurrentKey().equals("off_pressed")) {
      setContentDescription(offDescription);
    }
  }

  public void setOnDescription(String onDescription) {
    this.onDescription = onDescription;
    if (getCurrentKey().equals("on") || getCurrentKey().equals("on_pressed")) {
      setContentDescription(onDescription);
    }
  }

  public void setCustomSize(LogoListener customSize) {
    this.customSize = customSize;
    customSizeSet = true;
  }

  public void setTorchState(int state) {
    this.torchState = state;
    updateVisibility();
  }

  public void setVisibleFlag(boolean visibleFlag) {
    this.visibleFlag = visibleFlag;
    updateVisibility();
  }

  public void turnOff() {
    // Changes only the icon and description, not torchState or the enabled flag.
    this.showLogo("off");
  }

  public void turnOn() {
    this.showLogo("on");
  }

  String iconForState(int state) {
    // 2 maps to on; 1, 0 and any other value map to off.
    switch (state) {
      case 2:
        return "on";
      case 1:
      default:
        return "off";
    }
  }

  public void updateTorch(int torchState) {
    // Example: state 2 enables the button with the on icon, 1 enables it with the off icon, and 3
    // disables it with the off icon.
    boolean enabled = torchState == 2 || torchState == 1;
    String key = iconForState(torchState);
    // setEnabled and showLogo are called only when the enabled flag or the icon key differs, so
    // repeating the same state changes nothing.
    if (isEnabled() != enabled || !getCurrentKey().equals(key)) {
      setEnabled(enabled);
      showLogo(key);
    }
  }
}
