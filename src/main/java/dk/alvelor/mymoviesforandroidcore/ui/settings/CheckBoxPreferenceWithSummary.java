/*
 * A checkbox preference whose checked state lives directly in SharedPreferences under its key,
 * with an optional rating bar, summary visibility control and a toggle callback. A row click flips
 * the stored boolean, then brings the base checked state, the bound CheckBox and the listener into
 * line. The rating and visibility setters store their values and apply them at once if a view is
 * bound, and onBindViewHolder reapplies them on every bind.
 */
package dk.alvelor.mymoviesforandroidcore.ui.settings;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.TextView;

import androidx.preference.CheckBoxPreference;
import androidx.preference.PreferenceViewHolder;

import app.util.ThemeUtils;

import dk.alvelor.mymovies3forandroidfree.R;

public class CheckBoxPreferenceWithSummary extends CheckBoxPreference {
    private OnToggleListener toggleListener = null;
    /**
     * Both view references come from the latest bind and are null before the first one.
     */
    private CheckBox checkBox = null;
    private View summaryView = null;

    /**
     * Set by any of the three summary setters; until then a bind leaves the rating bar and summary
     * as the layout defines them.
     */
    private boolean hasSummaryData = false;
    private float rating = 0;
    private int ratingVisibility = View.GONE;
    private int summaryVisibility = View.VISIBLE;

    public interface OnToggleListener {
        public void onToggle(boolean checked);
    }

    public CheckBoxPreferenceWithSummary(Context context) {
        super(context);
    }

    private View.OnClickListener clickListener = this::onRowClicked;

    /**
     * Writes synchronously with commit before anything else reads the value; for example, a stored
     * false becomes true, then setChecked(true), the box and onToggle(true) follow.
     */
    private void onRowClicked(View v) {
        boolean newChecked = !getSharedPreferences().getBoolean(getKey(), false);
        getSharedPreferences().edit().putBoolean(getKey(), newChecked).commit();
        // The row's box is not the one the base class binds, so isChecked() is set here too.
        setChecked(newChecked);
        if (checkBox != null) checkBox.setChecked(newChecked);
        if (toggleListener != null) toggleListener.onToggle(newChecked);
    }


    /**
     * Title colour depends on whether the preference is enabled. The row's click listener replaces
     * the one set by super, so taps go to onRowClicked, and the box is synced from
     * SharedPreferences rather than from the base state. The root view is cast to LinearLayout.
     */
    @Override
    public void onBindViewHolder(PreferenceViewHolder holder) {
        super.onBindViewHolder(holder);
        summaryView = holder.itemView;
        TextView titleTextView = (TextView) summaryView.findViewById(android.R.id.title);
        if (isEnabled()) {
            titleTextView.setTextColor(ThemeUtils.getThemeColor(getContext(), R.attr.text_1Color));
        } else {
            titleTextView
                    .setTextColor(ThemeUtils.getThemeColor(getContext(), R.attr.text_7Color));
        }

        ((LinearLayout) holder.itemView).setOnClickListener(clickListener);
        checkBox = (CheckBox) holder.itemView.findViewById(R.id.checkbox);
        checkBox.setChecked(getSharedPreferences().getBoolean(getKey(), false));

        if (hasSummaryData) {
            setSummaryRating(rating);
            setSummaryVisibility(summaryVisibility);
            setRatingVisibility(ratingVisibility);
        }
    }

    /**
     * This setter and the two below only store their values when nothing is bound yet;
     * onBindViewHolder applies the stored values later.
     */
    public void setSummaryRating(float rating) {
        hasSummaryData = true;
        this.rating = rating;
        if (summaryView == null) {
            return;
        }
        ((RatingBar) summaryView.findViewById(R.id.rating_summary)).setRating(rating);
    }

    public void setRatingVisibility(int visibility) {
        hasSummaryData = true;
        this.ratingVisibility = visibility;
        if (summaryView == null) {
            return;
        }
        ((RatingBar) summaryView.findViewById(R.id.rating_summary)).setVisibility(visibility);
    }

    public void setSummaryVisibility(int visibility) {
        hasSummaryData = true;
        this.summaryVisibility = visibility;
        if (summaryView == null) {
            return;
        }
        ((TextView) summaryView.findViewById(android.R.id.summary)).setVisibility(visibility);
    }

    /**
     * Updates the widget, the stored value and the base state, but unlike a row click it does not
     * call the toggle listener.
     */
    public void setCheckedInPreferences(boolean checked) {
        if (checkBox != null) {
            checkBox.setChecked(checked);
        }
        getSharedPreferences().edit().putBoolean(getKey(), checked).commit();
        setChecked(checked);
    }

    public CheckBoxPreferenceWithSummary(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CheckBoxPreferenceWithSummary(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * A key that has never been written reads as false.
     */
    public boolean isCheckedInPreferences() {
        return getSharedPreferences().getBoolean(getKey(), false);
    }

    public void setOnToggleListener(OnToggleListener listener) {
        this.toggleListener = listener;
    }
}
