/*
 * A RelativeLayout that inflates a cluster of floating action buttons: an add button whose open
 * and close states expand or collapse a search button and a batch-scanner button, tip panels
 * placed beside those buttons, and an optional filter-active hint panel at the bottom. Each button
 * click collapses the two secondary buttons and is forwarded to a FloatingButtonsListener, which
 * also decides whether tips may appear. Tips are positioned by turning on-screen button locations
 * into margins inside this group. The static FloatingActionButton.addItemMargin is shared state
 * written here at inflation and again whenever the filter hint is shown or hidden. The
 * constructors call initViews first, and the public methods use the found views without null
 * checks.
 */
package dk.alvelor.mymoviesforandroidcore.ui.collection.floatingbuttons;

import android.animation.Animator;
import android.content.Context;
import android.graphics.Point;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import dk.alvelor.mymovies3forandroidfree.R;

import app.core.AppSettings;

import app.settings.SettingKey;

import org.jetbrains.annotations.Nullable;

public class FloatingButtonsGroupView extends RelativeLayout {
    private LinearLayout filterActiveHintPanel = null;
    private TextView filterActiveHintText = null;
    private TextView filterActiveHintCloseButton = null;

    /**
     * A view one pixel wide that setFilterHint repositions, either above the hint panel or at the
     * parent's bottom edge.
     */
    private View anchorForAddItem = null;

    private FloatingActionButton addItemButton = null;
    private FloatingActionButton searchItemButton = null;
    private FloatingActionButton batchScannerButton = null;

    private LinearLayout addTip = null;
    private LinearLayout searchTip = null;
    private LinearLayout scanTip = null;
    private FloatingButtonsListener listener = null;
    /**
     * These stay -1 unless initViews can read the display's real size. They are passed straight to
     * measure() as measure specs; for a pixel count with the two mode bits clear, this means
     * unspecified mode with that size.
     */
    private int screenWidth = -1;
    private int screenHeight = -1;

    public FloatingButtonsGroupView(Context context, AttributeSet attrs) {
        super(context, attrs);

        initViews();
    }

    public FloatingButtonsGroupView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        initViews();
    }

    /**
     * Slides the search button by the configured x and y deltas. There is no end callback here, so
     * tips after a collapse come only from the scanner's animation.
     */
    private void collapseSearchButton() {
        if (searchItemButton != null) {
            searchItemButton.animateToDelta(getContext().getResources().getDimensionPixelSize(R.dimen.fab_add_to_collection_to_x_delta), getContext().getResources().getDimensionPixelSize(R.dimen.fab_add_to_collection_to_y_delta), null);
        }
    }

    /**
     * When the scanner's slide animation ends, this shows the search and scan tips, so they appear
     * only once the button has reached its new position.
     */
    private void collapseBatchScannerButton() {
        if (batchScannerButton != null) {
            batchScannerButton.animateToDelta(getContext().getResources().getDimensionPixelSize(R.dimen.fab_batch_scanner_to_x_delta), getContext().getResources().getDimensionPixelSize(R.dimen.fab_batch_scanner_to_y_delta), new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animation) {
                }

                @Override
                public void onAnimationEnd(Animator animation) {
                    showSearchAndScanTips();
                }

                @Override
                public void onAnimationCancel(Animator animation) {
                }

                @Override
                public void onAnimationRepeat(Animator animation) {
                }
            });
        }
    }

    /**
     * Always returns true, so only the first branch of each tip-placement if statement runs.
     */
    private boolean isTipOnLeft() {
        return true;
    }

    /**
     * Stores false under the hint key using apply(), which updates the in-memory preferences at
     * once and writes to disk in the background. It then hides the panel through the same path
     * that setFilterHint(false, …) takes.
     */
    private void hideFilterHint() {
        AppSettings.getInstance().getPreferences().edit().putBoolean(SettingKey.SHOW_ACTIVE_FILTER_HINT.name(), false).apply();

        setFilterHint(false, null);
    }

    private void initViews() {
        // The base margin is set before inflation, so the static value is already in place when
        // the layout's buttons are created.
        FloatingActionButton.addItemMargin = (int) getResources().getDimension(R.dimen.icon_floating_button_add_item_margin);

        LayoutInflater inflater = LayoutInflater.from(getContext());
        // The layout is inflated with no parent, so the root's layout_ attributes are not applied.
        // addView at the end gives it this group's default layout params.
        View view = inflater.inflate(R.layout.floating_buttons_group_view, null);


        anchorForAddItem = view.findViewById(R.id.anchor_for_fab_add_item);

        filterActiveHintPanel = view.findViewById(R.id.filter_active_hint_panel);
        filterActiveHintText = view.findViewById(R.id.filter_active_hint_text);

        filterActiveHintCloseButton = view.findViewById(R.id.filter_active_hint_close_button);
        filterActiveHintCloseButton.setOnClickListener(v -> onFilterHintCloseClicked(v));

        addItemButton = view.findViewById(R.id.fab_add_item);
        addItemButton.setOnClickListener(v -> onAddClicked(v));
        // The search and scanner fields are assigned only below this line. This works because the
        // callbacks run later, on user interaction.
        addItemButton.setStateListener(new FloatingActionButton.FabStateListener() {
            @Override
            public void onOpened() {
                searchItemButton.expand();
                batchScannerButton.expand();
            }

            @Override
            public void onClosed() {
                searchItemButton.collapse();
                batchScannerButton.collapse();
            }
        });

        searchItemButton = view.findViewById(R.id.fab_search_item);
        searchItemButton.setOnClickListener(v -> onSearchClicked(v));

        batchScannerButton = view.findViewById(R.id.fab_batch_scanner);
        batchScannerButton.setOnClickListener(v -> onBatchScanClicked(v));

        addTip = view.findViewById(R.id.fab_add_tip);
        searchTip = view.findViewById(R.id.fab_search_tip);
        scanTip = view.findViewById(R.id.fab_scan_tip);

        // getRealSize includes system bars, so these sizes can be larger than the area this view
        // actually gets.
        WindowManager wm = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
        if (wm != null) {
            Point size = new Point();
            wm.getDefaultDisplay().getRealSize(size);
            screenWidth = size.x;
            screenHeight = size.y;
        }

        addView(view);
    }

    /**
     * Shows the add tip at once. If the scanner's collapse animation runs to its end, its callback
     * calls showSearchAndScanTips, which hides the add tip again and shows the other two.
     */
    private void onAddClicked(View view) {
        collapseBatchScannerButton();
        collapseSearchButton();
        if (listener != null) {
            listener.onAddClicked();
        }

        showAddTip();
    }

    /**
     * Unlike the add click, this shows no tip directly. Any tip comes from the scanner collapse's
     * end callback.
     */
    private void onSearchClicked(View view) {
        collapseBatchScannerButton();
        collapseSearchButton();
        if (listener != null) {
            listener.onAddByTitleClicked();
        }
    }

    private void onBatchScanClicked(View view) {
        collapseBatchScannerButton();
        collapseSearchButton();
        if (listener != null) {
            listener.onAddByBarcodeClicked();
        }
    }

    private void onFilterHintCloseClicked(View view) {
        hideFilterHint();
    }

    /**
     * A null listener lets tips show. Only a listener that returns false from canShowTips
     * suppresses them.
     */
    private void showAddTip() {
        if (listener != null && !listener.canShowTips()) {
            return;
        }

        scanTip.setVisibility(View.GONE);
        searchTip.setVisibility(View.GONE);

        // The button's screen position minus this group's screen position gives its coordinates
        // relative to this group, and the margins below use that space.
        int[] leftPosition = new int[2];
        this.getLocationOnScreen(leftPosition);
        int left = leftPosition[0];
        int top = leftPosition[1];

        int[] buttonPosition = new int[2];
        addItemButton.getLocationOnScreen(buttonPosition);
        int buttonX = buttonPosition[0];
        int buttonY = buttonPosition[1];
        // The tip is measured here because it may still be GONE and unlaid-out, and
        // getMeasuredHeight and getMeasuredWidth need a fresh measure.
        addTip.measure(screenWidth, screenHeight);

        RelativeLayout.LayoutParams layoutParams = (LayoutParams) addTip.getLayoutParams();

        if (isTipOnLeft()) {
            // Example: group at (0,100), button at (900,1500), tip 300×120. topMargin =
            // 1500−100−120 = 1280, so the tip's bottom edge touches the button's top. leftMargin =
            // 900−300 = 600 plus the tip margin, half the circle size and half the tail width,
            // which shifts the tip right so its tail points at the button.
            layoutParams.topMargin = (buttonY - top - addTip.getMeasuredHeight());
            // The dimensions are floats, so the sum is truncated toward zero by the int cast.
            layoutParams.leftMargin = (int) (buttonX - left - addTip.getMeasuredWidth() + getResources().getDimension(R.dimen.fab_add_bottom_tip_margin) + getResources().getDimension(R.dimen.fab_add_to_collection_circle_size) / 2 + getResources().getDimension(R.dimen.fab_add_to_collection_tip_bottom_width) / 2);
        } else {
            layoutParams.leftMargin = (int) (buttonX - left - addTip.getMeasuredWidth() + getResources().getDimension(R.dimen.fab_add_bottom_tip_margin) + getResources().getDimension(R.dimen.fab_add_to_collection_size) / 2 + getResources().getDimension(R.dimen.fab_add_to_collection_tip_bottom_width) / 2);
            layoutParams.topMargin = (int) (buttonY - top - addTip.getMeasuredHeight() + getResources().getDimension(R.dimen.fab_add_to_collection_shadow_size));
        }
        addTip.setLayoutParams(layoutParams);
        addTip.setVisibility(View.VISIBLE);
    }

    /**
     * Hides the add tip before placing the other two, so at most one of the two tip modes is
     * visible at a time.
     */
    private void showSearchAndScanTips() {
        if (listener != null && !listener.canShowTips()) {
            return;
        }

        addTip.setVisibility(View.GONE);

        int[] leftPosition = new int[2];
        this.getLocationOnScreen(leftPosition);
        int leftScan = leftPosition[0];
        int topScan = leftPosition[1];

        int[] buttonScanPosition = new int[2];
        batchScannerButton.getLocationOnScreen(buttonScanPosition);
        int buttonScanX = buttonScanPosition[0];
        int buttonScanY = buttonScanPosition[1];
        scanTip.measure(screenWidth, screenHeight);

        RelativeLayout.LayoutParams scanLayoutParams = (LayoutParams) scanTip.getLayoutParams();

        if (isTipOnLeft()) {
            // The scan tip uses the same formula as the add tip: its bottom sits at the scanner
            // button's top, shifted right by the margin, half the circle size and half the tail
            // width.
            scanLayoutParams.topMargin = buttonScanY - topScan - scanTip.getMeasuredHeight();
            scanLayoutParams.leftMargin = (int) (buttonScanX - leftScan - scanTip.getMeasuredWidth() + getResources().getDimension(R.dimen.fab_add_bottom_tip_margin) + getResources().getDimension(R.dimen.fab_add_to_collection_circle_size) / 2 + getResources().getDimension(R.dimen.fab_add_to_collection_tip_bottom_width) / 2);
        } else {
            scanLayoutParams.leftMargin = (int) (buttonScanX - leftScan - scanTip.getMeasuredWidth() + getResources().getDimension(R.dimen.fab_add_bottom_tip_margin) + getResources().getDimension(R.dimen.fab_add_to_collection_size) / 2 + getResources().getDimension(R.dimen.fab_add_to_collection_tip_bottom_width) / 2);
            scanLayoutParams.topMargin = (int) (buttonScanY - topScan - scanTip.getMeasuredHeight() + getResources().getDimension(R.dimen.fab_add_to_collection_shadow_size));
        }
        scanTip.setLayoutParams(scanLayoutParams);
        scanTip.setVisibility(View.VISIBLE);


        // The group's screen location is read again here. Nothing between the two reads moves this
        // view, so it matches the first read.
        leftPosition = new int[2];
        this.getLocationOnScreen(leftPosition);
        int leftSearch = leftPosition[0];
        int topSearch = leftPosition[1];

        int[] buttonSearchPosition = new int[2];
        searchItemButton.getLocationOnScreen(buttonSearchPosition);
        int buttonSearchX = buttonSearchPosition[0];
        int buttonSearchY = buttonSearchPosition[1];
        searchTip.measure(screenWidth, screenHeight);

        RelativeLayout.LayoutParams layoutParamsSearch = (LayoutParams) searchTip.getLayoutParams();

        if (isTipOnLeft()) {
            // The search tip sits to the left of its button. Its bottom starts at the button's top
            // and is pushed down by the right-tip margin, half the circle size and half the tail
            // width, so it lines up beside the button.
            layoutParamsSearch.topMargin = (int) (buttonSearchY - topSearch - searchTip.getMeasuredHeight() + getResources().getDimension(R.dimen.fab_add_right_tip_margin) + getResources().getDimension(R.dimen.fab_add_to_collection_circle_size) / 2 + getResources().getDimension(R.dimen.fab_add_to_collection_tip_bottom_width) / 2);
            // With this margin, the tip's right edge meets the search button's left edge.
            layoutParamsSearch.leftMargin = buttonSearchX - leftSearch - searchTip.getMeasuredWidth();
        } else {
            layoutParamsSearch.topMargin = (int) (buttonSearchY - topSearch - searchTip.getMeasuredHeight() + getResources().getDimension(R.dimen.fab_add_right_tip_margin) + getResources().getDimension(R.dimen.fab_add_to_collection_size) / 2 + getResources().getDimension(R.dimen.fab_add_to_collection_tip_bottom_width) / 2);
            layoutParamsSearch.leftMargin = (int) (buttonSearchX - leftSearch - searchTip.getMeasuredWidth() + getResources().getDimension(R.dimen.fab_add_to_collection_shadow_size));
        }
        searchTip.setLayoutParams(layoutParamsSearch);
        searchTip.setVisibility(View.VISIBLE);
    }

    /**
     * The hint shows only when showHint is true and the text is non-empty. A null or empty hint
     * takes the hide path even when showHint is true.
     */
    public void setFilterHint(boolean showHint, @Nullable String hint) {
        if (showHint && !TextUtils.isEmpty(hint)) {
            filterActiveHintPanel.setVisibility(View.VISIBLE);
            filterActiveHintText.setText(hint);

            // Place the add button anchor above the filter hint panel
            int floatingActionButtonContainerViewId = R.id.filter_active_hint_panel;
            // New params are built on each call, so the ABOVE rule and the ALIGN_PARENT_BOTTOM
            // rule are never both present on the anchor.
            RelativeLayout.LayoutParams anchorLayoutParams = new LayoutParams(1, (int) getResources().getDimension(R.dimen.icon_floating_button_add_item_margin));
            anchorLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_END);
            anchorLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            anchorLayoutParams.addRule(RelativeLayout.ABOVE, floatingActionButtonContainerViewId);
            anchorForAddItem.setLayoutParams(anchorLayoutParams);

            // The panel has only just been made visible, so it is measured here before its height
            // is read.
            filterActiveHintPanel.measure(screenWidth, screenHeight);
            // The cast applies to the dimension before the multiplication. Example: a base of
            // 16.0px and a panel height of 120 give 3×16+120 = 168.
            FloatingActionButton.addItemMargin = 3 * (int) getResources().getDimension(R.dimen.icon_floating_button_add_item_margin) + filterActiveHintPanel.getMeasuredHeight();
        } else {
            RelativeLayout.LayoutParams anchorLayoutParams = new LayoutParams(1, (int) getResources().getDimension(R.dimen.icon_floating_button_add_item_margin));
            anchorLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_END);
            anchorLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            anchorLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
            anchorForAddItem.setLayoutParams(anchorLayoutParams);

            // Restores the same base margin that initViews sets.
            FloatingActionButton.addItemMargin = (int) getResources().getDimension(R.dimen.icon_floating_button_add_item_margin);

            filterActiveHintPanel.setVisibility(View.GONE);
        }
    }

    public void hideTips() {
        addTip.setVisibility(View.GONE);
        scanTip.setVisibility(View.GONE);
        searchTip.setVisibility(View.GONE);
    }

    /**
     * Only expanded secondary buttons are collapsed. closeMenu then runs on the add button, and it
     * has no null check.
     */
    public void collapseAll() {
        if (batchScannerButton != null) {
            if (batchScannerButton.isExpanded()) {
                batchScannerButton.collapse();
            }
        }
        if (searchItemButton != null) {
            if (searchItemButton.isExpanded()) {
                searchItemButton.collapse();
            }
        }
        addItemButton.closeMenu();
    }

    /**
     * Picks the tip set that matches the current state: the search and scan tips while the scanner
     * button is displayed, otherwise the add tip.
     */
    public void updateTips() {
        if (batchScannerButton.isDisplayed()) {
            showSearchAndScanTips();
        } else {
            showAddTip();
        }
    }

    /**
     * Shows the add tip only after the hide animation has ended. A cancelled animation shows no
     * tip.
     */
    public void hideAddButton() {
        addItemButton.hide(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animator) {
            }

            @Override
            public void onAnimationCancel(Animator animator) {
            }

            @Override
            public void onAnimationEnd(Animator animator) {
                showAddTip();
            }

            @Override
            public void onAnimationRepeat(Animator animator) {
            }
        });
    }

    public void showAddButton() {
        // Visibility is set at animation start so the button can be seen while it animates in. The
        // add tip is placed only once the animation ends.
        addItemButton.show(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
                if (addItemButton != null) {
                    addItemButton.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                showAddTip();
            }

            @Override
            public void onAnimationCancel(Animator animation) {

            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }
        });
    }

    /**
     * A null listener is allowed. Each call site checks for null before using it.
     */
    public void setListener(FloatingButtonsListener listener) {
        this.listener = listener;
    }

    public void resetAddButton() {
        addItemButton.reset();
    }

    public interface FabStateListener {
        void onOpened();

        void onClosed();
    }

    /**
     * canShowTips gates every tip display. The add, search and scanner buttons map to
     * onAddClicked, onAddByTitleClicked and onAddByBarcodeClicked.
     */
    public interface FloatingButtonsListener {
        boolean canShowTips();

        void onAddClicked();

        void onAddByTitleClicked();

        void onAddByBarcodeClicked();
    }
}
