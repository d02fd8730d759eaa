/*
 * Builds a row of equal-width tabs inside a horizontal LinearLayout and tracks which one is
 * selected. setTabs inflates one button view per TabItem through addTab, giving each a sequential
 * view id and a TabHolder that records its position, selection and current drawable index. Tapping
 * an unselected tab restyles all tabs so only it shows the selection mark and primary text color.
 * Tapping the selected tab flips its icon between two drawables when the item is toggleable. Both
 * paths report to the OnTabSelectedListener, whose selected flag is true for a toggle and false
 * for a new selection, while highlightTab restyles without notifying.
 */
package dk.alvelor.mymoviesforandroidcore.ui.common;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import dk.alvelor.mymovies3forandroidfree.R;

import app.util.ThemeUtils;

import java.util.ArrayList;

public class TabsSwitcherView extends LinearLayout {
    /**
     * Stored only at the end of setTabs; while null, taps still restyle tabs but nothing is
     * notified.
     */
    private OnTabSelectedListener tabSelectedListener = null;

    /**
     * Per-tab runtime state; its drawableIndex changes on toggles while the TabItem's own
     * drawableIndex keeps its initial value.
     */
    private class TabHolder {
        public int viewId = -1;
        public int position = -1;
        public boolean selected = false;
        public int drawableIndex = 0; // index of current drawable used in TabSwitcher.
        public TabItem item = null;
    }

    private ArrayList<TabHolder> tabs = new ArrayList<TabHolder>();

    public TabsSwitcherView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.initLayout();
    }

    private void initLayout() {
        // A weight sum of 1 matches setTabs, which gives each of n tabs a weight of 1/n.
        this.setWeightSum(1.f);
    }

    public interface OnTabSelectedListener {
        public void onTabSelected(TabsSwitcherView tabsSwitcherView, int tabIndex, boolean selected, int drawableIndex);
    }

    public static class TabItem {
        public boolean selected = false;
        public CharSequence label = "";
        public boolean hasIcon = false;
        /**
         * Icon resource ids; a toggleable tab needs at least two, because toggling alternates
         * between indices 0 and 1.
         */
        public int[] drawables = null;
        public int drawableIndex = 0;
        public boolean toggleable = false;
    }

    private void selectTab(int position) {
        if (tabs.get(position).selected) {
            // If the already selected tab is toggleable, then we just toggle the appearence of the button (ie. the drawable index).
            TabHolder tabHolder = tabs.get(position);
            if (tabHolder.item.toggleable) {
                View tabView = findViewById(tabHolder.viewId);

                TextView labelTextView = (TextView) tabView.findViewById(R.id.button_label);

                // Select the drawable to use.
                tabHolder.drawableIndex = tabHolder.drawableIndex == 0 ? 1 : 0;
                labelTextView.setCompoundDrawablesWithIntrinsicBounds(0, 0, tabHolder.item.drawables[tabHolder.drawableIndex], 0);

                // Notify that we have toggled this button.
                if (tabSelectedListener != null) {
                    tabSelectedListener.onTabSelected(this, position, true, tabHolder.drawableIndex);
                }
            }
        } else {
            // We are selecting another button.
            int drawableIndex = 0;
            // Every tab is restyled, not just the old and new ones, e.g. tapping tab 2 while tab 0
            // is selected dims tabs 0 and 1 and highlights tab 2.
            for (TabHolder tabHolder : tabs) {
                View tabView = findViewById(tabHolder.viewId);
                View selectionMarkView = tabView.findViewById(R.id.selection_mark);

                TextView labelTextView = (TextView) tabView.findViewById(R.id.button_label);

                if (tabHolder.position != position) {
                    // Mark as not selected.
                    selectionMarkView.setVisibility(View.INVISIBLE);
                    labelTextView.setTextColor(ThemeUtils.getThemeColor(getContext(), R.attr.text_8Color));
                    tabHolder.selected = false;
                } else {
                    // Mark as selected.
                    selectionMarkView.setVisibility(View.VISIBLE);
                    labelTextView.setTextColor(ThemeUtils.getThemeColor(getContext(), R.attr.text_1Color));
                    tabHolder.selected = true;
                    drawableIndex = tabHolder.drawableIndex;
                }
            }

            // Notify that a tab was selected, not toggled.
            if (tabSelectedListener != null) {
                // Passes the new tab's remembered drawable index so the listener knows which of
                // its two icon states is showing.
                tabSelectedListener.onTabSelected(this, position, false, drawableIndex);
            }
        }
    }

    /**
     * Same restyling as selecting a new tab, but with no already-selected check and no listener
     * call; a position matching no tab leaves every tab unselected.
     */
    public void highlightTab(int position) {
        for (TabHolder tabHolder : tabs) {
            View tabView = findViewById(tabHolder.viewId);
            View selectionMarkView = tabView.findViewById(R.id.selection_mark);

            TextView labelTextView = (TextView) tabView.findViewById(R.id.button_label);

            if (tabHolder.position != position) {
                // Mark as not selected.
                selectionMarkView.setVisibility(View.INVISIBLE);
                labelTextView.setTextColor(ThemeUtils.getThemeColor(getContext(), R.attr.text_8Color));
                tabHolder.selected = false;
            } else {
                // Mark as selected.
                selectionMarkView.setVisibility(View.VISIBLE);
                labelTextView.setTextColor(ThemeUtils.getThemeColor(getContext(), R.attr.text_1Color));
                tabHolder.selected = true;
            }
        }
    }

    private void addTab(Context context, TabItem item, final float weight, final int id, final int position) {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflating without attaching lets the weighted layout params below be set before addView
        // places the view.
        View tabView = inflater.inflate(R.layout.tabs_switcher_button, this, false);
        tabView.setId(id);
        tabView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                if (tabs.size() > position) {
                    selectTab(position);
                }
            }
        });

        TextView labelTextView = (TextView) tabView.findViewById(R.id.button_label);
        labelTextView.setText(item.label);
        if (item.hasIcon) {
            labelTextView.setCompoundDrawablesWithIntrinsicBounds(0, 0, item.drawables[item.drawableIndex], 0);
        }

        // Only selected items are styled here; unselected tabs keep the inflated layout's look
        // until a selection restyles them.
        if (item.selected) {
            // Mark as selected.
            View selectionMarkView = tabView.findViewById(R.id.selection_mark);
            labelTextView.setTextColor(ThemeUtils.getThemeColor(getContext(), R.attr.text_1Color));
            selectionMarkView.setVisibility(View.VISIBLE);
        }

        // Zero width plus a weight makes the tab's width come from its share of the weight sum.
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT);
        layoutParams.weight = weight;
        tabView.setLayoutParams(layoutParams);

        // Keep info about the items and their views.
        TabHolder tabHolder = new TabHolder();
        tabHolder.viewId = id;
        tabHolder.selected = item.selected;
        tabHolder.position = position;
        tabHolder.item = item;
        tabHolder.drawableIndex = item.drawableIndex;
        tabs.add(tabHolder);

        addView(tabView);
    }

    public void setTabs(Context context, TabItem[] tabItems, OnTabSelectedListener tabSelectedListener) {
        // Each tab gets an equal share, e.g. four items give 0.25 each; an empty array gives an
        // infinite float weight but adds no tab.
        final float weight = 1.f / tabItems.length;

        // View ids run consecutively from this base, e.g. three items get base, base+1 and base+2,
        // and the select and highlight methods find tab views by these ids.
        int viewId = 121212;
        int position = 0;
        for (TabItem item : tabItems) {
            addTab(context, item, weight, viewId, position);
            position++;
            viewId++;
        }

        this.tabSelectedListener = tabSelectedListener;
    }
}
