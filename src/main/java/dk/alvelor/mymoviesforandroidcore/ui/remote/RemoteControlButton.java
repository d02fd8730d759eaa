/*
 * Draws one remote-control button whose shape, content, colors, icons and texts come from styled
 * XML attributes read in the constructor. buildContent then gives it an oval or rounded-rectangle
 * GradientDrawable background, adds child views for the chosen content type, and finishes with a
 * full-size overlay that stays hidden until the button is disabled. Touch events and setEnabled
 * switch between normal, pressed and disabled styles by recoloring that same background drawable
 * in place, recoloring text and swapping the icon where the content type allows. The cover is
 * shown only by the disabled style and hidden only by the normal style.
 */
package dk.alvelor.mymoviesforandroidcore.ui.remote;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import dk.alvelor.mymovies3forandroidfree.R;

import app.util.ThemeUtils;

/* Button in the Remote Control component. */
public class RemoteControlButton extends RelativeLayout {
    /**
     * Maps the integer stored in the shape attribute to a constant; a value with no match becomes
     * UNDEFINED, and then buildContent sets no background.
     */
    public enum ButtonShape {
        UNDEFINED(-1),
        ELLIPSE(0), // Oval-shaped
        RECTANGLE(1); // Rounded corner rectangle

        private int value;

        private ButtonShape(int value) {
            this.value = value;
        }

        /**
         * Linear scan over the constants, e.g. 1 gives RECTANGLE and 5 gives UNDEFINED.
         */
        public static ButtonShape fromValue(int value) {
            for (ButtonShape mode : values()) {
                if (mode.getValue() == value)
                    return mode;
            }

            return UNDEFINED;
        }

        public int getValue() {
            return this.value;
        }
    }

    /**
     * An unmatched value such as 9 gives UNDEFINED, and then buildContent adds no content views,
     * only the cover.
     */
    public enum ButtonContent {
        UNDEFINED(-1),
        NOTHING(0), // Nothing at all inside the button.
        ICON(1), // Icon displayed inside the button.
        TEXT(2), // Text inside the button.
        TEXT_TEXT(3), // Two lines of text.
        TEXT_ICON(4); // Text (top) and icon (bottom).

        private int value;

        private ButtonContent(int value) {
            this.value = value;
        }

        public static ButtonContent fromValue(int value) {
            for (ButtonContent mode : values()) {
                if (mode.getValue() == value)
                    return mode;
            }

            return UNDEFINED;
        }

        public int getValue() {
            return this.value;
        }
    }

    /**
     * Both stay UNDEFINED when their attributes are absent, because fromValue receives -1 as the
     * default.
     */
    private ButtonShape shape = ButtonShape.UNDEFINED; // Button's shape.
    private ButtonContent content = ButtonContent.UNDEFINED; // Button's content.

    /**
     * Colors are ARGB ints; 0 is fully transparent, which is what an unset normal background or
     * stroke color gives.
     */
    private int enabledTextColor = 0; // Text color of the TEXT and TEXT_TEXT text views.
    private int disabledTextColor = 0; // Text color attribute for the disabled state.
    private int pressedTextColor = 0; // Text color attribute for the pressed state.

    private int normalBackgroundColor = 0; // Button's bg color when enabled.
    private int disabledBackgroundColor = 0; // Button's bg color when disabled.
    private int pressedBackgroundColor = 0; // Button's bg color when pressed.

    private int normalStrokeColor = 0; // Button's stroke color when enabled.
    private int disabledStrokeColor = 0; // Button's stroke color when disabled.
    private int pressedStrokeColor = 0; // Button's stroke color when pressed.

    /**
     * Disabled and pressed icons fall back to iconResId when their attributes are unset; 0 means
     * no icon.
     */
    private int iconResId = 0; // Icon's resource ID when using Content.ICON layout.
    private int disabledIconResId = 0; // Icon's resource ID when using Content.ICON layout and disabled.
    private int pressedIconResId = 0; // Icon's resource ID when using Content.ICON layout and pressed.

    /**
     * The constructor overwrites these with TypedArray.getString, which yields null for an unset
     * attribute.
     */
    private String primaryText = ""; // Primary text inside the button.
    private String secondaryText = ""; // Secondary text inside the button.

    private int strokeWidth = 0; // Button's stroke width.

    private int cornerRadius = 0; // Button's corner radius. Rectangular shape only.

    /**
     * Which of these exist depends on content; the style methods touch the icon view only for ICON
     * content and the text views only for TEXT and TEXT_TEXT.
     */
    private ImageView iconView = null; // View with button's icon (when using ICON or TEXT_ICON layouts).
    private TextView primaryTextView = null; // View with button's primary text (when using TEXT, Content.TEXT_TEXT, and TEXT_ICON layouts).
    private TextView secondaryTextView = null; // View with button's secondary text (when using Content.TEXT_TEXT layout).
    private LinearLayout contentLayout = null; // Layout containing the the views inside the button (icons, or text views).
    private View coverView = null; // View used to cover and disable this button.

    public RemoteControlButton(Context context, AttributeSet attrs) {
        super(context, attrs);

        // Process attributes.
        TypedArray ta = this.getContext().obtainStyledAttributes(attrs, R.styleable.RemoteControlButton);
        // The finally block recycles the TypedArray even if one of the reads throws.
        if (ta != null) {
            try {
                this.shape = ButtonShape.fromValue(ta.getInt(3, ButtonShape.UNDEFINED.getValue()));
                this.content = ButtonContent.fromValue(ta.getInt(11, ButtonContent.UNDEFINED.getValue()));

                this.normalBackgroundColor = ta.getColor(1, 0);
                // Disabled and pressed colors default to the normal color, so an unset state color
                // looks the same as the enabled state.
                this.disabledBackgroundColor = ta.getColor(2, this.normalBackgroundColor);
                this.pressedBackgroundColor = ta.getColor(0, this.normalBackgroundColor);

                this.normalStrokeColor = ta.getColor(5, 0);
                this.disabledStrokeColor = ta.getColor(4, this.normalStrokeColor);
                this.pressedStrokeColor = ta.getColor(6, this.normalStrokeColor);

                this.strokeWidth = ta.getDimensionPixelSize(7, 0);

                this.iconResId = ta.getResourceId(9, 0);
                this.disabledIconResId = ta.getResourceId(8, this.iconResId);
                this.pressedIconResId = ta.getResourceId(10, this.iconResId);

                this.cornerRadius = ta.getDimensionPixelSize(12, 0);

                this.primaryText = ta.getString(13);
                this.secondaryText = ta.getString(14);

                // Text colors fall back to theme colors rather than to the enabled text color.
                this.disabledTextColor = ta.getColor(15, ThemeUtils.getThemeColor(this.getContext(), R.attr.remote_control_default_button_disabledColor));
                this.enabledTextColor = ta.getColor(16, ThemeUtils.getThemeColor(this.getContext(), R.attr.remote_control_default_button_enabledColor));
                this.pressedTextColor = ta.getColor(17, ThemeUtils.getThemeColor(this.getContext(), R.attr.remote_control_default_button_pressedColor));
            } finally {
                ta.recycle();
            }
        }

        // Runs after every field is read, because the views it builds copy those values.
        this.buildContent();
    }

    private void buildContent() {
        this.coverView = new View(this.getContext());

        // Background
        if (this.shape == ButtonShape.ELLIPSE) {
            GradientDrawable shapeDrawable = new GradientDrawable();
            shapeDrawable.setColor(this.normalBackgroundColor);
            shapeDrawable.setShape(GradientDrawable.OVAL);
            shapeDrawable.setStroke(this.strokeWidth, this.normalStrokeColor);
            this.setBackground(shapeDrawable);
        } else if (this.shape == ButtonShape.RECTANGLE) {
            GradientDrawable shapeDrawable = new GradientDrawable();
            shapeDrawable.setColor(this.normalBackgroundColor);
            shapeDrawable.setShape(GradientDrawable.RECTANGLE);
            shapeDrawable.setStroke(this.strokeWidth, this.normalStrokeColor);
            shapeDrawable.setCornerRadius(this.cornerRadius);
            this.setBackground(shapeDrawable);
        }

        // Content.
        if (this.content == ButtonContent.ICON && this.iconResId != 0) {
            this.iconView = new ImageView(this.getContext());

            RelativeLayout.LayoutParams imageLayoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,
                    RelativeLayout.LayoutParams.WRAP_CONTENT);
            imageLayoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
            this.iconView.setLayoutParams(imageLayoutParams);

            this.iconView.setImageResource(this.iconResId);

            this.addView(this.iconView);
        } else if (this.content == ButtonContent.TEXT) {
            this.primaryTextView = new TextView(this.getContext());

            RelativeLayout.LayoutParams textLayoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,
                    RelativeLayout.LayoutParams.WRAP_CONTENT);
            textLayoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
            this.primaryTextView.setLayoutParams(textLayoutParams);

            this.primaryTextView.setText(this.primaryText);
            this.primaryTextView.setGravity(Gravity.CENTER);
            this.primaryTextView.setTextColor(this.enabledTextColor);

            this.addView(this.primaryTextView);
        } else if (this.content == ButtonContent.TEXT_TEXT) {
            // Two stacked lines centered in a vertical layout that fills the button; the second
            // line always uses the line-2 size.
            this.contentLayout = new LinearLayout(this.getContext());

            RelativeLayout.LayoutParams contentLayoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
                    RelativeLayout.LayoutParams.MATCH_PARENT);
            contentLayoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
            this.contentLayout.setLayoutParams(contentLayoutParams);

            this.contentLayout.setOrientation(LinearLayout.VERTICAL);
            this.contentLayout.setGravity(Gravity.CENTER);

            // Exact single-character match only: "7" counts, while "10" or a null text does not,
            // since equals on a constant never throws.
            boolean isPrimaryTextDigit = (
                    "1".equals(this.primaryText) ||
                            "2".equals(this.primaryText) ||
                            "3".equals(this.primaryText) ||
                            "4".equals(this.primaryText) ||
                            "5".equals(this.primaryText) ||
                            "6".equals(this.primaryText) ||
                            "7".equals(this.primaryText) ||
                            "8".equals(this.primaryText) ||
                            "9".equals(this.primaryText) ||
                            "0".equals(this.primaryText) );

            this.primaryTextView = new TextView(this.getContext());
            LinearLayout.LayoutParams primaryLayoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);
            this.primaryTextView.setLayoutParams(primaryLayoutParams);
            this.primaryTextView.setText(this.primaryText);
            this.primaryTextView.setGravity(Gravity.CENTER);
            this.primaryTextView.setTextColor(this.enabledTextColor);
            if (isPrimaryTextDigit) {
                // Single digits get the line-1 text size.
                this.primaryTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.remote_control_button_text_line1_size));
            }
            this.contentLayout.addView(this.primaryTextView);

            this.secondaryTextView = new TextView(this.getContext());
            LinearLayout.LayoutParams secondaryLayoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);
            this.secondaryTextView.setLayoutParams(secondaryLayoutParams);
            this.secondaryTextView.setText(this.secondaryText);
            this.secondaryTextView.setGravity(Gravity.CENTER);
            this.secondaryTextView.setTextColor(this.enabledTextColor);
            this.secondaryTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.remote_control_button_text_line2_size));
            this.contentLayout.addView(this.secondaryTextView);

            this.addView(this.contentLayout);
        } else if (this.content == ButtonContent.TEXT_ICON && this.iconResId != 0) {
            this.contentLayout = new LinearLayout(this.getContext());
            RelativeLayout.LayoutParams contentLayoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
                    RelativeLayout.LayoutParams.MATCH_PARENT);
            contentLayoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
            this.contentLayout.setLayoutParams(contentLayoutParams);

            this.contentLayout.setOrientation(LinearLayout.VERTICAL);
            this.contentLayout.setGravity(Gravity.CENTER);

            // This text gets no explicit color, and applyTextColor skips TEXT_ICON, so it shows
            // the TextView's default color in every state.
            this.primaryTextView = new TextView(this.getContext());
            LinearLayout.LayoutParams textLayoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);
            this.primaryTextView.setLayoutParams(textLayoutParams);
            this.primaryTextView.setText(this.primaryText);
            this.primaryTextView.setGravity(Gravity.CENTER);
            this.primaryTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.remote_control_button_text_line1_size));
            this.contentLayout.addView(this.primaryTextView);

            this.iconView = new ImageView(this.getContext());
            LinearLayout.LayoutParams imageLayoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);
            this.iconView.setLayoutParams(imageLayoutParams);
            this.iconView.setImageResource(this.iconResId);
            this.contentLayout.addView(this.iconView);

            this.addView(this.contentLayout);
        }

        // Added last so RelativeLayout draws the cover above the content views when it is visible.
        this.addCoverView();
    }

    private void addCoverView() {
        this.coverView = new View(this.getContext());

        GradientDrawable shapeDrawable = new GradientDrawable();
        shapeDrawable.setColor(this.getResources().getColor(R.color.remote_buttons_disabled_cover));
        // The cover copies the button's shape and corner radius so it lies exactly over the
        // background; an UNDEFINED shape leaves GradientDrawable's default rectangle.
        if (this.shape == ButtonShape.ELLIPSE) {
            shapeDrawable.setShape(GradientDrawable.OVAL);
        } else if (this.shape == ButtonShape.RECTANGLE) {
            shapeDrawable.setShape(GradientDrawable.RECTANGLE);
            shapeDrawable.setCornerRadius(this.cornerRadius);
        }

        this.coverView.setBackground(shapeDrawable);

        RelativeLayout.LayoutParams coverLayoutParam = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
                RelativeLayout.LayoutParams.MATCH_PARENT);
        coverLayoutParam.addRule(RelativeLayout.CENTER_IN_PARENT);
        this.coverView.setLayoutParams(coverLayoutParam);

        // Starts hidden; only applyDisabledStyle makes it visible.
        this.coverView.setVisibility(View.GONE);
        this.addView(this.coverView);
    }

    private void applyNormalStyle() {
        // Recolors the existing background in place; the instanceof check skips buttons whose
        // background is not a GradientDrawable.
        if (this.getBackground() instanceof GradientDrawable) {
            GradientDrawable drawable = (GradientDrawable) this.getBackground();
            drawable.setColor(this.normalBackgroundColor);
            drawable.setStroke(this.strokeWidth, this.normalStrokeColor);
        }
        this.applyTextColor(this.enabledTextColor);

        if (this.content == ButtonContent.ICON && this.iconResId != 0) {
            this.iconView.setImageResource(this.iconResId);
        }

        this.coverView.setVisibility(View.GONE);
    }

    private void applyPressedStyle() {
        if (this.getBackground() instanceof GradientDrawable) {
            GradientDrawable drawable = (GradientDrawable) this.getBackground();
            drawable.setColor(this.pressedBackgroundColor);
            drawable.setStroke(this.strokeWidth, this.pressedStrokeColor);
        }
        this.applyTextColor(this.pressedTextColor);

        // The cover is left as it is here; applyNormalStyle, run on release, is what hides it.
        if (this.content == ButtonContent.ICON && this.pressedIconResId != 0) {
            this.iconView.setImageResource(this.pressedIconResId);
        }
    }

    private void applyTextColor(int color) {
        // Null checks cover text views that were never built.
        if (this.content != ButtonContent.TEXT && this.content != ButtonContent.TEXT_TEXT) {
            return;
        }
        if (this.primaryTextView != null) {
            this.primaryTextView.setTextColor(color);
        }
        if (this.secondaryTextView != null) {
            this.secondaryTextView.setTextColor(color);
        }
    }

    private void applyDisabledStyle() {
        if (this.getBackground() instanceof GradientDrawable) {
            GradientDrawable drawable = (GradientDrawable) this.getBackground();
            drawable.setColor(this.disabledBackgroundColor);
            drawable.setStroke(this.strokeWidth, this.disabledStrokeColor);
        }
        this.applyTextColor(this.disabledTextColor);

        if (this.content == ButtonContent.ICON && this.disabledIconResId != 0) {
            this.iconView.setImageResource(this.disabledIconResId);
        }

        this.coverView.setVisibility(View.VISIBLE);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Down shows the pressed style, up or cancel restores the normal one, and other actions
        // such as moves keep the current style; a disabled button reapplies the disabled style on
        // any touch.
        if (this.isEnabled()) {
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                this.applyPressedStyle();
            } else if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
                this.applyNormalStyle();
            }
        } else {
            this.applyDisabledStyle();
        }

        // Returning true claims the whole gesture, so the later up and cancel events reach this
        // method.
        return true;
    }

    @Override
    public void setEnabled(boolean enabled) {
        // The style is reapplied on every call, even when the enabled state is unchanged, before
        // the superclass records the new state.
        if (enabled) {
            this.applyNormalStyle();
        } else {
            this.applyDisabledStyle();
        }

        super.setEnabled(enabled);
    }
}
